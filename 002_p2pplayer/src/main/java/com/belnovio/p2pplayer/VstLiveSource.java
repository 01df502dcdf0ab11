package com.belnovio.p2pplayer;

import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.MD5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves these live URLs by adding a time-based MD5 key and, for vlive letv/pptv paths,
 * following the returned playlist to a stream URL. resolveUrl2 blocks on network I/O, so it is run
 * on its own thread.
 */
public class VstLiveSource extends BaseParser {
	
	String resolvedUrl = null;
	String vliveUrl = null;
	String userAgent2  = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0; GGwlPlayer/QQ100000001)";
	
	void resolveUrl2(String sourceUrl)
	{
		parseInfo.startTime = System.currentTimeMillis()/1000;
		resolvedUrl = null;
		if(sourceUrl != null)
		{	
			if((sourceUrl.contains("?k=") == false) && (sourceUrl.contains("52itv.cn/live_m3u8/") ||
					sourceUrl.contains("myvst.net/live_m3u8/") ||
					sourceUrl.contains("91vst.com/live_m3u8/")))
			{
				long startTime = -1;
				// Server time is preferred. A missing, unparsable or non-positive value falls back
				// to the local clock in seconds.
				String json = HttpRequest.httpRequestString("http://api.letv.com/time?_r=0");
				if(json != null && json.length() > 0)
				{
					try {
						JSONObject jo = new JSONObject(json);
						startTime = jo.getLong("stime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(startTime <= 0)
				{
					startTime = System.currentTimeMillis()/1000;
				}
				String keyStr = "st=VstLive_Player/QQ100000001&tm=" + startTime; 
				keyStr = MD5Util.getMD5String(keyStr);
				// The key is the MD5 hex followed by "-" and the same seconds, e.g. "<md5>-1000".
				keyStr = keyStr + "-" + startTime;
				resolvedUrl = sourceUrl + "?k=" + keyStr;
			}
			if(sourceUrl.contains(".52itv.cn/vlive/"))
			{
				long startTime = -1;
				String json = HttpRequest.httpRequestString("http://api.letv.com/time?_r=0");
				if(json != null && json.length() > 0)
				{
					try {
						JSONObject jo = new JSONObject(json);
						startTime = jo.getLong("stime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(startTime <= 0)
				{
					startTime = System.currentTimeMillis()/1000;
				}
				String timeStr = Long.toString(startTime);
				int s = sourceUrl.lastIndexOf("/");
				String channelStr = "";
				if(s > 0)
				{
					// For example, ".../vlive/abc.m3u8" gives "abc". With no "/" past index 0, the
					// channel part stays empty.
					channelStr = sourceUrl.substring(s + 1);
					int e = channelStr.indexOf(".");
					if(e >= 0)
					{
						channelStr = channelStr.substring(0, e);
					}
				}
				String keyStr = String.format("%s&%s&%s,%s", channelStr, timeStr, "VLIVE_KEY_PLACEHOLDER", "GGwlPlayer/QQ100000001");
				String md5StrKey = MD5Util.getMD5String(keyStr);
				// Append with "&" when the source already has a query; otherwise start one with
				// "?".
				if(sourceUrl.contains("?"))
				{
					vliveUrl = String.format("%s&tm*=%s&key*=%s", sourceUrl, timeStr, md5StrKey);
				}
				else
				{
					vliveUrl = String.format("%s?tm*=%s&key*=%s", sourceUrl, timeStr, md5StrKey);
				}
				parseInfo.sourceType = "vst_vlive";
			}			
			
			
			// Only these two paths are fetched. Other URLs leave the end time and result unset, and
			// other vlive URLs leave resolvedUrl null.
			if(vliveUrl != null && (vliveUrl.contains("/vlive/letv/") || vliveUrl.contains("/vlive/pptv/")))
			{
				String url = vliveUrl;				
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("User-Agent", "GGwlPlayer/QQ100000001");
				if(vliveUrl.contains("/vlive/letv/"))
				{
					parseInfo.sourceType = "vst_letv";
				}
				else if(vliveUrl.contains("/vlive/pptv/"))
				{
					parseInfo.sourceType = "vst_pptv";
				}
				byte[] data = HttpRequest.downloadSync(url, headers, null);
				String vlive = null;
				if(data != null && data.length > 0)
				{
					vlive = new String(data, 0, data.length);
				}
				if(vlive != null && vlive.contains("http://live.gslb.letv.com/gslb"))
				{
					int s = vlive.indexOf("http://live.gslb.letv.com/gslb");
					if(s != -1)
					{
						if(s > 0)
						{
							vlive = vlive.substring(s);
						}
						else
						{
							vlive = null;
						}
						if(vlive != null && vlive.length() > 0)
						{
							// Keep only the first line from the gslb URL on. "\n" and "\r" are cut
							// separately so either line ending works.
							int e = vlive.indexOf("\n");
							if(e != -1)
							{
								vlive = vlive.substring(0, e);
							}
							e = vlive.indexOf("\r");
							if(e != -1)
							{
								vlive = vlive.substring(0, e);
							}
							Map<String,String> headers2 = new HashMap<String,String>();
							headers2.put("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
							String gslb = vlive;
							data = HttpRequest.downloadSync(gslb, headers2, null);
							String s2 = null;
							if(data != null && data.length > 0)
							{
								s2 = new String(data, 0, data.length);
							}
							if(s2 != null && s2.length() > 0)
							{
								String key_start = "<location><![CDATA[";
								String key_end = "]]></location>";
								int m_s = s2.indexOf(key_start);
								int m_e = s2.indexOf(key_end);
								if(m_s != -1 && m_e != -1)
								{
									m_s += key_start.length();
									String m3u8 = s2.substring(m_s, m_e);
									String key_stream_id = "stream_id=";
									String gslb_stream_id = null;
									m_s = gslb.indexOf(key_stream_id);
									// A stream_id at index 0 is ignored. The value runs to the
									// next "&", e.g. "...?stream_id=x&a=1" gives "stream_id=x".
									if(m_s > 0)
									{
										gslb_stream_id = gslb.substring(m_s);
										m_e = gslb_stream_id.indexOf("&");
										if(m_e > 0)
										{
											gslb_stream_id = gslb_stream_id.substring(0, m_e);
										}
									}
									String m3u8_stream_id = null;
									m_s = m3u8.indexOf(key_stream_id);
									if(m_s > 0)
									{
										m3u8_stream_id = m3u8.substring(m_s);
										m_e = m3u8_stream_id.indexOf("&");
										if(m_e > 0)
										{
											m3u8_stream_id = m3u8_stream_id.substring(0, m_e);
										}
									}
									// Accept the redirect only when both URLs carry the same stream id
									if(gslb_stream_id != null && m3u8_stream_id != null && gslb_stream_id.equals(m3u8_stream_id))
									{
										// getHttpHeader then returns the same user agent that
										// fetched the gslb response.
										userAgent2 = "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
										resolvedUrl = m3u8;
									}
								}
							}
						}
					}
				}
				else if(vlive != null && vlive.length() > 0)
				{
					// Takes the first http URL in the body, cut at the end of its line.
					int s = vlive.indexOf("http://");
					if(s >= 0)
					{
						vlive = vlive.substring(s);
					}
					else
					{
						vlive = null;
					}
					if(vlive != null && vlive.length() > 0)
					{
						int e = vlive.indexOf("\n");
						if(e != -1)
						{
							vlive = vlive.substring(0, e);
						}
						e = vlive.indexOf("\r");
						if(e != -1)
						{
							vlive = vlive.substring(0, e);
						}
						// A null user agent makes getHttpHeader return null, so playback sends no
						// custom header.
						userAgent2 = null;
						resolvedUrl = vlive;
					}
				}
				parseInfo.endTime = System.currentTimeMillis()/1000;
				parseInfo.resultUrl = (resolvedUrl == null ? "" : resolvedUrl);
				parseInfo.parserName = VstLiveSource.class.getSimpleName();
			}
			
		}

	}
	
	@Override
	public final boolean isReady() {
		
		return resolvedUrl != null;
	}
	
	@Override
	public final boolean canHandle(String sourceUrl) {
		// URLs already carrying "?k=" are refused, so a keyed URL is not keyed again.
		if(sourceUrl != null &&
				((sourceUrl.contains("52itv.cn/live_m3u8/") ||
						sourceUrl.contains("myvst.net/live_m3u8/") ||
						sourceUrl.contains("91vst.com/live_m3u8/")) || sourceUrl.contains(".52itv.cn/vlive/"))
				&& sourceUrl.contains("?k=") == false) {
			return true;
		}
		return false;
	}
	@Override
	public final String resolveUrl(String sourceUrl) {
		return resolvedUrl;
	}
	
	@Override
	public final void init() {
		
	}
	@Override
	public final void destroy() {
		super.destroy();
		this.resolvedUrl = null;
	}
	
	@Override
	public final void startChannel(String sourceUrl)
	{
		super.startChannel(sourceUrl);
		if(this.resolvedUrl != null)
		{
			this.resolvedUrl = null;
		}
		// Each call starts a new thread. The result is cleared first so isReady stays false until
		// that thread sets it.
		new Thread(new ResolveUrl2Task(this, sourceUrl)).start();
	}
	
	@Override
	public final Map getHttpHeader() {
		Map headers = null;
        // Returns null when no user agent is set.
        if (userAgent2 != null && userAgent2.length() > 0) {            
        	headers = new HashMap<String,String>();
            headers.put("User-Agent", userAgent2);
        }
		return headers;
	}
	
	@Override
	public final void stopChannel(String sourceUrl)
	{
		super.stopChannel(sourceUrl);
		// Clearing the result makes isReady false until the next resolve.
		this.resolvedUrl = null;
	}
}
