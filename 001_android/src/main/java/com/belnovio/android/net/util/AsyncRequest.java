package com.belnovio.android.net.util;

/**
 * Receives the result of a queued request, with the context the request was queued under.
 */
public interface AsyncRequest {
	public void RequestComplete(Object context, Object data);

	public void RequestError(Object context, int errorId, String errorMessage);
}
