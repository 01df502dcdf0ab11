/*
 * Java bridge to a native weibo client library: it declares the native entry points, most of which
 * take an int userId first. Its result methods take string results, log them and pass them to the
 * one SinaWeiboVideo set through setSinaWeiboVideo. Results that arrive while no receiver is set
 * are logged and then dropped. Short-URL results take a separate path: they are parsed here and
 * broadcast through ObserverManager to observers of NOTIFY_WEIBOVIDEO_WEIBOSHORTURL_CHANGED. One
 * shared instance is obtained from getInstance.
 */
package com.belnovio.android.weibo;

import android.os.Build;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboNativeHelper {
	private boolean mIsInitialized = false;
	private static WeiboNativeHelper sInstance = null;
	/**
	 * Platform API level, read once in the constructor from Build.VERSION.SDK_INT.
	 */
	public int SDKVersion = 0;
	private WeiboNativeHelper() {
		SDKVersion = Build.VERSION.SDK_INT;
	}
	
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static WeiboNativeHelper getInstance() {
		if (sInstance == null) {
			sInstance = new WeiboNativeHelper();
		}
		return sInstance;
	}
	
	//////////////////API For JNI/////////////////////////
	public native int weiboOpen(String appKey, String appSecret, String accessToken, String accessTokenSecret);
	public native void weiboClose(int userId);
	public native void weiboHomeMessages(int userId, int count, int linkStyle, int size, String since_id);
	public native void weiboUserMessages(int userId, long theUserId, int count, int linkStyle, int size, String since_id);
	public native int isAttentioned(int userId, long sourceId, long targetId);
	public native void getWeiboCommentsList(int userId, long weiboId, int count, int page);
	public native void getWeiboRepostList(int userId, long weiboId, int count, int page);
	public native int getUserInfo(int userId, long uid, String screenName);
	public native int repostmessage(int userId, String content, long weiboId, int types);
	public native int commentMessage(int userId, String content, long weiboId, int types);
	public native void friendship(int userId, long uid, String screenName, boolean follow);
	public native int deleteMessage(int userId, long weiboId);
	public native int postmessage(int userId, String content, String pic);
	public native int getFavoriteList(int userId, int page, int perpage, String token);
	public native int favoriteMessage(int userId, long weiboId);
	public native int removeFavoriteMessage(int userId, long weiboId);
	public native int replyComment(int userId, long rootId, String content, long parentId, int forward);
	public native int deleteComment(int userId, long commentId);
	
	/**
	 * Receives every forwarded result except the short-URL broadcast; replacing it redirects all
	 * later results, and setting null silences them.
	 */
	private SinaWeiboVideo mSinaWeiboVideo = null;
	public void setSinaWeiboVideo(SinaWeiboVideo sinaWeiboVideo) {
		mSinaWeiboVideo = sinaWeiboVideo;
	}
	
	/**
	 * The three strings are forwarded unchanged; no parsing happens here.
	 */
	public void addNewWeiboMessage(String userId,String page,String result){
		Utility.LogD("weibo message:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.getWeiboVideoMessagesCallback(userId, page, result);
	}
	
	public void addRepostList(String weiboId,String page,String result){
		Utility.LogD("repost message:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.getRepostsCallback(weiboId, page,result);
	}
	
	public void addCommentsList(String weiboId,String page,String result){
		Utility.LogD("comments message:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.getCommentsCallback(weiboId, page,result);
	}
	
	public void updateWeiboShortUrl(String result) {
		Utility.LogD("weibo shortUrl:", result);
		ArrayList<MRObserver> observers = ObserverManager.getInstance().getObserver(WeiboTimeLineUtility.NOTIFY_WEIBOVIDEO_WEIBOSHORTURL_CHANGED);
		
		// Returns before any parsing when nobody observes the short-URL key, so an unobserved
		// result costs only the log line.
		if (observers == null || observers.size() == 0) return;
		
		Object obj = Utility.parseJSONObject(result);
		ArrayList<WeiboVideo> weiboVideos = null;
		long weiboId = 0;
		if (obj != null && (obj instanceof JSONObject))
		{
			JSONObject jsonObj = ((JSONObject)obj);
			try {
				if(jsonObj.has("id")){
					weiboId = Utility.parseLong(jsonObj.getString("id"));
				}
				// A missing urls array throws here and leaves weiboVideos null, but any id already
				// read is kept, so observers can receive a valid id with a null list.
				JSONArray urls = jsonObj.getJSONArray("urls");
				// parseWeiboVideoList keeps only entries whose type is 1 or above 10 and stamps
				// each with weiboId; an empty urls array yields null.
				weiboVideos = WeiboTimeLineUtility.parseWeiboVideoList(weiboId, urls);
			} catch (Exception e) {}
		}
		// Broadcasts only for a positive id, so a missing id (left at 0) suppresses it. Example:
		// {"id":"42","urls":[{"type":"1"},{"type":"3"}]} notifies with 42 and a one-element list.
		if (weiboId > 0) ObserverManager.getInstance().notify(WeiboTimeLineUtility.NOTIFY_WEIBOVIDEO_WEIBOSHORTURL_CHANGED, weiboId,weiboVideos);		
	}
	
	public void friendshipResult(String result) {
		Utility.LogD("friendshipResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.followUserCallback(result);
	}
	
	public void favoriteResult(String result) {
		Utility.LogD("favoriteResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.favoriteCallback(result);
	}
	
	/**
	 * Uses the same favoriteCallback as favoriteResult, so the receiver gets add and remove
	 * results through one method.
	 */
	public void removeFavoriteResult(String result) {
		Utility.LogD("removeFavoriteResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.favoriteCallback(result);
	}
	
	public void getFavoriteListResult(String page, String result) {
		Utility.LogD("getFavoriteListResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.getFavoriteWeiboVideoMessagesCallback(page, result);
	}
	
	public void postMessageResult(String result) {
		Utility.LogD("postMessageResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.postCallback(result);
	}
	
	public void repostMessageResult(String result) {
		Utility.LogD("repostMessageResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.repostCallback(result);
	}
	
	/**
	 * Only logs; no receiver is told of message deletions, and deleteCommentResult below does the
	 * same for comments.
	 */
	public void deleteMessageResult(String result) {
		Utility.LogD("deleteMessageResult:", result);
	}
	
	public void commentToResult(String result) {
		Utility.LogD("commentToResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.commentToCallback(result);
	}
	
	public void replyCommentResult(String result) {
		Utility.LogD("replyCommentResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.replyCommentCallback(result);
	}
	
	public void deleteCommentResult(String result) {
		Utility.LogD("deleteCommentResult:", result);
	}
	
	public void getUserInfoResult(String result) {
		Utility.LogD("deleteCommentResult:", result);
		if (mSinaWeiboVideo != null) mSinaWeiboVideo.getUserInfoCallback(result);
	}
}
