/*
 * Forwards analytics calls to the MobclickAgent library and sends playback reports as HTTP
 * requests. Most forwarders call the library only when Utility.DEBUG is false, while the begin/end
 * pairs and updateOnlineConfig call it unconditionally. logCdnDownload builds a parameter map and
 * goes through onEvent, so it is gated the same way. The three play reports each build a query
 * string on a background thread via Utility.runInBackgroundAsync and hand the full address to
 * HttpRequest.httpRequestString. updateOnlineConfig copies string values from the online
 * configuration into BaseSetting.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.os.Build;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AnalyticsHelper {

	static public void onKillProcess(final Context activity)
	{
		if(!Utility.DEBUG)MobclickAgent.onKillProcess(activity);
	}
	/**
	 * Ends the current session through onKillProcess and then starts a new one through onResume;
	 * reversing the order would end the session just begun.
	 */
	static public void resetSession(final Context activity) {
		if(!Utility.DEBUG)
		{
			MobclickAgent.onKillProcess(activity);
			MobclickAgent.onResume(activity);
		}
	}
	static public void onResume(final Context activity)
	{
		if(!Utility.DEBUG)MobclickAgent.onResume(activity);
	}
    static public void onPause(final Context activity)
    {
		if(!Utility.DEBUG)MobclickAgent.onPause(activity);
	}

	static public void onError(final Context activity)
	{
		if(!Utility.DEBUG)MobclickAgent.onError(activity);
	}

	static public void reportError(final Context activity, final String error)
	{
		if(!Utility.DEBUG)MobclickAgent.reportError(activity,error);
	}

	static public void reportError(final Context activity, final Throwable error)
	{
		if(!Utility.DEBUG)MobclickAgent.reportError(activity,error);
	}

	static public void onEvent(final Context activity, final String event, final String label)
	{
		if(!Utility.DEBUG)
			MobclickAgent.onEvent(activity,event,label);
	}

	static public void onEvent(final Context activity, final String event)
	{
		if(!Utility.DEBUG)MobclickAgent.onEvent(activity,event);
	}

	static public void onEvent(final Context activity, final String event, final HashMap<String,String> map)
	{
		if(!Utility.DEBUG)MobclickAgent.onEvent(activity,event,map);
	}

	/**
	 * The duration is sent as a decimal string under "__ct__", e.g. 1500 becomes "1500".
	 */
	static public void onEventDuration(final Context activity, final String event, final long duration)
	{
		if(!Utility.DEBUG)
		{
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("__ct__", String.valueOf(duration));
			MobclickAgent.onEvent(activity,event,params);
		}
	}

	/**
	 * Same as the overload above, with the label added under the "type" key.
	 */
	static public void onEventDuration(final Context activity, final String event, final String label, final long duration)
	{
		if(!Utility.DEBUG)
		{
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("type", label);
			params.put("__ct__", String.valueOf(duration));
			MobclickAgent.onEvent(activity,event,params);
		}
	}

	/** A resource download that had to try CDN mirrors past the first: which ones, how many, and the outcome. */
	static public void logCdnDownload(final String url, final java.util.List<String> domains, final int tries, final boolean success)
	{
		// domains must not be null; its entries are joined with commas, e.g. ["a","b"] gives
		// "a,b". The event uses Utility.getContext() because no context is passed in.
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("url", url);
		params.put("domains", Utility.joinString(domains.toArray(new String[0]), ","));
		params.put("tries", String.valueOf(tries));
		params.put("result", success ? "success" : "failed");
		onEvent(Utility.getContext(), "CdnDownload", params);
	}

	/**
	 * Begin and end are matched by event name, so onEventEnd must get the same string.
	 */
	static public void onEventBegin(final Context activity, final String event)
	{
		MobclickAgent.onEventBegin(activity,event);
	}

	static public void onEventEnd(final Context activity, final String event)
	{
		MobclickAgent.onEventEnd(activity,event);
	}

	/**
	 * primaryKey is what pairs this call with the later onKVEventEnd for the same event.
	 */
	static public void onKVEventBegin(final Context activity, final String event, final HashMap<String,String> map, final String primaryKey)
	{
		MobclickAgent.onKVEventBegin(activity,event,map,primaryKey);
	}

	static public void onKVEventEnd(final Context activity, final String event,final String primaryKey)
	{
		MobclickAgent.onKVEventEnd(activity,event,primaryKey);
	}
	static public void updateOnlineConfig(final Context context) {
		MobclickAgent.updateOnlineConfig(context);
		// The listener is registered right after the update request; its callback receives the
		// fetched configuration.
		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
			@Override
			public void onDataReceived(JSONObject data) {
				// The try wraps the whole loop, so an exception on one entry also skips every key
				// after it.
				try {
					if (data == null || data.length() <= 0)
						return;
					Iterator<String> iterator = data.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						// An empty key and non-string values are only skipped.
						if (Utility.stringIsEmpty(key))
							continue;
						Object value = data.get(key);
						if (value == null || !(value instanceof String))
							continue;
						BaseSetting.setOnlineConfig(key, (String) value);
					}
				} catch (Exception e) {

				}
			}
		});
	}
	
	/**
	 * Runs on a background thread. Note that duration goes into pos and startTime into vid, and
	 * durationLog is inserted without encodeURI while both urls are encoded.
	 */
	static public void uploadPlayInfo(final String url,final String refUrl,final int duration,final int startTime,final String durationLog,final String infoLog,final String stateLog){
		 Utility.runInBackgroundAsync(new Runnable() {
			 @Override
			public void run() {
				 StringBuilder sb = new StringBuilder();
		         sb.append(String.format("?type=playend&vu=%s&ru=%s&pos=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s", Utility.encodeURI(url),Utility.encodeURI(refUrl),String.valueOf(duration),String.valueOf(startTime),(durationLog == null ? "" : durationLog), BaseSetting.getAppArg(), String.valueOf(Utility.getVersionCode()),Build.VERSION.RELEASE));
		         // infoLog is parsed as XML; if no document results, the whole media block is
		         // skipped, and each node is optional on its own. Count, size and rate attributes
		         // go in unencoded, while the type attributes are encoded.
		         Document document = Utility.getDocument(infoLog);
		         if(document != null){
		        	 Node mediaNode = Utility.getNode(document, "media");
		        	 if(mediaNode != null)
		        		 sb.append(String.format("&mc=%s&md=%s&mb=%s", Utility.getAttribute(mediaNode, "count"),Utility.getAttribute(mediaNode, "duration"),Utility.getAttribute(mediaNode, "bitrate")));
		        	 
		        	 Node videoNode = Utility.getNode(document, "video");
		        	 if(videoNode != null)
		        		 sb.append(String.format("&vt=%s&vw=%s&vh=%s", Utility.encodeURI(Utility.getAttribute(videoNode, "type")),Utility.getAttribute(videoNode, "width"),Utility.getAttribute(videoNode, "height")));
		        	 
		        	 Node audioNode = Utility.getNode(document, "audio");
		        	 if(audioNode != null)
		        		 sb.append(String.format("&at=%s&ac=%s&ar=%s", Utility.encodeURI(Utility.getAttribute(audioNode, "type")),Utility.getAttribute(audioNode, "channels"),Utility.getAttribute(audioNode, "rate")));
		        	 
		        	 Node subtitleNode = Utility.getNode(document, "subtitle");
		        	 if(subtitleNode != null)
		        		 sb.append(String.format("&st=%s", Utility.encodeURI(Utility.getAttribute(subtitleNode, "type"))));
		         }
		         
		         // The same variable is reused for stateLog, whose nodes add first-frame, fps,
		         // bitrate, play/pause, buffering and error fields.
		         document = Utility.getDocument(stateLog);
		         if(document != null){
		        	 Node ffNode = Utility.getNode(document, "firstframe");
		        	 if(ffNode != null)
		        		 sb.append(String.format("&ffv=%s&ffa=%s", Utility.getAttribute(ffNode, "video"),Utility.getAttribute(ffNode, "audio")));
		        	 
		        	 Node fpsNode = Utility.getNode(document, "fps");
		        	 if(fpsNode != null)
		        		 sb.append(String.format("&fpsa=%s&fpsz=%s&fps=%s", Utility.getAttribute(fpsNode, "min"),Utility.getAttribute(fpsNode, "max"),Utility.getAttribute(fpsNode, "avg")));
		        	 
		        	 Node bitrateNode = Utility.getNode(document, "bitrate");
		        	 if(bitrateNode != null)
		        		 sb.append(String.format("&bita=%s&bitz=%s&bit=%s", Utility.getAttribute(bitrateNode, "min"),Utility.getAttribute(bitrateNode, "max"),Utility.getAttribute(bitrateNode, "avg")));
		        	 
		        	 Node durationNode = Utility.getNode(document, "duration");
		        	 if(durationNode != null)
		        		 sb.append(String.format("&pld=%s&pad=%s", Utility.getAttribute(durationNode, "play"),Utility.getAttribute(durationNode, "pause")));
		        	 
		        	 Node bufferingNode = Utility.getNode(document, "buffering");
		        	 if(bufferingNode != null)
		        		 sb.append(String.format("&bd=%s&bt=%s", Utility.getAttribute(bufferingNode, "duration"),Utility.getAttribute(bufferingNode, "times")));
		        	 
		        	 Node errorNode = Utility.getNode(document, "error");
		        	 if(errorNode != null)
		        		 sb.append(String.format("&err=%s", Utility.encodeURI(Utility.getAttribute(errorNode, "msg"))));
		        	 
		        	 // These "video" and "audio" lookups are in the stateLog document, not
		        	 // infoLog, and add only the bits attribute.
		        	 Node vbitsNode = Utility.getNode(document, "video");
		        	 if(vbitsNode != null)
		        		 sb.append(String.format("&vb=%s", Utility.encodeURI(Utility.getAttribute(vbitsNode, "bits"))));
		        	 
		        	 Node abitsNode = Utility.getNode(document, "audio");
		        	 if(abitsNode != null)
		        		 sb.append(String.format("&ab=%s", Utility.encodeURI(Utility.getAttribute(abitsNode, "bits"))));
		         }
		         
		         // The query string starts with "?", so it is appended directly to the fixed
		         // endpoint; the response is not used.
		         String args = sb.toString();
		         Utility.LogD("Debug","uploadPlayInfo: " + args);
		         HttpRequest.httpRequestString("http://stat.player-stats.example/log.aspx" + args);
			}
		 });
	}
	
	static public void onParserCompleted(final String url,final String refUrl,final int duration,final String durationLog){
		 Utility.runInBackgroundAsync(new Runnable() {
			 @Override
			public void run() {
				 StringBuilder sb = new StringBuilder();
		         // The report type is parsefailed when Utility.stringIsEmpty(url) holds and
		         // parsesuccess otherwise, e.g. url "" gives "?type=parsefailed&vu=...".
		         sb.append(String.format("?type=%s&vu=%s&ru=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s", (Utility.stringIsEmpty(url) ? "parsefailed":"parsesuccess"), Utility.encodeURI(url),Utility.encodeURI(refUrl),String.valueOf(duration),(durationLog == null ? "" : durationLog), BaseSetting.getAppArg(), String.valueOf(Utility.getVersionCode()),Build.VERSION.RELEASE));        
		         String args = sb.toString();
		         Utility.LogD("Debug","onParserCompleted: " + args);
		         HttpRequest.httpRequestString("http://stat.player-stats.example/log.aspx" + args);
			 }
		 
		 });
	}
	
	
	static public void onPlayFailed(final String url,final String refUrl,final int duration,final String durationLog){
		Utility.runInBackgroundAsync(new Runnable() {
			 @Override
			public void run() {
				 StringBuilder sb = new StringBuilder();
		         // Same fields as the parser report, without the type choice; type and err are
		         // both fixed to playfailed.
		         sb.append(String.format("?type=playfailed&vu=%s&ru=%s&vid=%s&t=%s&app=%s&o=a&v=%s&_v=%s&err=playfailed", Utility.encodeURI(url),Utility.encodeURI(refUrl),String.valueOf(duration),(durationLog == null ? "" : durationLog), BaseSetting.getAppArg(), String.valueOf(Utility.getVersionCode()),Build.VERSION.RELEASE));
		         String args = sb.toString();
		         Utility.LogD("Debug","onPlayFailed: " + args);
		         HttpRequest.httpRequestString("http://stat.player-stats.example/log.aspx" + args);
			 }
		 });
	}
}
