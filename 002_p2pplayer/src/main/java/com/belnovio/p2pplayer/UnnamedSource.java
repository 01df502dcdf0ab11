package com.belnovio.p2pplayer;

/**
 * The sources of P2PPlayerDelegate's list whose urls nothing names: each takes no url, so the
 * list keeps its order.
 */
abstract class UnnamedSource extends BaseParser {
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

final class PPliveParser extends UnnamedSource {}
final class LetvParser extends UnnamedSource {}
final class MgtvParser extends UnnamedSource {}
final class IjntvParser extends UnnamedSource {}
