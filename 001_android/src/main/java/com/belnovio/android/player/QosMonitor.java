/*
 * Collects quality-of-service timings for one playback session and turns them into a JSON report.
 * Start resets the counters and binds a PlayExperence. The media callbacks (open, first frame,
 * play, pause, buffering updates, seek, switch, reconnect, stop) then record
 * System.currentTimeMillis timestamps and forward most events to that experience when one is
 * bound. makeQoSJSONObject can read the state at any time: during loading it reports a loading
 * timeout, and afterwards it lists load time, each buffering stall, and the playing and paused
 * totals. onMediaStop closes an open stall and computes the playing time, so it should run before
 * the final report.
 */
package com.belnovio.android.player;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QosMonitor {
	
	/**
	 * Value that onMediaSeek loads into _mBufferingAfterSeek; endBuffering then counts it down by
	 * one for each stall that finishes.
	 */
	public static final int MEDIA_SEEK_BUFFERING_TIMES	= 2;
	public static boolean DEBUG							= false;

	private int _error;  //0:成功，其余值为错误枚举值
	/**
	 * Raised when a stall starts, while the two lists below grow only when a stall ends;
	 * makeQoSJSONObject reads both lists up to this count.
	 */
	private int _mBlockCount = 0; //缓冲次数累计
	/**
	 * -1 after Start, 1 from onMediaOpen until onMediaFirstFrame, then 0; while it is 1, buffering
	 * updates are ignored and the report takes the timeout form.
	 */
	private int _mPlayLoading = 0;
	/**
	 * -1 after Start, 1 after onMediaPlay, 0 after onMediaPause.
	 */
	private int _mIsPlaying = 0;
	/**
	 * Start time of the stall that is open now; endBuffering reads it to store the stall's start
	 * and length.
	 */
	private long _lastBufferingStart = 0;
	private boolean _mBuffering = false; //当前是否在缓冲
	private ArrayList<Long> _mBufferingTimeList = new ArrayList<Long>(); //记录每一次缓冲开始的时间
	private ArrayList<Long> _mBufferingDurationList = new ArrayList<Long>(); //记录每一次歌缓冲的时长
	private int _mBufferingAfterSeek = 0; //用于判断seek之后的缓冲
	private long _loadingStart = 0; //loading开始时间
	private long _loadingEnd = 0;   //loading结束时间
	/**
	 * 0 means no pause is open; onMediaPlay adds to the pause total only when this is positive.
	 */
	private long _lastPausingStart = 0; //pause开始时间
	private long _playingDuration = 0; //播放时长，从loading开始算起到播放结束，扣除暂停时长
	private long _pausingDuration = 0; //暂停时长
	/**
	 * Flag that onNeedReconnect sets to 1; only Start clears it, and while it is set the report
	 * carries reconnect "1".
	 */
	private int _need_reconnect = 0;
	/**
	 * Flag that onNeedSwitch sets to 1; only Start clears it, and while it is set the report
	 * carries switch "1".
	 */
	private int _need_switch = 0;
	private Object _mMidJsonData = null; //标识
    private Object _mParserLogJsonData = null; //解析统计
 	PlayExperence _mExperence = null; //对于统计的每条记录，对应一段播放体验
 	
 	/**
 	 * Call before each session; it clears the counters, both stall lists and the attached JSON
 	 * objects. A null experience is allowed, since every forward is guarded, and then only the
 	 * local report is kept.
 	 */
 	public void Start(PlayExperence experence) {
		_mBlockCount = 0;
		_mIsPlaying = -1;
		_mPlayLoading = -1;
		_loadingStart = 0;
		_loadingEnd = 0;
		_lastPausingStart = 0; 
		_playingDuration = 0;
		_pausingDuration = 0;
		_pausingDuration = 0;
		_error = 0;
		_mBufferingAfterSeek = 0;
		_need_switch = 0;
		_need_reconnect = 0;
		_mBufferingTimeList.clear();
		_mBufferingDurationList.clear();
		_mMidJsonData = null;
	    _mParserLogJsonData = null;

		_mExperence = experence;
	}
 	
 	/**
 	 * Holds an opaque object for the caller; it is not written into the QoS report and Start
 	 * clears it.
 	 */
 	public void setMidJsonObject(Object jsonData) {
       _mMidJsonData = jsonData;
	}
 	
 	public Object getMidJsonObject() {
 		return _mMidJsonData;
 	}
 	
 	public void setParserLogJsonObject(Object jsonData) {
        _mParserLogJsonData = jsonData;
	}
 	
 	public Object getParserLogJsonObject() {
 		return _mParserLogJsonData;
 	}
 	
 	/**
 	 * Returns -1 when no experience is bound.
 	 */
 	public int getSwitchReason() {
 		int reason = -1;
 		if (_mExperence != null)
 			reason = _mExperence.getSwitchReason();
 		return reason;
 	}

	/**
	 * Any exception while building the report is swallowed, and the method then returns null. With
	 * a nonzero _error the report holds only the code as a decimal string, for example
	 * {"error":"3"}, and no timings.
	 */
	public Object makeQoSJSONObject()
	{
		try {
			JSONObject jsonQoS = new JSONObject();
			if (jsonQoS != null)
			{	
	            if(_error == 0) { // no error
					jsonQoS.put("error", "Ok");
	                // Still loading, so the duration runs to now: a report taken 8000 ms after
	                // onMediaOpen shows errorMsg Timeout with duration 8000.
	                if(_mPlayLoading == 1)  { // loading的时候
	                	long duration = System.currentTimeMillis() - _loadingStart;
	        			JSONObject objErrorCode = new JSONObject();
	                    objErrorCode.put("errorMsg", "Timeout");
	                    objErrorCode.put("start", _loadingStart);
	                    // SimpleDateFormat uses the device's default time zone and locale.
	                    objErrorCode.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(_loadingStart)));
	                    objErrorCode.put("duration",  duration);
	                    jsonQoS.putOpt("loading", objErrorCode);
	                    if (_need_reconnect == 1)
	                    	jsonQoS.put("reconnect", "1");
	                    if (_need_switch == 1)
	                    	jsonQoS.put("switch",  "1");
	                } else {
	                	// Loading has finished, so the duration is first-frame time minus open
	                	// time, reported both under loading and as firstframevideo. If neither
	                	// event happened since Start, both timestamps are 0 and so is the
	                	// duration.
	                	long duration = _loadingEnd - _loadingStart;
	                	JSONObject objErrorCode = new JSONObject();
	                    objErrorCode.put("errorMsg", "Ok");
	                    objErrorCode.put("start", _loadingStart);
	                    objErrorCode.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(_loadingStart)));
	                    objErrorCode.put("duration", duration);
	                    jsonQoS.putOpt("loading", objErrorCode);
	                    
	                    JSONArray jsonBufferingArray = new JSONArray(); //创建缓冲记录的json数组
	                    // Pairs entry i of the two lists: a stall from 1000 to 1500 becomes
	                    // {starting:1000,duration:500}.
	                    for (int i = 0; i < _mBlockCount; i++)
	                    {
	                    	long starting = _mBufferingTimeList.get(i);
	                    	long eachDuration = _mBufferingDurationList.get(i);
	                    	if (jsonBufferingArray != null)
		                    {
	                    		JSONObject jsonBuffering = new JSONObject();
	                    		if (jsonBuffering != null)
	                    		{
	                				jsonBuffering.put("starting", starting);
	                				jsonBuffering.put("duration", eachDuration);
	                				jsonBufferingArray.put(jsonBuffering);                    		
	                    		}
	                        }
	                    }
	                    
	                    jsonQoS.put("bufferingState", jsonBufferingArray);
	                    jsonQoS.putOpt("firstframevideo", duration);
	                    // Stays 0 until onMediaStop computes it.
	                    jsonQoS.putOpt("playing", _playingDuration);
	                    jsonQoS.putOpt("paused", _pausingDuration);
	                    if (_need_reconnect == 1)
	                    	jsonQoS.put("reconnect", "1");
	                    if (_need_switch == 1)
	                    	jsonQoS.put("switch",  "1");
	                	
	                }
	            }
	            else
	                jsonQoS.put("error", Integer.toString(_error, 10));
	            return jsonQoS;
		}
		}catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns an empty string when the report could not be built.
	 */
	public String makeQoSString()
	{
		Object json = makeQoSJSONObject();
		String result = "";
		if (json != null && json instanceof JSONObject)
			result = ((JSONObject)json).toString();
		return result;
	}
	public void Stop() {
	}
	
	/**
	 * Opens the loading phase; the timestamp taken here is the base for both the load time and the
	 * playing time.
	 */
	public void onMediaOpen()
	{
		_mPlayLoading = 1;
		_loadingStart = System.currentTimeMillis();
		if (_mExperence != null)
			_mExperence.startLoading();
	}

	public void onMediaReset()
	{
	}
	
	/**
	 * Closes an open pause. Pausing at 5000 and resuming at 7000 adds 2000, and the running total,
	 * not just this pause, is sent to the experience. A play with no pause open leaves the totals
	 * unchanged.
	 */
	public void onMediaPlay()
	{
		_mIsPlaying = 1;
		if (_lastPausingStart > 0)
		{
			long duration = System.currentTimeMillis() - _lastPausingStart;
			_pausingDuration = _pausingDuration + duration;
			_lastPausingStart = 0;
			if (_mExperence != null)
				_mExperence.setPauseDuration(_pausingDuration);
		}
	}
	
	/**
	 * A second pause before play overwrites the start, so only the latest pause start is measured.
	 */
	public void onMediaPause()
	{
		_mIsPlaying = 0;
		_lastPausingStart = System.currentTimeMillis();
	}
	
	/**
	 * Ends loading; the experience receives the load time in ms.
	 */
	public void onMediaFirstFrame()
	{
		_loadingEnd = System.currentTimeMillis();
		_mPlayLoading = 0;
		if (_mExperence != null)
			_mExperence.endLoading(_loadingEnd - _loadingStart);
	}
	
	private void startBuffering()
	{
		_mBuffering = true;
		_mBlockCount++;
		_lastBufferingStart = System.currentTimeMillis();
	}
	
	/**
	 * Stores the stall's start and length in both lists together, so their sizes stay equal.
	 */
	private void endBuffering()
	{
		_mBuffering = false;
		long endTime = System.currentTimeMillis();
		_mBufferingTimeList.add(_lastBufferingStart); //开始时间点
		_mBufferingDurationList.add(endTime - _lastBufferingStart); //缓冲时长
		if (_mExperence != null)
			_mExperence.addBuffering(_lastBufferingStart, endTime - _lastBufferingStart);
		if (_mBufferingAfterSeek > 0)
			_mBufferingAfterSeek--;
	}
	
	/**
	 * Outside loading, any update opens a stall if none is open, and a percent above 99 closes it.
	 * An update of 100 with no stall open therefore opens and closes one in the same call.
	 */
	public void onBufferingUpdate(int percent) {
		//非loading时的buffering update
		if (_mPlayLoading != 1) { 
			if (!_mBuffering)
				startBuffering();
			if (percent > 99 && _mBuffering) {
				endBuffering();
			}
		}
	}
	
	public void onNeedSwitch(int switchReason)
	{
		if (_mExperence != null)
			_mExperence.setSwitch(switchReason);
		_need_switch = 1;
	}

	public void onNeedReconnect(int reconnectReason)
	{
		if (_mExperence != null)
			_mExperence.setReconnect();
		_need_reconnect = 1;
	}

	public void onMediaSeek(int pos)
	{
		_mBufferingAfterSeek = MEDIA_SEEK_BUFFERING_TIMES;
		if (_mExperence != null)
			_mExperence.addSeek(pos);
	}

	/**
	 * errCode 0 means a normal end. Any nonzero code switches the report to the error form, but
	 * only positive codes go to the experience. Playing time counts from open to now minus
	 * finished pauses: open at 0, stop at 60000 with 10000 paused gives 50000. If onMediaOpen
	 * never ran, no playing time is computed.
	 */
	public void onMediaStop(int errCode)
	{
		_error = errCode;
		if (errCode > 0 && _mExperence != null) {
			_mExperence.setError(errCode);
		}
		if (_mBuffering)
			endBuffering();
		if (_loadingStart > 0)
		{
			_playingDuration = System.currentTimeMillis() - _loadingStart - _pausingDuration;
			if (_mExperence != null)
				_mExperence.setPlayingDuration(_playingDuration, _pausingDuration);
		}
			
		if (_mExperence != null)
			_mExperence.endPlaying();
	}
}
