package com.belnovio.android.model;

/**
 * How a file list is sorted. Stored by name and shown by ordinal (R.array.sort_items), so new
 * values go at the end.
 */
public enum SortType {
	None, PlayDate, FileName, Duration, Ext, SiteName, FolderName, Size
}
