/*
 * Wraps the platform MediaPlayer as a BasePlayer that renders into a VoutSurfaceView and publishes
 * playback events through ObserverManager under "notify_playevent". A surface callback, or the
 * constructor in background mode, creates the MediaPlayer. The URL either goes through the P2P
 * plugin, which calls back with a resolved URL, or loads straight away on a background thread.
 * loadUri sets listeners, data source and headers, then starts prepareAsync. onPrepared marks the
 * player ready, may poll for video size and duration on a timer, and replays a pending Play. Close
 * and systemPlayError release the MediaPlayer on a background thread and tear down the surface.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.plugin.IP2PPlayerReadyCallback;
import com.belnovio.android.plugin.P2PPlayerPluginManager;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SystemPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener, IP2PPlayerReadyCallback {

	/**
	 * Chosen once from the device model by guessAppProductCode; it decides how the buffering
	 * runnable gets its percent and whether a buffer threshold is pushed into the MediaPlayer.
	 */
	public enum appProductCode{
		appXiaoMiBoxSeries,
		appXiaoMiTV,
		appXiaoMiTV2,
		appMoliSeries,
	} 

	/**
	 * Static, so it is shared by every instance: it stays true while any background stop/release
	 * is running, and surfaceCreated of a new player waits on it.
	 */
	private static boolean _bIsStopping = false;
	private MediaPlayer _mediaplayer = null;
	/**
	 * Start offset in milliseconds; it is applied once through Seek after playback starts, and is
	 * also passed to the subtitle opener.
	 */
	private int _startpos = 0;
	/**
	 * Stays 0 for live streams, because duration is only read when _isLiveStream is false.
	 */
	private int _duration = 0;
	/**
	 * Set only by PlayOnReady after onPrepared; Play before that only records _requesttoplay.
	 */
	private boolean _readytoplay = false;
	private boolean _requesttoplay = false;
	/**
	 * Cleared the first time the start offset is applied, so a later Play or timer tick cannot
	 * seek back to _startpos.
	 */
	private boolean _seekonstart = true;
	/**
	 * Set by onSeekComplete and consumed by GetPos to reset the subtitle clock once after a seek.
	 */
	private boolean _seekcomplete = false;
	private boolean _paused = false;
	/**
	 * Tracks that the native subtitle side was paused, so the next Play resumes it through
	 * MediaPlay.
	 */
	private boolean _media_paused = false;
	private boolean _media_buffering = false;

	/* Constants */
	private int LIVESOURCEEOSERROR = -1004; 

	private boolean _bIsFirstFrame = true;
	/**
	 * Guards pause() and stop(), which are skipped while an asynchronous prepare is still running.
	 */
	private boolean _bIsPreparing = true;
	/**
	 * 0 means closed or idle, 1 means Play was requested before ready, 2 means started and 3 means
	 * paused; GetPlayerState returns it as is.
	 */
	private int _mediaPlayerState = 0;

	/**
	 * Handle from MediaOpenSubtitle; a value above 0 enables the subtitle clock, play, pause and
	 * close calls.
	 */
	private int media_handle = 0;
	String _subfilename = "";
	/**
	 * 1 or more means video is expected, so missing width or height counts as a load failure in
	 * onPrepared and the timer.
	 */
	private int _hasVideoStream = 1;
	private boolean _isMusic = false;

	private Timer _mTimer = null;
	private TimerTask _mTimerTask = null;
	private int _timeCount = 0;
	private Timer _mLoadTimer = null;
	private TimerTask _mLoadTask = null;
	private int _mLoadCount = 0;
	private SurfaceHolder _mSurfaceHoler = null;
	private boolean _isSurfaceViewActivied;
	private int _bufferPercent = 0;
	private int _lastBufferPercent = 0;
	private appProductCode _appCode;

	/**
	 * Stays true until the first onPrepared, so onError can report reason 1 for a source that
	 * never opened.
	 */
	private boolean _bOpenError = true;
	private int mBufferThreshhold = 0;

	private final Handler mHandler = new Handler();
	/**
	 * Runs on mHandler while buffering. The appMoliSeries branch posts a single event with -1 and
	 * does not repeat. The two named device branches fall through after reading the percent by
	 * reflection. The default path reports only rises, e.g. 10 then 10 again sends one event, then
	 * reposts itself every 100 ms until handleEndBuffering, Close or systemPlayError removes it.
	 */
	private final Runnable mRunnableUpdatePercent = new Runnable() {
		public void run() {
			switch (_appCode) {
			case appMoliSeries:
				Message msg = new Message();
				msg.arg1 = PlayerConst.EVENT_MEDIA_BUFFERINGCHANGED;
				msg.arg2 = -1;
				ObserverManager.getInstance().notify("notify_playevent", null, msg);
				break;
			case appXiaoMiBoxSeries:
			case appXiaoMiTV:
				SystemPlayer.this._bufferPercent = getBufferedPercent();
				/* no break here!*/
			default:
				if(_lastBufferPercent < _bufferPercent) {
					_lastBufferPercent = _bufferPercent;
					Message msg2 = new Message();
					msg2.arg1 = PlayerConst.EVENT_MEDIA_BUFFERINGCHANGED;
					msg2.arg2 = _lastBufferPercent;
					Utility.LogD("SystemPlayer", "buffer percent: "+_bufferPercent);
					ObserverManager.getInstance().notify("notify_playevent", null, msg2);
				}
				mHandler.postDelayed(mRunnableUpdatePercent, 100);
				break;
			}
		}
	};

	private Anchor3JNILib mMyLib;

	String _tempPath;
	private String _videofile;

	/**
	 * Takes position in milliseconds and isVideo as a count, where 0 marks audio-only. The surface
	 * is created and its callback registered here, so surfaceCreated drives the actual load unless
	 * background mode calls it directly.
	 */
	public SystemPlayer(Context context, String videoFile, String subfilename, int position, boolean paused, boolean isBackground, int isVideo, String tempPath, boolean isLiveStream) 
	{
		super(context);
		Utility.LogD("Trace", "SystemPlayer created");
		Utility.LogD("poweroff","system position:"+position);

		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer created");
		mMyLib = Anchor3JNILib.getInstance();
		_videoSAR = 1.0;
		_paused = paused;
		_subfilename = subfilename;
		_videofile = videoFile;
		_startpos = position;
		_hasVideoStream = isVideo;
		_isMusic = (isVideo == 0);
		_tempPath = tempPath;
		_isLiveStream = isLiveStream;

		_videosurface = new VoutSurfaceView(context, this);
		if(_videosurface != null)
			if(_videosurface.holder != null){
				// Registers this object as the holder callback; surfaceCreated and
				// surfaceDestroyed then track whether the view can receive frames.
				_videosurface.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				_videosurface.holder.addCallback(this);
			}
		if(_playerEventListener != null)
			_playerEventListener.onCreateSurfaceView(_videosurface);

		// Must run before any load, since loadUri reaches setBufferingThreshhold, which switches
		// on _appCode.
		_appCode = guessAppProductCode();

		// Background mode creates the MediaPlayer without waiting for a surface callback. The load
		// then runs without a display, and a later surface attaches it.
		if (isBackground)
			surfaceCreated(null);
		
		_bOpenError = true;
	}

	@Override
	public void Play() {
		Utility.LogD("Trace", "SystemPlayer Play");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Play");
    	// Not ready: only the request is stored and state becomes 1; PlayOnReady calls Play again
    	// once onPrepared arrives.
    	if (_readytoplay) 
    	{
    		// State 2 means already started, so a repeated Play does nothing.
    		if(_mediaPlayerState != 2) {
	    		if (_mediaplayer != null) {
                    // The base Play runs only when the frame size is known or the stream has no
                    // video; onVideoSizeChanged reports play later for the other case.
                    if((_videoWidth > 0 && _videoHeight > 0) || _hasVideoStream <= 0)
                    	super.Play();
	    			_mediaplayer.start();
	    			// With a start offset of 90000 and a known duration, the first Play seeks to
	    			// 90000 ms and clears _seekonstart so this happens once.
	    			if(_seekonstart && _startpos>0 && _duration>0)
	    			{
	    				_seekonstart=false;
	    				Seek(_startpos);
	    			}
	    		}
	    		_mediaPlayerState = 2;
		    	// A player constructed paused starts and then immediately pauses, so the first
		    	// frame can show; _paused is cleared so later Play calls resume normally.
		    	if(_paused)
		    	{
		    		Pause();
					if(_playerEventListener != null)
						_playerEventListener.onPlayerPause();
					_paused = false;
					_media_paused = true;
		    	}
		    	else if(_media_paused)
		    	{
		    		_media_paused = false;
		    		if(media_handle>0)
		    		{
		    			if(mMyLib!=null)
		    				mMyLib.MediaPlay(media_handle);
		    		}
		    	}
    		}
		} 
    	else 
    	{
    		_requesttoplay = true;
			_mediaPlayerState = 1;
    	}
	}

	@Override
	public void Pause() {
		super.Pause();
		Utility.LogD("Trace", "SystemPlayer Pause");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Pause");
		// Acts only from state 2; while preparing, the MediaPlayer call is skipped but the state
		// still moves to 3.
		if (_mediaPlayerState == 2) {
			if (_mediaplayer != null && !_bIsPreparing) {
				try {
		    		_mediaplayer.pause();
				} catch (Exception e) {
					// An IllegalStateException from pause() returns early, leaving the state at 2
					// and the subtitle running.
					if(e instanceof IllegalStateException){
						return;
					}
				}
			}
    		if(media_handle > 0)
    		{
    			if(mMyLib!=null)
    				mMyLib.MediaPause(media_handle);
    		}
    		_media_paused = true;
			_mediaPlayerState = 3;
		}
	}

	@Override
	public void Close() {
		super.Close();
		Utility.LogD("Trace", "SystemPlayer Close");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer Close");
		Message msg = new Message();
		msg.arg1 = PlayerConst.EVENT_MEDIA_STOP;
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		// Teardown runs after Play has moved the state off 0, or once a MediaPlayer exists. Event
		// 301 is still sent either way.
		if (_mediaPlayerState != 0 || _mediaplayer != null) {
			// Subtitles and queued buffering runnables go first, then the display is detached
			// before the MediaPlayer is released.
			stopLoadTimer();

	    	if(media_handle>0)
	    	{
	    		if(mMyLib!=null)
	    			mMyLib.MediaClose(media_handle);
	    		media_handle = 0;
	    	}
			if(mHandler != null){
				mHandler.removeCallbacksAndMessages(null);
			}
			
			if (_mediaplayer != null) {
			    try {
                    _mediaplayer.setDisplay(null);
                } catch (Exception e2) {
                    
                }
				releaseSystemPlayer();
			}
			// Back to 0 so Play, Pause and a second Close treat the player as idle.
			_mediaPlayerState = 0;
			stopTimer();
			if(_videosurface != null){
				_videosurface.destory();
				_videosurface = null;
			}
			_mSurfaceHoler = null;
			
		}
	}

	/**
	 * Hands the player to a background thread and clears the field at once, so later calls see no
	 * player. The preparing flag and the instance are captured first because the fields change
	 * before the task runs. stop() is skipped while preparing, and _bIsStopping stays true until
	 * release finishes.
	 */
	public void releaseSystemPlayer() {
		Utility.LogD("Trace", "SystemPlayer releaseSystemPlayer");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer releaseSystemPlayer");

		if (_mediaplayer != null)
		{
			final boolean isPreparing = _bIsPreparing;
			final MediaPlayer mp = _mediaplayer;
			_bIsStopping = true;
			Utility.runInBackground(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(!isPreparing)
							mp.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					try {
						mp.release();
					} catch (IllegalArgumentException e) {
					}
					_bIsStopping = false;
				}
			});
		}

		_mediaplayer = null;
    
	}
	
	/**
	 * Returns milliseconds and 0 when there is no player, since any exception is swallowed. As a
	 * side effect it drives the subtitle clock in seconds, e.g. 65000 ms gives 65.0, with reset
	 * true only on the first call after a seek completes.
	 */
	@Override
	public int GetPos() {
		int pos = 0;
		try {
			pos = _mediaplayer.getCurrentPosition();
			if(media_handle>0)
				if(mMyLib!=null){
					boolean b_reset = false;
					if(_seekcomplete)
					{
						b_reset = true;
						_seekcomplete = false;
					}
					mMyLib.SetSubtitleClock(media_handle, pos/1000.0, b_reset);
				}
		} catch (Exception e) {
		}
		return pos;
	}

	/**
	 * Filled by onPrepared or the polling timer; 0 for live streams or until a duration is known.
	 */
	@Override
	public int GetDuration() {
		return _duration;
	}

	@Override
	public void Seek(int pos) {
		if (_mediaplayer != null) {
		    try {
                _mediaplayer.seekTo(pos);
            } catch (Exception e) {
            }
		}
	}

	@Override
	public int GetPlayerType() {
		return 1;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Detaches video output but keeps the MediaPlayer, so a later surfaceCreated with the view's
	 * holder can reattach through setDisplay.
	 */
	public void onBackground(){
		if(_mediaplayer != null)
		{
			if(_videosurface != null)
				_mediaplayer.setDisplay(null);
		}
	}
	
	/**
	 * Reads the default display size; at 1920x1080 or more on API 14 or later the holder format is
	 * changed before the player is attached.
	 */
	private void setDisplay(SurfaceHolder holder){
		Utility.LogD("Trace", "SystemPlayer setDisplay");

		if (holder != null) {
			Display localDisplay = ((WindowManager) Utility.getContext().getSystemService("window")).getDefaultDisplay();
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localDisplay.getMetrics(localDisplayMetrics);
			int w = localDisplayMetrics.widthPixels;
			int h = localDisplayMetrics.heightPixels;
			Utility.LogD("SystemPlayer", "Display w:"+w+" h:"+h+" SDK_INT:"+Build.VERSION.SDK_INT);
			if (w >= 1920 && h >= 1080 && Build.VERSION.SDK_INT >= 14) {
				holder.setFormat(2);
			}
			_mediaplayer.setDisplay(holder);
		}
	}
	
	/**
	 * Runs on a background thread or a P2P callback. It fails through systemPlayError(0) on any
	 * exception, so the caller only sees the result through events. The listeners must be set
	 * before prepareAsync so onPrepared and onError reach this object.
	 */
	private void loadUri(SurfaceHolder holder, Map<String, String> httpHeader){
		Utility.LogD("Trace", "SystemPlayer loadUri");

		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer loadUri");
		if (_mediaplayer != null) {
			try {
				if(holder != null) {
					setDisplay(holder);
				}
				_mediaplayer.setScreenOnWhilePlaying(true);
				_mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				_mediaplayer.setOnErrorListener(this);
				_mediaplayer.setOnCompletionListener(this);
				_mediaplayer.setOnVideoSizeChangedListener(this);
				_mediaplayer.setOnPreparedListener(this);
				_mediaplayer.setOnSeekCompleteListener(this);
				_mediaplayer.setOnInfoListener(this);
				_mediaplayer.setOnBufferingUpdateListener(this);
				setBufferingThreshhold(BaseSetting
						.getConfigInt("config_systemplayer_buffer", 10));
				
				String cookies = null;
				try {
					cookies = CookieManager.getInstance().getCookie(_videofile);
				} catch (UnsatisfiedLinkError e){
					
				} catch (Exception e){
					
				}
				
				// For these models, caller headers replace the default header pair completely; the
				// WebView cookie is added last and so overrides any Cookie in the caller's
				// headers.
				if((android.os.Build.MODEL.startsWith("MiTV") || android.os.Build.MODEL
						.equals("mibox_icntv")) && android.os.Build.VERSION.SDK_INT >= 14){
					Uri uri = Uri.parse(_videofile);
					Map<String, String> header = new HashMap<String, String>();
					
					if (httpHeader != null && httpHeader.size() > 0){
						header.putAll(httpHeader);
					} else {
						header.put("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
						header.put("X-Playback-Session-Id", "E4499E08-FCC-680C-2C9A-EA882A44B43E");
						
					}
					if (cookies != null && cookies.length() > 0){
						header.put("Cookie", cookies);
					}
					Context context = Utility.getContext();
					_mediaplayer.setDataSource(context, uri, header);
				} else {
					Uri uri = Uri.parse(_videofile);
					Map<String, String> header = new HashMap<String, String>();
					
					// Here the cookie is added first, so a Cookie entry in httpHeader replaces it.
					if(cookies != null && cookies.length() > 0 && android.os.Build.VERSION.SDK_INT >= 14){
						header.put("Cookie", cookies);
					}
					
					if (httpHeader != null && httpHeader.size() > 0){
						header.putAll(httpHeader);
					}
						
					// A non-empty header map below API 14 is reported as error 0 instead of
					// loaded; an empty map uses the plain string data source.
					if(header.size() > 0 ){
						if(android.os.Build.VERSION.SDK_INT < 14){
							systemPlayError(0);
							return;
						}
						
						Context context = Utility.getContext();
						_mediaplayer.setDataSource(context, uri, header);
					}else{
						_mediaplayer.setDataSource(_videofile);
					}
					
				}
				// Set before prepareAsync so Pause and releaseSystemPlayer do not call into a
				// player that is still preparing.
				_bIsPreparing = true;
				_mediaplayer.prepareAsync();
				Message msg = new Message();
				msg.arg1 = PlayerConst.EVENT_MEDIA_BEFORELOAD;
				msg.arg2 = 0;
				ObserverManager.getInstance().notify("notify_playevent", null, msg);
				
			} catch (Exception ex) {
				Utility.LogD("SystemPlayer", ex.getMessage());
				Utility.LogD("SystemPlayer", "set video source error, try sw decoder.");
				systemPlayError(0);
			}
		}
	}
	
	private void stopLoadTimer() {
		Utility.LogD("Trace", "SystemPlayer stopLoadTimer");

		// Cancels and forgets both the timer and its task; the method does nothing when they are
		// already null.
		if (_mLoadTimer != null) {
			_mLoadTimer.purge();
			_mLoadTimer.cancel();
		}
		_mLoadTimer = null;
		
		if (_mLoadTask != null)
			_mLoadTask.cancel();
		_mLoadTask = null;
	}
	
	/**
	 * Also called with null from the constructor in background mode. A player is created only
	 * once; later calls with the view's own holder reattach the display, for example after
	 * onBackground.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) 
	{
		Utility.LogD("Trace", "SystemPlayer surfaceCreated");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer surfaceCreated");
		if(_isClosed)
			return;

		// While any release is still running, the call is retried on the UI thread every 100 ms
		// until the static flag clears.
		if(_bIsStopping){
			Utility.postInUIThread(new Runnable() {
				@Override
				public void run() {
					surfaceCreated(holder);
				}
			}, 100);
		}else{
			
			if (holder != null) {
				_isSurfaceViewActivied = true;
			}

			if (_mediaplayer == null) {
				_mediaplayer = new MediaPlayer();
				// Saved because the load happens later, on a background thread or in a P2P
				// callback, and needs the holder then.
				_mSurfaceHoler = holder;
				P2PPlayerPluginManager p2pManager = PluginFactory.single().getP2PPlugin();
				// P2P sources load only after the plugin calls P2PPlayerReadyCallback or
				// P2PPlayerReadyCallbackWithHttpHeader with a playable URL.
				if(p2pManager != null && p2pManager.isP2P(_videofile))
				{
					p2pManager.setPreparedCallback(this);
					p2pManager.prepareP2PPlayer();
					Message msg = new Message();
					msg.arg1 = PlayerConst.EVENT_MEDIA_STARTP2PPARSE;
					ObserverManager.getInstance().notify("notify_playevent", null, msg);
				} else {
					Utility.runInBackground(new Runnable() {
						
						@Override
						public void run() {
							if (_videofile != null) {
								loadUri(_mSurfaceHoler, null);
							}
						}
					});
				}
			}
			
			/* update surface view */
			else if(holder != null && _videosurface != null && _videosurface.holder != null && holder == _videosurface.holder && _isSurfaceViewActivied){
				try {
					setDisplay(holder);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void P2PPlayerReadyCallback(String url) {
		Utility.LogD("Trace", "SystemPlayer P2PPlayerReadyCallback");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer P2PPlayerReadyCallback");
		_videofile = url;
		if (_videofile != null) {
			loadUri(_mSurfaceHoler, null);
		}
	}

	@Override
	public void P2PPlayerReadyCallbackWithHttpHeader(String url, Map<String, String> httpHeader) {
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer P2PPlayerReadyCallbackWithHttpHeader");
		
		if (url == null || url.length() == 0 || url.startsWith("error://")){
			Message msg = new Message();
			msg.arg1 = PlayerConst.EVENT_MEDIA_ERROR;
			msg.arg2 = 2;
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
			Utility.LogD("Trace", "SystemPlayer MoliP2PPlayer error URL " + url);
		} else {
			_videofile = url;
			if (_videofile != null) {
				if (httpHeader != null && httpHeader.size() > 0){
					loadUri(_mSurfaceHoler, httpHeader);
				} else {
					loadUri(_mSurfaceHoler, null);
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Utility.LogD("Trace", "SystemPlayer surfaceDestroyed");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer surfaceDestroyed");
		_isSurfaceViewActivied = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Utility.LogD("Trace", "SystemPlayer onVideoSizeChanged");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onVideoSizeChanged");
		if (mp == _mediaplayer) {
			_videoWidth = width;
			_videoHeight = height;
			if (_videoWidth > 0 && _videoHeight > 0 && _playerEventListener != null) {
				if (_videosurface != null)
					if (_videosurface.holder != null)
						_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
				if (_playerEventListener != null) {
					_playerEventListener.onSetVideoAspect(this);
				}
                // Reports play here when Play already ran (state 2) before the size was known,
                // covering the case where Play skipped super.Play.
                if (_playerEventListener != null && _self != null && _vidoeFile != null && _mediaPlayerState == 2) {
                    _playerEventListener.onPlayerPlay(_self, _vidoeFile);
                }
			}
		}
	}

	/**
	 * Polls every 500 ms after a 500 ms delay for video size and duration that onPrepared could
	 * not get. The tick with count 30 runs about 15.5 s after start; if data is still missing it
	 * reports error 0. On success the count jumps to 101, then 102, so later ticks skip all
	 * checks.
	 */
	private void starTimer() {
		Utility.LogD("Trace", "SystemPlayer starTimer");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer starTimer");
		_timeCount = 0;
		if (_mTimer == null)
			_mTimer = new Timer();
		if (_mTimerTask == null)
			_mTimerTask = new TimerTask() {
				public void run() {
					if (_mediaplayer != null) {
						if (_timeCount < 31) {
							int width = 0;
							int height = 0;
							try {
								if (_mediaplayer != null) {
									width = _mediaplayer.getVideoWidth();
									height = _mediaplayer.getVideoHeight();
									if (!_isLiveStream)
										_duration = _mediaplayer.getDuration();
								}
							} catch (Exception e) {
								// A failing query resets the duration and skips this tick without
								// raising the count, so the 30-tick limit only counts ticks that
								// got through.
								_duration = 0;
								return;
							}
							int i_hasVideo = 0;
							if (width > 0 || height > 0) {
								i_hasVideo = 1;
								if (_bIsFirstFrame == true) {
									Message msg = new Message();
									msg.arg1 = PlayerConst.EVENT_MEDIA_FIRSTFRAME;
									msg.arg2 = 0;
									ObserverManager.getInstance().notify("notify_playevent", null, msg);
	    							_bIsFirstFrame = false;
	    						}
							}

							if (_hasVideoStream >= 1 && (i_hasVideo < 1 || (!_isLiveStream && _duration <= 0))) {
								if (_timeCount == 30) {
									_isMusic = !(i_hasVideo != 0);
									Utility.LogD("SystemPlayer", "get video duration error, try sw decoder.");
									systemPlayError(0);
									// stopTimer is posted to the UI thread instead of being called
									// from inside the timer's own task.
									Utility.runInUIThread(new Runnable() {
										@Override
										public void run() {
											stopTimer();
										}
									});
								}
							} else {
								_isMusic = !(i_hasVideo != 0);
								Utility.runInUIThread(new Runnable() {
									@Override
									public void run() {
										stopTimer();
										if (_playerEventListener != null) {
											if (_self != null)
												_playerEventListener.onPlayerPlay(_self, _vidoeFile);
										}
										if (_seekonstart && _startpos > 0
												&& _duration > 0) {
											_seekonstart = false;
											Seek(_startpos);
										}
									}
								});
								_timeCount = 101;
							}
						}
						_timeCount++;
					}
				}
			};
		if (_mTimer != null && _mTimerTask != null)
		    try {
                _mTimer.schedule(_mTimerTask, 500, 500);
            } catch (Exception e) {
            }
	}

	/**
	 * Resets the tick count and drops both objects, so a later starTimer builds a fresh Timer,
	 * since a cancelled one cannot schedule again.
	 */
	private void stopTimer() {
		Utility.LogD("Trace", "SystemPlayer stopTimer");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer stopTimer");
		_timeCount = 0;
		if (_mTimer != null) {
			_mTimer.purge();
			_mTimer.cancel();
		}
		_mTimer = null;
		
		if (_mTimerTask != null) {
			_mTimerTask.cancel();
		}
		_mTimerTask = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Utility.LogD("Trace", "SystemPlayer onPrepared");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onPrepared");
		if (mp == _mediaplayer) {
			_bIsPreparing = false;
			if (_mediaplayer != null) {
				_bOpenError = false;
				int width = 0;
				int height = 0;
				try {
					width = _mediaplayer.getVideoWidth();
					height = _mediaplayer.getVideoHeight();
					if (!_isLiveStream)
						_duration = _mediaplayer.getDuration();
				} catch (Exception e) {
					width = _mediaplayer.getVideoWidth();
					height = _mediaplayer.getVideoHeight();
					_duration = _mediaplayer.getDuration();
				}
				int i_hasVideo = 0;
				if (width > 0 || height > 0)
					i_hasVideo = 1;

				if (_hasVideoStream >= 1 && (i_hasVideo < 1 || (!_isLiveStream && _duration <= 0))) {
					starTimer();
				}
				
				else if (_bIsFirstFrame == true)
				{
					Message msg = new Message();
					msg.arg1 = PlayerConst.EVENT_MEDIA_FIRSTFRAME;
					msg.arg2 = 0;
					ObserverManager.getInstance().notify("notify_playevent", null, msg);
					_bIsFirstFrame = false;
				}
				PlayOnReady();
			}
		}
	}

	/**
	 * Runs a Play requested before preparation, then opens the subtitle file through the native
	 * library when a subtitle name was given; the handle is stored in media_handle.
	 */
	private void PlayOnReady() 
	{
		Utility.LogD("Trace", "SystemPlayer PlayOnReady");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer PlayOnReady");
		_readytoplay = true;
		if (_requesttoplay==true)
	    	{
	    		Play();
	    	}
		
    	if(mMyLib!=null && _subfilename.length()>0)
    		media_handle = mMyLib.MediaOpenSubtitle(_subfilename, _tempPath, _startpos, mMyLib.SDKVersion);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Utility.LogD("Trace", "SystemPlayer onCompletion");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onCompletion");
		if (mp == _mediaplayer) {
            /* complete time is duration */
            float f_complete_time = 0;
            try {
                f_complete_time = mp.getDuration();
            } catch (Exception e) {
            }
            Message msg = new Message();
            msg.arg1 = PlayerConst.EVENT_MEDIA_END;
            msg.arg2 = (int)f_complete_time;
            ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utility.LogD("Trace", "SystemPlayer onError");
		Utility.LogD("SystemPlayer", "onError called, error happend what: " + what+" extra:"+extra);
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onError  what: " + what+" extra:"+extra);
		if (mp == _mediaplayer) {
			_bIsPreparing = false;
			int errorReason = 0;
			if(_bOpenError)
				errorReason = 1;
			if (extra == LIVESOURCEEOSERROR)
				errorReason = LIVESOURCEEOSERROR;
			systemPlayError(errorReason);
		}
		return true;
	}

	/**
	 * Blocks the calling thread with a synchronous prepare; true only when the file has a video
	 * height and a positive duration, and the probe player is released in every case.
	 */
	public static boolean CanPlay(String videoFile) {
		MediaPlayer mp = new MediaPlayer();
		boolean ret = false;
		try {
			mp.setDataSource(videoFile);
			mp.prepare();
			if (mp.getVideoHeight() > 0 && mp.getDuration() > 0)
				ret = true;
		} catch (Exception e) {
			
		}
		mp.release();
		return ret;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == _mediaplayer && !_media_buffering) {

		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Utility.LogD("Trace", "SystemPlayer onInfo");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer onInfo what(" +what+"), extra("+extra+")");
		if (mp == _mediaplayer) {
			Log.v("Systemplayer",
					"######## onInfo called, what(" +what+"), extra("+extra+")");
			if (android.os.Build.VERSION.SDK_INT >= 9 && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				_media_buffering = true;
				handleStartBuffering();
			} else if (android.os.Build.VERSION.SDK_INT >= 9 && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				_media_buffering = false;
				handleEndBuffering();
			} else if (what == 704 && _appCode == appProductCode.appXiaoMiTV2) {
				this._bufferPercent = extra;
			}
		}
		return true;
	}
	/**
	 * Resets both percents so the first reading above 0 is reported, and restarts the runnable
	 * without leaving a second copy queued.
	 */
	private void handleStartBuffering() {
		Utility.LogD("Systemplayer", "handleStartBuffering()");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer handleStartBuffering");
		_lastBufferPercent = 0;
		_bufferPercent = 0;
		mHandler.removeCallbacks(mRunnableUpdatePercent);
		mHandler.post(mRunnableUpdatePercent);
	}

	/**
	 * Always reports 100 and stops the percent runnable, whatever the last reading was.
	 */
	private void handleEndBuffering() {
		Utility.LogD("Systemplayer", "handleEndBuffering()");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer handleEndBuffering");
        Message msg = new Message();
        msg.arg1 = PlayerConst.EVENT_MEDIA_BUFFERINGCHANGED;
        msg.arg2 = 100;
        Utility.LogD("SystemPlayer", "handleEndBuffering buffer percent: "+_bufferPercent);
        ObserverManager.getInstance().notify("notify_playevent", null, msg);
        mHandler.removeCallbacks(mRunnableUpdatePercent);
	}
	
	/**
	 * Lower-cases the model name. A model of exactly four characters with the second prefix maps
	 * to appXiaoMiTV, and a longer one maps to appXiaoMiTV2. Anything unmatched becomes
	 * appMoliSeries.
	 */
	public appProductCode guessAppProductCode(){
		String plat = android.os.Build.MODEL.toLowerCase();
		if (plat.startsWith("mibox"))
			return appProductCode.appXiaoMiBoxSeries;
		else if (plat.startsWith("mitv")){	// Distinguish MiTV1 and MiTV2
			if (plat.length() > 4){
				return appProductCode.appXiaoMiTV2;
			}
			return appProductCode.appXiaoMiTV;
		} else {
			return appProductCode.appMoliSeries; // default _appCode is MoliSeries
		}
	}
	
	/**
	 * Only the box series and appXiaoMiTV get a value, read through a public MediaPlayer field and
	 * a getIntParameter call by reflection; every other code, or a failed lookup, gives 0.
	 */
	private int getBufferedPercent() {
		int i = 0;
		if (_mediaplayer != null) {
			String fieldName = null;
			switch (_appCode) {
			case appXiaoMiBoxSeries:
				fieldName = "KEY_PARAMETER_AML_PLAYER_GET_BUFFERINGED_PERCENT";
				break;
			case appXiaoMiTV:
				fieldName = "KEY_PARAMETER_PLAYER_GET_BUFFERINGED_PERCENT";
				break;
			default:
				return i;
			}
			Object value = getMediaPlayerFieldValue(fieldName);
			Object[] paramObjs = { value };
			Object result = invokeMediaPlayerMethod("getIntParameter",
					paramObjs, null);
			if (result != null) {
				i = ((Integer) result).intValue();
			}
		}
		return i;
	}

	/**
	 * Only appXiaoMiTV passes the percent on, through setParameter(int, int) found by reflection;
	 * every other product code returns without a call.
	 */
	private void mediaPlayerSetBufferThreshhold(int percent){
		if (_mediaplayer != null) {
			String fieldName = null;
			switch (_appCode) {
			case appXiaoMiBoxSeries:
			case appXiaoMiTV2:
				return;
			case appXiaoMiTV:
				fieldName = "KEY_PARAMETER_PLAYER_GETSET_VIDEOBUFFERING_THRESHOLD_MIDDLE";
				break;
			case appMoliSeries:				
				return;
			default:
				return;
			}
			
			Object value = getMediaPlayerFieldValue(fieldName);
			Object[] paramObjs = { value, percent };
			Class[] paramTypes = { int.class, int.class };
			invokeMediaPlayerMethod("setParameter", paramObjs, paramTypes);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == _mediaplayer)
		{
			_seekcomplete = true;
    		Message msg = new Message();
    		msg.arg1 = PlayerConst.EVENT_MEDIA_SEEKCHANGE;
    		msg.arg2 = 0;
    		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		}
	}

	@Override
	public int GetPlayerState() {
		return _mediaPlayerState;
	}

	@Override
	public void newReconnectLiveSource() {
		Utility.LogD("Trace", "SystemPlayer newReconnectLiveSource");
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer newReconnectLiveSource");
		if (_isLiveStream) {
			String s = _videofile;
			try {
				if (s != null) {
					_mediaplayer.reset();
					if((android.os.Build.MODEL.startsWith("MiTV") || android.os.Build.MODEL.equals("mibox_icntv")) && android.os.Build.VERSION.SDK_INT >= 14){
						Uri uri = Uri.parse(_videofile);
						Map<String, String> header = new HashMap<String, String>();
						header.put("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
						header.put("X-Playback-Session-Id", "E4499E08-FCC-680C-2C9A-EA882A44B43E");
						Context context = Utility.getContext();
						_mediaplayer.setDataSource(context, uri, header);	
					}else{
						_mediaplayer.setDataSource(_videofile);
					}
					
					_mediaplayer.prepareAsync();
				}
			} catch (Exception e) {
				systemPlayError(0);
				
			}
		}
	}

	/**
	 * Clears queued runnables, detaches and releases the player, and notifies the listener only if
	 * a player still existed; a repeated call therefore does not report twice. The timer and
	 * surface are torn down either way.
	 */
	private void systemPlayError(int errorReason) 
	{
		Utility.LogD("Trace", "SystemPlayer systemPlayError "+String.valueOf(errorReason));
		if(Utility.DEBUG) ObserverManager.getInstance().notify("notify_playerlog", null, "SystemPlayer systemPlayError reason="+String.valueOf(errorReason));
		if(mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
		}
		if(_mediaplayer != null) 
		{
			if(_mediaplayer != null) 
			{
			    try {
                    _mediaplayer.setDisplay(null);
                } catch (Exception e2) {
                    
                }
				releaseSystemPlayer();
			}
			if(_playerEventListener!= null)
				_playerEventListener.onPlayerError(errorReason);
		}
		stopTimer();
		if(_videosurface != null)
		{
			_videosurface.destory();
			_videosurface = null;
		}
	}

	@Override
	public boolean isMusic() {
		return false;
	}


	@Override
	public String getMInfo() {
		return null;
	}

	@Override
	public String getMState() {
		return null;
	}

	@Override
	public String getMFormat() {
		return null;
	}

	@Override
	public void setBufferingThreshhold(int percent) {
		mediaPlayerSetBufferThreshhold(percent);
		Utility.LogD("SystemPlayer", "TV buffer threshhold:"+percent);
	}
	
	//start Mediaplayer feature, call hiden apis
	private Object invokeMediaPlayerMethod(String MethodName,
			Object[] params, Class[] paramsType) {
		Object retObject = null;
		try {
			Class cls = this._mediaplayer.getClass();

			Method meth;
			if (paramsType != null){
				meth = cls.getMethod(MethodName, paramsType);
			} else {
				Class[] paramTypes = getParamTypes(cls, MethodName);
				meth = cls.getMethod(MethodName, paramTypes);
			}
			meth.setAccessible(true);

			retObject = meth.invoke(_mediaplayer, params);
		} catch (Exception e) {
			Utility.LogD("SystemPlayer", e.toString());
		}
		return retObject;
	}

	@SuppressWarnings("unchecked")
	private Object getMediaPlayerFieldValue(String fieldName){
		Object value = null;
		Class cls = _mediaplayer.getClass();
		try {
			Field f = cls.getField(fieldName);
			f.setAccessible(true);
			value = f.get(_mediaplayer);

		} catch (NoSuchFieldException e) {
			Utility.LogD("SystemPlayer", e.toString());
		} catch (Exception e) {
			Utility.LogD("SystemPlayer", e.toString());
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private Class[] getParamTypes(Class cls, String mName) {
		Class[] cs = null;
		Method[] mtd = cls.getDeclaredMethods();// 得到类的所有方法
		for (int i = 0; i < mtd.length; i++) {
			if (!mtd[i].getName().equals(mName)) {
				continue;
			}
			cs = mtd[i].getParameterTypes(); // 得到参数的类型个数
		}
		return cs;
	}

	@SuppressWarnings("unchecked")
	public void get_MediaPlayer_Methods() {
		Class temp = this._mediaplayer.getClass();
		temp.getName();

		Method[] methods = temp.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			String meth = "";
			int mod = methods[i].getModifiers();
			meth += Modifier.toString(mod) + " ";
			meth += methods[i].getReturnType().getName();
			meth += " " + methods[i].getName() + "(";

			// get params' types
			Class[] parameterTypes = methods[i].getParameterTypes();
			for (int j = 0; j < parameterTypes.length; j++) {
				meth += parameterTypes[j].getName();
				if (parameterTypes.length > j + 1) {
					meth += ", ";
				}
			}
			meth += ")";
			Utility.LogD("SystemPlayer", meth);
		}

	}
}
