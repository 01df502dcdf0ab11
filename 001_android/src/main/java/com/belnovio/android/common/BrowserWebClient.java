package com.belnovio.android.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnovio.android.util.URLUtils;
import com.belnovio.android.util.Utility;

import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class BrowserWebClient extends WebViewClient {

	public interface BrowserWebClientDelegate {
		void showNetworkInfo();
		void onPageStarted(String url);
		void onPageFinished(String url);
		void handleMoliVideoUrl(String title,String videoUrl,String fromUrl);
	}

	private BrowserWebClientDelegate _delegate;
	
	public BrowserWebClient(BrowserWebClientDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;
		if (Utility.checkRealNetwork()) {
			result = false;
			// moli:// links are handled by the app and never loaded by the WebView
			if (url.startsWith("moli://")) {
				try {
					// Swapping the scheme lets java.net.URL parse the host and query. Parse errors
					// are ignored, but the link is still blocked.
					URL realUrl = new URL(url.replace("moli://", "http://"));
					String host = realUrl.getHost();
					if (host.contains("download")) {
						Map<String, String> parameters = URLUtils
								.splitQuery(realUrl);
						String title = parameters.get("title");
						String videoUrl = parameters.get("videoUrl");
						String fromUrl = parameters.get("pageUrl");
						// With no pageUrl parameter, the page currently shown counts as the
						// source.
						if (fromUrl == null || fromUrl.length() == 0) {
							fromUrl = view.getUrl();
						}
						if (_delegate != null) {
							_delegate.handleMoliVideoUrl(title, videoUrl, fromUrl);
						}
					}
				} catch (Exception ex) {
				}
				result = true;
			}
		} else {
			if (_delegate != null) {
				_delegate.showNetworkInfo();
			}

		}
		// Set on every call, whatever the outcome; reset() clears it so callers can tell if a
		// navigation passed through here since then.
		_urlLoadingExecuted = true;
		return result;
	}
	
	/**
	 * Created without a Looper, so it runs on the thread that built this client, where the WebView
	 * may be used; the Timer thread posts here instead of touching the view.
	 */
	Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WebView view = (WebView)msg.obj;
			try {
				// mutes and pauses the page's first video every second
				String jsfun = "javascript:var _muteVideoTimer = window.setInterval(" + _disableAutoPlayVideoJs + ",1000);";
				view.loadUrl(jsfun);
			}catch(Exception err) {
				
			}
			super.handleMessage(msg);
		}
	};
	
	private static final String _disableAutoPlayVideoJs = "function(){if(document.getElementsByTagName('video').length > 0 ){var v = document.getElementsByTagName('video')[0];v.removeAttribute('autoplay');v.muted = true;v.volume = 0;v.pause();}}";
	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		Utility.LogD("WebView", "onPageStarted");
		super.onPageStarted(view, url, favicon);
		// Unlike shouldOverrideUrlLoading, the page callbacks use the delegate without a null
		// check, so it must be non-null.
		_delegate.onPageStarted(url);
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = view;
				delayHandler.sendMessage(msg);
				// Each page start creates a new Timer; cancelling after its single run ends that
				// timer's thread.
				timer.cancel();
			}
		};
		timer.schedule(task, 1000);
	}

	boolean isVideoSite(String url) {
		return true;

	}

	
	@Override
	public void onPageFinished(WebView view, String url) {
		Utility.LogD("WebView", "onPageFinished ");
		// isVideoSite always returns true, so these scripts run on every page.
		if (isVideoSite(url)) {
			String jsfun = "javascript:window.local_obj.htmlLength(document.body.innerHTML.length);";
			view.loadUrl(jsfun);

			jsfun = "javascript:window.local_obj.getReferrer(document.referrer);";
			view.loadUrl(jsfun);

			jsfun = "javascript:window.local_obj.getTitle(document.title);";
			view.loadUrl(jsfun);

			jsfun = "javascript:var s=document.createElement('script');s.src='"
					+ BaseSetting.getMoliVideoWebJS() + "';" + "document.body.appendChild(s);";
			view.loadUrl(jsfun);
		}
		super.onPageFinished(view, url);
		_delegate.onPageFinished(url);
	}

	private boolean _urlLoadingExecuted = false;
	
	public void reset() {
		_urlLoadingExecuted = false;
	}
	
	public boolean getIsUrlLoadingExecuted() {
		return _urlLoadingExecuted;
	}
}
