/*
 * Static helpers for the weibo timeline screens: turning post text into clickable spans,
 * formatting large counts, parsing JSON replies into WeiboMessage, WeiboVideo and WeiboComment
 * lists, resolving the signed-in account, and loading recommended users and posts. The
 * recommendation readers share one cached file, recommend_videoweibo.json in the app file path,
 * which syncRecommendWeiboUsers refreshes by download. Until that file exists, users fall back to
 * a bundled string resource and posts to an empty list. The parse methods swallow exceptions, so
 * callers must handle null or partly filled lists.
 */
package com.belnovio.android.weibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnovio.android.R;
import com.belnovio.android.net.util.WebApi;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.share.ShareAccount;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboTimeLineUtility {
	public static final String WEB_SCHEME = "http://";
	public static final String MENTION_SCHEME = "com.belnovio.android.sinaweibo://";
	public static final String TOPIC_SCHEME = "com.belnovio.android.sinaweibo.topic://";
	public static final Pattern WEB_URL = Pattern.compile("http://[a-zA-Z0-9+&@#/%?=~_\\-|!:,\\.;]*[a-zA-Z0-9+&@#/%=~_|]");
	/**
	 * A topic is text between two '#' with no '#' inside, made of printable ASCII or CJK
	 * ideographs.
	 */
	public static final Pattern TOPIC_URL = Pattern.compile("#[\\p{Print}\\p{InCJKUnifiedIdeographs}&&[^#]]+#");
	/**
	 * A mention is '@' followed by 1 to 26 word characters, CJK ideographs or hyphens; a longer
	 * run is linked only up to its 26th character.
	 */
	public static final Pattern MENTION_URL = Pattern.compile("@[\\w\\p{InCJKUnifiedIdeographs}-]{1,26}");
	/**
	 * Captures the shortest non-space text inside square brackets, e.g. group 1 of '[smile]' is
	 * 'smile'.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	
	public static final String NOTIFY_WEIBOVIDEO_WEIBOSHORTURL_CHANGED = "notify_weibovideo_weiboshorturl_changed";
	
	public static SpannableString convertNormalStringToSpannableString(String txt) {
    	SpannableString hackTxt;

		hackTxt = SpannableString.valueOf(txt);
		// Mentions are linked before web URLs; each match becomes a plain URLSpan that the loop
		// below replaces.
		Linkify.addLinks(hackTxt, MENTION_URL, MENTION_SCHEME);
		Linkify.addLinks(hackTxt, WEB_URL, WEB_SCHEME);
		
		URLSpan[] spans = hackTxt.getSpans(0, hackTxt.length(), URLSpan.class);
		Context context = Utility.getCurrentContext();
		for(URLSpan span : spans){
			// Each URLSpan is swapped for a WeiboURLSpan over the same range, so clicks use its
			// routing and the link has no underline; the colour span is added only when a current
			// context exists.
			WeiboURLSpan newSpan = new WeiboURLSpan(span.getURL()); 
			int start_index = hackTxt.getSpanStart(span);
			int end_index = hackTxt.getSpanEnd(span);
			hackTxt.removeSpan(span);
			hackTxt.setSpan(newSpan, start_index, end_index, 
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(context != null)
			hackTxt.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.weibovideo_pagecontrolimg_color)), start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return hackTxt;
	}
	
	public static final int WEIBO_OPT_POST = 1001;
	public static final int WEIBO_OPT_REPOST = 1002;
	public static final int WEIBO_OPT_COMMENT = 1003;
	public static final int WEIBO_OPT_REPLY = 1004;
	
	/**数量格式**/
	public static String convertCommentCount(int count) {
		String str = String.valueOf(count);
		Context context = Utility.getContext();
		// Counts of 10000 or more are shown in units of ten thousand, rounded down, with '>' in
		// front when there is a remainder: 25000 gives '>2' plus the unit string, 20000 gives '2'
		// plus it. Smaller or negative counts, or no context, give the plain digits.
		if(count >= 10000 && context != null){
			int downValue = count / 10000;
			str = downValue + context.getString(R.string.weibotimeline_collection_count);
			if(count%10000 > 0) str = ">" + str;
			return str;
		}
		return str;
	}
	
	/**
	 * Returns null when the text is not a JSON object, has no statuses array, or the array is
	 * empty; otherwise one WeiboMessage per object element, skipping other elements. An exception
	 * while building a message ends the loop and returns the messages built so far.
	 */
	public static ArrayList<WeiboMessage> parseWeiboMessageList(String jsonStr) {
		Object obj = Utility.parseJSONObject(jsonStr);
		ArrayList<WeiboMessage> messages = null;
		if (obj != null && (obj instanceof JSONObject)) {
			JSONObject jsonObj = (JSONObject) obj;
			try {
				JSONArray statuses = jsonObj.getJSONArray("statuses");
				if (statuses !=  null && statuses.length() > 0) {
					messages = new ArrayList<WeiboMessage>();
					for(int i = 0; i < statuses.length(); i++) {
						Object status = statuses.get(i);
						if (status != null && status instanceof JSONObject) {
							JSONObject statusJson = (JSONObject)status;
							WeiboMessage message = new WeiboMessage(statusJson);
							
							messages.add(message);
						}
					}
				}
			} catch (Exception e) {}
		}
		return messages; 
	}
	
	/**
	 * Returns null for a null or empty array, and an empty list for a non-empty array with no
	 * matching entry; each kept video is stamped with weiboId.
	 */
	public static ArrayList<WeiboVideo> parseWeiboVideoList(long weiboId, JSONArray array) {
		ArrayList<WeiboVideo> weiboVideos = null;
		try {
				if (array !=  null && array.length() > 0) {
					weiboVideos = new ArrayList<WeiboVideo>();
					for(int i = 0; i < array.length(); i++) {
						Object arrayObj = array.get(i);
						if (arrayObj != null && arrayObj instanceof JSONObject) {
							JSONObject arrayJson = (JSONObject)arrayObj;
							boolean checkVideo = false;
							// Only entries with type 1 or above 10 become videos: types '1', '3'
							// and '12' keep the first and the last.
							if (arrayJson.has("type") &&
									(Utility.parseInt(arrayJson.getString("type")) == 1 ||
									Utility.parseInt(arrayJson.getString("type")) > 10)) {
								checkVideo = true;
							}
							if (checkVideo) {
								WeiboVideo video = new WeiboVideo((JSONObject)arrayObj);
								video.setWeiboId(weiboId);
								weiboVideos.add(video);
							}
						}
					}
				}
		} catch (Exception e) {}
		
		return weiboVideos; 
	}
	
	/**
	 * Unlike parseWeiboMessageList, returns an empty list when the text is not an object or lacks
	 * statuses, and returns null only when statuses is present but empty.
	 */
	public static ArrayList<WeiboComment> parseWeiboCommentList(String jsonStr) {
				
		ArrayList<WeiboComment> comments = new ArrayList<WeiboComment>();
		try {
			Object obj = Utility.parseJSONObject(jsonStr);
			if (obj != null && (obj instanceof JSONObject)) {
				JSONObject jsonObj = (JSONObject) obj;
				JSONArray statuses = jsonObj.getJSONArray("statuses");
				if (statuses !=  null && statuses.length() > 0) {
					for(int i = 0; i < statuses.length(); i++) {
						Object status = statuses.get(i);
						if (status != null && status instanceof JSONObject) {
							JSONObject statusJson = (JSONObject)status;
					
							WeiboComment comment = new WeiboComment(statusJson);
							comments.add(comment);
						}
					}
				} else {
					comments = null;
				}
			}
		} catch (Exception e) {
			
		}
		return comments; 
	}
	
	/**
	 * Builds a new WeiboUser for the account of share provider "1" on each call; returns null
	 * unless that provider exists, is authorized and has an account. The account id string goes
	 * through Utility.parseLong.
	 */
	public static WeiboUser getMySelfWeibo() {

		Utility.LogD("Debug", "getMySelfWeibo1");
		WeiboUser mySelfWeibo = null;
		ShareProvider account = ShareProviderFactory.getInstance("1");
		if (account != null && account.isAuthorized())
		{
			Utility.LogD("Debug", "getMySelfWeibo2");
			ShareAccount shareAccount = account.getAccount();
			if(shareAccount != null){
				Utility.LogD("Debug", "getMySelfWeibo3");
				mySelfWeibo = new WeiboUser();
				mySelfWeibo.setId(Utility.parseLong(shareAccount.accountId));
				mySelfWeibo.setNickName(shareAccount.nickName);
				mySelfWeibo.setAvatar(shareAccount.avatarUrl);
			}
		}
		return mySelfWeibo;
	}
	
	/**
	 * Compares ids only; returns false for a null user or when no account is signed in.
	 */
	public static boolean isMySelfWeibo(WeiboUser user) {
		if (user == null) {
			return false;
		}
		WeiboUser mySelf = getMySelfWeibo();
		if (mySelf != null && mySelf.getId() == user.getId()) {
			return true;
		}
		return false;
	}
	
	public static ArrayList<WeiboUser> getRecommendUsersToFollow() {
    	String msgContent = null;
		String dir = Setting.getAppFilePath();
		String fileName = dir + "/recommend_videoweibo.json";
		File f = new File(fileName);
		if (f.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				// The buffer is sized to the whole file and filled by one read call, then decoded
				// as UTF-8.
				byte[] buffer = new byte[(int) f.length()];
				fin.read(buffer);
				msgContent = EncodingUtils.getString(buffer, "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}
		}
		ArrayList<WeiboUser> recommendUsers = new ArrayList<WeiboUser>();
		// A missing, unreadable or empty cache falls back to the bundled
		// R.string.recommend_videoweibo, so the returned list is never null but may be empty.
		if (msgContent == null || msgContent.length() == 0) {
			msgContent = Utility.getContext().getString(R.string.recommend_videoweibo);
		}
		
		Object obj;
		try {
			obj = Utility.parseJSONObject(msgContent);
			// Only object elements under sina_recommend_user become users; a JSONException while
			// reading keeps the users added so far.
			if (obj != null && ((JSONObject)obj).has("sina_recommend_user")) {
				JSONArray users = ((JSONObject)obj).getJSONArray("sina_recommend_user");
				if (users != null && users.length() > 0) {
					for(int i = 0; i < users.length(); i++) {
						Object userOjObject = users.get(i);
						if (userOjObject != null && userOjObject instanceof JSONObject) {
							JSONObject userJson = (JSONObject)userOjObject;
							WeiboUser user = new WeiboUser(userJson);
							recommendUsers.add(user);
						}
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return recommendUsers;
	}
	
	public static void syncRecommendWeiboUsers() {
		String dir = Setting.getAppFilePath();
		String fileName = dir + "/recommend_videoweibo.json";
		String url = "http://api.videoapp.example/json/recommend_videoweibo.json";
		
		// Writes to the same path that getRecommendUsersToFollow and getRecommendWeiboList read,
		// so they see the new data on their next call.
		WebApi.download(url, fileName, null, 0);
	}
	
	public static ArrayList<WeiboMessage> getRecommendWeiboList() {
		String msgContent = null;
		String dir = Setting.getAppFilePath();
		String fileName = dir + "/recommend_videoweibo.json";
		File f = new File(fileName);
		if (f.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				byte[] buffer = new byte[(int) f.length()];
				fin.read(buffer);
				msgContent = EncodingUtils.getString(buffer, "UTF-8");
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}
		}
		ArrayList<WeiboMessage> recommendWeiboList = new ArrayList<WeiboMessage>();
		// No resource fallback here: without a cached file the result is an empty list.
		if (msgContent == null || msgContent.length() == 0) {
			return recommendWeiboList;
		}
		
		Object obj;
		try {
			obj = Utility.parseJSONObject(msgContent);
			// Reads sina_recommend_weibolist from the same file as the user list, one WeiboMessage
			// per object element.
			if (obj != null && ((JSONObject)obj).has("sina_recommend_weibolist")) {
				JSONArray weiboMessages = ((JSONObject)obj).getJSONArray("sina_recommend_weibolist");
				if (weiboMessages != null && weiboMessages.length() > 0) {
					for(int i = 0; i < weiboMessages.length(); i++) {
						Object weiboMessageObject = weiboMessages.get(i);
						if (weiboMessageObject != null && weiboMessageObject instanceof JSONObject) {
							JSONObject weiboMessageJson = (JSONObject)weiboMessageObject;
							WeiboMessage weiboMessage = new WeiboMessage(weiboMessageJson);
							recommendWeiboList.add(weiboMessage);
						}
					}
				}

			}
		} catch (JSONException e) {
		}
		
		return recommendWeiboList;
	}
	
	public static void setImageViewBitmap(byte[] bitmapByte, final String imgUrl, final ViewGroup listView) {
		if (bitmapByte == null) return;
		// Decodes on the calling thread and posts only the view update to the UI thread; null
		// bytes, a null view group or a failed decode end the call early.
		final Bitmap temp = Utility.getBitmap(bitmapByte);
		if (listView == null || temp == null) return;

		Utility.runInUIThread(new Runnable() {

			@Override
			public void run() {
				// Searches only the children attached when the runnable runs. Each child whose
				// subtree holds a view tagged with imgUrl gets the bitmap, and rows not attached
				// at that moment get nothing.
				for (int i = 0; i < listView.getChildCount(); i++) {
					View view = listView.getChildAt(i);
					if (view != null){
						ImageView imageView = (ImageView)view.findViewWithTag(imgUrl);
						if (imageView != null) {
							imageView.setImageBitmap(temp);
						}
					}
				}
			}
			
		});
	}
	
}
