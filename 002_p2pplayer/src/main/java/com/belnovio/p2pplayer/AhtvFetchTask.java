/*
 * Resolves the playable stream URL for an AhtvPlayer on a worker thread by chaining three blocking
 * HTTP calls. A keep-alive request yields a time value, a channel XML request yields a base URL,
 * and a request to the owner's drmUrl turns that base URL into the final playlist URL. The result
 * reaches owner.m3u8Url only if the channel is still the owner's requestedUrl, checked under the
 * owner's lock, so a slow run for an abandoned channel cannot replace a newer one.
 */
package com.belnovio.p2pplayer;

import com.belnovio.android.net.util.HttpRequest;

import java.net.URLEncoder;

/*package-private*/final class AhtvFetchTask implements Runnable{
	final AhtvPlayer owner;
	final String channelUrl;

	AhtvFetchTask(AhtvPlayer owner, String pageUrl) {
		this.owner = owner;
		this.channelUrl = pageUrl;
	}
	
	@Override
	public final void run() {
		String id = null;
		int idx = channelUrl.indexOf("&id=");
		if(idx <= 0)
			idx = channelUrl.indexOf("?id=");
		if(idx > 0)
			id = channelUrl.substring(idx + 4);
		
		// This label fills the live path segment inside the encoded page URL sent with the channel
		// XML request.
		String extractLabel = NativeLibLoader.extractBetween(channelUrl, "/live/", "/");
		
		String keepResp = HttpRequest.httpRequestString(owner.keepAliveUrl + id);
		String time = null;
		// If the keep-alive reply is empty, time stays null and an empty time parameter is sent.
		if(keepResp != null && keepResp.length() > 0)
			time = NativeLibLoader.extractBetween(keepResp, "current=\"", "\"/");
		String resp = HttpRequest.httpRequestString(owner.channelXmlUrl + "&time=" + (time == null ? "" : time)+"&url=http%3A%2F%2Fv%2Eahtv%2Ecn%2Flive%2F"+extractLabel+"%2F&id="+id);
		// time is reused from here on to hold the base URL and then the playlist URL.
		time = null;
		String url = null;
		if (resp != null && resp.length() > 0) {
			String video = NativeLibLoader.extractBetween(resp, "<video", ">");
			if (video != null && video.length() > 0) {
				time = NativeLibLoader.extractBetween(video, "baseUrl=\"", "\"");
			}
		}
		if (time != null && time.length() > 0)
			time += "hd/live.m3u8";
		else
			time = null;
		String encodeStr= null;
		try {
			if (time != null)
				encodeStr = URLEncoder.encode(time, "UTF-8");
		} catch (Exception e) {}
		// drmUrl already ends with "?", so this appends "url=" and the encoded playlist URL as its
		// query.
		resp = encodeStr == null ? null : HttpRequest.httpRequestString(String.format("%surl=%s", owner.drmUrl, encodeStr));
		if (resp != null && resp.length() > 0) {
			url = resp.trim();
		}
		synchronized (owner) {
			if (channelUrl.equals(owner.requestedUrl))
				owner.m3u8Url = url;
		}
		// Parse info is written on every run, including runs whose result was discarded as stale.
		owner.parseInfo.sourceType = "time_m3uurl_localm3u";
		owner.parseInfo.resultTime = System.currentTimeMillis() / 1000;
		owner.parseInfo.resultUrl = owner.m3u8Url == null ? "" : owner.m3u8Url;
        owner.parseInfo.playerName = AhtvPlayer.class.getSimpleName();
	}
}
