package com.belnovio.share;

/**
 * Stand-in for the device-share library's waiting screen (a vendor library, not in the tree and not
 * published): getInstance() is the screen that waits for a peer, null when none is open.
 */
public class ShareActivity {
	static ShareActivity instance;
	boolean waiting;

	public static ShareActivity getInstance() {
		return instance;
	}

	public boolean isWaiting() {
		return waiting;
	}
}
