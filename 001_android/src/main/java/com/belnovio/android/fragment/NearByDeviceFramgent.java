/*
 * Lists nearby network-share devices and lets the user add a Samba server by path. The device list
 * is read from the NetShareDeviceProxy singleton on a background thread, then filtered and handed
 * to the adapter on MainHandler. After that, the proxy's add and remove callbacks keep the list
 * current. When no device with content is shown, an empty layout takes the list's place. Its "add
 * server" and "app recommend" rows appear only on WiFi. Adding a server checks authorization off
 * the UI thread, may prompt for credentials or show an error, and on success opens the device's
 * root content.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belnovio.android.R;
import com.belnovio.android.activity.AppListActivity;
import com.belnovio.android.activity.MoliFriendActivity;
import com.belnovio.android.adapter.NetShareDeviceListAdapter;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.NetShareDevice;
import com.belnovio.android.net.share.NetShareDeviceProxy;
import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.net.share.SambaDevice;
import com.belnovio.android.net.share.SambaManager;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class NearByDeviceFramgent extends MRBaseFragment implements MRRefreshList.OnRefreshListener,
		NetShareDeviceProxy.OnNetShareDeviceChangeListener, AdapterView.OnItemClickListener, MRObserver
{
	/**
	 * Value 0 is what NearbyFragment.onPageSelected sends to this fragment's MainHandler, so
	 * selecting this tab triggers the same reload as the first load.
	 */
	private static final int MESSAGE_TASK_READY = 0;
	private static final int MESSAGE_DATA_READY = 1;

	private MRRefreshList mList;
	private NetShareDeviceListAdapter mDeviceAdapter;
	private View mNoVideoLayout;
	private View mAddServerView;
	private View mAppRecomendView;
	/**
	 * Kept so the nested dialog callbacks can dismiss or re-show the add dialog. It is set to null
	 * after success or before the credential prompt, but kept on other errors so the same dialog,
	 * with the typed text, can be shown again.
	 */
	private Dialog _addSambaDialog = null;

	/**
	 * In the hide branch the two extra rows keep their visibility, because their parent layout is
	 * hidden with them.
	 */
	private void showNoVideo(boolean bShow)
	{
		if (bShow)
		{
			if (mNoVideoLayout != null)
				mNoVideoLayout.setVisibility(View.VISIBLE);
			boolean isWifi = Reachability.getNetworkStatus() == Reachability.NetworkStatus.WiFi;
			if (mAddServerView != null)
				mAddServerView.setVisibility(isWifi ? View.VISIBLE : View.GONE);
			if (mAppRecomendView != null)
				mAppRecomendView.setVisibility(isWifi ? View.VISIBLE : View.GONE);
			if (mList != null)
				mList.setVisibility(View.GONE);
		}
		else
		{
			if (mNoVideoLayout != null)
				mNoVideoLayout.setVisibility(View.GONE);
			if (mList != null)
				mList.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The help button sends extra "type" with a fixed value to MoliFriendActivity.
		mNoVideoLayout = findViewById(R.id.NoVideoLayout);
		Button helpBtn = (Button) findViewById(R.id.NoVideoHelp);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent molifriendIntent = new Intent(getActivity(), MoliFriendActivity.class);
				molifriendIntent.putExtra("type", 84);
				startActivity(molifriendIntent);
			}
		});

		
		mList = (MRRefreshList) findViewById(R.id.nd_list);
		// Footers are added before setAdapter. They end up after the adapter's items, which is
		// what the position arithmetic in onItemClick relies on.
		addFooterView();
		mDeviceAdapter = new NetShareDeviceListAdapter();
		// Registered with the proxy singleton here and cleared in onDestroyView, so callbacks stop
		// once the view is gone.
		NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(this);
		mList.setAdapter(mDeviceAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnRefreshListener(this);

		// With no handler, the method returns before both the first load and the observer
		// registration.
		if(MainHandler == null){
			return;
		}

		MainHandler.sendEmptyMessage(MESSAGE_TASK_READY);
		ObserverManager.getInstance().addObserver("notify_nearby_shortcut_changed", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.net_device_browser_activity, container, false);
	}
	
	@Override
	public void onDestroyView()
	{
		// Both unregistrations happen before super so the singletons cannot call into this
		// fragment during teardown.
		ObserverManager.getInstance().removeObserver(this);
		NetShareDeviceProxy.getInstance().setOnNetShareDeviceChangeListener(null);
		super.onDestroyView();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case MESSAGE_TASK_READY:
				if(mList != null) {
					try{
						// Any exception from removing the "more" view is swallowed so the reload
						// below still runs.
						mList.removeMoreView();
					}
					catch(Exception e){}
				}
				onTaskReady();
				break;
		}
	}

	/**
	 * Builds two separate instances of each row: one pair becomes list footers, another pair goes
	 * into the empty layout, since a View can have only one parent. Only the empty-layout pair
	 * gets a click listener; the footer pair is handled through onItemClick.
	 */
	private void addFooterView(){
		if (mList != null) {
			mList.addFooterView(createAddServerView());
			mList.addFooterView(createAPPRecomendView());
		}
		if (mNoVideoLayout != null)
		{
			mAppRecomendView = createAPPRecomendView();
			mAddServerView = createAddServerView();
	        // Attributes are obtained and recycled around each read. This one takes the resource
	        // at styleable index 2, and the next block takes index 4.
	        TypedArray a = getActivity().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
	        int rowViewMidBackground = a.getResourceId(2, 0);
	        a.recycle();
			mAddServerView.setBackgroundResource(rowViewMidBackground);

	        a = getActivity().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
	        int rowViewBottomBackground = a.getResourceId(4, 0);
	        a.recycle();
			mAppRecomendView.setBackgroundResource(rowViewBottomBackground);

			// Hidden until showNoVideo(true) decides by network type.
			mAddServerView.setVisibility(View.GONE);
			mAppRecomendView.setVisibility(View.GONE);
			View.OnClickListener clickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows are told apart by reference, so the handler only matches the
					// empty-layout instances.
					if (v == mAddServerView) {
						onAddServerClicked(v);
					}
					else if (v == mAppRecomendView) {
						gotoAPPRecomendPage();
					}
				}
			};
			mAddServerView.setOnClickListener(clickHandler);
			mAppRecomendView.setOnClickListener(clickHandler);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((LinearLayout)mNoVideoLayout).addView(mAddServerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout)mNoVideoLayout).addView(mAppRecomendView, lp);
		}
	}

	/**
	 * Both row builders start from the background at styleable index 6. This one also hides the
	 * description, next and text parts, leaving icon and name.
	 */
	private View createAddServerView() {
		MRRowView rowView = MRRowView.createRowView(getActivity(), R.layout.nearby_item_row);
        TypedArray a = getActivity().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
        int rowBackground = a.getResourceId(6, 0);
        a.recycle();
		rowView.setBackgroundResource(rowBackground);
		rowView.setRowIcon(R.drawable.icon_adddevice);
		rowView.setRowName(R.string.samba_adddevice);
		rowView.get_rowDesc().setVisibility(View.GONE);
		rowView.get_rowNext().setVisibility(View.GONE);
		rowView.get_rowText().setVisibility(View.GONE);
		rowView.get_rowName().setTextColor(getResources().getColor(R.color.color_lightgray));
		return rowView;
	}

	private View createAPPRecomendView(){
		MRRowView rowView = MRRowView.createRowView(getActivity(), R.layout.nearby_item_row);
        TypedArray a = getActivity().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
        int rowBackground = a.getResourceId(6, 0);
        a.recycle();
		rowView.setBackgroundResource(rowBackground);
		rowView.setRowIcon(R.drawable.installapk_icon);
		rowView.setRowName(R.string.app_recommend_title);
		rowView.setRowDesc(R.string.installapk_desc);
		rowView.get_rowText().setVisibility(View.GONE);
		return rowView;
	}

	/**
	 * Only the proxy read runs in the background. Filtering and the adapter update run on
	 * MainHandler, and if the handler is gone by then the result is dropped. Example: 3 devices
	 * with one having content gives an adapter of 1 and the list shown; none with content gives
	 * the empty layout.
	 */
	private void onTaskReady() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final List<NetShareDevice> devices = NetShareDeviceProxy.getInstance().getShareDeviceList();
				if(MainHandler != null){
					MainHandler.post(new Runnable() {
						public void run() {
							List<NetShareDevice> filterList = new ArrayList<NetShareDevice>();
							for(NetShareDevice device : devices){
								if(device.hasContent()){
									filterList.add(device);
								}
							}
							mDeviceAdapter.setData(filterList);
							if (filterList.size() == 0)
								showNoVideo(true);
							else
								showNoVideo(false);
						}
					});
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Devices without content are ignored, so the adapter holds the same kind of entries as after
	 * onTaskReady.
	 */
	public void onAddDevice(NetShareDevice device) {
		if(device != null && device.hasContent()) {
			mDeviceAdapter.appendData(device);
			showNoVideo(false);
		}
	}

	public void onRemoveDevice(NetShareDevice device) {
		// Example: a count of 1 drops to 0 after removal and switches to the empty layout; a
		// removal when the count is already 0 does nothing.
		if(device != null && mDeviceAdapter.getCount() != 0){
			mDeviceAdapter.removeData(device);
			if (mDeviceAdapter.getCount() == 0)
				showNoVideo(true);
		}
	}

	public void onDeviceChanged(NetShareDevice host) {
		throw new UnsupportedOperationException(NearByDeviceFramgent.class.getSimpleName() + "::onDeviceChanged is not implemented yet");
	}

	@Override
	public void onRefresh() {
		// The adapter is emptied at once on the UI thread, and nothing in this method refills it
		// or calls showNoVideo. Only the refresh spinner is ended here, after RefreshAll returns,
		// through a UI post with delay argument 100.
		mDeviceAdapter.clearAllData();
		Utility.runInBackgroundAsync(new Runnable(){
			public void run() {
				NetShareDeviceProxy.getInstance().RefreshAll();
				Utility.postInUIThread(new Runnable() {
					public void run() {
						mList.onRefreshComplete();
					}
				}, 100);
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		// MRRefreshList counts one leading row, so 1 is subtracted. Example with 2 devices: raw 1
		// gives device 0, raw 3 gives 2 (the add-server footer), and raw 4 gives 3 (the
		// app-recommend footer).
		if (list instanceof MRRefreshList)
			position--;
		if (position == mDeviceAdapter.getCount()) {
			onAddServerClicked(v);
		} else if (position == mDeviceAdapter.getCount() + 1) {
			gotoAPPRecomendPage();
		} else {
			NetShareDevice device = (NetShareDevice) mDeviceAdapter.getItem(position);
			DeviceContent rootContent = device.getContent(null);
			// A device with no root content gives no navigation.
			if(rootContent != null){
				NearByDeviceContentFragment.openFromFragment(NearByDeviceFramgent.this, rootContent);
			}
		}
	}

	public void goBack() {
		this.getFragmentManager().popBackStack();
	}

	@Override
	public void notify(String message, Object sender, Object data) {
		if(message.equals("notify_nearby_shortcut_changed")){
			if(MainHandler != null || mDeviceAdapter == null){
				mDeviceAdapter.notifyDataSetChanged();
			}
		}
	}

	private void gotoAPPRecomendPage() {
		Intent intent = new Intent(getActivity(), AppListActivity.class);
		getActivity().startActivity(intent);
	}

	private void onAddServerClicked(View v) {
		String ip = "";
		try {
			ip = Reachability.getInstance().getWifiIp().getHostAddress();
			ip = ip.substring(0, ip.lastIndexOf(".") + 1);
		} catch (Exception e) {
			ip = "";
		}

		_addSambaDialog = new MyDialog(v.getContext())
				.setTitle(R.string.samba_adddevice)
				.setEditText("smb://" + ip, 16, new InputFilter[0])
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButtonWithoutDismiss(R.string.ok, new View.OnClickListener(){
					public void onClick(View v) {
						EditText editText = (EditText)v.findViewById(R.id.DialogContentEditText);
						String path = editText.getText().toString();
						if (path.endsWith("/")) {
							path = path.substring(0, path.length() - 1);
						} 
						final String smbPath = path;
						// Dismissed but still referenced, so the error path can show it again.
						if (_addSambaDialog != null)
							_addSambaDialog.dismiss();
						showProgressBar();
						Utility.runInBackground(new Runnable() {
							@Override
							public void run() {
								// The check runs off the UI thread. Every dialog and navigation
								// step after it is posted back to the UI thread.
								if (!SambaManager.isAuthValid(smbPath)) {
									// The static error code is copied right after the check,
									// before another call can change it.
									final int errorCode = SambaManager.ErrorCode;
									Utility.runInUIThread(new Runnable() {
										@Override
										public void run() {
											// authorization required: ask for credentials
											if (errorCode == 13) {
												if (_addSambaDialog != null) {
													_addSambaDialog.dismiss();
													_addSambaDialog = null;
												}
												// On completion the device is added and its root
												// content opened; on failure only the progress bar
												// closes.
												SambaAuthorizeManager.showAuthoDialog(getActivity(), smbPath, new SambaAuthorizeManager.SambaAuthorizeCallback(){
													public void OnCompleted() {
														closeProgressBarNow();
														SambaDevice device = SambaManager.getInstance().addNewDevice(smbPath);
														if(device != null){
															NearByDeviceContentFragment.openFromFragment(NearByDeviceFramgent.this, device.getContent(null));
														}
													}
													public void OnFailed() {
														closeProgressBarNow();
													}
												});
											}
											else {
												// For other codes the error dialog runs first. Its
												// callback re-shows the kept add dialog, then
												// refocuses the edit field and requests the keyboard
												// 50 ms later, once the dialog is showing again.
												SambaAuthorizeManager.showErrorDialog(getActivity(), errorCode, new Runnable() {
													@Override
													public void run() {
														closeProgressBarNow();
														if (_addSambaDialog != null) {
															_addSambaDialog.show();
															final View _e = _addSambaDialog.findViewById(R.id.DialogContentEditText);
															if (_e != null) {
																_e.postDelayed(new Runnable() {
																	@Override
																	public void run() {
																		_e.requestFocus();
																		InputMethodManager inputManager =
																				(InputMethodManager)_e.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
																		inputManager.showSoftInput(_e, 0x002);
																	}
														    	}, 50);
															}
														}
													}
												});
											}							
										}
									});
								}
								else {
									Utility.runInUIThread(new Runnable() {
										@Override
										public void run() {
											// Success path: the reference is cleared, and the
											// device's content opens only if addNewDevice returns
											// one.
											if (_addSambaDialog != null) {
												_addSambaDialog.dismiss();
												_addSambaDialog = null;
											}
											
											closeProgressBarNow();
											SambaDevice device = SambaManager.getInstance().addNewDevice(smbPath);
											if(device != null){
												NearByDeviceContentFragment.openFromFragment(NearByDeviceFramgent.this, device.getContent(null));
											}
										}									
									});
								}
							}
						});
					}
				}).create(null);
		_addSambaDialog.show();	
	}
}
