/*
 * Abstract base fragment that passes top-bar calls to its host when the host is an MRBaseActivity.
 * It owns a message handler that is created in onActivityCreated and released in onDestroyView. It
 * also shows a full-screen loading popup over its own view. Messages reaching the handler go to
 * the subclass's handleMessage only while the fragment is attached and still has an activity.
 * Progress calls may come from any thread: off the main thread they are posted through the
 * handler, so they do nothing before onActivityCreated or after onDestroyView.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.AsyncLoadHelp;
import com.belnovio.android.view.widget.MRTopBar;

import java.lang.ref.WeakReference;

public abstract class MRBaseFragment extends Fragment {
	/**
	 * The one loading popup; it is set to null on every dismissal so that showProgressBarView can
	 * build a new one next time.
	 */
	private PopupWindow _progressDialog;
	/**
	 * Null before onActivityCreated and after onDestroyView, so callers check it before posting.
	 */
	public FragementMessageHandler MainHandler = null;
	
	public MRTopBar getCustomTopBar() {
		Activity activity = getActivity();
		MRTopBar result = null;
		// Yields null when the fragment is not attached or the host is another activity type, so
		// callers must check the result.
		if (activity != null && activity instanceof MRBaseActivity) {
			result = ((MRBaseActivity)activity).getCustomTopBar(); 
		}
		return result;
	}
	
	public MRTopBar setCustomTopBar(int resLayoutId){
		Activity activity = getActivity();
		return (activity instanceof MRBaseActivity) ? ((MRBaseActivity)activity).setCustomTopBar(resLayoutId) : null;
	}
	
	public void showCustomTopBar(boolean show){
		Activity activity = getActivity();
		if(activity instanceof MRBaseActivity){
			((MRBaseActivity)activity).showCustomTopBar(show);
		}
	}
	
	public void setTitle(String title){
		MRTopBar topBar = getCustomTopBar();
		if(topBar != null){
			topBar.setTitle(title);
		}
	}
	
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The handler keeps only a weak reference to this fragment, so messages still queued do
		// not keep the fragment in memory.
		MainHandler = new FragementMessageHandler(this);
		// Logs one analytics event each time the activity is created, using the concrete
		// subclass's simple name as the value.
		AnalyticsHelper.onEvent(getActivity(), "Fragment", getClass().getSimpleName());
	}
	
	@Override
	public void onDestroyView() {
		// The popup is dismissed at once here rather than through closeProgressBar, because the
		// delayed runnable would be cleared on the next step anyway.
		if (_progressDialog != null) {
            closeProgressBarNow();
        }
        // Drops any pending show or delayed-close runnables before the handler reference is
        // released.
        MainHandler.removeCallbacksAndMessages(null);
        MainHandler = null;
        super.onDestroyView();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void finish(){
		// Removes this fragment through its host's fragment manager, so the fragment must still be
		// attached when this is called.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.remove(this).commit();
	}
	
	public View findViewById(int id){
		return getView() == null ? null : getView().findViewById(id);
	}
	
	public void showProgressBar() {
        // Does nothing if a popup is already showing; showProgressBarView repeats this check
        // because a posted runnable may run after another show.
        if (_progressDialog == null || _progressDialog.isShowing() == false) { 
        	// The popup is built on the main thread, so background callers hop through the
        	// handler; posting at the front lets it appear before other queued work.
        	if (Looper.myLooper() != Looper.getMainLooper()) {
        		if(MainHandler != null){
        			MainHandler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							showProgressBarView();
						}
					});
        		}
        	} else { 
        		showProgressBarView();
        	}
        }
    }
	
	private void showProgressBarView(){
		View view = getView();
		// The fragment's root view is the anchor, so before onCreateView or after the view is gone
		// nothing is shown.
		if(view != null && (_progressDialog == null || _progressDialog.isShowing() == false)){
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.refresh_popup, null, false);
			Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
			// Sized to the whole default display, so the popup covers the screen.
			_progressDialog = new PopupWindow(view, defaultDisplay.getWidth(), defaultDisplay.getHeight());
			_progressDialog.setContentView(contentView);
			// If showing fails, the exception is swallowed and the popup stays assigned but not
			// showing, so the next call builds a new one.
			try {
	        	_progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
	        	Animation anim = AnimationUtils.loadAnimation(getActivity(), R.animator.popup_loading);
	        	LinearInterpolator lir = new LinearInterpolator();
		        anim.setInterpolator(lir);		        
		        // The loading animation repeats without end at a constant speed until the popup is
		        // dismissed.
		        anim.setRepeatCount(Animation.INFINITE);
		        contentView.findViewById(R.id.PopupLoading).startAnimation(anim);
	        }catch(Exception e){		        	
	        }
		}
	}
	
	// close the progress bar
    public void closeProgressBar() {
    	// With a handler, dismissal waits 300 ms: a load that ends 100 ms after the show keeps the
    	// spinner visible until about 400 ms. Without a handler the popup closes at once.
    	if (MainHandler != null) {
            MainHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                        	if (_progressDialog != null) {
                                _progressDialog.dismiss();
                                _progressDialog = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 300);
        } else {
            closeProgressBarNow();
        }
    }
    
	public void closeProgressBarNow() {
        try {
        	if (_progressDialog != null) {
                _progressDialog.dismiss();
                _progressDialog = null;
            }
        } catch (Exception e) {
        }
    }
	
	public Dialog onCreateDialog(int id){
		return null;
	}
	
	public void onPrepareDialog(int id, Dialog dialog){
	}
	
	public void removeDialog(int id){
		getActivity().removeDialog(id);
	}
	
	public void showDialog(int id){
		getActivity().showDialog(id);
	}
	
	public boolean onBackPressed(){
		return false;
	}
	
	public boolean onMenuOpened(){
		return false;
	}
		
	/**
	 * Subclasses receive here the messages delivered through MainHandler.
	 */
	abstract public void handleMessage(Message msg);
	
	public static class FragementMessageHandler extends AsyncLoadHelp{
		/**
		 * A weak reference, so messages still queued after the fragment is gone do not keep it
		 * alive.
		 */
		WeakReference<MRBaseFragment> mFragment;
		
		public FragementMessageHandler(MRBaseFragment fragement){
			mFragment = new WeakReference<MRBaseFragment>(fragement);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MRBaseFragment base = mFragment.get();
			// Drops the message if the fragment was collected, is detached, is being removed, or
			// has lost its activity.
			if (base != null && !base.isDetached() && !base.isRemoving() 
					&& base.getActivity() != null && base != null) 
				base.handleMessage(msg);
		}
	}
}
