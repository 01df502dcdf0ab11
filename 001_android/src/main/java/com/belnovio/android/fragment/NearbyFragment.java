/*
 * Hosts a two-tab pager of nearby devices and shortcuts with its own top bar. While attached, it
 * hides the host activity's top bar and restores it on detach. Child fragments pushed into the
 * nearby container hide the pager until a matching number of pops. A tab selection sends an empty
 * message 0 to that page's MainHandler.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.adapter.MyPagerAdapter;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.TabPagerIndicator;
import com.belnovio.android.view.widget.MRTopBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NearbyFragment extends MRBaseFragment implements ViewPager.OnPageChangeListener {

	public static final String kLogTag = NearbyFragment.class.getSimpleName();
	public static final int kNearByDeviceDefaultContainerId  = R.id.nearby_fragment_container;
	private ViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	/**
	 * Pushes minus pops. The pager stays hidden and back presses are consumed while this is above
	 * zero.
	 */
	private int mStackSize = 0;
	private MRTopBar mParentTopBar;
	private TabPagerIndicator viewIndicator;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// After super.onAttach, getActivity returns the attaching activity, whose top bar is saved
		// for onDetach.
		Activity parentAct = getActivity();
		if(parentAct instanceof MRBaseActivity){
			mParentTopBar = ((MRBaseActivity)parentAct).getCustomTopBar();
			if(mParentTopBar != null){
				mParentTopBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDetach(){
		Activity parentAct = getActivity();
		// Shows the saved bar again and reinstalls it in place of the nearby top bar set in
		// onActivityCreated.
		if(parentAct instanceof MRBaseActivity && mParentTopBar != null){
			mParentTopBar.setVisibility(View.VISIBLE);
			((MRBaseActivity)parentAct).setCustomTopBar(mParentTopBar);
		}
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	    // Titles are added in the same order as the fragments, so tab i labels page i. mViewPager
	    // already exists because onCreateView runs first.
	    List<Fragment> fragments = new ArrayList<Fragment>(
	    		Arrays.asList(new MRBaseFragment[] {new NearByDeviceFramgent(), new NearbyShotcutFragment()}));
	    List<String> titles = new ArrayList<String>();
    	titles.add(getActivity().getResources().getString(R.string.nearby_device));
    	titles.add(getActivity().getResources().getString(R.string.nearby_shotcut));

	    mPagerAdapter = new MyPagerAdapter(getChildFragmentManager(), fragments, titles);
	    mViewPager.setAdapter(mPagerAdapter);
        ((MRBaseActivity)getActivity()).setCustomTopBar(R.layout.topbarview_nearby);

        // The indicator is looked up in the bar just installed; if it is absent, the tabs are not
        // linked to the pager.
        viewIndicator = (TabPagerIndicator) getCustomTopBar().findViewById(R.id.nearby_viewpager_indicator);
        if(viewIndicator != null){
        	viewIndicator.setTabViewLayoutId(R.layout.tabtextview);
        	viewIndicator.setViewPager(mViewPager);
        	viewIndicator.setOnPageChangeListener(this);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.nearby_fragment, container, false);
		mViewPager = (ViewPager) rootView.findViewById(R.id.nearby_viewpager);
		return rootView;
	}

	@Override
	public boolean onBackPressed(){
		// Example: after two pushes, two back presses pop content and the third goes to the
		// superclass.
		if(mStackSize > 0){
			popFragmentContent();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void handleMessage(Message message) {
	}
	
	public void pushFragmentContent(Fragment frag, String tag){
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction fragTrans = fm.beginTransaction();
		// Replacing in the child container, with a back stack entry per push, lets
		// popFragmentContent undo one push at a time. commitAllowingStateLoss avoids an exception
		// if state was already saved.
		fragTrans.replace(kNearByDeviceDefaultContainerId, frag, tag).addToBackStack(tag);
		fragTrans.commitAllowingStateLoss();
		mStackSize++;
		if(mViewPager.getVisibility() == View.VISIBLE)
			mViewPager.setVisibility(View.GONE);
		Utility.LogD(getClass().getSimpleName(), "after push current backstack size is " + fm.getBackStackEntryCount());
	}
	
	public void popFragmentContent(){
		FragmentManager fm = getChildFragmentManager();
		// popBackStack is asynchronous, so the logged count can still include the entry being
		// popped, just as the count after a push can lag the commit.
		fm.popBackStack();
		mStackSize--;
		if(mStackSize <= 0 && mViewPager.getVisibility() != View.VISIBLE){
			mViewPager.setVisibility(View.VISIBLE);
		}
		Utility.LogD(getClass().getSimpleName(), "after pop current backstack size is " + fm.getBackStackEntryCount());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// For NearByDeviceFramgent, message 0 is MESSAGE_TASK_READY, so selecting that tab reloads
		// its device list.
		Fragment f = mPagerAdapter.getItem(index);
		if(f instanceof MRBaseFragment){
			if(((MRBaseFragment) f).MainHandler != null)
				((MRBaseFragment) f).MainHandler.sendEmptyMessage(0);
		}
	}
	

}
