package com.belnovio.android.player;

import android.view.SurfaceView;

/**
 * Events a player reports to the screen that plays it (PlayerActivity).
 */
public interface OnPlayerEventListener {
	public void onPlayerPlay(BasePlayer mediaPlayer, String videoFile);

	public void onPlayerClose();

	public void onCreateSurfaceView(SurfaceView surfaceView);

	public void onPlayerPause();

	public void onSetVideoAspect(BasePlayer player);

	public void onPlayerError(int error);
}
