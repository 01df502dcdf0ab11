package com.belnovio.videoparser;

import android.net.Uri;

/**
 * A Tudou page, whose HTML holds the video's address.
 */
final class TudouParser extends PageUrlParser {

	@Override
	public boolean canParse(Uri videoUri) {
		return videoUri.getHost().toLowerCase().indexOf("tudou.com") >= 0;
	}
}
