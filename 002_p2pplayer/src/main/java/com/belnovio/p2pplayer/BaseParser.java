package com.belnovio.p2pplayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the sources: keeps the record of the last resolve, which getLog reports.
 */
public abstract class BaseParser implements PlayerSource {
	/** Sources write either startTime/endTime/parserName or requestTime/resultTime/playerName; both name the same thing. */
	static final class ParseInfo {
		long startTime, requestTime, endTime, resultTime;
		String parserName, playerName, resultUrl, sourceType;
	}

	ParseInfo parseInfo = new ParseInfo();

	/** A new channel starts a new record. */
	@Override
	public void startChannel(String url) {
		parseInfo = new ParseInfo();
	}

	@Override
	public void stopChannel(String url) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public Map getHttpHeader() {
		return null;
	}

	@Override
	public JSONObject getLog() {
		ParseInfo info = parseInfo;
		JSONObject jo = new JSONObject();
		try {
			jo.put("parserName", info.parserName != null ? info.parserName : info.playerName);
			jo.put("sourceType", info.sourceType);
			jo.put("startTime", info.startTime != 0 ? info.startTime : info.requestTime);
			jo.put("endTime", info.endTime != 0 ? info.endTime : info.resultTime);
			jo.put("parsedURL", info.resultUrl == null ? "" : info.resultUrl);
		} catch (Exception e) {
		}
		return jo;
	}
}
