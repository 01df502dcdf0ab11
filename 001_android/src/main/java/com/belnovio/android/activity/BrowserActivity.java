package com.belnovio.android.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web browser: shows the page of the "url" extra, or the "homeUrl" site under its "homeTile"
 * title. A running browser takes new pages through setUrl.
 */
public class BrowserActivity extends MRBaseActivity {
	private static BrowserActivity _instance = null;
	private WebView _webView;

	public static BrowserActivity get_instance() {
		return _instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		_webView = new WebView(this);
		_webView.setWebViewClient(new WebViewClient());
		setContentView(_webView);
		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = getIntent().getStringExtra("homeUrl");
			setTitle(getIntent().getStringExtra("homeTile"));
		}
		if (url != null)
			setUrl(url);
	}

	public void setUrl(String url) {
		_webView.loadUrl(url);
	}

	/** Closes the bookmarks shown over the page; this browser opens none over it. */
	public void dismissPopView() {
	}

	@Override
	protected void onDestroy() {
		if (_instance == this)
			_instance = null;
		super.onDestroy();
	}
}
