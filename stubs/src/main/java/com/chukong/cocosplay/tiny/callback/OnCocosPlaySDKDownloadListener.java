package com.chukong.cocosplay.tiny.callback;

/**
 * Stand-in for the Cocos Play game engine SDK (see CocosPlayTiny.downloadSDK): the progress of getting
 * the engine. The stand-in calls onStart, then onSuccess or onFailed, each with the root path; it
 * downloads nothing, so it never calls onProgress(done, total) or onCancel.
 */
public interface OnCocosPlaySDKDownloadListener {
	void onStart(String path);

	void onProgress(int done, int total);

	void onSuccess(String path);

	void onFailed(String error);

	void onCancel();
}
