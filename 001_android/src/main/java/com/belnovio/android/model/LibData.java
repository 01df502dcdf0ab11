/*
 * Describes one downloadable library. Its wanted version, URL and MD5 come from a JSON entry keyed
 * by the library name, and the installed version comes from stored config. needUpgrade compares
 * the two, setDownloadedFilePath accepts a file only on a checksum match, and hasError flags an
 * upgrade that has no verified file yet.
 */
package com.belnovio.android.model;

import com.belnovio.android.LibConfigKeys;
import com.belnovio.android.config.AppPaths;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LibData {
	
	public String libName;
	public int newVersion;
	public int oldVersion;
	public String url;
	public String md5;
	public String downloadedFilePath = null;
	public boolean isCompleted = false;
	
	public LibData(JSONObject jsonObject,String libName) {
		this.libName = libName;
		// With no JSON, or no entry for this name, newVersion stays 0, so needUpgrade returns
		// false.
		if (jsonObject == null || !jsonObject.has(this.libName)) {
			return;
		}
		try {
			JSONObject libObject = jsonObject.getJSONObject(this.libName);
			this.newVersion = Utility.parseInt(libObject.get("version"));
			this.oldVersion = AppPaths.getConfigInt(LibConfigKeys.getKey(libName), 0);
			LibConfigKeys.sync();
			this.oldVersion = Math.max(this.oldVersion, 0);
			this.url = libObject.getString("url");
			this.md5 = libObject.getString("md5");
		} catch (JSONException e) {
			this.newVersion = 0;
		} 
	}
	
	public boolean needUpgrade() {
		if (this.newVersion > this.oldVersion && !Utility.stringIsEmpty(this.url) && !Utility.stringIsEmpty(this.md5))
			return true;
		return false;
	}
	
	public boolean hasError() {
		if (needUpgrade() && !isDownloadedSuccess())
			return true;
		return false;
	}
	
	public boolean isDownloadedSuccess() {
		return !Utility.stringIsEmpty(this.downloadedFilePath);
	}
	
	public void setDownloadedFilePath(String downloadedFilePath) {
		if (Utility.stringIsEmpty(downloadedFilePath) || Utility.stringIsEmpty(this.md5))
			return;
		
		File file = new File(downloadedFilePath);
		String fileMd5 = MD5Util.getFileMD5Checksum(file);
		// The path is kept only on an exact MD5 match, so a mismatch leaves any earlier path in
		// place.
		if (this.md5.equals(fileMd5))
			this.downloadedFilePath = downloadedFilePath;
	}
	
}
