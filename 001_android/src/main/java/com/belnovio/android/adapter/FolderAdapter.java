/*
 * Binds a list of FileItem entries to folder-browser rows: directories can be entered or checked,
 * and other files show their size with a thumbnail or default icon. getView reuses rows through a
 * ViewHolder kept in the view tag and reads the row background from the MRRowView style once per
 * inflated row. The two constructor flags decide which controls appear. Clicks on a directory's
 * enter arrow or check box go to the FolderAdapterDelegate, and a check-box click is then passed
 * on to the OnClickListener. setData replaces the list and redraws; recycle empties the list and
 * drops both callbacks.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;

public class FolderAdapter extends MRRecycleAdapter {
	/**
	 * Held by reference, not copied, so recycle clears the caller's own list object. It is null
	 * until a list is given, and getCount then reports zero.
	 */
	private ArrayList<FileItem> _mData = null;
	/**
	 * When true, directories show neither the enter arrow nor the check box, and files hide the
	 * check box with GONE instead of INVISIBLE.
	 */
	private boolean _diableCheckBox;
	private OnClickListener _onClickListener = null;
	private boolean _isPopup;// 是否是弹出窗的adapater
	private FolderAdapterDelegate _delegate = null;

	private class ViewHolder {
		ImageView FolderItemCheckBox;
		ImageView FolderItemEnter;
		ImageView FolderItemIcon;
		TextView FolderItemPath;
		TextView FolderItemName;
		int backgroundResId;
	}

	/**
	 * Starts with no data, so the list shows nothing until setData is called.
	 */
	public FolderAdapter(OnClickListener listener, boolean diableCheckBox,
			boolean isPopup) {
		_onClickListener = listener;
		_diableCheckBox = diableCheckBox;
		_isPopup = isPopup;
	}

	public FolderAdapter(ArrayList<FileItem> data, OnClickListener listener,
			boolean diableCheckBox, boolean isPopup) {
		_mData = data;
		_onClickListener = listener;
		_diableCheckBox = diableCheckBox;
		_isPopup = isPopup;
	}

	public void setData(ArrayList<FileItem> data) {
		_mData = data;
		this.notifyDataSetChanged();
	}

	public void setDelegate(FolderAdapterDelegate delegate) {
		_delegate = delegate;
	}

	public int getCount() {
		return (_mData != null) ? _mData.size() : 0;
	}

	public Object getItem(int position) {
		return _mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each branch below sets the visibility of the enter arrow, the check box and the icon,
	 * because a recycled row may still carry the state of a different kind of item.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder folderItemView;
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater
					.from(parent.getContext());
			view = mInflater.inflate(R.layout.folder_item_layout, null);
			folderItemView = new ViewHolder();

			folderItemView.FolderItemCheckBox = (ImageView) view
					.findViewById(R.id.RowCheckBox);
			folderItemView.FolderItemEnter = (ImageView) view
					.findViewById(R.id.RowNext);
			folderItemView.FolderItemPath = (TextView) view
					.findViewById(R.id.RowDesc);
			folderItemView.FolderItemIcon = (ImageView) view
					.findViewById(R.id.RowIcon);
			folderItemView.FolderItemName = (TextView) view
					.findViewById(R.id.RowName);
			// The style is read only when a row is inflated; recycled rows reuse the resource id
			// cached in their holder.
			TypedArray a = parent.getContext().obtainStyledAttributes(null,
					R.styleable.MRRowView, R.attr.rowViewStyle, 0);
			// row background attribute of MRRowView
			folderItemView.backgroundResId = a.getResourceId(6, 0);
			a.recycle();
			view.setTag(folderItemView);
		} else {
			folderItemView = (ViewHolder) view.getTag();
		}

		// A null entry skips all binding, so the returned row keeps whatever its recycled view
		// last showed.
		FileItem itemData = _mData.get(position);
		if (itemData != null) {
			String curPath = itemData.FilePath;
			// Computed once and applied both to the popup path text and to the file name at the
			// end.
			boolean needCovertPath = MRUtility.needCovertPath(curPath);
			if (itemData.IsDirectory) {
				if (_diableCheckBox) {
					folderItemView.FolderItemEnter.setVisibility(View.GONE);
					folderItemView.FolderItemCheckBox.setVisibility(View.GONE);
				} else {
					// In a popup the enter arrow is hidden, so directories there can only be
					// checked, not entered.
					if (_isPopup) {
						folderItemView.FolderItemEnter.setVisibility(View.GONE);
					} else {
						folderItemView.FolderItemEnter
								.setVisibility(View.VISIBLE);
						// Copied into a final local so the anonymous listener can capture it. Each
						// bind installs a fresh listener, so a recycled row reports the path of
						// its current item.
						final String dirPath = curPath;
						folderItemView.FolderItemEnter
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (_delegate != null)
											_delegate.EnterFolder(dirPath);
									}
								});
					}
					// Folders that Utility.isApplicableFolder rejects get no check box at all.
					if (!Utility.isApplicableFolder(curPath)) {
						folderItemView.FolderItemCheckBox.setVisibility(View.GONE);
					}else{
						folderItemView.FolderItemCheckBox.setVisibility(View.VISIBLE);
						// Restores the check state from the item, since this image view may have
						// shown another row before.
						folderItemView.FolderItemCheckBox
						.setSelected(itemData.Selected);
						final String itemPath = curPath;
						final String path = curPath;
						folderItemView.FolderItemCheckBox
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageView view = (ImageView) v;
										// Toggles the view first and then reports the new state:
										// AddFolder when the box became selected, RemoveFolder
										// when it was cleared.
										view.setSelected(!view.isSelected());
										if (view.isSelected()) {
											if (_delegate != null)
												_delegate.AddFolder(itemPath);
										} else {
											if (_delegate != null)
												_delegate.RemoveFolder(itemPath);
										}
										// Writes the new state back into the data by matching the
										// path case-insensitively rather than by position. Only
										// the first match is updated, so if two entries hold the
										// same path in different case, the second keeps its old
										// flag.
										int length = getCount();
										for (int i = 0; i < length; i++) {
											if (path.equalsIgnoreCase(_mData
													.get(i).FilePath)) {
												_mData.get(i).Selected = view
														.isSelected();
												break;
											}
										}
										// The outer listener runs last, after the delegate and the
										// data already hold the new state.
										if (_onClickListener != null)
											_onClickListener.onClick(v);
									}
								});
					}
				}
				// Popup rows show the full path, converted when needed, and no icon. Normal rows
				// show the item's date and its default icon.
				if (_isPopup)
					folderItemView.FolderItemPath
							.setText(needCovertPath ? MRUtility.getCovertPath(curPath) : curPath);
				else
					folderItemView.FolderItemPath.setText(itemData.getDate());
				if (_isPopup)
					folderItemView.FolderItemIcon.setVisibility(View.GONE);
				else {
					folderItemView.FolderItemIcon.setVisibility(View.VISIBLE);
					folderItemView.FolderItemIcon.setImageResource(itemData
							.getDefaultIcon());
				}
			} else {
				folderItemView.FolderItemIcon.setVisibility(View.VISIBLE);
				if (VideoData.isVideo(curPath)) {
					folderItemView.FolderItemEnter.setVisibility(View.GONE);
					if (_diableCheckBox) {
						folderItemView.FolderItemCheckBox.setVisibility(View.GONE);
					} else {
						// INVISIBLE keeps the check box's space in the layout, unlike the GONE
						// used when check boxes are disabled.
						folderItemView.FolderItemCheckBox
								.setVisibility(View.INVISIBLE);
					}
					folderItemView.FolderItemPath
							.setText(itemData.getSize());
					// A video with a Sample value loads it as an image URI; an empty Sample falls
					// back to the default icon.
					if (Utility.stringIsEmpty(itemData.Sample)) {
						folderItemView.FolderItemIcon.setImageResource(itemData.getDefaultIcon());
					} else {
						folderItemView.FolderItemIcon
								.setImageURI(Uri.parse(itemData.Sample));
					}
				} else {
					folderItemView.FolderItemEnter.setVisibility(View.GONE);
					if (_diableCheckBox){
						folderItemView.FolderItemCheckBox.setVisibility(View.GONE);
					}else {
						folderItemView.FolderItemCheckBox
								.setVisibility(View.INVISIBLE);
					}
					folderItemView.FolderItemPath
							.setText(itemData.getSize());
					folderItemView.FolderItemIcon
							.setImageResource(itemData.getDefaultIcon());
				}
			}
			// A zero id means the style gave no background, and the row's current background is
			// left as it is.
			if (folderItemView.backgroundResId != 0)
				view.setBackgroundResource(folderItemView.backgroundResId);
			folderItemView.FolderItemName
					.setText(needCovertPath ? MRUtility.getCovertPath(itemData.getFileName()) : itemData.getFileName());
		}
		return view;
	}

	/**
	 * Clears the list object itself, not just the reference, and drops both callbacks; getCount
	 * returns zero afterwards.
	 */
	public void recycle() {
		if (_mData != null) {
			_mData.clear();
			_mData = null;
		}
		_onClickListener = null;
		_delegate = null;
	}
	
	/**
	 * Called from row clicks, and each method is passed the item's FilePath.
	 */
	public interface FolderAdapterDelegate {
		public void AddFolder(String fileName);

		public void RemoveFolder(String fileName);

		public void EnterFolder(String fileName);
	}
}
