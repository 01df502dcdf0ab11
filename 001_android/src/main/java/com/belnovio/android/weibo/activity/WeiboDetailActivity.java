/*
 * Two-tab screen for one Weibo message, with a detail fragment and a video-list fragment in a
 * ViewPager driven by a tab indicator. The message arrives through the static CurrentWeiboMessage,
 * which must be set before launch and is cleared as soon as it is read, so each assignment serves
 * a single launch. The top bar's right button opens a sub-menu whose items are identified by
 * string resource ids, and onSubMenuItemSelected sends them to the detail view or to backToHome.
 * The hardware menu key is redirected to that same sub-menu.
 */
package com.belnovio.android.weibo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.adapter.MyPagerAdapter;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.TabPagerIndicator;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.weibo.SinaWeiboVideo;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.fragment.WeiboDetailFragment;
import com.belnovio.android.weibo.fragment.WeiboVideoListFragment;

import java.util.ArrayList;
import java.util.List;

public class WeiboDetailActivity extends MRBaseActivity implements ViewPager.OnPageChangeListener,
																	TabPagerIndicator.OnTabSelectedListener,
																	MRTopBar.OnSubMenuListener {

	public static WeiboMessage CurrentWeiboMessage;
	private WeiboDetailFragment	mWeiboDetailFragment;
	private WeiboVideoListFragment	mWeiboVideoListFragment;
	private WeiboMessage mWeiboMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishes before any layout is set when there is no message or SinaWeiboVideo is not
		// ready. An activity recreated by the system also ends here, because the static was
		// cleared on the first read.
		if(CurrentWeiboMessage == null || !SinaWeiboVideo.getInstance().isReady()) {
			finish();
			return;
		}
		mWeiboMessage = CurrentWeiboMessage;
		CurrentWeiboMessage = null;
		
		setContentView(R.layout.weibodetail_activity);
		ViewPager viewPager = (ViewPager)findViewById(R.id.WeiboDetailViewPager);
		// The order of fragments fixes the tab positions: index 0 is the detail and index 1 is the
		// video list, matching the two titles added below.
		ArrayList<Fragment> viewList = new ArrayList<Fragment>();
		mWeiboDetailFragment = new WeiboDetailFragment();
		mWeiboVideoListFragment = new WeiboVideoListFragment();
		viewList.add(mWeiboDetailFragment);
		viewList.add(mWeiboVideoListFragment);
		
		List<String> titleList = new ArrayList<String>();
		titleList.add(getString(R.string.weibodetail_tab1));
		titleList.add(getString(R.string.weibodetail_tab2));
		
		PagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), viewList, titleList);
		viewPager.setAdapter(adapter);
		TabPagerIndicator tabPagerIndicator = (TabPagerIndicator)findViewById(R.id.WeiboDetailTabPagerIndicator);
		if(tabPagerIndicator != null) {
			tabPagerIndicator.setTabViewLayoutId(R.layout.tabtextview);
			tabPagerIndicator.setViewPager(viewPager);
			tabPagerIndicator.setOnPageChangeListener(this);
			tabPagerIndicator.setOnTabSelectedListener(this);
			tabPagerIndicator.setCurrentItem(0);
		}
		
		initTopBar();
		showProgressBar();
		Utility.runInBackground(new Runnable(){
			@Override
			public void run() {
				getData();
			}
		});
	}
	
	private void initTopBar() {
		setTitle(getString(R.string.weibodetail_title));
		MRTopBar topbar = getCustomTopBar();
		if(topbar != null) {
			topbar.setLeftButtonOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			topbar.setRightButtonOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MRTopBar topbar = getCustomTopBar();
					if(topbar != null) {
						// Icons and labels are paired by index. The third label switches between
						// collect and cancel-collection based on the message's favorite state,
						// which is read each time the menu opens.
						topbar.showSubMenuItems(new int[] { R.drawable.icon_forwarding,
								R.drawable.icon_comment, R.drawable.icon_collect, R.drawable.icon_home },
							new int[] { R.string.weiboopt_repost, R.string.weiboopt_comment,
								mWeiboMessage.getIsFavorited() ?
										R.string.weiboopt_cancelcollection : R.string.weiboopt_collection
								, R.string.weiboopt_home });
					}
				}
			});
			topbar.setOnSubMenuListener(this);
		}
	}
	
	/**
	 * Does no loading of its own. It only posts setData and closeProgressBar to the UI thread, so
	 * the progress bar stays up until that posted runnable has filled both fragments.
	 */
	private void getData() {
		Utility.runInUIThread(new Runnable(){

			@Override
			public void run() {
				setData();
				closeProgressBar();
			}
			
		});
	}
	
	private void setData() {
		if(mWeiboMessage != null) {
			if(mWeiboVideoListFragment != null)
				mWeiboVideoListFragment.setData(mWeiboMessage);
			if(mWeiboDetailFragment != null)
				mWeiboDetailFragment.setData(mWeiboMessage);
		}
	}
	
	@Override
	protected void onDestroy() {
		mWeiboMessage = null;
		super.onDestroy();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	public void onTabSelected(int position) {
		
	}
	
	/**
	 * position carries the string resource id of the chosen label, not an index, and ids outside
	 * the switch are ignored. Both collection labels reach the same doCollection call.
	 */
	@Override
	public void onSubMenuItemSelected(int position) {
		if(mWeiboDetailFragment == null || mWeiboDetailFragment.getDetailView() == null)
			return;
		
		switch(position) {
		case R.string.weiboopt_comment:
			mWeiboDetailFragment.getDetailView().doComment(false, mWeiboMessage);
			break;
		case R.string.weiboopt_repost:
			mWeiboDetailFragment.getDetailView().doComment(true, mWeiboMessage);
			break;
		case R.string.weiboopt_collection:
		case R.string.weiboopt_cancelcollection:
			mWeiboDetailFragment.getDetailView().doCollection(mWeiboMessage);
			break;
		case R.string.weiboopt_home:
			backToHome();
			break;
		}
	}
	
	/**
	 * Finishes every open WeiboDetailActivity, this one included, and every WeiboTimeLineActivity
	 * whose isHome is false, which leaves the home timeline. Targets are collected first and
	 * finished in a second pass, and any that are already finishing are skipped.
	 */
	private void backToHome() {
		ArrayList<Context> contextList = Utility.getContextList();
		if(contextList != null && contextList.size() > 0) {
			ArrayList<MRBaseActivity> needFinishedContext = new ArrayList<MRBaseActivity>();
			for(Context context : contextList) {
				if(context instanceof WeiboDetailActivity) {
					needFinishedContext.add((MRBaseActivity)context);
					continue;
				}
				if(context instanceof WeiboTimeLineActivity) {
					if(!((WeiboTimeLineActivity)context).isHome()) {
						needFinishedContext.add((MRBaseActivity)context);
					}
					continue;
				}
			}
			for(MRBaseActivity weiboDetailActivity : needFinishedContext) {
				if(!weiboDetailActivity.isFinishing()) weiboDetailActivity.finish();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a placeholder item so that a menu exists to open. onMenuOpened then clicks the top
		// bar's right view and returns false, so the sub-menu appears in place of the system menu.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		MRTopBar topbar = getCustomTopBar();
		if(topbar != null && topbar.getRightView() != null)
			topbar.getRightView().performClick();
		return false;
	}
	
}
