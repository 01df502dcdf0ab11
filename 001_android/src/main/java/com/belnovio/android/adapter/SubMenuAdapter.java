/*
 * Drives a menu list from two parallel arrays of resource ids, icons and titles. The title array
 * alone fixes the item count. One index can be marked selected, which sets the selected state on
 * that row's icon and text. An optional item layout and background replace the defaults.
 * updateTilte overwrites one entry in the arrays in place, and recycle drops both arrays so the
 * count becomes zero.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;

public class SubMenuAdapter extends MRRecycleAdapter {	
	private int[] mIcons = null;
	private int[] mTitles = null;
	/**
	 * -1 means no item is selected, since no position equals it.
	 */
	private int _selectedIndex = -1;
	/**
	 * 0 means fall back to the default pop_submenu_item layout.
	 */
	private int _itemLayoutResId = 0;
	private int mBgResId = 0;
	public SubMenuAdapter(int[] iconsId, int[] titlesId,int bgResid) {
		mIcons = iconsId;
		mTitles = titlesId;
		mBgResId = bgResid;
	}
	
	public SubMenuAdapter(int[] iconsId, int[] titlesId, int bgResid, int selected_index, int itemResId) {
		mIcons = iconsId;
		mTitles = titlesId;
		mBgResId = bgResid;
		_selectedIndex = selected_index;
		_itemLayoutResId = itemResId;
	}
	
	/**
	 * Writes into the caller's arrays and does not call notifyDataSetChanged, so visible rows show
	 * the change only when rebound. The index is checked against the title count, and the icon is
	 * written only if the icon array is long enough.
	 */
	public void updateTilte(int index, int iconId, int titleId) {
		if (index >= 0 && index <=getCount()-1) {
			if (mIcons != null && index < mIcons.length)
				mIcons[index]=iconId;
			mTitles[index]=titleId;
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mTitles != null)
			count = mTitles.length;
		return count;
	}
	@Override
	public Object getItem(int position) {
		return getTitle(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	private int getTitle(int i) {
		int value = 0;
		if (null != mTitles && i >= 0 && i < mTitles.length)
			value = mTitles[i];
		return value;
	}
	/**
	 * The icon array may be shorter than the titles or absent; missing entries read as 0.
	 */
	private int getIcon(int i){
		int value = 0;
		if (null != mIcons && i >= 0 && i < mIcons.length)
			value = mIcons[i];
		return value;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (null == convertView) {
			// The layout is chosen only when inflating; a recycled view keeps the layout it was
			// built with.
			int itemLayoutResId = (_itemLayoutResId==0? R.layout.pop_submenu_item : _itemLayoutResId);
			view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResId, null);
		} else {
			view = convertView;
		}
		// With no background id the view keeps the layout's background, or whatever an earlier
		// bind set.
		if(mBgResId!=0){
			view.setBackgroundResource(mBgResId);
		}
		ImageView iconView = (ImageView) view.findViewById(R.id.SubMenuItemImageView);
		TextView titleTextView = (TextView) view.findViewById(R.id.SubMenuItemTextView);
		if (iconView != null) {
			int iconId = getIcon(position);
			// Icon ids of 0 or less hide the image view instead of showing an empty image.
			if (iconId>0) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(iconId);							
			}else{
				iconView.setVisibility(View.GONE);
			}
			// Selection is set on every bind, so a recycled view does not keep the state of its
			// previous position.
			iconView.setSelected(position == _selectedIndex);
		}
		if (titleTextView != null) {
			titleTextView.setText(getTitle(position));
			titleTextView.setSelected(position == _selectedIndex);
		}
		return view;
	}
	@Override
	public void recycle() {
		mTitles = null;
		mIcons = null;
	}
}
