package com.molitv.android.statistic;

/**
 * Stand-in for the TV-box statistics gateway that the video parser reports to on a Mi box (the
 * statistics service can't be had): the stand-in runs on no Mi box and sends nothing.
 */
public class AutoStatGateway {
	public static boolean isMIBox() {
		return false;
	}

	/** Reports a parse to the gateway (context is the parser's IParserContext); only called on a Mi box. */
	public static void autoStat(Object context) {
	}
}
