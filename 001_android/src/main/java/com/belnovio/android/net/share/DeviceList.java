/*
 * Maps devices by their titles and exposes the map both as a Dictionary and as a Map by delegating
 * to a Hashtable. addDevice refuses a second device with a title already present, while put
 * overwrites. getDeviceByType returns a new list holding the same Device objects that match the
 * given type.
 */
package com.belnovio.android.net.share;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DeviceList extends Dictionary<String, Device> implements Map<String, Device>{
	private Hashtable<String,Device> mDeviceList = new Hashtable<String, Device>(); 
	/**
	 * When the title is already present, returns false and keeps the existing device. Hashtable
	 * rejects null keys, so the title must not be null.
	 */
	public boolean addDevice(Device d)
	{
		if(!mDeviceList.containsKey(d.getDeviceTitle())){
			mDeviceList.put(d.getDeviceTitle(), d);
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Removes by title, so whatever device is stored under that title is dropped, even if it is a
	 * different object.
	 */
	public void removeDevice(Device d){
		mDeviceList.remove(d.getDeviceTitle());
	}
	
	public void removeDeviceByTitle(String title){
		mDeviceList.remove(title);
	}
	
	/**
	 * The result is a separate DeviceList, but its entries are the same Device instances, visited
	 * in Hashtable iteration order.
	 */
	public DeviceList getDeviceByType(int t){
		DeviceList ret = new DeviceList();
		Collection<Device> c = mDeviceList.values();
		Iterator<Device> ite = c.iterator();
		while(ite.hasNext()){
			Device next = ite.next();
			if(next.getDeviceType()==t){
				ret.addDevice(next);
			}
		}
		return ret;
	}
	
	@Override
	public boolean containsKey(Object key) {
		return mDeviceList.containsKey(key);
	}
	@Override
	public Device get(Object key) {
		return mDeviceList.get(key);
	}
	@Override
	public void clear() {
		mDeviceList.clear();
	}
	@Override
	public Enumeration<Device> elements() {
		return mDeviceList.elements();
	}
	@Override
	public boolean isEmpty() {
		return mDeviceList.isEmpty();
	}
	@Override
	public Enumeration<String> keys() {
		return mDeviceList.keys();
	}
	@Override
	public Device put(String key, Device value) {
		return mDeviceList.put(key, value);
	}
	@Override
	public Device remove(Object key) {
		return mDeviceList.remove(key);
	}
	@Override
	public int size() {
		return mDeviceList.size();
	}
	/**
	 * Hashtable.contains tests values, which is what Map.containsValue requires.
	 */
	@Override
	public boolean containsValue(Object value) {
		return mDeviceList.contains(value);
	}
	/**
	 * entrySet, keySet and values return the Hashtable's own views, so changes made through them
	 * reach this list.
	 */
	@Override
	public Set<Entry<String, Device>> entrySet() {
		return mDeviceList.entrySet();
	}
	@Override
	public Set<String> keySet() {
		return mDeviceList.keySet();
	}
	@Override
	public void putAll(Map<? extends String, ? extends Device> map) {
		mDeviceList.putAll(map);
	}
	@Override
	public Collection<Device> values() {
		return mDeviceList.values();
	}
	

}
