package com.belnovio.p2pplayer;

import com.belnovio.android.net.util.HttpRequest;

import java.util.Map;

public class BrtnPlayer extends BaseParser implements HttpRequest.OnRequestComplete{
	String m3u8Url = null;
	private String requestedUrl = null;
	
	@Override
	public final boolean isReady() {
		return m3u8Url != null;
	}

	@Override
	public final boolean canHandle(String url) {
		return url != null && url.contains("brtn://");
	}

	@Override
	public final void init() {
	}

	@Override
	public final void destroy() {
		super.destroy();
		synchronized (this) {
			requestedUrl = null;
			m3u8Url = null;
		}
	}

	@Override
	public final void startChannel(String url) {
		super.startChannel(url);
		
		synchronized (this) {
			requestedUrl = url;
			if (m3u8Url != null) {
				m3u8Url = null;
			}
		}
		new Thread(new BrtnFetchTask(this, url)).start();
	}

	@Override
	public final void stopChannel(String url) {
		super.stopChannel(url);
		synchronized (this) {
			requestedUrl = null;
			m3u8Url = null;
		}
	}
	
	@Override
	public final String resolveUrl(String url) {
		return m3u8Url;
	}
	
	void resolveChannel(String url) {
		parseInfo.requestTime = System.currentTimeMillis() / 1000;
		parseInfo.sourceType = "pc_web";
		if(url != null){
			String id = null;
			if (url.contains("brtn://his.cdn.brtn.cn")) {
				int idx = url.indexOf("cid=");
				if(idx > 0){
					id = url.substring(idx + 4);
					idx = id.indexOf("&");
					if(idx > 0)
						id = id.substring(0, idx);
				}
			}
			if (id != null && id.length() > 0) {
				String resp = HttpRequest.httpRequestString("http://itv.brtn.cn/channel");
				String m3uUrl = null;
				if(resp != null && resp.length() > 0){
					m3uUrl = NativeLibLoader.extractBetween(resp, "m3u8_url=\"", "\"");
					// m3u8_url values of 23 characters or fewer are ignored, and then no parse
					// result is recorded.
					if(m3uUrl != null && m3uUrl.length() > 23){
						// origId is the page's channel= value; every occurrence of it in the
						// playlist URL is replaced by the cid.
						String origId = NativeLibLoader.extractBetween(resp, "channel=", "&");
						if(origId != null) {
							synchronized (this) {
								if (url.equals(requestedUrl))
									m3u8Url = m3uUrl.replace(origId, id);
							}
						}
						parseInfo.resultTime = System.currentTimeMillis() / 1000;
						parseInfo.resultUrl = m3u8Url == null ? "" : m3u8Url;
				        parseInfo.playerName = BrtnPlayer.class.getSimpleName();
					}
				}
			}
		}
	}
	
	@Override
	public void onComplete(int status_code, Map header,
			byte[] data) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}
}
