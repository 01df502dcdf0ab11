package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * A text overlay on a capture. A tap on the overlay being edited opens the capture view's editor
 * with its text; a tap on another one makes it the one being edited.
 */
public class PlayerTextView extends TextView implements View.OnClickListener {
	public PlayerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setIsEditing(boolean editing) {
		setSelected(editing);
	}

	public void addToView(View container) {
		((ViewGroup) container).addView(this);
	}

	@Override
	public void onClick(View v) {
		if (!isSelected()) {
			ViewGroup container = (ViewGroup) getParent();
			for (int i = 0; i < container.getChildCount(); i++)
				((PlayerTextView) container.getChildAt(i)).setIsEditing(false);
			setIsEditing(true);
			return;
		}
		for (ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof CaptureView) {
				((CaptureView) p).showEditView(getText().toString(), (Integer) getTag());
				return;
			}
		}
	}
}
