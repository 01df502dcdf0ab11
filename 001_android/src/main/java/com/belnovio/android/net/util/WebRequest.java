package com.belnovio.android.net.util;

import com.belnovio.android.common.ErrorCode;

/**
 * Fetches a url on the worker pool of its queue and hands the body to the target, or an error
 * when no body came.
 */
public class WebRequest {
	private final String _queueName;

	public WebRequest(String queueName) {
		_queueName = queueName;
	}

	public void queue(final String url, final AsyncRequest target, final Object context) {
		ThreadPool.getInstance(_queueName).execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = HttpRequest.downloadSync(url, null, null);
				if (data != null)
					target.RequestComplete(context, data);
				else
					target.RequestError(context, ErrorCode.kAsyncRequestFailed, url);
			}
		});
	}
}
