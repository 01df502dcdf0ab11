package com.belnovio.android.net.util;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the pending requests of a web api by key; the key goes with the request to WebRequest and
 * comes back with its answer.
 */
public abstract class BaseWebApi implements AsyncRequest {
	protected static final ConcurrentHashMap<Integer, RequestContext> _contextMap = new ConcurrentHashMap<Integer, RequestContext>();
	private static final AtomicInteger _lastKey = new AtomicInteger();

	/** Stores the request and returns its key. */
	public static int makeRequestContext(String url, WebDataType type, AsyncRequest source, int context) {
		int key = _lastKey.incrementAndGet();
		_contextMap.put(key, new RequestContext(type, source, context));
		return key;
	}

	/** Fetches url and hands its body, as text, to source under context. */
	public static void getString(String url, AsyncRequest source, int context) {
		new WebRequest("WEB").queue(url, WebApi.getInstance(), makeRequestContext(url, WebDataType.STRING, source, context));
	}

	public String bytesToString(byte[] data) {
		return data == null ? null : new String(data, Charset.forName("UTF-8"));
	}
}
