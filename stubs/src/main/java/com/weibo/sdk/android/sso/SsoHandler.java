package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK's single sign-on handler (the sign-in service can't be had). It never
 * signs in by itself: authorize asks the sign-in app for a result, and only that app's answer, when
 * it carries an access_token, completes the sign-in.
 */
public class SsoHandler {
	public static final String ACTION_SIGN_IN = "com.weibo.sdk.android.sso.SIGN_IN";
	public static final int REQUEST_CODE = 32973;
	private final Activity _activity;
	private AuthListener _listener;

	public interface AuthListener {
		/** values: the sign-in app's answer (access_token, uid, expires_in in seconds). */
		void onComplete(Bundle values);

		void onCancel();
	}

	public SsoHandler(Activity activity) {
		_activity = activity;
	}

	public void authorize(AuthListener listener) {
		_listener = listener;
		_activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
	}

	/** Completes a sign-in started through this handler from the sign-in app's result. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		AuthListener listener = _listener;
		if (requestCode != REQUEST_CODE || listener == null)
			return;
		_listener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
			listener.onComplete(data.getExtras());
		else
			listener.onCancel();
	}
}
