/*
 * Shows cloud-disk entries as rows with a checkbox and keeps a multi-selection over them.
 * itemClicked toggles an item in the shared selection list and redraws, and getView then marks
 * each row's checkbox from that list. An entry with an empty logo string gets a drawable chosen by
 * its type. Any other logo goes through setImageView, which maps each logo string to a cached file
 * path and starts a download only the first time that string is seen. destory drops the selection,
 * the map and the list view, after which setImageView returns at once.
 */
package com.belnovio.android.clouddisk.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.clouddisk.ClouddiskContent;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboTimeLineUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecommendClouddisAdapter extends MRBaseAdapter implements IImageViewSetter{

	public RecommendClouddisAdapter(ListView listView) {
		_listView = listView;
	}
	private ArrayList<ClouddiskContent> _selectedItems = new ArrayList<ClouddiskContent>();
	/**
	 * Toggles the item, so a second click on it removes it. contains and remove use equals, so two
	 * equal ClouddiskContent objects count as one selection.
	 */
	public void itemClicked(Object item) {
		if (!(item instanceof ClouddiskContent))
			return;
		if (_selectedItems.contains(item))
			_selectedItems.remove(item);
		else
			_selectedItems.add((ClouddiskContent)item);
		notifyDataSetChanged();
	}
	
	public ArrayList<ClouddiskContent> getSelectedItem() {
		return _selectedItems;
	}
	
	/**
	 * A null or empty list leaves the current selection as it is, so this can't clear it. It
	 * doesn't call notifyDataSetChanged, so checkboxes keep their old state until the next redraw.
	 */
	public void addSelectedItems(ArrayList<ClouddiskContent> items) {
		if(items != null && items.size() > 0) {
			_selectedItems.clear();
			_selectedItems.addAll(items);
		}
	}
	
	/**
	 * Rebuilds the selection from the items present now, skipping nulls and other types. Items
	 * added afterwards start unselected.
	 */
	public void selectAll() {
		if (_selectedItems != null) {
			_selectedItems.clear();
			for (int i = 0; i < getCount(); i++) {
				Object item = getItem(i);
				if(item != null && item instanceof ClouddiskContent)
					_selectedItems.add((ClouddiskContent)item);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(null == convertView) {
			convertView = MRRowView.createRowView(parent.getContext(), R.layout.weibouser_item);
		}
		
		ClouddiskContent weibouser = (ClouddiskContent)getItem(position);
		if (null == weibouser) {
			convertView = null;
			return convertView;
		}

		MRRowView rowview = (MRRowView)convertView;
		rowview.setRowName(weibouser.getName());
		rowview.hideRowDesc(true);
		
		if(Utility.stringIsEmpty(weibouser.getLogo())) {
			rowview.setRowIcon(weibouser.getLogoByType());
		} else {
			// The default icon shows first, and setImageView replaces it at once only when a
			// cached bitmap is found.
			rowview.setRowIcon(R.drawable.clouddisk_default);
			rowview.get_rowIcon().setTag(weibouser.getLogo());
			setImageView(rowview.get_rowIcon(), weibouser.getLogo());
		}
		// Rebuilt on every bind, so each notifyDataSetChanged brings the checkboxes in line with
		// _selectedItems.
		rowview.findViewById(R.id.RowCheckBox).setSelected(_selectedItems.contains(weibouser));
		
		Context context = parent.getContext();
		TypedArray a = context.obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
		// row background attribute of the MRRowView style
		int bg = a.getResourceId(6, 0);
		a.recycle();

		// A result of 0 means the style sets no background, so the row keeps the one it has.
		if (bg != 0)
			rowview.setBackgroundResource(bg);
		return convertView;
	}
	
	@Override
	public void recycle() {
		super.recycle();
	}
	
	@Override
	public void destory() {
		if(_selectedItems != null) {
			_selectedItems.clear();
			_selectedItems = null;
		}
		if(_imageMapping != null) {
			_imageMapping.clear();
			_imageMapping = null;
		}
		_listView = null;
		super.destory();
	}
	
	private Map<String, String> _imageMapping = new HashMap<String, String>();
	private ListView _listView = null;
	@Override
	public void setImageView(ImageView imgView, String imageFile) {
		if (_imageMapping == null)
			return;
		// A file saved earlier at the temp path is reused without downloading.
		if (!_imageMapping.containsKey(imageFile)) {
			String tempFile = Utility.getTempFullPath(imageFile);
			if (Utility.isFileExists(tempFile))
				_imageMapping.put(imageFile, tempFile);
		}
		if (!_imageMapping.containsKey(imageFile)) {
			// The null entry marks the request as started, so a later bind of the same logo takes
			// the else branch with a null path instead of starting another download.
			_imageMapping.put(imageFile, null);
			WebImageApi.downloadImage(imgView, imageFile, new WebImageApi.ImageCallback() {				
				@Override
				public void imageLoaded(ImageView imgView, byte[] data, String imageFile) {
					try {
						String filePath = Utility.getTempFullPath(imageFile);
						// Without a saved file the request marker goes, so a later bind asks again.
						if (Utility.saveFile(filePath, data))
							_imageMapping.put(imageFile, filePath);
						else
							_imageMapping.remove(imageFile);
						WeiboTimeLineUtility.setImageViewBitmap(data, imageFile, _listView);
					} catch (OutOfMemoryError e) {
						// Emptying the whole map means every logo is looked up or fetched again on
						// its next bind.
						_imageMapping.clear();
						System.gc();
					} catch (Exception e) {
						
					}
				}
			});
		} else {			
			String filePath = _imageMapping.get(imageFile);
			Bitmap bm = Utility.getBitmap(filePath);
			if (imgView != null && bm != null) {
				imgView.setImageBitmap(bm);
			}
		}
	}
	
}
