package com.belnovio.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class MD5Util {
	public static String getMD5String(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(Utility.checkNullString(text).getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/** null when the file can't be read. */
	public static String getFileMD5Checksum(File file) {
		try {
			return digest(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}

	/** Of a file in the app's assets; null when it is not there. */
	public static String getAssetsMD5Checksum(String name, Context context) {
		try {
			return digest(context.getAssets().open(name));
		} catch (Exception e) {
			return null;
		}
	}

	private static String digest(InputStream in) throws Exception {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			return toHex(md.digest());
		} finally {
			in.close();
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
