package com.belnovio.android.config;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.io.File;

/**
 * The app's folders, with the settings of BaseSetting.
 */
public class AppPaths extends BaseSetting {
	public static String getRootPath() {
		return getAppFilePath();
	}

	public static String getDownloadDir() {
		String folder = Utility.combinePath(getAppFilePath(), "download");
		new File(folder).mkdirs();
		return folder;
	}
}
