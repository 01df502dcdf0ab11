/*
 * Holds a list of objects and, when that list is empty and an MREmptyView has been set, reports
 * one row that is the empty view. setEmptyView has to come before setData or appendData, because
 * the empty flag is computed only in those two calls. Subclasses draw the real rows; this getView
 * returns null for them.
 */
package com.belnovio.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.view.widget.MREmptyView;

import java.util.List;

public class MRBaseAdapter extends MRRecycleAdapter {
	protected List<Object> _data = null;
	private boolean _showEmptyView = false;
	private MREmptyView _emptyView = null;

	public void setData(List<Object> data) {
		if (data == null || data.size() == 0) {
			if (_emptyView != null) {
				_showEmptyView = true;
			} else {
				_showEmptyView = false;
			}
		} else {
			_showEmptyView = false;
		}
		_data = data;
		this.notifyDataSetChanged();
	}

	public void setEmptyView(MREmptyView emtpyView) {
		_emptyView = emtpyView;
	}

	public MREmptyView getEmptyView() {
		return _emptyView;
	}

	public boolean showEmptyView() {
		return _showEmptyView;
	}

	/**
	 * Turns the empty view on only when nothing is shown, the batch is empty and an empty view
	 * exists; any non-empty batch turns it off. The first batch is adopted by reference, and later
	 * batches are copied into it with addAll.
	 */
	public void appendData(List<Object> data) {
		if (!_showEmptyView && (getCount() == 0)
				&& (data == null || data.size() == 0) && _emptyView != null) {
			_showEmptyView = true;
		} else if (data != null && data.size() > 0) {
			_showEmptyView = false;
		}
		if (data != null) {
			if (_data == null) {
				_data = data;
			} else {
				_data.addAll(data);
			}
		}
		this.notifyDataSetChanged();
	}

	public List<Object> getData() {
		return _data;
	}

	@Override
	public int getCount() {
		// While the empty view shows, the count is 1 even though _data is empty, and getItem(0)
		// returns null.
		return _showEmptyView ? 1 : (_data == null ? 0 : _data.size());
	}

	@Override
	public Object getItem(int position) {
		return (_data != null && position >= 0 && position < _data.size()) ? _data
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (_showEmptyView) {
			return _emptyView;
		}
		return null;
	}

	@Override
	public void recycle() {
		if (_data != null) {
			_data.clear();
			_data = null;
		}
		_showEmptyView = false;
	}
	
	/**
	 * Unlike recycle, this also drops the empty view.
	 */
	public void destory(){
		recycle();
		_emptyView = null;
	}
}
