/*
 * Contract for a page indicator attached to a ViewPager, optionally at a start page; it is itself
 * a page change listener.
 */
package com.belnovio.android.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    
    void setViewPager(ViewPager view);
    
    void setViewPager(ViewPager view, int initialPosition);
    
    void notifyDataSetChanged();
    
    void setCurrentItem(int item);
    
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
}
