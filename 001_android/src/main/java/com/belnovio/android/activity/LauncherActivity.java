/*
 * Runs the startup screens before MReliPlayerActivity. After a spinner and AdSplashView,
 * showSplashAdOrStartMain either starts mainIntent directly (below API 9) or hands it to the
 * third-party splash, whose end starts the next intent and finishes the launcher. startActivity
 * and finish are overridden so that, while paused, the main start and the finish are held and
 * replayed in onResume. mainIntent itself is started at most once.
 */
package com.belnovio.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.belnovio.android.R;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.AdSplashView;

import rsd.gpk.xyh.f.b_2;
import rsd.gpk.xyh.f.SplashListener;
import rsd.gpk.xyh.f.d;

public class LauncherActivity extends MRBaseActivity {

	b_2 adManager = null;
	Intent mainIntent = null;

	// 低版本直接进入主界面，否则先展示开屏广告
	static void showSplashAdOrStartMain(LauncherActivity activity) {
		if (Build.VERSION.SDK_INT < 9) {
			// On this path, without a MainHandler or mainIntent the launcher stays open.
			if (activity.MainHandler != null && activity.mainIntent != null) {
				activity.startActivity(activity.mainIntent);
				activity.finish();
			}
		} else {
			activity.adManager = new b_2(activity);
			activity.adManager.d();
			activity.adManager.f();
			activity.adManager.a(activity.mainIntent);
			activity.adManager.c();
			// The view from adManager is laid over the existing layout at full width and height.
			activity.addContentView(activity.adManager.a(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			AnalyticsHelper.onEvent(activity, "Youmi_Startup_Request");
			d.a(activity).a(activity.adManager, new SplashAdListener(activity));
		}
	}

	@Override
	public void finish() {
		// While paused, the finish is only recorded; onResume performs it.
		if (paused)
			finishPending = true;
		else
			super.finish();
	}

	private AdSplashView splashView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.LogD("my", "LauncherActivity oncreate");
		// Read before super.onCreate. A non-null current context makes the launcher finish at once
		// without showing anything.
		boolean finish = Utility.getCurrentContext() != null;
		super.onCreate(savedInstanceState);
		showCustomTopBar(false);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (finish) {
			this.finish();
			return;
		}
		setContentView(R.layout.activity_launcher);
		Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotateAnim.setInterpolator(new LinearInterpolator());
		// -1 repeats the rotation without end.
		rotateAnim.setRepeatCount(-1);
		this.findViewById(R.id.loading_icon).startAnimation(rotateAnim);
		mainIntent = new Intent(this, MReliPlayerActivity.class);
		splashView = (AdSplashView) this.findViewById(R.id.splash);
		splashView.setListener(new SplashCallback(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean mainStarted = false;
	private boolean paused = false;
	private Intent pendingIntent = null;
	private boolean finishPending = false;

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {

		paused = false;
		super.onResume();
		// A main start held back while paused runs here, before any pending finish, so the main
		// screen starts before the launcher closes.
		if (pendingIntent != null) {
			startActivity(pendingIntent);
			pendingIntent = null;
		}
		if (finishPending) {
			finishPending = false;
			finish();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Compared by reference: only the mainIntent object itself is deferred or limited to one
		// start, and any other intent goes straight through.
		if (intent == mainIntent) {
			if (paused) {
				pendingIntent = intent;
				return;
			}
			if (mainStarted)
				return;
			mainStarted = true;
		}
		super.startActivity(intent);
	}

	/** The own splash is over: the third-party splash comes next. */
	static class SplashCallback implements AdSplashView.AdSplashListener {
		final LauncherActivity activity;

		SplashCallback(LauncherActivity activity) {
			this.activity = activity;
		}

		public void onSplashFinished() {
			// Once the launcher is finishing, no further splash is shown.
			if (!activity.isFinishing())
				showSplashAdOrStartMain(activity);
		}
	}

	/** The third-party splash is over: the main screen starts and the launcher closes. */
	static class SplashAdListener implements SplashListener {
		final LauncherActivity activity;

		SplashAdListener(LauncherActivity activity) {
			this.activity = activity;
		}

		public void onSplashEnd(Intent next) {
			// A null next intent only finishes the launcher.
			if (next != null)
				activity.startActivity(next);
			activity.finish();
		}
	}
}
