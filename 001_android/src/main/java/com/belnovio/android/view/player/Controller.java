package com.belnovio.android.view.player;

import android.os.Message;

import com.belnovio.android.model.PlayItem;

/**
 * What the player panel, its progress bar and the touch gestures drive: the local player
 * (PlayerController) or a remote renderer (RenderControlActivity). Positions are in ms.
 */
public interface Controller {
	public void onOperationClickListener(int tag, Object arg);

	public int getVideoaspect();

	public int getPos();

	public int getDuration();

	public void seek(int pos);

	public void handleTouchEvent();

	public void updateVolume(int oper);

	public void updateBright(int oper);

	public boolean isLocked();

	public boolean isRender();

	public boolean isPlaying();

	public void sendMessage(Message msg);

	public boolean isInBackground();

	public boolean isZooming();

	public PlayItem getCurrentPlayItem();
}
