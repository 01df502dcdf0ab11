package rsd.gpk.xyh.f;

import android.content.Intent;

/**
 * Stand-in ad SDK (see d): what a splash ad tells the screen that asked for it
 * (LauncherActivity.SplashAdListener implements it).
 */
public interface SplashListener {
	/**
	 * The splash is over (the stand-in has no ad, so at once): the screen goes on to next, the intent
	 * given to b_2.a(Intent) (null if none was given).
	 */
	void onSplashEnd(Intent next);
}
