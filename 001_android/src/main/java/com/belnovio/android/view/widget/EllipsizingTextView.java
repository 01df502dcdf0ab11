package com.belnovio.android.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ends text longer than its line limit with an ellipsis.
 */
public class EllipsizingTextView extends TextView {
	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
