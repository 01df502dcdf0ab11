package com.belnovio.android.view.player;

import android.app.Activity;

import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.ObserverManager;

/**
 * The player's screen brightness in levels 0 to 10. Each change is told under
 * "notify_player_brightness_changed" with the level as sender; PlayerActivity applies it to its
 * window. A saved level is kept in the settings for the next play.
 */
public class BrightnessManagerController {
	private static final String CONFIG_BRIGHTNESS = "config_player_brightness";
	private static BrightnessManagerController _instance = null;
	private int _brightness = 5;

	public static synchronized BrightnessManagerController getInstance() {
		if (_instance == null)
			_instance = new BrightnessManagerController();
		return _instance;
	}

	public int getMaxBrigthenss() {
		return 10;
	}

	public int getCurrentBrigthenss() {
		return _brightness;
	}

	public void initBrightness(Activity activity) {
		setBrightness(false, false, Setting.getConfigInt(CONFIG_BRIGHTNESS, _brightness));
	}

	/**
	 * With relative, value is added to the current level; save keeps the result for later plays.
	 */
	public void setBrightness(boolean relative, boolean save, int value) {
		_brightness = Math.max(0, Math.min(relative ? _brightness + value : value, getMaxBrigthenss()));
		if (save)
			Setting.setConfig(CONFIG_BRIGHTNESS, String.valueOf(_brightness));
		ObserverManager.getInstance().notify("notify_player_brightness_changed", _brightness, null);
	}
}
