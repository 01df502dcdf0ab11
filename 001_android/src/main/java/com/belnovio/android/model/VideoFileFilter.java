/*
 * Accepts visible, non-directory files that VideoData.isVideo recognises by path. In auto-search
 * mode a file must also be larger than 100 KiB.
 */
package com.belnovio.android.model;

import com.belnovio.android.database.VideoData;

import java.io.File;
import java.io.FileFilter;

public class VideoFileFilter implements FileFilter {
	boolean _autoSearch = false;
	public VideoFileFilter(boolean autoSearch) {
		_autoSearch = autoSearch;
	}
	
	@Override
	public boolean accept(File file) {
		if (file.isHidden() || file.isDirectory()) return false;
		// 100 * 1024 is 102400 bytes, and the test is strict, so a file of exactly 102400 bytes is
		// rejected.
		if (_autoSearch) 
			return VideoData.isVideo(file.getAbsolutePath()) && file.length() > 100 * 1024;//100k
		else return VideoData.isVideo(file.getAbsolutePath(), true);
	}

}
