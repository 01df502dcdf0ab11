/*
 * Holds discovered UPnP devices in a Hashtable keyed by each device's title, and serves both the
 * Dictionary and Map interfaces by passing each call to that table. Devices with equal titles
 * share one slot, so the title is the identity. The Hashtable throws NullPointerException for null
 * keys or values.
 */
package com.belnovio.android.net.share;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class UpnpDeviceList extends Dictionary<String, UpnpDevice> implements Map<String, UpnpDevice> {
	private Hashtable<String, UpnpDevice> mDeviceList = new Hashtable<String, UpnpDevice>();
	
	/**
	 * Returns false and keeps the existing entry when the title is already present, whereas put
	 * replaces it.
	 */
	public boolean addDevice(UpnpDevice device) {
		if (!mDeviceList.containsKey(device.getDeviceTitle())) {
			mDeviceList.put(device.getDeviceTitle(), device);
			return true;
		}
		
		return false;
	}
	
	public void removeDevice(UpnpDevice device) {
		mDeviceList.remove(device.getDeviceTitle());
	}
	
	public void removeDeviceByTitle(String title) {
		mDeviceList.remove(title);
	}
	
	/**
	 * Builds a new list that holds the same device objects whose type equals the argument, and is
	 * empty when none match.
	 */
	public UpnpDeviceList getDeviceByType(int type) {
		UpnpDeviceList deviceList = new UpnpDeviceList();
		for (UpnpDevice d : mDeviceList.values()) {
			if (d.getDeviceType() == type) {
				deviceList.addDevice(d);
			}
		}
		
		return deviceList;
	}

	public boolean containsKey(Object key) {
		return mDeviceList.containsKey(key);
	}

	public UpnpDevice get(Object key) {
		return mDeviceList.get(key);
	}

	public void clear() {
		mDeviceList.clear();
	}

	public Enumeration<UpnpDevice> elements() {
		return mDeviceList.elements();
	}

	public boolean isEmpty() {
		return mDeviceList.isEmpty();
	}

	public Enumeration<String> keys() {
		return mDeviceList.keys();
	}

	public UpnpDevice put(String key, UpnpDevice value) {
		return mDeviceList.put(key, value);
	}

	public UpnpDevice remove(Object key) {
		return mDeviceList.remove(key);
	}

	public int size() {
		return mDeviceList.size();
	}

	/**
	 * Hashtable.contains checks values, which is what Map.containsValue requires.
	 */
	public boolean containsValue(Object value) {
		return mDeviceList.contains(value);
	}

	/**
	 * These sets and collections are live views of the backing table, so changes made through them
	 * alter this list.
	 */
	public Set<java.util.Map.Entry<String, UpnpDevice>> entrySet() {
		return mDeviceList.entrySet();
	}

	public Set<String> keySet() {
		return mDeviceList.keySet();
	}

	public void putAll(Map<? extends String, ? extends UpnpDevice> map) {
		mDeviceList.putAll(map);
	}

	public Collection<UpnpDevice> values() {
		return mDeviceList.values();
	}
}
