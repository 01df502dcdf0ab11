package com.belnovio.android.net.util;

import com.belnovio.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP over HttpURLConnection, so the JVM's proxy settings apply. A status of 400 or more counts
 * as a failed request, except in asyncRequest, which reports every status to its callback.
 */
public class HttpRequest {
	private static final String TAG = "HttpRequest";
	private static final int TIMEOUT = 30 * 1000;

	public interface OnRequestComplete {
		public void onComplete(int code, Map headers, byte[] data);

		public void onError(Exception e);
	}

	public interface OnDownloadProgress {
		/** progress in percent, speed in bytes per second */
		public void onProgressChanged(int progress, float speed);

		public void onError(Exception e);

		public void onCompleted(long length);
	}

	private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return connection;
	}

	/** Copies the body of a successful answer to out and returns its length. */
	private static long copy(HttpURLConnection connection, OutputStream out, OnDownloadProgress progress) throws IOException {
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + connection.getURL());
		}
		long total = connection.getContentLength(), length = 0, start = System.currentTimeMillis();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedIOException("download stopped");
				out.write(buffer, 0, count);
				length += count;
				if (progress != null && total > 0)
					progress.onProgressChanged((int) (length * 100 / total), length * 1000f / Math.max(1, System.currentTimeMillis() - start));
			}
		} finally {
			in.close();
			connection.disconnect();
		}
		return length;
	}

	/** The body, or null when the request fails. */
	public static byte[] downloadSync(String url, Map<String, String> headers, OnDownloadProgress progress) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(open(url, headers), out, progress);
			return out.toByteArray();
		} catch (Exception e) {
			Utility.LogE(TAG, url + ": " + e);
			return null;
		}
	}

	public static String httpRequestString(String url) {
		byte[] data = downloadSync(url, null, null);
		return data == null ? null : new String(data, Charset.forName("UTF-8"));
	}

	public static JSONObject httpRequestJSONObject(String url) {
		return (JSONObject) JsonParser.parseJSONObject(httpRequestString(url));
	}

	/** Answers on a background thread: onComplete with any status, onError when no answer came. */
	public static void asyncRequest(final String url, final Map<String, String> headers, final OnRequestComplete callback) {
		Utility.runInBackground(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = open(url, headers);
					int code = connection.getResponseCode();
					InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					if (in != null) {
						try {
							byte[] buffer = new byte[8192];
							for (int count; (count = in.read(buffer)) > 0;)
								out.write(buffer, 0, count);
						} finally {
							in.close();
						}
					}
					callback.onComplete(code, connection.getHeaderFields(), out.toByteArray());
				} catch (Exception e) {
					callback.onError(e);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		});
	}

	public static boolean downloadFile(String url, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			copy(open(url, null), out, null);
			return true;
		} catch (Exception e) {
			Utility.LogE(TAG, url + ": " + e);
			return false;
		} finally {
			Utility.closeStream(out);
		}
	}

	/**
	 * Downloads on a new thread, which the caller may interrupt to stop it. With inAppFolder, path
	 * is a file name in the app's file folder.
	 */
	public static Thread downloadFile(final String url, String path, boolean inAppFolder, final OnDownloadProgress progress) {
		final String file = inAppFolder ? Utility.combinePath(Utility.getContext().getFilesDir().getPath(), path) : path;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					long length = copy(open(url, null), out, progress);
					out.close();
					progress.onCompleted(length);
				} catch (Exception e) {
					Utility.closeStream(out);
					progress.onError(e);
				}
			}
		}, "download " + url);
		thread.start();
		return thread;
	}

	/** Whether the url answers with a status below 400. */
	public static boolean checkHttpConnected(String url) {
		try {
			HttpURLConnection connection = open(url, null);
			int code = connection.getResponseCode();
			connection.disconnect();
			return code < 400;
		} catch (Exception e) {
			return false;
		}
	}
}
