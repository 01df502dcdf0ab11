package com.belnovio.videoparser;

import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.ParserException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the app's loger of the context how a parse ended: its kind, the page, the error code (0
 * on success) and message, and the number of results.
 */
final class ParseReporter {
	static final int PARSE = 1;
	static final int INTERNAL_PARSE = 2;
	private final int mKind;

	ParseReporter(int kind) {
		mKind = kind;
	}

	void reportSuccess(IParseSource source, List results) {
		report(source, 0, "", results == null ? 0 : results.size());
	}

	void reportFailure(IParseSource source, ParserException e) {
		report(source, e.getErrorCode(), e.getMessage(), 0);
	}

	private void report(IParseSource source, int code, String msg, int count) {
		if (DefaultVideoParser.getContext() == null)
			return;
		try {
			JSONObject json = new JSONObject();
			json.put("kind", mKind == PARSE ? "parse" : "internalParse");
			json.put("url", source.getParseSource());
			json.put("code", code);
			json.put("msg", msg);
			json.put("count", count);
			DefaultVideoParser.parserLog(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
