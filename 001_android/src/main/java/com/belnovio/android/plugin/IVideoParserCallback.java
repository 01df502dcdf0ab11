package com.belnovio.android.plugin;

import java.util.List;

public interface IVideoParserCallback {
	void parseSuccess(IParseSource source, IParseResult result, boolean fromCache);

	void parseSuccess2(IParseSource source, List<IParseResult> results, boolean fromCache);

	void parseFailed(IParseSource source, ParserException exception);
}
