package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page whose HTML holds the video's address: the first media URL in it. It takes no page in the
 * list, where it would stand before every site's parser; AcfunVideoParser sends pages to it.
 */
class PageUrlParser extends AbstractVideoParser {
	private static final Pattern kMediaUrl = Pattern.compile("https?://[^\"'\\s<>]+"
			+ DefaultSiteParser.kMediaExtension + "[^\"'\\s<>]*", Pattern.CASE_INSENSITIVE);

	@Override
	public boolean canParse(Uri videoUri) {
		return false;
	}

	@Override
	public HashMap parse(Uri videoUri) {
		Matcher m = kMediaUrl.matcher(http().get(videoUri.toString()));
		if (!m.find())
			throw new ParserException(ErrorCode.kHtmlContentError, "no video url in " + videoUri);
		HashMap videoList = new HashMap();
		videoList.put(VideoDefinition.VideoDefinition_SD, m.group());
		return videoList;
	}
}
