/*
 * Lists recommended apps. init runs on window attach: it builds the ListView with its empty view
 * and adapter, attaches the item click listener, and queues MESSAGE_SHOWDATA through SendMessage.
 * handleMessage then fetches AppListManager's list and hands the adapter a copy. Tapping an
 * AppItem logs an analytics event and opens InstallApkActivity with that item. onDestroy recycles
 * the adapter and clears both fields.
 */
package com.belnovio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnovio.android.AppListManager;
import com.belnovio.android.R;
import com.belnovio.android.adapter.AppListAdapter;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.view.widget.MRTopBar;

import java.util.ArrayList;
import java.util.HashMap;

public class AppListActivity extends MRBaseActivity {
	/**
	 * Message code handled in handleMessage to load the app list into the adapter.
	 */
	public static final int MESSAGE_SHOWDATA = 1;
	private ListView mAppListView = null;

	private AppListAdapter mAppListAdapter = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.applist_activity);
		initTopBar();
		if (MainHandler != null) {
			// The analytics event is sent 200 ms later, and only if MainHandler exists.
			MainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AnalyticsHelper.onEvent(AppListActivity.this, "ReommendApk_List");
				}
			}, 200);
		}
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing these fields makes a MESSAGE_SHOWDATA delivered after destruction return early
		// in handleMessage.
		this.mAppListView = null;
		if (mAppListAdapter != null) {
			mAppListAdapter.recycle();
			mAppListAdapter = null;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Setup happens on attach, so each attach builds a new adapter and reloads data.
		init();
	}


	private void init() {
		mAppListView = (ListView) findViewById(R.id.app_listview);
		LinearLayout noAppView = (LinearLayout) findViewById(R.id.NoAppView);
		this.mAppListView.setEmptyView(noAppView);
		this.mAppListAdapter = new AppListAdapter();
		this.mAppListView.setAdapter(mAppListAdapter);

		attachListviewEventLisntener();
		Message msg = Message.obtain();
		msg.what = MESSAGE_SHOWDATA;
		// Loading goes through the message queue instead of running inline in init.
		this.SendMessage( msg);
	}

	public void initTopBar() {
		setTitle(getString(R.string.app_recommend_list));
		MRTopBar topBar = getCustomTopBar();
		if (topBar == null) return;
		topBar.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppListActivity.this.finish();
			}

		});
		topBar.showRightView(false);
	}


	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SHOWDATA: {
			if (this.mAppListAdapter == null || this.mAppListView == null)
				return;
			ArrayList<AppItem> appitems = AppListManager.getAppList();
			// The list is copied into an ArrayList<Object> for setData; a null list is passed
			// through as null.
			this.mAppListAdapter.setData( (appitems == null) ? null : new ArrayList<Object>(appitems));
			break;
		}
		}
	}

	private void attachListviewEventLisntener() {
		this.mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				final Object itemObj = adapterView.getItemAtPosition(position);
				// Rows that are not AppItem are ignored.
				if ( itemObj == null || !(itemObj instanceof AppItem))
					return;
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("app", ((AppItem)itemObj).title);
				param.put("from", "list");
				AnalyticsHelper.onEvent(AppListActivity.this, "ReommendApk_InstallDialog", param);
				Intent intent = new Intent(AppListActivity.this, InstallApkActivity.class);
				// viewType 1 and the tapped item are passed along; the analytics "from" value
				// records that the tap came from the list.
				intent.putExtra("viewType", 1);
				intent.putExtra("appitem", (AppItem)itemObj);
				AppListActivity.this.startActivity(intent);
			}

		});
	}
}
