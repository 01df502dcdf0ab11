/*
 * Shows ADB devices, one row per device, and marks exactly one row as selected through the
 * selected state of its row icon. getView tags each row with its position, and setSelectedIndex
 * uses those tags to find the old and new rows and flip their icons. _selectedIndex keeps the
 * choice so that rows bound later show it correctly.
 */
package com.belnovio.android.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belnovio.android.R;
import com.belnovio.android.adb.ADBDevice;
import com.belnovio.android.view.widget.MRRowView;

public class installApkDevicesAdapter extends MRAsyncListAdapter<ADBDevice> {

	@Override
	public void appendData(ADBDevice data) {
		// Uses ADBDevice.equals, so a device whose IP is already listed is ignored, while a device
		// with an empty IP is always added.
		if(!mDataLists.contains(data)) {
			mDataLists.add(data);
			notifyDataSetChanged();
		}
	}
	private int _selectedIndex = 0;
	public void setSelectedIndex(int selectedIndex, AdapterView<?> adapterview) {
		// A null view or an out-of-range index leaves the selection as it is. A row that is off
		// screen is not found, and setBoxCheck skips the null.
		if(adapterview != null && selectedIndex >= 0 && selectedIndex < this.getCount()) {
			MRRowView rowview = (MRRowView)adapterview.findViewWithTag(_selectedIndex);
			setBoxCheck(rowview, false);
			rowview = (MRRowView)adapterview.findViewWithTag(selectedIndex);
			setBoxCheck(rowview, true);
			_selectedIndex = selectedIndex;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MRRowView rowView = null;
		if(convertView == null) {
			Context context = parent.getContext();
			rowView = MRRowView.createRowView(context, R.layout.installapk_listitem);

			TypedArray a = context.obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);

			rowView.setBackgroundResource(a.getResourceId(6, 0));
			a.recycle();
		}else {
			rowView = (MRRowView)convertView;
		}
		// The tag is the position boxed as an Integer, which is what setSelectedIndex looks up, so
		// a recycled row must be tagged again on every bind.
		rowView.setTag(position);
		rowView.setRowName(mDataLists.get(position).getName());
		setBoxCheck(rowView, position == _selectedIndex);
		return rowView;
	}
	private void setBoxCheck(MRRowView rowview, boolean isCheck) {
		if(rowview != null) {
			ImageView checkBox = rowview.get_rowIcon();
			if(checkBox != null)
				checkBox.setSelected(isCheck);
		}
	}
	public int getSelectedIndex() {
		return _selectedIndex;
	}
	public ADBDevice getDevice() {
		// Expects a non-empty list: with no data and the default index 0, the get fails.
		return mDataLists.get(_selectedIndex);
	}
}
