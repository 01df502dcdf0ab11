package com.belnovio.android.model;

import com.belnovio.android.util.Utility;

import org.json.JSONObject;

public class MediaItem {
	private String pageUrl, playUrl, title;
	private int playPos;

	/**
	 * Returns null for null or empty JSON. A missing key leaves its field null, or 0 for playPos.
	 */
	public static MediaItem parseJson(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.length() == 0)
			return null;
		MediaItem mediaItem = null;
		try {
			mediaItem = new MediaItem();
			if (jsonObject.has("page"))
				mediaItem.pageUrl = jsonObject.getString("page");
			if (jsonObject.has("url"))
				mediaItem.playUrl = jsonObject.getString("url");
			if (jsonObject.has("title"))
				mediaItem.title = jsonObject.getString("title");
			if (jsonObject.has("pos")) {
				mediaItem.playPos = Utility.parseInt(jsonObject.get("pos"));
			}
		} catch (Exception e) {
		}
		// A parse error is swallowed, and the partly filled item is still returned, not null.
		return mediaItem;
	}

	/**
	 * @return the pageUrl
	 */
	public String getPageUrl() {
		return pageUrl;
	}

	/**
	 * @return the playPos
	 */
	public int getPlayPos() {
		return playPos;
	}

	/**
	 * @return the playUrl
	 */
	public String getPlayUrl() {
		return playUrl;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param pageUrl
	 *            the pageUrl to set
	 */
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	/**
	 * @param playPos
	 *            the playPos to set
	 */
	public void setPlayPos(int playPos) {
		this.playPos = playPos;
	}

	/**
	 * @param playUrl
	 *            the playUrl to set
	 */
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
