/*
 * A list placeholder showing a message and an icon, built from the list_emptyview layout by
 * createEmptyView.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.R;

public class MREmptyView extends LinearLayout {
	public MREmptyView(Context context) {
		super(context);
	}

	public MREmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static MREmptyView createEmptyView(Context context, String message, int iconResId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout's root must be an MREmptyView for this cast; inflating without a parent
		// leaves attachment to the caller.
		MREmptyView emptyView = (MREmptyView) inflater.inflate(R.layout.list_emptyview, null);
		emptyView.setMessage(message);
		emptyView.setIconResId(iconResId);
		return emptyView;
	}

	public void setMessage(String message) {
		TextView msgView = (TextView) findViewById(R.id.ListEmptyTextView);
		if (msgView != null)
			msgView.setText(message);
	}

	public void setMessage(int resid) {
		TextView msgView = (TextView) findViewById(R.id.ListEmptyTextView);
		if (msgView != null)
			msgView.setText(resid);
	}

	public void setIconResId(int resid) {
		// An icon id of 0 keeps whatever image the layout already supplies.
		if (resid != 0) {
			ImageView imageView = (ImageView) findViewById(R.id.ListEmptyImageView);
			if (imageView != null) {
				imageView.setImageResource(resid);
			}
		}
	}
}
