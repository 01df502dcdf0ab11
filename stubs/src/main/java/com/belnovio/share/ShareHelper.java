package com.belnovio.share;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnovio.android.R;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.util.Utility;

/**
 * Stand-in for the device-share library's helper (a vendor library, not in the tree and not
 * published): it shares the main screen's sample thumbnail with a nearby screen. start() connects
 * to the remote screen at the address that the system property share.peer gives (host:port), and
 * reports the connection to the main screen (TASK_REMOTESERVICE_CHANGED 0, then 1 when it closes).
 * Both ends send the same frames: 'S', x, y (thousandths of the sample's width and of the screen's
 * height; 65535 when the sample is gone), the PNG's length and bytes (0 for a move only). A frame
 * that comes in goes to the main screen as TASK_REMOTE_SAMPLEVIEW.
 */
public class ShareHelper {
	/** The connection to a remote screen. */
	public static class RemoteService {
		final Socket socket;
		final DataOutputStream out;

		RemoteService(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		public boolean getConnected() {
			return !socket.isClosed();
		}
	}

	private static ShareHelper instance;
	public Dialog _closableDialog;
	MReliPlayerActivity activity;
	RemoteService remote;

	public static synchronized ShareHelper getInstance() {
		if (instance == null)
			instance = new ShareHelper();
		return instance;
	}

	/** Keeps the started-from screen on while a share runs. */
	public static void keepScreenOn(final boolean on) {
		final MReliPlayerActivity activity = instance == null ? null : instance.activity;
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (on)
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
	}

	/** Connects to the remote screen; runs on the share thread, so it may wait for the peer. */
	public void start(MReliPlayerActivity activity) {
		if (activity == null || remote != null)
			return;
		this.activity = activity;
		ShareActivity.instance = new ShareActivity();
		ShareActivity.instance.waiting = true;
		String peer = System.getProperty("share.peer", "");
		Socket socket = new Socket();
		try {
			int colon = peer.lastIndexOf(':');
			socket.connect(new InetSocketAddress(peer.substring(0, colon), Integer.parseInt(peer.substring(colon + 1))), 3000);
			remote = new RemoteService(socket);
		} catch (Exception e) {
			Utility.LogE("ShareHelper", "no remote screen at '" + peer + "': " + e);
			activity.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 1, 0);
			return;
		} finally {
			ShareActivity.instance.waiting = false;
		}
		activity.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 0, 0);
		activity.SendMessage(MReliPlayerActivity.TASK_KEEPSCREENON, 1, 0);
		final RemoteService service = remote;
		new Thread("share-receive") {
			public void run() {
				receive(service);
			}
		}.start();
	}

	void receive(RemoteService service) {
		try {
			DataInputStream in = new DataInputStream(service.socket.getInputStream());
			while (in.read() == 'S') {
				MReliPlayerActivity activity = this.activity;
				int x = in.readInt(), y = in.readInt();
				byte[] image = new byte[in.readInt()];
				in.readFully(image);
				if (activity != null)
					activity.messageListener.obtainMessage(MReliPlayerActivity.TASK_REMOTE_SAMPLEVIEW, x, y,
							image.length > 0 ? image : null).sendToTarget();
			}
		} catch (IOException e) {
			Utility.LogD("ShareHelper", "remote screen closed: " + e);
		}
		if (remote == service)
			disconnect();
	}

	public void stop() {
		keepScreenOn(false);
		ShareActivity.instance = null;
		activity = null;
	}

	/** Closes the connection and tells the main screen. */
	public synchronized void disconnect() {
		RemoteService service = remote;
		remote = null;
		if (service == null)
			return;
		try {
			service.socket.close();
		} catch (IOException e) {
		}
		if (activity != null) {
			activity.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 1, 0);
			activity.SendMessage(MReliPlayerActivity.TASK_KEEPSCREENOFF);
		}
	}

	public void dispose() {
		disconnect();
		synchronized (ShareHelper.class) {
			if (instance == this)
				instance = null;
		}
	}

	public RemoteService getRemoteService() {
		return remote;
	}

	/** Sends the sample's position and the thumbnail it shows to the remote screen. */
	public void sample(Point point) {
		RemoteService service = remote;
		MReliPlayerActivity activity = this.activity;
		if (service == null || activity == null)
			return;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageView view = (ImageView) activity.findViewById(R.id.VideoSample);
		Drawable image = view == null || point.x == 65535 ? null : view.getDrawable();
		if (image instanceof BitmapDrawable)
			((BitmapDrawable) image).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
		try {
			synchronized (service) {
				service.out.write('S');
				service.out.writeInt(point.x);
				service.out.writeInt(point.y);
				service.out.writeInt(png.size());
				png.writeTo(service.out);
				service.out.flush();
			}
		} catch (IOException e) {
			Utility.LogE("ShareHelper", "send failed: " + e);
			disconnect();
		}
	}
}
