package com.belnovio.android.share;

public interface ShareCallback {
	void onShareSuccess(String accountType);

	void onShareFailed(String accountType, String errorMsg);
}
