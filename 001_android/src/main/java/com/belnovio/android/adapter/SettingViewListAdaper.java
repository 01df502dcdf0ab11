/*
 * Binds a list of rows to an icon-and-text item. Each row is a map with an icon drawable id under
 * "drawable" and a string resource id under "title". One click listener, if set, is attached to
 * every row view. Each row view is tagged with its title id, which the handler can read from the
 * clicked view. recycle empties the caller's list and drops it.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SettingViewListAdaper extends MRRecycleAdapter{
	private ArrayList<ConcurrentHashMap<String, Integer>> mData = null;
	private View.OnClickListener mOnClickListener = null;
	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}
	public void setData(ArrayList<ConcurrentHashMap<String, Integer>> data) {
		mData = data;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		int count = 0;
		if(mData != null)
			count = mData.size();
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
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (null == convertView) {
            // No holder is kept, so the child views are looked up again on every bind.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionlist_item_video, null);
        } else {
            view = convertView;
        }
        ConcurrentHashMap<String, Integer> item = mData.get(position);
        // Both keys must be present; a missing entry unboxes null and throws NullPointerException.
        int drawbaleId = item.get("drawable");
        int titleId = item.get("title");
        ImageView iconView = (ImageView) view.findViewById(R.id.RowIcon);
        TextView titleTextView = (TextView) view.findViewById(R.id.RowName);
        iconView.setImageResource(drawbaleId);
        titleTextView.setText(titleId);
        // The tag is overwritten with the title id on every bind; SettingViewGridAdaper relies on
        // reusing these views without needing any other tag.
        view.setTag(titleId);
        // When no listener is set, a recycled view keeps whatever listener it already had.
        if (null != mOnClickListener) {
			view.setOnClickListener(mOnClickListener);        	
        }
        return view;
	}
	/**
	 * Returns the "title" resource id, or 0 when the position is out of range or the key is
	 * absent; getItem returns this value.
	 */
	public int getTitle(int position){
		int value = 0;
		if(mData != null && position >= 0 && position < mData.size()) {
			ConcurrentHashMap<String, Integer> map = mData.get(position);
			if (null != map && map.containsKey("title")) {
				value = map.get("title");
			}
		}
    	return value;
	}
	@Override
	public void recycle() {
		if (null != this.mData) {
			this.mData.clear();
			this.mData = null;
		}
	}
}
