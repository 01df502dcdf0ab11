/*
 * Shows the entries of a PlayList, one row per play item, and marks the current position with a
 * visible icon and the selected state. The play list is read on each call, so callers notify the
 * adapter after changing it.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.view.widget.MRRelativeLayout;

public class PlayListAdapter extends MRRecycleAdapter {
	private PlayList _playList = null;

	public PlayListAdapter(PlayList playList) {
		_playList = playList;
	}

	@Override
	public int getCount() {
		return _playList == null ? 0 : _playList.getPlayCount();
	}

	@Override
	public Object getItem(int position) {
		return _playList == null ? null : _playList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// After recycle the play list is gone and no row is built.
		if (_playList == null)
			return null;
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater
					.from(parent.getContext());
			view = mInflater.inflate(R.layout.playlistitem_layout, null);
		}
		PlayItem item=(PlayItem)getItem(position);
		ImageView play_icon = (ImageView) view.findViewById(R.id.ImageView);
		TextView play_name = (TextView) view.findViewById(R.id.TextView);
		// Compared with getCurrentPos on every bind, so a change of position shows after the next
		// redraw.
		boolean isPlaying = position == _playList.getCurrentPos();
		if(play_icon!=null){
			// INVISIBLE, not GONE, keeps the icon's space in every row.
			play_icon.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
		}
		if(play_name!=null){
			play_name.setText(item.getTitle());
		}
		((MRRelativeLayout)view).setChildSelected(isPlaying);
		return view;
	}

	@Override
	public void recycle() {
		// Drops the reference only; the PlayList itself is left untouched.
		_playList = null;
	}
}
