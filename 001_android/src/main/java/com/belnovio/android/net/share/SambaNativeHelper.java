package com.belnovio.android.net.share;

/**
 * The native Samba (SMB) client: directory listing with a user and password, and a file wrapped as
 * a URL under the local media server's web root.
 */
public class SambaNativeHelper {
	public static native int sambaInit(Object callback, String configPath);

	public static native void sambaDestroy();

	/** A directory handle, 0 or less on failure (see sambaGetLastError). */
	public static native int sambaOpendir(String path, String user, String password);

	/** The directory's entries as a JSON array. */
	public static native String sambaGetdents(int dir);

	public static native void sambaClosedir(int dir);

	public static native int sambaGetLastError();

	public static native String sambaWrapfile(String path, String webRoot);
}
