/*
 * Wraps an integer handle to a native UPnP control point and keeps the renderers and media servers
 * it finds in two DeviceList maps looked up by UDN. start must succeed before the other calls,
 * because searching, refreshing and each RenderServer or MediaServer built by AddRenderer and
 * AddServer carry the handle; stop closes it and empties both lists. Media servers are mirrored in
 * the NetShareDeviceProxy singleton, so each path that drops servers (stop, a server refresh)
 * removes every NetShareDevice from the proxy before clearing. AddServerItem hangs browsed items
 * under a parent content node, building each server's content tree.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

public class UpnpControlPoint {
	/**
	 * Handle value meaning no native control point is open; start, stop and isServerRunning all
	 * test against it.
	 */
	public final static int UNKOWN_CONTROL_POINT = 0;
	public final static String kLogTag = UpnpControlPoint.class.getSimpleName();
	private int mNativeHandler = UNKOWN_CONTROL_POINT;
	public DeviceList mRenderList;
	public DeviceList mServerList;
	public UpnpControlPoint() {
		mRenderList = new DeviceList();
		mServerList = new DeviceList();
	}
	
	/**
	 * thiz is passed through to the native open call with the control URI; a zero handle back
	 * means the open failed, so the result is false and the object stays in the not-started state.
	 */
	public boolean start(Object thiz, String control_uri) {
		mNativeHandler = UpnpNativeHelper.OpenControlPoint(thiz, control_uri);
		boolean ret = mNativeHandler != 0;
		return ret; 
	}

	/**
	 * Can be called more than once: the handle is closed only while one is open and is then reset,
	 * so a later call just clears the lists.
	 */
	public void stop() {
		if (mNativeHandler != UNKOWN_CONTROL_POINT) {
			UpnpNativeHelper.CloseControlPoint(mNativeHandler);
			mNativeHandler = UNKOWN_CONTROL_POINT;
		}
		if(mRenderList != null)
			mRenderList.clear();
		if(mServerList != null)
		{
			// Servers are unregistered from the proxy one by one before the list is cleared, so
			// the proxy keeps no device this control point no longer lists.
			Device[] tmpSvrs = mServerList.values().toArray(new Device[]{});
			for(Device d: tmpSvrs)
				if(d instanceof NetShareDevice)
					NetShareDeviceProxy.getInstance().removeDevice((NetShareDevice)d);
			mServerList.clear();
		}
	}
	
	public DeviceList getRenders() {
		return mRenderList;
	}
	
	public DeviceList getServers() {
		return mServerList;
	}
	
	public void SearchDevice(int device_type)
	{
		UpnpNativeHelper.SearchDevice(mNativeHandler,device_type);
	}
	
	public int getNativeHandler() {
		return mNativeHandler;
	}
	
	public boolean isServerRunning()
	{
		return mNativeHandler != UNKOWN_CONTROL_POINT;
	}
	/**
	 * Returns false for an unknown UDN; a known entry is cast to RenderServer, so the renderer
	 * list must hold only RenderServer objects.
	 */
	public boolean IsRenderable(String udn)
	{
		if (mRenderList.containsKey(udn))
		{
			RenderServer server=(RenderServer)mRenderList.get(udn);
			return server.IsUdnRenderable();
		}
		return false;
	}
	
	/**
	 * An unknown UDN does nothing; otherwise the native side drops the device by the UDN stored on
	 * the device object before the local entry is removed.
	 */
	public void removeRendererDevice(String udn) 
	{
		UpnpDevice dev =(UpnpDevice)mRenderList.get(udn);
		if (dev == null)
			return;
		UpnpNativeHelper.RemoveRendererDevice(mNativeHandler, dev.getDeviceUDN());
		mRenderList.remove(udn);
	}
	
	public void refreshAllDevice()
	{
		refreshDeviceList(UpnpDevice.DEVICETYPE_MEDIA_RENDERER);
		refreshDeviceList(UpnpDevice.DEVICETYPE_MEDIA_SERVER);
	}
	
	/**
	 * Runs on a background thread: clears the matching local list, unregistering servers from the
	 * proxy first, then asks the native control point to refresh that type, passing 5 as its
	 * second argument. Any type other than the renderer constant takes the server branch.
	 */
	public void refreshDeviceList(final int device_type)
	{
		Utility.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				if(device_type == UpnpDevice.DEVICETYPE_MEDIA_RENDERER) {
					
					mRenderList.clear();
				} else {
					Device[] tmpSvrs = mServerList.values().toArray(new Device[]{});
					for(Device d: tmpSvrs)
						if(d instanceof NetShareDevice)
							NetShareDeviceProxy.getInstance().removeDevice((NetShareDevice)d);
					mServerList.clear();
				}
				UpnpNativeHelper.RefreshDeviceList(mNativeHandler, 5, device_type);
			}
		});
	}

	public void AddRenderer(String deviceTitle, String deviceUDN) {
		Utility.LogD( kLogTag, "AddRenderer title=" +deviceTitle + ", udn=" + deviceUDN);
		RenderServer server = new RenderServer(deviceUDN, deviceTitle, mNativeHandler);
		mRenderList.addDevice(server);
	}
	
	public void RemoveRenderer(String deviceUdn) {
		mRenderList.removeDeviceByTitle(deviceUdn);
	}
	
	/**
	 * Registers the new server in the local list and the proxy, browses its content root by the
	 * root's own object id, and returns that root so later AddServerItem calls can receive it as
	 * their parent.
	 */
	public Object AddServer(String deviceTitle, String deviceUDN) {
		MediaServer  server = new MediaServer(deviceUDN, deviceTitle, mNativeHandler);
		mServerList.addDevice(server);
		//fetch content list for media server
		server.fectchServerContent(server.getContentRoot().getObjId(), server.getContentRoot());
		NetShareDeviceProxy.getInstance().addDevice(server);
		return server.getContentRoot();
	}
	
	public void RemoveServer(String udn) {
		mServerList.removeDeviceByTitle(udn);
	}
	
	/**
	 * Returns null and adds nothing when server is not a UpnpDeviceContent; otherwise the child
	 * inherits the parent's owner UDN, so every node of a tree points back to the same media
	 * server.
	 */
	public Object AddServerItem(Object server, String title, String objId, String resPath, int resType,  String protocol, String timeString) {
		UpnpDeviceContent ret = null;
		if (server instanceof UpnpDeviceContent) {
			UpnpDeviceContent parent = (UpnpDeviceContent) server;
			ret = new UpnpDeviceContent();
			ret.setOwnerId(parent.getOwnerId());
			ret.setTitle(title);
			ret.setObjId(objId);
			ret.setResURL(resPath);
			ret.setResType(resType);
			ret.setProtocol(protocol);
			ret.setTimeString(timeString);
			parent.addChild(ret);
		}
		return ret;
	}
	
	public byte[] fetchRenderList(RenderServer server) {
		byte[] ret = UpnpNativeHelper.refreshRenderList(mNativeHandler, server.getDeviceUDN());
		return ret;
	}
	
	public static class MediaServerContext {
		public UpnpDeviceContent content = null;
		public MediaServer server = null;
	}

}
