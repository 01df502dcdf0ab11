package com.belnovio.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Stand-in for the device-share library's helper (a vendor library, not in the tree and not
 * published): it shares the main screen's dragged thumbnail with a nearby screen. Only the members
 * the app calls: it keeps the activity it was started from and holds no remote screen until one is
 * connected, so getRemoteService() is null and sample() sends nothing.
 */
public class ShareHelper {
	/** The connection to a remote screen. */
	public static class RemoteService {
		boolean connected;

		public boolean getConnected() {
			return connected;
		}
	}

	private static ShareHelper instance;
	public Dialog _closableDialog;
	Activity activity;
	RemoteService remote;

	public static synchronized ShareHelper getInstance() {
		if (instance == null)
			instance = new ShareHelper();
		return instance;
	}

	/** Keeps the started-from screen on while a share runs. */
	public static void keepScreenOn(final boolean on) {
		final Activity activity = instance == null ? null : instance.activity;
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

	public void start(Activity activity) {
		this.activity = activity;
	}

	public void stop() {
		keepScreenOn(false);
		activity = null;
	}

	public void disconnect() {
		remote = null;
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

	/** Sends the thumbnail's position (thousandths of the screen) to the remote screen. */
	public void sample(Point point) {
	}
}
