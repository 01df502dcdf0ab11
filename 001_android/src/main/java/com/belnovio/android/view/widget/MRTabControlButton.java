/*
 * A segmented control button whose XML constructor passes tabControlButtonStyle to its superclass
 * as the default style attribute.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belnovio.android.R;

public class MRTabControlButton extends MRSegmentedControlButton {
	
	public MRTabControlButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.tabControlButtonStyle);
	}

}
