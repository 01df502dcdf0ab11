/*
 * Screen that guides the user to bind a Sina Weibo account while showing recommended Weibo
 * messages. The messages are fetched in a background runnable and handed to the UI thread, which
 * fills the refresh list or shows the no-messages layout when none come back. Tapping the bind
 * area closes the screen and broadcasts notify_weibosinaweibo_bind through ObserverManager, and
 * the top bar's left view just closes it. onDestroy releases and nulls the adapter, and the UI
 * callback checks for that before using it.
 */
package com.belnovio.android.weibo.activity;

import android.os.Bundle;
import android.view.View;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.adapter.WeiboBindHelpAdapter;

import java.util.ArrayList;

public class WeiboBindHelpActivity extends MRBaseActivity implements View.OnClickListener {

	private WeiboBindHelpAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibobindhelp_activity);
		initTopBar();
		
		MRRefreshList recommendList = (MRRefreshList)findViewById(R.id.recommendWeiboListView);
		mAdapter = new WeiboBindHelpAdapter(recommendList);
		recommendList.setAdapter(mAdapter);
		
		showSinaRecommendWeiboList();

		findViewById(R.id.sinaweibobindLayout).setOnClickListener(this);	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initTopBar() {
		setTitle(getString(R.string.weibo_bindhelp_title));
		MRTopBar topbar = getCustomTopBar();
		if(topbar != null) {
			topbar.getLeftView().setOnClickListener(this);
			topbar.showRightView(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdapter != null) {
			mAdapter.destory();
			mAdapter = null;
		}
	}
	
	private void showSinaRecommendWeiboList() {
		if(mAdapter != null) {
			Utility.runInBackground(new Runnable(){
	
				@Override
				public void run() {
					ArrayList<WeiboMessage> recommendWeiboList = WeiboTimeLineUtility.getRecommendWeiboList();
					// A null list and an empty list both lead to the empty view.
					if(recommendWeiboList == null || recommendWeiboList.size() == 0) {
						
						Utility.runInUIThread(new Runnable(){
							@Override
							public void run() {
								WeiboBindHelpActivity.this.showEmptyView(true);
							}
						});
					}
					else {
						// The messages are wrapped in an Object list. The same form is passed to
						// setData in WeiboRecommendUsersActivity.
						final ArrayList<Object> listData = new ArrayList<Object>();
						listData.addAll(recommendWeiboList);
						
						Utility.runInUIThread(new Runnable(){
							@Override
							public void run() {
								// The activity may have been destroyed while the fetch ran, and
								// onDestroy sets mAdapter to null.
								if(mAdapter == null)
									return;
								WeiboBindHelpActivity.this.showEmptyView(false);
								mAdapter.setData(listData);
							}
						});
					}
				}
				
			});
		}
	}
	
	/**
	 * Toggles the list and the no-messages layout in opposite directions, so exactly one of them
	 * is visible.
	 */
	private void showEmptyView(boolean show) {
		MRRefreshList recommendList = (MRRefreshList)findViewById(R.id.recommendWeiboListView);
		if(recommendList != null)
			recommendList.setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.NoWeiboMessagesLayout).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LeftView:
			finish();
			break;
		case R.id.sinaweibobindLayout:
			finish();
			ObserverManager.getInstance().notify("notify_weibosinaweibo_bind", null, null);
			break;
		default:
			break;
		}
	}
	
}
