/*
 * Lists every PlayListStyle value as a row with an icon and a title, and highlights the style read
 * from Setting when the adapter is built. The static helpers map a style to its resources for this
 * adapter and for other callers.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.model.PlayList.PlayListStyle;
import com.belnovio.android.setting.Setting;

public class PlayListStyleAdapter extends MRRecycleAdapter {
	private PlayListStyle _selectedStyle;

	public PlayListStyleAdapter() {
		// Read once, so a style saved later is shown as selected only in a new adapter.
		_selectedStyle = Setting.getPlayListStyle();
	}

	@Override
	public int getCount() {
		// One row per enum constant in declaration order, because getItem indexes values()
		// directly.
		return PlayListStyle.values().length;
	}

	@Override
	public Object getItem(int position) {
		return PlayListStyle.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater
					.from(parent.getContext());
			view = mInflater.inflate(R.layout.playliststyleitem_layout, null);
		}
		PlayListStyle style = (PlayListStyle) getItem(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.ImageView);
		TextView textView = (TextView) view.findViewById(R.id.TextView);
		if (imageView != null) {
			imageView.setImageResource(getIconResId(style));
		}

		if (textView != null) {
			textView.setText(getTitleResId(style));
		}
		// Enum constants compare by identity, so == matches the stored style.
		view.setSelected(_selectedStyle == style);
		return view;
	}

	/**
	 * Nothing to release, because the only state is one enum value.
	 */
	@Override
	public void recycle() {

	}

	/**
	 * Returns a new array on each call, so callers may change it freely. Its order matches
	 * getTitleResIds index by index.
	 */
	public static int[] getIconResIds() {
		return new int[] { R.drawable.player_btn_single,
				R.drawable.player_btn_order, R.drawable.player_btn_cycle,
				R.drawable.player_btn_repeat, R.drawable.player_btn_random };
	}

	public static int[] getTitleResIds() {
		return new int[] { R.string.playliststyle_single,
				R.string.playliststyle_sequence, R.string.playliststyle_circle,
				R.string.playliststyle_repeat, R.string.playliststyle_random };
	}

	public static int getIconResId(PlayListStyle style) {
		// Any style other than Single, Circle, Repeat or Random, including null, falls through to
		// the order icon.
		return style == PlayListStyle.Single ? R.drawable.player_btn_single
				: (style == PlayListStyle.Circle ? R.drawable.player_btn_cycle
						: (style == PlayListStyle.Repeat ? R.drawable.player_btn_repeat
								: (style == PlayListStyle.Random ? R.drawable.player_btn_random
										: R.drawable.player_btn_order)));
	}

	public static int getTitleResId(PlayListStyle style) {
		// Uses the same fallback as getIconResId, ending at the sequence title.
		return style == PlayListStyle.Single ? R.string.playliststyle_single
				: (style == PlayListStyle.Circle ? R.string.playliststyle_circle
						: (style == PlayListStyle.Repeat ? R.string.playliststyle_repeat
								: (style == PlayListStyle.Random ? R.string.playliststyle_random
										: R.string.playliststyle_sequence)));
	}
}
