package rsd.gpk.xyh.f;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's splash manager (the ad service can't be had): it holds the splash view
 * that LauncherActivity adds to its layout and the intent to go on to once the splash is over.
 * d.a(b_2, SplashListener) shows it.
 */
public class b_2 {
	final FrameLayout view;
	Intent next;

	public b_2(Activity activity) {
		view = new FrameLayout(activity);
	}

	// d(), f() and c() set up the SDK's own ad window; the stand-in's plain view needs no setting up.
	public void d() {
	}

	public void f() {
	}

	public void c() {
	}

	/** Keeps the intent to start once the splash is over. */
	public void a(Intent next) {
		this.next = next;
	}

	/** The view the ad is drawn in. */
	public View a() {
		return view;
	}
}
