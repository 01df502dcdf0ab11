package com.belnovio.android.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Popup that holds a caller's view: centred on the activity's window, slid in at its bottom, or
 * dropped down under an anchor (at its right or centred). A touch outside or the back key closes it.
 */
public class MRActionView {
	public enum MRActionViewStyle {
		Center, Bottom, Right, CenterDropDownView
	}

	private final Context _context;
	private final View _view;
	private final MRActionViewStyle _style;
	private final PopupWindow _popup;

	public MRActionView(Context context, View view) {
		this(context, view, MRActionViewStyle.Center);
	}

	public MRActionView(Context context, View view, MRActionViewStyle style) {
		this(context, view, style, view, style == MRActionViewStyle.Bottom ? ViewGroup.LayoutParams.MATCH_PARENT
				: ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Centred over the whole window, the view kept the given margins (in dp) from its edges.
	 */
	public MRActionView(Context context, View view, int left, int top, int right, int bottom) {
		this(context, view, MRActionViewStyle.Center, margins(context, view, left, top, right, bottom),
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private MRActionView(Context context, View view, MRActionViewStyle style, View content, int size) {
		_context = context;
		_view = view;
		_style = style;
		_popup = new PopupWindow(content, size, content == view ? ViewGroup.LayoutParams.WRAP_CONTENT : size, true);
		// A background lets touches outside the content dismiss the popup.
		_popup.setBackgroundDrawable(new ColorDrawable(0));
		_popup.setOutsideTouchable(true);
		if (content != view) {
			// Touches in the margins around the view close the popup as well.
			content.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& (event.getX() < _view.getLeft() || event.getX() >= _view.getRight()
									|| event.getY() < _view.getTop() || event.getY() >= _view.getBottom())) {
						_popup.dismiss();
						return true;
					}
					return false;
				}
			});
		}
	}

	private static View margins(Context context, View view, int left, int top, int right, int bottom) {
		float density = context.getResources().getDisplayMetrics().density;
		FrameLayout frame = new FrameLayout(context);
		frame.setPadding((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
		frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	public View getView() {
		return _view;
	}

	public boolean isShowing() {
		return _popup.isShowing();
	}

	public void show() {
		View parent = ((Activity) _context).getWindow().getDecorView();
		_popup.showAtLocation(parent, _style == MRActionViewStyle.Bottom ? Gravity.BOTTOM : Gravity.CENTER, 0, 0);
	}

	/**
	 * Drop-down styles open under the anchor, at its right edge or centred; the others show as
	 * show() does.
	 */
	public void showAsDropDown(View anchor) {
		if (_style != MRActionViewStyle.Right && _style != MRActionViewStyle.CenterDropDownView) {
			show();
			return;
		}
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int gravity = _style == MRActionViewStyle.Right ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
		_popup.showAtLocation(anchor, Gravity.TOP | gravity, 0, location[1] + anchor.getHeight());
	}

	public void dismiss() {
		_popup.dismiss();
	}
}
