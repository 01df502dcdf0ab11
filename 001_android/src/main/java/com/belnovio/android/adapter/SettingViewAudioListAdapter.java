/*
 * Backs a settings list in which each row is a map. The key "drawable" holds an icon id and
 * "title" holds text. The optional keys "rightIcon", "rightIconSelected" and "rightIconListener"
 * control a trailing image. Both setData overloads keep the caller's list rather than a copy and
 * refresh through notifyDataSetChanged. getView reuses the holder tagged on a recycled view and
 * rebinds every field. It resets the optional ones to defaults so a row carries nothing over.
 * recycle empties and drops the list, after which getCount reports zero.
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

public class SettingViewAudioListAdapter extends MRRecycleAdapter {
	/**
	 * Values are Object so one row can mix resource ids, text, a selected flag and a click
	 * listener.
	 */
	private ArrayList<ConcurrentHashMap<String, Object>> mData = null;
	class ViewHolder {
		ImageView icon = null;
		TextView title = null;
		ImageView selectImg = null;
	}
	public void setData(ArrayList<ConcurrentHashMap<String, Object>> data) {
		mData = data;
		this.notifyDataSetChanged();
	}
	/**
	 * An index outside 0..size-1, or no data, is ignored without error. The row map is changed in
	 * place, so the caller's list sees the new value too.
	 */
	public void setData(int index, String dataKey, Object dataVal) {
		if (null != mData && index >=0 && index < mData.size()) {
			ConcurrentHashMap<String, Object> map = mData.get(index);
			map.put(dataKey, dataVal);
			this.notifyDataSetChanged();
		}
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
        ViewHolder holder = null;
        if (null == convertView) {
            // Holder lookups happen only here, once per inflated view; recycled views reach their
            // children through the tag.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionlist_item_audio, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.RowIcon);
            holder.title = (TextView) convertView.findViewById(R.id.RowName);
            holder.selectImg = (ImageView)convertView.findViewById(R.id.RowNext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        ConcurrentHashMap<String, Object> map = mData.get(position);
        // "drawable" must be present and an Integer; a missing value unboxes null and throws
        // NullPointerException.
        int drawbaleId = (Integer)map.get("drawable");
        holder.icon.setImageResource(drawbaleId);
        // Here the title is a String value, whereas SettingViewListAdaper stores titles as string
        // resource ids.
        holder.title.setText((String)map.get("title"));
        // Defaults are applied on every bind so a recycled view does not keep the previous row's
        // right icon, selection or listener.
        int rightIcon = R.drawable.player_btn_downarrow;
        if (map.containsKey("rightIcon")) {
        	rightIcon = (Integer)map.get("rightIcon");
        }
        holder.selectImg.setImageResource(rightIcon);
        boolean selected = false;
        if (map.containsKey("rightIconSelected")) {
        	selected = (Boolean)map.get("rightIconSelected");
        }
        holder.selectImg.setSelected(selected);
        View.OnClickListener listener = null;
        if (map.containsKey("rightIconListener")) {
        	listener = (View.OnClickListener)map.get("rightIconListener");
        }
        // A null listener removes any listener left from an earlier row bound to this view.
        holder.selectImg.setOnClickListener(listener);
        return convertView;
    }
	/**
	 * Despite the name this returns the row's "drawable" id. It returns 0 when the position is out
	 * of range or the key is absent, and getItem hands this value out.
	 */
	public int getTitle(int position){
		int value = 0;
		if(mData != null && position >= 0 && position < mData.size()) {
			ConcurrentHashMap<String, Object> map = mData.get(position);
			if (null != map && map.containsKey("drawable")) {
				value = (Integer) map.get("drawable");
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
