/*
 * Plays a video as a series of segment files, one SegmentItemPlayer at a time. The constructor
 * opens a native session from Anchor3JNILib on the source. Each EVENT_ADDVIDEO_ITME message
 * fetches one segment by index, and the first segment creates the playing item, hands its view to
 * the listener and starts a timer that fires once a second. When the current segment is within ten
 * seconds of its end, the timer asks the handler to preload the next one. On completion the
 * handler swaps the preloaded item in, and finished durations are summed so positions stay global.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SegmentPlayer extends BasePlayer {
	/**
	 * Most recently built instance; item players reach their owner through getInstance.
	 */
	private static SegmentPlayer mInstance 		= null;
	/**
	 * Message codes for mSegmentPlayerHander; for EVENT_ADDVIDEO_ITME and EVENT_LOADNEXT_ITEM,
	 * arg1 carries the segment index.
	 */
	public static final int EVENT_ADDVIDEO_ITME = 0; 
	public static final int EVENT_PLAYNEXT_ITEM = 1001;
	public static final int EVENT_LOADNEXT_ITEM = 1002;
	public static final int EVENT_VIDEOSIZE_CHANGED = 1003;
	
	private Timer m_progressTimer;
	private TimerTask m_progressTask;
	private Anchor3JNILib mMyLib;
	/**
	 * Index in mSegmentItems of the segment that is playing now.
	 */
	private int m_playingpos;
	/**
	 * Native session handle; every Trs call first checks that it is above 0.
	 */
	private int mhandle = 0;
    String _subfilename 				= "";
    private boolean _paused				= false;
    public	SegmentItemPlayer  _itemPlayerPlaying = null;
    /**
     * Preloaded next segment; it is non-null only between a load message and the swap in
     * EVENT_PLAYNEXT_ITEM.
     */
    private	SegmentItemPlayer  _itemPlayerLoading = null;
	private ArrayList<VodList> mSegmentItems = null;
	/**
	 * Sum in ms of the durations of finished segments; it converts between global and
	 * segment-local positions.
	 */
	private int mPlayedPostion = 0;
	private int duration = 0;
	private boolean mRequesttoPlay = false;
	private Context mContext;;
	private LinearLayout mVodlay;
	public SurfaceView mSurfaceView;
	
	public SegmentPlayer(Context context,String videoFile,
			String subfilename,int position,boolean paused)
	{
		super(context);
		mContext = context;
		mInstance = this;
		mMyLib = Anchor3JNILib.getInstance();
		_videoSAR = 1.0;
		_paused = paused;
		_subfilename = subfilename;
		// Directory part including the trailing slash: /a/b/v gives /a/b/, and a path with no
		// slash gives an empty string.
		String dir = videoFile.substring(0, videoFile.lastIndexOf("/") + 1);
		if (mMyLib != null)
			mhandle = mMyLib.TrsOpen(videoFile,
					dir,0.0f,30.0f,mMyLib.SDKVersion);
		mSegmentItems = new ArrayList<VodList>();
	}
	public static SegmentPlayer getInstance()
	{
		return mInstance;
	}
	/**
	 * Only the first added item starts playback and the timer; later items are just queued for
	 * preloading. If the first url is empty, no item player or view is created.
	 */
	private void addVideoItem(final VodList vodList)
	{
		mSegmentItems.add(vodList);
		if (mSegmentItems.size() == 1)
		{
			m_playingpos = 0;
			VodList weblive = mSegmentItems.get(m_playingpos);
			if (weblive != null && !Utility.stringIsEmpty(weblive.url)) {
				_itemPlayerPlaying = new SegmentItemPlayer(weblive.url,mContext);
			}
			mSurfaceView = _itemPlayerPlaying != null ? _itemPlayerPlaying.mSurfaceView : null;
			if (_playerEventListener != null)
				_playerEventListener.onCreateSurfaceView(mSurfaceView);
			super.Play();
			if (_itemPlayerPlaying != null) {
				if (!_paused)
					_itemPlayerPlaying.Play();
				else
					_itemPlayerPlaying.Pause();
			}
			mRequesttoPlay = true;
			m_progressTimer = new Timer();
			// Runs on the Timer thread, so it only checks state and posts a message; the item
			// player itself is built on the handler's thread.
			m_progressTask  = new TimerTask()
			{
				@Override  
	            public void run() {  
	                if (_itemPlayerPlaying != null)
	                {
	                	if (_itemPlayerPlaying.GetDuration() > 0)
	                	{
	                		// Whole seconds: position 51200 with duration 60000 gives 51 + 10 >
	                		// 60, so preloading begins.
	                		int cursecond = _itemPlayerPlaying.GetPos() / 1000;
	                		int toalsecond = _itemPlayerPlaying.GetDuration() / 1000;
	                		// 当前分段剩余不足10秒时预加载下一段
		                	if (cursecond + 10 > toalsecond &&  
		                				_itemPlayerLoading == null &&
		                				mSegmentItems.size() > 1)
		                	{
		                		// Nothing is posted while the last segment plays.
		                		int i_next = m_playingpos + 1;
		                		if (i_next < mSegmentItems.size()) 
		                		{
		                			Message msg = new Message();
		                			msg.what = EVENT_LOADNEXT_ITEM;
		                			msg.arg1 = i_next;
		                			mSegmentPlayerHander.sendMessage(msg);
		                		}
		                	}
	                	}
	                }
			  }  
			};
			m_progressTimer.schedule(m_progressTask, 1000, 1000);
		}
	}
	
	/**
	 * Created with no explicit Looper, so messages run on the thread that built this player.
	 */
	Handler mSegmentPlayerHander = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case EVENT_ADDVIDEO_ITME:
			{
				// The native call fills this empty VodList with the segment at index arg1.
				VodList item = new VodList();
				if (mMyLib != null)
				{
					mMyLib.TrsGetItemByIndex(mhandle,msg.arg1,item);
					addVideoItem(item);
				}
			}
			break;
			case EVENT_LOADNEXT_ITEM:
			{
				int i_next = msg.arg1;
				if (mSegmentItems != null && i_next < mSegmentItems.size()) 
				{
					VodList weblive = mSegmentItems.get(i_next);
					if (weblive != null && !Utility.stringIsEmpty(weblive.url)) {
						_itemPlayerLoading = new SegmentItemPlayer(weblive.url,mContext);
					}
				}
			}
			break;
			case EVENT_PLAYNEXT_ITEM:
			{
				// Reaching the last segment broadcasts media end. The rest still runs: the
				// finished item is closed, no next segment exists, and nothing replaces it.
				if (m_playingpos == mSegmentItems.size() - 1)
				{
					Message playInstanceMsg = new Message();
					playInstanceMsg.arg1 = PlayerConst.EVENT_MEDIA_END;
					ObserverManager.getInstance().notify(
							"notify_playevent", null, playInstanceMsg);
				}
				if (_itemPlayerPlaying != null) {
					// The finished segment's length joins the offset before its player is
					// released: segments of 60000 and 45000 ms put the third segment's local 0 at
					// global 105000.
					mPlayedPostion += _itemPlayerPlaying.GetDuration();
					_itemPlayerPlaying.Close();
					_itemPlayerPlaying = null;
				}
				// A next segment that is queued but not preloaded yet is loaded now. If none is
				// queued, nothing is switched and m_playingpos stays.
				if (_itemPlayerLoading == null)
					handleMessage(obtainMessage(EVENT_LOADNEXT_ITEM, m_playingpos + 1, 0));
				// Swaps the preloaded item in, hands its view to the listener, and advances the
				// index only when a swap happened.
				if (_itemPlayerLoading != null)	{
					mSurfaceView = _itemPlayerLoading.mSurfaceView;
					if (_playerEventListener != null)
						_playerEventListener.onCreateSurfaceView(mSurfaceView);
					_itemPlayerPlaying = _itemPlayerLoading;
					_itemPlayerPlaying.Play();
					_itemPlayerLoading = null;
					m_playingpos++;
				}
			}
			break;
			
			case EVENT_VIDEOSIZE_CHANGED:
			{
				// Stores the size in the base player fields so the listener can recompute the
				// aspect.
				_videoWidth = msg.arg1;
				_videoHeight = msg.arg2;
				if (_playerEventListener != null && mInstance != null) {
					_playerEventListener.onSetVideoAspect(mInstance);
				}
			}
			break;
			default:
			break;
			}
		}
	};
	
	@Override
	public int GetPlayerType() {
		return 0;
	}
	
	@Override
	public boolean isMusic()
	{
		return false;
	}

	@Override
	public String getMInfo()
	{
		return null;
	}

	@Override
	public void Play()
	{
		// The native session is started on every call. The item player is driven only after the
		// first segment exists, and the constructor's paused flag decides between play and pause.
		if (mhandle > 0 && mMyLib != null)
			mMyLib.TrsStart(mhandle);
		if (mRequesttoPlay && _itemPlayerPlaying != null) {
			if (!_paused)
				_itemPlayerPlaying.Play();
			else
				_itemPlayerPlaying.Pause();
		}
	}
	
	@Override
	public void Pause()
	{
		if (mhandle > 0 && mMyLib != null)
			mMyLib.TrsPause(mhandle);
		if (_itemPlayerPlaying != null)
			_itemPlayerPlaying.Pause();	
	}
	
	@Override
	public void Close()
	{
		// The native session is stopped before it is closed; the timer and its task are cancelled
		// so no further preload messages are posted.
		super.Close();
		
		if (mhandle > 0 && mMyLib != null)
			mMyLib.TrsStop(mhandle);
		if (mhandle > 0 && mMyLib != null)
		    mMyLib.TrsClose(mhandle);
		if (_itemPlayerPlaying != null)
			_itemPlayerPlaying.Close();
		if (m_progressTimer != null) {
			m_progressTimer.cancel();
	        m_progressTimer.purge();
			m_progressTimer = null;
			m_progressTask.cancel();
			m_progressTask = null;
		}
		// 删除已下载的分段文件
		for (int i = 0; i < mSegmentItems.size();i++)
		{				
			VodList next = mSegmentItems.get(i);
			// Each segment url is treated as a local path, and a missing file is skipped.
			if (!Utility.stringIsEmpty(next.url))
			{
				File file = new File(next.url);
				if (file.exists())
					file.delete();
			}
		}
	}
	
	@Override
	public void Seek(int pos)
	{
		// The native session gets the global position, while the item gets it minus the finished
		// durations: seeking to 110000 when the third segment starts at 105000 seeks it to 5000.
		// The playing item is not changed here.
		if (mhandle > 0 && mMyLib != null)
			mMyLib.TrsSeek(mhandle,pos);
		if (_itemPlayerPlaying != null)
			_itemPlayerPlaying.Seek(pos - mPlayedPostion);
	}
	
	@Override
	public int GetPos()
	{
		// Global position is the finished offset plus the local position of the current item, or
		// the offset alone when no item exists.
		int playpos = 0;
		if (_itemPlayerPlaying != null)
			playpos = _itemPlayerPlaying.GetPos();
		return mPlayedPostion + playpos;
	}
	
	@Override
	public int GetDuration()
	{
		// The native value is scaled by 1000 and truncated, so 125.4 gives 125400; without a
		// handle the last stored value is returned.
		if (mhandle > 0 && mMyLib != null)
		    this.duration = (int) (mMyLib.TrsGetDuration(mhandle) * 1000.0);
		return duration;
	}
	
	@Override
	public int GetPlayerState()
	{
		return 0;
	}
	@Override
	public String getMState()
	{
		return null;
	}
}
