package com.belnovio.android.weibo;

import java.util.ArrayList;

/**
 * Subclass of WeiboMessage that adds a getVideoUrls accessor typed as a list of WeiboVideo.
 */
public class WeiboVideoMessage extends WeiboMessage {

	public ArrayList<WeiboVideo> getVideoUrls() {
		return null;
	}
}
