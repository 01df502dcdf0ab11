/*
 * Base for UPnP devices seen by the control point, holding the UDN, raw title, type constant, base
 * URL, control point handle and an online flag. New devices start online, with handle 0 unless the
 * four-argument constructor supplies one.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

public abstract class UpnpDevice extends Device {
	public final static int DEVICETYPE_MEDIA_SERVER = 1;
	public final static int DEVICETYPE_MEDIA_RENDERER = 2;
	
	protected String mUDN;
	protected String mTitle;
	protected int mDeviceType;
	protected String mBaseURL;
	/**
	 * Native control point handle this device uses; 0 means none was assigned.
	 */
	protected int mcp;
	protected boolean deviceOnline;
	
	public UpnpDevice(String udn, String title, int deviceType) {
		mUDN = udn;
		mTitle = title;
		mDeviceType = deviceType;
		deviceOnline = true;
		mcp = 0;
	}
	
	public UpnpDevice(String udn, String title, int deviceType, int cp) {
		mUDN = udn;
		mTitle = title;
		mDeviceType = deviceType;
		deviceOnline = true;
		mcp = cp;
	}
	public void setControlPoint(int cp)
	{
		mcp = cp;
	}
	public int getCP()
	{
		return mcp;
	}
	public void SetDeviceStatus(boolean status)
	{
		deviceOnline = status;
	}
	public boolean getDeviceStatus()
	{
		return deviceOnline;
	}
	public String getDeviceUDN() {
		return mUDN;
	}
	/**
	 * The title is stored as received and passed through Utility.decode on every read.
	 */
	@Override
	public String getDeviceTitle() {
		return Utility.decode(mTitle);
	}

	@Override
	public int getDeviceType() {
		return mDeviceType;
	}
	
	public void setBaseURL(String url) {
		mBaseURL = url;
	}

	public String getBaseURL() {
		return mBaseURL;
	}
}
