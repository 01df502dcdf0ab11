/*
 * Holds one comment parsed from a JSON object: its id, text, creation time and author.
 */
package com.belnovio.android.weibo;

import java.util.Date;

import org.json.JSONObject;

public class WeiboComment {
	private String _text;
	private long _id;
	private Date _createDate;
	private WeiboUser _user;
	public WeiboComment() {
	}

	/**
	 * Reads "Id", "text", "created_at" and "user" in that order; the first exception silently ends
	 * parsing, so earlier fields keep their values and later ones stay at defaults. created_at is
	 * parsed with the deprecated Date(String) constructor.
	 */
	public WeiboComment(JSONObject jsonObject) {
		if (jsonObject != null)
			try {
				if (jsonObject.has("Id"))
					setId(jsonObject.getLong("Id"));
				if (jsonObject.has("text"))
					setText(jsonObject.getString("text"));
				if (jsonObject.has("created_at"))
					setCreateDate(new Date(jsonObject.getString("created_at")));
				if (jsonObject.has("user")) {
					JSONObject userJSONObject = jsonObject.getJSONObject("user");
					setUser(new WeiboUser(userJSONObject));
				}	

			} catch (Exception e) {
			}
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
	
	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		this._createDate = createDate;
	}

	public WeiboUser getUser() {
		return _user;
	}

	public void setUser(WeiboUser user) {
		this._user = user;
	}
}
