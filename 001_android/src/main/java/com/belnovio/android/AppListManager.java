package com.belnovio.android;

import com.belnovio.android.model.AppItem;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The recommended apps: the server's list (a JSON array of AppItem), kept in the app data folder
 * between runs, with the folders of their icons and downloaded apks.
 */
public class AppListManager {
	private static final String TEMP_EXT = ".apk.tmp";
	private static ArrayList<AppItem> _appList = null;

	private static String getListFile() {
		return Utility.combinePath(Setting.getAppDataPath(), "applist.json");
	}

	private static String getFolder(String name) {
		File folder = new File(Setting.getAppDataPath(), name);
		folder.mkdirs();
		return folder.getPath();
	}

	/** The last list synced, read from its file at the first call. */
	public static synchronized ArrayList<AppItem> getAppList() {
		if (_appList == null) {
			String json = Utility.readFile(getListFile());
			_appList = Utility.stringIsEmpty(json) ? new ArrayList<AppItem>() : AppItem.parseAppItems(json);
		}
		return _appList;
	}

	/** The first app of the list marked as recommended, or null. */
	public static AppItem getRecommendApp() {
		for (AppItem item : getAppList()) {
			if (item.recommend)
				return item;
		}
		return null;
	}

	/** Fetches the list; the answer is kept when it is a JSON array. */
	public static void sync(final AsyncRequest request) {
		Utility.runInBackground(new Runnable() {
			@Override
			public void run() {
				String json = HttpRequest.httpRequestString(Setting.getAppListUrl());
				if (json != null && Utility.parseJSONObject(json) instanceof JSONArray) {
					ArrayList<AppItem> items = AppItem.parseAppItems(json);
					synchronized (AppListManager.class) {
						Utility.saveFile(getListFile(), json.getBytes(StandardCharsets.UTF_8));
						_appList = items;
					}
					if (request != null)
						request.RequestComplete(null, items);
				} else if (request != null) {
					request.RequestError(null, -1, "no app list");
				}
			}
		});
	}

	public static String getAppIconPath(int id) {
		return Utility.combinePath(getFolder("appicon"), id + ".png");
	}

	public static String getAppApkPath(String packageName, int id) {
		return Utility.combinePath(getFolder("apk"), packageName + "_" + id + ".apk");
	}

	/** The name of an apk being downloaded, in the app's file folder. */
	public static String getAppApkTempName(String packageName) {
		return packageName + TEMP_EXT;
	}

	/** Deletes the downloads that did not finish. */
	public static void clearTempApkFiles() {
		File[] files = new File(Setting.getAppFilePath()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(TEMP_EXT))
					Utility.deleteFile(file);
			}
		}
	}
}
