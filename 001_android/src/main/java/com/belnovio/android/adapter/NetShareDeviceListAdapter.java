/*
 * Lists network share devices as MRRowView rows and skips any device that equalTo reports as
 * already listed. Because appendData is overridden, the base appendDataList also goes through this
 * check, and setData with a single device appends it.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.R;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.NetShareDevice;
import com.belnovio.android.view.widget.MRRowView;

public class NetShareDeviceListAdapter extends MRAsyncListAdapter<NetShareDevice> {

	@Override
	public void appendData(NetShareDevice device) {
		for (NetShareDevice nsd : mDataLists) {
			if (nsd.equalTo(device)) {
				return;
			}
		}
		super.appendData(device);
	}
	
	/**
	 * Any other argument goes to the base setData, which replaces or clears the whole list.
	 */
	public void setData(Object device){
		if(device instanceof NetShareDevice){
			appendData((NetShareDevice)device);
		}else{
			super.setData(device);
		}
	}

	private class ViewHolder {
		public int backgroundResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = MRRowView.createRowView(parent.getContext(),
					R.layout.nearby_item_row);
			viewHolder = new ViewHolder();
			TypedArray a = parent.getContext()
					.obtainStyledAttributes(null, R.styleable.MRRowView,
							R.attr.rowViewStyle, 0);
			// row background attribute of MRRowView
			viewHolder.backgroundResId = a.getResourceId(6, 0);
			a.recycle();
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		NetShareDevice device = mDataLists.get(position);
		MRRowView rowView = (MRRowView) view;
		rowView.setRowName(device.getTitle());
		// device type 0: UPnP, 1: Samba
		if(device.getDeviceType()==0)
			rowView.setRowDesc(R.string.device_type_upnp);
		else if(device.getDeviceType()==1)
			rowView.setRowDesc(R.string.device_type_samba);
		else
			rowView.setRowDesc("");
		// The content returned for a null argument drives both the icon and the count. Without it
		// the row shows the plain device icon and an empty count.
		DeviceContent rootContent = device.getContent(null);
		rowView.setRowIcon(rootContent != null && rootContent.getShotcut() != null ? R.drawable.icon_devicecollection : R.drawable.icon_device_selector);
		int  children = 0;
		if (rootContent != null)
			children = rootContent.getChildren().size();
		// For example, three children show "3", and zero children show an empty string.
		rowView.setRowText(children > 0 ? String.valueOf(children) : "");
		// Set on every bind; a zero id clears the background.
		rowView.setBackgroundResource(viewHolder.backgroundResId);
		return view;
	}
}
