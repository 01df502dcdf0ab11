/*
 * Holds one ADB target: its IP, display name, SDK version and a status code. Status 0 together
 * with a non-empty IP means available, and LocalADBDeviceStatus marks the local device. Equality
 * goes by IP alone.
 */
package com.belnovio.android.adb;

import com.belnovio.android.util.Utility;

public class ADBDevice {
	public static final int LocalADBDeviceStatus = 1000;
	private String _ip;
	private int _status;
	private String _name;
	public static final int ADB_PORT = 5555;
	private int _sdkVersion;
	public int getSdkVersion() {
		return _sdkVersion;
	}
	public void setSdkVersion(int version) {
		_sdkVersion = version;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}
	public ADBDevice(String ip) {
		_ip = ip;
		_status = 0;
	}
	public ADBDevice(String ip, int status) {
		_ip = ip;
		_status = status;
	}
	public ADBDevice(String ip, String name, int status) {
		_ip = ip;
		_status = status;
		_name = name;
	}
	public ADBDevice(String ip, String name, int status, int sdkVersion) {
		_ip = ip;
		_status = status;
		_name = name;
		_sdkVersion = sdkVersion;
	}
	public String getIp() {
		return _ip;
	}
	public void setIp(String _ip) {
		this._ip = _ip;
	}
	public int getStatus() {
		return _status;
	}
	public void setStatus(int _status) {
		this._status = _status;
	}
	public boolean isAvailable() {
		return _status == 0 && !Utility.stringIsEmpty(_ip);
	}
	public boolean isLocalDevice() {
		return _status == LocalADBDeviceStatus;
	}
	/**
	 * Two devices are equal only when this device's IP is non-empty and matches the other device's
	 * IP. Name, status and SDK version are ignored, and a device without an IP equals nothing.
	 */
	public boolean equals(Object obj) {
		boolean isequals = false;
		if(obj != null) {
			ADBDevice tmp = (ADBDevice)obj;
			if(!Utility.stringIsEmpty(_ip)) {
				isequals = _ip.equals(tmp._ip);
			}
		}
		return isequals;
	}
	public String getEmulator() {
		// An IP x gives x:5555, the same form PackageUtils passes after -s.
		return _ip + ":" + ADB_PORT;
	}
}
