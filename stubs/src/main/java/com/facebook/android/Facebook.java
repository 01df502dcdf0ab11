package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook Android SDK's sign-in object (the sign-in service can't be had). It
 * never signs in by itself: authorize asks the sign-in activity for a result, and only its answer,
 * when it carries an access_token, completes the sign-in.
 */
public class Facebook {
	public static final String ACTION_SIGN_IN = "com.facebook.android.SIGN_IN";
	public static final int REQUEST_CODE = 32665;
	private DialogListener _listener;

	public interface DialogListener {
		/** values: the sign-in answer (access_token, uid, expires_in in seconds). */
		void onComplete(Bundle values);

		void onCancel();
	}

	public void authorize(Activity activity, DialogListener listener) {
		_listener = listener;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
	}

	/** Completes a sign-in started through this object from the activity result. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = _listener;
		if (requestCode != REQUEST_CODE || listener == null)
			return;
		_listener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
			listener.onComplete(data.getExtras());
		else
			listener.onCancel();
	}
}
