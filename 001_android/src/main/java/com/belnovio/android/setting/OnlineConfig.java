/*
 * Maps a URL to a local file path by naming the file with the URL's MD5 hash inside the app data
 * folder, so the same URL always resolves to the same path. It also formats a query string of
 * device, locale and app version details.
 */
package com.belnovio.android.setting;

import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

public class OnlineConfig {
	public static void queue(String url) {
	}

	public static String getFilePathByUrl(String url) {
		String folder = Setting.getAppDataPath();
		String fileName = MD5Util.getMD5String(url);
		return Utility.combinePath(folder, fileName);
	}
	
	public static String getSetting(String name, String catagory) {
		return catagory;
	}
	
	private static String getArgString() {
		return String.format("u=%s&v=%s&o=%s&l=%s&p=%s&t=android",
				Setting.getMyUUID(), Utility.getVersionName(), android.os.Build.VERSION.RELEASE,
				java.util.Locale.getDefault().toString(), Utility.encode(android.os.Build.MODEL));
	}
}
