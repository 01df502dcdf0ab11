package com.belnovio.p2pplayer;

import com.belnovio.android.net.util.HttpRequest;

import java.util.Map;

public class FjtvPlayer extends BaseParser implements HttpRequest.OnRequestComplete{
	String m3u8Url = null;
	private String activeUrl = null;
	
	@Override
	public final boolean isReady() {
		return m3u8Url != null;
	}

	@Override
	public final boolean canHandle(String url) {
		return url != null && url.contains("fjtv://");
	}

	@Override
	public final void init() {
	}
	
	@Override
	public final void destroy() {
		super.destroy();
		m3u8Url = null;
	}

	@Override
	public final void startChannel(String url) {
		super.startChannel(url);
		synchronized (this) {
			activeUrl = url;
		}
		
		if (m3u8Url != null) {
			m3u8Url = null;
		}
		new Thread(new FjtvFetchTask(this,url)).start();
	}

	@Override
	public final void stopChannel(String url) {
		super.stopChannel(url);
		synchronized (this) {
			activeUrl = null;
			m3u8Url = null;
		}
	}
	
	@Override
	public final String resolveUrl(String url) {
		return m3u8Url;
	}
	
	@Override
	public final Map getHttpHeader() {
		return null;
	}
	
	void resolveChannel(String url) {
		parseInfo.requestTime = System.currentTimeMillis() / 1000;
		if(url != null){
			String id = null;
			if (url.contains("fjtv://live1.fjtv.net")) {
				int idx = url.indexOf("cid=");
				if(idx > 0){
					id = url.substring(idx + 4);
					idx = id.indexOf("&");
					if(idx > 0)
						id = id.substring(0, idx);
				}
			}
			if (id != null && id.length() > 0) {
				String resp = HttpRequest.httpRequestString("http://v.fjtv.net/m2o/player/drm.php?url=http%3A%2F%2Flive1%2Efjtv%2Enet%2F" + id + "%2Fsd%2Flive%2Em3u8&cid=");
				if(resp != null && resp.length() > 0){
					synchronized (this) {
						if (url.equals(activeUrl)) {
							m3u8Url = resp.trim();
						}
					}
				}
				
				// Parse info is recorded whenever an id was found, even if the reply was empty and
				// resultUrl ends up "".
				parseInfo.sourceType = "pc_web";
				parseInfo.resultTime = System.currentTimeMillis() / 1000;
				parseInfo.resultUrl = m3u8Url == null ? "" : m3u8Url;
		        parseInfo.playerName = FjtvPlayer.class.getSimpleName();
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
