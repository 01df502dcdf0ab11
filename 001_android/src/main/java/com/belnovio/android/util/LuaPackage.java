/*
 * Checks that a zip file has a root entry package.json holding name, version and main, and refuses
 * to build the object otherwise. The zip is opened and closed on each use: once to parse the info
 * in the constructor, and again in doMain, which streams the main entry into a LuaEngine. Only the
 * File and the parsed info are kept between calls.
 */
package com.belnovio.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/* Lua Package 是基于 zip 文件格式的封装 */

public class LuaPackage {
	public final static String kPackageInfoName = "package.json";
	public final static String kLogTag = LuaPackage.class.getSimpleName();
	
	public static class PackageInfo {
		private String mName;
		private int mVersion;
		private String mMain;
		
		public String getName() {
			return mName;
		}
		
		public int getVersion() {
			return mVersion;
		}
		
		public String getMainFile() {
			return mMain;
		}
		
		/**
		 * Reads the stream as UTF-8 and joins its lines without newlines. It returns null on a
		 * read error, on invalid JSON, or when any of the three keys is missing. For example,
		 * {"name":"a","version":2,"main":"m.lua"} gives version 2 and main file m.lua, while a
		 * non-numeric version gives 0 through optInt.
		 */
		public static PackageInfo parsePackageInfo(InputStream packageInput) {
			PackageInfo info = null;
			
			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(packageInput, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			StringBuilder responseStrBuilder = new StringBuilder();
			String inputStr;
			try {
				while ((inputStr = reader.readLine()) != null)
					responseStrBuilder.append(inputStr);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} 
			
			try {
				JSONObject infoJSON = new JSONObject(responseStrBuilder.toString());
				if(infoJSON.has("name") && infoJSON.has("version") && infoJSON.has("main")) {
					info = new PackageInfo();
					info.mName = infoJSON.optString("name");
					info.mVersion = infoJSON.optInt("version");
					info.mMain = infoJSON.optString("main");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return info;
		}
	}
	
	private File mFile = null;
	private PackageInfo mInfo = null;
	
	public LuaPackage(File file) throws ZipException, IOException {
		this.initial(file);
	}
	
	/**
	 * An empty path throws IllegalArgumentException before the disk is touched.
	 */
	public LuaPackage(String absolutePath) throws ZipException, IOException {
		if(!Utility.stringIsEmpty(absolutePath)) {
			this.initial(new File(absolutePath));
		}else {
			throw new IllegalArgumentException("input file is null");
		}
	}
	
	/**
	 * Opening the zip can throw ZipException or IOException, and these propagate. A missing file
	 * or missing package info raises IllegalArgumentException instead.
	 */
	private void initial(File file) throws ZipException, IOException {
		if(file == null) {
			throw new IllegalArgumentException("input null");
		}else if(!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("file not exists");
		}
		mFile = file;
		ZipFile zFile = null;
		try {
			zFile = new ZipFile(file);
			ZipEntry entry = zFile.getEntry(LuaPackage.kPackageInfoName);
			if(entry != null) {
				mInfo = PackageInfo.parsePackageInfo(zFile.getInputStream(entry));
			}
		}finally {
			if(zFile != null) {
				try {
					zFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This check runs after the zip is closed, so a bad package never leaves the zip open.
		if(mInfo == null) {
			throw new IllegalArgumentException("can not find or parse package info");
		}
	}
	
	public String getFullPath() {
		return mFile.getAbsolutePath();
	}
	
	public PackageInfo getInfo() {
		return mInfo;
	}
	
	/**
	 * Returns false when the zip cannot be opened, when the main entry is absent, or when the
	 * script fails. An unopened engine makes execInputStream throw IllegalStateException, and that
	 * exception is not caught here.
	 */
	public boolean doMain(LuaEngine engine) {
		if(engine == null) {
			throw new IllegalArgumentException("input engine null");
		}
		boolean bRet = false;
		ZipFile zFile = null;
		try {
			zFile = new ZipFile(mFile);
			// The main file is looked up as an entry name inside the zip, not as a path on disk.
			ZipEntry entry = zFile.getEntry(this.mInfo.getMainFile());
			if(entry != null) {
				InputStream is = zFile.getInputStream(entry);
				LuaEngine.RunResult rRet = engine.execInputStream(is, "main");
				if(!rRet.ok()) {
					Utility.LogE(LuaPackage.kLogTag, rRet.result);
				}
				bRet = rRet.ok();
			}
		}catch(ZipException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		}finally {
			if(zFile != null) 
				try {
					zFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return bRet;
		
	}
	

}
