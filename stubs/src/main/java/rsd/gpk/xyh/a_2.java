package rsd.gpk.xyh;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry class (the ad service can't be had): MyApplication hands it the
 * app's ad id and secret. It keeps them and shows no ad (see f.d).
 */
public class a_2 {
	private static a_2 instance;
	String appId;
	String appSecret;

	/** The one instance of the application. */
	public static synchronized a_2 a(Context context) {
		if (instance == null)
			instance = new a_2();
		return instance;
	}

	/** Sets the app's ad id and secret. */
	public void a(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}
}
