/*
 * Backs a popup submenu from three parallel arrays (title ids, title strings, enabled flags) plus
 * an optional row background. The count comes from the titles array, and updateTiltes rewrites one
 * position in all three arrays together.
 */
package com.belnovio.android.weibo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnovio.android.R;

public class WeiboTimeLineMoreOptAdapter extends BaseAdapter {
	private int[] mTitleId = null;
	private String[] mTitles = null;
	private boolean[] mEnables = null;
	private int mBgResId;
	public WeiboTimeLineMoreOptAdapter(int[] titleId, String[] titles,boolean[] enables,int bgResId) {
		mTitleId = titleId;
		mTitles = titles;
		mEnables = enables;
		mBgResId = bgResId;
	}
	
	/**
	 * Positions outside 0 to getCount()-1 are ignored; the id and enabled arrays must be at least
	 * as long as the titles array.
	 */
	public void updateTiltes(int positon,String title,boolean enable,int titleId){
		if( positon >= 0 && positon <= getCount() -1){
			mTitleId[positon] = titleId;
			mTitles[positon] = title;
			mEnables[positon] = enable;
		}
	}

	@Override
	public int getCount() {
		return (mTitles == null) ? 0 : mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the title id boxed, or 0 when position is past the array, e.g. three ids and
		// position 5 give 0.
		return (mTitleId != null && mTitleId.length > 0 && mTitleId.length>position) ? mTitleId[position] : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getTitle(int position) {
		return (mTitles != null && position >= 0 && position < mTitles.length) ? mTitles[position]	: "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// optimize:convertView
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.pop_submenu_item3, null);
		}
		// A background id of 0 keeps the layout's own background.
		if (mBgResId != 0)
			convertView.setBackgroundResource(mBgResId);
		TextView textView = (TextView) convertView
				.findViewById(R.id.SubMenuItemTextView);
		if (textView != null) {
			textView.setText(getTitle(position));
			// The enabled flag goes on both the text and the row.
			textView.setEnabled(mEnables[position]);
		}
		convertView.setEnabled(mEnables[position]);
		return convertView;
	}
}
