package com.belnovio.android.adb;

import com.belnovio.android.model.LockArrayList;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds the TV boxes that take adb over the network: those that adb already knows ("adb
 * devices"), then each host of the Wi-Fi subnet that "adb connect" reaches. Everything goes
 * through the adb program (ShellUtils). Listeners hear of each box found.
 */
public class ADBHelper {
	public interface OnADBDeviceChangeListener {
		/** A box was found; called on a scanning thread. */
		public void onAddDevice(ADBDevice device);

		/** The list was emptied for a new scan. */
		public void refreshDevice();
	}

	private static ADBHelper _instance = null;
	private final LockArrayList<ADBDevice> _devices = new LockArrayList<ADBDevice>();
	private final LockArrayList<OnADBDeviceChangeListener> _listeners = new LockArrayList<OnADBDeviceChangeListener>();
	private boolean _running = false;
	/** Each scan's number; a scan whose number is no longer current stops. */
	private volatile int _scan = 0;

	public static synchronized ADBHelper getADBHelper() {
		if (_instance == null)
			_instance = new ADBHelper();
		return _instance;
	}

	public static synchronized void destoryInstance() {
		if (_instance != null)
			_instance.setRunning(false);
		_instance = null;
	}

	public LockArrayList<ADBDevice> getDevicesList() {
		return new LockArrayList<ADBDevice>(_devices);
	}

	public void addDeviceChangeListener(OnADBDeviceChangeListener listener) {
		if (listener != null && !_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeDeviceChangeListener(OnADBDeviceChangeListener listener) {
		_listeners.remove(listener);
	}

	/** false stops the scan under way. */
	public synchronized void setRunning(boolean running) {
		if (_running && !running)
			_scan++;
		_running = running;
	}

	public synchronized void startCheckDevice() {
		if (_running)
			return;
		_running = true;
		final int scan = ++_scan;
		Utility.runInBackgroundAsync(new Runnable() {
			@Override
			public void run() {
				check(scan);
			}
		});
	}

	/** Forgets the boxes found and scans again. */
	public void refreshDevice() {
		setRunning(false);
		_devices.clear();
		for (OnADBDeviceChangeListener listener : new LockArrayList<OnADBDeviceChangeListener>(_listeners))
			listener.refreshDevice();
		startCheckDevice();
	}

	/** The network changed: the boxes are looked for on the new one. */
	public void checkNetwork() {
		refreshDevice();
	}

	public boolean connectDevice(String ip) {
		ShellUtils.CommandResult result = ShellUtils.execCommand(new String[] { "adb", "connect", ip + ":" + ADBDevice.ADB_PORT }, false);
		return result != null && result.successMsg != null && result.successMsg.contains("connected to");
	}

	private void check(final int scan) {
		ShellUtils.CommandResult known = ShellUtils.execCommand(new String[] { "adb", "devices" }, false);
		if (known != null && known.successMsg != null) {
			for (String line : known.successMsg.split("\r\n")) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2 && "device".equals(fields[1]) && fields[0].endsWith(":" + ADBDevice.ADB_PORT))
					addDevice(fields[0].substring(0, fields[0].lastIndexOf(':')), scan);
			}
		}
		InetAddress wifiIp = Reachability.getInstance().getWifiIp();
		if (wifiIp != null && wifiIp.getAddress().length == 4) {
			byte[] address = wifiIp.getAddress();
			String subnet = (address[0] & 255) + "." + (address[1] & 255) + "." + (address[2] & 255) + ".";
			ExecutorService pool = Executors.newFixedThreadPool(16);
			for (int host = 1; host < 255; host++) {
				if (host == (address[3] & 255))
					continue;
				final String ip = subnet + host;
				pool.execute(new Runnable() {
					@Override
					public void run() {
						if (scan == _scan && connectDevice(ip))
							addDevice(ip, scan);
					}
				});
			}
			pool.shutdown();
			try {
				pool.awaitTermination(10, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				pool.shutdownNow();
			}
		}
		synchronized (this) {
			if (scan == _scan)
				_running = false;
		}
	}

	private String getProp(String ip, String name) {
		ShellUtils.CommandResult result = ShellUtils.execCommand(new String[] { "adb", "-s", ip + ":" + ADBDevice.ADB_PORT, "shell", "getprop", name }, false);
		return result == null || result.successMsg == null ? "" : result.successMsg.trim();
	}

	private void addDevice(String ip, int scan) {
		String name = getProp(ip, "ro.product.model");
		ADBDevice device = new ADBDevice(ip, Utility.stringIsEmpty(name) ? ip : name, 0, Utility.parseInt(getProp(ip, "ro.build.version.sdk")));
		synchronized (_devices) {
			if (scan != _scan || _devices.contains(device))
				return;
			_devices.add(device);
		}
		for (OnADBDeviceChangeListener listener : new LockArrayList<OnADBDeviceChangeListener>(_listeners))
			listener.onAddDevice(device);
	}
}
