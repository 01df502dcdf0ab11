package com.belnovio.p2pplayer;

final class NativeLibLoader {
	/**
	 * The text between the first begin in src and the next end after it, or null when either is
	 * missing.
	 */
	static String extractBetween(String src, String begin, String end) {
		if (src == null)
			return null;
		int s = src.indexOf(begin);
		if (s < 0)
			return null;
		s += begin.length();
		int e = src.indexOf(end, s);
		return e < 0 ? null : src.substring(s, e);
	}
}
