/*
 * Resolves a list of web urls by running VideoUrlParserJob instances with a limited number in
 * flight. run(count, timeout) starts up to count jobs, each taking the head of a private copy of
 * the list. Because this object is each job's callback, OnCompleted forwards the result and then
 * starts the next url, which keeps the number of running jobs at most count. destory stops the
 * running jobs and nulls the state.
 */
package com.belnovio.android.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUrlParser implements VideoUrlParserJob.VideoUrlParserCallback {
	private Context _context;
	private List<String> _webUrls;
	private VideoUrlParserJob.VideoUrlParserCallback _callback;
	private int _timeout;
	private Map<String, VideoUrlParserJob> _currentJobs;
	private boolean _usePlugin = false;
	
	public VideoUrlParser(Context context, List<String> webUrls, VideoUrlParserJob.VideoUrlParserCallback callback, boolean usePlugin) {
		_context = context;
		_webUrls = new ArrayList<String>(webUrls);
		_callback = callback;
		_currentJobs = new HashMap<String, VideoUrlParserJob>();
		_usePlugin = usePlugin;
	}
	public VideoUrlParser(Context context, List<String> webUrls, VideoUrlParserJob.VideoUrlParserCallback callback) {
		this(context, webUrls, callback, false);
	}
	
	public void run() {
		run(1);
	}
	public void run(int count) {
		run(count, 0);
	}
	/**
	 * A timeout of zero or less becomes 300000; if count exceeds the number of urls, the extra
	 * fillJob calls return without doing anything.
	 */
	public void run(int count, int timeout) {
		_timeout = timeout;
		if (_timeout <= 0) _timeout = 300000;
		for (int i = 0; i < count; i++) {
			fillJob();
		}
	}
	/**
	 * The outer callback receives the result before the refill; after destory, _webUrls is null,
	 * so no new job starts.
	 */
	@Override
	public void OnCompleted(String orgUrl, String title, String url, String duration) {
		if (_callback != null) {
			_callback.OnCompleted(orgUrl, title, url, duration);
		}
		if (_webUrls == null) return;
		_currentJobs.remove(orgUrl);
		if (_webUrls.size() > 0) {
			fillJob();
		}
	}
	
	/**
	 * The method is synchronized so concurrent calls cannot take the same head url; jobs are keyed
	 * by url, so a repeated url replaces the earlier map entry.
	 */
	private synchronized void fillJob() {
		if (_webUrls.size() == 0) return;
		String url = _webUrls.get(0);
		_webUrls.remove(0);
		VideoUrlParserJob job = new VideoUrlParserJob(_context, url, this);
		_currentJobs.put(url, job);
		job.run(_usePlugin, _timeout);
	}
	
	/**
	 * Each job still in flight is destroyed before the fields are set to null.
	 */
	public void destory() {
		if (_currentJobs != null && _currentJobs.size() > 0) {
			for (VideoUrlParserJob job : _currentJobs.values()) {
				job.destory();
			}
			_currentJobs.clear();
			_currentJobs = null;
		}
		_webUrls.clear();
		_webUrls = null;
		_callback = null;
		_context = null;
	}

}
