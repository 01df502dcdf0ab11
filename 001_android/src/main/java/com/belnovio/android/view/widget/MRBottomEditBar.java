/*
 * A bottom bar for list edit mode that tracks which of a host-supplied list of items are selected
 * and forwards select-all, delete and done actions to a delegate. The host passes the full list
 * with setAllItems, toggles single items with setItemSelected, and shows or hides the bar with
 * setEditing. Each of these three calls updates the all-select indicator image to match the
 * selection. Styling read from theme attributes in the XML constructor is applied once inflation
 * finishes.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.R;

import java.util.ArrayList;

public class MRBottomEditBar extends LinearLayout {
	
	/**
	 * Inflating the layout into this bar does not call the bar's own onFinishInflate, so this
	 * code-only constructor attaches the listeners itself and reads no style attributes.
	 */
	public MRBottomEditBar(Context context) {
		super(context);
		_context = context;
		_showDone = false;
		LayoutInflater.from(_context).inflate(_showDone ? R.layout.bottom_edit_done : R.layout.bottom_edit, this, true);
		_items = new ArrayList<Object>();
		_selectedItems = new ArrayList<Object>();
		attachEventListener();
	}
	public MRBottomEditBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_showDone = false;
        // Index 0 of the styleable is the title text appearance; index 1 is the background, read
        // as a resource first and as a color only when it is not a resource reference.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MREditBar, R.attr.editBarStyle, 0);
        _titleStyleResId = array.getResourceId(0, 0);
        _bgResId = array.getResourceId(1, 0);
        if (_bgResId == 0)
        	_bgColor = array.getColor(1, 0);       
        array.recycle();
        LayoutInflater.from(_context).inflate(_showDone ? R.layout.bottom_edit_done : R.layout.bottom_edit, this, true);
		_items = new ArrayList<Object>();
		_selectedItems = new ArrayList<Object>();
	}
	
	/**
	 * Runs after XML inflation, once the child containers exist, so the lookups in
	 * attachEventListener and initStyle find their views.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		attachEventListener();
		initStyle();
	}
	
	/**
	 * onSelectAll receives the new all-selected state, and onDelete receives a copy of the
	 * selected items.
	 */
	public interface MRBottomEditBarDelegate {
		public void onSelectAll(boolean selected);
		public void onDelete(ArrayList<Object> items);
		public void onDone();
	}
	
	private void attachEventListener() {
		// isInEditMode is true in the layout editor preview, where listeners and styling are
		// skipped.
		if (!isInEditMode()) {
			findViewById(R.id.AllSelectContainer).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					allSelectContainerSelected();
				}
			});
			findViewById(R.id.DeleteContainer).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					deleteContainerSelected();
				}
			});
			if (_showDone)
				findViewById(R.id.DoneButton).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doneButtonSelected();
					}
				});
		}
	}
	
	private void initStyle() {
		if (!isInEditMode()) {
			// The title appearance reaches only TextViews that are direct children of the two
			// containers; nested views keep their layout styling.
			if (_titleStyleResId != 0) {
				ViewGroup container = (ViewGroup)findViewById(R.id.AllSelectContainer);
				if (container != null) {
					for (int i = 0; i < container.getChildCount(); i++) {
						View view = container.getChildAt(i);
						if (view instanceof TextView) {
							((TextView) view).setTextAppearance(_context, _titleStyleResId);
						}
					}
				}
				container = (ViewGroup)findViewById(R.id.DeleteContainer);
				if (container != null) {
					for (int i = 0; i < container.getChildCount(); i++) {
						View view = container.getChildAt(i);
						if (view instanceof TextView) {
							((TextView) view).setTextAppearance(_context, _titleStyleResId);
						}
					}
				}
			}//titles
			
			// A background resource takes priority over a color, and a color of 0 leaves the
			// current background untouched.
			if (_bgResId != 0) {
				setBackgroundResource(_bgResId);		
			} else if (_bgColor != 0) {
				setBackgroundColor(_bgColor);
			}//bgcolor 
		}
	}
	
	/**
	 * Only the first TextView child of the delete container is changed; if the container is
	 * missing, the call does nothing.
	 */
	public void setDeleteText(int resid) {
		ViewGroup container = (ViewGroup)findViewById(R.id.DeleteContainer);		
		if (container == null)
			return;
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view instanceof TextView) {
				((TextView) view).setText(resid);
				return;
			}
		}
	}
	
	/**
	 * Only the first ImageView child of the delete container is changed, in the same way as
	 * setDeleteText.
	 */
	public void setDeleteIcon(int resid) {
		ViewGroup container = (ViewGroup)findViewById(R.id.DeleteContainer);		
		if (container == null)
			return;
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(resid);
				return;
			}
		}
	}
	
	public void allSelectContainerSelected() {
		if (delegate != null) {
			// Matching counts mean all items are selected. With 3 of 3 selected, oldStatus is
			// true, so the tap clears the selection and reports false. With 1 of 3, all 3 are
			// selected and true is reported. With no items, 0 equals 0, so false is reported.
			boolean oldStatus = _selectedItems.size() == _items.size();
			_selectedItems.clear();
			if (!oldStatus) {
				_selectedItems.addAll(_items);
			}
			findViewById(R.id.AllSelectImageView).setSelected(!oldStatus);
			delegate.onSelectAll(!oldStatus);
		}
	}
	
	public void deleteContainerSelected() {
		// Deleting with nothing selected sends no callback.
		if (delegate != null && _selectedItems.size() > 0) {
			// The delegate gets a shallow copy, so it can change that list without altering the
			// bar's own selection.
			delegate.onDelete((ArrayList<Object>) _selectedItems.clone());
		}
	}
	
	public void doneButtonSelected() {
		if (delegate != null) {
			delegate.onDone();
		}
	}
	
	/**
	 * Replaces the item list and clears any selection; a null argument leaves the bar with no
	 * items.
	 */
	public void setAllItems(ArrayList<?> allItems) {		
		_items.clear();
		_selectedItems.clear();
		if (allItems != null)
			_items.addAll(allItems);
		findViewById(R.id.AllSelectImageView).setSelected(false);
	}
	
	public void setItemSelected(Object item, boolean selected) {
		// An item is added only if it is absent, so repeated calls never duplicate it.
		if (selected && !_selectedItems.contains(item))
			_selectedItems.add(item);
		else if (!selected) {
			_selectedItems.remove(item);
		}
		// The indicator depends on counts alone: 4 selected of 4 items lights it, and deselecting
		// one turns it off.
		selected = _selectedItems.size() == _items.size();
		findViewById(R.id.AllSelectImageView).setSelected(selected);
	}
	
	public boolean isItemSelected(Object item) {
		return _selectedItems.contains(item);
	}
	
	public void setEditing(final boolean editing, boolean animated) {
		// Entering or leaving edit mode always starts with an empty selection.
		_selectedItems.clear();
		findViewById(R.id.AllSelectImageView).setSelected(false);
		// A bar that has not been laid out, or is gone, has height 0 and switches visibility at
		// once without animating.
		int height = getHeight();
		clearAnimation();
		if (animated && height > 0) {
			// Showing slides the bar up from one bar-height below into place; hiding slides it
			// down by its own height, over 100 ms.
			TranslateAnimation anim = new TranslateAnimation(0,0,editing? height : 0, editing ? 0 : height);
			anim.setDuration(100);
			anim.setAnimationListener(new Animation.AnimationListener() {				
				@Override
				public void onAnimationStart(Animation animation) {
					// The bar is made visible at the start, so a bar being hidden stays on screen
					// while it slides out.
					setVisibility(View.VISIBLE);
				}	
				@Override
				public void onAnimationRepeat(Animation animation) {}				
				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(editing ? View.VISIBLE : View.GONE);
				}
			});
			startAnimation(anim);
		} else {
			setVisibility(editing ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * While this is null, select-all, delete and done actions are ignored.
	 */
	public MRBottomEditBarDelegate delegate = null;
	private Context _context = null;
	private int _titleStyleResId;
	private int _bgResId;
	private int _bgColor;
	private ArrayList<Object> _items;
	/**
	 * Holds items from _items, or any item passed to setItemSelected, with no duplicates.
	 */
	private ArrayList<Object> _selectedItems;
	private boolean _showDone;
}
