package com.belnovio.android.view.weibo;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

/**
 * A weibo's time, told relative to now ("5 minutes ago").
 */
public class WeiboTimeTextView extends TextView {
	public WeiboTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTime(Date time) {
		setText(time == null ? "" : DateUtils.getRelativeTimeSpanString(time.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
	}
}
