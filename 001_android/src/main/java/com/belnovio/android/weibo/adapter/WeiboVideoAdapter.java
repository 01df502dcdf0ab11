/*
 * Shows a numbered list of videos, and each row reports either its download state or the state of
 * resolving its video URL. updateVideoUrl applies a URL-resolution result to the matching item,
 * then posts a refresh through Utility.runInUIThread. getView prefers an attached Downloading
 * record and shows status, progress, play position and duration. When no record is attached, it
 * shows only the WeiboVideoStatus. getDownloadingById finds an item's download record by its id.
 */
package com.belnovio.android.weibo.adapter;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.util.Utility;
import com.belnovio.android.weibo.WeiboVideo;

public class WeiboVideoAdapter extends MRBaseAdapter{
    /**
     * Matches page URLs case-insensitively and updates only the first match. An empty videoUrl
     * marks the item Failed, and a title is replaced only when the new one is non-empty.
     */
    public void updateVideoUrl(String pageUrl, String title, String videoUrl){
        for (int i = 0; i < this.getCount(); i++) {
            WeiboVideo weiboVideo = (WeiboVideo)this.getItem(i);
            if(weiboVideo != null && weiboVideo.getPageUrl().equalsIgnoreCase(pageUrl)){
                if(!Utility.stringIsEmpty(videoUrl)){
                    weiboVideo.setVideoUrl(videoUrl);
                } else {
                    weiboVideo.setStatus(WeiboVideo.WeiboVideoStatus.Failed);
                }
                if(!Utility.stringIsEmpty(title))
                    weiboVideo.setTitle(title);
                break;
            }
        }
        // The refresh is posted even when no item matched.
        Utility.runInUIThread(new Runnable() {
            @Override
            public void run() {
                WeiboVideoAdapter.this.notifyDataSetChanged();
            }
        });
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.weibovideolist_item, null);
        }
        WeiboVideo weiboVideo = (WeiboVideo) this.getItem(position);
        if(null == weiboVideo){
            // A missing item falls back to the base adapter's view instead of this layout.
            return super.getView(position, convertView, parent);
        }else{
            TextView numView = (TextView)convertView.findViewById(R.id.WeiboVideoNumberTextView);
            TextView titleView = (TextView)convertView.findViewById(R.id.RowName);
            TextView statusView = (TextView)convertView.findViewById(R.id.RowDesc);
            TextView progressView = (TextView)convertView.findViewById(R.id.RowExt);
            TextView durationView = (TextView)convertView.findViewById(R.id.RowDuration);
            TextView positionView = (TextView)convertView.findViewById(R.id.RowText);
            // Numbers rows from 1, padded to two digits: position 0 gives "01" and position 11
            // gives "12"; position 99 and above gives three digits.
            String str = String.valueOf(position + 1);
            if(str.length() == 1)
                str = "0"+str;
            numView.setText(str);
            titleView.setText(weiboVideo.getTitle());
            // A download record takes precedence over the URL-resolution status.
            if(weiboVideo.getDownloading() != null){
                Downloading downloading = weiboVideo.getDownloading();
                if(downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED){
                    statusView.setText(R.string.download_finish);
                }else if(downloading.status == Downloading.DOWNLOADSTATUS.FAILED) {
                    statusView.setText(R.string.download_fail);
                }else if(downloading.status == Downloading.DOWNLOADSTATUS.PENDING){
                    statusView.setText(R.string.download_pending);
                }else if(downloading.status == Downloading.DOWNLOADSTATUS.STOPPED){
                    statusView.setText(R.string.download_stopped);
                }else {
                    // Any status not listed above is shown as downloading.
                    statusView.setText(R.string.download_downloading);
                }
                // Progress is shown as a percentage, for example 42 becomes "42%", and is blank
                // once the download is finished.
                if(downloading.status != Downloading.DOWNLOADSTATUS.DOWNLOADED )
                    progressView.setText(String.format("%d%%",downloading.progress));
                else 
                    progressView.setText("");
                // Duration and play position are in milliseconds and are divided by 1000 before
                // formatting.
                String playDuration = Utility.getTimeString(downloading.duration/1000);
                // Under one second of play counts as not started, so the position is blank and the
                // duration has no slash. A position of -1, or the last 5 seconds of a video longer
                // than a minute, counts as completed: 117000 of 120000 leaves 3000, so it is
                // completed. 48000 of 50000 is not over a minute, so it shows the position.
                if(downloading.playPosition>=0 && downloading.playPosition<1000)
                    positionView.setText("");
                else if(downloading.playPosition==-1 || (downloading.duration>60000 && downloading.duration-downloading.playPosition<5000)){
                    positionView.setText(parent.getContext().getString(R.string.play_completed));
                    playDuration = "/"+playDuration;
                }else{
                    positionView.setText(Utility.getTimeString(downloading.playPosition/1000));
                    playDuration = "/"+playDuration;
                }
                durationView.setText(playDuration);
            }else {
                // With no download record, only the resolution status is shown, and the other
                // fields are cleared because views are reused.
                if(weiboVideo.getStatus()==WeiboVideo.WeiboVideoStatus.Parsing){
                    statusView.setText(R.string.weibovideourlstatus_getting);
                }else if(weiboVideo.getStatus()==WeiboVideo.WeiboVideoStatus.Failed){
                    statusView.setText(R.string.weibovideourlstatus_failed);
                }else if(weiboVideo.getStatus()==WeiboVideo.WeiboVideoStatus.Ready){
                	statusView.setText(R.string.weibovideourlstatus_success);
                }
                else {
                    statusView.setText("");
                }
                progressView.setText("");
                durationView.setText("");
                positionView.setText("");
            }
            
            TypedArray a = parent.getContext().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
	        int backgroundResId = a.getResourceId(6, 0);
	        a.recycle();
	        if (0 != backgroundResId) {
	        	convertView.setBackgroundResource(backgroundResId);
	        }
        }
        return convertView;
    }
    
    /**
     * Does a linear scan and returns the first item whose download id matches, or null if none
     * matches; every item is cast to WeiboVideo.
     */
    public Downloading getDownloadingById(int id){
        for (int i = 0; i < this.getCount(); i++) {
            Object obj = this.getItem(i);
            WeiboVideo weiboVideo = (WeiboVideo) obj;
            if(null != weiboVideo && weiboVideo.getDownloading() != null && weiboVideo.getDownloading().id == id){
                return weiboVideo.getDownloading();
            }
        }
        return null;
    }
    
}
