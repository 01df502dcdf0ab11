package com.belnovio.android.plugin;

import java.util.List;

/**
 * A video parser: the plug-in's DefaultVideoParser, loaded by VideoParserPluginManager, or the
 * Lua parser. parse2 turns a page into one result per definition.
 */
public interface IVideoParser {
	void cancel();

	boolean isCancel();

	int getVersion();

	void setTestZeroUrlEnable(boolean enable);

	IParseResult parse(IParseSource source) throws ParserException;

	List<IParseResult> parse2(IParseSource source, IParserContext context) throws ParserException;

	/** parse2 without the parser's own reporting; a parser that has no such step just parses. */
	default List<IParseResult> internalParse(IParseSource source, IParserContext context) {
		return parse2(source, context);
	}

	default List<IParseResult> internalParse2(IParseSource source, IParserContext context) {
		return parse2(source, context);
	}
}
