package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.util.TimeExpiringLruCache;

import java.util.HashMap;

/**
 * Parse results kept by page URL for a number of seconds. Every instance shares one store.
 */
final class ResultCache {
	private static final TimeExpiringLruCache<String, HashMap> _results = new TimeExpiringLruCache<String, HashMap>(100);

	void put(String pageUrl, HashMap videoList, int seconds) {
		synchronized (_results) {
			_results.put(pageUrl, videoList, seconds * 1000L);
		}
	}

	/** null when the page has no live entry. */
	HashMap get(Uri pageUri) {
		synchronized (_results) {
			return _results.get(pageUri.toString());
		}
	}
}
