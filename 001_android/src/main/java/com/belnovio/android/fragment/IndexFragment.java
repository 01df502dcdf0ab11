/*
 * Shows the local-media home screen: video and audio totals, a recent entry, and one row per
 * stored video folder, with an edit mode for removing folders. onActivityCreated either posts
 * MSG_SDCARDOK at once or starts CheckSDCardTask, which polls storage and posts it later. Handling
 * that message registers the change observer and calls initView, and startGetData then loads
 * counts and folders on a worker thread. The worker posts MSG_SHOWCOUNT and MSG_SHOWDATA back
 * through MainHandler, and handleMessage labels the buttons and builds rows with showData. The
 * _editing flag is shared by row building, the top-bar button, back and menu handling, and the
 * bottom edit bar, whose delete callback lands in onDelete.
 */
package com.belnovio.android.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.activity.FileListActivity;
import com.belnovio.android.activity.FolderListActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.VideoListActivity;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.VideoCategory;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.view.widget.MRBottomEditBar;
import com.belnovio.android.view.widget.MRIconButton;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.Collections;

public class IndexFragment extends MRBaseFragment implements MRBottomEditBar.MRBottomEditBarDelegate, MRTopBar.OnSubMenuListener, MRObserver{

	/**
	 * Codes for messages posted to MainHandler and dispatched in handleMessage: folder list ready,
	 * storage available, offer a storage search, and media counts ready.
	 */
	private static final int MSG_SHOWDATA = 80001;
	private static final int MSG_SDCARDOK = 80002;
	private static final int MSG_SEARCHVIDEO = 80003;
	private static final int MSG_SHOWCOUNT = 80004;
	
	/**
	 * Worker that loads counts and folders; startGetData checks isAlive on it, so it starts a new
	 * load only when no earlier one is still running.
	 */
	private Thread _refreshFileThread = null;
	
	private LinearLayout _folderContainer = null;
	
	private MRIconButton _iconButtonLocalVideo;
	private MRIconButton _iconButtonLocalAudio;
	private MRIconButton _iconButtonLocalRecent;
	
	/**
	 * True while the folder rows are in selection mode; rows built, the right top-bar button, back
	 * and menu handling all read it.
	 */
	private boolean _editing;
	private MRBottomEditBar _editBar = null;
	
	/**
	 * Polling thread, created only when storage is unavailable at creation; onDestroyView
	 * interrupts it and sets this to null, and the loop in CheckSDCardTask stops once it sees
	 * null.
	 */
	private Thread _checkSDCard = null;
	
	private MRRowView _rowAdd;
	
	/**
	 * Row backgrounds for the first, middle, last and only row, read from the row view style; a
	 * value of 0 means showData leaves that row's background alone.
	 */
	private int _topBgResId;
	private int _midBgResId;
	private int _bottomBgResId;
	private int _singleBgResId;

    @Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		initTopBar();
		_folderContainer = (LinearLayout) findViewById(R.id.FolderContainer);
		_iconButtonLocalVideo = (MRIconButton) findViewById(R.id.IconButtonLocalVideo);
		_iconButtonLocalAudio = (MRIconButton) findViewById(R.id.IconButtonLocalAudio);
		_iconButtonLocalRecent = (MRIconButton) findViewById(R.id.IconButtonLocalRecent);
		_editBar = (MRBottomEditBar) findViewById(R.id.BottomEditBar);
		// Relabels the edit bar's delete action as remove; its callbacks onDelete, onSelectAll and
		// onDone come back to this fragment through the delegate.
		_editBar.setDeleteText(R.string.edit_remove);
		_editBar.setDeleteIcon(R.drawable.icon_clear);
		_editBar.delegate = this;

		_rowAdd = (MRRowView) findViewById(R.id.RowAddFolder);
		_rowAdd.hideRightView();
		
		addEventListener();

		// Without storage the placeholder replaces the list and the right top-bar button is
		// disabled, so editing and the submenu can't start until CheckSDCardTask reports success;
		// with storage, MSG_SDCARDOK takes the same path the poll would.
		if(!Setting.isSDCardOK()){
			findViewById(R.id.NoSDCardLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.IndexScrollView).setVisibility(View.GONE);
			this.getCustomTopBar().enabledRightView(false);
			_checkSDCard = new Thread(new CheckSDCardTask());
			_checkSDCard.start();
		}else{
			if(MainHandler!=null){
				MainHandler.sendEmptyMessage(MSG_SDCARDOK);
			}
		}
		
		// Indices 2 to 5 refer to entries of the MRRowView styleable array; a missing entry yields
		// 0, and the array is recycled once the four ids are copied out.
		TypedArray styledAttributes = getActivity().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle,0);
		_topBgResId = styledAttributes.getResourceId(2, 0);
		_midBgResId = styledAttributes.getResourceId(3, 0);
		_bottomBgResId = styledAttributes.getResourceId(4, 0);
		_singleBgResId = styledAttributes.getResourceId(5, 0);
		styledAttributes.recycle();
	}

	/**
	 * Removes the observer and stops polling before the base teardown, so change notifications and
	 * storage checks stop reaching this fragment once its view is gone.
	 */
	public void onDestroyView(){
		ObserverManager.getInstance().removeObserver(this);
		if(_checkSDCard!=null){
			_checkSDCard.interrupt();
			_checkSDCard = null;
		}
		super.onDestroyView();
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
    	View view = inflater.inflate(R.layout.indexfragment, container,false);
    	return view;
    }
    
	/**
	 * Nothing is handled once MainHandler is null. For MSG_SHOWDATA, an empty or null folder list
	 * on first use schedules the search offer 1000 ms later; the first-use flag is then set to
	 * false in every case, so later loads no longer schedule it.
	 */
	public void handleMessage(Message msg) {
		if(MainHandler==null)
			return ;
		if(msg.what==MSG_SHOWDATA){
			@SuppressWarnings("unchecked")
			ArrayList<FileItem> videos = (ArrayList<FileItem>) msg.obj;
			showData(videos);	
			
			closeProgressBar();
			if( (videos == null || videos.size() == 0 )
				&& Setting.getConfigBoolean("config_fristTimeUse", true)) 
			{
				MainHandler.sendEmptyMessageDelayed(MSG_SEARCHVIDEO, 1000);
			}
			Setting.setConfig("config_fristTimeUse", String.valueOf(false));
		}if(msg.what==MSG_SDCARDOK){
			ObserverManager.getInstance().addObserver("notify_localvideolist_changed", this);
			initView(!((MReliPlayerActivity)getActivity()).isStartLayoutVisible());
		}else if(msg.what == MSG_SEARCHVIDEO){
			showSearchDialog();
		}else if(msg.what==MSG_SHOWCOUNT){
			_iconButtonLocalVideo.setName(String.format(getString(R.string.local_video_title), msg.arg1));
			_iconButtonLocalAudio.setName(String.format(getString(R.string.local_music_title), msg.arg2));
		}
	}
	
	@Override
	public boolean onBackPressed() {
        boolean back = true;
		if(_editing){
			setEditing(!_editing);
			back = true;
		}else
			back = false;
		return back;
	}
	@Override
	public boolean onMenuOpened() {
		if(_editing){
			setEditing(!_editing);
		}else{
			MRTopBar topBar = this.getCustomTopBar();
			if(topBar != null && topBar.getRightView() != null){
				topBar.getRightView().performClick();
			}
		}
		return false;
	}
	
	public void initTopBar(){
		this.setCustomTopBar(R.layout.topbarview_default);
    	this.setTitle(this.getString(R.string.local_title));
		this.getCustomTopBar().showLeftView(false);
		this.getCustomTopBar().setOnSubMenuListener(this);
		showRightView();
	}
	/**
	 * Builds the right top-bar button for the current mode: in edit mode a tap leaves it,
	 * otherwise a tap opens a three-item submenu whose title ids are the cases in
	 * onSubMenuItemSelected. It must run again on each mode change, as setEditing does.
	 */
	private void showRightView(){
		int resId = _editing?R.layout.topbarview_done:R.layout.topbarview_more;
		View.OnClickListener onRightBtnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_editing){
					setEditing(!_editing);
				}else{
					if(getCustomTopBar()!=null){
						// icons and titleIds are parallel arrays: entry i of one pairs with entry
						// i of the other.
						int[] icons =  new int[]{
								R.drawable.icon_edit,
								R.drawable.icon_addfold_hl,
								R.drawable.icon_openvideo
						};
						int[] titleIds =  new int[]{
								R.string.submenu_edit,
								R.string.submenu_addfolder,
								R.string.submenu_openvideo
						};
						getCustomTopBar().showSubMenuItems(icons, titleIds);
					}
				}
			}
		};
		this.getCustomTopBar().changeRightBtnLayout(LayoutInflater.from(this.getActivity()),resId, onRightBtnClick);
	}
	
	
	/**
	 * One listener serves the three icon buttons, passing a VideoCategory ordinal under
	 * "category", so the value depends on the enum's declaration order. A view matching none of
	 * the ids still logs an event with an empty label.
	 */
	public void addEventListener(){
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if(getActivity()!=null){
					String eventStr = "";
					if(v.getId() == R.id.IconButtonLocalVideo){
						Intent listIntent = new Intent(getActivity(), VideoListActivity.class);
						Bundle data = new Bundle();
						data.putInt("category", VideoCategory.AllVideo.ordinal());
						listIntent.putExtras(data);
						IndexFragment.this.startActivity(listIntent);
						eventStr = "AllVideo";
					}else if(v.getId() == R.id.IconButtonLocalAudio){
						Intent listIntent = new Intent(getActivity(), VideoListActivity.class);
						Bundle data = new Bundle();
						data.putInt("category", VideoCategory.AllAudio.ordinal());
						listIntent.putExtras(data);
						IndexFragment.this.startActivity(listIntent);
						eventStr = "AllMusic";
					}else if(v.getId() == R.id.IconButtonLocalRecent){
						Intent listIntent = new Intent(getActivity(), VideoListActivity.class);
						Bundle data = new Bundle();
						data.putInt("category", VideoCategory.Recently.ordinal());
						listIntent.putExtras(data);
						IndexFragment.this.startActivity(listIntent);
						eventStr = "RecentVideo";
					}
					AnalyticsHelper.onEvent(getActivity(), "RowClicked", eventStr);
				}
			}
		};
		_iconButtonLocalVideo.setOnClickListener(listener);
		_iconButtonLocalAudio.setOnClickListener(listener);
		_iconButtonLocalRecent.setOnClickListener(listener);
		_rowAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Routes through the submenu handler, so this row opens the same screen and logs
				// the same event as the submenu item.
				onSubMenuItemSelected(R.string.submenu_addfolder);
			}
		});
	}
	
	/**
	 * Does nothing when the fragment has no view; called for storage becoming ready, change
	 * notifications and deletions alike.
	 */
	public void initView(boolean showProgressBar){
		if(this.getView()!=null){
			findViewById(R.id.NoSDCardLayout).setVisibility(View.GONE);
			findViewById(R.id.IndexScrollView).setVisibility(View.VISIBLE);
			this.getCustomTopBar().enabledRightView(true);
			startGetData(showProgressBar);
		}
	}
	
	
	public void refreshRecent(){
	}
	 
	/**
	 * On OK, scans external storage on a new thread, keeps the non-null paths and opens
	 * FolderListActivity with them under "video_paths"; cancel only closes the dialog.
	 */
	private void showSearchDialog(){
		new MyDialog(getActivity())
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.no_video_recording)
			.setMessage(R.string.search_video)
			.setPositiveButton(R.string.ok,  new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					AnalyticsHelper.onEvent(getActivity(), "Others", "AutoSearchVideo");
					showProgressBar();
					
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							ArrayList<String> paths = new ArrayList<String>();
							ArrayList<FileItem> files = FileItem.getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath(),0,true);
							for(int i = 0; i < files.size(); i++)
							{
								if(files.get(i) != null)
								{
									paths.add(files.get(i).FilePath);	
								}
							}
							
							
							//open list
							Bundle folderData = new Bundle();
							folderData.putStringArrayList("paths", paths);
							// Uses the static current host instance; when there is none the list
							// isn't opened, an exception from startActivity is ignored, and the
							// progress bar closes in every case.
							MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
							if(activity != null)
							{
								Intent listIntent = new Intent(activity, FolderListActivity.class);    
								listIntent.putExtra("InstanceKey", activity.getInstanceKey());
								listIntent.putExtra("video_paths", folderData);
								try{
									activity.startActivity(listIntent);
								}catch(Exception e){
								}
							}
							closeProgressBar();
						}
					});
					thread.start();
				}
			}).setNegativeButton(R.string.back,  new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {

				}
			})
			.create(null).show();
	}
	
	
	/**
	 * A request while the previous load is alive is dropped, not queued. The worker posts counts
	 * first, then queries and sorts folders by name; if MainHandler is null by then, the folder
	 * query is skipped entirely.
	 */
	private void startGetData(boolean showProgressBar) {
		if(_refreshFileThread == null || !_refreshFileThread.isAlive()){
			if(showProgressBar) this.showProgressBar();
			_refreshFileThread = new Thread(new Runnable() {
				public void run() {
					int[] counts = VideoData.getAllVideoFilesCount();
					
					Message msg = new Message();
					msg.what = MSG_SHOWCOUNT;
					msg.arg1 = counts[0];
					msg.arg2 = counts[1];
					if(MainHandler!=null){
						MainHandler.sendMessage(msg);
						ArrayList<FileItem> videos = VideoData.getVideoFolder();
						Collections.sort(videos, FileItem.compareByName);
						
						msg = new Message();
						msg.what = MSG_SHOWDATA;
						msg.obj = videos;
						if(MainHandler != null){	//running on a worker thread, MainHandler may have become null meanwhile
							MainHandler.sendMessage(msg);
						}
					}
				}
			});
			_refreshFileThread.start();
		}
	}
	
	/**
	 * Rebuilds every row and hands the full list to the edit bar. Backgrounds by position: with 3
	 * folders rows get top, middle, bottom; with 1 folder it gets single. A null list leaves the
	 * container empty.
	 */
	private void showData(ArrayList<FileItem> videos) {
		int i = 0;
		_editBar.setAllItems(videos);
		
		_folderContainer.removeAllViews();
		if(videos != null)
		{
			for(i = 0; i < videos.size(); i++)
			{
				MRRowView rowView = createFolderRowView(videos.get(i));
				int bgResId = 0;
				if(videos.size()==1){
					bgResId = _singleBgResId;
				}else{
					if(i==0){
						bgResId = _topBgResId;
					}else if(i==videos.size()-1){
						bgResId = _bottomBgResId;
					}else{
						bgResId = _midBgResId;
					}
				}
				if(bgResId!=0)
					rowView.setBackgroundResource(bgResId);
				
				_folderContainer.addView(rowView);
			}
		}
	}

	

	/**
	 * Each row shows folder name, converted folder path and file count. When built during edit
	 * mode, the checkbox shows and takes its selection from the edit bar, so a reload keeps
	 * earlier picks.
	 */
	private MRRowView createFolderRowView(final FileItem file) { 
		MRRowView rowView = MRRowView.createRowView(getActivity(), R.layout.folder_row);
		
		ImageView checkbox = (ImageView) rowView.findViewById(R.id.RowCheckBox);
		if(checkbox!=null){
			checkbox.setVisibility(_editing? View.VISIBLE : View.GONE);
			if(_editing && _editBar!=null){
				checkbox.setSelected(_editBar.isItemSelected(file));
			}
		}
		
		rowView.get_rowIcon().setVisibility(_editing?View.GONE:View.VISIBLE);
		rowView.setRowName(file.getFileName());
		rowView.setRowDesc(MRUtility.getCovertPath(file.getFolderPath()));
		rowView.setRowText(String.valueOf(file.FileCount));
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(_editing){
					ImageView checkbox = (ImageView) v.findViewById(R.id.RowCheckBox);
					// The checkbox view holds the visible state; mirroring it into the edit bar is
					// what decides which items later reach onDelete.
					checkbox.setSelected(!checkbox.isSelected());
					if(_editBar!=null){
						_editBar.setItemSelected(file, checkbox.isSelected());
					}
				}else{
					//open list
					Intent listIntent = new Intent(getActivity(), VideoListActivity.class);
					Bundle data = new Bundle();
					data.putInt("category", VideoCategory.Flolder.ordinal());
					data.putString("folderpath", file.getFolderPath());
					listIntent.putExtras(data);
					IndexFragment.this.startActivity(listIntent);
					AnalyticsHelper.onEvent(getActivity(), "RowClicked", "Folder");
				}
			}
		});
		
		
		// Long press deletes this single folder after confirmation and reloads; returning true
		// keeps the press from also counting as a click.
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View arg0) {
				new MyDialog(getActivity())
					.setTitle(R.string.folder_dialog_delete_title)
					.setMessage(R.string.folder_dialog_delete_single_msg)
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						public void onClick(View v) {
							VideoData.deleteVideoFolder(file.FilePath);
							initView(true);
							AnalyticsHelper.onEvent(getActivity(), "RowClicked", "DeleteFolderByLongClick");
						}
					}).setNegativeButton(R.string.cancel, null)
					.create(null).show();
				return true;
			}
		});
		
		return rowView;
	}

	/**
	 * Redraws the top-bar button, switches the edit bar, and slides the icon buttons' parent by
	 * the container's height over 100 ms. For a height of 120, entering edit mode animates from 0
	 * to -120 and leaving from -120 to 0. The activity's menu bar is hidden while editing.
	 */
	private void setEditing(boolean editing) {
		_editing = editing;
		showRightView();
		if(_editBar!=null){
			_editBar.setEditing(_editing,false);
		}
		int count = _folderContainer.getChildCount();
		for(int i=0;i<count;i++){
			View rowView = _folderContainer.getChildAt(i);
			ImageView view = (ImageView) rowView.findViewById(R.id.RowCheckBox);
			if(view!=null){
				view.setVisibility(_editing?View.VISIBLE:View.GONE);
				// Every mode switch clears all row checkboxes, so selection views start empty each
				// time edit mode is entered.
				view.setSelected(false);
				
				ImageView rowIcon = (ImageView) rowView.findViewById(R.id.RowIcon);
				if(rowIcon!=null){
					rowIcon.setVisibility(_editing?View.GONE:View.VISIBLE);
				}
			}
		}
		
		View iconButtonContainer = findViewById(R.id.IconButtonContainer);
		View parent = (View) iconButtonContainer.getParent();
		// Height is read at call time; before layout it is 0 and the translation moves nothing.
		int height = findViewById(R.id.IconButtonContainer).getHeight();
		parent.clearAnimation();
		TranslateAnimation translate = new TranslateAnimation(0, 0, _editing?0:-height, _editing?-height:0);
		translate.setDuration(100);
		translate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at start so that leaving edit mode slides the container back into
				// view.
				findViewById(R.id.IconButtonContainer).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end it is hidden only when entering edit mode, leaving the list without
				// the icon buttons.
				findViewById(R.id.IconButtonContainer).setVisibility(_editing? View.GONE:View.VISIBLE);
			}
		});
		parent.startAnimation(translate);
		((MReliPlayerActivity)getActivity()).showMenuBar(!_editing);
	}

	/**
	 * After confirmation removes the stored record of each selected FileItem by FilePath, skipping
	 * other objects, then reloads with the progress bar. Edit mode is not left here, so rebuilt
	 * rows still show checkboxes.
	 */
	public void onDelete(final ArrayList<Object> selectedItems) {
		new MyDialog(getActivity())
		.setTitle(R.string.folder_dialog_delete_title)
		.setMessage(R.string.folder_dialog_delete_msg)
		.setPositiveButton(R.string.ok, new View.OnClickListener() {
			public void onClick(View v) {
				for(Object obj : selectedItems){
					if(obj instanceof FileItem){
						FileItem file = (FileItem) obj;
						VideoData.deleteVideoFolder(file.FilePath);
					}
				}
				initView(true);
			}
		}).setNegativeButton(R.string.cancel, null)
		.create(null).show();
	}

	/**
	 * Changes only the checkbox views of the current rows; rows without a checkbox are skipped.
	 */
	public void onSelectAll(boolean selectAll) {
		int count = _folderContainer.getChildCount();
		for(int i=0;i<count;i++){
			ImageView checkbox = (ImageView) _folderContainer.getChildAt(i).findViewById(R.id.RowCheckBox);
			if(checkbox!=null){
				checkbox.setSelected(selectAll);
			}
		}
	}

	public void onDone() {
		
	}
	
	/**
	 * Ignored when detached. The analytics label is "IndexFragment_" plus the action; an unknown
	 * id logs just the prefix. "InstanceKey" is added only when a current host instance exists.
	 */
	public void onSubMenuItemSelected(int resId) {
		if(getActivity()!=null){
			String sender = "IndexFragment_";
			switch (resId) {
			case R.string.submenu_edit:
				setEditing(true);
				sender += "edit";
				break;
			case R.string.submenu_addfolder:
				Intent intent = new Intent(getActivity(), FolderListActivity.class);
				MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
				if(activity != null)
				{
					intent.putExtra("InstanceKey", activity.getInstanceKey());
				}
				startActivity(intent);
				sender += "addfolder";
				break;
			case R.string.submenu_openvideo:
				Intent fileIntent = new Intent(getActivity(), FileListActivity.class);
				MReliPlayerActivity openFileIntent = MReliPlayerActivity.getCurrentInstance();
				if(openFileIntent != null)
				{
					fileIntent.putExtra("InstanceKey", openFileIntent.getInstanceKey());
				}
				startActivity(fileIntent);
				sender += "openvideo";
				break;
			default:
				break;
			}
			AnalyticsHelper.onEvent(getActivity(), "SubMenuClicked", sender);
		}
	}
	
	/**
	 * Checks storage once a second until it is ready, the thread is interrupted, or _checkSDCard
	 * is cleared, posting MSG_SDCARDOK only on success. An interrupt during sleep clears the
	 * interrupted flag when it throws, so stopping also relies on onDestroyView setting
	 * _checkSDCard to null.
	 */
	public class CheckSDCardTask implements Runnable {
		
		public void run() {
			boolean isSDCardOK = false;
			while(_checkSDCard!=null && !Thread.currentThread().isInterrupted()){
				isSDCardOK = Setting.isSDCardOK();
				if(isSDCardOK)
					break;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(MainHandler!=null && isSDCardOK){
				MainHandler.sendEmptyMessage(MSG_SDCARDOK);
			}
		}
		
	}

	/**
	 * Reloads without the progress bar on the change key registered in handleMessage; initView
	 * does nothing once the view is gone.
	 */
	public void notify(String key, Object sender, Object obj) {
		if(key.equals("notify_localvideolist_changed")){
			initView(false);
		}
	}
}
