package com.cntv.cbox.player.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the CNTV live-TV P2P core, a native library (it and its peer network can't be had).
 * InstanceAutoStart opens the core's local web server on loopback; with no peers it holds no stream,
 * so it answers every request 404, and every channel's buffer state is 0 (never the 200 of a ready one).
 * InstanceGetP2PState takes the core's "Command:args" queries: GetWebPort gives the server's port,
 * GetBufferState the channel's buffer state; the others (StopChannel, SetGSInfor) answer 0 while the
 * core runs, and every query answers -1 when it does not.
 */
public class CBoxP2PCore {
	private static CBoxP2PCore instance;
	private volatile ServerSocket server;

	public static synchronized CBoxP2PCore getInstance(Context context, String config) {
		if (instance == null)
			instance = new CBoxP2PCore();
		return instance;
	}

	/** Starts the core with its "SD=data path&SYS=system path" settings; 0 when running, -1 on failure. */
	public synchronized int InstanceAutoStart(String config) {
		if (server != null)
			return 0;
		try {
			final ServerSocket socket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
			server = socket;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!socket.isClosed()) {
						try (Socket client = socket.accept()) {
							client.setSoTimeout(5000);
							InputStream in = client.getInputStream();
							// the request is read up to its blank line before the answer
							for (int c, n = 0; n < 4 && (c = in.read()) >= 0;)
								n = (c == '\r' || c == '\n') ? n + 1 : 0;
							OutputStream out = client.getOutputStream();
							out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
						} catch (IOException e) {
						}
					}
				}
			}, "CBoxP2PCore");
			thread.setDaemon(true);
			thread.start();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public String InstanceGetP2PState(String query) {
		ServerSocket socket = server;
		if (socket == null || query == null)
			return "-1";
		if (query.startsWith("GetWebPort:"))
			return String.valueOf(socket.getLocalPort());
		return "0";
	}

	public synchronized void InstanceAutoStop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
	}
}
