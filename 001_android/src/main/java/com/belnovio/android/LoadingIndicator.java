package com.belnovio.android;

import android.app.Activity;
import android.content.Context;

import com.belnovio.android.util.Utility;

/**
 * The app-wide busy mark: the indeterminate progress of the foreground activity's window (not the
 * overlay of MRBaseActivity.showProgressBar).
 */
public class LoadingIndicator {
	public static void setVisible(boolean visible) {
		Context context = Utility.getCurrentContext();
		if (context instanceof Activity)
			((Activity) context).setProgressBarIndeterminateVisibility(visible);
	}
}
