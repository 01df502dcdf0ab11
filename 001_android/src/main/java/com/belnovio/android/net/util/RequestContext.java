package com.belnovio.android.net.util;

import java.util.HashMap;

/**
 * What a queued request of BaseWebApi remembers until its answer comes: who asked, for what kind
 * of data, the caller's own context, and any values stored for the answer.
 */
public class RequestContext {
	private final WebDataType _type;
	private final AsyncRequest _source;
	private final Object _context;
	private final HashMap<String, Object> _values = new HashMap<String, Object>();

	public RequestContext(WebDataType type, AsyncRequest source, Object context) {
		_type = type;
		_source = source;
		_context = context;
	}

	public WebDataType getType() {
		return _type;
	}

	public AsyncRequest getSource() {
		return _source;
	}

	public Object getContext() {
		return _context;
	}

	public Object getValue(String key) {
		return _values.get(key);
	}

	public void setValue(String key, Object value) {
		_values.put(key, value);
	}
}
