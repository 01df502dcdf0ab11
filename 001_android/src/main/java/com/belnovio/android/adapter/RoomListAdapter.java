package com.belnovio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.activity.LiveRoomActivity;
import com.belnovio.android.model.LiveRoom;

import java.util.ArrayList;

/** The live rooms of a tab: star name and audience; a tap opens the room in its service's app. */
public class RoomListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final ArrayList rooms;

	public RoomListAdapter(Context context, ArrayList rooms) {
		this.context = context;
		this.rooms = rooms;
	}

	/** A list that could not be read (null) leaves the rows as they are. */
	public void setItems(ArrayList items) {
		if (items == null)
			return;
		rooms.clear();
		addItems(items);
	}

	public void addItems(ArrayList items) {
		if (items != null)
			rooms.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.live_room_item, parent, false);
		LiveRoom room = (LiveRoom) rooms.get(position);
		((TextView) row.findViewById(R.id.live_room_star)).setText(room.starName);
		((TextView) row.findViewById(R.id.live_room_audience)).setText(context.getString(R.string.live_room_audience, room.audienceNum));
		row.setTag(room);
		row.setOnClickListener(this);
		return row;
	}

	@Override
	public void onClick(View row) {
		LiveRoom room = (LiveRoom) row.getTag();
		LiveRoomActivity.openLiveRoom(context, room.type, room.roomId);
	}
}
