package com.belnovio.android.common;

import android.content.Context;

import com.belnovio.android.database.DBHelper;
import com.belnovio.android.net.share.SambaAuthorizeManager.SambaAuthorizeCallback;
import com.belnovio.android.util.DBApi;

import java.io.InputStream;

/**
 * What shared code needs from the app that runs it. The app puts its provider in Default before
 * the shared code runs; while Default is null, that code does without.
 */
public abstract class BaseContentProvider {
	public static BaseContentProvider Default = null;

	/** The main database; the caller closes it. Null without an app context. */
	public DBApi getDB() {
		return DBHelper.getInstance();
	}

	/** Loads the native player libraries. */
	public abstract void loadPlayerLibrary();

	/** The native download cache manager, or 0 when it can't be opened. */
	public abstract int getCacheManager();

	/** The Samba client configuration file. */
	public abstract InputStream getSmbConf();

	public abstract void showSambaAuthoDialog(Context context, String path, SambaAuthorizeCallback callback);

	public abstract void showSambaErrorDialog(Context context, int errorCode, Runnable callback);
}
