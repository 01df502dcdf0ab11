package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class KankanParser extends AbstractVideoParser {
	
	@Override
	public boolean canParse(Uri videoUri) {
		String host = videoUri.getHost().toLowerCase();
		return host.indexOf("kankan.com") >= 0;
	}
	
	/**
	 * Both gcids stay empty when the reply has no braces. Missing surls or msurls throws code 10.
	 */
	private KankanSourceIds resolveSourceIds(KankanVideoIds videoIds) {
        if (videoIds == null || Utility.stringIsEmpty(videoIds.vid) || Utility.stringIsEmpty(videoIds.subVid))
  			throw new ParserException(8, "can not find vid or sub vid");
	    KankanSourceIds sourceIds = new KankanSourceIds(this);
	    int vid = Utility.parseInt(videoIds.vid);
	    // Files are bucketed by vid/1000, e.g. vid 123456 and subVid 7 give /123/123456/7.js.
	    String url = String.format("http://api.movie.kankan.com/vodjs/subdata/%d/%d/%s.js",
                   vid/1000, vid, videoIds.subVid);
	    String content = http().get(url);
        int jsonBegin = content.indexOf("{");
		int jsonEnd = content.lastIndexOf("}");
		if (jsonBegin <= 0 || jsonEnd <= 0) {
			return sourceIds;
		}
		String videoInfoJSON = content.substring(jsonBegin, jsonEnd + 1);
		JSONTokener videoInfoJSONTokener = new JSONTokener(videoInfoJSON);
		try {
			JSONObject videoInfoJSONObject = (JSONObject) videoInfoJSONTokener.nextValue();
			if (videoInfoJSONObject.has("surls")) {
				JSONArray surls = videoInfoJSONObject.getJSONArray("surls");
				for (int i = 0; i < surls.length(); i++) {
					String surl = surls.getString(i);
					String[] temp = surl.split("/");
					if (temp.length > 5) {
						sourceIds.backupGcid = temp[4].toUpperCase();
						break;
					}
				}
			} else {
				throw new ParserException(10, url);
			}
			if (videoInfoJSONObject.has("msurls")) {
				JSONArray msurls = videoInfoJSONObject.getJSONArray("msurls");
				for (int i = 0; i < msurls.length(); i++) {
					String murl = msurls.getString(i);
					String[] temp = murl.split("/");
					if (temp.length > 5) {
						sourceIds.mainGcid = temp[4].toUpperCase();
						break;
					}
				}
			} else {
				throw new ParserException(10, url);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ParserException(9, url);
		}
        return sourceIds;
	}
	
	private CdnInfo parseCdnList(String content, String gcid) {
		ArrayList<KankanCdnServer> servers = new ArrayList<KankanCdnServer>();
		// The array ends at the first "]", so an entry that contains a bracket breaks parsing.
		Pattern cdnListPattern = Pattern.compile("cdnlist1[\\s]*:[\\s]*(\\[[^\\]]+\\])");
		Matcher m = cdnListPattern.matcher(content);
		if (m != null && m.find() && m.groupCount() > 0) {
			String cdnListJSON = m.group(1);
			JSONTokener cdnListJSONTokener = new JSONTokener(cdnListJSON);
			try {
				JSONArray cdnListArray = (JSONArray) cdnListJSONTokener.nextValue();
				for (int i = 0; i < cdnListArray.length(); i++) {
					KankanCdnServer server = new KankanCdnServer(this);
					JSONObject cdnJSONObject = cdnListArray.getJSONObject(i);
					if (cdnJSONObject.has("ip"))
						server.ip = cdnJSONObject.getString("ip");
					if (cdnJSONObject.has("port"))
						server.port = cdnJSONObject.getString("port");
					if (cdnJSONObject.has("path"))
						server.path = cdnJSONObject.getString("path");
					servers.add(server);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ParserException(9, cdnListJSON);
			}
		}
		
		CheckParams checkParams = null;
		
		// The object ends at the first "}".
		Pattern checkParamPattern = Pattern.compile("jsCheckOutObj[\\s]*=[\\s]*(\\{[^\\}]+\\})");
		m = checkParamPattern.matcher(content);
		if (m != null && m.find() && m.groupCount() > 0) {
			String checkParamsJSON = m.group(1);
			JSONTokener checkParamsJSONTokener = new JSONTokener(checkParamsJSON);
			try {
				JSONObject checkParamsJSONObject = (JSONObject) checkParamsJSONTokener.nextValue();
				checkParams = new CheckParams(this);
				if (checkParamsJSONObject.has("param1"))
					checkParams.param1 = checkParamsJSONObject.getString("param1");
				if (checkParamsJSONObject.has("param2"))
					checkParams.param2 = checkParamsJSONObject.getString("param2");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ParserException(9, checkParamsJSON);
			}
		}
		
		// null means this reply is unusable and lets the caller try the backup host. Malformed
		// JSON throws code 9 instead.
		if (checkParams == null || Utility.stringIsEmpty(checkParams.param1) ||
			Utility.stringIsEmpty(checkParams.param2) || servers.size() <= 0)
			return null;
		
		CdnInfo cdnInfo = new CdnInfo(this);
		cdnInfo.servers = servers;
		cdnInfo.checkParams = checkParams;
		cdnInfo.gcid = gcid;
		return cdnInfo;
	}

	@Override
	public HashMap parse(Uri videoUri) {
		HashMap videoList = new HashMap();
		String html = http().get(videoUri.toString());
		KankanVideoIds videoIds = null;
		if (html != null && html.length() > 0) {
			String movieId = "";
			String subId = "";
			Pattern movieIdPattern = Pattern.compile("G_MOVIEID[\\s]*=[\\s]*['\"]?([\\d]+)['\"]?");
			Matcher m = movieIdPattern.matcher(html);
			if (m != null && m.find() && m.groupCount() > 0) {
				movieId = m.group(1);
			}
			
			if (Utility.stringIsEmpty(movieId)) {
				movieIdPattern = Pattern.compile("\\?movieid[\\s]*=[\\s]*([0-9]+)");
				m = movieIdPattern.matcher(html);
				if (m != null && m.find() && m.groupCount() > 0) {
					movieId = m.group(1);
				}
			}
			
			// [\d]* can match an empty value, which falls through to the later patterns.
			movieIdPattern = Pattern.compile("G_SUBMOVIEID[\\s]*=[\\s]*['\"]?([\\d]*)['\"]?");
			m = movieIdPattern.matcher(html);
			if (m != null && m.find() && m.groupCount() > 0) {
				subId = m.group(1);
			}
			
			if (Utility.stringIsEmpty(subId)) {
				movieIdPattern = Pattern.compile("subids[\\s]*:[\\s]*\\[([\\d]+)");
				m = movieIdPattern.matcher(html);
				if (m != null && m.find() && m.groupCount() > 0) {
					subId = m.group(1);
				}
			}
			
			if (Utility.stringIsEmpty(subId)) {
				movieIdPattern = Pattern.compile("G_SUBMOVIE_DATA[\\s]*=[\\s]*[^a-z0-9]*submovieid:([0-9]+)");
				m = movieIdPattern.matcher(html);
				if (m != null && m.find() && m.groupCount() > 0) {
					subId = m.group(1);
				}
			}
			
			if (Utility.stringIsEmpty(subId)) {
				movieIdPattern = Pattern.compile("subid[\\s]*=[\\s]*([0-9]+)");
				m = movieIdPattern.matcher(html);
				if (m != null && m.find() && m.groupCount() > 0) {
					subId = m.group(1);
				}
			}
			if (Utility.stringIsEmpty(movieId) || Utility.stringIsEmpty(subId)) {
				videoIds = null;
			} else {
			    videoIds = new KankanVideoIds(this);
			    videoIds.vid = movieId;
			    videoIds.subVid = subId;
			}
		}
		if(videoIds == null)
			throw new ParserException(8, "can not find vid or sub vid");
		// Checks the ids again and throws code 8 if either is empty.
		KankanSourceIds sourceIds = resolveSourceIds(videoIds);
		HashMap headers = new HashMap();
		headers.put("Referer", videoUri.toString());
		CdnInfo cdnInfo = null;
		try {
			if (!Utility.stringIsEmpty(sourceIds.mainGcid)) {
			    String url = "http://mp4.cl.kankan.com/getCdnresource_flv?gcid=" + sourceIds.mainGcid;
			    String content = http().request(url, null, headers, null, "utf-8", false);
			    cdnInfo = parseCdnList(content, sourceIds.mainGcid);
		    }
		} catch (ParserException e) {
		    e.printStackTrace();
		}
		// The backup host is used only when the main one yields no cdnInfo.
		if (cdnInfo == null && !Utility.stringIsEmpty(sourceIds.backupGcid)) {
			String url = "http://p2s.cl.kankan.com/getCdnresource_flv?gcid=" + sourceIds.backupGcid;
			String content = http().request(url, null, headers, null, "utf-8", false);
			cdnInfo = parseCdnList(content, sourceIds.mainGcid);
		}
		if (cdnInfo == null)
			throw new ParserException(9, "can not find cdnInfo");
		
		// Both check params are part of the digest, and param2 is also sent as key1.
		String secret = MD5Util.getMD5String("KEY_SALT_PLACEHOLDER" + cdnInfo.checkParams.param1 + cdnInfo.checkParams.param2);
		for (int i=0; i < cdnInfo.servers.size(); i++) {
		    // The port read from the list is ignored; port 80 is always used.
		    String url = "http://" + cdnInfo.servers.get(i).ip + ":80/" + cdnInfo.servers.get(i).path;
		    String playUrl = url + "?key=" + secret + "&key1=" + cdnInfo.checkParams.param2;
		    if (!Utility.stringIsEmpty(playUrl)) {
		    	videoList.put(VideoDefinition.VideoDefinition_SD, playUrl);
		    	break;
		    }
		}
		return videoList;
	}
}
