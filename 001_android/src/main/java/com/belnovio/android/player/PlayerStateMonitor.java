/*
 * Watches one playback session and decides when to request a source switch or to warn about low
 * network speed, posting each decision as a Message under NOTIFY_PLAYEVENT. start() resets the
 * session and schedules a TimerTask that runs once a second. On each run the task samples this
 * process's network speed, updates a running average, and moves a switch score up or down
 * according to the current phase: P2P loading, loading, buffering or playing. When the score
 * reaches zero, the task posts the matching event. Callers change the phase through
 * startP2PLoading, endP2PLoading, startLoading, endLoading, bufferingChanged and onSeek, and
 * stop() cancels the timer; the caller's thread and the timer thread both read and write the same
 * fields.
 */
package com.belnovio.android.player;

import android.os.Message;

import com.belnovio.android.util.NetSpeedMonitor;
import com.belnovio.android.util.ObserverManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerStateMonitor {
    /**
     * startBuffering warns about low speed when this many buffering starts happen within two
     * minutes; that window is written inline there as 2 * 60 * 1000 ms.
     */
    public static final int MEDIA_BUFFERING_MAX_TIMES = 4;
    public static final int MEDIA_BUFFERING_MAX_TIMES_DURATION = 2; // minutes
    public static final int MEDIA_BUFFERING_MAX_RECONNECT_COUNT = 12;
    
    /**
     * After a seek, the seek flag is cleared once the player has spent more than this many timer
     * ticks in the playing phase, which is about 60 seconds.
     */
    public static final int MEDIA_SEEK_BUFFERING_TIMELEN = 60;
    public static final int MEDIA_SEEK_BUFFERING_TIMES = 2;
    
    /**
     * Phase codes stored in _playingState; both calcSwitchScore and the timer task choose their
     * branch from this value.
     */
    public static final int MEDIA_PLAYSTATE_P2PLOADING = 0;
    public static final int MEDIA_PLAYSTATE_LAODING = 1;
    public static final int MEDIA_PLAYSTATE_BUFFERING = 2;
    public static final int MEDIA_PLAYSTATE_PLAYING = 3;
    
    public static final int MEDIA_SWITCH_RESOLUTION = 0;
    public static final int MEDIA_SWITCH_SMOOTH = 1;
    
    private boolean _bInit = false;
    private long _lStartPlay = 0;
    private boolean _bIsBuffering = false;
    private long _lStartBuffering = 0;
    
    /**
     * One sample is recorded for each bufferingChanged call while buffering. It holds the
     * milliseconds since buffering started, the percent reported, and the speed measured at the
     * last tick.
     */
    public class BufferingState{
    	public BufferingState(long timestamp, int percent, double speed){
    		_timestamp = timestamp;
    		_percent = percent;
    		_speed = speed;
    	}
    	public long _timestamp;
    	public int _percent;
    	public double _speed;
    }
    /**
     * _mLastUsingBufferingIndex points to the last sample that calcSwitchScore credited, with -1
     * meaning none yet. Because of this, each tick credits only the progress made since the
     * previous credited sample.
     */
    private ArrayList<BufferingState> _mBufferingPercent = new ArrayList<BufferingState>();
    private int _mLastUsingBufferingIndex = -1;
    private int _mBufferingCount = 0;
    /**
     * onSeek sets this flag to 1. While it is set, the buffering penalty is halved and the
     * repeated-buffering warning is suppressed, until the player has been in the playing phase for
     * more than 60 ticks.
     */
    private int _mBufferingAfterSeek = 0;
    private int _mPlayingAfterSeek = 0;
    /**
     * Start times of recent buffering. Once the list holds four entries, each new start drops the
     * oldest one, except while a seek is recent.
     */
    private ArrayList<Long> mBufferingTimeList = new ArrayList<Long>();
    
    private Timer _mTimer = null;
    private TimerTask _mTimerTask = null;
    private int _timeCount = 0;
    /**
     * Callers set this flag, and the timer thread clears it and zeroes _timeCount on its next
     * tick, so the count is only ever reset on the timer thread.
     */
    private boolean _timeReset = false;
    private int _playingState = 0;
    private int _switchSourceOption = MEDIA_SWITCH_SMOOTH; // 0 - resolution, 1 - smooth
    /**
     * Timeouts are in milliseconds. They are turned into seconds of score because the score falls
     * by about one per tick.
     */
    private long _loadingTimeout = 3000;
    private boolean _p2pLoadingSwitchEnabled = true; 
    private boolean _loadingSwitchEnabled = true;
    /**
     * Number of ticks that must pass before another buffering switch may be posted.
     */
    private int _bufferingSwitchSilentTick = 0; 
    private long _bufferingTimeout = 5000;
    private long _p2pLoadingTimeout = 3000;
    private int _netspeedCount = 0;
    private double _netspeedTotal = 0;
    private double _netspeedAvg = 0;
    private double _currentSpeed = 0;
    private NetSpeedMonitor _netSpeedMonitor = new NetSpeedMonitor();
    /**
     * _mSwitchScore works as a budget: it is lowered every tick while loading or buffering, and a
     * switch is considered once it drops to zero or below.
     */
    private double _mSwitchWeight = 0;
    private double _mSwitchScore = 3;
    /**
     * Switch events are posted only when there is more than one source.
     */
    private int _mSourceCount = 1;
    private boolean _isLiveStream = true;
    
    /**
     * Countdown for postLowNetSpeed: after each post, the next 60 calls are skipped, so the 61st
     * call posts again.
     */
    private int _low_netspeed_posttimes = 0;
    
    public PlayerStateMonitor(){
    	_bInit = true;
    	_isLiveStream = true;
    }
    
    public void setSwitchSourceOption(int opt){
    	_switchSourceOption = opt;
    }
    
    public void setParseTimeout(long timeout) {
    	if (timeout > 0){
    		_p2pLoadingTimeout = timeout;
    	}
    }
    
    public void setLoadingTimeout(long timeout) {
    	if (timeout > 0){
    		_loadingTimeout = timeout;
    		// Resets the score right away as well; for example, 3000 ms gives a score of 5.0.
    		_mSwitchScore = _loadingTimeout / 1000.0 + 2.0;
    	}
    }
    
    public void setBufferingTimeout(long timeout) {
    	if (timeout > 0){
    		_bufferingTimeout = timeout;
    	}
    }
    
    public void setSourceCount(int iCount){
    	if (iCount > 0){
    		_mSourceCount = iCount;
    	}
    }
    
    public void setSwitchWeight(int weight) {
    	// Works out to 2^(weight/3); for example, a weight of 3 gives 8, and its cube root is 2.0.
    	double db_weight = Math.pow(2, weight);
    	db_weight = Math.cbrt(db_weight);
    	_mSwitchWeight = db_weight;
 	}
    
    public void setMedisStreamType(boolean livestream) {
    	_isLiveStream = livestream;
 	}
    
    /**
     * Fires at most once per loading phase; startLoading enables it again.
     */
    private boolean needAbortLoading() {
    	boolean bAbort = false;
    	if (_mSwitchScore <= 0 && _loadingSwitchEnabled){
    		bAbort = true;
    		_loadingSwitchEnabled = false;
    	}
    	
    	return bAbort;
    }
    
    /**
     * While the score stays at zero or below, this fires once and then stays quiet for 10 ticks,
     * so it fires at most once every 11 ticks.
     */
    private boolean needAbortBuffering() {
    	boolean bAbort = false;
    	if (_mSwitchScore <= 0){
    		if (_bufferingSwitchSilentTick > 0){
    			_bufferingSwitchSilentTick--;
    		}
    		else {
    			bAbort = true;
    			_bufferingSwitchSilentTick = 10;
    		}
    	}
    	
    	return bAbort;
    }
    
    private boolean needAbortP2pLoading() {
    	boolean bAbort = false;
    	// Fires once per P2P loading phase; start, startP2PLoading and a failed load enable it again.
    	if (_mSwitchScore <= 0 && _p2pLoadingSwitchEnabled){
    		bAbort = true;
    		_p2pLoadingSwitchEnabled = false; // do not need to switch source again
    	}
    	
    	return bAbort;
    }
    
    /**
     * Runs once per timer tick. Example in the buffering phase, with an average speed of 3 and no
     * recent seek: the penalty is -1, and a new sample at 40% against a previously credited 20%
     * adds +2, for a net change of +1.
     */
    private void calcSwitchScore() {
    	if (_playingState == MEDIA_PLAYSTATE_P2PLOADING) {
    		_mSwitchScore = _mSwitchScore - 1;
    	}
    	else if (_playingState == MEDIA_PLAYSTATE_LAODING) {
    		_mSwitchScore = _mSwitchScore - 1; //Loading not finished
    		if (_bIsBuffering){
    			_mSwitchScore = _mSwitchScore - 1;
    			if (_mBufferingPercent.size()>0) {
    				int lastIndex = _mBufferingPercent.size()-1;
    				BufferingState bsLast = _mBufferingPercent.get(lastIndex);
    				if (_mLastUsingBufferingIndex == -1){
    					// The first sample counts its whole percent; for example, 30% adds 3.0.
    					_mSwitchScore = _mSwitchScore + bsLast._percent / 10.0;
    				}
    				else {
    					// stop clears the sample list but keeps the index. If the list is now
    					// shorter than the index, the credit is skipped and the index moves to the
    					// newest sample.
    					if (_mLastUsingBufferingIndex < _mBufferingPercent.size()){
    						BufferingState bsPre = _mBufferingPercent.get(_mLastUsingBufferingIndex);
    						_mSwitchScore = _mSwitchScore + (bsLast._percent - bsPre._percent) / 10.0;
    					}
    				}
    				_mLastUsingBufferingIndex = lastIndex;
    			}
    		}
    	}
    	else if (_playingState == MEDIA_PLAYSTATE_BUFFERING) {
        	// After a seek the penalty is halved; for example, with an average speed of 20 the
        	// tick costs 0.25 instead of 0.5.
        	double seek_ratio = 1;
        	if (_mBufferingAfterSeek > 0){
        		seek_ratio = 0.5;
        	}
    		// An average speed below 10 costs a full step; an average of 10 or more costs half a
    		// step.
    		if (_netspeedAvg < 10) {
    			_mSwitchScore = _mSwitchScore - seek_ratio;
    		}
    		else {
    			_mSwitchScore = _mSwitchScore - 0.5 * seek_ratio;
    		}
    		if (_mBufferingPercent.size()>0) {
    			int lastIndex = _mBufferingPercent.size()-1;
    			BufferingState bsLast = _mBufferingPercent.get(lastIndex);
    			if (_mLastUsingBufferingIndex == -1){
    				_mSwitchScore = _mSwitchScore + bsLast._percent / 10.0;
    			}
    			else {
    				if (_mLastUsingBufferingIndex < _mBufferingPercent.size()){
    					BufferingState bsPre = _mBufferingPercent.get(_mLastUsingBufferingIndex);
    					_mSwitchScore = _mSwitchScore + (bsLast._percent - bsPre._percent) / 10.0;
    				}
    			}
    			_mLastUsingBufferingIndex = lastIndex;
    		}
    	}
    	else if (_playingState == MEDIA_PLAYSTATE_PLAYING) {
    		// While playing, the score regains 1.0 for every 60 ticks, which is about one point
    		// per minute.
    		_mSwitchScore = _mSwitchScore + 1.0 / 60;
    	}

    	// Once the score reaches 200, it is dropped back to 100, which keeps a long stretch of
    	// playing from building an unlimited budget.
    	if (_mSwitchScore >= 200) {
    		_mSwitchScore = 100d;
    	}
    }
    
    private void postSwitchSource(int reason) {
    	Message msg = new Message();
    	msg.arg1 = PlayerConst.EVENT_MEDIA_SWITCHSOURCE;
    	msg.arg2 = reason;
    	if (_mSourceCount > 1){
    		ObserverManager.getInstance().notify(PlayerConst.NOTIFY_PLAYEVENT, null, msg);
    	}
    }
    
    private void postReconnectSource(){
    	if (_isLiveStream){
	    	Message msg = new Message();
	    	msg.arg1 = PlayerConst.EVENT_MEDIA_RECONNECT;
	    	msg.arg2 = 0;
	    	ObserverManager.getInstance().notify(PlayerConst.NOTIFY_PLAYEVENT, null, msg);
    	}
    }
    
    private void postLowNetSpeed() {
    	if (_low_netspeed_posttimes > 0){
    		_low_netspeed_posttimes--;
    	}
    	else {
	    	Message msg = new Message();
	    	msg.arg1 = PlayerConst.EVENT_MEDIA_LOWNETSPEED;
	    	msg.arg2 = 0;
	    	ObserverManager.getInstance().notify(PlayerConst.NOTIFY_PLAYEVENT, null, msg);
	    	_low_netspeed_posttimes = 60;
    	}
    }
    
    /**
     * start calls stopTimer before this, because java.util.Timer refuses to schedule a TimerTask
     * that is already scheduled or has been cancelled; stopTimer sets both fields to null, so new
     * ones are built here.
     */
    private void starTimer() {    	
    	_timeCount = 0;
    	_timeReset = false;
        _netSpeedMonitor.startAppTraficMonitor(android.os.Process.myPid());
    	
        if (_mTimer == null){
        	_mTimer = new Timer();
        }
        
        if (_mTimerTask == null) {
            _mTimerTask = new TimerTask() {
                @Override
                public void run() {
    				if (_timeReset){
    					_timeReset = false;
    					_timeCount = 0;
    				}
    				_currentSpeed = _netSpeedMonitor.getAppNetSpeedBytesPerSec(android.os.Process.myPid()); 
    				// The average is taken before the current sample is added, so it lags by one
    				// tick. Every 60 samples the totals restart; for example, a total of 300 over
    				// 3 samples gives an average of 100. The very first sample uses the current
    				// speed directly.
    				if (_netspeedCount >= 60) {
    					_netspeedAvg = _netspeedTotal / _netspeedCount;
    					_netspeedTotal = 0;
    					_netspeedCount = 0;
    				}
    				else if (_netspeedCount > 0) {
    					_netspeedAvg = _netspeedTotal / _netspeedCount;
    				}
    				else {
    					_netspeedAvg = _currentSpeed;
    				}
    				_netspeedTotal += _currentSpeed;
    				_netspeedCount++;
    				
    	        	// The score is updated before the abort checks, so the checks see the result
    	        	// of this tick.
    	        	calcSwitchScore();
    	        	
    	        	if (_playingState == MEDIA_PLAYSTATE_P2PLOADING) {
    	        		if (needAbortP2pLoading()){
    	        			postSwitchSource(1);
    	        		}
    	        	}
    	        	else if (_playingState == MEDIA_PLAYSTATE_LAODING) {
    	        		if (needAbortLoading()){
    	        			postSwitchSource(1);
    	        		}
    	        		else if (_netspeedAvg <= 5) {
    	        			postLowNetSpeed();
    	        		}
    	        	}
    	        	else if (_playingState == MEDIA_PLAYSTATE_BUFFERING) {
    	        		// Because of the short-circuit, the silence countdown only moves while the
    	        		// player is actually buffering.
    	        		if (_bIsBuffering && needAbortBuffering()){
    	        			postSwitchSource(2);
    	        		}
    	        		else if (_netspeedAvg <= 5) {
    	        			postLowNetSpeed();
    	        		}
    	        	}

    	        	else {
    	        		// In the playing phase, the ticks since a seek are counted here; past 60
    	        		// ticks the seek flag and its counter are cleared.
    	        		if (_mPlayingAfterSeek > MEDIA_SEEK_BUFFERING_TIMELEN){
    	        			_mBufferingAfterSeek = 0;
    	        			_mPlayingAfterSeek = 0;
    	        		}
    	        		if (_mBufferingAfterSeek > 0){
    	        			_mPlayingAfterSeek++;
    	        		}
    	        	}
    	        	
    	        	_timeCount++;
                }
            };
        }

        if (_mTimer != null && _mTimerTask != null){
        	// The first run is after 1 s, and later runs follow every 1 s.
        	_mTimer.schedule(_mTimerTask, 1000, 1000);
        }
    }
    
    private void resetTimer(){
        _timeReset = true;
    }
    
    private void stopTimer(){
    	_timeCount = 0;
    	if (_mTimer != null){
    		_mTimer.purge();
    		_mTimer.cancel();
    	}
    	_mTimer = null;
        if (_mTimerTask != null){
        	_mTimerTask.cancel();
        }
        _mTimerTask = null;
    }
    
    /**
     * Resets all session state, then restarts the timer. The timer has to be stopped before
     * starTimer so that a fresh task is scheduled.
     */
    public void start() {
    	_lStartPlay = 0;
    	_bIsBuffering = false;
    	_lStartBuffering = 0;
    	_mBufferingPercent.clear();
    	_mLastUsingBufferingIndex = -1;
    	_timeCount = 0;
    	_timeReset = false;
    	_playingState = MEDIA_PLAYSTATE_P2PLOADING;
    	_loadingSwitchEnabled = true;
    	_p2pLoadingSwitchEnabled = true;
    	_bufferingSwitchSilentTick = 0;
    	_mBufferingCount = 0;
    	mBufferingTimeList.clear();
    	
    	//abort timer
    	stopTimer();
    	//starup monitor
    	starTimer();
    }
    
    /**
     * Leaves _playingState and the score as they are; only the timer and the buffering history are
     * cleared.
     */
    public void stop() {
    	_loadingSwitchEnabled = false;
    	_bufferingSwitchSilentTick = 0;
    	
    	//abort timer
    	stopTimer();
    	
    	_mBufferingPercent.clear();
    	
    	mBufferingTimeList.clear();
    }
    
    public void startP2PLoading() {
    	_playingState = MEDIA_PLAYSTATE_P2PLOADING;
    	_p2pLoadingSwitchEnabled = true;
    	// For example, 3000 ms gives a budget of 3.0, which is roughly 3 ticks before a switch.
    	_mSwitchScore = _p2pLoadingTimeout / 1000.0;
    	resetTimer();
    }
    
    public void endP2PLoading() {
    	_playingState = MEDIA_PLAYSTATE_LAODING;
    }
    
    public void startLoading() {
    	_playingState = MEDIA_PLAYSTATE_LAODING;
    	_lStartPlay = System.currentTimeMillis();
    	_loadingSwitchEnabled = true;
    	// Loading gets its timeout in seconds plus 2 extra points.
    	_mSwitchScore = _loadingTimeout / 1000.0 + 2.0;
    	resetTimer();
    }
    
    public void endLoading(int err) {
    	if (err == 0){
    		// On success, the buffering timeout is added to the budget. On failure, the phase goes
    		// back to P2P loading and its one-shot switch is enabled again.
    		_mSwitchScore = _mSwitchScore + _bufferingTimeout / 1000.0;
    		_playingState = MEDIA_PLAYSTATE_PLAYING;
    	}
    	else {
    		_playingState = MEDIA_PLAYSTATE_P2PLOADING;
    		_p2pLoadingSwitchEnabled = true;
    	}
    }
    
    /**
     * During loading, this adds 20% of the buffering timeout (5000 ms gives +1.0) and stays in the
     * loading phase. From the playing phase, it sets the score to the buffering timeout in
     * seconds. In other phases, the score is left unchanged.
     */
    private void startBuffering() {
    	if (_playingState == MEDIA_PLAYSTATE_LAODING){
    		_mSwitchScore += (0.2 * _bufferingTimeout / 1000);
    	}
    	else if (_playingState == MEDIA_PLAYSTATE_PLAYING){
    		_mSwitchScore = _bufferingTimeout / 1000.0;
    	}
    	
    	if (_playingState != MEDIA_PLAYSTATE_LAODING) {
    		_playingState = MEDIA_PLAYSTATE_BUFFERING;
    		
    		//Buffering counter
    		_bufferingSwitchSilentTick = 0;
    		if (_mBufferingCount < MEDIA_BUFFERING_MAX_RECONNECT_COUNT || _mBufferingAfterSeek > 0) {
    		}
    		_mBufferingCount++;
    		
    		//Suggest resolution lower
    		long now = System.currentTimeMillis();
    		mBufferingTimeList.add(now);
    		// Example: buffering starts at 0 s, 30 s, 60 s and 100 s; 100 s is within 120 s of the
    		// first, so a warning is posted, and then the oldest entry is dropped.
    		if (mBufferingTimeList.size() >= MEDIA_BUFFERING_MAX_TIMES && _mBufferingAfterSeek <= 0){
    			long firstTime = mBufferingTimeList.get(0);
    			if ((now - firstTime) <= 2 * 60 * 1000) {
    				postLowNetSpeed();
    			}
    			mBufferingTimeList.remove(0);
    		}
    	}
    	
    	_bIsBuffering = true;
    	_lStartBuffering = System.currentTimeMillis();
    	resetTimer();

    }
    
    private void endBuffering() {
    	if (_playingState != MEDIA_PLAYSTATE_LAODING) {
    		_playingState = MEDIA_PLAYSTATE_PLAYING;
    	}
    	_bIsBuffering = false;
    }
    
    /**
     * A percent of 0, or any call made while not buffering, starts buffering. The call then
     * records a sample, and a value of 99 or more ends buffering. For example, a single call with
     * 100 while idle starts buffering, records the sample and ends buffering in that same call.
     */
    public void bufferingChanged(int percent) {
    	if (percent == 0|| !_bIsBuffering){
    		startBuffering();
    	}
    	if (_bIsBuffering) {
    		long ll = System.currentTimeMillis();
    		BufferingState state = new BufferingState(ll - _lStartBuffering, percent, _currentSpeed);
    		_mBufferingPercent.add(state);
    	}
    	if (percent >= 99 && _bIsBuffering){
    		endBuffering();
    	}
    }
    
    /**
     * Only sets the seek flags; pos is not used.
     */
    public void onSeek(int pos){
    	_mBufferingAfterSeek = 1;
    	_mPlayingAfterSeek = 0;
    }
}
