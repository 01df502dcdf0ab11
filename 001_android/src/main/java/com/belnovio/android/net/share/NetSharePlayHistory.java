package com.belnovio.android.net.share;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.model.DisplayItem;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Where a video played from a nearby device was left: its content (type 0 UPnP, 1 Samba, with the
 * content's own keys in the extra info), position, duration and time played. The histories are
 * kept by content key in a JSON file in the app's data folder.
 */
public class NetSharePlayHistory extends DisplayItem {
	public interface PlayHistoryCreator<T> {
		T createFromPlayHistory(NetSharePlayHistory history);
	}

	private String title;
	private String resource;
	private String contentKey;
	private int playHistoryType;
	private String videoFrameSize;
	private boolean checking;
	private boolean checkValid;
	private JSONObject extraInfo = new JSONObject();

	private static File store() {
		return new File(BaseSetting.getAppDataPath(), "netshare_history.json");
	}

	/** The kept histories by content key. */
	public static ConcurrentHashMap<String, NetSharePlayHistory> getAllPlayHistory() {
		ConcurrentHashMap<String, NetSharePlayHistory> all = new ConcurrentHashMap<String, NetSharePlayHistory>();
		try {
			JSONObject json = new JSONObject(Utility.readFile(store().getPath()));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				JSONObject item = json.getJSONObject(keys.next());
				NetSharePlayHistory history = new NetSharePlayHistory();
				history.title = item.optString("title");
				history.resource = item.optString("resource");
				history.contentKey = item.optString("contentKey");
				history.playHistoryType = item.optInt("type");
				history.videoFrameSize = item.optString("frameSize");
				history.extraInfo = item.optJSONObject("extra");
				history.Duration = item.optInt("duration");
				history.PlayPosition = item.optInt("position");
				history.PlayTime = item.optLong("playTime");
				history.Sample = item.optString("sample", null);
				all.put(history.contentKey, history);
			}
		} catch (Exception e) {
		}
		return all;
	}

	public static void clearAllPlayHistory() {
		store().delete();
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getResource() { return resource; }
	public void setResource(String resource) { this.resource = resource; }
	public String getContentKey() { return contentKey; }
	public void setContentKey(String contentKey) { this.contentKey = contentKey; }
	public int getPlayHistoryType() { return playHistoryType; }
	public void setPlayHistoryType(int type) { playHistoryType = type; }
	public JSONObject getExtraInfo() { return extraInfo; }
	public void setVideoFrameSize(String size) { videoFrameSize = size; }
	public boolean isChecking() { return checking; }
	public void setChecking(boolean checking) { this.checking = checking; }
	public boolean isCheckValid() { return checkValid; }
	public void setCheckValid(boolean valid) { checkValid = valid; }
	public void setDuration(int duration) { Duration = duration; }
	public void setPlayPosition(int position) { PlayPosition = position; }
	public void setPlayTime(long time) { PlayTime = time; }
	public long getPlayTime() { return PlayTime; }

	/** The address whose reachability tells whether the content can still be played. */
	public String getCheckConnectedUrl() {
		return resource;
	}

	@Override
	public String getFilePath() { return resource; }
	@Override
	public String getFileName() { return title; }
	@Override
	public String getExt() { return Utility.getExtension(resource); }
	@Override
	public String getSize() { return ""; }
	@Override
	public String getVideoFrameSize() { return videoFrameSize; }

	@Override
	public boolean equals(Object o) {
		return o instanceof NetSharePlayHistory && contentKey != null && contentKey.equals(((NetSharePlayHistory) o).contentKey);
	}

	@Override
	public int hashCode() {
		return contentKey == null ? 0 : contentKey.hashCode();
	}
}
