/*
 * Shows the items of SettingViewListAdaper in rows of three columns. Each adapter row is one row
 * view holding three equal-weight containers. Each container hosts a single item view produced and
 * bound by the parent class's getView. The item for a cell is found from row and column, so the
 * grid's positions are row numbers while super.getCount() stays the item total.
 */
package com.belnovio.android.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnovio.android.R;

public class SettingViewGridAdaper extends SettingViewListAdaper{
	public int getColumnsPerRow(){
		return 3;
	}
	/**
	 * Row count is the item count divided by columns, rounded up. For example, 7 items in 3
	 * columns give 3 rows, and 0 items give 0.
	 */
	public final int getCount() {
		int rowCnt = getColumnsPerRow();
		return (int) Math.ceil((double)super.getCount() / rowCnt);
	}
	class ViewHolder {
		LinearLayout rootView = null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int columnCnt = getColumnsPerRow();
        View item;
        LinearLayout layout;
        ViewHolder holder = null;
        if (null == convertView) {
        	// The row skeleton is built once per new view: the inflated container gets one
        	// centered child container per column.
        	layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.settingview_functionrow_container, null);
        	LinearLayout rootView = (LinearLayout)layout.findViewById(R.id.rootView);
        	for(int i = 0; i < columnCnt; i++) {
        		LinearLayout itemContainer = new LinearLayout(parent.getContext());
        		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        		// Weight 1 on each container splits the row width evenly between columns.
        		layoutParam.weight = 1.0f;
        		itemContainer.setLayoutParams(layoutParam);
        		itemContainer.setGravity(Gravity.CENTER);
        		rootView.addView(itemContainer);
        	}
        	holder = new ViewHolder();
        	holder.rootView = rootView;
        	layout.setTag(holder);
        } else {
        	layout = (LinearLayout) convertView;
        	holder = (ViewHolder)layout.getTag();
        }
        // Loops over the containers actually present, which match getColumnsPerRow at the time the
        // row was built.
        for(int i = 0; i < holder.rootView.getChildCount(); i++) {
        	LinearLayout itemContainer = (LinearLayout) holder.rootView.getChildAt(i);
        	// Row 2, column 1 maps to item 2*3+1 = 7.
        	int itemPosition = position * columnCnt + i;
        	if (itemPosition < super.getCount()) {
	        	if (itemContainer.getChildCount() > 0) {
	        		item = itemContainer.getChildAt(0);
	        		// The existing child is passed back as convertView. The parent class rebinds
	        		// that same view in place, so its return value is not needed.
	        		super.getView(itemPosition, item, parent);
	        	} else {
	        		item = super.getView(itemPosition, null, parent);
	        		itemContainer.addView(item);
	        	}
        	} else if (itemContainer.getChildCount() > 0){
        		itemContainer.removeAllViews();
        	}
        }
        return layout;
    }
}
