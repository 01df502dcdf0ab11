/*
 * Adapts a list of Downloading records to rows that show either finished files or active
 * downloads, depending on the flag passed to showData. Rows cache their views in a holder tag.
 * Edit mode, set with setIsEdit and setEditBar, swaps the enter arrow for a checkbox whose state
 * comes from the edit bar. Taps on the enter arrow report the row's record to the registered
 * DownloadListAdapterListener.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.Site;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.EllipsizingTextView;
import com.belnovio.android.view.widget.MRBottomEditBar;

import java.util.ArrayList;

/*
 * 下载列表容器
 */
public class DownloadListAdapter extends MRRecycleAdapter {
    private ArrayList<Downloading> _mData = null;
    private boolean _isDownloaded = false;
    private boolean _isEdit = false;
    private MRBottomEditBar _editBar = null;
    private DownloadListAdapterListener _listener = null;

    /**
     * The downloaded flag picks the layout only when a row is first inflated.
     */
    public void showData(ArrayList<Downloading> datas, boolean downloaded) {
        _mData = datas;
        _isDownloaded = downloaded;
        notifyDataSetChanged();
    }

    public ArrayList<Downloading> getData() {
        return _mData;
    }
    
    /**
     * Linear search that returns the first record with a matching id, as the list's own object. A
     * negative id, an empty list or no match gives null.
     */
    public Downloading getDownloadingById(int downloadId) {
        if (downloadId < 0 || getCount() == 0)
            return null;
        
        Downloading copy = null;
        for (Downloading item : _mData) {
            if (item != null && item.id == downloadId) {
                copy = item;
                break;
            }
        }
        
        return copy;
    }

    public void setIsEdit(boolean isEdit) {
        // No redraw happens here; rows reflect the new mode at their next getView.
        _isEdit = isEdit;
    }

    public void setEditBar(MRBottomEditBar editBar) {
        _editBar = editBar;
    }

    public void setDownloadListAdapterListener(
            DownloadListAdapterListener listener) {
        _listener = listener;
    }

    @Override
    public int getCount() {
        return _mData == null ? 0 : _mData.size();
    }

    @Override
    public Object getItem(int position) {
        return _mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Downloading data = _mData.get(position);
        // A null entry returns the recycled view unchanged.
        if (data == null)
            return convertView;
        ViewHolder tag = null;
        if (convertView == null) {
            int resId = _isDownloaded ? R.layout.video_file_layout
                    : R.layout.download_item_layout;
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    resId, null);
            tag = new ViewHolder();
            tag.VideoItemFileName = (TextView) convertView
                    .findViewById(R.id.RowName);
            tag.VideoItemFileSize = (TextView) convertView
                    .findViewById(R.id.RowDesc);
            tag.VideoItemExt = (TextView) convertView.findViewById(R.id.RowExt);
            tag.VideoItemDuration = (TextView) convertView
                    .findViewById(R.id.RowDuration);
            tag.VideoItemPosition = (TextView) convertView
                    .findViewById(R.id.RowText);
            tag.VideoSample = (ImageView) convertView
                    .findViewById(R.id.VideoSample);
            tag.VideoItemCheckBox = (ImageView) convertView
                    .findViewById(R.id.RowCheckBox);
            // The downloaded layout has no progress, state or speed views, so these stay null and
            // the status block below is skipped.
            if (_isDownloaded) {
                tag.Bar = null;
                tag.StateTextView = null;
                tag.SpeedTextView = null;
            } else {
                tag.Bar = (ProgressBar) convertView
                        .findViewById(R.id.downloadItem_progress);
                tag.StateTextView = (TextView) convertView
                        .findViewById(R.id.downloadItem_videoState);
                tag.SpeedTextView = (TextView) convertView
                        .findViewById(R.id.downloadItem_speed);
            }
            tag.VideoItemEnter = convertView.findViewById(R.id.RowNext);
            if (tag.VideoItemFileName instanceof EllipsizingTextView) {
                ((EllipsizingTextView) tag.VideoItemFileName).setMaxLines(2);
            }
            // Created once per holder, this listener reads the record from the clicked view's tag.
            // Because the tag is reset on every bind, a reused row reports its current record.
            tag.videoItemEnterOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (_listener != null && v != null)
                        _listener.setOnItemLongClickListener((Downloading) v
                                .getTag());
                }
            };
            TypedArray attr = parent.getContext().obtainStyledAttributes(null,
                    R.styleable.MRRowView, R.attr.rowViewStyle, 0);
            // Stays 0 when the style defines no resource, and the background is then left
            // unchanged.
            tag.backgroundResId = attr.getResourceId(6, 0);
            attr.recycle();
            convertView.setTag(tag);

        } else {
            tag = (ViewHolder) convertView.getTag();
        }

        // In edit mode the checkbox replaces the enter arrow.
        tag.VideoItemCheckBox.setVisibility(_isEdit ? View.VISIBLE : View.GONE);
        tag.VideoItemEnter.setVisibility(_isEdit ? View.GONE : View.VISIBLE);

        tag.VideoItemEnter.setTag(data);
        tag.VideoItemFileName.setText(data.name);
        tag.VideoItemFileSize.setText(Utility.getFileSizeString(data.size));
        if (tag.Bar != null) {
            tag.Bar.setProgress(data.progress);
        }
        if (tag.StateTextView != null && tag.SpeedTextView != null) {
            // Finished, failed, pending and stopped records show a fixed label. Any other status
            // shows the percentage, for example progress 42 gives "42%", and replaces the size
            // text with the speed string. The speed view is hidden in every branch.
            if (data.status == Downloading.DOWNLOADSTATUS.DOWNLOADED) {
                tag.StateTextView.setText(R.string.download_finish);
                tag.SpeedTextView.setVisibility(View.GONE);
            } else if (data.status == Downloading.DOWNLOADSTATUS.FAILED) {
                tag.StateTextView.setText(R.string.download_fail);
                tag.SpeedTextView.setVisibility(View.GONE);
            } else if (data.status == Downloading.DOWNLOADSTATUS.PENDING) {
                tag.StateTextView.setText(R.string.download_pending);
                tag.SpeedTextView.setVisibility(View.GONE);
            } else if (data.status == Downloading.DOWNLOADSTATUS.STOPPED) {
                tag.StateTextView.setText(R.string.download_stopped);
                tag.SpeedTextView.setVisibility(View.GONE);
            } else {
                tag.StateTextView.setText(String.format("%d%%", data.progress));
                tag.SpeedTextView.setVisibility(View.GONE);
                tag.VideoItemFileSize.setText(Utility
                        .getSpeedString(data.speed));
            }
        }
        Site site = Downloading.getDownloadSite(data);
        tag.VideoItemExt.setText(site == null ? "" : site.name);
        // The checkbox shows as selected only in edit mode with an edit bar; otherwise it is
        // cleared, so recycled rows carry no stale selection.
        if (_isEdit && _editBar != null)
            tag.VideoItemCheckBox.setSelected(_editBar.isItemSelected(data));
        else
            tag.VideoItemCheckBox.setSelected(false);

        String duration = "";
        // Durations and positions are in milliseconds and are converted to seconds for
        // getTimeString.
        duration = Utility.getTimeString(data.duration / 1000);
        // Positions from 0 to 999 ms show nothing. A position of -1, or less than 5000 ms
        // remaining on a video longer than 60000 ms, shows play_completed. For example, with a
        // duration of 120000 and a position of 117000, 3000 ms remain, so the row shows completed
        // followed by "/" and the duration. Otherwise the position itself is shown, and a "/" is
        // added before the duration.
        if (data.playPosition >= 0 && data.playPosition < 1000) {
            tag.VideoItemPosition.setText("");
        } else if (data.playPosition == -1
                || (data.duration > 60000 && data.duration
                        - data.playPosition < 5000)) {
            tag.VideoItemPosition.setText(parent.getContext().getString(
                    R.string.play_completed));
            duration = "/" + duration;
        } else {
            tag.VideoItemPosition.setText(Utility
                    .getTimeString(data.playPosition / 1000));
            duration = "/" + duration;
        }
        // The duration text appears only when the duration is positive.
        if (data.duration > 0) {
            tag.VideoItemDuration.setText(duration);
        } else {
            tag.VideoItemDuration.setText("");
        }

        String sample = data.getSamplePath();
        // The sample image is used only when its path is non-empty and the file exists; otherwise
        // the default cell background is shown.
        if (!Utility.stringIsEmpty(sample)
                && Utility.isFileExists(sample)) {
            tag.VideoSample.setImageURI(Uri.parse(sample));
        } else {
            tag.VideoSample.setImageResource(R.drawable.bg_videocell_default);
        }
        tag.VideoItemEnter.setOnClickListener(tag.videoItemEnterOnClickListener);
        if (tag.backgroundResId != 0)
            convertView.setBackgroundResource(tag.backgroundResId);
        return convertView;
    }

    private class ViewHolder {
        int backgroundResId = 0;
        ImageView VideoItemCheckBox = null;
        TextView VideoItemFileName = null;
        TextView VideoItemFileSize = null;
        TextView VideoItemDuration = null;
        TextView VideoItemPosition = null;
        TextView VideoItemExt = null;
        ImageView VideoSample = null;
        View VideoItemEnter = null;
        ProgressBar Bar = null;
        TextView StateTextView = null;
        TextView SpeedTextView = null;
        View.OnClickListener videoItemEnterOnClickListener = null;
    }

    /**
     * Receives the record whose enter arrow was tapped.
     */
    public interface DownloadListAdapterListener {
        public void setOnItemLongClickListener(Downloading download);
    }

    @Override
    public void recycle() {
        if (_mData != null) {
            _mData.clear();
            _mData = null;
        }
    }

}
