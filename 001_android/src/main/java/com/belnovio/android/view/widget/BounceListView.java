package com.belnovio.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose ends may be pulled past by a short distance and spring back.
 */
public class BounceListView extends ListView {
	private static final int MAX_OVERSCROLL_DP = 40;

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		int max = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, max, isTouchEvent);
	}
}
