package rsd.gpk.xyh.f;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's splash ad service (the ad service can't be had): it has no ad to show,
 * so it hides the splash view and tells the listener to go on to the splash's kept intent.
 */
public class d {
	private static d instance;

	public static synchronized d a(Context context) {
		if (instance == null)
			instance = new d();
		return instance;
	}

	/** Shows a splash ad in splash's view, then calls listener when it is over. */
	public void a(b_2 splash, SplashListener listener) {
		splash.view.setVisibility(View.GONE);
		if (listener != null)
			listener.onSplashEnd(splash.next);
	}
}
