package com.belnovio.android.share;

/**
 * The signed-in user's session across the share accounts, made with the main screen.
 */
public class UserManager {
	private static UserManager _instance = null;

	public static synchronized UserManager getInstance() {
		if (_instance == null)
			_instance = new UserManager();
		return _instance;
	}

	public static synchronized void destoryInstance() {
		_instance = null;
	}
}
