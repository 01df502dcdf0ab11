package com.google.zxing.client.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the QR code scanner fragment of a ZXing Android build (a camera can't be had): it shows
 * a plain view where the camera preview would be and scans nothing.
 */
public class c extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("QR scanner: no camera");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	/**
	 * A key pressed while the scanner shows; true if the scanner used it. The camera and focus keys
	 * are swallowed so that they start no camera app over it; every other key, back included, is the
	 * activity's.
	 */
	public boolean a(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS;
	}
}
