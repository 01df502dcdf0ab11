/*
 * Plays media through a native library that hands back an integer handle, with two families of
 * native calls: the Media* set for streaming and the pl* set when _isDownloading is true. Opening
 * runs on a background thread. If the P2P plugin accepts the URL, loading waits for one of the
 * P2PPlayerReady callbacks to supply the real play URL; otherwise loadUri opens it directly. A
 * successful open reads the video size, starts a one-shot bandwidth probe that may switch the
 * video source, and builds a surface on the UI thread. Control and query methods do nothing while
 * media_handle is 0. close() and Close() release the handle under separate locks.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.webkit.CookieManager;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.plugin.IP2PPlayerReadyCallback;
import com.belnovio.android.plugin.P2PPlayerPluginManager;
import com.belnovio.android.plugin.PluginFactory;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as _videoWidth, _videoSAR, _videosurface, _playerEventListener and _isLiveStream are
 * not declared here, so they are inherited from BasePlayer.
 */
public class NativePlayer extends BasePlayer implements IP2PPlayerReadyCallback{
	/**
	 * Taken from Anchor3JNILib.getInstance() in the constructor; every native call below first
	 * checks it for null.
	 */
	private Anchor3JNILib mMyLib = null;
	//native handle
	private int media_handle = 0;
	/**
	 * Set from outside through SetPreloadingHandle while an open is running; close() aborts it
	 * only while _isPreloading is true, because media_handle stays 0 until the native open
	 * returns.
	 */
	private int pre_laoding_handle = 0;
	
	/**
	 * Play sets 2, Pause sets 3 and Close resets it to 0; GetPlayerState returns it unchanged.
	 */
	private int _mediaPlayerState = 0; //0 not start 2 play 3 pause
	/**
	 * The paused request from the constructor; the first Play pauses straight away and then clears
	 * it.
	 */
	private boolean _paused = false;
	/**
	 * Set by Pause; the next Play that runs with _paused false issues the native play again and
	 * clears it.
	 */
	private boolean _media_paused = false;
	/**
	 * Fixed in the constructor; picks the Media* or pl* native calls for the whole life of the
	 * player.
	 */
	private boolean _isDownloading = false;
	/**
	 * True only while loadUri is inside the native open call, so close() on another thread knows
	 * to abort the pending handle.
	 */
	private boolean _isPreloading = false;
	
	/**
	 * stopLoadTimer purges, cancels and nulls this timer and its task.
	 */
	private Timer _mLoadTimer = null;
	private TimerTask _mLoadTask = null;
	private int _mLoadCount = 0;
	
	/**
	 * Close sets this to null; loadUri then returns early, so an open that is queued after Close
	 * does nothing.
	 */
	private Context _mContext = null;
	/**
	 * Replaced by the P2P callbacks with the resolved play URL, which newReconnectLiveSource later
	 * reopens.
	 */
	private String _videofile = null;
	private String _tempPath = null;
	private String _subfile = null;
	
	/**
	 * close() takes only this lock so it can run, and abort a preload, while loadUri holds
	 * _lockOpenObj for the whole native open.
	 */
	private Object _lockCloseObj = new Object();
	/**
	 * Held by loadUri for the whole open; Close also takes it, so it waits for a running open to
	 * finish before it releases.
	 */
	private Object _lockOpenObj = new Object();
	
	//for auto adjust video clarity by network speed 
	private Timer _mAdjustVideoClarityTimer = null;
	/**
	 * stopAdjustVideoClarityTimer always nulls this and the timer, so every start creates a new
	 * pair; a cancelled TimerTask cannot be scheduled again.
	 */
	private TimerTask _mAdjustVideoClarityTask = null;
	/**
	 * Size of the source chosen by adjustVideoClarity; mRunnableSwitchBitrateSurfaceSize copies it
	 * into _videoWidth and _videoHeight once the native side reports a new size.
	 */
	private int _updatedVideoWidth = 0;
	private int _updatedVideoHeight = 0;
	/**
	 * setBufferingThreshhold clamps any request above this percentage down to it.
	 */
	static final int MAXBUFFERSCALEPERCENT = 20;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, so the 20 percent cap gives a 2097152 byte buffer.
	 */
	static final int MAXBUFFERSIZE = (10 * 1024 * 1024);
	//end auto change bitrate
	
	public NativePlayer(final Context context, final String videofile, String subfile, int startPos, boolean paused, boolean isDownloading, String tempPath, boolean isLiveStream) {
		super(context);
		Utility.LogD("Trace", "NativePlayer create");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer create");	
		}

		// Only the time taken to start the open thread is logged, because the open itself runs
		// asynchronously.
		long time = System.currentTimeMillis();
		
		mMyLib = Anchor3JNILib.getInstance();
		
		_isDownloading = isDownloading;
		_isLiveStream = isLiveStream;
		_paused = paused;
		
		_mContext = context;
		_videofile = videofile;
		_subfile = subfile;
		_tempPath = tempPath;
		
			// The constructor returns at once; the caller learns the outcome later through
			// onCreateSurfaceView.
			Thread thead = new Thread(new Runnable() {
				@Override
				public void run() {
					P2PPlayerPluginManager p2pManager = PluginFactory.single().getP2PPlugin();
					// When the plugin accepts the URL, this player registers as its callback and
					// loading continues in P2PPlayerReadyCallback or
					// P2PPlayerReadyCallbackWithHttpHeader.
					if (p2pManager != null && p2pManager.isP2P(_videofile) == true)
					{
						p2pManager.setPreparedCallback(NativePlayer.this);
						p2pManager.prepareP2PPlayer();
						// Observers get EVENT_MEDIA_STARTP2PPARSE so they know the P2P URL is
						// being resolved.
						Message msg = new Message();
						msg.arg1 = PlayerConst.EVENT_MEDIA_STARTP2PPARSE;
						ObserverManager.getInstance().notify("notify_playevent", null, msg);
					}
					else
					{
						// close() runs before loadUri so that loadUri does not skip the open
						// because of a leftover media_handle.
						close();
						// startPos is used only on this direct path; the P2P callbacks always open
						// from position 0.
						loadUri(context, videofile, subfile, startPos, tempPath, null);
					}
				}
			});
			thead.start();
			long timeend = System.currentTimeMillis();
		Utility.LogD("Debug", "mediaopen = "+ (timeend - time));
	}

	@Override
	public void P2PPlayerReadyCallback(String playurl) {
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer P2PPlayerReadyCallback url=" + Utility.checkNullString(playurl));	
		}
		this._videofile = playurl;
		if (_videofile != null)
		{
			close();
			loadUri(_mContext, _videofile, _subfile, 0, _tempPath, null);
		}
	}
	
	@Override
	public void P2PPlayerReadyCallbackWithHttpHeader(String playurl, Map<String, String> httpHeader) {
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer P2PPlayerReadyCallbackWithHttpHeader url=" + Utility.checkNullString(playurl));	
		}
		
		if (playurl == null || playurl.isEmpty() || playurl.startsWith("error://")) {
			Message msg = new Message();
			msg.arg1 = PlayerConst.EVENT_MEDIA_ERROR;
			msg.arg2 = 2;
			ObserverManager.getInstance().notify("notify_playevent", null, msg);
			Utility.LogD("Trace", "NativePlayer MoliP2PPlayer error URL "+playurl);
			return;
		}
		
		this._videofile = playurl;
		if (_videofile != null)
		{
			close();
			// The header map is passed on only when it has entries; otherwise loadUri gets null.
			if (httpHeader != null && httpHeader.size() > 0) {
				loadUri(_mContext, _videofile, _subfile, 0, _tempPath, httpHeader);
			}
			else {
				loadUri(_mContext, _videofile, _subfile, 0, _tempPath, null);
			}
		}
	}

	private void stopLoadTimer(){
		Utility.LogD("Trace", "NativePlayer stopLoadTimer");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer stopLoadTimer");	
		}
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
	 * Opens videofile and leaves media_handle > 0 on success. It returns silently when the context
	 * was cleared by Close, a handle is already open, a preload is pending, the URL is null or the
	 * library is missing. startPos is in milliseconds and is converted to seconds for the native
	 * call.
	 */
	private void loadUri(Context context, String videofile, String subfile, int startPos, String tempPath, Map<String, String> httpHeader){
		Utility.LogD("Trace", "NativePlayer loadUri");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer loadUri");	
		}
		
		// Close waits on this same lock, so it cannot clear _mContext or the surface in the middle
		// of an open.
		synchronized (_lockOpenObj) {
			if (_mContext == null)
				return;
			
			// Callers run close() first, so this check only stops a second open on a handle that
			// is still live.
			if (media_handle > 0)
				return;
			
			if (_isPreloading && pre_laoding_handle > 0)
				return;
			
			if (videofile == null)
				return;
			if (mMyLib == null)
				return;
			
			// Set before the native call so that close() on another thread takes the MediaAbort
			// branch instead of the media_handle branch.
			_isPreloading = true;
			
			if (_isDownloading == false) 
			{	
				// Built as CRLF-terminated "Name: value" lines for the native open.
				String headers = "";
				if (videofile != null && videofile.toLowerCase().startsWith("http://"))
				{
					String cookies = null;
					try {
						cookies = CookieManager.getInstance().getCookie(videofile);
					}
					catch(Exception e) {
					}
					
					if (cookies != null && cookies.length() > 0)
						headers += "Cookie: " + cookies + "\r\n";
				}
				
				// The native call is given empty strings, never null.
				if (subfile == null)
					subfile = "";
				if (tempPath == null)
					tempPath = "";
				if (headers == null)
					headers = "";
				
				// A map {"Referer": "x"} appends "Referer: x\r\n" after any Cookie line; HashMap
				// iteration order decides the order of several entries.
				if (httpHeader != null && httpHeader.size() > 0) {
					String httpHeaderStr = "";
					for (Map.Entry<String, String> entry : httpHeader.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						httpHeaderStr += String.format("%s: %s\r\n", key, value);
					}
					headers += httpHeaderStr; 
				}
				
				try{
					// For example, startPos 2500 ms is passed as 2.5 seconds.
					media_handle = mMyLib.MediaOpen2(videofile, startPos/1000.0, subfile, tempPath, headers, 1,mMyLib.SDKVersion);
				}
				catch( Throwable e ){
					// Only an UnsatisfiedLinkError, with a content provider present, makes it load
					// the player library and retry once; the retry is outside the try, so a second
					// failure leaves this thread. Any other Throwable leaves media_handle at 0.
					if (e instanceof java.lang.UnsatisfiedLinkError && BaseContentProvider.Default != null)
					{
						BaseContentProvider.Default.loadPlayerLibrary();
						media_handle = mMyLib.MediaOpen2(videofile, startPos/1000.0, subfile, tempPath, headers, 1,mMyLib.SDKVersion);
					}
				}
				
			} else {
				// The downloading path opens through the provider's cache manager; bUserDataEnable
				// is 0 when Utility.checkNetwork() is true and 1 otherwise. Without a provider the
				// handle stays 0.
				if (BaseContentProvider.Default != null) {
					int cacheMgr = BaseContentProvider.Default.getCacheManager();
					int bUserDataEnable  = Utility.checkNetwork()?0:1; 
					media_handle = mMyLib.plOpen(cacheMgr, videofile, startPos/1000.0, bUserDataEnable,mMyLib.SDKVersion);
				}
			}
			
			// Cleared whatever the result, so a later close() no longer aborts pre_laoding_handle.
			_isPreloading = false;
			
			if (media_handle > 0)
			{
				// Restarts the bandwidth probe for the new handle.
				checkIfNeedAdjustVideoClarity();

				
				if (_isDownloading == false)
				{				
					// The size and sample aspect are read from the same native family that opened
					// the handle.
					_videoWidth = mMyLib.MediaGetVideoWidth(media_handle);
					_videoHeight = mMyLib.MediaGetVideoHeight(media_handle);
					_videoSAR = mMyLib.MediaGetVideoSAR(media_handle);
				}
				else
				{
					_videoWidth = mMyLib.plGetVideoWidth(media_handle);
					_videoHeight = mMyLib.plGetVideoHeight(media_handle);
					_videoSAR = mMyLib.plGetSampleAspect(media_handle);
				}

				// The view is built on the UI thread with a fixed buffer size equal to the decoded
				// size; the listener adds it first and then applies the aspect ratio.
				Utility.runInUIThread(new Runnable() {
					public void run() {
						_videosurface = new VoutSurfaceView(context, NativePlayer.this);
						_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
						if (_playerEventListener != null) {
							_playerEventListener.onCreateSurfaceView(_videosurface);
							_playerEventListener.onSetVideoAspect(NativePlayer.this);
						}
					}
				});
			}
			else {
				// On failure any old surface is destroyed and the listener gets null, which is how
				// it learns the open failed.
				Utility.runInUIThread(new Runnable() {
					public void run() {
						if (_videosurface != null)
						{
							_videosurface.destory();
							_videosurface = null;
						}

						if (_playerEventListener != null)
							_playerEventListener.onCreateSurfaceView(_videosurface);
					}
				});
			}
		}
		
	}
	
	
	/**
	 * Runs only on SDK 9 and above. It records total received bytes in KB now and schedules one
	 * run after 5 seconds that averages the difference over those 5 seconds. For example, 10000 KB
	 * then 12500 KB gives (12500 - 10000) / 5 = 500 KB/s.
	 */
	private void startAdjustVideoClarityTimer()
	{
		if(Build.VERSION.SDK_INT >= 9){
			
			if (_mAdjustVideoClarityTimer == null)
				_mAdjustVideoClarityTimer = new Timer();
			
	 		double dNetSpeed = TrafficStats.getTotalRxBytes() / 1024.0;
			
			if(_mAdjustVideoClarityTask == null){
				_mAdjustVideoClarityTask = new java.util.TimerTask(){
					@Override
					public void run() {
					double dNetSpeed2 = (double) TrafficStats.getTotalRxBytes() / 1024.0;
					
					int iAvgNetSpeed = (int) ((dNetSpeed2 - dNetSpeed) / 5 ); // KB/s
					adjustVideoClarity(iAvgNetSpeed);							
					}
				};
			}
			
			if(_mAdjustVideoClarityTimer != null && _mAdjustVideoClarityTask !=null)
				_mAdjustVideoClarityTimer.schedule(_mAdjustVideoClarityTask, 5 * 1000);
		}
	}
	
	/**
	 * Also removes any pending surface-size poll, so an old switch cannot resize a surface after
	 * close or reopen.
	 */
	private void stopAdjustVideoClarityTimer()
	{	
		if(mHandlerSwitchBitrateSurfaceSize != null)
			mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);
			
		if (_mAdjustVideoClarityTimer != null) {
			_mAdjustVideoClarityTimer.purge();
			_mAdjustVideoClarityTimer.cancel();
		}
		
		_mAdjustVideoClarityTimer = null;
		
		if (_mAdjustVideoClarityTask != null)
			_mAdjustVideoClarityTask.cancel();
		_mAdjustVideoClarityTask = null;
	}
	
	private void checkIfNeedAdjustVideoClarity()
	{

		stopAdjustVideoClarityTimer();
		
		startAdjustVideoClarityTimer();
	}
	
	/**
	 * Returns the raw JSON bytes describing the video sources, or null when no handle is open.
	 */
	private byte[] GetVideoSourcesBitrate()
	{
		if(mMyLib != null && media_handle > 0)
		{
			return mMyLib.GetVideoSourcesBitrate(media_handle);
		}
		
		return null;
	}
	
	/**
	 * One video source: the track index used by SetVideoTrack, the bitrate in bits per second and
	 * the pixel size, all parsed from JSON strings.
	 */
	private class bitrateInfo
	{
		int iIndex;
		int iBitRate;
		int iMediaHeight;
		int iMediaWidth;
	}
	
	private void SetVideoTrack(int index)
	{
		if(mMyLib != null && media_handle > 0)
		{
			mMyLib.SetVideoTrack(media_handle, index);
		}
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs this player, so construction
	 * needs a thread with a Looper, and the poll runs on that thread.
	 */
	private final Handler mHandlerSwitchBitrateSurfaceSize = new Handler();
	/**
	 * Polls every 100 ms after a track switch until the native size changes, then applies the
	 * chosen source's size to the surface on the UI thread and stops polling.
	 */
	private final Runnable mRunnableSwitchBitrateSurfaceSize = new Runnable() {
		public void run() {
		    if (mMyLib == null)
		    	return;
		    
            int width = mMyLib.MediaGetVideoWidth(media_handle);
            int height = mMyLib.MediaGetVideoHeight(media_handle);
            
            Utility.LogD("NativePlayerbr", "current Width: "+width+" Height: "+height);
            Utility.LogD("NativePlayerbr", "update Width: "+_updatedVideoWidth+" Height: "+_updatedVideoHeight);
            
            // Both width and height must differ from the current size; otherwise the poll is
            // posted again after 100 ms.
            if (width > 0 && height > 0 && (_videoWidth != width && height != _videoHeight))
            {
        		Utility.runInUIThread(new Runnable() {
        			@Override
        			public void run() {
        				// Applies the size stored by adjustVideoClarity, not the size just read;
        				// for example, going from 1280x720 to 640x360 sets the fixed size to
        				// 640x360.
        				if (_updatedVideoWidth > 0 && _updatedVideoHeight > 0 && _updatedVideoWidth != _videoWidth && _updatedVideoHeight != _videoHeight && _videosurface != null)
        				{
        					_videoWidth = _updatedVideoWidth;
        					_videoHeight = _updatedVideoHeight;
        					_videosurface.holder.setFixedSize(_videoWidth, _videoHeight);
        					if (_playerEventListener != null)
        						_playerEventListener.onSetVideoAspect(NativePlayer.this);
        				}
        				
        				// Ends the poll loop once the size has been handled.
        				mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);
        			}
        		});
            }
            else
            {
            	mHandlerSwitchBitrateSurfaceSize.postDelayed(mRunnableSwitchBitrateSurfaceSize, 100);
            }
		} 	
    };
    
	/**
	 * Parses {"videoinfos":[{"index","bitrate","w","h"}]} into a map keyed by index, where a
	 * duplicate index overwrites the earlier entry. It picks the highest bitrate whose rate in
	 * KB/s times 1.5 is below the measured speed, then switches the track and starts the size
	 * poll.
	 */
	private void adjustVideoClarity(int iNetSpeed)
	{
		String strSourceBitRate = null;
		byte[] b = GetVideoSourcesBitrate();
		if(b != null)
		{
			try {
				// On OutOfMemoryError the string stays null. The exception that parsing then
				// throws is swallowed below, which leaves the map empty.
				strSourceBitRate = new String(b, 0, b.length);
			}
			catch (OutOfMemoryError e) {
				System.gc();
			}
		}
		
		JSONObject jsonObj = null;		
		HashMap<Integer, bitrateInfo> brMap = new HashMap<Integer, bitrateInfo>();
			
		try {
			jsonObj = (JSONObject) Utility.parseJSONObject(strSourceBitRate);
			
			if(jsonObj.has("videoinfos")){
				JSONArray brArray = jsonObj.getJSONArray("videoinfos");
				
				int brLength = brArray.length();
                bitrateInfo bi;
                for (int i=0 ; i < brLength; i++) {
                	bi = new bitrateInfo();
                	
                	JSONObject aBR = (JSONObject)(brArray.get(i));
                    
                	if (aBR.has("index"))
                		bi.iIndex = Integer.valueOf(aBR.getString("index"));
                    if (aBR.has("bitrate"))
                    	bi.iBitRate = Integer.valueOf(aBR.getString("bitrate"));
                    if (aBR.has("h"))
                    	bi.iMediaHeight = Integer.valueOf(aBR.getString("h"));
                    if (aBR.has("w"))
                    	bi.iMediaWidth = Integer.valueOf(aBR.getString("w"));
                    
                    brMap.put(bi.iIndex, bi);
                }
			}
			
		} catch (Exception e) {
		}
		
		// An empty map goes on, but the loop finds nothing, index stays -1 and no switch happens.
		if(brMap.size() == 1)
			return; //if only one video source then no need to change bitrate
		
		// sort by bitrate, highest first
        List<Map.Entry<Integer, bitrateInfo>> infoIds =
                new ArrayList<Map.Entry<Integer, bitrateInfo>>(brMap.entrySet());
        // Sorts by descending bitrate, so the first entry that passes is the best one the speed
        // allows.
        Collections.sort(infoIds, new Comparator<Map.Entry<Integer, bitrateInfo>>() {
            public int compare(Map.Entry<Integer, bitrateInfo> o1, Map.Entry<Integer, bitrateInfo> o2) {
            	bitrateInfo b1 = o1.getValue();
            	bitrateInfo b2 = o2.getValue();
                return (b2.iBitRate - b1.iBitRate);
            }
        });
        
        // Example: 2000000 bps is 2000000 / 8 / 1024 = 244.1 KB/s, times 1.5 is 366.2, so a speed
        // of 400 KB/s picks it. When no entry passes, nothing is changed, not even the lowest
        // bitrate.
        double dWifiAdBuffer = 1.5;
        int iCurrentNetSpeed = iNetSpeed;
        
        int index = -1;
        for(int i = 0; i < infoIds.size(); i++) {
        	bitrateInfo ibr = infoIds.get(i).getValue();
        	if(iCurrentNetSpeed > ( ( ( (double)ibr.iBitRate/ (double)8) / (double)1024)) * dWifiAdBuffer)
        	{
        		index = infoIds.get(i).getKey();
        		_updatedVideoWidth = ibr.iMediaWidth;
        		_updatedVideoHeight = ibr.iMediaHeight;
                
        		break;
        	}
        }
        
        if(index >= 0)
        {
        	SetVideoTrack(index);
        	
            Utility.LogD("NativePlayerbr", "adjustVideoClarity SetVideoTrack index :" + index);
            
            // Any earlier poll is removed before posting, so only one poll loop runs.
            mHandlerSwitchBitrateSurfaceSize.removeCallbacks(mRunnableSwitchBitrateSurfaceSize);
            mHandlerSwitchBitrateSurfaceSize.postDelayed(mRunnableSwitchBitrateSurfaceSize, 100);
        }
        
		return;
	}
	

	@Override
	public void Play() {
		super.Play();
		Utility.LogD("Trace", "NativePlayer Play");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer Play");	
		}
		
			if (mMyLib != null) {

				Utility.LogD("NativePlayer","--- player play");
				if (media_handle > 0) {
					if (_isDownloading == false) {
						mMyLib.MediaSetStepMode(media_handle, 0);
						mMyLib.MediaPlay(media_handle);
					} else
					{
						mMyLib.plPlay(media_handle);

					} 
				}

				// Resumes the library's audio track as well; an IllegalStateException from a track
				// in the wrong state is ignored.
				if (mMyLib.mAudioTrack != null) {	
					try {
						mMyLib.mAudioTrack.play();
					} catch (IllegalStateException e) {
					}
				}

				// Honors the constructor's paused request on the first Play. It pauses right away,
				// tells the listener and clears _paused, so later Play calls resume normally.
				if (_paused == true) {
					Pause();
					if (_playerEventListener != null)
						_playerEventListener.onPlayerPause();
					
					_paused = false;
					_media_paused = true;
				} else {
					// After an earlier Pause the native play is issued again and the flag is
					// cleared.
					if (_media_paused == true) {
						_media_paused = false;
						if (media_handle > 0 && mMyLib != null) {
							if (_isDownloading == false) {
								mMyLib.MediaSetStepMode(media_handle, 0);
								mMyLib.MediaPlay(media_handle);
							} else{
								mMyLib.plPlay(media_handle);
							}
						}
					}
				}
			}
		
			_mediaPlayerState = 2;
	}

	
	@Override
	public void Pause() {
		super.Pause();
		Utility.LogD("Trace", "NativePlayer Pause");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer Pause");	
		}
		
		
			if (mMyLib != null) {
				if (media_handle > 0) {
					if (_isDownloading == false) {
						mMyLib.MediaPause(media_handle);
						mMyLib.MediaSetStepMode(media_handle, 1);
					} else
					{
						mMyLib.plPause(media_handle);
					} 
				}

				if (mMyLib.mAudioTrack != null) {
					try {
						mMyLib.mAudioTrack.pause();
					} catch (Exception e) {
					}
				}
			}

			_media_paused = true;
			_mediaPlayerState = 3;
	}
	
	@Override
	public void SetPreloadingHandle(int handle) {
		pre_laoding_handle = handle;
	}
	
	/**
	 * Releases the open handle, or aborts a pending preload, and the audio track. It holds only
	 * _lockCloseObj, so it can run while loadUri is blocked in the native open.
	 */
	private void close() {
		Utility.LogD("Trace", "NativePlayer close");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer close");	
		}
		synchronized (_lockCloseObj) {
			
			stopAdjustVideoClarityTimer();
			
			if (mMyLib != null) {
				if (media_handle > 0){
					if (_isDownloading == false){
						mMyLib.MediaClose(media_handle);
					} else
					{
						Utility.LogD("Debug", "plClose start");
						mMyLib.plClose(media_handle);
						Utility.LogD("Debug", "plClose end");
					} 
					// Zeroing the handle makes every later control call a no-op until a new open
					// succeeds.
					media_handle = 0;
					Utility.LogD("NativePlayer", "--- player close");	
				}
				else if (pre_laoding_handle > 0 && _isPreloading) {
					//when closing during preloading, abort the pre loading  
					//open will use _lockOpenObj，here just use _lockCloseObj
					if (_isDownloading == false){
						// Only the streaming path has an abort; in downloading mode the pending
						// handle is just forgotten.
						mMyLib.MediaAbort(pre_laoding_handle);
					}
					
					pre_laoding_handle = 0;
					Utility.LogD("NativePlayer", "--- player close");	
				}		
				
				if (mMyLib.mAudioTrack != null) {
					try {
						mMyLib.mAudioTrack.stop();
						mMyLib.mAudioTrack.flush();
						mMyLib.mAudioTrack.release();
					} catch (IllegalStateException e) {
					}
					// Dropped from the library so Play, Pause and close skip the audio track until
					// it is set again.
					mMyLib.mAudioTrack = null;
				}
			}
		}
	}
	
	@Override
	public void Close() {
		super.Close();
		Utility.LogD("Trace", "NativePlayer Close");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer Close");	
		}
		
		Message msg = new Message();
		msg.arg1 = PlayerConst.EVENT_MEDIA_STOP;
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
		close();
		synchronized (_lockOpenObj) {
			close();
			_mediaPlayerState = 0;
			
			if (_videosurface != null) {
				_videosurface.destory();
				_videosurface = null;
			}
			
			_mContext = null;
		}
	}
	
	@Override
	public int GetPos() {// real media pos by native
		if (mMyLib != null && media_handle > 0)
		{
			if (_isDownloading == false)
				return (int)(mMyLib.MediaGetPos(media_handle)*1000);
			else
				return (int)(mMyLib.plGetPos(media_handle)*1000);
		}
		
		return 0;
	}

	@Override
	public int GetDuration() {// ms
		if (mMyLib != null && media_handle > 0)
		{
			if (_isDownloading == false)
				return (int)(mMyLib.MediaGetDuration(media_handle)*1000);
			else
				return (int)(mMyLib.plGetDuration(media_handle)*1000);
		}
		
		return 0;
	}

	@Override
	public void Seek(int pos) {
			if (mMyLib != null && media_handle > 0) {
				if (_isDownloading == false) {
					if (!_isLiveStream) {
						int duration = (int)(mMyLib.MediaGetDuration(media_handle) * 1000);
						int currposition = (int)(mMyLib.MediaGetPos(media_handle) * 1000);
						if(duration > 0 && currposition>5 && pos > currposition && pos > duration - 5) {
							pos = duration - 10 * 1000;
						}
					}
					mMyLib.MediaSeek(media_handle, pos/1000.0);
				} else
					mMyLib.plSeek(media_handle, pos/1000.0);
			}
	}

	@Override
	public int GetPlayerType() {
		return 2;
	}

	@Override
	public void OnSurfaceChange(SurfaceHolder holder, int width, int height) {
		Utility.LogD("Trace", "NativePlayer OnSurfaceChange");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer OnSurfaceChange");	
		}
		if (mMyLib != null && media_handle > 0) {
			if (_isDownloading == false) {
				if (holder != null)
					mMyLib.SetSurface(media_handle, holder.getSurface(), width, height);
				else
					mMyLib.SetSurface(media_handle, null, 0, 0);
			} else
				if (holder != null)
					mMyLib.plSetSurface(media_handle, holder.getSurface());
				else
					mMyLib.plSetSurface(media_handle, null);
		}
	}

	@Override
	public int Capture() {
		// Returns 0 without a handle; the Capture* methods below act only on a capture_info above
		// 0.
		if (mMyLib != null && media_handle > 0) {
			if (_isDownloading == false)
				return mMyLib.MediaCapture(media_handle);
			else
				return mMyLib.plCapture(media_handle);
		}
		
		return 0;
	}

	@Override
	public byte[] CaptureBits(int capture_info) {
		if (mMyLib != null && capture_info > 0) {
			return mMyLib.CaptureBits(capture_info);
		}
		
		return null;
	}

	@Override
	public int CaptureWidth(int capture_info) {
		if (mMyLib != null && capture_info > 0){
			return mMyLib.CaptureWidth(capture_info);
		}
		
		return 0;
	}

	@Override
	public int CaptureHeight(int capture_info) {
		if (mMyLib != null && capture_info > 0) {
			return mMyLib.CaptureHeight(capture_info);
		}
		
		return 0;
	}

	@Override
	public double CaptureSAR(int capture_info) {
		if(mMyLib != null && capture_info > 0) {
			return mMyLib.CaptureSAR(capture_info);
		}
		// With no library or capture, the aspect ratio defaults to 1.0.
		return 1.0;
	}
	
	@Override
	public void CaptureClose(int capture_info) {
		if (mMyLib != null && capture_info > 0) {
			if (_isDownloading == false)
				mMyLib.CaptureClose(capture_info);
			else
				mMyLib.CaptureClose(capture_info);
		}
	}

	
	@Override
	public int GetPlayerState() {
		return _mediaPlayerState;
	}

	@Override
	public float GetRate() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			return mMyLib.MediaGetRate(media_handle);
		}
		
		return 1.0f;
	}
	
	@Override
	public void SetRate(float rate) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			mMyLib.MediaSetRate(media_handle, rate);
		}
	}

	@Override
	public int GetAudioTrack() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			return mMyLib.GetAudioTrack(media_handle);
		}
		
		return 0;
	}
	
	@Override
	public byte[] GetAudioTracks() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			return mMyLib.GetAudioTracks(media_handle);
		}
		
		return null;
	}
	
	@Override
	public void SetAudioTrack(int index) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			mMyLib.SetAudioTrack(media_handle, index);
		}
	}
	
	@Override
	public byte[] GetSubtitleTracks() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			return mMyLib.GetSubtitleTracks(media_handle);
		}
		
		return null;
	}

	@Override
	public int GetSubtitleTrack() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			return mMyLib.GetSubtitleTrack(media_handle);
		}
		
		return 0;
	}
	
	@Override
	public void SetSubtitleTrack(int index) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			mMyLib.SetSubtitleTrack(media_handle, index);
		}
	}

	@Override
	public void setNetwork(boolean available) {
		// Only the downloading path is told: available sends 0 and unavailable sends 1.
		if (mMyLib != null && media_handle > 0 && _isDownloading == true) {
			mMyLib.plSetNetworkRestrict(media_handle, available?0:1);
		}
	}
	
	@Override
	public void setSeekMode(boolean enable) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			Utility.LogD("Debug", "setStepMode: " + String.valueOf(enable));
			mMyLib.MediaSetSeekMode(media_handle, enable?1:0);
		}
	}
	@Override
	public void SeekPreview(boolean isFlag, int pos) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			Utility.LogD("Debug", "SeekPreview: " + String.valueOf(isFlag));
			mMyLib.MediaSeekPreview(media_handle, isFlag?1:0, pos/1000.0);
		}
	}
	@Override
	public void setStepMode(boolean enable) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			Utility.LogD("Debug", "setStepMode: " + String.valueOf(enable));
			mMyLib.MediaSetStepMode(media_handle, enable?1:0);
		}
	}
	
	@Override
	public void Step(boolean backward) {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			Utility.LogD("Debug", "Step: " + String.valueOf(backward));
			// backward is sent as 1 and forward as 0.
			mMyLib.MediaStep(media_handle, backward?1:0);
		}
	}
	
	@Override
	public boolean isMusic() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			// A stream with no video track counts as music; downloading mode always reports false.
			return (mMyLib.MediaHasVideo(media_handle) == 0) ? true : false;
		}
		
		return false;
	}

	@Override
	public String getMInfo() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			// The native bytes are turned into a String by Utility.bytesToString.
			byte[] ret = mMyLib.getMInfo(media_handle);
			return Utility.bytesToString(ret);
		}
		
		return null;
	}

	@Override
	public String getMState() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			byte[] ret = mMyLib.getMState(media_handle);
			return Utility.bytesToString(ret);
		}
		
		return null;
	}

	@Override
	public void setBufferingThreshhold(int percent) {
		if (percent > 0 && percent <= 100) {
			if (percent > MAXBUFFERSCALEPERCENT)
				percent = MAXBUFFERSCALEPERCENT;
			
			if (mMyLib != null && media_handle > 0) {
				mMyLib.setBufferSize(media_handle, (percent * MAXBUFFERSIZE)/100);
			}
		}
	}

	@Override
	public String getMFormat() {
		if (mMyLib != null && media_handle > 0 && _isDownloading == false) {
			byte[] ret = mMyLib.getMFormat(media_handle);
			return Utility.bytesToString(ret);
		}
		
		return null;
	}
	
	@Override
	public void newReconnectLiveSource() {
		Utility.LogD("Trace", "NativePlayer newReconnectLiveSource");
		if(Utility.DEBUG){
			ObserverManager.getInstance().notify("notify_playerlog", null,
				"NativePlayer newReconnectLiveSource");	
		}
		if (mMyLib != null) {

			Thread thead = new Thread(new Runnable() {
				@Override
				public void run() {
					int pos = GetPos();
					close();
					loadUri(_mContext, _videofile, _subfile, pos > 0 ? pos : 0, _tempPath, null);				
				}
			});
			thead.start();
		}
	}
}
