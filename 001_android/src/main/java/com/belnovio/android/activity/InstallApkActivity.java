/*
 * Installs one recommended app, passed in the launching intent as an AppItem, either on this phone
 * or on a remote device reached over ADB, and shows each stage in a swappable InstallApkView.
 * fillContent replaces the layout's single child with a view of a numbered type, and onBtnClick
 * maps that view's button event ids to finishing, starting or retrying an install. inistallApk
 * installs the APK if it is already on disk; otherwise it downloads it to a temp file, renames it
 * into place and calls itself again. Background work reports back through Utility.runInUIThread,
 * and onDestroy clears the shared fields, so callbacks recheck them for null.
 */
package com.belnovio.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belnovio.android.AppListManager;
import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adb.ADBDevice;
import com.belnovio.android.adb.ADBHelper;
import com.belnovio.android.adb.PackageUtils;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.InstallApkView;
import com.belnovio.android.view.widget.MRTopBar;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class InstallApkActivity extends MRBaseActivity implements InstallApkView.InstallApkCallback{
	
	/**
	 * Holds the single current InstallApkView; nulled in onDestroy so late callbacks stop updating
	 * the UI.
	 */
	private LinearLayout _initapkLayout = null;
	private InstallApkView _currentItemView = null;
	private AppItem _currentAppItem = null;
	/**
	 * Target of the install: built from the Wi-Fi address for view type 2, or handed over with
	 * button event 3.
	 */
	private ADBDevice _curAdbDevice = null;
	/**
	 * Thread returned by HttpRequest.downloadFile; interrupted in onDestroy and cleared by the
	 * download callbacks once they finish.
	 */
	private Thread _downloadThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installapk_activity);
		_initapkLayout = (LinearLayout)findViewById(R.id.initapkLayout);
		MRTopBar topBar = getCustomTopBar();
		if(topBar != null){
			topBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reading the intent is posted to MainHandler so it runs after the window is attached; if
		// the handler is null nothing is shown or installed.
		if(MainHandler != null){
			MainHandler.post(new Runnable(){
				@Override
				public void run() {
					Intent intent = getIntent();
					if(intent != null){
						if(intent.hasExtra("appitem")){
							_currentAppItem = (AppItem)intent.getSerializableExtra("appitem");
						}
						if(_currentAppItem == null){
							finish();
						}
						// viewType defaults to 1; type 2 means install straight away on this
						// phone, so a local ADBDevice is built from the Wi-Fi IP (empty string
						// when there is none) and the running SDK level.
						int viewType = intent.getIntExtra("viewType", 1);
						fillContent(viewType);
						if(viewType == 2){
							InetAddress ia = Reachability.getInstance().getWifiIp();
							_curAdbDevice = new ADBDevice(ia != null?ia.getHostAddress():"", getResources().getString(R.string.menu_local), 1000, Build.VERSION.SDK_INT);
							inistallApk();
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the download thread to stop so it does not keep working for a destroyed screen;
		// exceptions from interrupt are ignored.
		if(_downloadThread != null){
			try {
				_downloadThread.interrupt();
			} catch (Exception e) {
			}			
			_downloadThread = null;
		}
		
		if(_initapkLayout != null && _initapkLayout.getChildCount() > 0){
			_initapkLayout.removeAllViews();
		}
		// Callbacks still running afterwards test these fields for null, and isDestoryed, before
		// touching the UI.
		_initapkLayout = null;
		_currentItemView = null;
		_currentAppItem = null;
		_curAdbDevice = null;
	}
	
	/**
	 * Replaces whatever view is showing with a new one for viewType and fills it from the current
	 * AppItem; after onDestroy the layout is null and this does nothing.
	 */
	public void fillContent(int viewType){
		if(_initapkLayout != null){
			if(_initapkLayout.getChildCount() > 0){
				_initapkLayout.removeAllViews();
			}
			
			_currentItemView = InstallApkView.createInstallApkView(this, viewType, this);
			if(_currentItemView != null){
				_initapkLayout.addView(_currentItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				_currentItemView.initView(_currentAppItem);
			}
		}
	}
	
	@Override
	public void onBtnClick(int eventId, ADBDevice adb) {
		// Event ids 1, 4 and 6 close the screen; 3 takes the device chosen in the view and
		// installs on it; 5 retries on the device already chosen. Any other id is ignored.
		if(eventId == 1 || eventId == 6){
			finish();
		}else if(eventId == 3){
			if(_currentAppItem != null){
				_curAdbDevice = adb;
				fillContent(2);
				inistallApk();
			}		
		}else if(eventId == 4){
			finish();
		}else if(eventId == 5){
			if(_currentAppItem != null && _curAdbDevice != null){
				fillContent(2);
				inistallApk();
			}
		}
	}
	
	private void inistallApk(){
		// A device, an item and a package name are all needed, since both the cached APK path and
		// the temp download name are derived from the package name.
		if(_curAdbDevice == null || _currentAppItem == null || Utility.stringIsEmpty(_currentAppItem.packageName)){
			return;
		}
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("app", _currentAppItem.title);
		param.put("device", _curAdbDevice.isLocalDevice() ? "local" : "remote");
		AnalyticsHelper.onEvent(this, "ReommendApk_Install",param);
		
		// An explicit appFilePath wins; otherwise the cached path from package name and id is
		// used, which is also where a finished download gets renamed to.
		String apkFile = _currentAppItem.appFilePath;
		if(Utility.stringIsEmpty(apkFile)){
			apkFile = AppListManager.getAppApkPath(_currentAppItem.packageName, _currentAppItem.id);
		}
		final String file = apkFile;
		if(Utility.isFileExists(file)){
			Utility.runInUIThread(new Runnable(){
				@Override
				public void run() {
					if(_currentItemView != null){
						_currentItemView.setTipsDesc(String.format(getString(R.string.installapk_installing_install_tips), _currentAppItem.title));
					}
					
				}});
			
			Utility.runInBackground(new Runnable(){
				@Override
				public void run() {
					if(_curAdbDevice != null && _currentAppItem != null){
						// The SDK check applies only when the device reports a positive version;
						// e.g. minSdkVer 21 on a device at 19 fails with INSTALL_FAILED_OLDER_SDK
						// and no install is attempted.
						if(_curAdbDevice.getSdkVersion() > 0 && _currentAppItem.minSdkVer > _curAdbDevice.getSdkVersion()){
							installFaildTips(PackageUtils.InstallErrorCode.INSTALL_FAILED_OLDER_SDK.ordinal(), _curAdbDevice.isLocalDevice());
						}else{
							if(_curAdbDevice.isLocalDevice()){
								int result = MRUtility.installApk(file, getApplicationContext());
								// A result of 0 counts as success and closes the screen; any other
								// value is shown as the DEFAULT error.
								if (result != 0) {
									installFaildTips(PackageUtils.InstallErrorCode.DEFAULT.ordinal(), true);
								} else {
									AnalyticsHelper.onEvent(InstallApkActivity.this,
											"ReommendApk_Install_Result", "localSuccess");
									finish();
								}
							}else{
								// Remote path: connect over ADB to the device IP, install, then
								// read the Status field of the JSON reply.
								boolean con = ADBHelper.getADBHelper().connectDevice(_curAdbDevice.getIp());
								if(con){
									String result = PackageUtils.installPackage(file, _curAdbDevice.getIp(), "");
									// Once the activity is destroyed the reply is dropped with no
									// analytics or UI update.
									if(!isDestoryed()){
										JSONObject json = (JSONObject) Utility.parseJSONObject(result);
										if(json != null && json.has("Status")){
											try {
												String sStr = json.getString("Status");
												if("Success".equals(sStr)){
													AnalyticsHelper.onEvent(InstallApkActivity.this,
															"ReommendApk_Install_Result", "remoteSuccess");
													Utility.runInUIThread(new Runnable(){
														@Override
														public void run() {
															fillContent(3);
															if(_currentItemView != null && _curAdbDevice != null){
																_currentItemView.setTipsDesc(String.format(getString(R.string.installapk_installsucess_message), _curAdbDevice.getName()));
															}
														}});
												}else if("Failure".equals(sStr)){
													// On Failure the reply's error value is taken as an
													// InstallErrorCode ordinal; installFaildTips checks
													// its range.
													int error = Utility.parseInt(json.get("error"));
													installFaildTips(error, false);
												}
											} catch (Exception e) {
												installFaildTips(PackageUtils.InstallErrorCode.DEFAULT.ordinal(), false);
											}
										}else{
											// A reply that does not parse as JSON or has no Status
											// counts as the DEFAULT error.
											installFaildTips(PackageUtils.InstallErrorCode.DEFAULT.ordinal(), false);
										}
									}
								}else{
									installFaildTips(PackageUtils.InstallErrorCode.INSTALL_FAILED_UNREACHABLEDEVICE.ordinal(), false);
								}
							}
						}
					}
				}});
		}else{
			// No APK on disk yet, so download it first; the tips format string receives the
			// progress text, first "..." and then e.g. "42%".
			final String downloadApkTips = getString(R.string.installapk_installing_tips);
			if(_currentItemView != null){
				Utility.runInUIThread(new Runnable(){
					@Override
					public void run() {
						if(_currentItemView != null){
							_currentItemView.setTipsDesc(String.format(downloadApkTips,"..."));
						}
					}});
			}
			
			String tempPath = Setting.getAppFilePath();
			String fileName = AppListManager.getAppApkTempName(_currentAppItem.packageName);
			// Downloading to a temp name under the app file path keeps a partial file from being
			// taken for a finished APK at the final path.
			final String tempFile = Utility.combinePath(tempPath, fileName);
			_downloadThread = HttpRequest.downloadFile(_currentAppItem.downloadUrl, fileName, true,
					new HttpRequest.OnDownloadProgress() {					
						@Override
						public void onProgressChanged(final int progress,
								final float speed) {
							if(_currentItemView != null){
								Utility.runInUIThread(new Runnable(){
									@Override
									public void run() {
										if(_currentItemView != null){
											_currentItemView.setTipsDesc(String.format(downloadApkTips, progress + "%"));
										}
									}});
							}
						}
						
						@Override
						public void onError(Exception e) {
							AnalyticsHelper.onEvent(InstallApkActivity.this,
									"ReommendApk_Install_Result", "downloadFailed");
							// Cleared so onDestroy does not interrupt a thread that has already
							// ended.
							_downloadThread = null;
							File file = new File(tempFile);
							if (file.exists()) {
								Utility.deleteFile(file);
							}
							if (!isDestoryed()) {
								if(_currentItemView != null){
									Utility.runInUIThread(new Runnable(){
										@Override
										public void run() {
											if(_currentItemView != null){
												_currentItemView.setTipsDesc(getString(R.string.installapk_installing_downloaderror_tips));
											}
										}});
								}
							}
						}
						
						@Override
						public void onCompleted(long totalSize) {
							_downloadThread = null;
							File tempApk = new File(tempFile);
							// A missing temp file or a zero size counts as a failed download. On
							// success the file is renamed to the final path and inistallApk runs
							// again, now finding the file and taking the install branch.
							if (tempApk.exists() && totalSize > 0) {
								tempApk.renameTo(new File(file));
								if (!isDestoryed()) {
									inistallApk();
								}
							} else {
								AnalyticsHelper.onEvent(InstallApkActivity.this,
										"ReommendApk_Install_Result", "downloadFailed");								
								if (!isDestoryed() && _currentItemView != null) {
									Utility.runInUIThread(new Runnable(){
										@Override
										public void run() {
											if(_currentItemView != null){
												_currentItemView.setTipsDesc(getString(R.string.installapk_installing_downloaderror_tips));
											}
										}});
								}
							}
						}
					});
		}
	}
	
	/**
	 * errorCode is an InstallErrorCode ordinal: its enum name goes to analytics, with UNKNOWN when
	 * out of range, and the same index picks the text from installapk_errormessage. Called from
	 * background threads, so switching to the failure view is posted to the UI thread.
	 */
	private void installFaildTips(final int errorCode, boolean isLocal){
		String error = "UNKNOWN";
		if(errorCode >= 0 && errorCode < PackageUtils.InstallErrorCode.values().length){
			error = PackageUtils.InstallErrorCode.values()[errorCode].name();
		}
		AnalyticsHelper.onEvent(this, "ReommendApk_Install_Result", (isLocal ? "local_" : "remote_") + error);
		final String[] errorMsg = getResources().getStringArray(R.array.installapk_errormessage);
		Utility.runInUIThread(new Runnable(){
			@Override
			public void run() {
				fillContent(4);
				if(_currentItemView != null){
					if(errorMsg.length > 0){
						// unknown error codes fall back to the first message
						if(errorCode < 0 || errorCode >= errorMsg.length){
							_currentItemView.setTipsDesc(errorMsg[0]);
						}else{
							_currentItemView.setTipsDesc(errorMsg[errorCode]);
						}
					}
				}
			}});
		
	}

}
