/*
 * Lets the user browse directories and build a set of folders to scan for videos, saving the edits
 * into VideoData. Pending edits live in _changesFolder as +1 (add) or -1 (remove) against the
 * saved list from VideoData.getVideoFolder(), so the selection count, row checkmarks and the
 * selected-folder dialog all come from merging the two. Directory listing runs on a
 * RefreshFileTask thread and hands rows back through MainHandler's ready/readyAll callbacks into
 * fileDataReady and bindData. Saving runs on a SaveChangesTask thread, which posts
 * TASK_SAVE_COMPLETE so handleMessage can notify observers and finish.
 */
package com.belnovio.android.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.FolderAdapter;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AsyncLoadHelp;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderListActivity extends MRBaseActivity implements FolderAdapter.FolderAdapterDelegate, AsyncLoadHelp.AsyncLoadDelegate {

	/**
	 * Message code posted by SaveChangesTask and matched in handleMessage to end the activity
	 * after saving.
	 */
	public final int TASK_SAVE_COMPLETE = 0x00;
	/**
	 * Folder being browsed; written on the UI thread and read by the RefreshFileTask thread, which
	 * checks it to detect a change in the middle of a scan.
	 */
	private String _currentFolder = null;
	/**
	 * Last folder whose listing reached fileDataReady; RefreshFileTask restores _currentFolder to
	 * it when a new folder has no subfolders.
	 */
	private String _shownFolder = null;
	private Dialog _folderDialog = null;
	private RefreshFileTask _refreshFileTask = null;//构建任务
	private Thread _refreshFileThread = null;//单独线程
	/**
	 * Set when any row in the selected-folder dialog is clicked, so closing the dialog reloads the
	 * main list with updated checkmarks.
	 */
	private boolean _changed = false;
	/**
	 * Pending edits keyed by path: 1 adds a folder that is not saved yet, -1 removes a saved one.
	 * A path is absent when its state matches the saved list.
	 */
	private HashMap<String, Integer> _changesFolder = new HashMap<String, Integer>();
	/**
	 * First visible row per folder key, recorded when scrolling stops and restored by bindData
	 * when that folder is shown again.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	private FolderAdapter _listviewAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist_activity);
		initTopBar();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		MainHandler.initAsyncLoadHelp(new Runnable() {

			@Override
			public void run() {

				//通过intent初始化搜索到的文件夹
				Bundle videoPaths = getIntent().getBundleExtra("video_paths");
				if (videoPaths != null) {

					// First pass: blank every entry that lies under another entry's parent folder.
					ArrayList<String> paths = videoPaths.getStringArrayList("paths");
					int checkedNum = 0;
					for (int i = 0; i < paths.size(); i++) {

						String str = paths.get(i);
						if (Utility.stringIsEmpty(str) || FileItem.isRoot(str) || !str.contains("/")) {
							continue;
						}
						// Every other path that lies under this file's parent folder is blanked, so
						// each parent is added once. For example, "/a/b/x.mp4", "/a/b/y.mp4" and
						// "/a/b/c/z.mp4" leave only the first entry and add "/a/b". An entry equal
						// to the parent itself is kept.
						String s2 = FileItem.getParentFolder(str);
						for (int j = 0; j < paths.size(); j++) {

							if (paths.get(j).startsWith(s2.endsWith("/") ? s2 : s2 + "/") && i != j && !paths.get(j).equals(s2)) {
								paths.set(j, "");
							}
						}
					}

					// Second pass: each surviving entry adds its parent folder as a pending
					// selection through AddFolder.
					for (int i = 0; i < paths.size(); i++) {
						if (!"".equals(paths.get(i))) {

							String s2 = FileItem.getParentFolder(paths.get(i));
							AddFolder(s2);
							checkedNum++;
						}
					}
					// The toast is the total of saved and pending-added folders followed by the
					// search_num text, and it appears only when that total is above zero.
					String str = getResources().getString(R.string.search_num);
					ArrayList<FileItem> allFileList = getFolderSelected();
					if (allFileList != null && allFileList.size() > 0) {
						showMessage(allFileList.size() + str, 80);
					}
				}

				// Browsing starts at the configured default folder, and the header shows that
				// path.
				_currentFolder = Setting.getDefaultFolder();
				((TextView)findViewById(R.id.textView_curpath)).setText(MRUtility.finalfolderPath(_currentFolder));
				RefreshFolderSelectedCount();
				AttatchEventListener();

				ListView listView = (ListView) findViewById(R.id.listView_folder);

				// Starts with no data; bindData fills it when the first scan reports back.
				_listviewAdapter = new FolderAdapter(null, false, false);
				_listviewAdapter.setDelegate(FolderListActivity.this);
				listView.setAdapter(_listviewAdapter);

				showFileList();
			}
		}, FolderListActivity.this);
	}

	/**
	 * The top bar's right view shows the selection count; tapping it opens the selected-folder
	 * dialog only when at least one folder is selected.
	 */
	private void initTopBar() {

		MRTopBar topBar = setCustomTopBar(R.layout.topbarview_folderlist);
		setTitle(getString(R.string.controlpanel_video_capturePath));

		TextView selectedTextView = (TextView) topBar.getRightView();
		selectedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getFolderSelected().size() > 0) {
					showFolderDialog();
				}
			}
		});
	}

	/**
	 * 显示已选择文件夹数量
	 */
	public void RefreshFolderSelectedCount() {

		// The count text comes from the folder_selected_count string with "$1" replaced by the
		// number of selected folders.
		String caption = getResources().getString(R.string.folder_selected_count);
		int selectedCount = getFolderSelected().size();

		TextView selectedTextView = (TextView) getCustomTopBar().getRightView();
		selectedTextView.setText(caption.replace("$1", String.valueOf(selectedCount)));
	}

	/**
	 * Called by the adapter when a row is checked. An unsaved path is recorded as +1. A saved path
	 * only drops any pending -1. For example, with "/a" saved, RemoveFolder("/a") then
	 * AddFolder("/a") leaves no entry for it.
	 */
	@Override
	public void AddFolder(String filePath) {

		if (FileItem.getIndex(VideoData.getVideoFolder(), filePath) < 0) {
			_changesFolder.put(filePath, 1);
		} else {
			if (_changesFolder.containsKey(filePath)) {
				_changesFolder.remove(filePath);
			}
		}

		RefreshFolderSelectedCount();
	}

	/**
	 * Mirror of AddFolder: a saved path is recorded as -1, and an unsaved path only drops any
	 * pending +1, so adding then removing a new folder leaves nothing to save.
	 */
	@Override
	public void RemoveFolder(String filePath) {

		if (FileItem.getIndex(VideoData.getVideoFolder(), filePath) >= 0) {
			_changesFolder.put(filePath, -1);
		} else {
			if (_changesFolder.containsKey(filePath)) {
				_changesFolder.remove(filePath);
			}
		}

		RefreshFolderSelectedCount();
	}

	/**
	 * 显示文件夹列表
	 */
	private void showFileList() {
		
		// Only one scan runs at a time. A request made while a scan is alive starts no new thread;
		// the running scan scans again if the current folder changed.
		if (_refreshFileThread == null || !_refreshFileThread.isAlive()) {
			showProgressBar();
			_refreshFileTask = new RefreshFileTask();
			_refreshFileThread = new Thread(_refreshFileTask);
			_refreshFileThread.start();
		}
	}

	/**
	 * 获取文件夹的文件列表
	 */
	private ArrayList<FileItem> getFileList(String folder) {

		// An unreadable path or a path that is not a directory makes listFiles return null, which
		// yields an empty list here.
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		File child = new File(folder);
		File[] allFiles = child.listFiles();
		if (allFiles == null || allFiles.length == 0) {
			return files;
		}
		FileItem.sort(allFiles);
		boolean showListBeforeEnd = false;
		for (int i = 0; i < allFiles.length; i++) {

			// Only visible directories are listed, so every FileItem built below has IsDirectory
			// true.
			if (allFiles[i].isHidden() || !allFiles[i].isDirectory()) {
				continue;
			}

			FileItem filePath = new FileItem();
			filePath.FilePath = allFiles[i].getAbsolutePath();
			filePath.IsDirectory = allFiles[i].isDirectory();
			filePath.ModifiedDate = allFiles[i].lastModified();
			filePath.Selected = isFolderSelected(filePath.FilePath);
			// Folders for which IsMoliFolder is true are left out; a folder named like the
			// external SD card prompt is moved to the front.
			if (!FileItem.IsMoliFolder(filePath.FilePath)) {
				if (filePath.getFileName()!= null && filePath.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd))) {
					files.add(0, filePath);
				} else {
					files.add(filePath);
				}
			}
			// Once the list reaches the default page size while the folder is still current, a
			// shallow copy is shown early through ready, once per scan. The loop keeps appending
			// to the original, and readyAll later delivers the full list.
			if (!showListBeforeEnd && files.size() >= Setting.getDefaultListCount() && folder.equals(_currentFolder)) {
				MainHandler.ready((ArrayList<FileItem>) files.clone());
				showListBeforeEnd = true;
			}
		}

		return files;
	}

	/**
	 * Key into _listPosition; "/" stands in when there is no current folder.
	 */
	private String getListPositionKey() {
		return _currentFolder != null && _currentFolder != "" ? _currentFolder : "/";
	}

	/**
	 * A pending edit decides first (+1 selected, -1 not). With no pending edit, the saved list
	 * decides.
	 */
	private boolean isFolderSelected(String filePath) {
		return _changesFolder != null && _changesFolder.containsKey(filePath) ? _changesFolder.get(filePath) > 0 : FileItem.getIndex(VideoData.getVideoFolder(), filePath) >= 0;
	}

	/**
	 * 获取选中文件
	 */
	private ArrayList<FileItem> getFolderSelected() {

		// Merges saved and pending state. For example, saved {"/a","/b"} with pending
		// {"/b":-1,"/c":1} returns "/a" then "/c". Pending additions follow the saved ones in
		// HashMap order.
		ArrayList<FileItem> result = VideoData.getVideoFolder();
		ArrayList<FileItem> folders = new ArrayList<FileItem>();

		for (int i = 0; i < result.size(); i++) {
			if (!_changesFolder.containsKey(result.get(i).FilePath)) {
				// The saved FileItem objects are marked Selected in place before they are
				// returned.
				result.get(i).Selected = true;
				folders.add(result.get(i));
			}
		}

		Object[] keys = _changesFolder.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			if (_changesFolder.get(key) > 0) {
				FileItem file = new FileItem();
				file.FilePath = key;
				file.IsDirectory = true;
				file.Selected = true;
				folders.add(file);
			}
		}

		return folders;
	}

	/**
	 * A null list leaves the current rows untouched. Otherwise the data is replaced, the scroll
	 * position saved for this folder is restored, and the list fades in.
	 */
	private void bindData(ArrayList<FileItem> videoItems, int listviewId, int itemLayoutId) {
		if (videoItems == null) {
			return;
		}
		ListView listView = (ListView) findViewById(listviewId);
		_listviewAdapter.setData(videoItems);
		
		String key = getListPositionKey();
		if (_listPosition.containsKey(key)) {
			listView.setSelection(_listPosition.get(key));
		}

		Animation animation = AnimationUtils.loadAnimation(FolderListActivity.this, R.animator.list_fade_in);
		listView.startAnimation(animation);
	}

	/**
	 * Adapter callback for opening a folder; the new folder's listing replaces the rows once its
	 * scan finishes.
	 */
	@Override
	public void EnterFolder(String filePath) {

		_currentFolder = filePath;
		showFileList();
	}

	/**
	 * 事件绑定
	 */
	private void AttatchEventListener() {
		ListView listView = (ListView)findViewById(R.id.listView_folder);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A directory tap first toggles the row's checkbox. It then opens the folder
				// unless the path is empty or Utility.isApplicableFolder accepts it.
				FileItem fileItem = (FileItem) parent.getItemAtPosition(position);
				if (fileItem != null) {
					if (fileItem.IsDirectory) {

						((ImageView)view.findViewById(R.id.RowCheckBox)).performClick();
						
						String filePath = fileItem.FilePath;
				    	if (Utility.stringIsEmpty(filePath) || Utility.isApplicableFolder(filePath)) {
				    		return;
				    	}
				    	
				    	EnterFolder(filePath);
					} else {
						// File rows ask for confirmation. OK builds a playlist, shows a not-found
						// message if that fails, or otherwise asks observers to start playback.
						final String filePath = fileItem.FilePath;
						if (VideoData.isVideo(filePath)) {

							Dialog videoDialog = new MyDialog(FolderListActivity.this)
									.setIcon(R.drawable.dialog_info)
									.setTitle(R.string.dialog_play_title)
									.setMessage(R.string.dialog_play_msg)
									.setPositiveButton(R.string.ok, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											PlayList playList = MRUtility.getPlayList(filePath);
											if (playList == null) {
												showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath), 17);
											} else {
												ObserverManager.getInstance().notify("notify_playactivity_begin", null, playList);
											}
										}
									})
									.setNegativeButton(R.string.cancel, new View.OnClickListener() {

										@Override
										public void onClick(View v) {

										}
									})
									.create(null);
							if (!isFinishing()) {
								videoDialog.show();
							}
						} else {

							Dialog unknownDialog = new MyDialog(FolderListActivity.this)
									.setIcon(R.drawable.dialog_info)
									.setTitle(R.string.dialog_playunknown_title)
									.setMessage(R.string.dialog_playunknown_msg)
									.setPositiveButton(R.string.ok, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											PlayList playList = MRUtility.getPlayList(filePath);
											if (playList == null) {
												showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists), filePath), 17);
											} else {
												ObserverManager.getInstance().notify("notify_playactivity_begin", null, playList);
											}
										}
									})
									.setNegativeButton(R.string.cancel, new View.OnClickListener() {

										@Override
										public void onClick(View v) {

										}
									})
									.create(null);
							unknownDialog.show();
						}
					}
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// State 0 is SCROLL_STATE_IDLE; the position is saved only once scrolling stops.
				if (scrollState == 0) {
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		View.OnClickListener toolbarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current-path icon and the back button both move to the parent folder; at the
				// root they only show a message.
				switch (view.getId()) {
				case R.id.imageView_curpath:
				case R.id.ToolbarFolderBack:
					
					if (!FileItem.isRoot(_currentFolder)) {
						_currentFolder = FileItem.getParentFolder(_currentFolder);
						showFileList();
					} else {
						showMessage(getString(R.string.prompt_folder_root), 17);
					}
					break;
				case R.id.ToolbarFolderCancel:
					FolderListActivity.this.finish();
					break;
				// Save with no pending edits just closes. Otherwise the edits are written on a
				// background thread while the progress bar shows, and handleMessage finishes the
				// activity when they are done.
				case R.id.ToolbarFolderSave:

					if (_changesFolder == null || _changesFolder.size() <= 0) {
						FolderListActivity.this.finish();
						return;
					}
					FolderListActivity.this.showProgressBar();
					SaveChangesTask saveTask = new SaveChangesTask();
					Thread saveThread = new Thread(saveTask);
					saveThread.start();
					break;
				}
			}
		};

		// Every LinearLayout child of the toolbar gets the shared listener, so their ids must be
		// the ones in the switch above.
		findViewById(R.id.imageView_curpath).setOnClickListener(toolbarClickListener);
		LinearLayout toolbar = (LinearLayout)findViewById(R.id.ToolbarFolderLayout);
		int count = toolbar.getChildCount();
		for (int i = 0; i < count; i++) {
			View toolbarview = toolbar.getChildAt(i);
			if (toolbarview instanceof LinearLayout) {
				((LinearLayout)toolbarview).setOnClickListener(toolbarClickListener);
			}
		}

		// The header checkbox toggles its own selected state and adds or removes the folder being
		// browsed; tapping the path text forwards to it.
		ImageView imageView_curpath = (ImageView)findViewById(R.id.checkBox_curpath);
		imageView_curpath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setSelected(!view.isSelected());
				if (view.isSelected()) {
					//添加到已选
					AddFolder(_currentFolder);
				} else {
					//移除出已选
					RemoveFolder(_currentFolder);
				}
			}
		});
		
		TextView textView_curpath = (TextView)findViewById(R.id.textView_curpath);
		textView_curpath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageView imageView_curpath = (ImageView)findViewById(R.id.checkBox_curpath);
				imageView_curpath.performClick();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (_folderDialog != null && _folderDialog.isShowing()) {
			//横竖屏的时候重画dialog大小
			_folderDialog.dismiss();
			_folderDialog.show();
		}
	}

	/**
	 * 显示已选文件夹对话框
	 */
	private void showFolderDialog() {

		// The dialog lists the merged selection. Tapping a row forwards to its checkbox, and with
		// this activity as delegate the toggle goes through AddFolder and RemoveFolder.
		ListView listView = (ListView) LayoutInflater.from(FolderListActivity.this).inflate(R.layout.mediainfo_detail, null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileItem fileItem = (FileItem) parent.getItemAtPosition(position);
				if (fileItem == null || !fileItem.IsDirectory) {
					return;
				}
				((ImageView)view.findViewById(R.id.RowCheckBox)).performClick();
			}
		});
        _folderDialog = new MyDialog(FolderListActivity.this)
                .setTitle(R.string.folder_selected_title)
                .addView(listView)
                .setPositiveButton(R.string.menu_save, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same save path as the toolbar's Save button.
						if (_changesFolder.size() > 0) {
							FolderListActivity.this.showProgressBar();
							SaveChangesTask saveTask = new SaveChangesTask();
					    	Thread saveThread = new Thread(saveTask);
					    	saveThread.start();
						} else {
							FolderListActivity.this.finish();
						}
					}
				})
                .setNegativeButton(R.string.back, new View.OnClickListener() {

					@Override
					public void onClick(View v) { 
						//返回
						if (_changed) {
							showFileList();//刷新文件列表
						}
					}
				})
                .create(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_changed) {
							showFileList();//刷新文件列表
						}
					}
				});

		// Cleared before each showing, so only clicks in this dialog cause a reload.
		_changed = false;
		ArrayList<FileItem> data = getFolderSelected();
		FolderAdapter listItemAdapter = new FolderAdapter(data, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				_changed = true;
			}
		}, false, true);
		listItemAdapter.setDelegate(this);
		listView.setAdapter(listItemAdapter);
		
		if (!isFinishing()) {
			_folderDialog.show();
		}
	}
	
	/**
	 * Yes and No click the toolbar's Save and Cancel views, so quitting reuses their save or
	 * discard logic.
	 */
	private void showQuitDialog() {
		Dialog quitFolderDialog = new MyDialog(FolderListActivity.this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.dialog_quitfolder_title)
				.setMessage(R.string.dialog_quitfolder_msg)
				.setPositiveButton(R.string.yes, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.ToolbarFolderSave).performClick();
					}
				})
				.setNegativeButton(R.string.no, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.ToolbarFolderCancel).performClick();
					}
				})
				.create(null);
		if (!FolderListActivity.this.isFinishing()) {
			quitFolderDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
				
		// _changesFolder and _currentFolder become null here, and the save and scan threads both
		// check for null before using them.
		_currentFolder = null;
		_folderDialog = null;
		_refreshFileThread = null;
		_refreshFileTask = null;
		_changesFolder = null;
		_listPosition = null;
		if (_listviewAdapter != null) {
			_listviewAdapter.recycle();
			_listviewAdapter = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back moves step by step toward the default folder and leaves only from that folder. Key
		// presses are ignored while a scan or save shows the progress bar.
		if (isProgressBarShowing()) {
			//显示进度条时忽略返回键
			return;
		}
		// At the root, the first segment of the default path is appended. With root "/" and
		// default "/mnt/sdcard/Movies", path is "mnt/sdcard/Movies" and the folder becomes "/mnt".
		if (FileItem.isRoot(_currentFolder)) {
			String path = Setting.getDefaultFolder().substring(1);
			if (path.indexOf("/") > 0) {
				_currentFolder += path.substring(0, path.indexOf("/"));
			} else {
				_currentFolder += path;
			}
			showFileList();
			return;
		}
		// At the default folder, leaving asks first if there are pending edits.
		if (_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder())) {
			if (_changesFolder.size() > 0) {
				showQuitDialog();
			} else {
				super.onBackPressed();
			}
			return;
		}
		if (_currentFolder.startsWith(Setting.getDefaultFolder() + "/")) {
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}
		else if (Setting.getDefaultFolder().startsWith(_currentFolder + "/")) {
			String path = Setting.getDefaultFolder().substring((_currentFolder + "/").length());
			if (path.indexOf("/") > 0) {
				_currentFolder += "/" + path.substring(0, path.indexOf("/"));
			} else {
				_currentFolder += "/" + path;
			}
			showFileList();
			return;
		}
		else {
			_currentFolder = FileItem.getParentFolder(_currentFolder);
			showFileList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// One placeholder item is added so the menu key reaches onMenuOpened, which toggles the
		// toolbar.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		LinearLayout menuBar = (LinearLayout)FolderListActivity.this.findViewById(R.id.ToolbarFolderLayout);
		menuBar.setVisibility(menuBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		
		return false;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what){

		// Closes the progress bar, tells local video list observers the folders changed, then ends
		// the activity.
		case TASK_SAVE_COMPLETE:
			closeProgressBarNow();
			ObserverManager.getInstance().notify("notify_localvideolist_changed", null, null);
			finish();
			break;
		}
	}

	/**
	 * Early partial page from getFileList; it is bound the same way as the full list.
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
	 * Synchronized because the partial and full lists for one scan can arrive one after the other.
	 * Records the folder as shown, refreshes the header and its checkbox, then binds the rows.
	 */
	synchronized private void fileDataReady(ArrayList<FileItem> files) {

		closeProgressBar();

		_shownFolder = _currentFolder;
		TextView currenFolder = (TextView)findViewById(R.id.textView_curpath);
		currenFolder.setText(MRUtility.finalfolderPath(_currentFolder));

		//是否选中当前文件夹
		((ImageView)findViewById(R.id.checkBox_curpath)).setSelected(isFolderSelected(_currentFolder));

		// For a folder that Utility.isApplicableFolder rejects, the header checkbox is hidden and
		// the path text is made unclickable, so that folder cannot be toggled.
		if (!Utility.isApplicableFolder(_currentFolder)) {
			((TextView)findViewById(R.id.textView_curpath)).setClickable(false);
			((ImageView)findViewById(R.id.checkBox_curpath)).setVisibility(View.GONE);
		} else {
			((ImageView)findViewById(R.id.checkBox_curpath)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textView_curpath)).setClickable(true);
		}


		bindData(files, R.id.listView_folder, R.layout.folder_item_layout);
	}

	/**
	 * 保存
	 */
	public class SaveChangesTask implements Runnable {

		@Override
		public void run() {

			if (_changesFolder != null) {
				try {
					// Keys are copied to an array first. Positive values add a folder and all
					// others delete one. An exception stops the loop, and the completion message
					// is still sent.
					Object[] keys = _changesFolder.keySet().toArray();
					if (keys != null) {
						for (Object key : keys) {
							if (key != null && (key instanceof String )) {

								String changekey = (String)key;
								int action = _changesFolder.get(key);
								if (action > 0) {
									VideoData.addVideoFolder(changekey);
								}
								else {
									VideoData.deleteVideoFolder(changekey);
								}
							}
						}
					}
				} catch (Exception e) {
					
				}
				if (FolderListActivity.this.MainHandler != null) {
					FolderListActivity.this.MainHandler.sendEmptyMessage(TASK_SAVE_COMPLETE);
				}
			}
		}
	}

	/**
	 * 获取文件并显示
	 */
	public class RefreshFileTask implements Runnable {

		@Override
		public void run() {

			// Runs off the main thread, scanning again while the current folder changes under it.
			String folder;
			ArrayList<FileItem> files;
			do {
				folder = _currentFolder;
				files = getFileList(folder);
			} while (_currentFolder != null && !_currentFolder.equals(folder));

			// An empty folder is not shown: the current folder reverts to the last shown one and a
			// message appears. For example, opening an empty "/a/b" from "/a" leaves "/a" listed
			// and current.
			if (files == null || files.size() == 0) {
				if (_shownFolder != null) {
					_currentFolder = _shownFolder;
				}
				closeProgressBar();
				//显示没有子文件信息
				showMessage(getString(R.string.fileexplore_nochild_folder), 17);
				return;
			}
			// The final list goes through readyAll, replacing any partial page shown earlier.
			if (FolderListActivity.this.MainHandler != null) {
				FolderListActivity.this.MainHandler.readyAll(files);
			}
		}
	}
}
