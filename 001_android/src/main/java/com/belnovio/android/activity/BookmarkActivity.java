/*
 * Hosts bookmark views in a BookmarkContainer with the custom top bar hidden. On window attach,
 * the container is marked as non-popover and, 50 ms later, a new BookmarkView is shown in it at
 * 0,0. Back presses go first to a BookmarkView on top. Otherwise another stacked view is popped,
 * and the default back behaviour applies when one view or none remains.
 */
package com.belnovio.android.activity;

import android.os.Bundle;
import android.view.View;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.BookmarkContainer;
import com.belnovio.android.view.BookmarkView;

public class BookmarkActivity extends MRBaseActivity {

	private BookmarkContainer _container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bookmark_activity);
		showCustomTopBar(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onAttachedToWindow() {
		_container = (BookmarkContainer) findViewById(R.id.BookmarkContainer);
		_container.setIsPopover(false);
		Utility.postInUIThread(new Runnable(){
			public void run(){
				// The delayed Runnable can run after detach has cleared _container, so it checks
				// for null.
				if(_container != null) {
					BookmarkView bookmarkView = BookmarkView.createView(BookmarkActivity.this);
					bookmarkView.show(_container, 0, 0);
				}
			}
		}, 50);
		super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Once cleared, back presses take the default path and the pending Runnable shows nothing.
		_container = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onBackPressed() {
		if (_container == null)
			super.onBackPressed();
		else
		{
			View topView = _container.getTopView();
			if (topView == null) {
				super.onBackPressed();
				return;
			}
			// A BookmarkView on top handles back itself, so the activity does not close here.
			if (topView != null && topView instanceof BookmarkView)
			{
				BookmarkView browserView = (BookmarkView) topView;
				browserView.onBackPressed();
			}
			else if (_container.getViewCount() > 1)
			{
				_container.popView();
			}
			else
				super.onBackPressed();
			
		}
	}
}
