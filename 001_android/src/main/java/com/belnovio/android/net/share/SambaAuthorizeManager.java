/*
 * Keeps Samba login entries in memory and in shared preferences named "samba_auth", one entry per
 * path with user and password joined by SPLITER. getInstance lazily creates one shared manager,
 * which loads the stored entries once. Lookups match paths case-insensitively, either exactly or
 * by the longest stored prefix.
 */
package com.belnovio.android.net.share;

import android.content.Context;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.AccessTokenKeeper;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SambaAuthorizeManager {
	private List<SambaAuthorize> _items = null;
	private static final String SharedPreferencesName = "samba_auth";
	private static final String SPLITER = ":moli:";
	private static SambaAuthorizeManager _instance = null;

	/**
	 * Double-checked creation so concurrent first callers share one instance.
	 */
	public static SambaAuthorizeManager getInstance() {
		if (_instance == null) {
			synchronized (SambaAuthorizeManager.class) {
				if (_instance == null)
					_instance = new SambaAuthorizeManager();
			}
		}
		return _instance;
	}

	/**
	 * The next getInstance call builds a fresh manager that reloads from preferences.
	 */
	public static void destoryInstance() {
		_instance = null;
	}

	public SambaAuthorizeManager() {
		_items = new ArrayList<SambaAuthorize>();
		Map<String, ?> map = AccessTokenKeeper.readAccessToken(Utility.getContext(), SharedPreferencesName);
		for(String key : map.keySet()){
			Object o = map.get(key);
			if(o instanceof String && ((String)o).contains(SPLITER)){
				// The limit -1 keeps trailing empty parts, so "bob:moli:" gives ["bob", ""] with
				// an empty password; a name or password containing SPLITER gives more than two
				// parts and is skipped.
				String[] sub = ((String)o).split(SPLITER, -1);
				if(sub.length == 2){
					SambaAuthorize item = new SambaAuthorize(key, sub[0], sub[1]);
					_items.add(item);
				}
			}
		}
	}

	public void addSambaAuthorize(SambaAuthorize item, boolean freshFile) {
		// An existing entry with the same path is updated in place so the list holds one entry per
		// path.
		SambaAuthorize si = findSambaAuthorize(item.Path, true);
		if (si != null) {
			si.UserName = item.UserName;
			si.Password = item.Password;
		} else {
			_items.add(item);
		}
		// With freshFile false the change lives only in memory until the manager is rebuilt.
		if (freshFile) {
			AccessTokenKeeper.keepAccessToken(Utility.getContext(), SharedPreferencesName, item.Path,
					item.UserName + SPLITER + item.Password);
		}
	}

	public SambaAuthorize findSambaAuthorize(String path, boolean precise) {
		SambaAuthorize target = null;
		for (SambaAuthorize item : _items) {
			if (precise && item.Path.equalsIgnoreCase(path)) {
				target = item;
				break;
			} else if (!precise
					&& ("" + path + "/").toLowerCase(Locale.getDefault())
							.startsWith(("" + item.Path + "/").toLowerCase())) {
				if (target == null || item.Path.length() > target.Path.length()) {
					target = item;
				}
			}
		}
		return target;
	}

	/**
	 * Empties both memory and the stored preferences.
	 */
	public void clear() {
		_items.clear();
		AccessTokenKeeper.clear(Utility.getContext(), SharedPreferencesName);
	}

	public interface SambaAuthorizeCallback {
		public void OnCompleted();

		public void OnFailed();
	}

	public static void showAuthoDialog(Context context, String path, SambaAuthorizeCallback callback) {
		// Does nothing when no default content provider is registered.
		if (BaseContentProvider.Default != null)
			BaseContentProvider.Default.showSambaAuthoDialog(context, path, callback);
	}

	public static void showErrorDialog(Context context, int msgId, Runnable callback) {
		if (BaseContentProvider.Default != null)
			BaseContentProvider.Default.showSambaErrorDialog(context, msgId, callback);
	}
}
