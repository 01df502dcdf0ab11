package com.belnovio.p2pplayer;

/**
 * Nothing tells which urls this source takes, so it takes none.
 */
public class IjntvParser extends BaseParser {
	@Override
	public final boolean canHandle(String url) {
		return false;
	}

	@Override
	public final void init() {
	}

	@Override
	public final boolean isReady() {
		return false;
	}

	@Override
	public final String resolveUrl(String url) {
		return null;
	}
}
