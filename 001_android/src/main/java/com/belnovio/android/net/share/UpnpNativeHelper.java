package com.belnovio.android.net.share;

/**
 * The native UPnP/DLNA library: control point (device search, media server browsing, renderer
 * control) and the local media server. Handles are ints, 0 meaning none.
 */
public class UpnpNativeHelper {
	public static native int OpenControlPoint(Object callback, String controlUri);

	public static native void CloseControlPoint(int cp);

	public static native void SearchDevice(int cp, int deviceType);

	public static native void RefreshDeviceList(int cp, int timeout, int deviceType);

	public static native byte[] refreshRenderList(int cp, String udn);

	public static native void refreshServerList(int cp, String udn, String objId, Object cookies);

	public static native void RemoveRendererDevice(int cp, String udn);

	public static native int IsUdnRenderable(int cp, String udn);

	public static native int StartMediaServer(Object callback, String rootPath);

	public static native void StopMediaServer(int server);

	public static native String GetMediaWebRoot(int server);

	public static native String RenderingResourceAbsURL(int server, String filePath);

	public static native int StartRendering(int cp, int serverCp, String rendererUdn, String serverUdn, String fid, String filePath,
			String title, int isHttp, String oobServer, int useCache, String uid);

	public static native int RenderingGetConnectionId(int cp, String udn);

	public static native void RenderingPlay(int cp, String udn, int connectionId);

	public static native void RenderingPause(int cp, String udn, int connectionId);

	public static native void RenderingStop(int cp, String udn, int connectionId);

	public static native void RenderingSeek(int cp, String udn, int connectionId, int seconds);

	public static native int RenderingGetPos(int cp, String udn, int connectionId);

	public static native int RenderingGetDuration(int cp, String udn, int connectionId);

	public static native void RenderingSetVolumeRel(int cp, String udn, int connectionId, int volume);
}
