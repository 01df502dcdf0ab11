package com.belnovio.share;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Stand-in for the device-share library's shake detector (a vendor library, not in the tree and not
 * published): it listens to the accelerometer and starts the share from its activity when the device
 * is shaken (acceleration past twice gravity); dispose() stops listening.
 */
public class ShakeHandler implements SensorEventListener {
	private final Activity activity;
	private final SensorManager sensors;

	public ShakeHandler(Activity activity) {
		this.activity = activity;
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (x * x + y * y + z * z > 4 * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH)
			ShareHelper.getInstance().start(activity);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void dispose() {
		sensors.unregisterListener(this);
	}
}
