/*
 * Loads a page in an off-screen WebView, collects its title and video address through the WebView
 * delegate callbacks, optionally also asks the parser plugin for a video address, and reports one
 * result to a VideoUrlParserCallback. checkCompleted gates the report: it waits for the plugin if
 * one was started, and for both a title and a video address or, failing those, for the page to sit
 * idle after loading. completed tears down the WebView and handler, caches a non-empty result by
 * page URL in a static map shared by all jobs, and calls back. A cache hit in run answers at once
 * without loading anything.
 */
package com.belnovio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.BrowserLocaljsObject;
import com.belnovio.android.common.BrowserWebClient;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IVideoParserCallback;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.plugin.PluginFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class VideoUrlParserJob implements BrowserWebClient.BrowserWebClientDelegate, BrowserLocaljsObject.BrowserLocaljsObjectDelegate{
    private WebView _webView;
	private String _currentWebUrl;
	private Context _context;
	private VideoUrlParserCallback _callback;
	/**
	 * Set once the callback has fired; completed and checkCompleted test it so the job does not
	 * report again.
	 */
	private boolean _isCompleted = false;
	public static final int TIMEOUT_DEFAULT = 5 * 60 * 1000; 
	private int _timeout;
	private long _startTime = 0;
	/**
	 * Shared by every job: maps a page URL to the title, url and duration of its last parse that
	 * produced a video address.
	 */
	private static Map<String,Map<String, String>> _cache = new HashMap<String,Map<String, String>>();
	private Handler _handler;
	/**
	 * Marks the WebView side as done and rechecks completion; posted 5000 ms after a page finishes
	 * and cancelled when another page starts.
	 */
	private Runnable _destoryCallback;
	/**
	 * Fires after the timeout and calls completed directly, reporting whatever has been collected
	 * even if the plugin has not answered.
	 */
	private Runnable _timeoutCallback;
	private final String TAG_LOG = "VideoUrlParser";
	
	public VideoUrlParserJob(Context context,String webUrl,VideoUrlParserCallback callback)
	{
        _context = context;
        _currentWebUrl = webUrl;
        _callback = callback;
        _handler = new Handler(Looper.getMainLooper());
        _destoryCallback = new Runnable() {
			@Override
			public void run() {
				_isWebViewCompleted = true;
				checkCompleted();
			}
		};
		_timeoutCallback = new Runnable() {
			@Override
			public void run() {
				completed();
			}
		};
	}
	
	public static void clearCache(){
		_cache.clear();
	}
	
	public void run(){
		run(TIMEOUT_DEFAULT);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void run(int timeout)
	{
		_startTime = System.currentTimeMillis();
		Utility.LogD(TAG_LOG, "cache:" + _cache.size());
        // On a cache hit the job frees its handler and calls back synchronously with the stored
        // values, including the duration of the original parse.
        if (_cache.containsKey(_currentWebUrl)){
        	destory();
        	Map<String, String> map = _cache.get(_currentWebUrl);
        	if (_callback != null)
        		_callback.OnCompleted(_currentWebUrl,map.get("title"),map.get("url"),map.get("duration"));
        	// Because this is set, a plugin result started afterwards by run(boolean, int) is
        	// dropped in checkCompleted.
        	_isCompleted = true;
        	return;
        }
		
        _timeout = timeout;
		// Zero or negative timeouts fall back to the default of 300000 ms.
		if (_timeout <= 0){
			_timeout = TIMEOUT_DEFAULT;
		}
		// Clears callbacks left from an earlier run of this job before scheduling the new timeout.
		_handler.removeCallbacks(_destoryCallback);
		_handler.removeCallbacks(_timeoutCallback);
		_handler.postDelayed(_timeoutCallback, _timeout);
		
		_webView = new WebView(_context);
        _webView.getSettings().setJavaScriptEnabled(true);
        BrowserWebClient webClient = new BrowserWebClient(this);
        BrowserLocaljsObject jsObj = new BrowserLocaljsObject(this);
        // Page scripts reach the BrowserLocaljsObject under the name local_obj, and its delegate
        // is this job.
        _webView.addJavascriptInterface(jsObj, "local_obj");
        _webView.setWebViewClient(webClient);
        String ua = BaseSetting.getUserAgent();
        _webView.getSettings().setUserAgentString(ua);
        _webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		_webView.getSettings().setSupportZoom(true);
		_webView.getSettings().setBuiltInZoomControls(true);
        _webView.loadUrl(_currentWebUrl);
	}
	
	public void run(boolean usePlugin){
		run(usePlugin,TIMEOUT_DEFAULT);
	}
	
	public void run(boolean usePlugin,final int timeout){
		run(timeout);
		if (usePlugin){
			// Marks the plugin as pending so checkCompleted holds the report until parseSuccess2
			// or parseFailed arrives; the timeout still completes without it.
			_isPluginCompleted = false;
			PluginFactory.single().getParserPlugin().asyncParse2(new IParseSource() {
				
				@Override
				public String getParseSource() {
					return _currentWebUrl;
				}
				
				@Override
				public VideoDefinition getParseResolution() {
					return VideoDefinition.VideoDefinition_None;
				}
				
			}, new IVideoParserCallback() {
				
				@Override
				public void parseSuccess(IParseSource source, IParseResult result,
						boolean fromCache) {
				}
				
				@Override
				public void parseSuccess2(IParseSource source,
						List<IParseResult> parseResults, boolean fromCache) {
					String url = null;
					if (source != null){
						if (parseResults != null && parseResults.size() > 0){
							IParseResult result = null;
							// Keeps an exact HD match; otherwise starts from the first result and
							// moves to a higher ordinal still below HD, or, while the current pick
							// is above HD, to any lower ordinal. With HD at ordinal 2 and results
							// at 4, 1, 3, the pick goes to 4, then to 1 because 4 is above HD, and
							// 3 is skipped, giving 1.
							int defineInteger = VideoDefinition.VideoDefinition_HD.ordinal();
							// prefer HD, otherwise the closest definition to HD
							for (final IParseResult res : parseResults) {
								if (res.getDefine().ordinal() == defineInteger){
									result = res;
									break;
								}
								if (result == null){
									result = res;
									continue;
								}
								if (res.getDefine().ordinal() < defineInteger && res.getDefine().ordinal() > result.getDefine().ordinal()){
									result = res;
									continue;
								}
								
								if (result.getDefine().ordinal() > defineInteger && res.getDefine().ordinal() < result.getDefine().ordinal()){
									result = res;
									continue;
								}
							}
							// The list is non-empty, so the loop has always set result by this
							// point.
							Utility.LogD(TAG_LOG, "url = " + result.getVideoUrl());
	                        url = result.getVideoUrl();
						}
						// A null url here leaves the WebView's address in place, because
						// checkCompleted only overrides it with a non-empty plugin value.
						_videoSrcFromPlugin = url;
						_isPluginCompleted = true;
						checkCompleted();
					}
				}
				
				@Override
				public void parseFailed(IParseSource source, ParserException exception) {
					// A plugin failure counts as finished with no plugin address, so the WebView
					// result alone decides.
					_isPluginCompleted = true;
					checkCompleted();
				}
			}, true, null);
		}
	}
	
	/**
	 * Stops and destroys the WebView, cancels both scheduled callbacks and drops the handler and
	 * context; after this checkCompleted can no longer post completed.
	 */
	public void destory(){
        if (_webView != null)
        {
        	_webView.stopLoading();
        	_webView.destroy();
        	_webView = null;
        }
        
        if (_handler != null){
        	_handler.removeCallbacks(_destoryCallback);
        	_handler.removeCallbacks(_timeoutCallback);
        	_handler = null;
        }
		_context = null;
        Utility.LogD(TAG_LOG, "destory");
	}
	
	public void completed(){
		destory();
        if (!_isCompleted && _callback != null)
        {
        	// Milliseconds elapsed since run started, passed on as a string.
        	String duration = String.valueOf(System.currentTimeMillis() - _startTime);
        	// Only a non-empty video address is cached, so a parse that found nothing is repeated
        	// on the next run.
        	if (!Utility.stringIsEmpty(_videoSrc)){
        		HashMap<String, String> map = new HashMap<String, String>();
        		map.put("title", _title);
        		map.put("url", _videoSrc);
        		map.put("duration", duration);
        		_cache.put(_currentWebUrl, map);
        	}
        	AnalyticsHelper.onParserCompleted(_videoSrc, _currentWebUrl, 0, duration);
        	_callback.OnCompleted(_currentWebUrl,_title,_videoSrc,duration);
        	_isCompleted = true;
        }
	}
	
	/**
	 * Defaults to true so that when no plugin was started checkCompleted waits only on the WebView
	 * values.
	 */
	private boolean _isPluginCompleted = true;
	private String _videoSrcFromPlugin = null;
	private boolean _isWebViewCompleted = false;
	private void checkCompleted(){
		if (!_isPluginCompleted || _callback == null)
			return;
		
		if (_isCompleted)
			return;
		
		// A non-empty plugin address takes priority over one reported by the page.
		if (!Utility.stringIsEmpty(_videoSrcFromPlugin))
			_videoSrc = _videoSrcFromPlugin;
		
		// With a title and video address both present the job finishes at once; otherwise it waits
		// until the page has been idle for 5000 ms.
		if (Utility.stringIsEmpty(_videoSrc) || Utility.stringIsEmpty(_title))
		{
			if (!_isWebViewCompleted)
				return;
		}
		
		if (_handler != null){
			// Posted rather than called so completed runs on the main looper ahead of work already
			// queued there.
			_handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					completed();
				}
			});
		}
	}
	
	private String _title;
	@Override
	public void addHistoryClicked() {
		
	}

	@Override
	public void getTitle(String title) {
    	_title = title;
        Utility.LogD(TAG_LOG, "getTitle: " + title);
		checkCompleted();
	}

	private String _videoSrc;
	@Override
	public void getVideoSrc(String videoSrc) {
		_videoSrc = videoSrc;
        Utility.LogD(TAG_LOG, "getVideoSrc: " + videoSrc);
		checkCompleted();
	}

	@Override
	public void play(String type, String videoUrl, String title) {
	}

	@Override
	public void onPageStarted(String url) {
        Utility.LogD(TAG_LOG, "onPageStarted: " + url);
		if (_handler != null)
			_handler.removeCallbacks(_destoryCallback);
	}

	@Override
	public void onPageFinished(String url) {
        Utility.LogD(TAG_LOG, "onPageFinished: " + url);
        if (_handler != null)
        	_handler.postDelayed(_destoryCallback, 5000);
	}

	@Override
	public void handleMoliVideoUrl(String title, String videoUrl, String pageUrl) {
		
	}

	@Override
	public void showNetworkInfo() {
		
	}
	
	/**
	 * Receives the page URL, title, video address and elapsed milliseconds; title and address may
	 * be null when nothing was found.
	 */
	public interface VideoUrlParserCallback
	{
		public void OnCompleted(String webUrl,String title,String videoSrc,String duration);
	}
}
