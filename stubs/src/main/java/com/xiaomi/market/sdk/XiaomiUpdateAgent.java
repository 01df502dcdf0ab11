package com.xiaomi.market.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi app market's update SDK (the market can't be had): it would ask the market
 * for a newer version of the app and offer it; with no market to ask it finds no update and shows nothing.
 */
public class XiaomiUpdateAgent {
	public static void update(Context context) {
	}
}
