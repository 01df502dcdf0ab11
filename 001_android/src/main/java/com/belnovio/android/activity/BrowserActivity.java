package com.belnovio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.common.BrowserLocaljsObject;
import com.belnovio.android.common.BrowserWebClient;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Bookmark;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.BookmarkContainer;
import com.belnovio.android.view.BookmarkEditView;
import com.belnovio.android.view.BookmarkView;
import com.belnovio.android.view.widget.MRActionView;

/**
 * The web browser: the page of the "url" extra, or the "homeUrl" site under its "homeTile" title,
 * in a WebView joined to BrowserWebClient and to BrowserLocaljsObject ("local_obj"), through which
 * the page's script reports its title and video. A reported video is sent to the player (Play) or
 * to the download list (Download); a page's moli://download link queues its video at once. Each
 * titled page goes to the history. The bookmarks open over the page; with no page to open they
 * open at the start. A running browser takes new pages through setUrl.
 */
public class BrowserActivity extends MRBaseActivity implements BrowserWebClient.BrowserWebClientDelegate,
		BrowserLocaljsObject.BrowserLocaljsObjectDelegate, View.OnClickListener {
	private static BrowserActivity _instance = null;
	private WebView _webView;
	private EditText _urlText;
	private MRActionView _popView;
	private String _pageUrl, _title, _videoSrc;
	private boolean _fixedTitle = false;

	public static BrowserActivity get_instance() {
		return _instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		setContentView(R.layout.browser_activity);
		getCustomTopBar().showRightView(false);
		getCustomTopBar().getLeftView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Keeps the pages' cookies, which the downloader sends with their videos.
		CookieSyncManager.createInstance(this);
		_webView = (WebView) findViewById(R.id.moliwebview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new BrowserWebClient(this));
		_webView.addJavascriptInterface(new BrowserLocaljsObject(this), "local_obj");
		_urlText = (EditText) findViewById(R.id.SearchTextView);
		int[] buttons = { R.id.SearchGoBtn, R.id.SearchTextBtn, R.id.WebPlayContainer, R.id.WebDownloadContainer, R.id.WebViewBackBtn,
				R.id.WebViewForwardBtn, R.id.WebViewHomeBtn, R.id.bookmark_current, R.id.WebVideoDownloadListBtn };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = getIntent().getStringExtra("homeUrl");
			_fixedTitle = getIntent().hasExtra("homeTile");
			setTitle(getIntent().getStringExtra("homeTile"));
		}
		if (url != null)
			setUrl(url);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With no page to show, the browser starts on its bookmarks.
		if (_pageUrl == null)
			Utility.postInUIThread(new Runnable() {
				public void run() {
					if (!isFinishing() && _popView == null)
						showBookmarkPop(false);
				}
			}, 50);
	}

	public void setUrl(String url) {
		_pageUrl = url;
		_urlText.setText(url);
		_webView.loadUrl(url);
	}

	/**
	 * The bookmark list over the page; with addCurrent the editor of a new bookmark for this page
	 * opens on it.
	 */
	public void showBookmarkPop(boolean addCurrent) {
		dismissPopView();
		View contentView = LayoutInflater.from(this).inflate(R.layout.bookmark_activity, null);
		contentView.findViewById(R.id.dialog_close).setOnClickListener(this);
		BookmarkContainer container = (BookmarkContainer) contentView.findViewById(R.id.BookmarkContainer);
		BookmarkView.createView(this).show(container, 0, 0);
		if (addCurrent)
			BookmarkEditView.createView(this).show(container, 0, 0, BookmarkView.VIEWTYPE_BOOKMARKEDIT, _title, _pageUrl);
		_popView = new MRActionView(this, contentView);
		_popView.show();
	}

	/** Closes the bookmarks shown over the page. */
	public void dismissPopView() {
		if (_popView != null && _popView.isShowing())
			_popView.dismiss();
		_popView = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SearchGoBtn:
			String url = _urlText.getText().toString().trim();
			if (url.length() > 0)
				setUrl(url.contains("://") ? url : "http://" + url);
			break;
		case R.id.SearchTextBtn:
			_webView.reload();
			break;
		case R.id.WebPlayContainer:
			play(_videoSrc, _title, null);
			break;
		case R.id.WebDownloadContainer:
			handleMoliVideoUrl(_title, _videoSrc, _pageUrl);
			break;
		case R.id.WebViewBackBtn:
			if (_webView.canGoBack())
				_webView.goBack();
			break;
		case R.id.WebViewForwardBtn:
			if (_webView.canGoForward())
				_webView.goForward();
			break;
		case R.id.WebViewHomeBtn:
			setUrl(Setting.getHomeUrl());
			break;
		case R.id.bookmark_current:
			showBookmarkPop(true);
			break;
		case R.id.WebVideoDownloadListBtn:
			startActivity(new Intent(this, DownloadListActivity.class));
			break;
		case R.id.dialog_close:
			dismissPopView();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (_popView != null && _popView.isShowing())
			dismissPopView();
		else if (_webView.canGoBack())
			_webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		dismissPopView();
		if (_instance == this)
			_instance = null;
		_webView.destroy();
		super.onDestroy();
	}

	// ---- BrowserWebClientDelegate: called on the UI thread

	@Override
	public void showNetworkInfo() {
		MRUtility.showNetworkInfo(false);
	}

	@Override
	public void onPageStarted(String url) {
		_pageUrl = url;
		_videoSrc = null;
		_urlText.setText(url);
		findViewById(R.id.WebViewBtnLayout).setVisibility(View.GONE);
	}

	@Override
	public void onPageFinished(String url) {
	}

	/** Queues the video to the download list. */
	@Override
	public void handleMoliVideoUrl(String title, String videoUrl, String fromUrl) {
		if (Utility.stringIsEmpty(videoUrl))
			return;
		boolean queued = DownloadHelper.getInstance().queue(videoUrl, Utility.stringIsEmpty(title) ? videoUrl : title, fromUrl);
		showMessage(getString(queued ? R.string.browser_download_added : R.string.browser_download_exists), Gravity.BOTTOM);
	}

	// ---- BrowserLocaljsObjectDelegate: called by the page's script, off the UI thread

	@Override
	public void getTitle(final String title) {
		Utility.runInUIThread(new Runnable() {
			public void run() {
				_title = title;
				if (!_fixedTitle)
					setTitle(title);
				if (_pageUrl != null)
					Bookmark.insertHistoryUrl(_pageUrl, title);
			}
		});
	}

	@Override
	public void getVideoSrc(final String videoSrc) {
		Utility.runInUIThread(new Runnable() {
			public void run() {
				_videoSrc = videoSrc;
				findViewById(R.id.WebViewBtnLayout).setVisibility(View.VISIBLE);
			}
		});
	}

	/** Sends the video to the player. */
	@Override
	public void play(String videoSrc, String videoTitle, String header) {
		if (Utility.stringIsEmpty(videoSrc))
			return;
		PlayItem item = new PlayItem(videoSrc, videoTitle, 0, PlayItem.DECODE_UNKNOWN);
		item.pageUrl = _pageUrl;
		item.playItemSubType = PlayItem.PlayItemSubType.Browser;
		ObserverManager.getInstance().notify("notify_playactivity_begin", null, item);
	}

	@Override
	public void addHistoryClicked() {
	}
}
