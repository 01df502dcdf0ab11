/*
 * Holds a Weibo user's id, display name, avatar URL and follower count, read from a JSON object
 * and written back to one. The constructor accepts either of two key names for the name and the
 * avatar, while toJSON writes only the first key of each pair and never writes the follower count.
 * The class is Serializable, so a WeiboUser can be put into an Intent extra.
 */
package com.belnovio.android.weibo;

import android.content.Context;
import android.text.TextUtils;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

import java.io.Serializable;

import org.json.JSONObject;

public class WeiboUser implements Serializable {

	private static final long serialVersionUID = 7641658575749160595L;
	private long _id;
	private String _nickName;
	private String _avatar;
	private String _fansCount;

	public WeiboUser() {}
	
	/**
	 * A null object leaves every field at its default. Any exception is swallowed, so fields set
	 * before the failing key keep their values and later keys are skipped.
	 */
	public WeiboUser(JSONObject jsonObj) {
		if(jsonObj != null) {
			try {
				if(jsonObj.has("id")) {
					// The id is read as a string and parsed through Utility.parseLong, so numeric
					// and quoted ids both go through getString.
					setId(Utility.parseLong(jsonObj.getString("id")));
				}
				if(jsonObj.has("screen_name")) {
					setNickName(jsonObj.getString("screen_name"));
				}
				else if(jsonObj.has("name")) {
					setNickName(jsonObj.getString("name"));
				}
				if(jsonObj.has("profile_image_url")) {
					setAvatar(jsonObj.getString("profile_image_url"));
				}
				else if(jsonObj.has("avatar")) {
					setAvatar(jsonObj.getString("avatar"));
				}
				if(jsonObj.has("followers_count")) {
					setFansCount(jsonObj.getString("followers_count"));
				}
			}
			catch(Exception e) {}
		}
	}
	
	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", _id);
			if(_nickName != null)
				jsonObj.put("screen_name", _nickName);
			if(_avatar != null)
				jsonObj.put("profile_image_url", _avatar);
		}
		catch(Exception e) {}
		return jsonObj;
	}
	
	// getter and setter
	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public String getNickName() {
		return _nickName;
	}

	public void setNickName(String _nickName) {
		this._nickName = _nickName;
	}

	public String getAvatar() {
		return _avatar;
	}

	public void setAvatar(String _avatar) {
		this._avatar = _avatar;
	}

	/**
	 * The stored count is inserted into a localized format string only when it is non-empty and a
	 * current context exists. Otherwise the raw value is returned, which may be null or empty.
	 */
	public String getFansCount() {
		Context context = Utility.getCurrentContext();
		if(!TextUtils.isEmpty(_fansCount) && context != null)
		{
			return String.format(context.getString(R.string.weibo_recommendactivity_userfollowerscount), _fansCount);
		}
		else
		{
			return _fansCount;
		}
	}

	public void setFansCount(String _fansCount) {
		this._fansCount = _fansCount;
	}
}
