/*
 * Bridge between page JavaScript and the app. Methods marked @JavascriptInterface can be called
 * from the page; they log, store what the page reports in the public fields, and forward titles,
 * video sources, play requests and history clicks to the delegate. The scripts that
 * BrowserWebClient injects call htmlLength, getReferrer and getTitle.
 */
package com.belnovio.android.common;

import android.webkit.JavascriptInterface;

import com.belnovio.android.util.Utility;

public final class BrowserLocaljsObject {
	private BrowserLocaljsObjectDelegate _delegate = null;
	public interface BrowserLocaljsObjectDelegate {
		void getTitle(String title);
		void getVideoSrc(String videoSrc);
		void play(String videoSrc, String videoTitle, String header);
		void addHistoryClicked();
	}
	
	public int HtmlLength;
	public String VideoTitle;
	public String VideoSrc;
	public String Referrer;

	public BrowserLocaljsObject(BrowserLocaljsObjectDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * Not annotated, so it cannot be called from page script on Android 4.2 and later. It only
	 * logs the slice from the first "<video" up to the next "video>".
	 */
	public void showSource(String html) {
		Utility.LogD("HTML", html);
		int videoIndex = html.indexOf("<video");
		if (videoIndex > 0) {
			html = html.substring(videoIndex);
			int index2 = html.indexOf("video>");
			if (index2 > 0) {
				String videoHtml = html.substring(0, index2);
				Utility.LogD("VIDEO", videoHtml);
			}
		}
	}
	
	@JavascriptInterface
	public void htmlLength(int length) {
		HtmlLength = length;
	}
	
	@JavascriptInterface
	public void getTitle(String title) {
		Utility.LogD("JsObjct", "title = " + title);
		VideoTitle = title;
		if(_delegate != null) {			
			_delegate.getTitle(title);
		}
	}
	
	@JavascriptInterface
	public void getVideoSrc(String videoSrc) {
		Utility.LogD("JsObjct", "videoSrc = " + videoSrc);
		// An empty source is ignored, so VideoSrc keeps the last non-empty value and the delegate
		// is not told.
		if(!Utility.stringIsEmpty(videoSrc)) {			
			VideoSrc = videoSrc;
			if(_delegate != null) {				
				_delegate.getVideoSrc(videoSrc);
			}
		}
	}
	
	@JavascriptInterface
	public void getReferrer(String referrer) {
		Utility.LogD("JsObjct", "referrer = " + referrer);
		Referrer = referrer;
	}
	
	@JavascriptInterface
	public void addHistoryClicked(){
		Utility.LogD("JsObjct", "addHistoryClicked");
		if(_delegate != null) {
			_delegate.addHistoryClicked();
		}
	}
	
	@JavascriptInterface
	public void play(String videoSrc, String videoTitle, String header) {
		if(_delegate != null) {			
			_delegate.play(videoSrc, videoTitle, header);
		}
	}
	
	public void test(String testString) {
		Utility.LogD("JsObjct", "testString = " + testString);
	}
}
