package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

/**
 * A page to parse: its URL and the definition asked for (None for any).
 */
public interface IParseSource {
	String getParseSource();

	VideoDefinition getParseResolution();
}
