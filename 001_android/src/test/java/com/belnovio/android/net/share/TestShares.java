package com.belnovio.android.net.share;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The Samba share that .ci/samba serves on this machine (started here the way .ci/run starts it
 * when it is not up yet), and UPnP media servers and renderers given to the UPnP stand-in.
 */
public class TestShares {
	public static final String SHARE = "smb://127.0.0.1/media", USER = "nearby", PASSWORD = "nearby-pass";

	/** A new folder of the share, as smb path SHARE + "/" + its name. */
	public static File sambaFolder(String name) throws Exception {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 445), 1000);
		} catch (Exception notServed) {
			if (new ProcessBuilder(".ci/samba").inheritIO().start().waitFor() != 0)
				throw new IllegalStateException(".ci/samba failed");
		}
		File folder = new File("/tmp/belnovio-samba/media", name + System.nanoTime());
		folder.mkdirs();
		return folder;
	}

	/** The media servers (folders) and renderers (titles) that the UPnP network holds from now on. */
	public static void upnpNetwork(String renderer, File... mediaServers) {
		StringBuilder folders = new StringBuilder();
		for (File folder : mediaServers)
			folders.append(folders.length() == 0 ? "" : File.pathSeparator).append(folder.getAbsolutePath());
		System.setProperty("upnp.mediaservers", folders.toString());
		System.setProperty("upnp.renderers", renderer);
	}
}
