package com.belnovio.android.view.player;

import android.content.Context;
import android.media.AudioManager;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

/**
 * The music stream's volume, for the volume keys, gestures and the setting panel's slider. Each
 * change is told under "notify_player_volume_changed" with the new volume as sender.
 */
public class AudioManagerController {
	private static AudioManagerController _instance = null;

	public static synchronized AudioManagerController getInstance() {
		if (_instance == null)
			_instance = new AudioManagerController();
		return _instance;
	}

	private AudioManager getManager() {
		return (AudioManager) Utility.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public int getCurrentVolume() {
		return getManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return getManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		getManager().setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, getMaxVolume())), 0);
		ObserverManager.getInstance().notify("notify_player_volume_changed", getCurrentVolume(), null);
	}

	public void addRelVolume(int rel) {
		setVolume(getCurrentVolume() + rel);
	}
}
