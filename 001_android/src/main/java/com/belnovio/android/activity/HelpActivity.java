/*
 * Shows a three-page swipeable help guide with a row of indicator dots, and closes when the start
 * button on the last page is tapped. onStart builds the page views through createHelpeView and one
 * dot per page, then gives the pages to a ViewPager through GuidePageAdapter.
 * GuidePageChangeListener repaints the dots on each page change. The adapter and the listener both
 * read the activity's _pageViews and _imageViews, so those must be filled before the adapter is
 * set. Pause and resume are reported to AnalyticsHelper.
 */
package com.belnovio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.AnalyticsHelper;

import java.util.ArrayList;

public class HelpActivity extends Activity{

	/**
	 * Page views built in onStart; index i is the page shown at ViewPager position i.
	 */
	private ArrayList<View> _pageViews;
	/**
	 * Indicator dots, one per page, in the same order as _pageViews; kept so a later onStart can
	 * remove the previous set from the view group.
	 */
	private ImageView[] _imageViews;
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		
		 int flag = 0;

		 public void onPageScrollStateChanged(int arg0) {			 
		 }

		 public void onPageScrolled(int arg0, float arg1, int arg2) {
			 
			 // flag counts consecutive scroll callbacks reported while position 3 is the leftmost
			 // visible page, and drops back to 0 for any other position.
			 if (arg0 == 3) {
				 flag = flag + 1;
			 } else {
				 flag = 0;
			 }
		 }
		 
		 public void onPageSelected(int arg0) {
			 // Highlights the selected dot and gives every other dot the plain drawable; e.g.
			 // selecting page 1 of 3 leaves dot 1 highlighted and dots 0 and 2 plain.
			 for (int i = 0; i < _imageViews.length; i++) {
				 _imageViews[arg0].setBackgroundResource(R.drawable.sharehelp_circle1);
				 if (arg0 != i) {
					 _imageViews[i].setBackgroundResource(R.drawable.commend_circle2);
				 }
			 }
		 }
	}
			
	class GuidePageAdapter extends PagerAdapter {

		public int getCount() {
			return _pageViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough here.
			return arg0 == arg1;
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		/**
		 * The container is the ViewPager, cast so the prebuilt page at that position can be added
		 * or removed; pages are never recreated, only detached.
		 */
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager)arg0).removeView(_pageViews.get(arg1));
		}

		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager)arg0).addView(_pageViews.get(arg1));
			return _pageViews.get(arg1);
		}
		
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			// No adapter state is saved, so the pager always works from _pageViews as rebuilt in
			// onStart.
			return null;
		}
		
		public void startUpdate(View arg0) {
		}

		public void finishUpdate(View arg0) {
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
   		// Must be called before setContentView for the title bar to be dropped.
   		requestWindowFeature(Window.FEATURE_NO_TITLE);
   	
    	setContentView(R.layout.help_activity); 
	}
	
	/**
	 * Inflates one page: indices 0 and 1 show HelpLayout1 with two tip strings and a picture, and
	 * any other index shows HelpLayout2, whose start button finishes the activity.
	 */
	private View createHelpeView(int index){
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View helpView = inflater.inflate(R.layout.helpitem_layout, null, false);
		
		if(index == 0){
			helpView.findViewById(R.id.HelpLayout2).setVisibility(View.GONE);
			helpView.findViewById(R.id.HelpLayout1).setVisibility(View.VISIBLE);
			((TextView)helpView.findViewById(R.id.HelpTipTextView1)).setText(R.string.help_tip1);
			((TextView)helpView.findViewById(R.id.HelpTipTextView2)).setText(R.string.help_tip2);
			((ImageView)helpView.findViewById(R.id.HelpTipImageView)).setImageResource(R.drawable.guide1_picture);
		}else if(index == 1){
			helpView.findViewById(R.id.HelpLayout2).setVisibility(View.GONE);
			helpView.findViewById(R.id.HelpLayout1).setVisibility(View.VISIBLE);
			((TextView)helpView.findViewById(R.id.HelpTipTextView1)).setText(R.string.help_tip3);
			((TextView)helpView.findViewById(R.id.HelpTipTextView2)).setText(R.string.help_tip4);
			((ImageView)helpView.findViewById(R.id.HelpTipImageView)).setImageResource(R.drawable.guide2_picture);
		}else{
			helpView.findViewById(R.id.HelpLayout2).setVisibility(View.VISIBLE);
			helpView.findViewById(R.id.HelpLayout1).setVisibility(View.GONE);
			Button startButton = (Button)helpView.findViewById(R.id.StartButton);
			startButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}});
		}		
		return helpView;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onResume(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// Pages and dots are rebuilt on every start, so a return from the stopped state gets fresh
		// views.
		_pageViews = new ArrayList<View>();
		
		for(int i=0;i<3;i++){			
			_pageViews.add(createHelpeView(i));
		}
		
		// On a repeated onStart the old dots are still inside viewGroup; removing them first keeps
		// one dot per page instead of the row growing by three each time.
		if (_imageViews != null) {
			ViewGroup oldGroup = (ViewGroup) findViewById(R.id.viewGroup);
			for (ImageView oldView : _imageViews) {
				oldGroup.removeView(oldView);
			}
		}
		_imageViews = new ImageView[_pageViews.size()];

		ViewPager vp = (ViewPager) findViewById(R.id.guidePages);
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		
		for (int i = 0; i < _pageViews.size(); i++) {
			ImageView imageView = new ImageView(this);
			// Dots are 20 by 20 pixels with 20 pixels of horizontal padding; the first dot starts
			// highlighted to match page 0.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(20, 0, 20, 0);
			_imageViews[i] = imageView;
			if (i==0) {
				_imageViews[i].setBackgroundResource(R.drawable.sharehelp_circle1);
			}else {
				_imageViews[i].setBackgroundResource(R.drawable.commend_circle2);
			}
			group.addView(_imageViews[i]);
		}
		
		// Set last, once _pageViews and _imageViews are filled, because the adapter and the
		// listener read both.
		vp.setAdapter(new GuidePageAdapter());
		vp.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
}
