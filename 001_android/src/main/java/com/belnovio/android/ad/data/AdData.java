package com.belnovio.android.ad.data;

/**
 * A splash ad: the image that AdSplashView shows and how long it stays.
 */
public class AdData {
	public String imagePath;
	public long showTime;

	public AdData(String imagePath, long showTime) {
		this.imagePath = imagePath;
		this.showTime = showTime;
	}
}
