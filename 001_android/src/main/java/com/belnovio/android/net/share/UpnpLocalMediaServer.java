/*
 * Wraps a native media server handle that serves files under a root path; start opens it only when
 * none is open, and stop closes it and drops the cached web root. getMediaWebRoot asks the native
 * side once per run and caches the answer, returning null while stopped.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

public class UpnpLocalMediaServer {
	private int mNativeHandler = 0;
	private String _mediaWebRoot = null;
	
	public UpnpLocalMediaServer() {
	}
	
	public boolean start(Object thiz, String rootPath) {
		_mediaWebRoot = null;
		if (mNativeHandler == 0) {
			mNativeHandler = UpnpNativeHelper.StartMediaServer(thiz, rootPath);
		}
		boolean ret = mNativeHandler != 0;
		return ret; 
	}

	public void stop() {
		if (mNativeHandler != 0) {
			UpnpNativeHelper.StopMediaServer(mNativeHandler);
			mNativeHandler = 0;
		}
		_mediaWebRoot = null;
	}
	
	public boolean isServerRunning()
	{
		return mNativeHandler != 0;
	}
	
	/**
	 * Passes the current handle to the native side, which is 0 while the server is stopped.
	 */
	public String getResourceURL(String filepath) {
		return UpnpNativeHelper.RenderingResourceAbsURL(mNativeHandler, filepath);
	}
	
	public int getNativeHandler() {
		return mNativeHandler;
	}
	
	
	public int BrowseChildren(String filepath,int start,int count,int callback) {
		return 0;
	}
	
	public String getMediaWebRoot() {
		String ret = null;
		if (isServerRunning()) {
			if (Utility.stringIsEmpty(_mediaWebRoot)) {
				_mediaWebRoot = UpnpNativeHelper.GetMediaWebRoot(mNativeHandler);
			}
			ret = _mediaWebRoot;
		}
		return ret;
	}
}
