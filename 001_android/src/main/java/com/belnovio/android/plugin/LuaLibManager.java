/*
 * Manages the native Lua library. sync reads an "mlua" entry from server JSON, downloads and
 * unzips it, checks its MD5 and stages it as a ".new" file, recording the version and checksum in
 * settings. The next loadLib call first promotes a staged file whose checksum still matches, then
 * loads the downloaded library or falls back to the packaged one. onSyncCompleted and checkNewLib
 * are synchronized on the class, so staging and promotion never interleave.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.LibType;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class LuaLibManager {
	public static final String NativeLibName = "mlua";
	public static final int kMinVerision = 201410290;
	/**
	 * Creates the lua folder under the plugin path as a side effect, so callers can write to the
	 * returned path directly.
	 */
	public static String getLibPath() {
		String dir = Utility.combinePath(BaseSetting.getPluginPath(), "lua");
		File dirFile = new File(dir);
		if(!dirFile.exists())
			dirFile.mkdirs();
		return Utility.combinePath(dir, getFullLibName());
	}
	
	/**
	 * Staging path next to the live library; a file here only becomes live through checkNewLib.
	 */
	public static String getNewLibPath() {
		String dir = Utility.combinePath(BaseSetting.getPluginPath(), "lua");
		File dirFile = new File(dir);
		if(!dirFile.exists())
			dirFile.mkdirs();
		return Utility.combinePath(dir, getFullLibName() + ".new");
	}
	
	public static int getCurrentVersion() {
		return BaseSetting.getConfigInt("mlua_version", 0);
	}
	
	public static String getDefaultLibName() {
		return NativeLibName + "_v7neon";
	}
	
	public static String getFullLibName() {
		return "lib" + NativeLibName + Utility.getLibSuffix() + ".so";
	}
	
	public static boolean loadLib() {
		checkNewLib();
		
		boolean result = true;
		String libPath = getLibPath();
		// The downloaded file is used only if it exists and the recorded version is at least
		// kMinVerision. Otherwise the packaged library is loaded, and only for the Libv7aneon
		// type, so every other type returns false.
		if(Utility.isFileExists(libPath) && kMinVerision <= getCurrentVersion()) {
			System.load(libPath);
		} else {
			if(Utility.getLibType() == LibType.Libv7aneon) {
				System.loadLibrary(getDefaultLibName());
			} else {
				result = false;
			}
		}
		return result;
	}
	
	public static void sync(JSONObject jsonObj) {
		JSONObject obj = JsonUtil.getJsonObject(jsonObj, "mlua");
		if(obj!=null) {
			int version = getCurrentVersion();
			final int newVersion = JsonUtil.getJsonInt(obj, "version", 0);
			String url = JsonUtil.getJsonString(obj, "url");
			final String md5 = JsonUtil.getJsonString(obj, "md5");
			// Downloads when the offered version is newer or the library file is missing, but
			// never without both a URL and a checksum.
			if((newVersion>version || !Utility.isFileExists(getLibPath())) && !Utility.stringIsEmpty(url) && !Utility.stringIsEmpty(md5)) {
				final String tmpZipFile = Utility.combinePath(BaseSetting.getCachePath(), NativeLibName + "_" + String.valueOf(System.currentTimeMillis() + ".zip"));
				HttpRequest.downloadFile(url, tmpZipFile, false, new HttpRequest.OnDownloadProgress() {
					
					@Override
					public void onProgressChanged(int progress, float speed) {
						
					}
					
					@Override
					public void onError(Exception ex) {
						// A length of -1 makes onSyncCompleted skip straight to deleting the
						// temporary zip.
						onSyncCompleted(newVersion, md5, tmpZipFile, -1);
					}
					
					@Override
					public void onCompleted(long length) {
						onSyncCompleted(newVersion, md5, tmpZipFile, length);
					}
				});
			}
		}
	}
	
	private static synchronized void onSyncCompleted(int newVersion, String md5, String tmpZipFile, long length) {
		if(length>0 && Utility.isFileExists(tmpZipFile)) {
			String tmpFilePath = null;
			String tmpFolderPath = Utility.combinePath(BaseSetting.getCachePath(), NativeLibName + "_" + String.valueOf(System.currentTimeMillis()));
			if(Utility.unZipFile(tmpZipFile, tmpFolderPath)) {
				File _tmpFolder = new File(tmpFolderPath);
				File[] files = _tmpFolder.listFiles();
				// Only an archive holding exactly one regular file is accepted; anything else
				// leaves tmpFilePath null and nothing is staged.
				if(files.length==1 && files[0].isFile()) {
					tmpFilePath = files[0].getAbsolutePath();
				}
				if(!Utility.stringIsEmpty(tmpFilePath)) {
					File file = new File(tmpFilePath);
					String newMD5 = MD5Util.getFileMD5Checksum(file);
					if(md5.equals(newMD5)) {
						// The live library is not overwritten here. The copy goes to the staging
						// path and the version is recorded, so it takes effect on the next
						// loadLib.
						Utility.copyFile(tmpFilePath, getNewLibPath(), true);
						BaseSetting.setConfig("mlua_version", String.valueOf(newVersion));
						BaseSetting.setConfig("mlua_md5", md5);
					}
				}
			}
			Utility.deleteFile(new File(tmpFolderPath));
		}
		Utility.deleteFile(new File(tmpZipFile));
	}
	
	public synchronized static void checkNewLib() {
		String filePath = getNewLibPath();
		if(Utility.isFileExists(filePath)) {
			String md5 = BaseSetting.getConfig("mlua_md5");
			if(!Utility.stringIsEmpty(md5)) {
				String newMD5 = MD5Util.getFileMD5Checksum(new File(filePath));
				if(md5.equals(newMD5)) {
					// A staged file whose checksum no longer matches the recorded one is not
					// promoted; either way the staging file is deleted below.
					Utility.RenameFile(filePath, getLibPath());
				}
			}
			Utility.deleteFile(new File(filePath));
		}
	}
}
