/*
 * Wraps a native Weibo session handle behind the IWeiboVideo request methods, with one shared
 * instance created lazily by getInstance and torn down by destoryInstance. Each request checks
 * that the handle is open and the network is up, stores its callback and context in _callbackMap
 * under a key built from the operation and its arguments, then hands the call to
 * WeiboNativeHelper; if a check fails it calls onFailed at once. The public ...Callback methods
 * take the raw result, rebuild the same key, remove the stored pair and report onSuccess or
 * onFailed.
 */
package com.belnovio.android.weibo;

import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboVideo implements IWeibo, IWeiboVideo{
	private static SinaWeiboVideo _instance = null;
	/**
	 * Passed unchanged as the final argument to the timeline and favourites requests.
	 */
	private final String WEIBOVIDEO_PARSER = "shortUrlExpand";
	/**
	 * Holds callbacks and contexts side by side under paired "_callback_" and "_context_" keys;
	 * ConcurrentHashMap allows access from several threads without extra locking but cannot hold
	 * null values, which is why null contexts are removed or replaced by 0.
	 */
	private ConcurrentHashMap<String, Object> _callbackMap = null;
	/**
	 * Native session handle: above zero means open; 0 means no session, so every request fails
	 * immediately.
	 */
	private int _sinaWeiboVideo_handle = 0;
	/**
	 * Opens a session only when the share provider exists and is authorized, using its access
	 * token; otherwise the handle stays 0 and isReady is false. The instance registers itself with
	 * WeiboNativeHelper before weiboOpen and unregisters in destroySinaWeiboVideo.
	 */
	private SinaWeiboVideo()
	{
		_callbackMap = new ConcurrentHashMap<String, Object>();
		ShareProvider sinaWeibo = ShareProviderFactory.getInstance("1");
		if(sinaWeibo != null && sinaWeibo.isAuthorized())
		{
			WeiboNativeHelper.getInstance().setSinaWeiboVideo(this);
			_sinaWeiboVideo_handle = WeiboNativeHelper.getInstance().weiboOpen("YOUR_APP_KEY", "YOUR_APP_SECRET", sinaWeibo.getAccount().accessToken, "");
		}
	}
	/**
	 * Synchronized so that concurrent first calls build only one instance; an instance built while
	 * unauthorized keeps handle 0 until destoryInstance is called and a new one is created.
	 */
	public static synchronized SinaWeiboVideo getInstance()
	{
		if(_instance == null)
			_instance = new SinaWeiboVideo();
		return _instance;
	}
	
	/**
	 * Closes the native session and drops the singleton, so the next getInstance opens a session
	 * with the account's current token.
	 */
	public static synchronized void destoryInstance()
	{
		if(_instance != null){
			_instance.destroySinaWeiboVideo();
			_instance = null;
		}
	}
	
	public boolean isReady()
	{
		return _sinaWeiboVideo_handle > 0;
	}
	
	/**
	 * Saves a pending request's callback and context under the given keys, overwriting any earlier
	 * pair with the same keys. A null callback stores nothing and leaves older entries in place. A
	 * null context removes any context an earlier request left under that key, so a stale value is
	 * not handed to the new callback.
	 */
	private void storeCallback(String callbackKey, IWeiboVideoCallback callback, String contextKey, Object context)
	{
		if(callback == null)
			return;
		_callbackMap.put(callbackKey, callback);
		if(context != null)
			_callbackMap.put(contextKey, context);
		else
			_callbackMap.remove(contextKey);
	}
	
	/**
	 * Removes every entry whose value is this exact callback object, compared by identity, so it
	 * is not called when a later result arrives. The keys are copied first so the map is not
	 * changed while its own key set is being walked. Context entries are left in place.
	 */
	public void removeIWeiboVideoCallback(IWeiboVideoCallback IWeiboVideoCallback)
	{
		if(IWeiboVideoCallback != null && _callbackMap != null && _callbackMap.size() != 0)
		{
			ArrayList<String> tempList = new ArrayList<String>(_callbackMap.keySet());
			for(String key : tempList)
			{
				Object weiboCallback = _callbackMap.get(key);
				if(weiboCallback == IWeiboVideoCallback)
					_callbackMap.remove(key);
			}
		}
	}
	/**
	 * Only an open handle is closed; the map is cleared first so no stored callback is reached
	 * afterwards, and the helper's reference to this object is dropped. The handle is reset to 0
	 * in every case, which makes isReady false.
	 */
	private void destroySinaWeiboVideo()
	{
		if(_sinaWeiboVideo_handle > 0)
		{
			if(_callbackMap != null)
				_callbackMap.clear();
			
			WeiboNativeHelper.getInstance().weiboClose(_sinaWeiboVideo_handle);
			WeiboNativeHelper.getInstance().setSinaWeiboVideo(null);
		}
		_sinaWeiboVideo_handle = 0;
	}
	@Override
	public void getWeiboVideoMessages(int page, IWeiboVideoCallback callback, Object context) {
		// Example: page 2 is stored under "getWeiboVideoMessages_callback_2", the key that
		// getWeiboVideoMessagesCallback rebuilds from page "2" when userid is empty or not
		// positive.
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork()){
			storeCallback("getWeiboVideoMessages_callback_"+String.valueOf(page), callback, "getWeiboVideoMessages_context_"+String.valueOf(page), context);
			WeiboNativeHelper.getInstance().weiboHomeMessages(_sinaWeiboVideo_handle, page, 20, 3, WEIBOVIDEO_PARSER);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	/**
	 * Serves both the home timeline and the per-user timeline: a userid that is non-empty and
	 * parses above zero is appended, so userid "42" with page "2" resolves
	 * "getWeiboVideoMessages_callback_2_42". Entries are removed before parsing so each stored
	 * callback fires at most once, and a null or empty parsed list is reported as onFailed.
	 */
	public void getWeiboVideoMessagesCallback(String userid, String page,String psz)
	{
		if(_callbackMap != null)
		{
			String callbackKey = "getWeiboVideoMessages_callback_"+page;
			String contextKey = "getWeiboVideoMessages_context_"+page;
			
			if(!Utility.stringIsEmpty(userid) && Utility.parseLong(userid) > 0)
			{
				callbackKey += "_"+userid;
				contextKey += "_"+userid;
			}
			
			IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove(callbackKey);
			Object context = _callbackMap.remove(contextKey);
			if(callback != null){
				ArrayList<WeiboMessage> weiboMessagesList = WeiboTimeLineUtility.parseWeiboMessageList(psz);
				
				if((weiboMessagesList != null && weiboMessagesList.size() != 0) || callback == null){
					if(callback != null)
						callback.onSuccess(weiboMessagesList, context);
				}
				else
				{
					callback.onFailed(context);
				}
			}
			
		}
	}
	
	@Override
	public void getWeiboVideoMessages(int page, long userId, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork()){
			// The user id is part of the key, so requests for the same page of different users are
			// kept apart.
			storeCallback("getWeiboVideoMessages_callback_"+String.valueOf(page)+"_"+String.valueOf(userId), callback, "getWeiboVideoMessages_context_"+String.valueOf(page)+"_"+String.valueOf(userId), context);
			WeiboNativeHelper.getInstance().weiboUserMessages(_sinaWeiboVideo_handle, userId, page, 20, 3, WEIBOVIDEO_PARSER);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	
	@Override
	public void getFavoriteWeiboVideoMessages(int page, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{	
			// Favourites use their own key prefix, so a favourites page and a timeline page with
			// the same number do not collide.
			storeCallback("getFavoriteWeiboVideoMessages_callback_"+String.valueOf(page), callback, "getFavoriteWeiboVideoMessages_context_"+String.valueOf(page), context);
			WeiboNativeHelper.getInstance().getFavoriteList(_sinaWeiboVideo_handle, page, 20, WEIBOVIDEO_PARSER);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	/**
	 * The key is rebuilt from the page alone; a null or empty parsed list becomes onFailed.
	 */
	public void getFavoriteWeiboVideoMessagesCallback(String page, String result)
	{
		if(_callbackMap != null)
		{
			IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove("getFavoriteWeiboVideoMessages_callback_"+page);
			Object context = _callbackMap.remove("getFavoriteWeiboVideoMessages_context_"+page);
			if(callback != null){
				ArrayList<WeiboMessage> weiboMessagesList = WeiboTimeLineUtility.parseWeiboMessageList(result);
				
				if((weiboMessagesList != null && weiboMessagesList.size() != 0) || callback == null){
					if(callback != null)
						callback.onSuccess(weiboMessagesList, context);
				}
				else
				{
					callback.onFailed(context);
				}
			}	
		}
	}
	
	@Override
	public boolean isfollowedUser(long selfID, long userId, IWeiboVideoCallback callback, Object context) {
		// The answer comes straight back from isAttentioned, where 1 means followed; the callback
		// is stored under the follow keys, so it is only answered by a later followUserCallback
		// and is replaced by any follow or unfollow request. Returns false after calling onFailed
		// when the handle is closed or the network check fails.
		boolean followed = false;
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{	
			storeCallback("followUser_callback", callback, "followUser_context", context);
			int ret = WeiboNativeHelper.getInstance().isAttentioned(_sinaWeiboVideo_handle, selfID, userId);
			//0       not followed    1   followed
			followed = ret == 1;
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
		return followed;
	}
	
	@Override
	public void followUser(long userId, String screen_name, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			if(callback != null){
				// Stored directly instead of through storeCallback: a null context is saved as 0
				// because the map rejects null values, so followUserCallback then passes 0 to the
				// callback as its context.
				_callbackMap.put("followUser_callback", callback);
				_callbackMap.put("followUser_context", context == null ? 0 : context);
			}
			WeiboNativeHelper.getInstance().friendship(_sinaWeiboVideo_handle, userId, Utility.encode(screen_name), true);
		}else
		{	
			if(callback != null)
				callback.onFailed(context);
		}	
	}
	@Override
	public void unfollowUser(long userId, String screen_name, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			if(callback != null){
				_callbackMap.put("followUser_callback", callback);
				_callbackMap.put("followUser_context", context == null ? 0 : context);
			}
			// Same keys and native call as followUser with the last flag false, so a pending
			// follow and unfollow replace each other's callback and both resolve through
			// followUserCallback.
			WeiboNativeHelper.getInstance().friendship(_sinaWeiboVideo_handle, userId, Utility.encode(screen_name), false);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	public void followUserCallback(String result)
	{
		commonCallback(result, "followUser_callback", "followUser_context");
	}
	
	@Override
	public void post(String text, String imageFile, IWeiboVideoCallback callback ,Object context) {
		// Empty text fails at once without contacting the session; a null imageFile is sent as an
		// empty string.
		if(_sinaWeiboVideo_handle > 0 && !Utility.stringIsEmpty(text) && Utility.checkRealNetwork())
		{	
			storeCallback("post_callback", callback, "post_context", context);
			WeiboNativeHelper.getInstance().postmessage(_sinaWeiboVideo_handle, Utility.encode(text), imageFile == null ? "" : imageFile);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	public void postCallback(String result)
	{
		commonCallback(result, "post_callback", "post_context");
	}
	@Override
	public void repost(String text, long weiboId, IWeiboVideoCallback callback ,Object context)
	{
		if(_sinaWeiboVideo_handle > 0 && !Utility.stringIsEmpty(text) && Utility.checkRealNetwork())
		{
			storeCallback("repost_callback", callback, "repost_context", context);
			
			WeiboNativeHelper.getInstance().repostmessage(_sinaWeiboVideo_handle, Utility.encode(text), weiboId, 0);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	public void repostCallback(String result)
	{
		commonCallback(result, "repost_callback", "repost_context");
	}
	@Override
	public void replyComment(String text, long in_reply_to_status_id, long in_reply_to_comment_id,IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && !Utility.stringIsEmpty(text) && Utility.checkRealNetwork())
		{
			storeCallback("replyComment_callback", callback, "replyComment_context", context);
			
			// The native call takes the comment id before the text and the status id after it,
			// unlike the parameter order of this method.
			WeiboNativeHelper.getInstance().replyComment(_sinaWeiboVideo_handle, in_reply_to_comment_id, Utility.encode(text), in_reply_to_status_id, 0);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	public void replyCommentCallback(String result)
	{
		commonCallback(result, "replyComment_callback", "replyComment_context");
	}
	@Override
	public void favorite(long weiboId, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			storeCallback("favorite_callback", callback, "favorite_context", context);
			WeiboNativeHelper.getInstance().favoriteMessage(_sinaWeiboVideo_handle, weiboId);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}	
	}
	public void favoriteCallback(String result)
	{	
		commonCallback(result, "favorite_callback", "favorite_context");
	}
	@Override
	public void removeFavorite(long weiboId, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			// Shares the favorite keys, so its result arrives through favoriteCallback, and a
			// pending favorite and removal replace each other's callback.
			storeCallback("favorite_callback", callback, "favorite_context", context);
			WeiboNativeHelper.getInstance().removeFavoriteMessage(_sinaWeiboVideo_handle, weiboId);
			
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}	
	}
	@Override
	public void commentTo(String text, long weiboId, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0 && !Utility.stringIsEmpty(text) && Utility.checkRealNetwork())
		{
			storeCallback("commentTo_callback", callback, "commentTo_context", context);
			WeiboNativeHelper.getInstance().commentMessage(_sinaWeiboVideo_handle, Utility.encode(text), weiboId, 0);
			
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	public void commentToCallback(String result)
	{
		commonCallback(result, "commentTo_callback", "commentTo_context");
	}
	
	@Override
	public void deletePost(long weiboId, IWeiboVideoCallback callback, Object context) {
		callback.onSuccess(null,context);
	}
	@Override
	public void deleteComment(long commentId, IWeiboVideoCallback callback, Object context) {
		
	}
	@Override
	public void getComments(int page, long weiboId, IWeiboVideoCallback callback,
			Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			// Page and post id both form the key: page 1 of post 99 uses
			// "getComments_callback_1_99", which getCommentsCallback("99", "1", ...) resolves;
			// note that the result method takes weiboId first.
			storeCallback("getComments_callback_"+String.valueOf(page)+"_"+String.valueOf(weiboId), callback, "getComments_context_"+String.valueOf(page)+"_"+String.valueOf(weiboId), context);
			WeiboNativeHelper.getInstance().getWeiboCommentsList(_sinaWeiboVideo_handle, weiboId, page, 20);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}	
	}
	/**
	 * Unlike the timeline results, the parsed list goes to onSuccess even when it is null or
	 * empty; onFailed is never called here.
	 */
	public void getCommentsCallback(String weiboId,String page,String psz)
	{
		if(_callbackMap != null)
		{
			IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove("getComments_callback_"+page+"_"+weiboId);
			Object context = _callbackMap.remove("getComments_context_"+page+"_"+weiboId);
			if(callback != null){
				ArrayList<WeiboComment> comments = WeiboTimeLineUtility.parseWeiboCommentList(psz);
				if(callback != null)
					callback.onSuccess(comments, context);
			}	
		}
	}
	@Override
	public void getReposts(int page, long weiboId, IWeiboVideoCallback callback,
			Object context) {
		if(_sinaWeiboVideo_handle > 0 && Utility.checkRealNetwork())
		{
			storeCallback("getReposts_callback_"+String.valueOf(page)+"_"+String.valueOf(weiboId), callback, "getReposts_context_"+String.valueOf(page)+"_"+String.valueOf(weiboId), context);
			WeiboNativeHelper.getInstance().getWeiboRepostList(_sinaWeiboVideo_handle, weiboId, page, 20);
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}	
	}
	/**
	 * Same key scheme as getCommentsCallback, but the result is parsed as a message list and is
	 * likewise always passed to onSuccess.
	 */
	public void getRepostsCallback(String weiboId,String page,String psz)
	{
		if(_callbackMap != null)
		{
			IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove("getReposts_callback_"+page+"_"+weiboId);
			Object context = _callbackMap.remove("getReposts_context_"+page+"_"+weiboId);
			if(callback != null){
				ArrayList<WeiboMessage> weiboMessages = WeiboTimeLineUtility.parseWeiboMessageList(psz);
				if(callback != null)
					callback.onSuccess(weiboMessages, context);
			}	
		}
	}

	@Override
	public void getUserInfo(long uid, String screen_name, IWeiboVideoCallback callback, Object context) {
		if(_sinaWeiboVideo_handle > 0  && Utility.checkRealNetwork())
		{
			// The key uses uid when it is positive, otherwise the screen name; with neither, the
			// request fails without contacting the session. Example: uid 42 gives
			// "getUserInfo_callback_42".
			String callbackKey = null;
			String contextKey = null;
			if(uid > 0){
				callbackKey = "getUserInfo_callback_"+String.valueOf(uid);
				contextKey = "getUserInfo_context_"+String.valueOf(uid);
			}
			else if(!Utility.stringIsEmpty(screen_name))
			{
				callbackKey = "getUserInfo_callback_"+screen_name;
				contextKey = "getUserInfo_context_"+screen_name;
			}
				
			if(callbackKey != null)
			{	
				storeCallback(callbackKey, callback, contextKey, context);
				WeiboNativeHelper.getInstance().getUserInfo(_sinaWeiboVideo_handle, uid, Utility.encode(screen_name));
			}
			else
			{
				if(callback != null)
					callback.onFailed(context);
			}
		}else
		{
			if(callback != null)
				callback.onFailed(context);
		}
	}
	/**
	 * The result carries no request key, so the pair is looked up first under the returned
	 * profile's nickname and then under its id; a request keyed by uid 42 is found on the second
	 * lookup when getId returns 42. Results that do not parse or have no "user" object notify no
	 * one, and their stored entries stay in the map.
	 */
	public void getUserInfoCallback(String result)
	{
		if(_callbackMap != null)
		{
			Object jsonObject = Utility.parseJSONObject(result);
			
			WeiboUser profile = null;
			
			if(jsonObject != null && jsonObject instanceof JSONObject)
			{
				JSONObject personJsonObject = (JSONObject)jsonObject;
					
				if(personJsonObject != null && personJsonObject.has("user"))
				{
					try {
						profile = new WeiboUser(personJsonObject.getJSONObject("user"));
						
					} catch (JSONException e) {
					}
				}
			
			}
				
			if(profile != null)
			{
				IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove("getUserInfo_callback_"+profile.getNickName());
				Object context = _callbackMap.remove("getUserInfo_context_"+profile.getNickName());
				if(callback == null){
					callback = (IWeiboVideoCallback) _callbackMap.remove("getUserInfo_callback_"+String.valueOf(profile.getId()));
					context = _callbackMap.remove("getUserInfo_context_"+String.valueOf(profile.getId()));
				}
				
				if(callback != null){
					callback.onSuccess(profile, context);
				}
			}
		} 
	}
	/**
	 * Shared by the write operations: removes the pair for the given keys, wraps the raw result in
	 * WeiboResult, and calls onSuccess with it when isOk is true, otherwise onFailed.
	 */
	private void commonCallback(String result,String callback_Key,String context_Key)
	{
		if(_callbackMap != null)
		{
			IWeiboVideoCallback callback = (IWeiboVideoCallback) _callbackMap.remove(callback_Key);
			Object context = _callbackMap.remove(context_Key);
			if(callback != null){
				WeiboResult weiboResult = new WeiboResult(result);
				if(callback != null){
					if(weiboResult != null && weiboResult.isOk())
					{
						callback.onSuccess(weiboResult, context);
					}
					else
					{
						callback.onFailed(context);
					}
				}
			}	
		}
	}
}
