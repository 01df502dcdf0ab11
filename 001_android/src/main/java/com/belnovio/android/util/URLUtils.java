package com.belnovio.android.util;

import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {
	/** The URL's query as decoded name/value pairs, in order; a name without "=" maps to "". */
	public static Map<String, String> splitQuery(URL url) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (url == null || Utility.stringIsEmpty(url.getQuery())) return result;
		for (String pair : url.getQuery().split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				result.put(Utility.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Utility.decode(pair.substring(eq + 1)));
		}
		return result;
	}
}
