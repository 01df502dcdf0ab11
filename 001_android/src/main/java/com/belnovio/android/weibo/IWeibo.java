/*
 * Asynchronous social actions on posts, comments and users: favoriting, listing comments and
 * reposts, commenting and replying, posting with a file path, reposting, user info, following, and
 * deleting. Each method takes an IWeiboVideoCallback and an opaque tag that the callback's
 * onSuccess and onFailed also receive, so a caller can tell apart results from several requests.
 */
package com.belnovio.android.weibo;

public interface IWeibo {
	public void favorite(long id,IWeiboVideoCallback callback,Object tag);
	public void removeFavorite(long id,IWeiboVideoCallback callback,Object tag);
	public void getComments(int page, long id,IWeiboVideoCallback callback,Object tag);
	public void getReposts(int page, long id,IWeiboVideoCallback callback,Object tag);
	public void commentTo(String comment,long id,IWeiboVideoCallback callback,Object tag);
	public void replyComment(String comment,long id,long commentId,IWeiboVideoCallback callback,Object tag);
	public void post(String comment,String filePath,IWeiboVideoCallback callback,Object tag);
	public void repost(String comment,long id,IWeiboVideoCallback callback,Object tag);
	public void getUserInfo(long id, String name,IWeiboVideoCallback callback,Object tag);
	public void followUser(long id, String name,IWeiboVideoCallback callback,Object tag);
	public void unfollowUser(long id, String name,IWeiboVideoCallback callback,Object tag);
	/**
	 * Unlike the other methods, this one also returns a boolean besides taking a callback.
	 */
	public boolean isfollowedUser(long id, long targetId,IWeiboVideoCallback callback,Object tag);
	public void deleteComment(long id, IWeiboVideoCallback callback,Object tag); 
	public void deletePost(long id,IWeiboVideoCallback callback,Object tag);
}
