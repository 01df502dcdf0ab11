/*
 * Contract for each stream source: claim URLs, start and stop channels, report readiness, resolve
 * playable URLs, and expose logs and headers.
 */
package com.belnovio.p2pplayer;

import java.util.Map;

import org.json.JSONObject;

public interface PlayerSource {
	public boolean canHandle(String url);
	public void init();
	public void startChannel(String url);
	public void stopChannel(String url);
	public boolean isReady();
	public String resolveUrl(String url);
	public void destroy();
	public JSONObject getLog();
	public Map getHttpHeader();
}
