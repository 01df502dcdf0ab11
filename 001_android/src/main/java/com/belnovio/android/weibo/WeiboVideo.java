/*
 * Models a video linked from a Weibo post: its long and short page URLs, its direct video URL, its
 * title and a parse status, with JSON round-tripping. Setting a non-empty video URL raises the
 * status to Ready, and toPlayItem uses that status to decide whether to hand the URL to the
 * player. A matching Downloading record is found by comparing its referrer with either page URL,
 * or its url with the video URL. The match is made lazily in getDownloading or for a whole list in
 * associateDownloadingToVideos, and a playable match is played in place of the HTTP source.
 */
package com.belnovio.android.weibo;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.belnovio.android.R;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.util.List;

import org.json.JSONObject;

public class WeiboVideo {
	
	/**
	 * Inside this class only setVideoUrl changes the status, and it only sets Ready. Any other
	 * state comes from callers of setStatus.
	 */
	public enum WeiboVideoStatus {
		None,
		Parsing,
		Failed,
		Ready,
	}
	
	private long _weiboId;
	private String _pageUrl;
	private String _shortPageUrl;
	private String _videoUrl;
	private String _title;
	private WeiboVideoStatus _status = WeiboVideoStatus.None;
	private Downloading _downloading;
	
	public WeiboVideo() {}
	
	public WeiboVideo(JSONObject jsonObj) {
		// An empty object is handled like null. weiboid is read with getLong, so a non-numeric
		// value throws and stops parsing, and title and url_video stay unset.
		if(jsonObj != null && jsonObj.length() != 0) {
			try {
				if(jsonObj.has("url_short")) {
					setShortPageUrl(jsonObj.getString("url_short"));
				}
				if(jsonObj.has("url_long")) {
					setPageUrl(jsonObj.getString("url_long"));
				}
				if(jsonObj.has("weiboid")) {
					setWeiboId(jsonObj.getLong("weiboid"));
				}
				if(jsonObj.has("title")) {
					setTitle(jsonObj.getString("title"));
				}
				if(jsonObj.has("url_video")) {
					setVideoUrl(jsonObj.getString("url_video"));
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * weiboid is always written, even when it is 0. Status and the downloading link are not
	 * written, so after a round trip Ready comes back only through url_video.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("weiboid", _weiboId);
			if(_title != null)
				jsonObj.put("title", _title);
			if(_videoUrl != null)
				jsonObj.put("url_video", _videoUrl);
			if(_shortPageUrl != null)
				jsonObj.put("url_short", _shortPageUrl);
			if(_pageUrl != null)
				jsonObj.put("url_long", _pageUrl);
		}
		catch(Exception e) {}
		return jsonObj;
	}
		
	// getter & setter
	public long getWeiboId() {
		return _weiboId;
	}

	public void setWeiboId(long weiboId) {
		this._weiboId = weiboId;
	}

	/**
	 * Falls back in order to the stored title, the short page URL, the long page URL and then a
	 * localized default. It returns null only when all of these are empty and there is no current
	 * context.
	 */
	public String getTitle() {
		String title = _title;
		if(TextUtils.isEmpty(title)) {
			if(!Utility.stringIsEmpty(getShortPageUrl()))
				title = getShortPageUrl();
			else if(!Utility.stringIsEmpty(getPageUrl()))
				title = getPageUrl();
			else {
				Context context = Utility.getCurrentContext();
				if(context != null) {
					title = context.getString(R.string.weibovideo_title);
				}
			}
		}
		return title;
	}
	
	/**
	 * Same as getTitle but skips the URL fallbacks, so a post without a title gets the localized
	 * default and never a URL.
	 */
	public String getRealTitle() {
		String title = _title;
		if(TextUtils.isEmpty(title)) {
			Context context = Utility.getCurrentContext();
			if(context != null) {
				title = context.getString(R.string.weibovideo_title);
			}
		}
		return title;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String getPageUrl() {
		return _pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this._pageUrl = pageUrl;
	}

	public String getShortPageUrl() {
		return _shortPageUrl;
	}

	public void setShortPageUrl(String shortPageUrl) {
		this._shortPageUrl = shortPageUrl;
	}

	public String getVideoUrl() {
		return _videoUrl;
	}

	/**
	 * The status is only ever raised here. Clearing the URL afterwards leaves the status at Ready.
	 */
	public void setVideoUrl(String videoUrl) {
		this._videoUrl = videoUrl;
		if(!Utility.stringIsEmpty(_videoUrl)) {
			_status = WeiboVideoStatus.Ready;
		}
	}
	
	public void setDownloading(Downloading downloading) {
		_downloading = downloading;
	}
	
	/**
	 * A match is cached. When nothing matches, the field stays null and the list is scanned again
	 * on the next call.
	 */
	public Downloading getDownloading() {
		if(_downloading == null) {
			List<Downloading> downloadingList = Downloading.getDownloading();
			if(downloadingList != null && downloadingList.size() > 0) {
				for(Downloading downloading : downloadingList) {
					// Comparisons ignore case, and the first matching entry in list order wins.
					if(downloading != null &&
						((downloading.referrer != null && downloading.referrer.equalsIgnoreCase(getPageUrl()))
						|| (downloading.referrer != null && downloading.referrer.equalsIgnoreCase(getShortPageUrl()))
						|| (downloading.url != null && downloading.url.equalsIgnoreCase(getVideoUrl()))
						)) {
						setDownloading(downloading);
						break;
					}
				}
			}
		}
		return _downloading;
	}

	public WeiboVideoStatus getStatus() {
		return _status;
	}

	public void setStatus(WeiboVideoStatus status) {
		this._status = status;
	}
	
	public PlayItem toPlayItem() {
		PlayItem item = null;
		if(getDownloading() != null && getDownloading().canPlay()) {
			item = new PlayItem(getDownloading());
		}
		else {
			// Below API level 14 the decode index is fixed at 1. From that level on, the user's
			// setting is used.
			int playDecodeIndex = 1;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				playDecodeIndex = Setting.getPlayDecodeIndex();
			}
			if(getStatus() == WeiboVideoStatus.Ready) {
				item = new PlayItem(getVideoUrl(), getTitle(), 0, playDecodeIndex);
			}
			else {
				// A video that is not Ready still produces an item, with a null URL but with its
				// title and page URL.
				item = new PlayItem(null, getTitle(), 0, playDecodeIndex);
			}
			item.playItemType = PlayItem.PlayItemType.Http;
			item.playItemSubType = PlayItem.PlayItemSubType.Weibo;
			// The long page URL is preferred, and the short one is used only when the long one is
			// empty.
			if(!Utility.stringIsEmpty(getPageUrl())) {
				item.pageUrl = getPageUrl();
			}
			else if(!Utility.stringIsEmpty(getShortPageUrl())) {
				item.pageUrl = getShortPageUrl();
			}
		}
		return item;
	}
	
	/**
	 * Reads the Downloading list once for all videos. Unlike getDownloading it always overwrites
	 * each video's link, setting null when nothing matches, so an earlier association is cleared.
	 */
	public static void associateDownloadingToVideos(List<WeiboVideo> videos) {
		if(videos == null || videos.size() == 0) return;
		List<Downloading> downloadingList = Downloading.getDownloading();
		for(WeiboVideo video : videos) {
			Downloading downloadingTarget = null;
			if(downloadingList != null && downloadingList.size() > 0) {
				for(Downloading downloading : downloadingList) {
					if(downloading == null) continue;
					if((downloading.referrer != null && downloading.referrer.equalsIgnoreCase(video.getPageUrl()))
							|| (downloading.referrer != null && downloading.referrer.equalsIgnoreCase(video.getShortPageUrl()))
							|| (downloading.url != null && downloading.url.equalsIgnoreCase(video.getVideoUrl()))) {
						downloadingTarget = downloading;
						break;
					}
				}
			}
			video.setDownloading(downloadingTarget);
		}
	}
}
