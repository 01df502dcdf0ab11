package com.belnovio.android.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belnovio.android.util.Utility;

import java.net.InetAddress;

/**
 * The network the device is on, and its Wi-Fi: the state found at start is put back on exit.
 */
public class Reachability {
	public enum NetworkStatus { None, WiFi, WWAN }

	private static Reachability _instance;
	private Boolean _originalWifiEnabled = null;

	public static synchronized Reachability getInstance() {
		if (_instance == null)
			_instance = new Reachability();
		return _instance;
	}

	public static NetworkStatus getNetworkStatus() {
		Context context = Utility.getContext();
		if (context == null)
			return NetworkStatus.None;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NetworkStatus.None;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.WiFi : NetworkStatus.WWAN;
	}

	private WifiManager getWifiManager() {
		Context context = Utility.getContext();
		return context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWiFiEnabled() {
		WifiManager wifi = getWifiManager();
		return wifi != null && wifi.isWifiEnabled();
	}

	public void setWifiEnabled(boolean enabled) {
		WifiManager wifi = getWifiManager();
		if (wifi != null)
			wifi.setWifiEnabled(enabled);
	}

	/** Whether the device is on a working Wi-Fi network. */
	public boolean checkWifiwork() {
		return getNetworkStatus() == NetworkStatus.WiFi;
	}

	public void checkOriginalWifi() {
		_originalWifiEnabled = isWiFiEnabled();
	}

	public void revertOriginalWifi() {
		if (_originalWifiEnabled != null && _originalWifiEnabled != isWiFiEnabled())
			setWifiEnabled(_originalWifiEnabled);
	}

	/** The device's address on Wi-Fi, or null when it has none. */
	public InetAddress getWifiIp() {
		WifiManager wifi = getWifiManager();
		int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
		if (ip == 0)
			return null;
		try {
			return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the device serves as a Wi-Fi hotspot (a system call that may be refused). */
	public boolean isAPEnabled() {
		try {
			WifiManager wifi = getWifiManager();
			return wifi != null && wifi.isWifiApEnabled();
		} catch (Exception e) {
			return false;
		}
	}
}
