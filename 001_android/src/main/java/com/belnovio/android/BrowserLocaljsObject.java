/*
 * Receives values that page JavaScript pushes in (HTML length, referrer, title, video source) and
 * keeps them in public fields. Title, video source and history clicks are also forwarded to the
 * delegate given at construction. The method names match the calls built in
 * BrowserWebClient.onPageFinished, so that class decides when these fields change.
 */
package com.belnovio.android;

import com.belnovio.android.util.Utility;

public final class BrowserLocaljsObject {
	public interface BrowserLocaljsObjectDelegate
	{
		public void getVideoSrc(String src);
		public void getTitle(String title);
		public void addHistoryClicked();
	}
	private BrowserLocaljsObjectDelegate _delegate = null;
	public BrowserLocaljsObject(BrowserLocaljsObjectDelegate delegate)
	{
		_delegate = delegate;
	}
	public int HtmlLength;
	public String Referrer;
	public String VideoSrc;
	public String VideoTitle;
	public void showSource(String html) {
		Utility.LogD("HTML", html);
		int start = html.indexOf("<video");
		// Logs only when "<video" occurs after index 0. The logged slice ends just before the
		// first "video>" after it, so that closing text is left out.
		if(start > 0)
		{
			String temp = html.substring(start);
			int end = temp.indexOf("video>");
			if(end > 0)
			{
				String tmp = temp.substring(0, end);
				Utility.LogD("VIDEO", tmp);
			}
		}
	}
	public void htmlLength(int htmlLength)
	{
		HtmlLength = htmlLength;
	}
	public void getTitle(String title)
	{
		Utility.LogD("JsObjct", "title = " + title);
		VideoTitle = title;
		if(_delegate != null)
			_delegate.getTitle(title);
	}
	public void getVideoSrc(String videoSrc)
	{
		Utility.LogD("JsObjct", "videoSrc = " + videoSrc);
		// A source is stored and forwarded only if it passes Utility.stringIsEmpty. Otherwise
		// VideoSrc keeps its previous value.
		if(!Utility.stringIsEmpty(videoSrc))
		{
			VideoSrc = videoSrc;
			if(_delegate != null)
				_delegate.getVideoSrc(videoSrc);
		}
	}
	public void getReferrer(String referrer)
	{
		Utility.LogD("JsObjct", "referrer = " + referrer);
		Referrer = referrer;
	}
	public void addHistoryClicked()
	{
		Utility.LogD("JsObjct", "addHistoryClicked");
		_delegate.addHistoryClicked();
	}
	public void test(String testString)
	{
		Utility.LogD("JsObjct", "testString = " + testString);
	}
}
