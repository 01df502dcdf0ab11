package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of every site parser in DefaultVideoParser's list: canParse tells whether a page is the
 * parser's, parse gives its video URLs by VideoDefinition.
 */
public abstract class AbstractVideoParser {
	private final HttpClient mHttp = new HttpClient();

	public abstract boolean canParse(Uri videoUri);

	public abstract HashMap parse(Uri videoUri);

	protected HttpClient http() {
		return mHttp;
	}

	protected String fetchWithHeaders(String url, HashMap headers) {
		return mHttp.request(url, null, headers, null, "utf-8", true);
	}

	/** What goes with each result of a page: the page as Referer. */
	public static Map buildExtraInfo(String sourceUrl) {
		HashMap info = new HashMap();
		info.put("Referer", sourceUrl);
		return info;
	}

	/** Whether a stream answers with content: no error status and not a few bytes only. */
	public static boolean testUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(10000);
			int length = conn.getContentLength();
			return conn.getResponseCode() < 400 && (length <= 0 || length >= 7);
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static boolean isValidUrl(String url) {
		return Utility.isHttpUrl(url) && Uri.parse(url).getHost() != null;
	}

	public static String getMacAddress() {
		return Utility.checkNullString(Utility.getLocalMacAddress());
	}

	public static String sign(String text) {
		return MD5Util.getMD5String(text);
	}

	/** Fetches pages; a failed request throws ParserException with kNetworkIOFailed. */
	public static class HttpClient {
		private String mUserAgent;

		public void setUserAgent(String userAgent) {
			mUserAgent = userAgent;
		}

		public String get(String url) {
			return request(url, null, null, null, "utf-8", true);
		}

		public String fetch(String url) {
			return get(url);
		}

		/** POSTs postData when it is given, else GETs; userAgent null uses the one set. */
		public String request(String url, String userAgent, Map headers, String postData, String charset, boolean followRedirects) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setInstanceFollowRedirects(followRedirects);
				String ua = userAgent != null ? userAgent : mUserAgent;
				if (ua != null)
					conn.setRequestProperty("User-Agent", ua);
				if (headers != null)
					for (Iterator i$ = headers.entrySet().iterator(); i$.hasNext();) {
						Map.Entry header = (Map.Entry) i$.next();
						conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
					}
				if (postData != null) {
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(postData.getBytes(charset));
					out.close();
				}
				if (conn.getResponseCode() >= 400)
					throw new ParserException(ErrorCode.kNetworkIOFailed, url + " status " + conn.getResponseCode());
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				in.close();
				return body.toString(charset);
			} catch (IOException e) {
				throw new ParserException(ErrorCode.kNetworkIOFailed, url + " " + e.getMessage());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
