package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A URL that answers with JSON whose "url" is the video; in the list, a path ending in .json.
 */
final class JsonUrlParser extends AbstractVideoParser {

	@Override
	public boolean canParse(Uri videoUri) {
		String path = videoUri.getPath();
		return path != null && path.toLowerCase().endsWith(".json");
	}

	@Override
	public HashMap parse(Uri videoUri) {
		String url;
		try {
			url = new JSONObject(http().get(videoUri.toString())).optString("url");
		} catch (JSONException e) {
			throw new ParserException(ErrorCode.kJsonParseFailed, videoUri.toString());
		}
		if (Utility.stringIsEmpty(url))
			throw new ParserException(ErrorCode.kInvalidJsonContent, videoUri.toString());
		HashMap videoList = new HashMap();
		videoList.put(VideoDefinition.VideoDefinition_SD, url);
		return videoList;
	}
}
