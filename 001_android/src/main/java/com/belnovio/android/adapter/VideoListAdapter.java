/*
 * Holds the state shared by the video list adapters: the FileItem list, whether edit mode is on
 * and the edit bar consulted for selection. It also holds a listener for row actions and a
 * category ordinal that decides which placeholder images appear. Subclasses supply the row views;
 * this base returns null from getView. The setters only store values and do not refresh the list,
 * so a caller must trigger that itself.
 */
package com.belnovio.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.model.FileItem;
import com.belnovio.android.view.widget.MRBottomEditBar;

import java.util.ArrayList;

public class VideoListAdapter extends MRRecycleAdapter
{
	protected ArrayList<FileItem> _videoItems = null;
	protected boolean _isEdit = false;
	protected MRBottomEditBar _editBar = null;
	protected VideoListAdapterListener _listener = null;
	protected int _videoCategory = 0;
	public void setData(ArrayList<FileItem> videos)
	{
		_videoItems = videos;
	}
	public void setvideoCategory(int videoCategory)
	{
		_videoCategory = videoCategory;
	}
	public void setIsEdit(boolean edit)
	{
		_isEdit = edit;
	}
	public void setEditBar(MRBottomEditBar editBar)
	{
		_editBar = editBar;
	}
	public void setVideoListAdapterListener(VideoListAdapterListener listener)
	{
		_listener = listener;	
	}
	/**
	 * Subclasses call this from a row's enter button click, passing the FileItem tagged on that
	 * button.
	 */
	public interface VideoListAdapterListener
	{
		void setOnItemLongClickListener(FileItem item);
	}
	@Override
	public int getCount()
	{
		int size = 0;
		if (_videoItems != null)
			size = _videoItems.size();
		return size;
	}
	@Override
	public Object getItem(int position)
	{
		// With no data this returns the position itself as a boxed Integer rather than an item.
		return (_videoItems != null ? _videoItems.get(position) : position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}
	@Override
	public void recycle()
	{
		// Clears the very list given to setData, then drops the edit bar and listener so the
		// adapter holds no outside references.
		if (_videoItems != null)
		{
			_videoItems.clear();
			_videoItems = null;
		}
		_editBar = null;
		_listener = null;
	}
}
