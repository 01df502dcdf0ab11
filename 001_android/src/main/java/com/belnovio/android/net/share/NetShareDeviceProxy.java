/*
 * Process-wide registry of share devices gathered from registered operators. Adding an operator
 * copies its current devices into the list, and RefreshAll clears the list and asks each operator
 * to refresh. addDevice and removeDevice update the list at once and post the listener callback to
 * the main thread. The lists are plain ArrayLists with no locking.
 */
package com.belnovio.android.net.share;

import android.os.Handler;
import android.os.Looper;

import com.belnovio.android.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetShareDeviceProxy {
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance. Only one instance is created, on the first call.
	 */
	private static volatile NetShareDeviceProxy sInstance;
	private WeakReference<OnNetShareDeviceChangeListener>mNetShareDeviceChangeListener;
	private List<NetShareDevice>mDeviceList;
	private List<NetShareDeviceOperator>mMangerList;
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whichever thread
	 * changes the list.
	 */
	private Handler mhandler = new Handler(Looper.getMainLooper());
	public static NetShareDeviceProxy getInstance()
	{
		if(sInstance == null)
		{
			synchronized (NetShareDeviceProxy.class) {
				if(sInstance == null)
				{
					sInstance = new NetShareDeviceProxy();
				}
			}
		}
		return sInstance;
	}
	private NetShareDeviceProxy()
	{
		mDeviceList = new ArrayList<NetShareDevice>();
		mMangerList = new ArrayList<NetShareDeviceOperator>();
	}
	/**
	 * Operators are compared with equals. Their devices are appended without checking for
	 * duplicates against devices already in the list.
	 */
	public void addManager(NetShareDeviceOperator operator)
	{
		if(!mMangerList.contains(operator))
		{
			mDeviceList.addAll(operator.getShareDevice());
			mMangerList.add(operator);
		}
	}
	
	public void setOnNetShareDeviceChangeListener(OnNetShareDeviceChangeListener l){
		mNetShareDeviceChangeListener = new WeakReference<OnNetShareDeviceChangeListener>(l);
	}
	
	/**
	 * Not Thread Safe
	 */
	public List<NetShareDevice> getShareDeviceList(){
		return mDeviceList;
	}
	/**
	 * if d has been added then nothing done
	 */
	public void addDevice(final NetShareDevice d){
		// A device that equalTo an existing one is ignored, with no callback. Otherwise the list
		// changes at once, and the listener is looked up only when the posted task runs.
		Utility.LogD("UpnpTrace", "add NetShareDevice "+d.getTitle());
		Iterator<NetShareDevice> ite = mDeviceList.iterator();
		while(ite.hasNext()){
			NetShareDevice next = ite.next();
			if(next.equalTo(d)){
				return ;
			}
		}
		mDeviceList.add(d);
		mhandler.post(new Runnable(){
			@Override
			public void run() {
				if(mNetShareDeviceChangeListener!=null){
					OnNetShareDeviceChangeListener l = mNetShareDeviceChangeListener.get();
					if(l!=null){
						l.onAddDevice(d);
					}
				}
			}
		});
	}
	public void removeDevice(final NetShareDevice d){
		// Uses equals, not equalTo. The removal callback is posted even if the device was not in
		// the list.
		mDeviceList.remove(d);
		mhandler.post(new Runnable(){
			@Override
			public void run() {
				if(mNetShareDeviceChangeListener!=null){
					OnNetShareDeviceChangeListener l = mNetShareDeviceChangeListener.get();
					if(l!=null){
						l.onRemoveDevice(d);
					}
				}
			}
		});
	}
	/**
	 * Posts no listener callbacks.
	 */
	public void clearAll(){
		mDeviceList.clear();
	}
	/**
	 * This method does not re-read getShareDevice. The list stays empty here until devices are
	 * added again through addDevice or addManager.
	 */
	public void RefreshAll(){
		mDeviceList.clear();
		Iterator<NetShareDeviceOperator> ite = mMangerList.iterator();
		while(ite.hasNext()){
			NetShareDeviceOperator operator =  ite.next();
			operator.refreshShareDevice();
		}
	}
	
	public interface OnNetShareDeviceChangeListener{
		public void onAddDevice(NetShareDevice d);
		public void onRemoveDevice(NetShareDevice d);
		public void onDeviceChanged(NetShareDevice d);
	}
	
	public static interface NetShareDeviceOperator {
		public int getManagerType();
		public List<NetShareDevice>getShareDevice();
		public void refreshShareDevice();
	}
}
