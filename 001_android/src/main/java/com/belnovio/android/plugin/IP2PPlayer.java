/*
 * Declares what a P2P player plugin offers per URL: detecting P2P URLs, starting and stopping
 * channels, mapping them to playable URLs with headers and logs.
 */
package com.belnovio.android.plugin;

import java.util.Map;

import org.json.JSONObject;

public interface IP2PPlayer {
	public boolean isP2PUrl(String url);
	public void startChannel(String url);
	public void stopChannel(String url);
	public String getP2PUrl(String url);
	public int getVersion();
	public Map<String, String> getHttpHeader(String url);
	public boolean isP2PUrlReady(String url);
	public JSONObject getLog(String url);
	public void init();
	public void destroy();
}
