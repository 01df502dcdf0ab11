/*
 * Base for plugin loggers that keeps a session id fixed at construction; subclasses decide where
 * each JSON record goes.
 */
package com.belnovio.android.plugin;

import org.json.JSONObject;

public abstract class IPluginLoger {

	private String _sessionId;
	
	public IPluginLoger(String sessionId) {
		_sessionId = sessionId;
	}
	
	public String getSessionId()
	{
		return _sessionId;
	}

	public abstract void log(JSONObject info);	
}
