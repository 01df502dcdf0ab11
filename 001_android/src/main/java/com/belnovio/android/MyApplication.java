/*
 * Sets up the application process: Utility gets the application context, and a_2 is called only in
 * the process named like the package on API 9 or later. From API 14 on, CocosPlayTiny is
 * initialized with a cache folder under the app's root path.
 */
package com.belnovio.android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.belnovio.android.common.AppType;
import com.belnovio.android.config.AppPaths;
import com.belnovio.android.util.Utility;

import rsd.gpk.xyh.a_2;

public class MyApplication extends Application {

	public static String appId = "YOUR_APP_ID";
	public static String appKey = "YOUR_APP_KEY";

	/**
	 * Matches this process's pid against the running-process list; it returns null if nothing
	 * matches or the lookup throws, and null then fails the package-name comparison in onCreate.
	 */
	private static String getCurrentProcessName() {
		try {

			int pid = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) Utility
					.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningAppProcessInfo appProcess : mActivityManager
					.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
		} catch (Throwable e) {

		}
		return null;
	}

	@Override
	public void onCreate() {
		// The context must be set before getCurrentProcessName runs, because it reads it back
		// through Utility.getContext.
		Utility.setContext(getApplicationContext());
		Utility.DEBUG = false;
		Utility.setAppType(AppType.BelnoVio);
		super.onCreate();

		String currentProcess = getCurrentProcessName();
		if (AppPaths.getPackageName().equals(currentProcess)
				&& Build.VERSION.SDK_INT >= 9) {
			a_2.a(this).a("YOUR_AD_APP_ID",
					"YOUR_AD_APP_SECRET");
		}

		if (Build.VERSION.SDK_INT >= 14) {
			String path = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("rootpath", "");
			// An unset or empty "rootpath" preference falls back to the folder GameCache, combined
			// with AppPaths.getRootPath().
			if (path.equals("")) {
				path = "GameCache";
			}
			CocosPlayTiny.init(this, appId,
					Utility.combinePath(AppPaths.getRootPath(), path));
			if (CocosPlayTiny.isCocosPlayProcess(this)) {
				return;
			}
		}
	}

}
