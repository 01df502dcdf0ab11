/*
 * A full-screen loading overlay, shown as a PopupWindow with a spinning indicator over an
 * Activity. showProgressBar creates the popup and starts its endlessly repeating animation. The
 * two close methods dismiss it, one immediately and one after 100 ms, and clear the reference so
 * the next show builds a new popup.
 */
package com.belnovio.android.view.widget;

import android.app.Activity;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.belnovio.android.R;

public class ProgressDialog {
	
	private  Activity _context;

	private PopupWindow _progressDialog;

	public ProgressDialog(Activity activity) {
		_context = activity;
		_progressDialog = null;
	}

	public boolean isShowing(){
		return _progressDialog != null && _progressDialog.isShowing();
	}

	public void showProgressBar(View view) {
		// A second show while one is visible does nothing, so repeated calls do not stack popups.
		if(_progressDialog != null && _progressDialog.isShowing())
			return;
		if (view != null && _context != null) {
			LayoutInflater inflater = LayoutInflater.from(_context);
			View mView = inflater.inflate(R.layout.refresh_popup, null, false);
			Display display = _context.getWindowManager().getDefaultDisplay();
			// The popup is sized to the whole display. The view passed in gives the window to show
			// over, and the refresh_popup layout replaces it as the popup's content.
			_progressDialog = new PopupWindow(view, display.getWidth(),
					display.getHeight());
			_progressDialog.setContentView(mView);
			try 
			{
				// If the anchor's window token is not valid the show fails and the method returns
				// without animating. The popup stays assigned but not showing, so isShowing
				// reports false and a later call tries again.
				_progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
			} catch (WindowManager.BadTokenException ex) {
			    return;
			}
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
					_context, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			hyperspaceJumpAnimation.setInterpolator(lir);
			// Linear interpolation with infinite repeats gives a steady spin that lasts until the
			// popup is dismissed.
			hyperspaceJumpAnimation.setRepeatCount(Animation.INFINITE);
			View refreshView = mView.findViewById(R.id.PopupLoading);
			refreshView.startAnimation(hyperspaceJumpAnimation);
		}
	}

	public void closeProgressBar() {
		 // The Handler binds to the calling thread's Looper, so this must be called from a thread
		 // that has one, normally the UI thread.
		 Handler handler = new Handler();
		 handler.postDelayed(new Runnable() {
		     public void run() {
				try {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	         } 
	     }, 100);
	}

	public void closeProgressBarNow() {
		try {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
				_progressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
