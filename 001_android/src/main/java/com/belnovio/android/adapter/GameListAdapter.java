package com.belnovio.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;

import java.util.List;

/**
 * The game hall's games: each row comes from the activity's list controller and is tagged with its
 * position, as is its download button, which goes to the item click listener; a tap on the row goes
 * to the controller.
 */
public class GameListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final MRBaseActivity activity;
	private final List games;
	private View.OnClickListener itemClickListener;

	public GameListAdapter(MRBaseActivity activity, List games, ListView listView) {
		this.activity = activity;
		this.games = games;
		listView.setOnItemClickListener(this);
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public int getCount() {
		return games == null ? 0 : games.size();
	}

	@Override
	public Object getItem(int position) {
		return games.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = activity.getListController().getItemView(position, convertView, parent);
		item.setTag(Integer.valueOf(position));
		View download = item.findViewById(R.id.download);
		download.setTag(Integer.valueOf(position));
		download.setOnClickListener(itemClickListener);
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.getListController().onItemClick(view, position);
	}
}
