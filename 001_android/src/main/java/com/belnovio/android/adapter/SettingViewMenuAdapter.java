package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.android.R;

/**
 * Menu of the player's setting panel: one row per title string id, the item being that id, with
 * the selected row marked.
 */
public class SettingViewMenuAdapter extends MRRecycleAdapter {
	private int[] _titleIds;
	private int _selected;

	public SettingViewMenuAdapter(int[] titleIds, int selected) {
		_titleIds = titleIds;
		_selected = selected;
	}

	public void setSelectTag(int position) {
		_selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _titleIds == null ? 0 : _titleIds.length;
	}

	@Override
	public Object getItem(int position) {
		return _titleIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_menulist_item, parent, false));
		view.setText(_titleIds[position]);
		view.setSelected(position == _selected);
		return view;
	}

	@Override
	public void recycle() {
		_titleIds = null;
	}
}
