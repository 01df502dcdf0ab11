package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.util.HashMap;

/**
 * A URL that is the video itself (its path ends in a media extension) plays as it is.
 */
final class DefaultSiteParser extends AbstractVideoParser {
	static final String kMediaExtension = "\\.(mp4|m3u8|flv|f4v|mkv|avi|mov|wmv|ts|3gp|rmvb)";

	@Override
	public boolean canParse(Uri videoUri) {
		String path = videoUri.getPath();
		return path != null && path.toLowerCase().matches(".*" + kMediaExtension);
	}

	@Override
	public HashMap parse(Uri videoUri) {
		if (!canParse(videoUri))
			throw new ParserException(ErrorCode.kUnsupportedParser, "not a media url " + videoUri);
		HashMap videoList = new HashMap();
		videoList.put(VideoDefinition.VideoDefinition_SD, videoUri.toString());
		return videoList;
	}
}
