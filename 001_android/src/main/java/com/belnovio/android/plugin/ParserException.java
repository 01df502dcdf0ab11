/*
 * Unchecked exception carrying a numeric error code and an optional source page; the page can be
 * attached later, and getSourcePage returns null until one is set.
 */
package com.belnovio.android.plugin;

public class ParserException extends RuntimeException {
	private int mErrorCode;
	private String mSourcePage;
	private static final long serialVersionUID = 6732266449890282474L;
	public ParserException(int errorCode, String message){
		super(message);
		mErrorCode = errorCode;
	}
	public ParserException(int errorCode, String sourcePage, String message){
		super(message);
		mSourcePage = sourcePage;
		mErrorCode = errorCode;
	}
	public String getSourcePage(){
		return mSourcePage;
	}
	public int getErrorCode(){
		return mErrorCode;
	}
	public void setSourcePage(String sourcePage){
		mSourcePage = sourcePage;
	}
}
