/*
 * Wraps android.util.LruCache so that each value can carry an absolute expiry time in
 * milliseconds. Values are stored inside CacheItem wrappers; plain put sets the expiry to
 * Long.MAX_VALUE, and put with a lifetime sets it to now plus that lifetime. Expiry is only
 * checked lazily in get, which removes an entry it finds expired.
 */
package com.belnovio.android.util;

import android.util.LruCache;

import java.util.Date;

public class TimeExpiringLruCache<K,V> {
	private LruCache<K,TimeExpiringLruCache<K,V>.CacheItem<V>> _cache;
	public TimeExpiringLruCache(int size) {
		_cache = new LruCache<K,TimeExpiringLruCache<K,V>.CacheItem<V>>(size);
	}
	/**
	 * An item put at time t with lifeTime 5000 is still returned at t+5000 because the test is >=,
	 * and at t+5001 it is removed and null is returned.
	 */
	public final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CacheItem<V> mapValue = _cache.get(key);
        if (mapValue != null) {
        	Date now = new Date();
        	if (mapValue.ExpiredTime >= now.getTime()) {
        		return mapValue.Data;
        	} else {
        		_cache.remove(key);
        	}
        }
        return null;
	}
	public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        CacheItem<V> previous = _cache.put(key, new CacheItem<V>(value));
        // The previous data is returned even if that item had already expired.
        return previous == null ? null : previous.Data;
	}
	/**
	 * A negative lifeTime makes the item expired at once, and a lifeTime large enough to overflow
	 * the sum wraps negative with the same effect.
	 */
	public final V put(K key, V value, long lifeTime) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        long expired = new Date().getTime() + lifeTime;
        CacheItem<V> previous = _cache.put(key, new CacheItem<V>(value, expired));
        return previous == null ? null : previous.Data;
	}
	public final V remove(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CacheItem<V> previous = _cache.remove(key);
        return previous == null ? null : previous.Data;
	}
	public final void evictAll() {
		_cache.evictAll();
	}
	
	private class CacheItem <V> {
		public V Data;
		public long ExpiredTime;
		public CacheItem(V value) {
			Data = value;
			ExpiredTime = Long.MAX_VALUE;
		}
		public CacheItem(V value, long expiredTime) {
			Data = value;
			ExpiredTime = expiredTime;
		}
	}
}
