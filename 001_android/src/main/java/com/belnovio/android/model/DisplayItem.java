/*
 * Abstract base for a listed media item, with subclasses supplying path, name, extension, size and
 * frame size, while this class formats duration and resume position and sorts items by PlayTime.
 */
package com.belnovio.android.model;

import com.belnovio.android.util.Utility;

import java.util.Comparator;

public abstract class DisplayItem {
	public int Id;
	public abstract String getFilePath();
	public boolean IsDirectory;
	public String Sample;
	public abstract String getFileName();
	public abstract String getExt();
	public abstract String getSize();
	public String getPosition()
	{
		// PlayPosition and Duration are in milliseconds and become whole seconds by integer
		// division, so 90500 becomes 90; zero or negative yields an empty string.
		return PlayPosition <= 0 ? "" : Utility.getTimeString(PlayPosition / 1000);
	}
	public String getDuration()
	{
		return Duration <= 0 ? "" : Utility.getTimeString(Duration / 1000);
	}
	public abstract String getVideoFrameSize();
	public int Duration;
	public int PlayPosition;
	public long PlayTime;
	
	/**
	 * Sorts larger PlayTime first: items with 200 and 100 order as 200, then 100, and equal values
	 * keep a 0 result.
	 */
	public static Comparator<DisplayItem> compareByPlayTime = new Comparator<DisplayItem>() {
		@Override
		public int compare(DisplayItem object1, DisplayItem object2) {
			if (object1.PlayTime > object2.PlayTime)
				return -1;
			else if (object1.PlayTime < object2.PlayTime)
				return 1;
			return 0;
		}
	};
	
}
