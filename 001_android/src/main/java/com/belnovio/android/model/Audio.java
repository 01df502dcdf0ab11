/*
 * Wraps the music stream volume from AudioManager, caching the maximum and current levels and
 * formatting them as a percentage string.
 */
package com.belnovio.android.model;

import android.content.Context;
import android.media.AudioManager;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

public class Audio {
	private int maxVolume = 0;
	private int currentVolume = 0;
	private AudioManager mAudioManager = null;

	public Audio() {
		Context context = Utility.getContext();
		if(context != null) {
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}	
	}

	public  void setMaxVolume(int value) {
		this.maxVolume = value;
	}
	
	/**
	 * Updates the cache and sets the stream volume with no flags, so no system volume UI is shown.
	 */
	public  void setCurrentVolume(int value) {
		this.currentVolume = value;
		if(mAudioManager != null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				 this.currentVolume, 0);
		}
		
	}
	
	public int getMaxVolume() {
		// A cached zero means the maximum has not been read yet, so it is fetched lazily.
		if(maxVolume == 0 && mAudioManager != null) {
			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return this.maxVolume;
	}

	public int getCurrentVolume() {
		// A zero or negative cache is re-read from the stream on each call, so a muted stream is
		// queried every time.
		if(currentVolume <= 0) {
			if(mAudioManager != null) {
				currentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
		}
		return this.currentVolume;
	}
    @Override
    protected void finalize() throws Throwable {
    	mAudioManager = null;
        super.finalize();
    }
    @Override
    public String toString() {
    	String volumeString = "";
    	Context context = Utility.getContext();
    	if(context != null) {
    		// The percentage is truncated: current 7 of max 15 gives 700/15 = 46.67, shown as 46.
    		// A zero volume uses the silent string, and a missing context gives an empty string.
    		if(getCurrentVolume() > 0) {
            	volumeString = String.format(context.getString(R.string.angleinfo_volume_title),
                        (int)(currentVolume * 100f / getMaxVolume()));
            } else {
            	volumeString = context.getString(R.string.angleinfo_volume_title_slient);
            }
    	}
    	return volumeString;
    }
	
}
