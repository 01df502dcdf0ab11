/*
 * Runs a WebView's page lifecycle. It blocks navigation when no real network is found and mutes
 * any video while a page loads. After each load it runs scripts that report values back through
 * window.local_obj, whose called method names match BrowserLocaljsObject. Page start and finish go
 * to the delegate, and a flag records that navigation was intercepted until reset() clears it.
 */
package com.belnovio.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

public final class BrowserWebClient extends WebViewClient
{
	public interface BrowserWebClientDelegate
	{
		public void onPageStarted(String url);
		public void onPageFinished(String url);
	}
	private BrowserWebClientDelegate _delegate;
	public BrowserWebClient(BrowserWebClientDelegate delegate)
	{
		_delegate = delegate;
	}
	/**
	 * Takes the first video's first source src, or else the video's own src, skipping either if it
	 * equals the page URL, and yields '' when neither qualifies. With no video element, indexing
	 * [0] gives undefined and the expression throws, so getVideoSrc is not called.
	 */
	private static String defaultVideoParserJs = "document.getElementsByTagName('video')[0].getElementsByTagName('source').length>0 && document.getElementsByTagName('video')[0].getElementsByTagName('source')[0].src != document.location.href ? document.getElementsByTagName('video')[0].getElementsByTagName('source')[0].src : (document.getElementsByTagName('video')[0].src != document.location.href ? document.getElementsByTagName('video')[0].src : '')";
	private boolean _urlLoadingExecuted = false;
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true cancels the navigation, so loading is allowed (false) only when
		// Utility.checkRealNetwork passes.
		boolean result = true;
		if(!Utility.checkRealNetwork())
			MRUtility.showNetworkInfo(false);
		else
			result = false;
		_urlLoadingExecuted = true;
		return result;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Utility.LogD("WebView", "onPageStarted");
		super.onPageStarted(view, url, favicon);
		_delegate.onPageStarted(url);
		// Every 1000 ms the page's first video has autoplay removed and is muted, set to volume 0
		// and paused. The timer keeps running for the life of the page.
		String querySrc = "javascript:var _muteVideoTimer = window.setInterval(function(){if(document.getElementsByTagName('video').length > 0 ){var v = document.getElementsByTagName('video')[0];v.removeAttribute('autoplay');v.muted = true;v.volume = 0;v.pause();}},1000);";
		view.loadUrl(querySrc);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		Utility.LogD("WebView", "onPageFinished ");
		if(isVideoSite(url))
		{
			String getHtmlLengthJs = "javascript:window.local_obj.htmlLength(document.body.innerHTML.length);";
			view.loadUrl(getHtmlLengthJs);
			String getReferrerJs = "javascript:window.local_obj.getReferrer(document.referrer);";
			view.loadUrl(getReferrerJs);
			String getTitleJs = "javascript:window.local_obj.getTitle(document.title);";
			view.loadUrl(getTitleJs);
			// Adds a script tag whose src comes from Setting.getMoliVideoWebJS. A script element
			// added this way loads asynchronously in the page.
			String injectJs = "javascript:var s=document.createElement('script');s.src='" + Setting.getMoliVideoWebJS() + "';document.body.appendChild(s);";
			view.loadUrl(injectJs);
			String getVideoJs = "javascript:window.local_obj.getVideoSrc(" + defaultVideoParserJs + ");";
			view.loadUrl(getVideoJs);
		}
		super.onPageFinished(view, url);
		_delegate.onPageFinished(url);
	}
	boolean isVideoSite(String url)
	{
		return true;
	}
	public void reset()
	{
		_urlLoadingExecuted = false;
	}
	public boolean getIsUrlLoadingExecuted()
	{
		return _urlLoadingExecuted;
	}
}
