/*
 * Binds each FileItem to a list row showing name, size, extension, duration, playback progress and
 * a thumbnail. The row shows a checkbox in edit mode and an enter button otherwise. Child views,
 * the enter listener and the themed background are created once per inflated row and kept in a
 * holder on the row's tag. Later binds reuse them and reset every field. The enter button carries
 * its FileItem as tag, and a click hands that item to the adapter's listener. The thumbnail
 * depends on the category, on whether the item's sample file exists and on whether it is music.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.VideoCategory;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.EllipsizingTextView;

public class VideoListDefaultAdapter extends VideoListAdapter
{
	private class ViewHolder
	{
		int backgroundResId;
		ImageView VideoItemCheckBox = null;
		TextView VideoItemFileName = null;
		TextView VideoItemFileSize = null;
		TextView VideoItemDuration = null;
		TextView VideoItemPosition = null;
		TextView VideoItemExt = null;
		ImageView VideoSample = null;
		ImageView VideoItemEnter = null;
		View.OnClickListener videoItemEnterOnClickListener = null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A null item skips all binding and returns convertView unchanged, which is null if no
		// view was offered.
		FileItem video = _videoItems.get(position);
		if (video != null)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_file_layout, null);
				holder = new ViewHolder();
				holder.VideoItemFileName = (TextView) convertView.findViewById(R.id.RowName);
				holder.VideoItemFileSize = (TextView) convertView.findViewById(R.id.RowDesc);
				holder.VideoItemExt = (TextView) convertView.findViewById(R.id.RowExt);
				holder.VideoItemDuration = (TextView) convertView.findViewById(R.id.RowDuration);
				holder.VideoItemPosition = (TextView) convertView.findViewById(R.id.RowText);
				holder.VideoSample = (ImageView) convertView.findViewById(R.id.VideoSample);
				holder.VideoItemCheckBox = (ImageView) convertView.findViewById(R.id.RowCheckBox);
				holder.VideoItemEnter = (ImageView) convertView.findViewById(R.id.RowNext);
				if (holder.VideoItemFileName instanceof EllipsizingTextView)
				{
					((EllipsizingTextView) holder.VideoItemFileName).setMaxLines(2);
				}
				
				// One listener per row reads the item from the clicked view's tag, so it stays
				// correct after rebinding. It reads _listener at click time, so a listener set
				// later still gets the call.
				holder.videoItemEnterOnClickListener = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (_listener != null && v != null)
						{
							FileItem item = (FileItem)v.getTag();
							_listener.setOnItemLongClickListener(item);
						}
					}
				};
				int[] attrs = new int[]{R.attr.rowViewStyle};
		        TypedArray typedArray = parent.getContext().obtainStyledAttributes(null, R.styleable.MRRowView, attrs[0], 0);
		        // The background comes from the theme's rowViewStyle at index 6, or 0 when unset,
		        // and is looked up once per inflated row.
		        holder.backgroundResId = typedArray.getResourceId(6, 0);
		        typedArray.recycle();
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// The checkbox and the enter button are never visible together.
			holder.VideoItemCheckBox.setVisibility(_isEdit ? View.VISIBLE : View.GONE);
			holder.VideoItemEnter.setVisibility(_isEdit ? View.GONE : View.VISIBLE);
			// The tag is rebound on each bind so the shared click listener reports the item now
			// shown.
			holder.VideoItemEnter.setTag(video);
			
			holder.VideoItemFileName.setText(video.getFileName());
			// With saved progress the duration gets a "/" prefix to follow the progress text. A
			// zero duration clears the field so a recycled row shows no stale value.
			if (video.Duration > 0)
			{
				holder.VideoItemDuration.setText((video.PlayPosition == 0) ? video.getDuration() : "/" + video.getDuration());
			}
			else
				holder.VideoItemDuration.setText("");
			holder.VideoItemFileSize.setText(video.getSize());
			holder.VideoItemExt.setText(video.getExt());
			// Selection comes from the edit bar only in edit mode; otherwise the checkbox is
			// cleared.
			if (_isEdit && _editBar != null)
				holder.VideoItemCheckBox.setSelected(_editBar.isItemSelected(video));
			else
				holder.VideoItemCheckBox.setSelected(false);
			String playPosition = "";
			// A negative PlayPosition marks playback as completed, a positive one is divided by
			// 1000 before formatting, and 0 shows nothing.
			if (video.PlayPosition < 0)
				playPosition = parent.getContext().getString(R.string.play_completed);
			else if (video.PlayPosition > 0)
				playPosition = Utility.getTimeString(video.PlayPosition / 1000);
			holder.VideoItemPosition.setText(playPosition);
			// Made visible first because the audio branch may have hidden it on a recycled row.
			holder.VideoSample.setVisibility(View.VISIBLE);
			// In the all-audio category no thumbnail is shown.
			if (_videoCategory == VideoCategory.AllAudio.ordinal())
			{
				holder.VideoSample.setVisibility(View.GONE);
			}
			else if (!Utility.stringIsEmpty(video.Sample) && Utility.isFileExists(video.Sample))
			{				
				holder.VideoSample.setImageURI(Uri.parse(video.Sample));
			}
			else if (_videoCategory != VideoCategory.AllVideo.ordinal())
			{
				if (video.isMusic())
					holder.VideoSample.setImageResource(R.drawable.bg_musiccell_default);
				else
					holder.VideoSample.setImageResource(R.drawable.bg_videocell_default);
			}
			else
			{
				holder.VideoSample.setImageResource(R.drawable.bg_videocell_default);
			}
			holder.VideoItemEnter.setOnClickListener(holder.videoItemEnterOnClickListener);
			// A zero id leaves the background from the layout or a previous bind.
			if(holder.backgroundResId!=0){
				convertView.setBackgroundResource(holder.backgroundResId);
			}
		}
		return convertView;
	}
}
