package com.weibo.sdk.android.sso;

import android.content.Intent;

/**
 * Stand-in for the Weibo SDK's single sign-on handler (the sign-in service can't be had). It never
 * signs in by itself: it starts no sign-in app, so no activity result is its own to complete.
 */
public class SsoHandler {
	/** Completes a sign-in started through this handler from the sign-in app's result: there is none. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
