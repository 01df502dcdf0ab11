/*
 * Keeps a list of items for a BaseAdapter and redraws after every change. Subclasses supply
 * getView and may override appendData to filter what is added.
 */
package com.belnovio.android.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MRAsyncListAdapter<T> extends BaseAdapter {

	protected List<T> mDataLists = new ArrayList<T>();
	
	/** Each item goes through appendData, so a list that skips items it holds skips them here too. */
	public void appendDataList(List<T> item) {
		for (T one : item)
			appendData(one);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Adds without a duplicate check and redraws each time, so appendDataList redraws once per
	 * item plus once at the end.
	 */
	public void appendData(T item) {
		mDataLists.add(item);
		this.notifyDataSetChanged();
	}
	
	public void removeData(T item){
		mDataLists.remove(item);
		this.notifyDataSetChanged();
	}
	
	public void clearAllData(){
		mDataLists.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only an ArrayList instance is adopted, by reference; null or any other type just empties the
	 * current list. The current list is cleared first unless it is the same object, so the list
	 * object passed in earlier is emptied. Any exception is printed, not thrown.
	 */
	@SuppressWarnings("unchecked")
	public void setData(Object item) {
		try {
			if (item != mDataLists) mDataLists.clear();
			if(item!=null && (item instanceof ArrayList<?>)){
				List<T> curList = (List<T>)item;
				if (curList != mDataLists) mDataLists.clear();
				mDataLists = curList;
			}
			this.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mDataLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void recycle() {
		if (mDataLists != null) {
			mDataLists.clear();
		}
	}
}
