package com.belnovio.videoparser;

import android.net.Uri;
import android.util.Base64;

import com.belnovio.android.model.VideoDefinition;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AbstractVideoParser under the name AcfunVideoParser gives it (getHttpClient is http()), with
 * what its Letv cloud lookup needs.
 */
public abstract class BaseVideoParser extends AbstractVideoParser {
	/** The keys of a Letv video_list, lowest definition first. */
	protected final String[] definitionKeys = { "video_1", "video_2", "video_3", "video_4" };

	protected abstract void parseLetvSources(LetvRequest request, Uri sourceUri, HashMap data);

	protected abstract LetvRequest createSource(String videoId);

	protected HttpClient getHttpClient() {
		return http();
	}

	/** A site's settings, handed in by the app among the context's extra info; null without. */
	protected JSONObject getSiteConfig(String site) {
		Map info = DefaultVideoParser.getExtraInfo();
		Object config = info == null ? null : info.get(site);
		try {
			return config == null ? null : new JSONObject(config.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	/** Letv sends its stream addresses base64 encoded. */
	protected String decodeUrl(String encoded) {
		return encoded == null ? "" : new String(Base64.decode(encoded, Base64.DEFAULT));
	}

	protected VideoDefinition toDefinition(int videoType) {
		return VideoDefinition.valueOfInt(videoType);
	}
}
