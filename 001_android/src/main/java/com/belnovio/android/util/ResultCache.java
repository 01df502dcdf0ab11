package com.belnovio.android.util;

/**
 * The TV-search result cache: a TimeExpiringLruCache keyed by search, whose stored entries never
 * expire.
 */
public class ResultCache extends TimeExpiringLruCache<String, Object> {
	public ResultCache(int size) {
		super(size);
	}

	public void store(String key, Object value) {
		put(key, value);
	}

	public void clear() {
		evictAll();
	}
}
