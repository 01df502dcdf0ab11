package com.belnovio.share;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.belnovio.android.activity.MReliPlayerActivity;

/**
 * Stand-in for the device-share library's shake detector (a vendor library, not in the tree and not
 * published): it listens to the accelerometer; a shake (acceleration past twice gravity, at most one
 * a second) starts the main screen's share, or stops it while a remote screen is connected.
 * dispose() stops listening.
 */
public class ShakeHandler implements SensorEventListener {
	private final SensorManager sensors;
	private long lastShake = -1000;

	public ShakeHandler(Context context) {
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		long now = SystemClock.elapsedRealtime();
		if (x * x + y * y + z * z <= 4 * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH || now - lastShake < 1000)
			return;
		lastShake = now;
		ShareHelper.RemoteService remote = ShareHelper.getInstance().getRemoteService();
		if (remote != null && remote.getConnected()) {
			if (!MReliPlayerActivity._stopShareHandlerFlag)
				MReliPlayerActivity.stopShare();
		} else if (!MReliPlayerActivity._startShareHandlerFlag)
			MReliPlayerActivity.startShare();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void dispose() {
		sensors.unregisterListener(this);
	}
}
