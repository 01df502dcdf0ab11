package com.belnovio.android.adb;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

/** The adb stand-in (stubs/bin/adb) copied into a folder, with its boxes beside it; ShellUtils runs it. */
public class AdbBoxes {
	public final File folder;

	public AdbBoxes(File folder) throws Exception {
		this.folder = folder;
		File adb = new File(folder, "adb");
		Files.copy(new File("stubs/bin/adb").toPath(), adb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		adb.setExecutable(true);
		System.setProperty("adb.path", adb.getPath());
	}

	/** A TV box at ip that takes adb. */
	public void add(String ip, String model, int sdk) throws Exception {
		File box = new File(folder, "boxes/" + ip);
		box.mkdirs();
		Files.write(new File(box, "build.prop").toPath(), ("ro.product.model=" + model + "\nro.build.version.sdk=" + sdk + "\n").getBytes());
	}

	/** What the box lists as installed. */
	public String packages(String ip) {
		return ShellUtils.execCommand(new String[] { "adb", "-s", ip + ":5555", "shell", "pm", "list", "packages" }, false).successMsg;
	}

	/** This device's Wi-Fi address. */
	public static void wifi(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		Shadows.shadowOf(wifi).setConnectionInfo(info);
	}

	public void close() {
		System.clearProperty("adb.path");
		ADBHelper.destoryInstance();
	}
}
