package com.belnovio.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Toolbar item (icon and label) whose selected and pressed states reach its children.
 */
public class MRLinearLayout extends LinearLayout {
	public MRLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
