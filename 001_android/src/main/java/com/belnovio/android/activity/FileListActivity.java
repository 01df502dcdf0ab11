/*
 * Lets the user browse device folders in a list, either to open files or, in folder-configuration
 * mode, to pick a folder and register it as a video folder. After the window attaches, the
 * intent's mode and folder are read, listeners are wired and a FolderAdapter is bound;
 * showFileList then lists the current folder on a background thread. Results come back through
 * MainHandler to ready and readyAll, which both bind the data via fileDataReady. _currentFolder is
 * the shared navigation state that item taps, the path bar, the toolbar and the Back key change
 * before each new listing. After a video is launched from here, onResume may offer to add the
 * current folder to the video folders.
 */
package com.belnovio.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.FolderAdapter;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AsyncLoadHelp;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileListActivity extends MRBaseActivity implements AsyncLoadHelp.AsyncLoadDelegate{
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span;
	 * callers check it before showing dialogs.
	 */
	private static FileListActivity _instance = null;
	/**
	 * Modes come from the "method" intent extra; METHOD_CONFIGDIR lists only directories and shows
	 * the set-directory toolbar.
	 */
	public static final int METHOD_LISTFILE = 0;
	public static final int METHOD_CONFIGDIR = 1;
	public static FileListActivity getInstance() {
		return _instance;
	}
	private int _method = METHOD_LISTFILE;
	private String _currentFolder =  null;
	/**
	 * Stays null until a video is launched from this screen, and onResume only prompts once it
	 * exists. Each prompted folder is added so that folder and any path containing it are not
	 * asked again.
	 */
	private ArrayList<String> _askedFolder = null;
	/**
	 * Maps getListPositionKey() to the first visible row saved when scrolling stopped, so
	 * returning to a folder restores its scroll position.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	private RefreshFileTask _refreshFileTask = null;
	private Thread _refreshFileThread = null;
	public class RefreshFileTask implements Runnable {
		/**
		 * Captured when the task is built in showFileList, so a later change of _currentFolder
		 * does not change what is listed, and the comparison below drops results for a folder the
		 * user has already left.
		 */
		private final String _folder = _currentFolder;
		@Override
		public void run() {
			ArrayList<FileItem> list = getFileList(_folder);
			if(MainHandler != null && _folder.equals(_currentFolder)) {
				MainHandler.readyAll(list);
			}
		}	
	}
	private  FolderAdapter _listviewAdapter = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.filelist_activity);
    	initTopBar();
    }
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The setup is handed to initAsyncLoadHelp together with this activity as the delegate
		// that later receives ready and readyAll.
		this.MainHandler.initAsyncLoadHelp(new Runnable() {
    		public void run() {
    			Bundle bundle = getIntent().getExtras();
    	       	if(bundle != null) {
    	       		_method = bundle.getInt("method");
    	    		_currentFolder = bundle.getString("folder");
    	       	}
    	       	// Falls back to the default folder when there are no extras or no "folder" extra.
    	       	if(_currentFolder == null) {
    	       		_currentFolder = Setting.getDefaultFolder();
    	       	}
    	       	AttatchEventListener();
    	       	if (_method == METHOD_CONFIGDIR) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.FileListToolbarLayout);
					layout.setVisibility(View.VISIBLE);			
    	       		Button setDirectory = (Button)findViewById(R.id.SetDirectory);	
		    		setDirectory.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				// Registers the shown folder, tells observers the local video list
		    				// changed, refreshes SettingActivity if it is open, then closes.
		    				VideoData.addVideoFolder(_currentFolder);
		    				ObserverManager.getInstance().notify(
									"notify_localvideolist_changed",
									null, null);
		    				if(SettingActivity.getInstance() != null){
		    					SettingActivity.getInstance().initialView();
		    				}
		    				finish();
		    			}
		    		});
    	       	}
    	       	// Created without data; bindData fills it on every listing.
    	       	_listviewAdapter = new FolderAdapter(null, true, false);
    	        ListView listview = (ListView)findViewById(R.id.ListViewFile);			
    	        listview.setAdapter(_listviewAdapter);
    	        showFileList();
    	    }
    	}, this);
	}
	@Override
	protected void onResume() {
		// Prompts only after a video was launched and when the current folder is neither inside a
		// registered video folder nor inside one already asked about. The folder is recorded
		// before the dialog, so answering "no" also suppresses later prompts.
		if(_askedFolder!= null && isCurrentVideoFolderAsked()){
			_askedFolder.add(_currentFolder);
			
			final View.OnClickListener OkListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgressBar();
					// The database write runs off the UI thread while the progress bar shows;
					// observers are notified from that thread after it finishes.
					Thread addVideoFoldertThread = new Thread() {
						@Override
						public void run() {
							VideoData.addVideoFolder(_currentFolder);
							closeProgressBar();
							ObserverManager.getInstance().notify(
									"notify_localvideolist_changed",
									null, null);
						}
					};
					addVideoFoldertThread.start();
				}
			};

			final View.OnClickListener CancelListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					//do nothing
				}
			};

			Dialog askingDialog = new MyDialog(this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.menu_addfolder)
					.setMessage(getString(R.string.menu_addfolder_yesorno))
					.setPositiveButton(R.string.yes, OkListener)
					.setNegativeButton(R.string.no, CancelListener)
					.create(CancelListener);
			if(getInstance() != null && !getInstance().isFinishing()){
				askingDialog.show();
			}
		}
		
		// The base onResume runs after the prompt has been set up.
		super.onResume();
	}
	private void initTopBar(){
		MRTopBar topBar = getCustomTopBar();
		setTitle(getString(R.string.submenu_openvideo));
		topBar.showRightView(false);
		
		topBar.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_listviewAdapter != null) {
			_listviewAdapter.recycle();
			_listviewAdapter = null;
		}
		_currentFolder = null;
		if(_askedFolder != null) {
			_askedFolder.clear();
			_askedFolder = null;
		}
		_listPosition.clear();
		_listPosition = null;
		_refreshFileTask = null;
		_refreshFileThread = null;
		_instance = null;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a listing is loading.
		if(isProgressBarShowing()) {
			return;
		}
		// At root, Back steps toward the default folder instead: with a root of "/" and a default
		// folder "/mnt/sdcard", str is "mnt/sdcard" and the folder becomes "/mnt".
		if (FileItem.isRoot(_currentFolder)) {
			String str = Setting.getDefaultFolder().substring(1);
			if(str.indexOf("/") > 0){
		    	_currentFolder += str.substring(0, str.indexOf("/"));
		    }else{
		    	_currentFolder += str;
		    }
			showFileList();
		}else if(_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder())){
			super.onBackPressed();
		}else if(_currentFolder.startsWith(Setting.getDefaultFolder() + "/")){
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}else if(Setting.getDefaultFolder().startsWith(_currentFolder + "/")){
			String str = Setting.getDefaultFolder().substring(_currentFolder.length() + 1);
			if(str.indexOf("/") > 0){
				_currentFolder += "/" + str.substring(0, str.indexOf("/"));
		    }else{
		    	_currentFolder += "/" + str;
		    }
			
			
			showFileList();
		}else{
			// Outside the default folder's path, Back simply goes up one level.
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		// A placeholder item makes the menu key reach onMenuOpened, which toggles the file toolbar
		// instead of showing real entries.
		menu.add("menu");	
		return super.onCreateOptionsMenu(menu);
	}	
	
	public boolean onMenuOpened (int featureId, Menu menu) {
		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.ToolbarFileLayout);
		toolbarLayout.setVisibility(toolbarLayout.getVisibility() == View.VISIBLE ? View.GONE	: View.VISIBLE);
		return false;
	}
	
	private void showFileList() {
		// Each request starts a new refresh thread. Results for a folder that is no longer
		// current are dropped.
		showProgressBar();
		_refreshFileTask = new RefreshFileTask();
		_refreshFileThread = new Thread(_refreshFileTask);
		_refreshFileThread.start();
	}
	
	private String getListPositionKey() {
		// Null and empty folders share the "/" key in _listPosition.
		return ((_currentFolder == null || _currentFolder.isEmpty()) ?  "/" : _currentFolder);
	}
	
	/**
	 * Runs on the refresh thread. Once the list
	 * reaches Setting.getDefaultListCount() entries, a copy is posted through ready() so the first
	 * screen can draw early. readyAll() later delivers the full list, so the adapter may be bound
	 * twice.
	 */
	private ArrayList<FileItem> getFileList(String folder) {
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		File folderFile = new File(folder);		
		File[] fl = folderFile.listFiles();
		// An unreadable or empty folder returns an empty list without calling ready, so readyAll
		// alone clears the progress bar.
		if( fl == null || fl.length == 0)
			return list;
		boolean ready_sended = false;
		//显示排序
		FileItem.sort(fl);
		for (int i = 0; i < fl.length; i++) {
			// Hidden entries are skipped, and in configuration mode so are plain files; skipped
			// entries do not count toward the early-display threshold.
			if( fl[i].isHidden() ) continue;
			if( (_method == METHOD_CONFIGDIR) && !fl[i].isDirectory() )
				continue;
			FileItem fileItem = new FileItem();
			fileItem.FilePath = fl[i].getAbsolutePath();
			fileItem.IsDirectory = fl[i].isDirectory();
			fileItem.ModifiedDate = fl[i].lastModified();
			if (!fileItem.IsDirectory) {
				try {
					fileItem.FileSize = fl[i].length();

				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			// The entry named like the external SD card folder is put first, ahead of the sorted
			// entries.
			if (fileItem.getFileName()!= null && fileItem.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd))) {
				
				list.add(0, fileItem);
			}else{
				list.add(fileItem);
			}
			// With a default count of 20 and 50 listed entries, ready gets a clone holding the
			// first 20 and readyAll later gets all 50. The clone keeps later additions out of the
			// list already given to the adapter.
			if(!ready_sended && list.size() >= Setting.getDefaultListCount()) {  //达到显示条件才显示
				if(MainHandler != null && folder.equals(_currentFolder)) {
					MainHandler.ready((ArrayList<FileItem>) list.clone());
				}
				// Set even when the early list was dropped for a stale folder, so at most one
				// early post happens per listing.
				ready_sended = true;
			}
		}			
		return list;
	}
	
	/**
	 * Called for both the early and the full list; it replaces the adapter data, restores the
	 * saved row for the current folder and replays the fade-in animation each time.
	 */
	private void bindData(ArrayList<FileItem> list, int listViewId, int layoutId) {
		if(list == null)
			return;
		ListView listView = (ListView)findViewById(listViewId);
		if(_listviewAdapter != null) {
			_listviewAdapter.setData(list);
		}
		String key = getListPositionKey();
		if(_listPosition.containsKey(key)) {
			listView.setSelection(_listPosition.get(key));
		}
		Animation moveToLeft = AnimationUtils.loadAnimation(this, R.animator.list_fade_in);
		listView.startAnimation(moveToLeft);	
	}
		
	private void AttatchEventListener(){
		ListView listView = (ListView)findViewById(R.id.ListViewFile);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
				Object item = av.getItemAtPosition(index);
				if (item != null) {
					FileItem fileItem = (FileItem)item;
					// A directory tap makes it the current folder and starts a new listing.
					if(fileItem.IsDirectory) {
						_currentFolder = fileItem.FilePath;
						showFileList();
					}else{
						final String filePath = fileItem.FilePath;
						if(!Utility.isFileExists(filePath)){
							// A file that disappeared since listing only shows a message with its
							// path.
							showMessage(Utility.getStringFromFormat (getString(R.string.prompt_file_not_exists), filePath), 17);
						}else if(VideoData.isVideo(filePath, true)){
							PlayList playList = MRUtility.getPlayList(filePath);
							ObserverManager.getInstance().notify(
									"notify_playactivity_begin", null,
									playList);
							if(_askedFolder == null){
								_askedFolder = new ArrayList<String>();
							}
						}else if(VideoData.isApk(filePath)){
							Intent itemIntent = new Intent(FileListActivity.this, InstallApkActivity.class);
							itemIntent.putExtra("viewType", 1);
				        	AppItem appitem  = new AppItem();
				        	appitem.appFilePath = filePath;
				        	appitem.downloadUrl = filePath;
				        	appitem.title = fileItem.getFileName();
				        	// The local path serves as both file path and download URL, and the
				        	// package name is the MD5 of the file name.
				        	appitem.packageName = MD5Util.getMD5String(appitem.title);
				        	itemIntent.putExtra("appitem", appitem);
							FileListActivity.this.startActivity(itemIntent);
						}else {
							// Any other file type asks first; confirming launches it the same way
							// as a video.
							Dialog dialog = new MyDialog(FileListActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_playunknown_title)
							.setMessage(R.string.dialog_playunknown_msg)
							.setPositiveButton(R.string.ok, new View.OnClickListener() {
								public void onClick(View v) {
									PlayList playList = MRUtility.getPlayList(filePath);
									ObserverManager.getInstance().notify(
											"notify_playactivity_begin", null,
											playList);
									if(_askedFolder == null){
										_askedFolder = new ArrayList<String>();
									}
								}
							})
							.setNegativeButton(R.string.cancel, new View.OnClickListener() {
								public void onClick(View v) {
								}
							})
							.create(null);
							if(FileListActivity.getInstance() != null && !FileListActivity.getInstance().isFinishing()) {
								dialog.show();
							}
						}
					}
				}
			}			
        });		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Positions are saved only when scrolling stops, under the folder shown at that
				// moment.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());
				}
			}			
		});
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.FileListCurPathLinearLayout:
				case R.id.ToolbarFileBack:
					// The path bar and toolbar back button go up one level until root, independent
					// of the default folder rules used by the Back key.
					if (!FileItem.isRoot(_currentFolder)) {
						_currentFolder = FileItem.getParentFolder(_currentFolder);
						showFileList();
					}else {
						showMessage(getString(R.string.prompt_folder_root), 17);
					}
					break;
				case R.id.ToolbarFileQuit:
					finish();
					break;
				}
			}
		};
		findViewById(R.id.FileListCurPathLinearLayout).setOnClickListener(listener);

		// The shared listener is attached to every LinearLayout child of the toolbar and chooses
		// its action from the view id.
		LinearLayout LinearLayoutTool = (LinearLayout)findViewById(R.id.ToolbarFileLayout);
		int iii=LinearLayoutTool.getChildCount();
        for(int i=0;i<iii;i++)
        {          
            if(LinearLayoutTool.getChildAt(i) instanceof LinearLayout)
            {
            	((LinearLayout)(LinearLayoutTool.getChildAt(i))).setOnClickListener(listener);
            }
        }
	}

	/**
	 * Returns true when the current folder contains neither a registered video folder path nor an
	 * asked folder as a substring. For example, "/mnt/sdcard/video" counts as inside a registered
	 * "/mnt/sdcard". The caller ensures _askedFolder is not null.
	 */
	private boolean isCurrentVideoFolderAsked(){
		boolean isDatabaseVideoFolder = false;
		boolean isAskedVideoFolder = false;
		ArrayList<FileItem> videoDatabase = VideoData.getVideoFolder();
		if(videoDatabase != null){
			for(int i = 0; i < videoDatabase.size() ;i++){
				FileItem videoFileItem = videoDatabase.get(i);
				if(videoFileItem != null && _currentFolder.contains(videoFileItem.FilePath)){
					isDatabaseVideoFolder = true; 
					break;
				}
			}
		}
		
		for(int i = 0; i < _askedFolder.size();i++){
			if(_currentFolder != null && _currentFolder.contains(_askedFolder.get(i))){
				isAskedVideoFolder = true; 
				break;
			}
		}
		return !(isDatabaseVideoFolder || isAskedVideoFolder);
	}
	/**
	 * Early and full lists are bound in the same way.
	 */
	@Override
	public <T> void ready(ArrayList<T> list) {
		fileDataReady((ArrayList<FileItem>)list);
	}
	@Override
	public <T> void readyAll(ArrayList<T> list) {
		fileDataReady((ArrayList<FileItem>)list);
	}
	/**
	 * Synchronized so the two deliveries do not interleave; it hides the progress bar and shows
	 * the current folder's display path.
	 */
	private synchronized void fileDataReady(ArrayList<FileItem> list) {
		closeProgressBar();
		bindData(list, R.id.ListViewFile, R.layout.file_item_layout);
		TextView CurrenFolder = (TextView) findViewById(R.id.CurrentFolder);
		CurrenFolder.setText(MRUtility.finalfolderPath(_currentFolder));
	}
}
