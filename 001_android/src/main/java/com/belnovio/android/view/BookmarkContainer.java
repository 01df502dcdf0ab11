/*
 * Keeps a stack of child views in a FrameLayout where only the top one is visible, pushing and
 * popping like a navigation stack. When the new top is a BookmarkView, a bottom bar in the parent
 * is hidden while that view is editable and shown otherwise. While attached it listens for
 * notify_bookmark_changed and refreshes every BookmarkView in the stack.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnovio.android.R;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;

import java.util.ArrayList;

public class BookmarkContainer extends FrameLayout implements MRObserver {
	/**
	 * Mirrors the children added by pushView in push order; the last entry is the top.
	 */
	ArrayList<View> _views = new ArrayList<View>();
	/**
	 * Stored for callers; nothing in this class reads it.
	 */
	private boolean _isPopover = true;
	@Override
	protected void onAttachedToWindow() {
		ObserverManager.getInstance().addObserver("notify_bookmark_changed", this);
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Unregisters on detach so a detached container gets no bookmark notifications.
		ObserverManager.getInstance().removeObserver(this);
		super.onDetachedFromWindow();
	}
	public BookmarkContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	public BookmarkContainer(Context context) {
		super(context);
	}
	public boolean isPopover(){
		return _isPopover;
	}
	public void setIsPopover(boolean isPopover){
		_isPopover = isPopover;
	}
	public int getViewCount() {
		return _views.size();
	}
	public View getTopView() {
		return _views.size() > 0 ? _views.get(_views.size()-1) : null;
	}
	public void pushView(View view) {
		// Read before adding so the previous top can be hidden afterwards.
		View oldView = getTopView();
		_views.add(view);
		addView(view, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		view.setVisibility(View.VISIBLE);
		
		if(oldView != null){
			oldView.setVisibility(View.GONE);
		}
		if (view instanceof BookmarkView){
			boolean editable = ((BookmarkView)view)._editable;
			// Requires the parent to be a ViewGroup; the bar is looked up in the parent, not in
			// this container.
			View bottomBar = ((ViewGroup)getParent()).findViewById(R.id.BookmarkPopBottomBar);
			if (bottomBar != null)
				bottomBar.setVisibility(editable ? View.GONE : View.VISIBLE);
		}
	}
	public void popView() {
		View top = getTopView();
		if(top != null){
			// Popping the last view leaves the container empty with nothing shown.
			_views.remove(top);
			removeView(top);
			top = getTopView();
			if (top != null){
				top.setVisibility(View.VISIBLE);
				if (top instanceof BookmarkView){
					boolean editable = ((BookmarkView)top)._editable;
					View bottomBar = ((ViewGroup)getParent()).findViewById(R.id.BookmarkPopBottomBar);
					if (bottomBar != null)
						bottomBar.setVisibility(editable ? View.GONE : View.VISIBLE);
				}
			}
		}
	}
	public void refresh(){
		for(View view : _views){
			if(view instanceof BookmarkView){
				((BookmarkView)view).refresh();
			}
		}
	}
	@Override
	public void notify(String name, Object sender, Object data) {
		if (name.equals("notify_bookmark_changed")){
			refresh();
		}
	}
}
