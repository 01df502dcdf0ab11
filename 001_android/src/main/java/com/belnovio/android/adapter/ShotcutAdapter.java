/*
 * Shows each shortcut from the inherited mDataLists as a row view. The row takes the shortcut's
 * title as its name and its resource as its description, uses a fixed folder icon and hides the
 * row's extra text field. The row background comes from the theme's rowViewStyle. It is read once
 * per new view and kept in the tagged holder, so recycled rows skip the style lookup.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.R;
import com.belnovio.android.net.share.NetShareShotcut;
import com.belnovio.android.view.widget.MRRowView;

public class ShotcutAdapter extends
        MRAsyncListAdapter<NetShareShotcut> {
	private class ViewHolder {
		public int normalBGResId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MRRowView settingrowview;
		ViewHolder holder;
		if (convertView == null) {
			settingrowview = MRRowView.createRowView(
					parent.getContext(), R.layout.nearby_item_row);
			holder = new ViewHolder();
			int[] attrs = new int[]{R.attr.rowViewStyle};
	        // Reads the MRRowView attributes from whatever style the theme assigns to
	        // rowViewStyle. The resource at index 6 becomes the row background, with 0 if it is
	        // unset.
	        TypedArray typedArray = parent.getContext().obtainStyledAttributes(null, R.styleable.MRRowView, attrs[0], 0);
	        holder.normalBGResId = typedArray.getResourceId(6, 0);
	        // The TypedArray must be recycled once the value is read, since it is pooled by the
	        // framework.
	        typedArray.recycle();
			settingrowview.setTag(holder);
		} else {
			settingrowview = (MRRowView)convertView;
			holder = (ViewHolder)settingrowview.getTag();
		}
		NetShareShotcut ns = mDataLists.get(position);
		settingrowview.setRowName(ns.getTitle());
		settingrowview.setRowDesc(ns.getResource());
		settingrowview.setRowIcon(R.drawable.icon_folder);
		settingrowview.get_rowText().setVisibility(View.GONE);
		// Set on every bind; a stored id of 0 clears the view's background.
		settingrowview.setBackgroundResource(holder.normalBGResId);
		return settingrowview;
	}
}
