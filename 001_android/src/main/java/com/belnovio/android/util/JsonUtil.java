package com.belnovio.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from JSON objects: a missing object or key gives null (or the default).
 */
public class JsonUtil {
	public static JSONObject toJSONObject(String json) {
		Object o = Utility.parseJSONObject(json);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	public static JSONObject getJsonObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}

	public static String getJsonString(JSONObject obj, String key) {
		return obj == null || obj.isNull(key) ? null : obj.optString(key, null);
	}

	public static int getJsonInt(JSONObject obj, String key, int defaultValue) {
		return obj == null ? defaultValue : obj.optInt(key, defaultValue);
	}
}
