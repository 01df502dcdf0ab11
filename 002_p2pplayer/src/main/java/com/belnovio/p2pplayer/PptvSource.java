package com.belnovio.p2pplayer;

import android.webkit.CookieManager;

import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PptvSource extends BaseParser implements HttpRequest.OnRequestComplete{
	private String resolvedUrl = null;
	private String sourceUrl = null;
	String channelId = null;
	String token = null;

	/**
	 * Returns the tail from the last "/" inclusive, e.g. "a/b/123" gives "/123". Null, empty or
	 * slash-free input gives null.
	 */
	static String lastSegment(String url)
	{
		String s = null;
		if(url != null && url.length() > 0)
		{
			final String delim = "/";
			int index = url.lastIndexOf(delim);
			if(index >= 0)
			{
				s = url.substring(index);
			}
		}
		return s;
	}
	
	/**
	 * Same steps as startChannel, without the base-class call.
	 */
	private void startResolve(String sourceUrl)
	{
		parseInfo.startTime = System.currentTimeMillis()/1000;
		resolvedUrl = null;
		token = null;
		this.sourceUrl = sourceUrl;
		String pattern = "pptv://";
		channelId = sourceUrl.substring(pattern.length());
		Runnable task = new Runnable(){
			@Override
			public void run() {
				boolean isVId = false;
				try
				{
					Integer.parseInt(channelId);
					isVId = true;
				}
				catch(NumberFormatException e)
				{
					
				}
				catch(Exception e)
				{
					
				}
				if(isVId == true)
				{
					String vidInfo = HttpRequest.httpRequestString("http://web-play.pptv.com/web-m3u8-" + channelId + ".m3u8");
					if(vidInfo != null && vidInfo.indexOf("http://") >= 0)
					{
						String vidStr = NativeLibLoader.extractBetween(vidInfo, "http://", ".m3u8");
						String segment = lastSegment(vidStr);
						if(segment != null)
						{
							channelId = segment.substring(1);
						}
					}
					parseInfo.sourceType = "pptv_vid";
				}
				else
				{
					parseInfo.sourceType = "pptv_live_api";
				}
				String htmlInfo = HttpRequest.httpRequestString("http://m.pptv.com/show/h1G4Np4EdLIVkics.html");
				if(htmlInfo != null && htmlInfo.indexOf("\"kk\":\"") >= 0)
				{
					token = NativeLibLoader.extractBetween(htmlInfo, "\"kk\":\"", "\"");
				}
				HttpRequest.asyncRequest("http://jump.synacast.com/live2/" + channelId, null,PptvSource.this);
			}			
		};
		Utility.runInBackground(task);
	}

	@Override
	public final boolean isReady() {
		
		return resolvedUrl != null;
	}
	
	@Override
	public final boolean canHandle(String sourceUrl) {
		
		return sourceUrl != null && sourceUrl.startsWith("pptv://");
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
	}
	
	@Override
	public final void startChannel(String sourceUrl)
	{
		super.startChannel(sourceUrl);
		if(this.resolvedUrl != null)
		{
			this.resolvedUrl = null;
		}
		parseInfo.startTime = System.currentTimeMillis()/1000;
		resolvedUrl = null;
		token = null;
		this.sourceUrl = sourceUrl;
		String pattern = "pptv://";
		// Everything after the 7-character prefix is the id. A source shorter than the prefix
		// makes substring throw, so only URLs that canHandle accepts may be passed.
		channelId = sourceUrl.substring(pattern.length());
		Runnable task = new Runnable(){
			@Override
			public void run() {
				boolean isVId = false;
				try
				{
					// Only ids that fit in an int count as video ids. Longer digit strings throw
					// NumberFormatException and take the live path.
					Integer.parseInt(channelId);
					isVId = true;
				}
				catch(NumberFormatException e)
				{
					
				}
				catch(Exception e)
				{
					
				}
				if(isVId == true)
				{
					String vidInfo = HttpRequest.httpRequestString("http://web-play.pptv.com/web-m3u8-" + channelId + ".m3u8");
					if(vidInfo != null && vidInfo.indexOf("http://") >= 0)
					{
						String vidStr = NativeLibLoader.extractBetween(vidInfo, "http://", ".m3u8");
						// The id is replaced by the last path segment of the first http URL in the
						// playlist. When the playlist has no such URL, the numeric id is kept.
						String segment = lastSegment(vidStr);
						if(segment != null)
						{
							channelId = segment.substring(1);
						}
					}
					parseInfo.sourceType = "pptv_vid";
				}
				else
				{
					parseInfo.sourceType = "pptv_live_api";
				}
				String htmlInfo = HttpRequest.httpRequestString("http://m.pptv.com/show/h1G4Np4EdLIVkics.html");
				if(htmlInfo != null && htmlInfo.indexOf("\"kk\":\"") >= 0)
				{
					// The token stays null when the page has no "kk" field.
					token = NativeLibLoader.extractBetween(htmlInfo, "\"kk\":\"", "\"");
				}
				// The answer arrives in onComplete on this instance.
				HttpRequest.asyncRequest("http://jump.synacast.com/live2/" + channelId, null,PptvSource.this);
			}			
		};
		Utility.runInBackground(task);
	}
	
	@Override
	public final Map getHttpHeader() {
		return null;
	}
	
	@Override
	public final void stopChannel(String sourceUrl)
	{
		super.stopChannel(sourceUrl);
	}

	@Override
	public void onComplete(int code, Map headers, byte[] data) {
		// With no body nothing is set, so isReady stays false. onError likewise only logs.
		if(data != null)
		{
			String json = null;
			try {
				json = new String(data,"UTF-8");
				Utility.LogD("Debug", "json = " + json);
			} catch (Exception e) {
			}
			String resultUrl = null;
			if(json != null)
			{
				Document doc = Utility.getDocument(json);
				if( doc != null && Utility.getNode(doc, "root") != null)
				{
					Node ipNode = Utility.getNode(doc, "server_host");
					Node hrefNode = Utility.getNode(doc, "delay_play_time");
					// delay_play_time is only checked for presence; the host alone goes into the
					// URL.
					if(ipNode != null & hrefNode != null)
					{
						resultUrl = "http://" + ipNode.getTextContent() + "/live/5/30/" + channelId + ".m3u8?type=m3u8.web.pad&playback=0&kk=" + token + "&o=v.pptv.com";
					}
					
				}
			}
			if(headers != null && resultUrl != null)
			{
				String cookieStr = "";
				List<String> cookies = (List<String>)headers.get("Set-Cookie");
				if(cookies != null)
				{
					Iterator<String> it = cookies.iterator();
					while(it.hasNext())
					{
						// Each cookie value is stored on its own against the result URL, so later
						// requests to it carry them.
						cookieStr = it.next();
						if(cookieStr != null && cookieStr.length() > 0)
						{
							CookieManager.getInstance().setCookie(resultUrl, cookieStr);
						}
					}
				}
			}
			resolvedUrl = resultUrl;
			// Falling back to the source URL means isReady turns true once any body arrives, even
			// when parsing found nothing.
			if(resolvedUrl == null)
			{
				resolvedUrl = this.sourceUrl;
			}
			// Whole seconds, matching startTime.
			parseInfo.endTime = System.currentTimeMillis()/1000;
			parseInfo.resultUrl = (resolvedUrl == null ? "" : resolvedUrl);
			parseInfo.parserName = PptvSource.class.getSimpleName();
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
