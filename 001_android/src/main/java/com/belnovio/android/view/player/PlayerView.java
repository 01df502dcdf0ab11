package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.util.Utility;

/**
 * Holds the player's video surface, sized by the video and the frame mode, and the still of the
 * current frame that the capture view shows over it.
 */
public class PlayerView extends FrameLayout {
	private SurfaceView _surfaceView = null;
	private ImageView _captureImageView = null;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSurfaceView(SurfaceView surfaceView) {
		if (_surfaceView == surfaceView)
			return;
		if (_surfaceView != null)
			removeView(_surfaceView);
		_surfaceView = surfaceView;
		if (surfaceView != null && surfaceView.getParent() == null)
			addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	/**
	 * Frame modes: 1 keeps the video's shape inside the screen, 2 stretches it to the screen, 3
	 * keeps its shape and fills the screen.
	 */
	public void setVideoAspect(int videoWidth, int videoHeight, double sar, int mode) {
		if (_surfaceView == null || videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0)
			return;
		double video = videoWidth * (sar > 0 ? sar : 1.0) / videoHeight, screen = (double) getWidth() / getHeight();
		int width = getWidth(), height = getHeight();
		if (mode != 2 && (video > screen) == (mode == 1))
			height = (int) (width / video);
		else if (mode != 2)
			width = (int) (height * video);
		_surfaceView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
	}

	private BasePlayer getPlayer() {
		for (ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof PlayerController)
				return ((PlayerController) p).getPlayer();
		}
		return null;
	}

	/**
	 * Shows the frame the player captures now (RGBA bytes from the player core), where the
	 * player can capture.
	 */
	public void addCaptureImageView() {
		BasePlayer player = getPlayer();
		int capture = player == null ? 0 : player.Capture();
		if (capture <= 0)
			return;
		int width = player.CaptureWidth(capture), height = player.CaptureHeight(capture);
		byte[] bits = player.CaptureBits(capture);
		player.CaptureClose(capture);
		if (bits == null || width <= 0 || height <= 0 || bits.length < width * height * 4)
			return;
		removeCaptureImageView();
		_captureImageView = new ImageView(getContext());
		_captureImageView.setImageBitmap(Utility.bitmapFromRgba(bits, width, height));
		addView(_captureImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void removeCaptureImageView() {
		if (_captureImageView != null)
			removeView(_captureImageView);
		_captureImageView = null;
	}
}
