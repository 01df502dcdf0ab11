package com.belnovio.android.net.util;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses JSON text; text that is empty or does not parse gives null.
 */
public class JsonParser {
	/** A JSONObject, JSONArray or plain value, as the text holds. */
	public static Object parse(String json) {
		if (json == null || json.trim().length() == 0)
			return null;
		try {
			return new JSONTokener(json).nextValue();
		} catch (Exception e) {
			return null;
		}
	}

	/** The object the text holds, or null when it holds anything else. */
	public static Object parseJSONObject(String json) {
		Object object = parse(json);
		return object instanceof JSONObject ? object : null;
	}
}
