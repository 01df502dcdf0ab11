/*
 * A LinearLayout that lists either finished downloads or unfinished ones, depending on the status
 * given to the three-argument constructor. initDownloadListView posts to the view's Handler to
 * load the saved sort and filter settings. It then calls showData, which starts a background
 * thread. That thread picks items from the global download list by status, sorts them, optionally
 * filters them, and posts the result back to fileDataReady, which fills the adapter and edit bar.
 * While attached, the view listens on ObserverManager for status and play-position notifications
 * and patches matching adapter items in place; detaching unregisters it and nulls the adapter,
 * handler, delegate and edit bar, so later posts and notifications do nothing.
 */
package com.belnovio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.adapter.DownloadListAdapter;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.model.SortType;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.BounceListView;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MRBottomEditBar;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The adapter listener supplies setOnItemLongClickListener, MediaInfoView supplies
 * dismissMediaInfo, and MRObserver supplies notify.
 */
public class DownloadListView extends LinearLayout implements DownloadListAdapter.DownloadListAdapterListener, MediaInfoView.DismissMediaInfoListener,MRObserver { //listener for the long click event
	
	/**
	 * Host callbacks: the progress bar is shown when a load thread starts and closed when its data
	 * arrives, and setEditing(false) is sent when a load ends empty while editing.
	 */
	public interface DownloadListDelegate {
		public void showDownloadProgressBar();
		public void closeDownloadProgressBar();
		public void setEditing(boolean show);
	}
	
	
	/**
	 * Runs off the UI path and reads the sort and filter fields set by initDownloadListView. It
	 * hands its result back through the Handler so adapter and view work happen on the Handler's
	 * thread.
	 */
	class ShowDownloadListThread extends Thread {
		@Override
		public void run() {
			if(downloadlistHandler == null)
				return;
			ArrayList<Downloading> fileItems = getDownloadVideoList(getSortDialogType());
			final ArrayList<Downloading> downloads = filterDownloadVideoItems(fileItems);
			
			// Copied to a local because onDetachedFromWindow may null the field between the check
			// and the post.
			Handler handler = downloadlistHandler;
			if(handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						fileDataReady(downloads);
					}
				});

		}
	}
	/**
	 * Lets showData start at most one load at a time; it is checked with isAlive, not just for
	 * null.
	 */
	private ShowDownloadListThread _refreshFileThread = null; 
	private DownloadListDelegate _delegate = null;
	private DownloadListAdapter _adapter = null;
	private MRBottomEditBar mEditBar = null;
	private boolean mIsEdit = false;
	/**
	 * Stays true until the first fileDataReady; notify ignores status changes until then.
	 */
	private boolean mIsNeedInit = true;
	private boolean mSortAscending = true;
	private boolean mFilterSelected = false;
	/**
	 * None means "not chosen yet"; getDownloadVideoList replaces it with getDefaultSortType and
	 * forces ascending order.
	 */
	private SortType mSortType = SortType.None;

	/**
	 * DOWNLOADED selects the finished list; any other value, including null from the short
	 * constructors, selects the unfinished list.
	 */
	private Downloading.DOWNLOADSTATUS mDownloadStatus;

	/**
	 * Only the three-argument constructor creates it, and onDetachedFromWindow clears it. Code
	 * that posts treats null as "not usable".
	 */
	private Handler downloadlistHandler=null;
	/**
	 * Sets no status, delegate, edit bar or Handler, so initDownloadListView cannot be used on a
	 * view built this way.
	 */
	public DownloadListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.downloadlistview_layout, this,true);
	}


	public DownloadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.downloadlistview_layout, this,true);
	}

	public DownloadListView(Context context, Downloading.DOWNLOADSTATUS downloadStatus, DownloadListDelegate listener, MRBottomEditBar editBar) {
		super(context);
		mDownloadStatus = downloadStatus;
		_delegate = listener;
		mEditBar = editBar;
		// A Handler built with no arguments is bound to the looper of the thread running this
		// constructor; every posted load result and notification update runs there.
		downloadlistHandler = new Handler();
		LayoutInflater.from(context).inflate(R.layout.downloadlistview_layout, this,true);
		
	}
	
	/**
	 * Flips the mode rather than setting it, so two calls return to the starting state.
	 */
	public void setEditing()
	{
		
		mIsEdit = !mIsEdit;
		if(_adapter !=null)
		{
			_adapter.setIsEdit(mIsEdit);
			_adapter.notifyDataSetChanged();
		}
	
	}
	
	/**
	 * Relies on showEmpty having set the visibility; before the first load, the layout's own
	 * initial visibility decides the answer.
	 */
	public boolean isEmpty()
	{
		return findViewById(R.id.NoDownloadVideoLayout).getVisibility() == View.VISIBLE;

	}
	public void refreshDownloadListData()
	{
		if (_adapter != null)
		{
			_adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Null before attach and after detach, since the adapter exists only while attached.
	 */
	public ArrayList<Downloading> getCurrentData()
	{
		return _adapter == null ? null: _adapter.getData();
	}
	
	public boolean getIsEdit(){
		return mIsEdit;
	}
	
	public boolean getIsNeedInit(){
		return mIsNeedInit;
	}
	
	public void setmIsNeedInit(boolean isNeedInit)
	{
		mIsNeedInit = isNeedInit;

	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
    protected void onAttachedToWindow()  {
        super.onAttachedToWindow();
        // Skipped in the layout editor, where the adapter and its listeners are not wanted; a new
        // adapter is made on each attach.
        if(!this.isInEditMode()) {
        	_adapter = new DownloadListAdapter();
        	_adapter.setDownloadListAdapterListener(this);
        	_adapter.setEditBar(mEditBar);
        	BounceListView list = (BounceListView)findViewById(R.id.download_list);
        	list.setAdapter(_adapter);
        	attatchEventListener();
        }
        // Status updates only matter for the unfinished list; both lists track play position.
        if(mDownloadStatus != Downloading.DOWNLOADSTATUS.DOWNLOADED){
        	ObserverManager.getInstance().addObserver
    		(
    			"notify_downloadvideostatus_changed", this
    		);
		}
        ObserverManager.getInstance().addObserver
		(
			"notify_downloading_position_changed", this
		);
    }
	
	@Override
	protected void onDetachedFromWindow() {
		// Unregisters first so no new notify calls arrive while the fields below are cleared.
		ObserverManager.getInstance().removeObserver(this);
		// Only drops the reference; a running load thread keeps going. fileDataReady checks each
		// field for null, so a late result only changes which of the list and empty layout is
		// visible.
		_refreshFileThread = null;
		_delegate = null;
		if(_adapter != null){
			_adapter.recycle();
			_adapter = null;
		}
		mEditBar = null;
		downloadlistHandler = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Must be called after the three-argument constructor and before detach, because the Handler
	 * field is used without a null check. Settings arrive as an array holding the SortType and
	 * then a Boolean for ascending order.
	 */
	public void initDownloadListView(){
		downloadlistHandler.post(new Runnable() {
			@Override
			public void run() {
				Object[] objects = Setting.getSortSelected(getSortDialogType());
				mSortType = (SortType) objects[0];
				mSortAscending = (Boolean) objects[1];
				mFilterSelected = Setting.getFilterSelected(getSortDialogType());
				showData();
			}
		});
	}
	
	/**
	 * A call while a load is still running is dropped, so settings changed after that thread has
	 * read them wait for the next call.
	 */
	private void showData() {
		if(_refreshFileThread == null || !_refreshFileThread.isAlive()) {
			if(_delegate != null)
				_delegate.showDownloadProgressBar();
			_refreshFileThread = new ShowDownloadListThread();
			_refreshFileThread.start();
		}
	}

	/**
	 * Type 6 gives finished items and 7 gives unfinished ones, matching getSortDialogType. For
	 * example, with mSortType None the list is sorted by compareByName ascending, and mSortType is
	 * left as FileName. Descending order reverses the ascending sort through sortDescending.
	 */
	private ArrayList<Downloading> getDownloadVideoList(int type)
	{
		ArrayList<Downloading> fileItems = null;

		switch (type){
			case 6:
				fileItems = getDownloadFileList(Downloading.DOWNLOADSTATUS.DOWNLOADED);
				break;
			case 7:
				fileItems = getDownloadFileList(Downloading.DOWNLOADSTATUS.DOWNLOADING);
				break;
		}

		// Writes mSortType and mSortAscending from the load thread, so the getters may change
		// after a load starts.
		if(mSortType.equals(SortType.None)){
			mSortType = getDefaultSortType();
			mSortAscending = true;
		}

		switch(mSortType){
			case FileName:
				Collections.sort(fileItems, Downloading.compareByName);
				break;
			case Duration:
				Collections.sort(fileItems, Downloading.compareByDuration);
				break;
			case PlayDate:
				Collections.sort(fileItems, Downloading.compareByPlayTime);
				break;
			case SiteName:
				Collections.sort(fileItems, Downloading.compareBySiteName);
		}

		if(!mSortAscending)
			fileItems = Downloading.sortDescending(fileItems);
		
		return fileItems;
	}

	/**
	 * Runs on the Handler's thread. It can be called twice for one load: once with the early
	 * partial list from filterDownloadVideoItems and once with the full list. A null list is
	 * treated as empty.
	 */
	private synchronized void fileDataReady(ArrayList<Downloading> fileItems) {
		if(fileItems == null)
			fileItems = new ArrayList<Downloading>();
		if(_delegate != null)
			_delegate.closeDownloadProgressBar();
		
		// Clearing this flag allows notify to apply status updates to adapter items.
		mIsNeedInit = false;
		if((fileItems == null || fileItems.size() == 0 )) {
			showEmpty(true);
		}
		else {
			showEmpty(false);
			
		}
		if(mEditBar != null)
			mEditBar.setAllItems(fileItems);
		
		if(_adapter != null) {
			_adapter.setIsEdit(mIsEdit);
			_adapter.showData(fileItems, mDownloadStatus == Downloading.DOWNLOADSTATUS.DOWNLOADED);
		}
		
		// Leaving edit mode when nothing is left to select keeps the host's edit bar in step with
		// the empty list.
		if( _delegate != null && ( fileItems == null || fileItems.isEmpty() ) && mIsEdit) {
			_delegate.setEditing(false);
		}

	}

	/**
	 * With the filter on, only items with playPosition of zero or more are kept. Once the kept
	 * count reaches Setting.getDefaultListCount(), a snapshot is posted so the list appears early,
	 * and scanning continues. For example, with a count of 20 and 50 matches, 20 items are shown
	 * first, then the thread delivers all 50. With the filter off, the input list itself is
	 * returned.
	 */
	private ArrayList<Downloading> filterDownloadVideoItems(ArrayList<Downloading> fileItems) {
		ArrayList<Downloading> items = new ArrayList<Downloading>();
		boolean showListBeforeEnd = false;
		
		if(mFilterSelected) {
			for(int i = 0; i < fileItems.size(); i++) {
				if(fileItems.get(i).playPosition >= 0){
					items.add(fileItems.get(i));
					if(showListBeforeEnd)
						continue;
					if(items.size() >= Setting.getDefaultListCount()) {
						// A clone is needed because the items list keeps growing on this thread
						// after the post.
						final ArrayList<Downloading> list = (ArrayList<Downloading>) items.clone();
						Handler handler = downloadlistHandler;
						if(handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									fileDataReady(list);
								}
							});
						showListBeforeEnd = true;
					}
				}
			}
		}
		else {
			items = fileItems;
		}
		return items;
	}

	/**
	 * A DOWNLOADED request keeps only finished items; any other status keeps every item that is
	 * not finished, such as downloading or failed ones. Null entries are skipped, and a null
	 * source gives an empty list.
	 */
	private ArrayList<Downloading> getDownloadFileList(Downloading.DOWNLOADSTATUS status) {
		ArrayList<Downloading> downloadList = new ArrayList<Downloading>();
		ArrayList<Downloading> downloadings = Downloading.getDownloading();
		if (downloadings != null){
			for(Downloading downloading : downloadings){
				if (downloading != null){
					if(status == Downloading.DOWNLOADSTATUS.DOWNLOADED){
						if(downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADED)
							downloadList.add(downloading);
					}
					else{
						if(downloading.status != Downloading.DOWNLOADSTATUS.DOWNLOADED)
						downloadList.add(downloading);
					}
				}
			}
		}
		return downloadList;
	}
	
	private void attatchEventListener() {
		final BounceListView list = (BounceListView)findViewById(R.id.download_list);
		// In edit mode a tap toggles the row's checkbox and reports the new selection to the edit
		// bar. Otherwise a finished item plays, and an unfinished one opens the same action popup
		// as a long press.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Downloading video = (Downloading) parent.getItemAtPosition(position);
				if(video != null) {
					if(mIsEdit) {
						ImageView selectbox = (ImageView) view.findViewById(R.id.RowCheckBox);
						selectbox.setSelected(!selectbox.isSelected());
						mEditBar.setItemSelected(video, selectbox.isSelected());
					}
					else{
						if(video.status == Downloading.DOWNLOADSTATUS.DOWNLOADED){
							playDownloadVideo(video);
						}
						else
							setOnItemLongClickListener(video);
					}
				}
			}
		});
		// Works only outside edit mode. Returning true consumes the press so no tap follows.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mIsEdit == false) {
					ListAdapter adapter = list.getAdapter();
					Downloading video =  (Downloading)adapter.getItem(position);
					if(video != null) {
						setOnItemLongClickListener(video);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Each button map holds a string resource as its title and a drawable. The same title id is
	 * passed back to onClicked, which switches on it. Buttons come in a fixed order: pause or
	 * start (unfinished items only), restart, play (only if canPlay), share, delete, then open
	 * URL.
	 */
	@Override
	public void setOnItemLongClickListener(final Downloading videoItem){
		if(videoItem != null){
			MediaInfoView mediaInfoView = new MediaInfoView(getContext());
			mediaInfoView.setDismissMediaInfoListener(this);

			ArrayList<ConcurrentHashMap<String, Integer>> buttons = new ArrayList<ConcurrentHashMap<String, Integer>>();
			//暂停、开始
			if (videoItem.status != Downloading.DOWNLOADSTATUS.DOWNLOADED) {
				ConcurrentHashMap<String, Integer> button = new ConcurrentHashMap<String, Integer>();
				// A DOWNLOADING item offers pause; any other unfinished state offers start. Both
				// lead to toggleStatus.
				if (videoItem.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
					button.put("title", R.string.downloadvideoinfo_tab_pause_downloading);
					button.put("drawable", R.drawable.btn_download_pause);
				} else {
					button.put("title", R.string.downloadvideoinfo_tab_start_downloading);
					button.put("drawable", R.drawable.btn_download_startdownload);
				}
				buttons.add(button);
			}
			//重新下载
			ConcurrentHashMap<String, Integer> button = new ConcurrentHashMap<String, Integer>();
			button.put("title", R.string.downloadvideoinfo_tab_restart_downloading);
			button.put("drawable", R.drawable.btn_redownload);
			buttons.add(button);
			//播放
			if(videoItem.canPlay()){
				button = new ConcurrentHashMap<String, Integer>();
				button.put("title", R.string.downloadvideoinfo_tab_play_downloading);
				button.put("drawable", R.drawable.btn_playdownload);
				buttons.add(button);
			}
			//分享
			button = new ConcurrentHashMap<String, Integer>();
			button.put("title", R.string.setting_share_title);
			button.put("drawable", R.drawable.btn_share_large);
			buttons.add(button);
			//删除下载
			button = new ConcurrentHashMap<String, Integer>();
			button.put("title", R.string.downloadvideoinfo_tab_delete_downloading);
			button.put("drawable", R.drawable.btn_delete);
			buttons.add(button);
			//open URL
			button = new ConcurrentHashMap<String, Integer>();
			button.put("title", R.string.weibovideo_openurl);
			button.put("drawable", R.drawable.btn_web);
			buttons.add(button);

			// The duration is divided by 1000 before being formatted.
			mediaInfoView.initMediaInfoView(videoItem.name, videoItem.referrer, Utility.getTimeString(videoItem.duration/1000), Utility.getFileSizeString(videoItem.size), videoItem.mediaInfo, buttons, new MediaInfoView.onMediaInfoClickListener() {
				@Override
				public boolean onClicked(int button) {
					// The return value tells MediaInfoView whether to close. Share returns false
					// because it opens its own popup.
					boolean dismiss = true;
					switch (button){
						case R.string.downloadvideoinfo_tab_delete_downloading:
							showDeleteOneDialog(videoItem);
							break;
						case R.string.downloadvideoinfo_tab_restart_downloading:
							// The old record is removed before queueing, and the new download
							// reuses the old item's url, name, referrer, type and extension.
							Downloading.deleteById(videoItem.id);
							DownloadHelper.getInstance().queue(videoItem.url, videoItem.name, videoItem.referrer, videoItem.dlType, videoItem.ext);
							break;
						case R.string.downloadvideoinfo_tab_play_downloading:
							if(!Utility.isFileExists(videoItem.getM3u8FilePath())) {
								Toast.makeText(getContext(),Utility.getStringFromFormat(getContext().getString(R.string.prompt_file_not_exists), videoItem.getM3u8FilePath()),Toast.LENGTH_SHORT).show();
							}
							else {
								// From the popup only this single item is played, whereas a tap in
								// playDownloadVideo passes the whole adapter list.
								PlayItem playList = new PlayItem(videoItem);
								ObserverManager.getInstance().notify(
										"notify_playactivity_begin", null,
										playList);
							}
							break;
						case R.string.downloadvideoinfo_tab_pause_downloading:
						case R.string.downloadvideoinfo_tab_start_downloading:
							DownloadHelper.getInstance().toggleStatus(videoItem.id);
							break;
						case R.string.setting_share_title:
							String imageUrl = videoItem.getSamplePath();
							ShareMethodChoiceView shareMethodChoiceView = new ShareMethodChoiceView(getContext(), videoItem.name, videoItem.referrer, imageUrl, false);
							MRActionView ShareMethodPopView = new MRActionView(getContext(), shareMethodChoiceView, MRActionView.MRActionViewStyle.Bottom);
							shareMethodChoiceView.setParentView(ShareMethodPopView);
							ShareMethodPopView.show();
							dismiss = false;
							break;
						case R.string.weibovideo_openurl:
							Intent intent = new Intent(getContext(), BrowserActivity.class);
							intent.putExtra("url", videoItem.referrer);
							getContext().startActivity(intent);
							break;
						default:
					}
					return dismiss;
				}
			});
			// Kept in a field so that dismissMediaInfo can close it later.
			mPopView = new MRActionView(getContext(), mediaInfoView, 50, 50, 30, 30);
			mPopView.show();
		}
	}
	
	private MRActionView mPopView;
	/**
	 * Only the OK button acts, by cancelling the download by id.
	 */
	private void showDeleteOneDialog(final Downloading downloading) {
		Dialog dialog = new MyDialog(getContext())
							.setTitle(R.string.download_dialog_delete_title)
							.setMessage(R.string.download_dialog_deletesingle_des)
							.setPositiveButton(R.string.ok, new OnClickListener() {
								@Override
								public void onClick(View v) {
									DownloadHelper.getInstance().cancel(downloading.id);
								}
							})
							.setNegativeButton(R.string.cancel, new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).create(null);
			   dialog.show();
		
	}
	
	/**
	 * Both lists default to FileName. None is returned only for other types, which
	 * getSortDialogType never produces.
	 */
	public SortType getDefaultSortType(){
		SortType sortType;
		switch (getSortDialogType()){
			case 6:
				sortType = SortType.FileName;
				break;
			case 7:
				sortType = SortType.FileName;
				break;
			default:
				sortType = SortType.None;
		}
		return sortType;
	}
	
	/**
	 * The same 6 or 7 is used as the key for reading sort and filter settings from Setting.
	 */
	public int getSortDialogType(){
		return mDownloadStatus == Downloading.DOWNLOADSTATUS.DOWNLOADED ? 6 : 7;
	}
	
	public boolean getSortAscending(){
		return mSortAscending;
	}
	
	/**
	 * This setter and the ones below only store values. initDownloadListView overwrites them from
	 * Setting before the next load.
	 */
	public void setmSortAscending(boolean sortAscending)
	{
		mSortAscending = sortAscending;
	}
	public boolean getFilterSelected(){
		return mFilterSelected;
	}
	
	public void setmFilterSelected(boolean isFilterSelected){
		mFilterSelected = isFilterSelected;
	}
	
	public SortType getmSortType(){
		return mSortType;
	}
	
	public void setmSortType(SortType sortType){
		mSortType =  sortType;
	}

	/**
	 * If the file is missing, a toast shows its path. Otherwise the PlayList holds the adapter's
	 * current items plus the chosen one, or null items when the adapter is gone.
	 */
	private void playDownloadVideo(final Downloading downloading) {
		if(!Utility.isFileExists(downloading.getM3u8FilePath())) {
			Toast.makeText(getContext(),Utility.getStringFromFormat(getContext().getString(R.string.prompt_file_not_exists), downloading.getM3u8FilePath()),Toast.LENGTH_SHORT).show();
		}
		else {
			PlayList playList = new PlayList(_adapter == null ? null : _adapter.getData(), downloading);
			ObserverManager.getInstance().notify(
					"notify_playactivity_begin", null,
					playList);
		}
	}

	/**
	 * May be called on any thread, so the work is posted to the Handler, and the adapter is
	 * checked again inside the Runnable because detach can happen in between. Only items already
	 * in the adapter are patched; nothing is re-sorted or moved.
	 */
	@Override
	public void notify(String name, final Object sender, final Object data)
	{
		if(name.equals("notify_downloadvideostatus_changed"))
		{
			if(mDownloadStatus != Downloading.DOWNLOADSTATUS.DOWNLOADED && !mIsNeedInit && data != null && data instanceof HashMap && _adapter != null && downloadlistHandler != null)
			{
				downloadlistHandler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						if(_adapter != null){
							HashMap<String,Object> downloadStatusMap = (HashMap<String,Object>) data;
							// A missing id becomes -1 and is looked up like any other id. Only
							// state values 1, 2 and 3 change the status; any other value leaves it
							// as it was.
							int downloadingId = downloadStatusMap.containsKey("downloadingId") ? Utility.parseInt(downloadStatusMap.get("downloadingId")) : -1;
							Downloading downloading = _adapter.getDownloadingById(downloadingId);
							if(downloading != null){
								if(downloadStatusMap.containsKey("state")){
									int state = Utility.parseInt(downloadStatusMap.get("state"));
									if(state == 1)
										downloading.status = Downloading.DOWNLOADSTATUS.DOWNLOADED;
									else if(state == 2)
										downloading.status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
									else if(state == 3)
										downloading.status = Downloading.DOWNLOADSTATUS.FAILED;
								}
								
								if(downloadStatusMap.containsKey("progress")){
									downloading.progress = Utility.parseInt(downloadStatusMap.get("progress"));
								}
								
								if(downloadStatusMap.containsKey("duration")){
									downloading.duration = Utility.parseInt(downloadStatusMap.get("duration"));
								}
								
								if(downloadStatusMap.containsKey("fileSize")){
									downloading.size = Utility.parseLong(downloadStatusMap.get("fileSize"));
								}
								
								if(downloadStatusMap.containsKey("speed")){
									downloading.speed = Utility.parseInt(downloadStatusMap.get("speed"));
								}
								
								// An item marked finished here stays in the unfinished list until
								// the next load.
								_adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}
		else if(name.equals("notify_downloading_position_changed")){
			// The sender holds the download id as an Integer. The data is either a Downloading,
			// which gives both position and duration, or a bare Integer position.
			if(sender != null && data != null && _adapter != null && downloadlistHandler != null)
			{
				
				downloadlistHandler.post(new Runnable() {
					@Override
					public void run() {
						if(_adapter != null){
							int downloadingId = (Integer) sender;
							int playposition;
							int duration;
							if (data instanceof Downloading) {
								playposition = ((Downloading)data).playPosition;
								duration = ((Downloading)data).duration;
							} else {
								playposition = (Integer) data;
								duration = 0;
							}
							Downloading downloading = _adapter.getDownloadingById(downloadingId);
							if (downloading != null) {
								downloading.playPosition = playposition;
								// A bare position carries duration 0, so the stored duration is
								// replaced only when a positive value arrives.
								if (duration > 0) downloading.duration = duration;
								_adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			
		}
	}


	/**
	 * Same effect as refreshDownloadListData.
	 */
	public void notifyDataSetChanged() {
		if(_adapter != null)
			_adapter.notifyDataSetChanged();
	}

	/**
	 * Shows exactly one of the empty layout and the list; isEmpty reads the result.
	 */
	private void showEmpty(boolean isEmpty) {
		findViewById(R.id.NoDownloadVideoLayout).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		findViewById(R.id.download_list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}


	/**
	 * Called by MediaInfoView; clearing the field lets the next popup replace it.
	 */
	@Override
	public void dismissMediaInfo() {
		if(mPopView != null){
			mPopView.dismiss();
			mPopView = null;
		}
	}
	
}
