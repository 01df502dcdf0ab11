package com.belnovio.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Row layout that marks all its children selected or enabled at once.
 */
public class MRRelativeLayout extends RelativeLayout {
	public MRRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildSelected(boolean selected) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(selected);
	}

	public void setChildEnabled(boolean enabled) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}
}
