package com.belnovio.android.net.remote;

import android.preference.PreferenceManager;

import com.belnovio.android.util.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The remote controller's client. It connects over TCP to the TV box whose address (host:port) is
 * the setting "remote_box" (default shared preferences); the box answers with one line, "BOX <its
 * name>". Each key is then sent as one line, "KEY <Android key code>". The socket is used on one
 * worker thread; the listener is told on the UI thread.
 */
public enum ClientManager {
	Instance;

	public interface ConnectionListener {
		void onConnected(String boxName);

		void onDisconnected();
	}

	public static final String SETTING_BOX = "remote_box";
	private static final String TAG = "ClientManager";
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Socket socket;
	private Writer out;
	private ConnectionListener listener;

	/** Connects, or connects again, to the box of the setting. */
	public void start(ConnectionListener listener) {
		this.listener = listener;
		worker.execute(new Runnable() {
			public void run() {
				close();
				String name = null;
				Socket box = null;
				try {
					String address = PreferenceManager.getDefaultSharedPreferences(Utility.getContext()).getString(SETTING_BOX, "");
					int colon = address.lastIndexOf(':');
					box = new Socket();
					box.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
					box.setSoTimeout(5000);
					String hello = new BufferedReader(new InputStreamReader(box.getInputStream(), "UTF-8")).readLine();
					if (hello != null && hello.startsWith("BOX ")) {
						socket = box;
						out = new OutputStreamWriter(box.getOutputStream(), "UTF-8");
						name = hello.substring(4);
					} else {
						box.close();
					}
				} catch (Exception e) {
					Utility.LogE(TAG, "no box: " + e);
					socket = box;
					close();
				}
				tell(name);
			}
		});
	}

	public void sendKey(final int keyCode) {
		worker.execute(new Runnable() {
			public void run() {
				try {
					out.write("KEY " + keyCode + "\n");
					out.flush();
				} catch (Exception e) {
					close();
					tell(null);
				}
			}
		});
	}

	/** Disconnects; the listener is told nothing more. */
	public void stop() {
		listener = null;
		worker.execute(new Runnable() {
			public void run() {
				close();
			}
		});
	}

	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
		out = null;
	}

	private void tell(final String boxName) {
		final ConnectionListener l = listener;
		if (l != null)
			Utility.runInUIThread(new Runnable() {
				public void run() {
					if (boxName != null)
						l.onConnected(boxName);
					else
						l.onDisconnected();
				}
			});
	}
}
