/*
 * Stores weibo messages and their videos in the "main.db" database through DBHelper, and reads
 * them back into WeiboMessage objects. Every value is built into an SQL string, with single quotes
 * doubled. Saving inserts the message row, then recurses into its retweeted message, then inserts
 * each of its videos. Loading rebuilds a message from its row, recursively loads the message it
 * retweets, and appends its stored videos. Deleting removes a message and its videos only when
 * nothing still refers to them, then moves down to the retweeted message.
 */
package com.belnovio.android.weibo;

import android.annotation.SuppressLint;

import com.belnovio.android.database.DBHelper;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WeiboDataAccess {
	public static final String FAVORITE = "FAVORITE";
	public static final String DATABASE = "main.db";

	public static ArrayList<WeiboMessage> getWeiboFromCache(String token, String identifier) {
		if (identifier == null || !identifier.equalsIgnoreCase(FAVORITE)) {
			
		}
		return null;
	}
	
	public static void saveWeiboToCache(String token, String identifier, ArrayList<WeiboMessage> weibos) {	
	}

	@SuppressLint("DefaultLocale")
	public static void saveWeiboMessageToDB(WeiboMessage weibo) {
		// Messages without a positive id or with null text are skipped silently, so nothing is
		// written for them.
		if (weibo == null || weibo.getId() <= 0 || weibo.getText() == null) return;
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			// Doubling single quotes keeps the text inside its SQL string literal; for example,
			// it's becomes it''s.
			String text = weibo.getText().replace("'", "''");
			// Nullable columns hold either the bare word NULL or a value already wrapped in
			// quotes, which is why the format string places these with an unquoted %s.
			String thumbnail = "NULL";
			String UserId = "NULL";
			String UserName = "NULL";
			String UserAvatar = "NULL";
			if (weibo.getUser() != null) {
				WeiboUser user = weibo.getUser();				
				UserId = "'" + user.getId() + "'";
				if (user.getNickName() != null)
					UserName = "'" + user.getNickName().replace("'", "''") + "'";
				if (user.getAvatar() != null) {
					UserAvatar = "'" + user.getAvatar().replace("'", "''") + "'";
				}
			}
			// When there is no retweet with a positive id, 0 is stored, and it goes into the SQL
			// unquoted.
			long retweetedId = 0;
			if (weibo.getRetweetedWeibo() != null && weibo.getRetweetedWeibo().getId() > 0) {
				retweetedId = weibo.getRetweetedWeibo().getId();
			}
			// A null create date throws a NullPointerException here. The date is stored as the
			// text that Date.toString() produces.
			String sql = String.format("insert into WeiboMessage (WeiboId,Text,Thumbnail,UserId,UserName,UserAvatar,RetweetedWeiboId,RepostCount,CommentCount,IsFavorited,CreateDate) values('%s','%s',%s,%s,%s,%s,%s,%d,%d,%d,'%s')",
					weibo.getId(),
					text,
					thumbnail,
					UserId,
					UserName,
					UserAvatar,
					retweetedId,
					weibo.getRepostCount(),
					weibo.getCommentCount(),
					weibo.getIsFavorited() ? 1 : 0,
					weibo.getCreateDate().toString()
					);			
			dbHelper.executeNonQuery(sql);
			// The helper is closed before the recursive saves below, and each of those calls
			// fetches its own instance through getInstance.
			dbHelper.close();
			// The parent row is inserted before the retweeted one, so a chain of retweets is
			// written from the top down.
			if (weibo.getRetweetedWeibo() != null && weibo.getRetweetedWeibo().getId() > 0) {
				saveWeiboMessageToDB(weibo.getRetweetedWeibo());
			}
			ArrayList<WeiboVideo> videos = weibo.getWeiboVideos();
			if (videos != null && videos.size() > 0) {
				for (WeiboVideo video : videos) {
					// Each video is inserted under its own WeiboId, not the message's id.
					// saveWeiboVideoToDB skips a video that has no positive WeiboId or no short
					// page URL.
					saveWeiboVideoToDB(video);
				}
			}
		}
	}
	
	public static void saveWeiboVideoToDB(WeiboVideo video) {
		if (video == null || video.getWeiboId() <= 0 || video.getShortPageUrl() == null) return;
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			String shortUrl = video.getShortPageUrl().replace("'", "''");
			String title = video.getTitle() == null ? "NULL" : "'" + video.getTitle().replace("'", "''") + "'";
			String pageUrl = video.getPageUrl() == null ? "NULL" : "'" + video.getPageUrl().replace("'", "''") + "'";
			String videoUrl = video.getVideoUrl() == null ? "NULL" : "'" + video.getVideoUrl().replace("'", "''") + "'";
			String sql = String.format("insert into WeiboVideo (WeiboId,ShortPageUrl,Title,PageUrl,VideoUrl) values('%s','%s',%s,%s,%s)", 
					video.getWeiboId(),
					shortUrl,
					title,
					pageUrl,
					videoUrl
					);
			dbHelper.executeNonQuery(sql);
			dbHelper.close();
		}
	}

	/**
	 * Rows are matched on ShortPageUrl alone. Any title or URL that is null overwrites its column
	 * with NULL.
	 */
	public static void updateWeiboVideo(WeiboVideo video) {
		if (video == null || video.getWeiboId() <= 0 || video.getShortPageUrl() == null) return;
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			String shortUrl = video.getShortPageUrl().replace("'", "''");
			String title = video.getTitle() == null ? "NULL" : "'" + video.getTitle().replace("'", "''") + "'";
			String pageUrl = video.getPageUrl() == null ? "NULL" : "'" + video.getPageUrl().replace("'", "''") + "'";
			String videoUrl = video.getVideoUrl() == null ? "NULL" : "'" + video.getVideoUrl().replace("'", "''") + "'";
			String sql = String.format("update WeiboVideo set Title=%s, PageUrl=%s, VideoUrl=%s where ShortPageUrl='%s'", 
					title,
					pageUrl,
					videoUrl,
					shortUrl
					);
			dbHelper.executeNonQuery(sql);
			dbHelper.close();
		}
	}
	
	public static ArrayList<WeiboVideo> getWeiboVideoByWeiboId(String weiboId) {
		
		return null;
	}

	public static void deleteWeiboMessageFromDB(String weiboId) {
		if (weiboId == null) return;
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			weiboId = weiboId.replace("'", "''");
			// Only delete when no other message retweets it and no download refers to its videos
			String sql = String.format("select Id from WeiboMessage where RetweetedWeiboId='%s' union select Id from Downloading where Referrer in (select ShortPageUrl from WeiboVideo where WeiboId='%s')", weiboId, weiboId);
			// A non-empty result means another message retweets this one or a download still uses
			// one of its videos, and in that case nothing is deleted.
			ArrayList<HashMap<String, Object>> result = dbHelper.query(sql);
			if (result == null || result.size() == 0) {
				sql = String.format("select RetweetedWeiboId from WeiboMessage where WeiboId='%s'", weiboId);
				// The retweeted id is read before the row is deleted, because it can't be read
				// afterwards.
				String rewteetedWeiboId = dbHelper.executeScalar(sql);
				// The message's video rows are deleted first, then the message row itself.
				sql = String.format("delete from WeiboVideo where WeiboId='%s'", weiboId);
				dbHelper.executeNonQuery(sql);
				sql = String.format("delete from WeiboMessage where WeiboId='%s'", weiboId);
				dbHelper.executeNonQuery(sql);
				if (rewteetedWeiboId != null) {
					// The retweeted message goes through the same reference check, so it is only
					// removed once nothing else points to it.
					deleteWeiboMessageFromDB(rewteetedWeiboId);
				}
			}
			dbHelper.close();
		}
	}
	
	public static WeiboMessage getWeiboMessageFromDB(String weiboId) {
		WeiboMessage weibo = null;
		// A null id becomes an empty string, so the query still runs instead of throwing.
		if (weiboId == null) weiboId = "";
		weiboId = weiboId.replace("'", "''");
		String sql = String.format("select * from WeiboMessage where WeiboId='%s'", weiboId);
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> result = dbHelper.query(sql);
			// The helper is closed before the row is parsed, so the recursive load below uses its
			// own instance.
			dbHelper.close();
			if (result != null && result.size() != 0) {
				HashMap<String, Object> itemDictionary = result.get(0);
				weibo = parseWeiboMessageFromQuery(itemDictionary);
				// A message loaded from the database, and any retweet loaded with it, is marked as
				// video-URL-ready.
				weibo.setIsVideoUrlReady(true);
				if (itemDictionary.containsKey("RetweetedWeiboId") && itemDictionary.get("RetweetedWeiboId") != null) {
					// This cast assumes DBHelper.query returns this column as a String.
					String retweetedWeiboId = (String)itemDictionary.get("RetweetedWeiboId");
					WeiboMessage retweetedWeibo = getWeiboMessageFromDB(retweetedWeiboId);
					if (retweetedWeibo != null) {
						weibo.setRetweetedWeibo(retweetedWeibo);
						retweetedWeibo.setIsVideoUrlReady(true);
					}
				}
				ArrayList<WeiboVideo> weiboVideos = weibo.getWeiboVideos();
				ArrayList<WeiboVideo> storedVideos = getWeiboVideoFromDB(weiboId);
				// The message's video list is never null because the constructor creates it.
				// storedVideos is null when no rows match, and then nothing is added.
				if (weiboVideos != null && storedVideos != null) {
					weiboVideos.addAll(storedVideos);
				}
			}
		}
		return weibo;
	}
	
	public static ArrayList<WeiboVideo> getWeiboVideoFromDB(String weiboId) {
		// Returns null, not an empty list, when no rows match or no helper is available.
		ArrayList<WeiboVideo> weiboVideos = null;
		if (weiboId == null) weiboId = "";
		weiboId = weiboId.replace("'", "''");
		String sql = String.format("select * from WeiboVideo where WeiboId='%s'", weiboId);
		DBHelper dbHelper = DBHelper.getInstance(DATABASE);
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> result = dbHelper.query(sql);
			dbHelper.close();
			if (result != null && result.size() != 0) {
				weiboVideos = new ArrayList<WeiboVideo>();
				for (int i = 0; i < result.size(); i++) {
					HashMap<String, Object> itemDictionary = result.get(i);
					WeiboVideo weiboVideo = parseWeiboVideoFromQuery(itemDictionary);
					if (weiboVideo != null)
						weiboVideos.add(weiboVideo);
				}
			}
		}
		return weiboVideos;
	}

	/**
	 * Map keys are column names. The casts assume query returns Integer, Boolean and Date for
	 * those columns, and a null count or flag throws when it is unboxed. The retweet and the
	 * videos are not set here; getWeiboMessageFromDB attaches them.
	 */
	private static WeiboMessage parseWeiboMessageFromQuery(HashMap<String, Object> itemDictionary) {
		WeiboMessage weibo = new WeiboMessage();
		weibo.setId(Utility.parseLong(itemDictionary.get("WeiboId")));
		weibo.setText((String)itemDictionary.get("Text"));
		WeiboUser user = new WeiboUser();
		weibo.setUser(user);
		user.setId(Utility.parseLong(itemDictionary.get("UserId")));
		user.setNickName((String)itemDictionary.get("UserName"));
		user.setAvatar((String)itemDictionary.get("UserAvatar"));
		weibo.setRepostCount((Integer)itemDictionary.get("RepostCount"));
		weibo.setCommentCount((Integer)itemDictionary.get("CommentCount"));
		weibo.setIsFavorited((Boolean)itemDictionary.get("IsFavorited"));
		weibo.setCreateDate((Date)itemDictionary.get("CreateDate"));
		return weibo;
	}
	
	private static WeiboVideo parseWeiboVideoFromQuery(HashMap<String, Object> itemDictionary) {
		WeiboVideo video = new WeiboVideo();
		video.setWeiboId(Utility.parseLong(itemDictionary.get("WeiboId")));
		video.setTitle((String)itemDictionary.get("Title"));
		video.setPageUrl((String)itemDictionary.get("PageUrl"));
		video.setShortPageUrl((String)itemDictionary.get("ShortPageUrl"));
		video.setVideoUrl((String)itemDictionary.get("VideoUrl"));
		return video;
	}
}
