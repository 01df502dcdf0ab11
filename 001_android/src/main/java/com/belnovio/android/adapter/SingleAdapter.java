package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of one row: a whole screen's content, inflated once, shown as a list's only item.
 */
public class SingleAdapter extends BaseAdapter {
	private final View _view;

	public SingleAdapter(Context context, int layoutId) {
		_view = LayoutInflater.from(context).inflate(layoutId, null);
	}

	public View getView() {
		return _view;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return _view;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return _view;
	}
}
