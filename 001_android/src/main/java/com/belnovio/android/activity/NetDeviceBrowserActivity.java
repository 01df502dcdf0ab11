/*
 * Shows a pull-to-refresh list in one of two modes. With no intent extras it lists shared network
 * devices from NetShareDeviceProxy; with extras it browses the children of the DeviceContent
 * passed as the "content" extra. onCreate picks the adapter for the mode and posts a message, so
 * onTaskReady loads the first data after creation has returned. Device add/remove callbacks and
 * child-added callbacks feed the adapter. Listeners are attached in onResume and detached in
 * onPause and onDestroy, and a refresh clears the adapter and then asks the proxy or the content
 * to refresh on a background thread.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.DeviceContentListAdapter;
import com.belnovio.android.adapter.MRAsyncListAdapter;
import com.belnovio.android.adapter.NetShareDeviceListAdapter;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.NetShareDevice;
import com.belnovio.android.net.share.NetShareDeviceProxy;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRefreshList;

import java.util.ArrayList;
import java.util.List;

public class NetDeviceBrowserActivity extends Activity implements DeviceContent.DeviceContentChangeListner, MRRefreshList.OnRefreshListener, NetShareDeviceProxy.OnNetShareDeviceChangeListener {
	private static final int MESSAGE_TASK_READY = 0x00;
	private static final int MESSAGE_DATA_READY = 1;
	private MRRefreshList mList;
	/**
	 * Created while the activity is constructed on the main thread, so both the TASK_READY message
	 * and the Runnables posted below run on the UI thread, where touching the adapter is allowed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TASK_READY:
				onTaskReady();
				break;

			default:
				break;
			}
		}
	};
	private MRAsyncListAdapter<?> mDeviceAdapter;
	
	/**
	 * A null value selects device-list mode; onDestroy, onResume and onTaskReady all branch on it
	 * again.
	 */
	private Bundle mArgs = null;
	/**
	 * Assigned only in onTaskReady in content mode and left null in device mode, which is how
	 * onRefresh decides whether to refresh the whole proxy or just this content.
	 */
	private DeviceContent mCurrentDeviceContent = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_device_browser_activity);
		mList = (MRRefreshList)findViewById(R.id.nd_list);
		mArgs = getIntent().getExtras();
		if(mArgs == null) {
			mDeviceAdapter = new NetShareDeviceListAdapter();
			NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(this);
		} else {
			mDeviceAdapter = new DeviceContentListAdapter();
		}
		mList.setAdapter(mDeviceAdapter);
		// The adapter handles its own item clicks, so each adapter class used here must implement
		// OnItemClickListener or this cast throws ClassCastException.
		mList.setOnItemClickListener((AdapterView.OnItemClickListener) mDeviceAdapter);
		mList.setOnRefreshListener(this);
		
		mHandler.sendEmptyMessage(MESSAGE_TASK_READY);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCurrentDeviceContent!=null) {
			mCurrentDeviceContent.setDeviceContentChangeListner(null);
		}
		mCurrentDeviceContent = null;
		if(mArgs==null) {
			NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mCurrentDeviceContent!=null) {
			mCurrentDeviceContent.setDeviceContentChangeListner(null);
		}
		// Unregisters the proxy listener in both modes, while onResume re-registers it only in
		// device mode, so content mode never receives device callbacks.
		NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mCurrentDeviceContent!=null) {
			mCurrentDeviceContent.setDeviceContentChangeListner(this);
		}
		if(mArgs==null) {
			NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(this);
		}
	}
	
	private void onTaskReady() {
		if(mArgs == null) {
			// The device list is read off the UI thread, then filtered and appended on the handler
			// thread; only devices whose hasContent() is true are shown, the same rule onAddDevice
			// applies.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					final List<NetShareDevice> devices = NetShareDeviceProxy.getInstance().getShareDeviceList();
					NetDeviceBrowserActivity.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							List<NetShareDevice> filterList = new ArrayList<NetShareDevice>();
							for(NetShareDevice device : devices) {
								if(device.hasContent()) {
									filterList.add(device);
								}
							}
							((NetShareDeviceListAdapter)mDeviceAdapter).appendDataList(filterList);

						}
					});
					return null;
				}
				
			}.execute();
		} else {
			
			// The "content" extra must hold a DeviceContent; the listener is set before fetchChild
			// so that fetched children reach onAddChild.
			mCurrentDeviceContent = (DeviceContent)mArgs.getSerializable("content");
			mCurrentDeviceContent.setDeviceContentChangeListner(this);
			// Only content of type 0 loads children. Cached children are appended directly;
			// otherwise fetchChild is called and the results arrive one by one through onAddChild.
			if(mCurrentDeviceContent.getContentType() == 0) {
				if(mCurrentDeviceContent.hasChild()) {
					((DeviceContentListAdapter)mDeviceAdapter).appendDataList(mCurrentDeviceContent.getChildren());
				} else {
					mCurrentDeviceContent.fetchChild();
				}
			}
		}
	}
	@Override
	public void onAddChild(boolean success, final DeviceContent target, DeviceContent parent) {
		if(success) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					((DeviceContentListAdapter)mDeviceAdapter).appendData(target);
				}
			});
		}
	}
	@Override
	public void onRemoveChild(boolean success, DeviceContent target,
			DeviceContent parent) {
	}
	@Override
	public void onRefresh() {
		// The list is emptied before the background refresh starts, and the refresh indicator is
		// completed afterwards with a delay argument of 100.
		mDeviceAdapter.clearAllData();
		Utility.runInBackgroundAsync(new Runnable() {
			
			@Override
			public void run() {
				if(mCurrentDeviceContent == null) {
					NetShareDeviceProxy.getInstance().RefreshAll();
				} else {
					mCurrentDeviceContent.refresh();
				}
				Utility.postInUIThread(new Runnable() {
					@Override
					public void run() {
						mList.onRefreshComplete();					
					}
				}, 100);
			}
		});
	}
	@Override
	public void onAddDevice(final NetShareDevice device) {
		// The instanceof guard keeps a proxy callback from casting a DeviceContentListAdapter, so
		// in content mode device changes are ignored.
		if(mDeviceAdapter instanceof NetShareDeviceListAdapter) {
			if(device.hasContent()) {
				((NetShareDeviceListAdapter)mDeviceAdapter).appendData(device);
			}
		}
	}
	@Override
	public void onRemoveDevice(NetShareDevice device) {
		if(mDeviceAdapter instanceof NetShareDeviceListAdapter) {
			((NetShareDeviceListAdapter)mDeviceAdapter).removeData(device);
		}
	}
	@Override
	public void onDeviceChanged(NetShareDevice device) {
		
	}
	
	
}
