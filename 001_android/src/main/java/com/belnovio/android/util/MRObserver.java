package com.belnovio.android.util;

/**
 * Told by ObserverManager of each notification under a key it was added for.
 */
public interface MRObserver {
	void notify(String name, Object sender, Object data);
}
