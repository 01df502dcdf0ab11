/*
 * Full-screen landscape remote control for media handed to a UPnP render server. onCreate reads
 * the current server from UpnpManager and finishes at once if there is none. PlayerPanelView and
 * PlayerGesture drive the screen through the Controller methods, which become play, pause, seek
 * and relative-volume calls on the server. The server reports positions in seconds, and they are
 * multiplied by 1000 to get milliseconds here. Transport-state changes come in through
 * onTransportStateChanged and are posted to mRenderHandler, which ends the session on state 7 or
 * 0. Both ending (stopRender) and switching back to local playback (switchPlayView) save the
 * position, stop rendering, notify other screens through ObserverManager and finish.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.database.FileItemDBHelper;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.net.share.RenderServer;
import com.belnovio.android.net.share.UpnpManager;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.player.Controller;
import com.belnovio.android.view.player.PlayerGesture;
import com.belnovio.android.view.player.PlayerPanelView;
import com.belnovio.android.view.player.PlayerProgressView;
import com.belnovio.android.view.widget.MyDialog;

import java.io.Serializable;
import java.util.Date;

public class RenderControlActivity extends MRBaseActivity implements UpnpManager.TransportStateChangedListener, Controller
{
	public static final String kLogTag = RenderControlActivity.class.getSimpleName();
	public static final int RENDERINGSTATEPLAYING = 1;
	public static final int RENDERINGSTATEPAUSED = 3;
	public static final int RENDERINGSTATESTOPPED = 7;
	/**
	 * Passed straight to setRequestedOrientation; in ActivityInfo the value 6 is
	 * SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
	 */
	public static final int REQUESTORIENTATION_LANDSCAPE = 6;
	/**
	 * Set in onCreate only when a render server exists, and cleared in onDestroy, so getInstance
	 * returns null outside that window.
	 */
	private static RenderControlActivity mInstance = null;

	private final int TAG_FASTBACK = 103;
	private final int TAG_FASTFORWARD = 104;
	public RenderServer mCurrentRender;
	public int _currentState;
	private PlayerPanelView _panelView;
	private PlayerGesture _gesture;
	private boolean _isPlaying;
	private PlayItem _playItem;
	private PlayList _playList;
	
	private String mVideoFile = "";
	private String mVideoTitle = "";
	private boolean mDecode = false;
	private Dialog _quitDialog = null;
	private int mDuration = 0;
	private boolean _inBackground = false;
	@SuppressLint("HandlerLeak")
	public Handler mRenderHandler = new Handler() {
		public void handleMessage(Message msg) {
			_currentState = msg.what;
			switch (_currentState) 
			{
			case RENDERINGSTATESTOPPED:
			case 0:
				if(UpnpManager.getInstance().getCurrentRenderServer().isRendering())
					stopRender((_currentState == RENDERINGSTATESTOPPED));
				break;
			}
		}
	};
	
	public static RenderControlActivity getInstance() {
		return mInstance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mCurrentRender = UpnpManager.getInstance().getCurrentRenderServer();
		// Registered before the null check, so even an activity that finishes immediately is
		// registered; onDestroy clears it.
		UpnpManager.getInstance().setTransportStateChangedListener(this);
		if(mCurrentRender == null){
			Utility.LogE(kLogTag, "current render is null, u should start render before init acitivity");
			super.onCreate(savedInstanceState);
			finish();
		}
		else{
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			showCustomTopBar(false);
			// The orientation request is made only above SDK 8, and any exception it throws is
			// ignored.
			if(Build.VERSION.SDK_INT>8){
				try {
					setRequestedOrientation(REQUESTORIENTATION_LANDSCAPE);
				}catch (Exception e) {
				}
			}
			mInstance = this;
			setContentView(R.layout.render_control_activity);
			Bundle bundle = getIntent().getExtras();
			// The "playlist" extra must be a PlayList with a current item. Without extras,
			// _playItem stays null and mVideoFile stays empty, and the panel is given a null item.
			if(bundle != null)
			{
				_playList = (PlayList) bundle.getSerializable("playlist");
				_playItem = _playList.getCurrentItem();
				mVideoFile = _playItem.videoPath;
				mDuration = bundle.getInt("duration");
			}
			_panelView = (PlayerPanelView)findViewById(R.id.PanelView);
			_panelView.onAttachedToController(this);
			_panelView.onPlayerReady(_playItem);
			TextView renderTextView = (TextView)findViewById(R.id.RenderServerTextView);
			if(renderTextView!=null){
				renderTextView.setText(String.format( getString(R.string.render_to_text), mCurrentRender.getDeviceTitle()));
			}
			Button closeButton = (Button)findViewById(R.id.SwitchButton);
			if(closeButton!=null)
				closeButton.setOnClickListener(new ClickSwitchButton());
			_gesture = new PlayerGesture(this, this);
			_isPlaying = true;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed and passed to the gesture helper with a null view.
		if (_gesture!=null) {
			_gesture.onTouchEvent(null, event);
			return true;
		}
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utility.LogW("Trace", "onKeyDown");
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// With integer division the loop stops at num = 2: round(0*9/15) and round(9/15) are
			// both 0, and round(18/15) is 1, which differs. So each volume-up press sends +20.
			int num = 0;
			int cunum = Math.round(num);
			while(true){
				if(cunum == Math.round(num*9/15))
				{
					num= num + 1;
				}
				else{
					break;
				}
			}
			mCurrentRender.RenderVolumeRel(num*10);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Here the first comparison already fails (cunum2 is 1 and round(1*9/15) is 0), so
			// num2 stays 2 and each volume-down press sends -10.
			int num2 = 2;
			int cunum2 = Math.round(num2-1);
			while(true){
				if(cunum2 == Math.round((num2-1)*9/15))
				{
					num2= num2 - 1;
				}
				else{
					break;
				}
			}
			mCurrentRender.RenderVolumeRel(-(num2-1)*10);
			break;
		case KeyEvent.KEYCODE_BACK:
			// The end dialog opens only if none is currently showing; the key is consumed either
			// way, so the activity is never closed directly by back.
			if(_quitDialog == null || !_quitDialog.isShowing())
				showEndDialog();
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	} 
	@Override
	protected void onDestroy() 
	{
		UpnpManager.getInstance().setTransportStateChangedListener(null);
		// Tells observers the render screen is ending before the gesture thread is stopped and the
		// static instance cleared.
		ObserverManager.getInstance().notify("notify_activityend_fromouter", null, null);
		if (_gesture!=null) {
			_gesture.cannelThread();
			_gesture = null;
		}
		mRenderHandler = null;
		mInstance = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_inBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		_inBackground = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		_inBackground = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utility.LogW("Trace", "onRestart");
	}
	
	 /**
	  * Reinterprets the int as unsigned 32-bit; for example -1 becomes 4294967295.
	  */
	 public static long getUnsignedInt(int x) {
	        return x & 0x00000000ffffffffL;
	    }
	 
	 private void showSwitchDialog()
	 {
		 View.OnClickListener linstener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchPlayView();
				}
		};
		// OK switches to local playback. Cancel clears _quitDialog so that the next back press can
		// open a dialog again.
		_quitDialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
				.setTitle(R.string.quitcloud_title).setMessage(R.string.quitcloud_player_message)
				.setPositiveButton(R.string.ok,linstener).setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_quitDialog = null;
					}
				}).create(null);
		_quitDialog.show();
	 }
	 
	 private void showEndDialog()
	 {
		 View.OnClickListener linstener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-reads the server at click time and throws if it has gone away, instead of
					// stopping a stale reference.
					mCurrentRender = UpnpManager.getInstance().getCurrentRenderServer();
			 		if(mCurrentRender == null){
			 			throw new NullPointerException("current render is null, u should start render before init acitivity");
			 		}
					stopRender(false);
				}
		};
		_quitDialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
				.setTitle(R.string.stoprender_title).setMessage(R.string.stoprender_message)
				.setPositiveButton(R.string.ok,linstener).setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_quitDialog = null;
					}
				}).create(null);
		_quitDialog.show();
	 }
	 
	 private void switchPlayView()
	 {
		// The position is saved, and then read again for the hand-off, before stopRendering is
		// called.
		savePlayPosition(false);
		int position = mCurrentRender.GetPos() * 1000;
		PlayItem playItem = new PlayItem(mVideoFile, mVideoTitle, position, mDecode ? 1 : 0);
		PlayerActivity playerActivity = PlayerActivity.getInstance();
        if (playerActivity != null)
        	playerActivity.finish();
        mCurrentRender.stopRendering();
		Bundle extras = getIntent().getExtras();
		// The playlist is taken again from the original intent extras and its start item gets the
		// current position. Only when there is no playlist is a fresh PlayItem sent instead.
		Serializable data = extras == null ? null : extras.getSerializable("playlist");
		if(data != null){
			if(data instanceof PlayList){
				PlayList playList = (PlayList)data;
				playList.getStartItem().position = position;
				ObserverManager.getInstance().notify("notify_playactivity_begin", null, playList);
			}
		}else{
			ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
		}
		finish();
	 }
	 
	 private void stopRender(boolean is_end)
	 {
		 // is_end true records -1 instead of a position, meaning playback reached its end.
		 savePlayPosition(is_end);
		 mCurrentRender.stopRendering();
		 ObserverManager.getInstance().notify("notify_playactivity_end", null, null);
		 finish();
	 }
	 
	 /**
	  * Jumps ahead by a step set in Setting. In percent mode (FastByChoice, default true), the
	  * entry is a percentage of mDuration, or 5% when it is 0; for example 10 with a 600000 ms
	  * duration adds 60000. In seconds mode, 0 means 5000 ms. The result is clamped to [0,
	  * mDuration], so with a duration of 0 the seek always goes to 0. The progress bar is updated
	  * and the seek is sent in whole seconds.
	  */
	 public void fastForward() {
			double fastscaleByPercent=0.05;
			int pos = mCurrentRender.GetPos() * 1000;
			int len = mDuration;
			int index_playInterval = Setting.getPlayInterval();
			int index_playInterval_seconds=index_playInterval;
			Boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
			if(intervalBypercent_checked){
				String[] playInterval = getResources().getStringArray(R.array.setting_interval);
				// clamp an out-of-range index to the last option
				if(playInterval.length<=index_playInterval)index_playInterval=playInterval.length-1;
				// Array entries must be numeric strings or parseInt throws NumberFormatException.
				int scale = Integer.parseInt(playInterval[index_playInterval]);
				if(scale == 0){
					pos += (len * fastscaleByPercent);
				} 
				else {
					pos += (scale * len / 100.0);
				}
			}
			else{
				String[] playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
				// clamp an out-of-range index to the last option
				if(playInterval_seconds.length<=index_playInterval_seconds)index_playInterval_seconds=playInterval_seconds.length-1;
				int scale = Integer.parseInt(playInterval_seconds[index_playInterval_seconds]);
				if(scale == 0){
					pos += 5000;
				} 
				else {
					pos += scale*1000;
				}
			}
			if (pos < 0) {
				pos = 0;
			}
			if (pos > len) {
				pos = len;
			}
			PlayerProgressView progress = _panelView==null?null:_panelView.getPlayerProgressView();
			if (progress != null) {
				progress.setProgress(pos);
			}
			mCurrentRender.seekTo(pos/1000);
	 }
	 
	 /**
	  * Mirrors fastForward but moves backward. Here a negative setting index becomes 2, and an
	  * empty option array returns without seeking.
	  */
	 public void fastback() {
			double fastscaleByPercent=0.05;
			int pos = mCurrentRender.GetPos() * 1000;
			int len = mDuration;
			int scale = Setting.getPlayInterval();
			Boolean intervalBypercent_checked = Setting.getConfigBoolean("FastByChoice", true);
			if(intervalBypercent_checked){
				String[] playInterval = getResources().getStringArray(R.array.setting_interval);
				if (playInterval.length == 0) {
					return;
				}
				if (scale < 0) {
					scale = 2;
				}
				if (scale >= playInterval.length) {
					scale = playInterval.length - 1;
				}
				scale = Integer.parseInt(playInterval[scale]);
				if(scale == 0){
					pos -= (len * fastscaleByPercent);
				}
				else {
					pos -= (scale * len / 100.0);
				}
			}
			else{
				String[] playInterval_seconds = getResources().getStringArray(R.array.setting_interval_seconds);
				if (playInterval_seconds.length == 0) {
					return;
				}
				if (scale < 0) {
					scale = 2;
				}
				if (scale >= playInterval_seconds.length) {
					scale = playInterval_seconds.length - 1;
				}
				scale = Integer.parseInt(playInterval_seconds[scale]);
				if(scale == 0){
					pos -= 5000;
				}
				else {
					pos -= scale*1000;
				}
			}
			if (pos < 0) {
				pos = 0;
			}
			if (pos > len) {
				pos = len;
			}
			PlayerProgressView progress = _panelView==null?null:_panelView.getPlayerProgressView();
			if (progress != null) {
				progress.setProgress(pos);
			}
			mCurrentRender.seekTo(pos/1000);
	}
	 
	 /**
	  * Dispatches on an Integer view tag: 104 seeks forward, 103 seeks back, and other values are
	  * ignored; a non-Integer tag throws ClassCastException.
	  */
	 class ClickFastButton implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if(tag==null) return;
				if (((Integer)tag).intValue() == TAG_FASTFORWARD) {
					fastForward();
				} else if (((Integer)tag).intValue() == TAG_FASTBACK) {
					fastback();
				}
			}	
	}
	class ClickSwitchButton implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			showSwitchDialog();
		}
	}
	
	private void savePlayPosition(final boolean is_end) {
		// The position is read on the calling thread before any background work. A result of 0 is
		// never saved.
		final int pos = is_end ? -1 : mCurrentRender.GetPos() * 1000;
		Utility.runInBackground(new Runnable(){
			@Override
			public void run() {
				try {
					if (pos == 0) {
						return;			
					}
					// The write goes to a new thread started from the background runnable. A
					// positive download id updates that Downloading record; otherwise only a local
					// non-HTTP file has its position and recent-list entry stored.
					int downloadId = _playItem == null ? 0 : _playItem.downloadId;
					
					Thread thread = new Thread(new Runnable() {
						public void run() {
							if (downloadId > 0) {
								Downloading download = Downloading.getDownloadingById(downloadId);
								if (download != null) {
									download.playPosition = pos;
									download.playTime = new Date();
									Downloading.update(download);
									ObserverManager.getInstance().notify("notify_downloading_position_changed", downloadId, pos);
								}
							} else if (mVideoFile != null && !Utility.isHttpUrl(mVideoFile)) {
								FileItemDBHelper.updateVideoPlayPosition(mVideoFile,pos);
								FileItemDBHelper.insertRecentVideoFile(mVideoFile,null, 1);
								ObserverManager.getInstance().notify("notify_localvideo_position_changed", mVideoFile, pos);
							}
						}
					});
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void onTransportStateChanged(String r_udn, int state) 
	{
		// States are posted to the handler so that they are handled on the UI thread rather than
		// the callback thread.
		mRenderHandler.sendEmptyMessage(state);
	}

	public void onOperationClickListener(int tag, Object arg) 
	{
		if(_panelView !=null ){
			// Every panel operation restarts the panel's auto-dismiss; nothing at all happens
			// while the panel is null.
			_panelView.resetDismiss();
			switch (tag)
			{
				case PlayerConst.TAG_PLAY:
					_isPlaying = true;
					if(mCurrentRender!=null)
						mCurrentRender.play();
					ObserverManager.getInstance().notify("notify_playstate_changed", null, true);
					break;
				case PlayerConst.TAG_PAUSE:
					_isPlaying = false;
					if(mCurrentRender!=null)
						mCurrentRender.pause();
					ObserverManager.getInstance().notify("notify_playstate_changed", null, false);
					break;
				case PlayerConst.TAG_FASTBACK:
					fastback();
					break;
				case PlayerConst.TAG_FASTFORWARD:
					fastForward();
					break;
				case PlayerConst.TAG_BACK:
					showEndDialog();
					break;
			}
		}
	}

	public int getVideoaspect() {
		return 0;
	}

	public int getPos() {
		// The server position is in seconds, so this millisecond value is always a multiple of
		// 1000.
		return mCurrentRender != null ? mCurrentRender.GetPos()*1000 : 0;
	}

	public int getDuration() {
		// Prefers the duration from the intent and falls back to the server's duration in seconds
		// times 1000.
		return mDuration>0 ? mDuration : (mCurrentRender != null ? mCurrentRender.getDuration()*1000 : 0);
	}

	public void seek(int pos) {
		if(mCurrentRender != null)
			mCurrentRender.seekTo(pos/1000);
	}

	public void handleTouchEvent() {
		if(_panelView != null)
			_panelView.handleTouchEvent();
	}

	public void updateVolume(int oper) {
		// Only the sign is used: 37 sends +10, -5 sends -10, and 0 sends nothing.
		if (oper < 0) {
			oper = -1;
		}else if (oper > 0) {
			oper = 1;
		}
		if(mCurrentRender != null && oper != 0)
			mCurrentRender.RenderVolumeRel(oper*10);
	}
	
	/**
	 * Does nothing; only volume is forwarded to the render server.
	 */
	public void updateBright(int oper) {}
	
	public boolean isLocked() {
		return false;
	}

	public boolean isRender() {
		return true;
	}

	public boolean isPlaying() {
		return _isPlaying;
	}

	public void sendMessage(Message msg) {
	}

	public boolean isInBackground() {
		return false;
	}

	public boolean isZooming() {
		return false;
	}

	public PlayItem getCurrentPlayItem() {
		return _playItem;
	}
}
