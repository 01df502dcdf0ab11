/*
 * A list row that binds child views found by fixed ids (icon, name, description, text, duration,
 * extension, next arrow, check box) and fills them from XML attributes or setter calls.
 * setContentView must run before the setters, which write only to views it has looked up and do
 * nothing while those references are null. Title and subtitle text appearances and a minimum
 * height come from the theme's row style and are reapplied each time content is bound. The row's
 * pressed state is copied to these children whenever its drawable state changes.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.R;

public class MRRowView extends LinearLayout {
	private ImageView _rowIcon;
	private TextView _rowName;
	private TextView _rowDesc;
	private TextView _rowText;
	private TextView _rowDuration;
	private TextView _rowExt;
	private ImageView _rowNext;
	private int _titleStyleResId;
	private int _subtitleStyleResId;
	private int _minHeight;
	public ImageView get_rowIcon() {
		return _rowIcon;
	}

	public TextView get_rowName() {
		return _rowName;
	}

	public TextView get_rowDesc() {
		return _rowDesc;
	}

	public TextView get_rowText() {
		return _rowText;
	}

	public ImageView get_rowNext() {
		return _rowNext;
	}

	/**
	 * Without attributes, no styles are read and the child references stay null until
	 * setContentView is called.
	 */
	public MRRowView(Context context) {
		super(context);
	}

	public MRRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This first read uses the rowViewStyle default: index 0 is the title appearance, 1 the
		// subtitle appearance, and 7 the minimum height in pixels.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
		_titleStyleResId = array.getResourceId(0, 0);
		_subtitleStyleResId = array.getResourceId(1, 0);
		_minHeight = array.getDimensionPixelSize(7, 0);
		array.recycle();

		// This second read has no default style, so the content layout (8), icon (9), name (10)
		// and description (11) must be set on the view itself.
		array = context.obtainStyledAttributes(attrs, R.styleable.MRRowView);
		int resid = array.getResourceId(8, 0);
		setContentView(resid);
		resid = array.getResourceId(9, 0);
		setRowIcon(resid);
		String text = array.getString(10);
		setRowName(text);
		// A literal string was applied just above and gives a resource id of 0, which is ignored.
		// A string resource reference gives a nonzero id and sets the same text again.
		resid = array.getResourceId(10, 0);
		setRowName(resid);
		text = array.getString(11);
		setRowDesc(text);
		resid = array.getResourceId(11, 0);
		setRowDesc(resid);
		array.recycle();
	}

	/**
	 * Expects a layout whose root is an MRRowView. Passing 0 inflates nothing and only rebinds and
	 * restyles the existing children.
	 */
	public static MRRowView createRowView(Context context, int idResid) {
		LayoutInflater inflater = LayoutInflater.from(context);
		MRRowView view = (MRRowView) inflater.inflate(idResid, null);
		view.setContentView(0);
		return view;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
	}

	private void setChildPressed(boolean pressed) {
		if (_rowIcon != null) {
			_rowIcon.setPressed(pressed);
		}
		if (_rowName != null) {
			_rowName.setPressed(pressed);
		}
		if (_rowDesc != null) {
			_rowDesc.setPressed(pressed);
		}
		if (_rowText != null) {
			_rowText.setPressed(pressed);
		}
		if (_rowNext != null) {
			_rowNext.setPressed(pressed);
		}
		if (_rowDuration != null) {
			_rowDuration.setPressed(pressed);
		}
		if (_rowExt != null) {
			_rowExt.setPressed(pressed);
		}
		View view = findViewById(R.id.RowCheckBox);
		if (view != null)
			view.setPressed(pressed);
	}

	@Override
	protected void drawableStateChanged() {
		// Children are updated before the superclass refreshes drawables, so their pressed visuals
		// change together with the row's.
		setChildPressed(isPressed());
		super.drawableStateChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		return result;
	}

	/**
	 * Inflates the layout when the id is nonzero, then looks up every child reference again, so
	 * the children can come from XML or from this call. A description that starts out empty is
	 * hidden.
	 */
	public void setContentView(int resid) {
		if (resid != 0)
			LayoutInflater.from(getContext()).inflate(resid, this, true);
		_rowIcon = (ImageView) findViewById(R.id.RowIcon);
		_rowName = (TextView) findViewById(R.id.RowName);
		_rowDesc = (TextView) findViewById(R.id.RowDesc);
		_rowText = (TextView) findViewById(R.id.RowText);
		_rowDuration = (TextView) findViewById(R.id.RowDuration);
		_rowExt = (TextView) findViewById(R.id.RowExt);
		_rowNext = (ImageView) findViewById(R.id.RowNext);
		if (_rowDesc != null)
			_rowDesc.setVisibility(_rowDesc.getText().length() == 0 ? View.GONE : View.VISIBLE);
		initStyle();
	}

	/**
	 * setTextAppearance replaces the size and color set in the layout. Duration, extension and the
	 * right-hand text all share the subtitle appearance.
	 */
	public void initStyle() {
		if (!isInEditMode()) {
			setGravity(Gravity.CENTER_VERTICAL);
			if (_rowName != null && _titleStyleResId != 0)
				_rowName.setTextAppearance(getContext(), _titleStyleResId);
			if (_rowDesc != null && _subtitleStyleResId != 0)
				_rowDesc.setTextAppearance(getContext(), _subtitleStyleResId);
			if (_rowText != null && _subtitleStyleResId != 0)
				_rowText.setTextAppearance(getContext(), _subtitleStyleResId);
			if (_rowDuration != null && _subtitleStyleResId != 0)
				_rowDuration.setTextAppearance(getContext(), _subtitleStyleResId);
			if (_rowExt != null && _subtitleStyleResId != 0)
				_rowExt.setTextAppearance(getContext(), _subtitleStyleResId);
			if (_minHeight > 0)
				this.setMinimumHeight(_minHeight);
		}
	}

	public void setRowIcon(int resid) {
		if (_rowIcon != null && resid != 0)
			_rowIcon.setImageResource(resid);
	}

	public void setRowName(int resid) {
		if (_rowName != null && resid != 0)
			_rowName.setText(resid);
	}

	public void setRowName(String text) {
		if (_rowName != null && text != null)
			_rowName.setText(text);
	}

	/**
	 * Visibility is recomputed from the resulting text, so an empty string resource hides the
	 * description.
	 */
	public void setRowDesc(int resid) {
		if (_rowDesc != null && resid != 0) {
			_rowDesc.setText(resid);
			_rowDesc.setVisibility(_rowDesc.getText().length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Setting "" hides the description, while null leaves both text and visibility unchanged.
	 */
	public void setRowDesc(String text) {
		if (_rowDesc != null && text != null) {
			_rowDesc.setText(text);
			_rowDesc.setVisibility(_rowDesc.getText().length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Unlike the description, the right-hand text never changes its own visibility here.
	 */
	public void setRowText(int resid) {
		if (_rowText != null && resid != 0)
			_rowText.setText(resid);
	}

	public void setRowText(String text) {
		if (_rowText != null && text != null)
			_rowText.setText(text);
	}

	/**
	 * Overrides the visibility that setRowDesc derives from the text, until the next setRowDesc
	 * call.
	 */
	public void hideRowDesc(boolean hide) {
		if (_rowDesc != null)
			_rowDesc.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Hides both views on the row's right side, the text and the next arrow.
	 */
	public void hideRightView() {
		if (_rowText != null)
			_rowText.setVisibility(View.GONE);
		if (_rowNext != null)
			_rowNext.setVisibility(View.GONE);
	}
}
