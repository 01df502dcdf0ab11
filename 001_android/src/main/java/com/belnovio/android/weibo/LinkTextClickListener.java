package com.belnovio.android.weibo;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links (ClickableSpan) in a weibo text clickable while the rest of the text lets the
 * touch through to its row.
 */
public class LinkTextClickListener implements View.OnTouchListener {
	public boolean onTouch(View v, MotionEvent event) {
		if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned))
			return false;
		TextView view = (TextView) v;
		Layout layout = view.getLayout();
		if (layout == null)
			return false;
		int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
		int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		ClickableSpan[] links = ((Spanned) view.getText()).getSpans(offset, offset, ClickableSpan.class);
		if (links.length == 0)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP)
			links[0].onClick(view);
		return true;
	}
}
