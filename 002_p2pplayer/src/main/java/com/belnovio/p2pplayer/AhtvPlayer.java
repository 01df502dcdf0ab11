package com.belnovio.p2pplayer;

public class AhtvPlayer extends BaseParser {
	String m3u8Url = null;
	String requestedUrl = null;
	/**
	 * The fetch task appends the channel id to this URL, and time, url and id parameters to
	 * channelXmlUrl below.
	 */
	String keepAliveUrl = "http://www.ahtv.cn/m2o/player/keep_alive.php?time=0&extend=&id="; //+id
	String channelXmlUrl = "http://www.ahtv.cn/m2o/player/channel_xml.php?extend=&first=1"; //+&time= &url= &id=
	String drmUrl = "http://www.ahtv.cn/m2o/player/drm.php?"; //url=
	
	@Override
	public final boolean canHandle(String url) {
		return url != null && url.startsWith("ahtv://");
	}
	
	@Override
	public final boolean isReady() {
		return m3u8Url != null;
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
		
		// Setting requestedUrl under the lock is what lets a still-running task for an earlier
		// channel see it is stale.
		synchronized (this) {
			requestedUrl = url;
			if (m3u8Url != null) {
				m3u8Url = null;
			}
		}
		fetchUrl(url);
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
	
	/**
	 * A null url only stamps the request time and starts no thread.
	 */
	private void fetchUrl(String url){
		parseInfo.requestTime = System.currentTimeMillis() / 1000;
		if(url != null){
			m3u8Url = null;
			new Thread(new AhtvFetchTask(this, url)).start();
			
		}
	}
}
