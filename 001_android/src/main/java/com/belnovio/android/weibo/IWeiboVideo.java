/*
 * Paged loading of video messages, overall, favorites, or for a given id.
 */
package com.belnovio.android.weibo;

public interface IWeiboVideo {
	public void getWeiboVideoMessages(int page,IWeiboVideoCallback callback,Object tag);
	public void getFavoriteWeiboVideoMessages(int page,IWeiboVideoCallback callback,Object tag);
	public void getWeiboVideoMessages(int page, long id,IWeiboVideoCallback callback,Object tag);

}
