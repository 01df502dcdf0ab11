package com.belnovio.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Catches a crash: the report is kept through the listener, a toast says the app will exit, and
 * the crash goes on to the previous handler. On the next start the user is asked whether to send
 * the kept report to the listener's upload URL.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public interface CrashHandlerListener {
		void setException(boolean hasException, String exceptionString);

		void showExceptionDialog(View.OnClickListener okClick, View.OnClickListener cancelClick);

		String getToastString();

		String getUploadLogUrl();
	}

	private static CrashHandler _instance;
	private Context _context;
	private CrashHandlerListener _listener;
	private Thread.UncaughtExceptionHandler _defaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (_instance == null) _instance = new CrashHandler();
		return _instance;
	}

	public void init(Context context, CrashHandlerListener listener) {
		_context = context;
		_listener = listener;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String report = String.format("version=%s\nmodel=%s\nandroid=%s\nthread=%s\n%s", Utility.getVersionName(), Build.MODEL, Build.VERSION.RELEASE, thread.getName(), sw);
			Utility.LogE("CrashHandler", report);
			if (_listener != null) {
				_listener.setException(true, report);
				final String toast = _listener.getToastString();
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						Toast.makeText(_context, toast, Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}.start();
				Thread.sleep(2000);
			}
		} catch (Throwable e) {
		}
		if (_defaultHandler != null) _defaultHandler.uncaughtException(thread, ex);
	}

	/** Asks the user, then sends the report in the background; either way the kept report is dropped. */
	public void sendMessageToServer(final String report, Context context) {
		if (Utility.stringIsEmpty(report) || _listener == null) return;
		final CrashHandlerListener listener = _listener;
		final String url = listener.getUploadLogUrl();
		listener.showExceptionDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setException(false, "");
				Utility.runInBackgroundAsync(new Runnable() {
					@Override
					public void run() {
						post(url, report);
					}
				});
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setException(false, "");
			}
		});
	}

	private static void post(String url, String report) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(("log=" + Utility.encode(report)).getBytes("UTF-8"));
			out.close();
			Utility.LogD("CrashHandler", "report sent: " + conn.getResponseCode());
		} catch (Exception e) {
			Utility.LogE("CrashHandler", "report not sent: " + e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
