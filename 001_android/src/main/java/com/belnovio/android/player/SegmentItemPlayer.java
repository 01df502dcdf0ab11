/*
 * Plays one segment file on its own SurfaceView through an Android MediaPlayer and reports events
 * to the SegmentPlayer singleton. The MediaPlayer is created only when the view's surface first
 * exists and is prepared asynchronously. It is started once onPrepared fires, and a Play call made
 * earlier is remembered and carried out then. Size changes and completion are posted to
 * SegmentPlayer's handler. A setup IOException or a player error releases the MediaPlayer and
 * broadcasts a restart event through ObserverManager.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnovio.android.util.ObserverManager;

import java.io.IOException;

public class SegmentItemPlayer implements SurfaceHolder.Callback,MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener,MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnErrorListener,MediaPlayer.OnInfoListener{

	private MediaPlayer mPlayer = null;
	public  SurfaceView mSurfaceView = null;
	private String mVideoFile = "";
	/**
	 * Set to true only in onPrepared; it gates start and GetDuration.
	 */
	public  boolean mReadytoplay = false;
	/**
	 * Records a Play that arrived before preparation finished, so that PlayOnReady starts playback
	 * then.
	 */
	private boolean mRequesttoplay = false;
	/**
	 * No MediaPlayer exists until the view's surface is created, so Seek, Pause and GetPos do
	 * nothing or return 0 before that.
	 */
	public SegmentItemPlayer(String videoFile,Context context)
	{
		mVideoFile = videoFile;
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().addCallback(this);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The first surface creates and prepares the player. Later surfaces, for example after the
		// view was detached and attached again, only rebind the display.
		if (mPlayer == null) 
		{
			mPlayer = new MediaPlayer();
			try	{
				mPlayer.setScreenOnWhilePlaying(true);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDisplay(mSurfaceView.getHolder());
				mPlayer.setOnCompletionListener(this);
				mPlayer.setOnErrorListener(this);
				mPlayer.setDataSource(mVideoFile);
				mPlayer.setOnPreparedListener(this);
				mPlayer.setOnVideoSizeChangedListener(this);
				mPlayer.setOnInfoListener(this);
				mPlayer.setOnSeekCompleteListener(this);
				mPlayer.prepareAsync();
				 
			}catch (IOException e) {
				// setDataSource is the call here that declares IOException. The half-built player
				// is dropped and the owner is asked on notify_playevent to restart.
				if (mPlayer != null)
				{
					mPlayer.release();
					mPlayer = null;
				}
				Message msg = new Message();
				msg.arg1 = PlayerConst.EVENT_RESTART_SWPLAYER;
				ObserverManager.getInstance().notify(
						"notify_playevent", null, msg);
			}
		}
		else
		{
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the display is detached; the MediaPlayer is kept for the next surface.
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("SegmentPlayer", "######## onError called");
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
			Message msg = new Message();
			msg.arg1 = PlayerConst.EVENT_RESTART_SWPLAYER;
			ObserverManager.getInstance().notify(
					"notify_playevent", null, msg);
		}
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (mSurfaceView != null)
		{
			// A zero width or height, which MediaPlayer reports while the size is unknown, is not
			// applied to the surface but is still forwarded.
			if (width > 0 && height > 0) {
				mSurfaceView.getHolder().setFixedSize(width, height);
			}
	    }
		SegmentPlayer segPlayer = SegmentPlayer.getInstance();
		if (segPlayer != null)
		{
			Message msg = segPlayer.mSegmentPlayerHander.obtainMessage();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.what = SegmentPlayer.EVENT_VIDEOSIZE_CHANGED;
			segPlayer.mSegmentPlayerHander.sendMessage(msg);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion hands control to SegmentPlayer, which releases this item and swaps in the
		// next one.
		SegmentPlayer segPlayer = SegmentPlayer.getInstance();
		if (segPlayer != null)
			segPlayer.mSegmentPlayerHander.sendEmptyMessage(
					SegmentPlayer.EVENT_PLAYNEXT_ITEM);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		PlayOnReady();
	}
	
    private void PlayOnReady()
    {
    	mReadytoplay = true;
    	if (mRequesttoplay)
    		Play();
    }

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return true;
	}
	
	public void Seek(int pos)
	{
		if (mPlayer != null)
			mPlayer.seekTo(pos);
	}
	
	public int GetPos()
	{
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}
	
	/**
	 * Before preparation this only records the request; afterwards it starts the player directly.
	 */
	public void Play()
	{
		if (mReadytoplay)
		{
			if (mPlayer != null)
				mPlayer.start();
		}
		else
			mRequesttoplay = true;
	}
	
	/**
	 * The view reference is cleared only when a player existed.
	 */
	public void Close()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
			mSurfaceView = null;
		}
	}
	
	public void Pause()
	{
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}
	
	/**
	 * Returns 0 until the player is prepared; an exception from getDuration is swallowed and also
	 * gives 0.
	 */
	public int GetDuration()
	{
		int duration = 0;
		if (mPlayer != null && mReadytoplay)
		{
			try
			{
				duration = mPlayer.getDuration();
			}catch (Exception ex)
			{
			}
		}
		return duration;
	}
}
