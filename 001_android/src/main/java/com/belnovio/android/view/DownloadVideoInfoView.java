/*
 * Builds a panel of actions for one download task. When attached to a window, it shows the task
 * name, sets the top area to a quarter of the screen height and fills a grid with action buttons
 * chosen from the task status. Each grid cell holds a string resource id that also serves as the
 * action key, so a tap passes that id to functionButtonClick. That method toggles, requeues,
 * plays, shares or deletes the task, then closes the enclosing MRActionView unless sharing opened
 * a new popup. Only the three-argument constructor supplies the task; the other constructors leave
 * the panel blank.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRRecycleAdapter;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MRIconButton;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/*DownloadVideoInfoView is a view widget showing the actions (pause/start, restart, play, share, delete) of a download task.
 * MRActionView use a view which created before to display.
 */

public class DownloadVideoInfoView extends LinearLayout {
	
	/**
	 * Set only by the three-argument constructor. While it is null, init builds nothing and button
	 * taps do nothing.
	 */
	private Downloading mDownloading = null;
	/**
	 * Popup that hosts this panel. It is closed after each action except share.
	 */
	private MRActionView mParentView = null;
	
	private DownloadVideoinfoGridAdapter mAdapter = null;
	
	public DownloadVideoInfoView(Context context) {		
		super(context);
		LayoutInflater.from(context).inflate(R.layout.downloadvideoinfoview_layout, this, true);
	}
	
	public DownloadVideoInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.downloadvideoinfoview_layout, this, true);
	}
	
	public DownloadVideoInfoView(Context context, Downloading downloading){
		super(context);
		mDownloading = downloading;
		LayoutInflater.from(context).inflate(R.layout.downloadvideoinfoview_layout, this, true);
	}
	
    public void setParentView(MRActionView parentView) {
        this.mParentView = parentView;
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!this.isInEditMode())
			initDownlaodVideoInfoView();
	}
	
	/**
	 * Each grid entry is a map with two keys: "title" holds a string id and "drawable" holds an
	 * icon id. A downloading task gets five buttons (pause, restart, play, share, delete). A
	 * downloaded task gets four, because the pause/start slot is skipped.
	 */
	public void initDownlaodVideoInfoView(){
		if (mDownloading != null) {
			TextView titleView = (TextView)findViewById(R.id.DownloadVideoInfoTitle);
			titleView.setText(mDownloading.name);
			
			RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.DownloadVideoInfo_topLayout);
			// On a display 1920 px tall, the top area is 1920/4 = 480 px high.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels/4);
			topLayout.setLayoutParams(params);
			
			GridView functionView = (GridView)findViewById(R.id.DownloadVideoInfoGridView);
			final ArrayList<ConcurrentHashMap<String, Integer>> maps = new ArrayList<ConcurrentHashMap<String, Integer>>();
			if(mDownloading.status != Downloading.DOWNLOADSTATUS.DOWNLOADED) {
				ConcurrentHashMap<String, Integer> pausemap = new ConcurrentHashMap<String, Integer>();
				// Any status other than DOWNLOADING or DOWNLOADED, such as paused, gets the start
				// label and icon.
				if(mDownloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
					pausemap.put("title", R.string.downloadvideoinfo_tab_pause_downloading);					
					pausemap.put("drawable", R.drawable.btn_download_pause);
				} else {
					pausemap.put("title", R.string.downloadvideoinfo_tab_start_downloading);
					pausemap.put("drawable", R.drawable.btn_download_startdownload);
				}
				maps.add(pausemap);
			}
			ConcurrentHashMap<String, Integer> restartmap = new ConcurrentHashMap<String, Integer>();
			restartmap.put("title", R.string.downloadvideoinfo_tab_restart_downloading);
			restartmap.put("drawable", R.drawable.btn_redownload);
			maps.add(restartmap);
			
			ConcurrentHashMap<String, Integer> playmap = new ConcurrentHashMap<String, Integer>();
			playmap.put("title", R.string.downloadvideoinfo_tab_play_downloading);
			playmap.put("drawable", R.drawable.btn_playdownload);
			maps.add(playmap);
			
			ConcurrentHashMap<String, Integer> sharemap = new ConcurrentHashMap<String, Integer>();
			sharemap.put("title", R.string.setting_share_title);
			sharemap.put("drawable", R.drawable.btn_share_large);
			maps.add(sharemap);			
			
			ConcurrentHashMap<String, Integer> deletemap = new ConcurrentHashMap<String, Integer>();
			deletemap.put("title", R.string.downloadvideoinfo_tab_delete_downloading);
			deletemap.put("drawable", R.drawable.btn_delete);
			maps.add(deletemap);
			
			mAdapter = new DownloadVideoinfoGridAdapter(maps);
			functionView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Clears the task reference, so if the view is attached again, init finds no task and builds
	 * no grid.
	 */
	@Override
	protected void onDetachedFromWindow() {
		mDownloading = null;
		mParentView = null;
		if(mAdapter != null){
			mAdapter.recycle();
			mAdapter = null;
		}
		super.onDetachedFromWindow();
	}
	
	private void functionButtonClick(int titleId){
		boolean needCloseMediaInfo = true;
		if(mDownloading != null)  {
			switch(titleId) {
			// Falls through on purpose: pause and start both call the same toggle for this task
			// id.
			case R.string.downloadvideoinfo_tab_pause_downloading:
				//ongoing downloading task
			case R.string.downloadvideoinfo_tab_start_downloading:
				//paused downloading task
				DownloadHelper.getInstance().toggleStatus(mDownloading.id);
				break;
			case R.string.downloadvideoinfo_tab_restart_downloading:
				// Deletes the old record first, then queues a new download with the same url, name
				// and referrer.
				Downloading.deleteById(mDownloading.id);
				DownloadHelper.getInstance().queue(mDownloading.url, mDownloading.name, mDownloading.referrer);
				break;
				
			case R.string.downloadvideoinfo_tab_play_downloading:
				// If the m3u8 file is missing, a toast shows the expected path. The popup is still
				// closed, because needCloseMediaInfo stays true.
				if (!Utility.isFileExists(Downloading.getM3u8FilePath(mDownloading.id))) {
					Toast.makeText(getContext(), Utility.getStringFromFormat(getContext().getString(R.string.prompt_file_not_exists), Downloading.getM3u8FilePath(mDownloading.id)), Toast.LENGTH_SHORT).show();
					break;
				}
				
				PlayItem playItem = new PlayItem(mDownloading);
				// Playback starts indirectly, through an observer event that carries a PlayItem
				// built from the task.
				ObserverManager.getInstance().notify("notify_playactivity_begin", null, playItem);
				break;
				
			case R.string.downloadvideoinfo_tab_delete_downloading:
				showDeleteOneDialog(mDownloading);
				break;
			
			case R.string.setting_share_title:
				
				String iconPath = Downloading.getSamplePath(mDownloading.id);
				ShareMethodChoiceView shareMethodChoiceView = new ShareMethodChoiceView(getContext(), mDownloading.name, iconPath, false);
				MRActionView popView = new MRActionView(getContext(), shareMethodChoiceView, MRActionView.MRActionViewStyle.Bottom);
				shareMethodChoiceView.setParentView(popView);
				popView.show();
				// The share popup opens on top of this one, so the parent popup stays open.
				needCloseMediaInfo = false;
				break;
			}
			if(mParentView != null && needCloseMediaInfo) {
				mParentView.dismiss();
				// Clearing the reference means a later tap cannot dismiss the popup a second time.
				mParentView = null;
			}
		}
	}
	
	/**
	 * The confirm handler captures its own downloading argument, so it still works after a detach
	 * has cleared mDownloading. Cancel does nothing beyond closing the dialog.
	 */
	public void showDeleteOneDialog(final Downloading downloading) { 
		Dialog dialog = new MyDialog(getContext()).setTitle(R.string.download_dialog_delete_title)
			.setMessage(R.string.download_dialog_deletesingle_des)
			.setPositiveButton(R.string.ok,new OnClickListener(){

				@Override
				public void onClick(View view) {
					DownloadHelper.getInstance().cancel(downloading.id);
				}
			})
			.setNegativeButton(R.string.cancel,new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
				}
			}).create(null);
		dialog.show();  
	}    
	
	/**
	 * Grid adapter over the list of title/drawable maps built in init. Its position in the list
	 * decides where each button appears.
	 */
	class DownloadVideoinfoGridAdapter extends MRRecycleAdapter {

		private ArrayList<ConcurrentHashMap<String, Integer>> mData = null;
		
		public DownloadVideoinfoGridAdapter(ArrayList<ConcurrentHashMap<String, Integer>> data) {
			mData = data;
		}

		@Override
		public int getCount() {
			int count = 0;
			if(mData != null){
				count = mData.size();
			}
			return count;

		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers needing the map read mData directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView as an MRIconButton when one is given. The click listener is
			// replaced on every bind, so a reused cell fires the action for its current title id.
			MRIconButton view;
	        if (convertView == null)
	        	view = new MRIconButton(parent.getContext());
	        else
	        	view = (MRIconButton) convertView;
	        // Update the contents of the view
	        ConcurrentHashMap<String, Integer> item = mData.get(position);	        
	        // Init puts both keys into every map, so unboxing these values cannot hit a null.
	        final int drawbaleId = item.get("drawable").intValue();
	        final int titleId = item.get("title").intValue();
            view.setIcon(drawbaleId);
            view.setName(titleId);
            view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					functionButtonClick(titleId);
				}
			});
            return view;
		}

		@Override
		public void recycle() {
			if(mData!=null){
				mData.clear();
				mData = null;
			}
		}
		
	}
	
}
