/*
 * Holds the brightness level and its maximum (10 by default), writing the level to the
 * config_brightness setting on user changes and formatting it as a display string.
 */
package com.belnovio.android.model;

import android.content.Context;

import com.belnovio.android.R;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

public class Brightness {

	private int maxBrightness = 10;
	private int currentBrightness = 0;

	public void setMaxBrightness(int maxBrightness) {
		this.maxBrightness = maxBrightness;
	}

	public void setCurrentBrightness(boolean isDefault, int currentBrightness) {
		this.currentBrightness = currentBrightness;
		// Default values set during start-up are not written back, so only explicit changes
		// overwrite the stored setting.
		if (!isDefault) {
			Setting.setConfig("config_brightness", String.valueOf(this.currentBrightness));
		}
	}

	public int getMaxBrightness() {
		return this.maxBrightness;
	}

	public int getCurrentBrightness() {
		return this.currentBrightness;
	}
	
	@Override
	public String toString() {
		String format = "";
		Context context = Utility.getContext();
		if (context != null) {
			format = context.getString(R.string.angleinfo_brightness_title);
			// The level is multiplied by ten before formatting, so level 7 fills the resource
			// format with 70; without a context the result is an empty string.
			format = String.format(format, currentBrightness * 10);
		}
		return format;
	}
}
