package com.belnovio.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.belnovio.android.R;

/**
 * Segment of a RadioGroup drawn as its label over a line, thicker while checked.
 */
public class MRSegmentedControlButton extends RadioButton {
	private final Paint _linePaint = new Paint();
	private final int _lineHeightUnselected;
	private final int _lineHeightSelected;

	public MRSegmentedControlButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.segmentedControlButtonStyle);
	}

	public MRSegmentedControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Indices: 1 text all caps, 2 line color, 3 and 4 the line heights unchecked and checked.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControlButton, defStyle, 0);
		setAllCaps(a.getBoolean(1, false));
		_linePaint.setColor(a.getColor(2, 0));
		_lineHeightUnselected = a.getDimensionPixelSize(3, 0);
		_lineHeightSelected = a.getDimensionPixelSize(4, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lineHeight = isChecked() ? _lineHeightSelected : _lineHeightUnselected;
		canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), _linePaint);
	}
}
