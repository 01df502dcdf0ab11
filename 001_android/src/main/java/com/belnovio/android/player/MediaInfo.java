package com.belnovio.android.player;

import android.graphics.Bitmap;

import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.IOException;

/**
 * Reads a media file's duration, its media info XML (video, audio and media elements) and a
 * thumbnail through the native player core. The thumbnail is saved as a sample PNG and, at full
 * size, as its big sample beside it ("big" before the sample's name).
 */
public class MediaInfo {
	private static final int SAMPLE_WIDTH = 160;

	public String FilePath;
	/** Milliseconds; 0 when unknown. */
	public int Duration;
	/** The saved sample, or null. */
	public String IconPath;
	public String XmlInfo;
	private String _iconFolder;
	private String _iconFile;

	/** The sample is saved in iconFolder under the current time in milliseconds. */
	public MediaInfo(String path, String iconFolder) {
		FilePath = path;
		_iconFolder = iconFolder;
	}

	/** With iconIsFile, iconPath is the sample's own file. */
	public MediaInfo(String path, String iconPath, boolean iconIsFile) {
		this(path, iconIsFile ? null : iconPath);
		if (iconIsFile)
			_iconFile = iconPath;
	}

	public static String getBigSampleFromPath(String samplePath) {
		if (Utility.stringIsEmpty(samplePath))
			return null;
		File sample = new File(samplePath);
		return Utility.combinePath(sample.getParent(), "big" + sample.getName());
	}

	public void execMediaInfo() {
		Anchor3JNILib lib = Anchor3JNILib.getInstance();
		int inst = lib.MInfoOpen(FilePath);
		if (inst == 0)
			return;
		try {
			Duration = (int) lib.MInfoGetDuration(inst);
			byte[] xml = lib.MInfoGetMetadata(inst);
			if (xml != null && xml.length > 0)
				XmlInfo = new String(xml, "UTF-8");
			saveSample(lib.MInfoGetThumnailBits(inst), lib.MInfoGetThumnailWidth(inst), lib.MInfoGetThumnailHeight(inst));
		} catch (Exception e) {
			Utility.LogE("MediaInfo", FilePath + ": " + e);
		} finally {
			lib.MInfoClose(inst);
		}
	}

	/** bits are the thumbnail's RGBA pixels, row by row. */
	private void saveSample(byte[] bits, int width, int height) throws IOException {
		if (bits == null || width <= 0 || height <= 0 || bits.length < width * height * 4)
			return;
		String path = _iconFile != null ? _iconFile : Utility.combinePath(_iconFolder, System.currentTimeMillis() + ".png");
		Bitmap big = Utility.bitmapFromRgba(bits, width, height);
		Bitmap small = width <= SAMPLE_WIDTH ? big : Bitmap.createScaledBitmap(big, SAMPLE_WIDTH, Math.max(1, height * SAMPLE_WIDTH / width), true);
		if (Utility.saveBitmap(small, path)) {
			Utility.saveBitmap(big, getBigSampleFromPath(path));
			IconPath = path;
		}
	}
}
