package com.belnovio.android.net.share;

/**
 * A device found on the local network (UPnP media server or renderer, Samba server), listed by title.
 */
public abstract class Device {
	public abstract String getDeviceTitle();

	public abstract int getDeviceType();
}
