package com.belnovio.android.net.share;

/**
 * A device whose shared media can be browsed (a UPnP media server or a Samba server).
 */
public interface NetShareDevice {
	String getTitle();

	String getDescription();

	int getDeviceType();

	boolean hasContent();

	/** The content under parent; null gives the device's root. */
	DeviceContent getContent(DeviceContent parent);

	boolean isUserAddDevice();

	boolean hasShotcut();

	NetShareShotcut createShortcut();

	boolean equalTo(Object object);
}
