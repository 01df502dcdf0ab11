/*
 * A tab strip bound to a ViewPager: it builds one tab per adapter page in tp_container, marks the
 * selected tab, and slides tp_indicator by setting its left padding so a tp_triangle-wide mark is
 * centered under a tab. It registers itself as the pager's page change listener, tracks page,
 * offset and scroll state from those callbacks, and forwards each event to an optional listener.
 * init must run from onFinishInflate before setViewPager, because notifyDataSetChanged and
 * changeIndicatorPos use the views it looks up.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

public class TabPagerIndicator extends RelativeLayout implements PageIndicator 
{
	public static final String kLogTag  = TabPagerIndicator.class.getSimpleName();
    /**
     * Reports the old index to OnTabSelectedListener, then selects the tapped tab and moves the
     * pager; tapping the already current tab also fires onTabReselected.
     */
    private final View.OnClickListener mTabClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            int oldSelected = mViewPager.getCurrentItem();
            int newSelected = ((Integer) view.getTag()).intValue();
           
            if (mTabSelectedListener != null)
            {
                mTabSelectedListener.onTabSelected(oldSelected);
            }           
           	
            setSelectedView(newSelected);
            mViewPager.setCurrentItem(newSelected);
            
            if (oldSelected == newSelected && mTabReselectedListener != null)
            {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };
    
    private ViewPager.OnPageChangeListener mListener;
	private ViewPager mViewPager;
	private OnTabReselectedListener mTabReselectedListener;
	private OnTabSelectedListener mTabSelectedListener;
	private LinearLayout mTabViewContainer = null;
	private View mIndicator = null;
	private View mTraingle = null;
	private int mTabViewLayoutId = 0;
	private static final CharSequence EMPTY_TITLE = "";
	private int mCurrentPage = 0;
	private float mCurrentOffsetP = 0f;
	/**
	 * Pixel offset from the previous onPageScrolled call, used only to tell scroll direction;
	 * reset to 0 when a drag starts.
	 */
	private int mlastPositionOffset = 0;
    private int mScrollState;
    
	public TabPagerIndicator(Context context)
	{
		super(context);
	}
	public TabPagerIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
	}

	public int getTabViewLayoutId()
	{
		return mTabViewLayoutId;
	}
	
	public void setTabViewLayoutId(int tabViewLayoutId)
	{
		mTabViewLayoutId = tabViewLayoutId;
	}
	
	/**
	 * Marks only the tab at currentItem as selected; an index out of range deselects every tab.
	 */
	private void setSelectedView(int currentItem)
    {
        int tabCount = mTabViewContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View child = mTabViewContainer.getChildAt(i);
            if (i == currentItem) {
                child.setSelected(true);
            } else {
                child.setSelected(false);
            }
        }
    }
  
    private void init()
    {
      	mTabViewContainer = (LinearLayout)findViewById(R.id.tp_container);
      	mIndicator= findViewById(R.id.tp_indicator);
      	mTraingle = findViewById(R.id.tp_triangle);
    }
  
	public void setOnTabReselectedListener(OnTabReselectedListener listener)
	{
		mTabReselectedListener = listener;
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener)
	{
		mTabSelectedListener = listener;
	}
       
    /**
     * Uses the inflated layout when an id is set, else a plain TextView. The Integer tag is the
     * index the click listener reads, text is set only on TextView (which includes Button), and
     * weight 1 splits the width evenly.
     */
    private void addTab(int index, CharSequence text, int tabViewLayoutId)
    {
    	View tabView;
        if (tabViewLayoutId != 0) 
        {
            tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, null);
        } 
        else 
        {
            tabView = (View)new TextView(getContext());
        }
        
        tabView.setTag(Integer.valueOf(index));
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);
        
        if ((tabView instanceof TextView) || (tabView instanceof Button)) 
        {
            ((TextView) tabView).setText(text);
        }
        mTabViewContainer.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
    }
    
    /**
     * Left padding that centers the triangle under a tab is tab left plus half its width minus
     * half the triangle width. With tabs at 0 and 200, each 200 wide, and a 20 wide triangle, that
     * gives 90 and 290 with length 200. Moving right at offset 0.25 gives 90 + 50 = 140; when the
     * current tab is to the right, at offset 0.75 it gives 290 − 50 = 240.
     */
    private void changeIndicatorPos(int CurrentItem, int NextItem)
    {
    	if(CurrentItem >= mTabViewContainer.getChildCount() || CurrentItem < 0)
    		return;
    	View ViewCurrent = mTabViewContainer.getChildAt(CurrentItem);       	
    	View ViewNext = mTabViewContainer.getChildAt(NextItem);
    	
    	int indicatorPaddingCurrent = ViewCurrent.getLeft();
    	int indicatorPaddingNext = ViewNext.getLeft();
    	
    	indicatorPaddingCurrent += (ViewCurrent.getWidth() /2) -(mTraingle.getWidth()/2);
    	indicatorPaddingNext += (ViewNext.getWidth() /2) -(mTraingle.getWidth()/2);
    	
        // With no offset and no drag in progress, the indicator is pinned to the current tab.
        if(mCurrentOffsetP == 0 && mScrollState != ViewPager.SCROLL_STATE_DRAGGING)
    	{
        	mIndicator.setPadding(indicatorPaddingCurrent, 0, 0, 0);
    	}
    	else
    	{    		
    		int length = Math.abs(indicatorPaddingCurrent - indicatorPaddingNext);
      		
    		if(indicatorPaddingCurrent < indicatorPaddingNext)
    		{    			
    			int paddingLeft = indicatorPaddingCurrent + (int)(mCurrentOffsetP *(float) length);
    			mIndicator.setPadding(paddingLeft, 0, 0, 0);
    		}   		
    		else 
    		{
    			int paddingLeft =  indicatorPaddingCurrent - (int)((1 - mCurrentOffsetP) *(float) length);
    			mIndicator.setPadding(paddingLeft, 0, 0, 0);
    			
    		}
    	}
    	invalidate();
    }
    
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
    
    protected void dispatchDraw(Canvas canvas) {
    	// Layouts skip onDraw by default; clearing the flag lets the view draw itself after
    	// invalidate.
    	setWillNotDraw(false);
    	super.dispatchDraw(canvas);
    }
    
    protected void onFinishInflate()
    {
    	super.onFinishInflate();
    	init();
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		Utility.LogD(kLogTag, "onPageScrollStateChanged: " + state);
        mScrollState = state;

        // When scrolling settles, the indicator snaps onto the current page, removing any partial
        // offset left from the last onPageScrolled.
        if(mScrollState == ViewPager.SCROLL_STATE_IDLE)
    	{
    		changeIndicatorPos(mCurrentPage, mCurrentPage);
    	}
        if(mScrollState == ViewPager.SCROLL_STATE_DRAGGING){
        	mlastPositionOffset = 0;
        }
        if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
        }
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		Utility.LogD(kLogTag, "onPageScrolled: " + position + " " + positionOffset + " "+ positionOffsetPixels);
		mCurrentOffsetP = positionOffset;
		
		int nextPosition = mCurrentPage;		
		
		// Direction comes from a position before the current page, else from comparing pixel
		// offsets between calls, and the neighbour is clamped to [0, count - 1]. Equal offsets on
		// the current page leave the indicator where it is.
		if(position < mCurrentPage || mlastPositionOffset > positionOffsetPixels)
    	{
    		nextPosition -= 1;
    		nextPosition = (nextPosition < 0)?0:nextPosition;
    		changeIndicatorPos(mCurrentPage, nextPosition);
    	}
    	else if(mlastPositionOffset < positionOffsetPixels)
    	{
    		nextPosition += 1;
    		nextPosition = (nextPosition >= mViewPager.getAdapter().getCount())?mViewPager.getAdapter().getCount()-1:nextPosition;
    		changeIndicatorPos(mCurrentPage, nextPosition);
    	}
		
    	// Saved for the next call's direction test.
    	mlastPositionOffset = positionOffsetPixels;
    	
        if (mListener != null) 
        {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
	}

	@Override
	public void onPageSelected(int position) {
		Utility.LogD(kLogTag, "onPageSelected: " + position);
        setSelectedView(position);
        setCurrentItem(position);
        
        changeIndicatorPos(mCurrentPage, mCurrentPage);

        if (mListener != null) 
        {
            mListener.onPageSelected(position);
        }
	}

	@Override
	public void setViewPager(ViewPager view) {
        // Rebinding the same pager is a no-op; a different earlier pager loses its listener so it
        // stops driving this strip.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
           // An adapter is required, because notifyDataSetChanged builds the tabs from its page
           // count and titles.
           throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
	}

	/**
	 * Rebuilds all tabs and clamps mCurrentPage into range: with 3 pages, page 5 becomes 2, and
	 * with none it becomes 0. The indicator is positioned in a posted runnable, after layout has
	 * given the tabs their widths.
	 */
	@Override
	public void notifyDataSetChanged() {
        mTabViewContainer.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i=0; i<count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) 
            {
                title = EMPTY_TITLE;
            }            
            addTab(i, title, mTabViewLayoutId);
        }
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(count - 1, 0);
            
        }
        mCurrentOffsetP = 0f;
        setSelectedView(mCurrentPage);
        setCurrentItem(mCurrentPage);
        requestLayout();
        
        post(new Runnable() {			
			@Override
			public void run() {
	            changeIndicatorPos(mCurrentPage, mCurrentPage);		    							
			}
    	
        });
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
        // Applied after setViewPager, so the rebuild's own selection is overridden by the initial
        // position.
        setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
        // Every path that selects a page needs a bound pager and fails here otherwise.
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mCurrentPage = item;
        mViewPager.setCurrentItem(item);	
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
	}

	public static interface OnTabReselectedListener
	{
	  public abstract void onTabReselected(int index);
	  public abstract void onTabSelected(int index);
	}
	
	public static interface OnTabSelectedListener
	{
		public abstract void onTabSelected(int index);
	}
}
