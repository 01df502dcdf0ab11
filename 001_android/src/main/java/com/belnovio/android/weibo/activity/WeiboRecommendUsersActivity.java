/*
 * Onboarding screen that offers recommended Sina Weibo users to follow. The list loads in the
 * background, every user starts selected, and taps are passed to the adapter's itemClicked. The
 * follow button sends a follow request by nickname for each selected user on a background thread,
 * then opens the user's home timeline and closes without waiting for the requests. Skip opens the
 * timeline without following anyone. The top bar's left and right views are hidden, so these two
 * buttons are the on-screen ways forward.
 */
package com.belnovio.android.weibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.weibo.SinaWeiboVideo;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;
import com.belnovio.android.weibo.adapter.WeiboUsersAdapter;

import java.util.ArrayList;

public class WeiboRecommendUsersActivity extends MRBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private WeiboUsersAdapter	mUsersAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishes before the layout is set when SinaWeiboVideo is not ready.
		if(!SinaWeiboVideo.getInstance().isReady()) {
			finish();
			return;
		}
		
		setContentView(R.layout.weiborecommendusers_activity);
		initTopBar();
		
		ListView recommendListView = (ListView)findViewById(R.id.recommendListView);
		mUsersAdapter = new WeiboUsersAdapter(recommendListView);
		recommendListView.setAdapter(mUsersAdapter);
		recommendListView.setOnItemClickListener(this);
		
		showSinaRecommendUsers();
		
		findViewById(R.id.weibo_recommend).setOnClickListener(this);
		findViewById(R.id.weibo_recommend_skip).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initTopBar() {
		setTitle(getString(R.string.weibo_recommendactivity_title));
		MRTopBar topbar = getCustomTopBar();
		if(topbar != null) {
			topbar.showLeftView(false);
			topbar.showRightView(false);
		}
	}
	
	private void showSinaRecommendUsers() {
		if(mUsersAdapter != null) {
			Utility.runInBackground(new Runnable(){
	
				@Override
				public void run() {
					final ArrayList<Object> listData = new ArrayList<Object>();
					listData.addAll(WeiboTimeLineUtility.getRecommendUsersToFollow());
					
					Utility.runInUIThread(new Runnable(){
						@Override
						public void run() {
							if(mUsersAdapter != null) {
								mUsersAdapter.setData(listData);
								// All recommendations start selected, so pressing follow right
								// away follows every loaded user.
								mUsersAdapter.selectAll();
							}
						}
					});
				}
				
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mUsersAdapter != null) {
			mUsersAdapter.destory();
			mUsersAdapter = null;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if(mUsersAdapter != null && item != null) {
			mUsersAdapter.itemClicked(item);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == null) return;
		switch(v.getId()) {
		case R.id.weibo_recommend:
			{
				// The selection is captured on the UI thread, so the background loop never touches
				// the adapter, which onDestroy nulls once finish runs.
				final ArrayList<WeiboUser> selectedUsers = (mUsersAdapter == null ? null : mUsersAdapter.getSelectedItem());
				if(selectedUsers == null || selectedUsers.size() == 0) break;
				
				Utility.runInBackground(new Runnable(){
					@Override
					public void run() {
						// Users with a null or empty nickname are skipped with no pause. Each
						// follow, sent with id 0 and the nickname, is followed by a 500 ms sleep,
						// so four named users add about 2 seconds of pauses.
						for(int i=0; i<selectedUsers.size(); i++) {
							WeiboUser selectedUser = selectedUsers.get(i);
							
							String selectedUserName = selectedUser.getNickName();
							if(selectedUserName != null && selectedUserName.length() > 0) {
								SinaWeiboVideo.getInstance().followUser(0L, selectedUserName, null, null);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {}
							}
						}
					}
				});
				
				// Runs at once, not after the follow requests finish.
				gotoWeiboTimeLine();
				finish();
			}
			break;
		case R.id.weibo_recommend_skip:
			{
				gotoWeiboTimeLine();
				finish();
			}
			break;
		}
	}
	
	/**
	 * Starts nothing when getMySelfWeibo returns null, although the caller still finishes this
	 * screen. The content type is passed as the enum ordinal, which the receiving activity has to
	 * map back using the same enum order.
	 */
	private void gotoWeiboTimeLine() {
		WeiboUser myselfWeibo = WeiboTimeLineUtility.getMySelfWeibo();
		if(myselfWeibo == null) return;

		Intent intent = new Intent(WeiboRecommendUsersActivity.this, WeiboTimeLineActivity.class);
		intent.putExtra("user", myselfWeibo);
		intent.putExtra("weiboTimelineContentType", WeiboTimeLineActivity.WeiboTimelineContentType.Home.ordinal());
		startActivity(intent);
	}
}
