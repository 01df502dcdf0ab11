package com.belnovio.share;

/**
 * Stand-in for the device-share library's waiting screen (a vendor library, not in the tree and not
 * published): getInstance() is the share that ShareHelper runs, null when none runs; it waits while
 * ShareHelper connects to the remote screen.
 */
public class ShareActivity {
	static ShareActivity instance;
	volatile boolean waiting;

	public static ShareActivity getInstance() {
		return instance;
	}

	public boolean isWaiting() {
		return waiting;
	}
}
