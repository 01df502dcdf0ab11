/*
 * Describes one media item to play: its path or URL, source type and subtype, title, subtitle and
 * saved position, built from a path, a download record, a file record or shared-device content.
 * The constructors set the type, and isURL, isLocal and isDownloading branch on it. The decode
 * mode and the music flag are resolved lazily from database records, settings or the file
 * extension, then cached in fields. getPostion combines the music flag with a config value to
 * decide between resuming and starting at zero.
 */
package com.belnovio.android.model;

import com.belnovio.android.database.FileItemDBHelper;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.SambaDeviceContent;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PlayItem implements Serializable {
	private static final long serialVersionUID = -132113616002769573L;
	/**
	 * getDecodeType never returns DECODE_UNKNOWN; it maps an unresolved value to DECODE_HW.
	 */
	public static final int DECODE_HW = 0, DECODE_SW = 1, DECODE_UNKNOWN = -1;
	public static final String kPlayItemCreatorName = "PI_CREATOR";
	
	public enum PlayItemType { Local, Http, Download, Unknown}
	public enum PlayItemSubType { None, Upnp, Samba, Browser, Live, Weibo, CloudStorage } 
	
	public interface PlayItemCreator<T>{
		public PlayItem createPlayItem(T object);
	}
	
	public String videoPath;
	public int position;
	public String subTitle;
	private int mDecodeType;
	public String title;
	public String pageUrl;
	public PlayItemType playItemType = PlayItemType.Unknown;
	public int downloadId;
	public boolean isFirtError = true;
	public PlayItemSubType playItemSubType = PlayItemSubType.None;
	
	public boolean isSubTitleReady = false;
	
	public String parserDuration;
	
	/**
	 * Only fields set on both sides are compared. An item with title "a" and no path equals one
	 * with title "a" and any path, and two items with all three fields null are equal.
	 */
	@Override
	public boolean equals(Object object) {
		boolean isEquals = false;
		if (object instanceof PlayItem) {
			PlayItem item = (PlayItem) object;
			// fields that are null on either side are not compared
			isEquals = true;
			if (item.subTitle != null && subTitle != null)
				isEquals = isEquals && subTitle.equals(item.subTitle);
			
			if (videoPath != null && item.videoPath != null)
				isEquals = isEquals && videoPath.equals(item.videoPath);
			
			if (title != null && item.title != null)
				isEquals = isEquals && title.equals(item.title);
		}
		return isEquals;
	}
	
	public PlayItem() {
	}

	public PlayItem(String videoPath, PlayItemType type) {
		this.videoPath = videoPath;
		mDecodeType = DECODE_UNKNOWN;
		this.playItemType = type;
	}
	
	public PlayItem(String videoPath, String title, int position, int decodeType) {
		this.videoPath = videoPath;
		this.title = title;
		this.position = position;
		mDecodeType = decodeType;
		if (videoPath != null) {
			if (videoPath.toLowerCase(Locale.getDefault()).startsWith("http")) {
				playItemType = PlayItemType.Http;
			} else {
				playItemType = PlayItemType.Local;
			}
		}
	}
	
	/**
	 * Returns null for any content type other than 1. Samba content gets the Samba subtype, and
	 * all other device content gets Upnp.
	 */
	public static PlayItem createPlayItem(DeviceContent item) {
		PlayItem playItem = null;
		if (item.getContentType() == 1) {
			playItem = new PlayItem(item.getResource(), PlayItemType.Http);
			playItem.playItemSubType = item instanceof SambaDeviceContent ? PlayItemSubType.Samba : PlayItemSubType.Upnp; 
			playItem.title = item.getContentTitle();
		}
		return playItem;
	}
	
	/**
	 * Download records always use software decoding. dlType 1 maps to Weibo, 2 to CloudStorage,
	 * and any other value to Browser.
	 */
	public PlayItem(Downloading item) {
		videoPath = item.getM3u8FilePath();
		position = item.playPosition;
		subTitle = "";
		mDecodeType = DECODE_SW;
		title = item.name;
		pageUrl = item.referrer;
		downloadId = item.id;
		playItemType = PlayItemType.Download;
		if (item.dlType == 1) 
			playItemSubType = PlayItemSubType.Weibo;
		else if(item.dlType == 2)
			playItemSubType = PlayItemSubType.CloudStorage; 
		else
			playItemSubType = PlayItemSubType.Browser; 
	}

	public PlayItem(FileItem item) {
		videoPath = item.FilePath;
		position = item.PlayPosition;
		subTitle = item.subtitle;
		mDecodeType = DECODE_UNKNOWN;
		title = Utility.getVideoName(item.FilePath);
		playItemType = PlayItemType.Local;
	}

	/**
	 * Falls back to a name derived from the path when no title is set.
	 */
	public String getTitle() {
		return Utility.stringIsEmpty(title) ? Utility.getVideoName(videoPath) : title;
	}

	/**
	 * For URLs the path is decoded before the subtitle path is built, and the result is
	 * re-encoded; local paths go through convertSubTitle instead.
	 */
	public String getSubTitleFullPath() {
		String fullPath;
		if (isURL())
			fullPath = Utility.encodeURIComponent(Utility.getSubTtileFullPath(
					Utility.decode(videoPath), subTitle));
		else {
			fullPath = Utility.convertSubTitle(Utility.getSubTtileFullPath(
					videoPath, subTitle));
		}

		return fullPath;
	}

	public boolean isURL() {
		return playItemType == PlayItemType.Http;
	}
	
	public boolean isLocal() {
		return playItemType == PlayItemType.Local;
	}
	
	public boolean isDownloading() {
		return playItemType == PlayItemType.Download;
	}
	
	public boolean isLive() {
		return playItemSubType == PlayItemSubType.Live;
	}
	
	public boolean isHttpForParser() {
		return isURL() && Utility.stringIsEmpty(videoPath) && !Utility.stringIsEmpty(pageUrl);
	}
	
	public boolean isInvalid() {
		return Utility.stringIsEmpty(videoPath) && Utility.stringIsEmpty(pageUrl);
	}

	/**
	 * An unknown type is resolved from the recent-file record's Decode for local items, otherwise
	 * from the play setting. The result is cached: e.g. a local record with Decode 1 fixes
	 * DECODE_SW for later calls. If the setting itself yields DECODE_UNKNOWN, the lookup repeats
	 * on the next call and HW is returned.
	 */
	public int getDecodeType() {
		if (mDecodeType == DECODE_UNKNOWN) {
			if (isLocal()) {
				FileItem item = FileItemDBHelper.getRecentVideoInfo(videoPath);
				if (item != null) {
					mDecodeType = item.Decode;
				} else {
					mDecodeType = Setting.getPlayDecodeIndex();
				}
			} else {
				mDecodeType = Setting.getPlayDecodeIndex();
			}
		}
		return mDecodeType == DECODE_UNKNOWN ? DECODE_HW : mDecodeType;
	}
	
	public void setDecodeType(int decodeType){
		mDecodeType = decodeType;
	}

	public boolean isSoftDecode() {
		return getDecodeType() == DECODE_SW;
	}
	
	// -1: not yet determined, 0: music, 1: not music
	private int _isMusic = -1;
	/**
	 * Local items read media info from the file database, then from VideoData; download items read
	 * it from their record. Parsed XML with an audio node and no video node counts as music, and
	 * any other parsed document counts as not music.
	 */
	public boolean isMusic() {
		if (_isMusic < 0) {
			String mediaInfo = null;
			if (isLocal()) {
				FileItem fileItem = FileItemDBHelper.getVideoFileByName(videoPath);
				if (fileItem == null) {
					fileItem = VideoData.getContainsVideo(videoPath);
				}
				if (fileItem != null) {
					mediaInfo = fileItem.MediaInfo;
				}
			} else if (isDownloading()) {
				Downloading item = Downloading.getDownloadingById(downloadId);
				if (item != null) {
					mediaInfo = item.mediaInfo;
				}
			}
			if (mediaInfo != null) {
				Document doc = Utility.getDocument(mediaInfo);
				if (doc != null) {
					Node videoNode = Utility.getNode(doc, "video");
					Node audioStreamNode = Utility.getNode(doc, "audio");
					if (videoNode == null && audioStreamNode != null) {
						_isMusic = 0;
					} else {
						_isMusic = 1;
					}
				}
			}
		}
		// Reached when no media info was found or it did not parse; the file extension then
		// decides, and that result is cached too.
		if (_isMusic < 0) {
			String ext = Utility.getExtension(videoPath);
			_isMusic = Utility.isMusicExt(ext) ? 0 : 1;
		}
		return _isMusic == 0;
	}
	
	public void setIsMusic(boolean isMusic) {
		_isMusic = isMusic ? 0 : 1;
	}

	/**
	 * The config value is compared with PlayStartStyle ordinals. AllFromBeginning always starts at
	 * 0, OnlyMusicFromBeginning starts at 0 only for music items, and any other value keeps the
	 * saved position.
	 */
	public int getPostion() {
		int playstartstyle = Setting.getConfigInt("config_playstartstyle", 0);
		int nowPosition = position;
		if (playstartstyle == PlayList.PlayStartStyle.OnlyMusicFromBeginning.ordinal() && isMusic()) {
			nowPosition = 0;
		} else if (playstartstyle == PlayList.PlayStartStyle.AllFromBeginning.ordinal()) {
			nowPosition = 0;
		}
		return nowPosition;
	}
}
