/*
 * Integer result codes: zero is success, 1 through 13 are request, parsing and content failures (3
 * is unused), 0x100 (256) is a player open failure, and 0xffff (65535) is unknown.
 */
package com.belnovio.android.common;

public class ErrorCode {
	public static final int kSuccess = 0;
    public static final int kAsyncRequestFailed = 1;
    public static final int kAsyncRequestObjectCastError = 2;
    public static final int kNetworkIOFailed = 4;
    public static final int kInvalidURLFormat = 5;
    public static final int kJavaException = 6;
    public static final int kUnsupportedParser = 7;
    public static final int kHtmlContentError = 8;
    public static final int kJsonParseFailed = 9;
    public static final int kInvalidJsonContent = 10;
    public static final int kM3u8ContentZero = 11;
    public static final int kMaxParserThread = 12;
    public static final int kZeroContent = 13;
    public static final int kPlayerOpenError = 0x100;
    public static final int kUnknownError = 0xffff;
}
