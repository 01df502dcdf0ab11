package com.umeng.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng analytics SDK (its server can't be had). It keeps, in order, every event and
 * session call it is given in events, for tests to read; a timed event (begin/end) is kept when it
 * ends, with its duration in ms under "__ct__". updateOnlineConfig hands the JSON object text in
 * onlineConfig (settable, empty by default) to the listener on the main thread.
 */
public class MobclickAgent {
	/** One call: the event id (or the session call's name), its label and its parameters. */
	public static final class Event {
		public final String name;
		public final String label;
		public final Map<String, String> params;

		Event(String name, String label, Map<String, String> params) {
			this.name = name;
			this.label = label;
			this.params = params;
		}
	}

	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	public static volatile String onlineConfig = "{}";
	private static volatile UmengOnlineConfigureListener configListener;
	private static final Map<String, Long> begun = new HashMap<String, Long>();
	private static final Map<String, Map<String, String>> begunParams = new HashMap<String, Map<String, String>>();

	private static void add(String name, String label, Map<String, String> params) {
		events.add(new Event(name, label, params == null ? null : new HashMap<String, String>(params)));
	}

	private static String name(Context context) {
		return context == null ? null : context.getClass().getName();
	}

	public static void onResume(Context context) {
		add("onResume", name(context), null);
	}

	public static void onPause(Context context) {
		add("onPause", name(context), null);
	}

	public static void onKillProcess(Context context) {
		add("onKillProcess", name(context), null);
	}

	public static void onError(Context context) {
		add("onError", name(context), null);
	}

	public static void reportError(Context context, String error) {
		add("reportError", error, null);
	}

	public static void reportError(Context context, Throwable error) {
		add("reportError", String.valueOf(error), null);
	}

	public static void onEvent(Context context, String event) {
		add(event, null, null);
	}

	public static void onEvent(Context context, String event, String label) {
		add(event, label, null);
	}

	public static void onEvent(Context context, String event, Map<String, String> params) {
		add(event, null, params);
	}

	public static void onEventBegin(Context context, String event) {
		onKVEventBegin(context, event, null, "");
	}

	public static void onEventEnd(Context context, String event) {
		onKVEventEnd(context, event, "");
	}

	public static synchronized void onKVEventBegin(Context context, String event, Map<String, String> params, String primaryKey) {
		String key = event + "\n" + primaryKey;
		begun.put(key, System.currentTimeMillis());
		begunParams.put(key, params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
	}

	/** An end without a begin is dropped. */
	public static synchronized void onKVEventEnd(Context context, String event, String primaryKey) {
		String key = event + "\n" + primaryKey;
		Long start = begun.remove(key);
		Map<String, String> params = begunParams.remove(key);
		if (start == null)
			return;
		params.put("__ct__", String.valueOf(System.currentTimeMillis() - start));
		add(event, null, params);
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		configListener = listener;
	}

	/** Fetches the online config: the listener set by then gets it on the main thread; text that is no JSON object is dropped. */
	public static void updateOnlineConfig(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject config;
				try {
					config = new JSONObject(onlineConfig);
				} catch (Exception e) {
					return;
				}
				UmengOnlineConfigureListener listener = configListener;
				if (listener != null)
					listener.onDataReceived(config);
			}
		});
	}
}
