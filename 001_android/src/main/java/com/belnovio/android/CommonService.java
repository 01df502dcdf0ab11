package com.belnovio.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Target of the main screen's repeating "wakeup" alarm (every 15 minutes): starting it brings the
 * app's process up, so that its background work (downloads, device discovery) goes on. It holds no
 * work of its own and stops once started.
 */
public class CommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
