package com.facebook.android;

import android.content.Intent;

/**
 * Stand-in for the old Facebook Android SDK's sign-in object (the sign-in service can't be had). It
 * never signs in by itself: it starts no sign-in activity, so no activity result is its own to complete.
 */
public class Facebook {
	/** Completes a sign-in started through this object from the activity result: there is none. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
