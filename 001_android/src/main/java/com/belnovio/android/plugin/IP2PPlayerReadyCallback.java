/*
 * Callbacks for a URL becoming ready, optionally with HTTP headers to send.
 */
package com.belnovio.android.plugin;

import java.util.Map;

public interface IP2PPlayerReadyCallback {
	void P2PPlayerReadyCallback(String url);
	void P2PPlayerReadyCallbackWithHttpHeader(String url, Map<String, String> httpHeader);
}
