/*
 * Runs adb install and adb uninstall as shell commands, aimed at one device by its IP and ADB_PORT
 * when an id is given. installPackage passes the command's success output to formatMessage, which
 * reads an error code in brackets, maps it onto InstallErrorCode and reports its ordinal in a JSON
 * string. Uninstall returns the raw output instead.
 */
package com.belnovio.android.adb;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONObject;

public class PackageUtils {

	/**
	 * Each constant's ordinal is the numeric error in formatMessage's JSON, with DEFAULT as 0, so
	 * inserting or reordering constants changes the numbers that readers receive.
	 */
	public enum InstallErrorCode {
		DEFAULT,
		
		INSTALL_FAILED_ALREADY_EXISTS,
	    INSTALL_FAILED_INVALID_APK,
	    INSTALL_FAILED_INVALID_URI,
	    INSTALL_FAILED_INSUFFICIENT_STORAGE,
	    INSTALL_FAILED_DUPLICATE_PACKAGE,
	    INSTALL_FAILED_NO_SHARED_USER,
	    INSTALL_FAILED_UPDATE_INCOMPATIBLE,
	    INSTALL_FAILED_SHARED_USER_INCOMPATIBLE,
	    INSTALL_FAILED_MISSING_SHARED_LIBRARY,
	    INSTALL_FAILED_REPLACE_COULDNT_DELETE,
	    INSTALL_FAILED_DEXOPT,
	    INSTALL_FAILED_OLDER_SDK,
	    INSTALL_FAILED_CONFLICTING_PROVIDER,
	    INSTALL_FAILED_NEWER_SDK,
	    INSTALL_FAILED_TEST_ONLY,
	    INSTALL_FAILED_CPU_ABI_INCOMPATIBLE,
	    CPU_ABIINSTALL_FAILED_MISSING_FEATURE,
	    INSTALL_FAILED_CONTAINER_ERROR,
	    INSTALL_FAILED_INVALID_INSTALL_LOCATION,
	    INSTALL_FAILED_MEDIA_UNAVAILABLE,
	    INSTALL_FAILED_INTERNAL_ERROR,
	    INSTALL_FAILED_VERSION_DOWNGRADE,
		INSTALL_FAILED_UNREACHABLEDEVICE
	}

	
	/**
	 * An empty message gives {"Status":"Failure","error":0} with no Desc.
	 */
	public static String formatMessage(String msg) {
		JSONObject jsonDesc = new JSONObject();// {"Status": "Success", "Desc":...}   {"Status": "Failure", "Desc":..., "error":...}
		if(Utility.stringIsEmpty(msg)) {
			try {
				jsonDesc.put("Status", "Failure");
				jsonDesc.put("error", InstallErrorCode.DEFAULT.ordinal());
			}catch(Exception e) {
				e.printStackTrace();
			}
			return jsonDesc.toString();
		}
		String[] msgs = msg.split("\r\n");
		// Any occurrence of Success wins. Desc is then the text before the first CRLF, or the
		// whole message when it has none.
		if(msg.contains("Success")) {
			try {
				jsonDesc.put("Status", "Success");
				jsonDesc.put("Desc", msgs[0]);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return jsonDesc.toString();
		}else {
			try {
				jsonDesc.put("Status", "Failure");
				String shortMsg = InstallErrorCode.DEFAULT.name();
				InstallErrorCode error = InstallErrorCode.DEFAULT;
				if(msg.contains("Failure")) {
					// the error code is given in brackets, e.g. "Failure [INSTALL_FAILED_...]"
					int indexStart = msg.indexOf("[");
					int indexEnd = msg.indexOf("]");
					// Trace: in Failure [INSTALL_FAILED_OLDER_SDK] the [ is at index 8, so
					// shortMsg becomes INSTALL_FAILED_OLDER_SDK and the error is 12. A [ at index
					// 0, or no brackets, keeps DEFAULT.
					if(indexStart > 0 && indexEnd >= 0) {
						shortMsg = msg.substring(indexStart + 1, indexEnd);
					}
					try {
						// Bracketed text that is not a constant stays as Desc but is reported as
						// error 0.
						error = InstallErrorCode.valueOf(shortMsg);
					}catch(Exception e) {
						error = InstallErrorCode.DEFAULT;
					}
				}
				jsonDesc.put("Desc", shortMsg);
				jsonDesc.put("error", error.ordinal());
			}catch(Exception e) {
				e.printStackTrace();
			}
			return jsonDesc.toString();
		}
	}
	public static String installPackage(String file, String paramInstall) {
		return installPackage(file, null, paramInstall);
	}
	public static String installPackage(String file, String deviceid, String paramInstall) {
		String realmsg = "";
		if (Utility.stringIsEmpty(file)) {
			realmsg = "no file";
		} else {
			ArrayList<String> arr = new ArrayList<String>();
			arr.add("adb");

			if (!Utility.stringIsEmpty(deviceid)) {
				arr.add("-s");
				arr.add(deviceid + ":" + ADBDevice.ADB_PORT);
			}
			arr.add("install");			
			if(!Utility.stringIsEmpty(paramInstall)) {
				arr.add(paramInstall);
			}
			arr.add(file);
			// The argument list is adb, then -s ip:5555 when a device id is given, then install,
			// the optional parameter and the file. The result is "no file", the JSON from
			// formatMessage, or an empty string when ShellUtils returns null.
			ShellUtils.CommandResult ret = ShellUtils.execCommand(arr.toArray(new String[] {}), false);
			if (ret != null) {
				realmsg = formatMessage(ret.successMsg);
				Utility.LogD("install apk", realmsg);
			}
		}
		return realmsg;
	}

	public static String uninstallPackage(String packagename) {
		return uninstallPackage(packagename, null);
	}
	public static String uninstallPackage(String packagename, String deviceid) {
		String realmsg = "";
		if (Utility.stringIsEmpty(packagename)) {
			realmsg = "no package";
		} else {
			ArrayList<String> arr = new ArrayList<String>();
			arr.add("adb");

			if (!Utility.stringIsEmpty(deviceid)) {
				arr.add("-s");
				arr.add(deviceid + ":" + ADBDevice.ADB_PORT);
			}
			arr.add("uninstall");
			arr.add(packagename);
			ShellUtils.CommandResult ret = ShellUtils.execCommand(arr.toArray(new String[] {}), false);
			// Returns the command's raw output rather than JSON, and an empty string when there is
			// none.
			if (ret != null && ret.successMsg != null) {
				Utility.LogD("uninstall apk", ret.successMsg);
				realmsg = ret.successMsg;
			}
		}
		return realmsg;
	}
}
