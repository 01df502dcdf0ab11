package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class IfengParser extends AbstractVideoParser {

	@Override
	public boolean canParse(Uri videoUri) {
		String host = videoUri.getHost().toLowerCase();
		return host.indexOf("ifeng.com") >= 0;
	}

	@Override
	public HashMap parse(Uri videoUri) {
		HashMap videoList = new HashMap();
		// The vid is the last path segment before ".shtml", e.g. .../abc123.shtml gives abc123.
		Pattern pattern = Pattern.compile("/([^/]+).shtml");
        Matcher m = pattern.matcher(videoUri.toString());
        String vid = "";
        if (m != null && m.find() && m.groupCount() > 0) {
        	vid = m.group(1);
        } else {
        	throw new ParserException(8, "can not find vid");
        }
        long now = (new Date()).getTime();
        
        // The current time in milliseconds is sent as both callback and "_".
        String url = String.format("http://dyn.v.ifeng.com/cmpp/video_msg_ipad.js?msg=%s&param=playermsg&callback=%s&_=%s", vid, now, now);
        
        String content = http().get(url);
        // The reply is wrapped in a callback, so the JSON is taken from the first "{" to the last
        // "}". A reply that begins with "{" is rejected because its index is 0.
        int jsonBegin = content.indexOf("{");
		int jsonEnd = content.lastIndexOf("}");
		if (jsonBegin <= 0 || jsonEnd <= 0) {
			throw new ParserException(10, url);
		}
		String videoInfoJSON = content.substring(jsonBegin, jsonEnd + 1);
		
		try {
			JSONTokener videoInfoJSONTokener = new JSONTokener(videoInfoJSON);
			JSONObject videoInfoJSONObject = (JSONObject) videoInfoJSONTokener.nextValue();
			if (videoInfoJSONObject.has("videoplayurl")) {
				String playUrl = videoInfoJSONObject.getString("videoplayurl");
				if (playUrl != null && playUrl.length() > 0) {
					videoList.put(VideoDefinition.VideoDefinition_SD, playUrl);
				}
			}
			if(videoList.size() == 0) {
				throw new ParserException(10, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ParserException(9, url);
		}
		return videoList;
	}

}
