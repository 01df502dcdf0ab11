/*
 * Models one weibo post. It is built from a JSON object, written back by toJSON in the same key
 * layout the JSON constructor reads, and saved as a file named by its id. A post may hold a
 * retweeted post, nested recursively; if it has no thumbnails of its own, it takes those of the
 * retweeted post. It also builds the styled text for list display, cached after the first call,
 * and pulls short t.cn links out of its text.
 */
package com.belnovio.android.weibo;

import android.text.SpannableString;
import android.text.TextUtils;

import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboMessage {
	private long _id;
	private String _text;
	private WeiboMessage _retweetedWeibo;
	private ArrayList<String> _weiboThumbnails;
	private WeiboUser _user;
	private Date _createDate;
	private int _repostCount;
	private int _commentCount;
	private boolean _isFavorited;
	private boolean _isVideoUrlReady;
	/**
	 * Marked transient and left out of toJSON, so the cached styled text is rebuilt after a
	 * message is reloaded.
	 */
	private transient SpannableString _listViewSpannableString = null;
	private ArrayList<WeiboVideo> _weiboVideos;

	/**
	 * Both lists are created in every constructor, so getters and toJSON can call size() without
	 * checking for null.
	 */
	public WeiboMessage() {
		_weiboVideos = new ArrayList<WeiboVideo>();
		_weiboThumbnails = new ArrayList<String>();
	}
	
	public WeiboMessage(JSONObject json) {
		_weiboVideos = new ArrayList<WeiboVideo>();
		_weiboThumbnails = new ArrayList<String>();

		// A null JSON object gives an empty message with id 0.
		if (json == null)
			return;
		// An exception stops reading at that point but keeps the fields already set; for example,
		// a bad "user" value still leaves id and text in place.
		try {
			if (json.has("id")) {
				setId(Utility.parseLong(json.getString("id")));
			}
			if (json.has("retweeted_status")) {
				JSONObject retweeteWeiboJson = json.getJSONObject("retweeted_status");
				if (retweeteWeiboJson != null && retweeteWeiboJson.length() > 0) {
					setRetweetedWeibo(new WeiboMessage(retweeteWeiboJson));
				}
			}
			if (json.has("text")) {
				setText(json.getString("text"));
			}
			if (json.has("favorited")) {
				// The flag is true only when Utility.parseInt yields 1, and toJSON writes it back
				// as 1 or 0.
				setIsFavorited(Utility.parseInt(json.get("favorited")) == 1 ? true : false);
			}
			if (json.has("reposts_count")) {
				setRepostCount(Utility.parseInt(json.getString("reposts_count")));
			}
			if (json.has("comments_count")) {
				setCommentCount(Utility.parseInt(json.getString("comments_count")));
			}
			if (json.has("created_at")) {
				try {
					// An unparseable date leaves the create date null without stopping the rest of
					// the parse.
					setCreateDate(new Date(json.getString("created_at")));
				} catch (Exception ex) {
				}
			}
			// A top-level thumbnail_pic wins, and pic_urls is read only when it is absent. toJSON
			// writes pic_urls, so thumbnails survive a round trip.
			if (json.has("thumbnail_pic")) {
				_weiboThumbnails.add(json.getString("thumbnail_pic"));
			}
			else if (json.has("pic_urls")) {
				JSONArray pic_urls = json.getJSONArray("pic_urls");
				if (pic_urls != null && pic_urls.length() > 0) {
					for (int i = 0; i < pic_urls.length(); i++) {
						Object object = pic_urls.get(i);
						// Entries that are not JSON objects are skipped.
						if (object != null && object instanceof JSONObject) {
							JSONObject urlJsonObject = (JSONObject) object;
							if (urlJsonObject.has("thumbnail_pic")) {
								_weiboThumbnails.add(urlJsonObject.getString("thumbnail_pic"));
							}
						}
					}
				}
			}
			if (json.has("user")) {
				JSONObject userObject = json.getJSONObject("user");
				setUser(new WeiboUser(userObject));
			}
			if (json.has("isvideourlready")) {
				setIsVideoUrlReady(json.getBoolean("isvideourlready"));
			}
			if (json.has("videos")) {
				JSONArray videos = json.getJSONArray("videos");
				if (videos != null && videos.length() > 0) {
					for (int i = 0; i < videos.length(); i++) {
						Object object = videos.get(i);
						if (object != null && object instanceof JSONObject) {
							_weiboVideos.add(new WeiboVideo((JSONObject) object));
						}
					}
				}				
			}
		} catch (Exception ex) {
		}
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", _id);
			if (_retweetedWeibo != null) {
				json.put("retweeted_status", _retweetedWeibo.toJSON());
			}
			if (_text != null) {
				json.put("text", _text);
			}
			json.put("favorited", _isFavorited ? 1 : 0);
			// Counts are written as strings, which matches the constructor reading them with
			// getString.
			json.put("reposts_count", String.valueOf(_repostCount));
			json.put("comments_count", String.valueOf(_commentCount));
			if (_createDate != null) {
				// The GMT string is read back by the Date(String) parse in the constructor.
				json.put("created_at", _createDate.toGMTString());
			}
			if (_user != null) {
				json.put("user", _user.toJSON());
			}
			json.put("isvideourlready", _isVideoUrlReady);
			if (_weiboThumbnails.size() > 0) {
				JSONArray array = new JSONArray();
				for (String thumb : _weiboThumbnails) {
					JSONObject jsonThumb = new JSONObject();
					jsonThumb.put("thumbnail_pic", thumb);
					array.put(jsonThumb);
				}
				json.put("pic_urls", array);
			}
			if (_weiboVideos.size() > 0) {
				JSONArray array = new JSONArray();
				for (WeiboVideo video : _weiboVideos) {
					array.put(video.toJSON());
				}
				json.put("videos", array);
			}
		} catch (Exception ex) {
		}
		return json;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		this._text = text;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	/**
	 * Falls back to the retweeted post's thumbnails when this post has none, and that lookup
	 * recurses down the retweet chain.
	 */
	public ArrayList<String> getThumbnails() {
		if (_weiboThumbnails.size() == 0 && _retweetedWeibo != null) {
			return _retweetedWeibo.getThumbnails();
		}
		return _weiboThumbnails;
	}

	public WeiboUser getUser() {
		return _user;
	}

	public void setUser(WeiboUser user) {
		_user = user;
	}

	public WeiboMessage getRetweetedWeibo() {
		return _retweetedWeibo;
	}

	public void setRetweetedWeibo(WeiboMessage retweetedWeibo) {
		_retweetedWeibo = retweetedWeibo;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		this._createDate = createDate;
	}

	public int getRepostCount() {
		return _repostCount;
	}

	public void setRepostCount(int repostCount) {
		this._repostCount = repostCount;
	}

	public int getCommentCount() {
		return _commentCount;
	}

	public void setCommentCount(int commentCount) {
		this._commentCount = commentCount;
	}

	public boolean getIsFavorited() {
		return _isFavorited;
	}

	public void setIsFavorited(boolean isFavorited) {
		this._isFavorited = isFavorited;
	}
	
	public boolean getIsVideoUrlReady() {
		return _isVideoUrlReady;
	}

	public void setIsVideoUrlReady(boolean isVideoUrlReady) {
		this._isVideoUrlReady = isVideoUrlReady;
	}
	
	/**
	 * Returns the live list, so callers that append to it change this message;
	 * getWeiboMessageFromDB relies on this.
	 */
	public ArrayList<WeiboVideo> getWeiboVideos() {
		return _weiboVideos;
	}
	
	/**
	 * The text is rebuilt only while the cache is empty, so isRetweet only matters on the first
	 * build; later calls with a different flag get the cached text back.
	 */
	public SpannableString getListViewSpannableString(boolean isRetweet) {
		if (TextUtils.isEmpty(_listViewSpannableString)) {
			_listViewSpannableString = buildWeiboSpannalString(isRetweet);
		}
		return _listViewSpannableString;
	}

	public void setListViewSpannableString(SpannableString ss) {
		_listViewSpannableString = ss;
	}
	
	public ArrayList<String> getInnerUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		if (!TextUtils.isEmpty(_text)) {
			Pattern p = Pattern.compile("http://t\\.cn/[0-9a-zA-Z]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher m = p.matcher(getText());
			
			while (m.find()) {
				urls.add(m.group());
			}
		}
		return urls;
	}


	private SpannableString buildWeiboSpannalString(boolean isForwardUser) {

		String msg = getText();
		// Puts "@name: " in front of the text. When the nickname is empty, the numeric id is used
		// instead; for example, user 42 with the text hi gives "@42: hi".
		if (isForwardUser) {
			WeiboUser user = getUser();
			if (user != null) {
				String name = user.getNickName();
				if (TextUtils.isEmpty(name)) {
					name = String.valueOf(user.getId());
				}

				if (!TextUtils.isEmpty(name)) {
					msg = "@" + name + ": " + msg;
				}
			}
		}
		SpannableString spannablestring = WeiboTimeLineUtility.convertNormalStringToSpannableString(msg);
		return spannablestring;
	}

	public void saveToLocal() {
		try {
			// The file is named by the message id and overwritten each time, because append is
			// false.
			String filePath = Utility.combinePath(Setting.getAppDataWeiboPath(), String.valueOf(_id));
			FileWriter fw = new FileWriter(filePath, false);
			try {
				fw.write(toJSON().toString());
			} finally {
				// Closing in finally releases the writer even if the write fails. IOExceptions are
				// printed, not thrown to the caller.
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
