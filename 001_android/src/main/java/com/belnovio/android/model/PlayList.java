package com.belnovio.android.model;

import com.belnovio.android.R;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.util.Utility;
import com.belnovio.android.weibo.WeiboVideo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The items a player plays one after another, with the one it starts at and the one playing now.
 */
public class PlayList implements PlayListProvider, Serializable {
	private static final long serialVersionUID = 3401518470373263131L;

	/** What plays when an item ends. Ordinals follow PlayListStyleAdapter's rows. */
	public enum PlayListStyle {
		/** nothing more */
		Single,
		/** the next item, until the last */
		Sequence,
		/** the next item, the first after the last */
		Circle,
		/** the same item again */
		Repeat,
		/** another item at random */
		Random
	}

	/** Where an item starts, stored by ordinal in "config_playstartstyle" (R.array.playstartstyle). */
	public enum PlayStartStyle { FromLastPosition, OnlyMusicFromBeginning, AllFromBeginning }

	public enum PlayInBackgroundStyle { Forbidden, All }

	private final ArrayList<PlayItem> _items = new ArrayList<PlayItem>();
	private int _startPos = 0;
	private int _currentPos = 0;
	/** Resources beside the items of a device folder, where their subtitles are looked up. */
	private final HashSet<String> _resources = new HashSet<String>();

	public PlayList() {
	}

	/**
	 * Items are PlayItems or what they are made from: FileItem, Downloading, WeiboVideo,
	 * DeviceContent. start is one of the items, or the path of one.
	 */
	public PlayList(List<?> items, Object start) {
		if (items != null) {
			for (Object item : items) {
				PlayItem playItem = toPlayItem(item);
				if (playItem == null)
					continue;
				if (start instanceof String ? ((String) start).equalsIgnoreCase(playItem.videoPath) : item.equals(start))
					_startPos = _items.size();
				_items.add(playItem);
			}
		}
		_currentPos = _startPos;
	}

	private static PlayItem toPlayItem(Object item) {
		if (item instanceof PlayItem)
			return (PlayItem) item;
		if (item instanceof FileItem)
			return new PlayItem((FileItem) item);
		if (item instanceof Downloading)
			return new PlayItem((Downloading) item);
		if (item instanceof WeiboVideo)
			return ((WeiboVideo) item).toPlayItem();
		if (item instanceof DeviceContent)
			return PlayItem.createPlayItem((DeviceContent) item);
		return null;
	}

	/** The videos of a device folder, knowing the subtitles beside them. */
	public static PlayList createPlayList(DeviceContent folder) {
		PlayList list = new PlayList();
		if (folder != null && folder.getChildren() != null) {
			for (DeviceContent child : folder.getChildren()) {
				if (child.getContentType() != DeviceContent.CONTENT_TYPE_ITEM)
					continue;
				String resource = Utility.decode(child.getResource());
				list._resources.add(resource);
				if (VideoData.isVideo(resource, true))
					list.add(PlayItem.createPlayItem(child));
			}
		}
		return list;
	}

	public static PlayListStyle getStyle(int index) {
		return PlayListStyle.values()[index];
	}

	/** As Utility.getSubTitles for a local video: "no subtitle" first, then each subtitle beside it. */
	public String[] getSubTitles(String videoPath) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(Utility.getContext().getString(R.string.setting_subtitle_title));
		for (String ext : Utility.SUBTITLE_EXTS)
			if (_resources.contains(Utility.getSubTtileFullPath(videoPath, ext)))
				list.add(ext);
		return list.toArray(new String[0]);
	}

	public void add(PlayItem item) {
		_items.add(item);
	}

	public void add(int index, PlayItem item) {
		_items.add(index, item);
	}

	public PlayItem get(int index) {
		return _items.get(index);
	}

	public int size() {
		return _items.size();
	}

	public int getPlayCount() {
		return _items.size();
	}

	public int indexOf(Object item) {
		return _items.indexOf(item);
	}

	/** Starts play at pos. */
	public void setStartPos(int pos) {
		_startPos = pos;
		_currentPos = pos;
	}

	public PlayItem getStartItem() {
		return getItem(_startPos);
	}

	public int getCurrentPos() {
		return _currentPos;
	}

	@Override
	public void setCurrentPos(int pos) {
		_currentPos = pos;
	}

	public PlayItem getCurrentItem() {
		return getItem(_currentPos);
	}

	/** The item at pos, or null outside the list. */
	@Override
	public PlayItem getItem(int pos) {
		return pos >= 0 && pos < _items.size() ? _items.get(pos) : null;
	}

	private PlayItem moveTo(int pos) {
		PlayItem item = getItem(pos);
		if (item != null)
			_currentPos = pos;
		return item;
	}

	@Override
	public PlayItem getNext() {
		return moveTo(_currentPos + 1);
	}

	@Override
	public PlayItem getPreview() {
		return moveTo(_currentPos - 1);
	}

	/** The item to play when the current one ends, or null when play stops. */
	public PlayItem getNext(PlayListStyle style) {
		int size = _items.size();
		if (size == 0 || style == null)
			return null;
		switch (style) {
		case Sequence:
			return moveTo(_currentPos + 1);
		case Circle:
			return moveTo((_currentPos + 1) % size);
		case Repeat:
			return moveTo(_currentPos);
		case Random:
			return moveTo(size == 1 ? 0 : (_currentPos + 1 + (int) (Math.random() * (size - 1))) % size);
		default:
			return null;
		}
	}
}
