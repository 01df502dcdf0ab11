/*
 * Shows player operation tags as rows with an icon and a title looked up from PlayerConst tag
 * values, and marks the row whose tag equals the selected tag. The static lookups can be used by
 * any caller that needs the same mapping; unknown tags map to 0. Each row view is cast to
 * MRRelativeLayout, so the inflated layout's root must be of that type.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.view.widget.MRRelativeLayout;

public class OperationListAdapter extends MRRecycleAdapter {
	private int[] _tags;
	private int _selectedTag;

	public OperationListAdapter(int[] data, int selectedTag) {
		_tags = data;
		_selectedTag = selectedTag;
	}

	/**
	 * A null or empty array is ignored and leaves both the old tags and the old selected tag in
	 * place.
	 */
	public void setData(int[] data, int selectedTag) {
		if (data == null || data.length == 0)
			return;
		_tags = data;
		_selectedTag = selectedTag;
		this.notifyDataSetChanged();
	}

	public int[] getData() {
		return _tags;
	}

	@Override
	public int getCount() {
		return _tags == null ? 0 : _tags.length;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, or an adapter after recycle, yield -1, which matches no case in
		// the lookups.
		return _tags == null || position < 0 || position >= _tags.length ? Integer
				.valueOf(-1) : _tags[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// There is no ViewHolder here, so both child views are looked up on every bind.
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater
					.from(parent.getContext());
			view = mInflater.inflate(R.layout.playeroperationlistitem_layout,
					null);
		}
		int tag = (Integer) getItem(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.OperationImageView);
		TextView textView = (TextView) view.findViewById(R.id.OperationTextView);
		// The null checks let a layout that lacks one of the two views still bind.
		if (imageView != null) {
			imageView.setImageResource(getIconResIdByTag(tag));
		}

		// After the text is set, the row is marked selected when its tag equals _selectedTag, and
		// rows at position 4 or later are disabled. With six tags, for example, positions 4 and 5
		// are drawn disabled.
		if (textView != null) {
			textView.setText(getTitleResIdByTag(tag));
		}
		((MRRelativeLayout)view).setChildSelected(tag == _selectedTag);
		((MRRelativeLayout)view).setChildEnabled(position >= 4 ? false : true);
		return view;
	}

	@Override
	public void recycle() {
		// Only the array reference is dropped; getCount then reports zero.
		_tags = null;
	}

	// operation bar tags: 1002 back, 1003 forward, 1004 prev, 1005 next,
	// 1006 render, 1007 snapshot, 1008 lock, 1009 full frame
	public static int getIconResIdByTag(int tag) {
		// Stays 0 for a tag not listed, and setImageResource(0) leaves the image empty.
		int imgId = 0;
		switch (tag) {
		case PlayerConst.TAG_LOCK:
			imgId = R.drawable.player_btn_lock;
			break;
		case PlayerConst.TAG_FRAME:
			imgId = R.drawable.player_btn_frame_full;
			break;
		case PlayerConst.TAG_CAPTURE:
			imgId = R.drawable.player_btn_capture;
			break;
		case PlayerConst.TAG_RENDER:
			imgId = R.drawable.player_btn_render;
			break;
		case PlayerConst.TAG_FASTBACK:
			imgId = R.drawable.player_btn_fastback;
			break;
		case PlayerConst.TAG_FASTFORWARD:
			imgId = R.drawable.player_btn_fastforward;
			break;
		case PlayerConst.TAG_PREV:
			imgId = R.drawable.player_btn_previous;
			break;
		case PlayerConst.TAG_NEXT:
			imgId = R.drawable.player_btn_next;
			break;
		default:
			break;
		}
		return imgId;
	}

	public static int getTitleResIdByTag(int tag) {
		// Uses the same tag set and the same fallback of 0 as the icon lookup; the two switches
		// have to change together when a tag is added.
		int titleId = 0;
		switch (tag) {
		case PlayerConst.TAG_LOCK:
			titleId = R.string.player_lock;
			break;
		case PlayerConst.TAG_FRAME:
			titleId = R.string.player_frame;
			break;
		case PlayerConst.TAG_CAPTURE:
			titleId = R.string.settingview_functiontitle_capture;
			break;
		case PlayerConst.TAG_RENDER:
			titleId = R.string.player_render;
			break;
		case PlayerConst.TAG_FASTBACK:
			titleId = R.string.player_fastback;
			break;
		case PlayerConst.TAG_FASTFORWARD:
			titleId = R.string.player_fastforward;
			break;
		case PlayerConst.TAG_PREV:
			titleId = R.string.player_prev;
			break;
		case PlayerConst.TAG_NEXT:
			titleId = R.string.player_next;
			break;
		default:
			break;
		}
		return titleId;
	}
}
