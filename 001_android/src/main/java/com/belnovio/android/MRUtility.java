/*
 * Collects static helpers used across the player app: converting storage folder paths between full
 * mount paths and short display names, prompting for a store rating, checking download space and
 * network type to pause or resume downloads, cleaning temp and orphaned download folders, and
 * choosing and loading the native decoder libraries for the CPU. Most helpers fetch a Context from
 * Utility on each call and return quietly when none is available. The network helpers share two
 * static fields, the last seen network status and whether the mobile-data reminder was shown for
 * it; without initCurrentNetworkStatus that baseline is None. checkNativeLibs caches the detected
 * package and suffix pair in NativeLibs and hands it to LoadLibsFromPkg, which tries several
 * directories in turn.
 */
package com.belnovio.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.database.DBHelper;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Bookmark;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.net.util.Reachability.NetworkStatus;
import com.belnovio.android.player.Anchor3JNICpudetect;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MRUtility {
    /**
     * Free-space thresholds selected by the LimitSpace config: checkFreeSpace maps 0 to 2048 MB, 1
     * to 1024 MB, 2 to 500 MB and 3 to 200 MB, and also uses the value as an index into the
     * download_space_count string array.
     */
    public static final int LIMITSPACETYPE2G 	= 0;				
    public static final int LIMITSPACETYPE1G 	= 1;	
    public static final int LIMITSPACETYPE500MB = 2;				
    public static final int LIMITSPACETYPE200MB = 3;
    
    /**
     * Cached result of getNativeLibs as {plugin package name, library suffix}, filled on the first
     * checkNativeLibs call and reused afterwards; both elements stay null when the CPU
     * architecture string starts with none of 5, 6 or 7.
     */
    public static String[] NativeLibs 		= null;
    
    /**
     * Rewrites a full folder path into its short display form by swapping the matching full-name
     * prefix for the short folder name. The external-SD prefix is tested first, so a path matching
     * both is handled as external. The trailing slash is added only for the prefix test; the
     * substring starts at prefix length minus one, so the slash ending the prefix stays after the
     * short name. Null or empty input returns an empty string, and without resources the path is
     * returned unchanged.
     */
    public static String finalfolderPath(String folderPath){
    	String finalpath;
    	if(folderPath!=null&&!folderPath.equals("")){
    		String tempfolder;
    		if(!folderPath.endsWith("/")){
    		 tempfolder = folderPath + '/';
    		}else{
    		tempfolder = folderPath;
    		}
    		Context c = Utility.getContext();
    		Resources res = c == null ? null : c.getResources();
    		if(res!=null){
    		// The short names go through getResourceString, which can swap them when isKonka is
    		// true and the extended card is absent, while the full names are read straight from
    		// resources.
    		String folder_sdcard 						= MRUtility.getResourceString(R.string.prompt_folder_sdcard);
    		String sdcard_external_sd 			= MRUtility.getResourceString(R.string.prompt_folder_sdcard_external_sd);
    		String fullfolder_sdcard 				= res.getString(R.string.prompt_fullfoldername_sdcard);
    		String fullsdcard_external_sd 	= res.getString(R.string.prompt_fullfoldername_sdcard_external_sd);
    		 if(tempfolder.startsWith(fullsdcard_external_sd)){
    			 finalpath = sdcard_external_sd + folderPath.substring(fullsdcard_external_sd.length() - 1); 
    	      }else if(tempfolder.startsWith(fullfolder_sdcard)){
    	    	 finalpath =  folder_sdcard + folderPath.substring(fullfolder_sdcard.length() - 1);
    	      }else{
    	    	 finalpath = folderPath;   
    	      }
    		}else{
    			finalpath = folderPath;	
    		}
    	}else{
    		finalpath = "";
    	}
    	
    	return finalpath;
    }
    /**
     * Replaces the sdcard folder name inside a path with its short display name, for paths under a
     * full-name prefix or equal, ignoring case, to the bare folder name. Unlike finalfolderPath it
     * uses String.replace, so every occurrence of the folder name is replaced, not only the
     * prefix. Empty input or no current context gives an empty string.
     */
    public static String getCovertPath(String path){
    	String convertPath = path;
    	Context context = Utility.getCurrentContext();
    	if (!Utility.stringIsEmpty(path) && context != null) {
    		String temppath = path.endsWith("/") ? path : path + "/";
    		if (temppath.startsWith(context.getString(R.string.prompt_fullfoldername_sdcard)) ||
    			path.equalsIgnoreCase(context.getString(R.string.prompt_foldername_sdcard))){
    			convertPath = convertPath.replace(context.getString(R.string.prompt_foldername_sdcard),
    					getResourceString(R.string.prompt_folder_sdcard));
    		} else if (temppath.startsWith(context.getString(R.string.prompt_fullfoldername_sdcard_external_sd)) ||
    				(path.equalsIgnoreCase(context.getString(R.string.prompt_foldername_sdcard_external_sd)))){
    			// When the path ends in the sdcard short name followed by the external short name,
    			// that two-segment pair is collapsed to the external short name alone instead of
    			// replacing the external folder name.
    			if(temppath.endsWith("/" + MRUtility.getResourceString(R.string.prompt_folder_sdcard) + "/" + MRUtility.getResourceString(R.string.prompt_folder_sdcard_external_sd) + "/")){
    				convertPath = convertPath.replace((MRUtility.getResourceString(R.string.prompt_folder_sdcard)+"/"+MRUtility.getResourceString(R.string.prompt_folder_sdcard_external_sd)),
        					MRUtility.getResourceString(R.string.prompt_folder_sdcard_external_sd));
    			}else{
    	    		convertPath = convertPath.replace(context.getString(R.string.prompt_foldername_sdcard_external_sd),
        					MRUtility.getResourceString(R.string.prompt_folder_sdcard_external_sd));
    			}
    		}
    	}else{
    		convertPath = "";
    	}
    	return convertPath;
    }
    /**
     * True only for non-empty paths that, once given a trailing slash, start with either full-name
     * prefix; the bare folder names that getCovertPath also accepts are not counted here.
     */
    public static boolean needCovertPath(String path){
    	
    	boolean needCovertPath = false;
    	Context context = Utility.getCurrentContext();
    	if (!Utility.stringIsEmpty(path) && context != null) {
    		String temppath = path.endsWith("/") ? path : path + "/";
    		if (temppath.startsWith(context.getString(R.string.prompt_fullfoldername_sdcard)) ||
					temppath.startsWith(context.getString(R.string.prompt_fullfoldername_sdcard_external_sd))){
    			needCovertPath = true;
			} 
    	}
    	return needCovertPath;
    }
    
    /**
     * Shows a short toast explaining why a URI could not be opened, choosing the message by
     * scheme: market, http, or any other. Nothing is shown when the context, the URI or its scheme
     * is null.
     */
    public static void handleActivityNotFoundError(Uri uri) {
    	Context context = Utility.getCurrentContext();
    	if (context != null && uri != null) {
    		String scheme = uri.getScheme();
    		if (scheme != null) {
    			String message;
    			if (scheme.equalsIgnoreCase("market"))
    				message = context.getString(R.string.notfound_market_message);
    			else if (scheme.equalsIgnoreCase("http"))
    				message = context.getString(R.string.notfound_http_message);
    			else
    				message = context.getString(R.string.notfound_activity_message);
    			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    /**
     * Shows the rating prompt only after a configured number of checking days and never once
     * rated. State lives in four config keys: rate_rated stops prompting once non-zero, rate_date
     * holds the last day checked, rate_checktimes counts checking days, and rate_maxtimes sets the
     * threshold. Does nothing when Utility.checkRealNetwork is false.
     */
    public static void rate() {
    	if(Utility.checkRealNetwork()){
	    	final Context context = Utility.getCurrentContext();
	    	if (context == null)
	    		return;
	    	
	    	int rated = Setting.getConfigInt("rate_rated");
	    	if (rated != 0)
	    		return;
	    	
	    	int rateDate = Setting.getConfigInt("rate_date");
	    	Date now = new Date();
	    	// Packs the date into one int as year*10000 + month*100 + day from Date's fields,
	    	// where getYear counts from 1900 and getMonth from zero; for example year field 124,
	    	// month index 2 and day 5 give 1240205, always non-zero.
	    	final int today = now.getYear() * 10000 + now.getMonth() * 100 + now.getDate();
	    	if (today == rateDate) 
	    		return;
	    	
	    	int checkTimes = Setting.getConfigInt("rate_checktimes");
	    	int configTimes = Setting.getConfigInt("rate_maxtimes");
	    	// A missing or out-of-range rate_maxtimes (zero, negative or over 1000) falls back to
	    	// 5.
	    	if (configTimes <= 0 || configTimes > 1000)
	    		configTimes = 5;
	    	// With the default of 5 the stored count goes 1, 2, 3, 4 on earlier checking days; the
	    	// fifth reaches 5, shows the dialog and resets the count to 0 so the cycle restarts.
	    	if (++checkTimes >= configTimes) {
	    		AnalyticsHelper.onEvent(context, "Others", "rate_showDialog");
	    		Dialog dialog = new MyDialog(context).setIcon(R.drawable.dialog_info)
				.setTitle(R.string.ratedialog_title)
				.setMessage(R.string.ratedialog_message)
				.setPositiveButton(R.string.ratedialog_button_next, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				})
				.setNegativeButton(R.string.ratedialog_button_rate, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnalyticsHelper.onEvent(context, "Others", "rate_clickOKButton");
						Uri uri = Uri.parse(context.getString(R.string.ratedialog_url));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							handleActivityNotFoundError(uri);
						}
						// Stores today's packed date, which is non-zero, so the rated check above
						// stops all later prompts; this is saved even when no activity could open
						// the URL.
						Setting.setConfig("rate_rated", Integer.toString(today));
					}
				})
				.create(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						
					}
					
				});
	            dialog.show();
	            checkTimes = 0;
	    	}
	    	// Both values are saved on every checking day, so a second call on the same day
	    	// returns early at the date comparison.
	    	Setting.setConfig("rate_checktimes", Integer.toString(checkTimes));
	    	Setting.setConfig("rate_date", Integer.toString(today));
    	}
    }

    /**
     * True when the running package name equals, ignoring case, one fixed package name;
     * getResourceString uses it to decide whether to swap folder names. False when no context
     * exists.
     */
    public static boolean isKonka() {
    	Context context = Utility.getContext();
    	if (context == null)
    		return false;
    	String packagename = context.getPackageName();
    	return packagename.equalsIgnoreCase("com.belnovio.android.konka");
    }
    
    /**
     * Config key holding the extended-card availability seen at the last database path change, as
     * "true" or "false".
     */
    public static String CONFIG_KONKA_SD = "config_konka_sd";
    /**
     * Rewrites stored SD paths in the database only when extended-card availability differs from
     * the value saved under CONFIG_KONKA_SD, or when nothing is saved yet. The new availability is
     * saved only after the database update ran, so a missing DBHelper leaves the check to repeat
     * on the next call.
     */
    public static void changeSDPath() {
    	boolean available = Utility.isExtendSDAvaiable();
    	String config = Setting.getConfig(CONFIG_KONKA_SD);
    	if (!Utility.stringIsEmpty(config)) {
    		boolean oldAvaiable = Boolean.parseBoolean(config);
    		if (oldAvaiable == available)
    			return;
    	}
    	DBHelper dbHelper = DBHelper.getInstance();
    	if (dbHelper != null) {
    		dbHelper.changeSDPathInDB();
    		dbHelper.close();
    		Setting.setConfig(CONFIG_KONKA_SD, String.valueOf(available));
    	}
    }
    
    /**
     * Reads a string resource, returning an empty string when no context or resources exist. For
     * the isKonka package with no extended card, the two short folder-name ids are swapped, so
     * asking for the sdcard name yields the external name and the reverse; all other ids pass
     * through.
     */
    public static String getResourceString(int id) {
    	Context context = Utility.getContext();
		Resources res = context == null ? null : context.getResources();
		if (res == null)
			return "";
		if (isKonka()) {
			if (!Utility.isExtendSDAvaiable()) {
				if (id == R.string.prompt_folder_sdcard) {
					id = R.string.prompt_folder_sdcard_external_sd;
				} else if (id == R.string.prompt_folder_sdcard_external_sd) {
					id = R.string.prompt_folder_sdcard;
				}
			}
		}
		return res.getString(id);
    }

    /**
     * Builds a playlist of the video files in the given file's folder, with that file as the
     * current entry. If the folder listing does not contain it (compared ignoring case), it is
     * appended at the end so the playlist includes it. Returns null for an empty path, a missing
     * file or a directory.
     */
    public static PlayList getPlayList(String videoFile) {
        PlayList playList = null; 
    	if (!Utility.stringIsEmpty(videoFile)) {
    		File file = null;
    		try {
    			file = new File(videoFile);
    		} catch (Exception e) { }
    		if ((file == null || file.exists()) && !file.isDirectory()) {
    			String folder = file.getParent();
    			List<FileItem> fileList = FileItem.getVideoFiles(folder);
    			boolean found = false;
    			for (FileItem fileItem : fileList) {
    				if (fileItem.FilePath.equalsIgnoreCase(videoFile)) {
    					found = true;
    					break;
    				}
    			}
    			if (!found){
    				FileItem fileItem = new FileItem();
    				fileItem.FilePath = videoFile;
    				fileList.add(fileItem);
    			}
    			playList = new PlayList(fileList, videoFile);
    		}
    	}
		return playList;
    }
    
    /**
     * Returns false when the download folder is not a directory or has less free space than the
     * configured limit, and true otherwise, including when external storage is not mounted. Free
     * space is whole megabytes from StatFs block counts; for example 51200 available blocks of
     * 4096 bytes give 209715200 bytes, 200 MB, which passes the 200 MB limit but fails the 500 MB
     * one.
     */
    public static boolean checkFreeSpace(){ 
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String downLoadFolder = Setting.getDownloadingFolder(); 
			File file = new File(downLoadFolder);
			if(!file.isDirectory()){
				return false;
			}
			StatFs stat = new StatFs(downLoadFolder); 	
			long blockSize = stat.getBlockSize(); 
			long availableBlocks = stat.getAvailableBlocks(); 
			long totalFreeSpace = (availableBlocks*blockSize)/1024/1024;			
			// LimitSpace defaults to the 1 GB type when unset.
			final int limitType = Utility.parseInt(Setting.getConfig("LimitSpace", String.valueOf(MRUtility.LIMITSPACETYPE1G)));
			if((limitType == MRUtility.LIMITSPACETYPE200MB && totalFreeSpace < 200) || (limitType == MRUtility.LIMITSPACETYPE500MB && totalFreeSpace < 500) ||
					(limitType == MRUtility.LIMITSPACETYPE1G  && totalFreeSpace < 1024) || (limitType == MRUtility.LIMITSPACETYPE2G && totalFreeSpace < 2048) ){			 
				// The alert is shown only when something would be downloaded: an active download,
				// a next item from getNextDownloading, or a pending entry, checked in that order.
				boolean needAlert = false;
				ArrayList<Downloading> downloadingList = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.DOWNLOADING);
				if (downloadingList != null && downloadingList.size() > 0)
					needAlert = true;
				if (!needAlert) {
					Downloading downloading = Downloading.getNextDownloading();
					if (downloading != null)
						needAlert = true;
					else {
						downloadingList = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.PENDING);
						if (downloadingList != null && downloadingList.size() > 0)
							needAlert = true;
					}
				}
				if (needAlert) {
					// The dialog is posted to the main activity's messageListener and built when
					// that runnable runs; nothing is shown when no activity instance exists, but
					// false is still returned.
					final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if (instance != null) {
						instance.messageListener.post(new Runnable() {
							
							@Override
							public void run() {
								Context context = Utility.getCurrentContext();
								String spaceMessage[] = context.getResources().getStringArray(R.array.download_space_count);
								String spaceCount;
								// A limit type beyond the array's last index falls back to the
								// first message.
								if(limitType > spaceMessage.length-1){
									spaceCount = spaceMessage[0];
								}else{
									spaceCount = spaceMessage[limitType];
								}							
								String msg = String.format(context.getString(R.string.limittype_nospace), spaceCount);	
								MyDialog mydialog = new MyDialog(context).setIcon(R.drawable.dialog_info)
															.setTitle(R.string.limittype_nospace_title)
															.setMessage(msg)
															.setPositiveButton(R.string.ok, null);
																		
																	
								Dialog dialog = mydialog.create(null);
								dialog.show();	
							}
						});					
					}
				}
				// Low space returns false whether or not the alert was shown.
				return false;
			}
		}
		return true;		
    }

    /**
     * Last network status seen by showNetworkInfo, used to detect changes between calls; it starts
     * as None until initCurrentNetworkStatus reads the real status.
     */
    private static NetworkStatus _currentNetworkStatus = NetworkStatus.None;
    /**
     * Whether the mobile-data reminder has been shown since the status last changed; cleared on
     * every change.
     */
    private static boolean _hadPrompted = false;
    public static void initCurrentNetworkStatus() {
    	_currentNetworkStatus = Reachability.getNetworkStatus();
    }
    
    /**
     * Runs the network check with the mobile-data reminder allowed.
     */
    public static void showNetworkInfo() {
    	showNetworkInfo(true);
    }
    
    /**
     * Reacts to the current network type for playback and downloads, doing nothing when the main
     * activity is missing or finishing. Comparing with _currentNetworkStatus tells whether the
     * type changed since the last call; a change records the new type and clears _hadPrompted.
     * With no network, downloads pause; on WiFi, playback is flagged OK and a change restarts the
     * download queue; on mobile data the NetworkConfig setting decides whether playback and
     * downloads stop with a warning.
     */
    public static void showNetworkInfo(boolean alertFor3G) {
    	final MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
    	final PlayerActivity player = PlayerActivity.getInstance();
    	if (instance == null || instance.isFinishing())
    		return;
    	
    	boolean isPlaying = player != null && !player.isFinishing();
    	NetworkStatus status = Reachability.getNetworkStatus();
    	
    	boolean isNetworkStatusChanged = _currentNetworkStatus != status;
    	
    	if(isNetworkStatusChanged) {
    		_currentNetworkStatus = status;
    		_hadPrompted = false;
    	}

    	if (status == NetworkStatus.None) {
    		// The unreachable message goes to the activity only when the status did not change and
    		// nothing is playing; the dialog appears only if the player's setNetworkOK(false)
    		// returns true.
    		if (!isNetworkStatusChanged && !isPlaying)
    			instance.SendMessage(7, instance.getString(R.string.network_info_noreachable), null);
    		if (isPlaying && player.setNetworkOK(false))
    			showDialog(R.string.network_alert_title, R.string.network_info_noreachable);
    		DownloadHelper.getInstance().pauseCurrent();
    		
    	} else if (status == NetworkStatus.WiFi) {
    		if (isPlaying)
    			player.setNetworkOK(true);
    		// Only a change to WiFi restarts the queue; repeated calls while already on WiFi leave
    		// downloads as they are.
    		if (isNetworkStatusChanged) {
	    		DownloadHelper.getInstance().pauseCurrent();
	    		DownloadHelper.getInstance().downloadNext();
    		}
    		
    	} else if (status == NetworkStatus.WWAN) {
    		// NetworkConfig defaults to true; when true, playback is flagged not OK and downloads
    		// pause on mobile data, and when false both carry on.
    		boolean needAlert = Boolean.parseBoolean(Setting.getConfig("NetworkConfig", String.valueOf(true)));
    		
    		if (needAlert) {
    			boolean playerNeedAlert = false;
    			if (isPlaying)
    				playerNeedAlert = player.setNetworkOK(false);
    			
    			DownloadHelper.getInstance().pauseCurrent();
	    		
	    		// needAlert is reused here for whether to prompt. Together the branches make it
	    		// true whenever the status did not change, and on a change only when a download is
	    		// queued and nothing plays; for example switching from WiFi to mobile during
	    		// playback gives false, though the player's own setNetworkOK result can still
	    		// force the dialog.
	    		if ((isNetworkStatusChanged && DownloadHelper.getInstance().hasDownloading() && !isPlaying ) || (!isNetworkStatusChanged && !_hadPrompted))
	    			needAlert = true;
	    		else if (!isNetworkStatusChanged)
	    			needAlert = true;
	    		else
	    			needAlert = false;
	    		
	    		int nowifi_show_Checked = Integer.parseInt(Setting.getConfig("nowifi_show_remind", String.valueOf(0)));
	    		// && binds tighter than ||, so this is (needAlert and alertFor3G) or
	    		// playerNeedAlert, with the do-not-remind setting applied to both.
	    		if ((needAlert && alertFor3G || playerNeedAlert) && nowifi_show_Checked == 0) {
	    			_hadPrompted = true;
	    			nowifiRemindDialog(R.string.network_alert_title, R.string.network_alert_message_wwan_off);				
				}
    		}else{
    			int nowifi_show_Checked = Integer.parseInt(Setting.getConfig("nowifi_show_remind", String.valueOf(0)));
    			// With mobile data allowed, the reminder shows on a change with downloads queued
    			// or once per unchanged status, and only when alertFor3G is set and reminders are
    			// on; _hadPrompted keeps repeated calls on the same status from showing it again.
    			if(((isNetworkStatusChanged && DownloadHelper.getInstance().hasDownloading()) ||
	    				(!isNetworkStatusChanged && !_hadPrompted )) && alertFor3G && nowifi_show_Checked == 0) {
	    			_hadPrompted = true;
	    			nowifiRemindDialog(R.string.network_alert_title, R.string.network_alert_message_wwan_on);
	    		}
    			if (isPlaying)
    				player.setNetworkOK(true);
        		if (isNetworkStatusChanged) {
    	    		DownloadHelper.getInstance().pauseCurrent();
    	    		DownloadHelper.getInstance().downloadNext();
        		}
    		}
    	}
    }

    /**
     * Shows a reminder dialog on the UI thread with OK and a do-not-remind button; the latter
     * stores 1 under nowifi_show_remind, which showNetworkInfo checks before any later reminder.
     * The context is fetched when the runnable runs, and nothing is shown if none is current.
     */
    public static void nowifiRemindDialog(final int titleResId, final int msgResId) {
    	Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
		    	Context context = Utility.getCurrentContext();
		    	if (context == null)
		    		return;
		    	
		    	new MyDialog(context).setIcon(R.drawable.dialog_info)
				.setTitle(titleResId)
				.setMessage(msgResId)
				.setNegativeButton(R.string.setting_download_nowifi_show_remind_no, new View.OnClickListener(){
					public void onClick(View v){
						Setting.setConfig("nowifi_show_remind", String.valueOf(1));
					}
				})
				.setPositiveButton(R.string.ok, null)
				.create(null).show();				
			}
		});
    }

    /**
     * Shows a plain informational dialog with an OK button on the UI thread, skipped when no
     * current context exists at that moment.
     */
    public static void showDialog(final int titleResId, final int msgResId) {
    	Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
		    	Context context = Utility.getCurrentContext();
		    	if (context == null)
		    		return;
		    	
		    	new MyDialog(context).setIcon(R.drawable.dialog_info)
				.setTitle(titleResId)
				.setMessage(msgResId)
				.setPositiveButton(R.string.ok, null)
				.create(null).show();
			}
		});
    }
    
    /**
     * Housekeeping pass: empties the temp directory, drops bookmark history older than 30 days,
     * deletes numbered download folders with no matching Downloading row, and deletes entries in
     * the getAppDataWeiboPath folder not listed by Downloading.getDownloadingExts(1). It then
     * records the run time under CleanTime. Any exception outside the temp step ends the pass and
     * is printed, so later steps are skipped.
     */
    public static void clean() {
    	try {
			long time = System.currentTimeMillis();
			// CleanTime is stored in seconds since the epoch, cast to int.
			int currentTime = (int) (System.currentTimeMillis() / 1000);
			try {
				File directory = new File(Setting.getTempPath());
				if (directory.exists()) {
					File[] files = directory.listFiles();
					for (File file: files) {
						file.delete();
					}
				}
			} catch (Exception e) { }
			// 30L keeps the product in long arithmetic: 30*24*60*60*1000 is 2592000000 ms, which
			// would overflow an int.
			Bookmark.cleaHistory(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
			
		    File downloadFolder = new File(Setting.getDownloadingFolder());
		    if (downloadFolder.exists()) {
		        DBHelper dbHelper = DBHelper.getInstance("main.db");
		        // Without a database the method returns here, skipping the remaining folder
		        // cleanup and the CleanTime update.
		        if (dbHelper == null)
		        	return;
		        ArrayList<HashMap<String, Object>> idArray = dbHelper.query("select Id from Downloading");
		        dbHelper.close();
		        List<Integer> idList = new ArrayList<Integer>();
		        if (idArray != null)
		        for (HashMap<String, Object> map : idArray) {
		        	int id = Utility.parseInt(map.get("Id"));
		        	idList.add(id);
		        }
		        
				File[] files = downloadFolder.listFiles();
				if (files != null)
				for (File file: files) {
					// Only subdirectories whose parsed name is a positive id absent from the
					// Downloading table are deleted; plain files are kept.
					if (file.isDirectory()) {
						int id = Utility.parseInt(file.getName());
						if (id > 0 && !idList.contains(id)) {
							Utility.deleteFile(file);
						}
					}
				}
		    }
		    
			File weiboDownloadFolder = new File(Setting.getAppDataWeiboPath());
			if (weiboDownloadFolder.exists()) {
				File[] files = weiboDownloadFolder.listFiles();
				if (files != null && files.length > 0) {
					// Entries are matched by exact file name against the list from
					// getDownloadingExts(1); any entry whose name is not in it is passed to
					// Utility.deleteFile.
					ArrayList<String> vidList = Downloading.getDownloadingExts(1);
					for (File file: files) {
						if (!vidList.contains(file.getName())) {
							Utility.deleteFile(file);
						}
					}
				}
            }
			Setting.setConfig("CleanTime", String.valueOf(currentTime));
        	Utility.LogD("Debug", "clean: "+(System.currentTimeMillis()-time));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Formats the current date as an eight-digit yyyyMMdd string in the default time zone,
     * building a new formatter on each call.
     */
    @SuppressLint("SimpleDateFormat") 
    public static String getTodayString() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	return sdf.format(new Date());
    }
    
    /**
     * Returns the LoadLibsFromPkg result for the detected CPU: 1 when both libraries loaded, 0
     * when no source held them, -1 when loading from the plugin package threw, and -2 when
     * getNativeLibs found no package for this CPU.
     */
    public static int checkNativeLibs(){
    	if (NativeLibs == null)
    		NativeLibs = getNativeLibs();
    	
    	return (NativeLibs[0] != null && NativeLibs[1] != null) ? LoadLibsFromPkg(NativeLibs[0], NativeLibs[1]) : -2;
    }
    
    /**
     * Picks the plugin package and library suffix from the CPU architecture reported by the native
     * detector. An architecture starting with 7 counts as ARMv6 when the processor string contains
     * "(v6l)". ARMv7 prefers NEON, then VFPv3, then plain; ARMv6 and ARMv5 choose by VFP support.
     * Any other architecture leaves both values null.
     */
    private static String[] getNativeLibs(){
    	
    	String lib_ver=null;
    	String pkgneeded=null;
    	Anchor3JNICpudetect cpu_info = new Anchor3JNICpudetect();
    	String cpuprocessor = cpu_info.getCPUProcessor();
    	String cpu_arch = cpu_info.getCPUArch();
    	boolean b_armv6 = false;
    	if(cpu_arch.startsWith("7")){ 
    		// The regex needs whitespace directly before "(v6l)" anywhere in the processor string,
    		// e.g. a processor line ending in " (v6l)".
    		if( cpuprocessor.matches(".*\\s+\\(v6l\\).*") )
    		{
    			b_armv6=true;
    		}
    	}		 
    		        if(cpu_arch.startsWith("7") && !b_armv6){ 
    		        	Utility.LogD("cpu_info", "armv7 cpu");
    		        	if(cpu_info.isSupportNeon())
    		        	{
    		        		Utility.LogD("cpu_info", "support Neon");
    		        		pkgneeded = "com.belnovio.android.libv7aneon";
    		        		lib_ver = "_v7neon";

    		        	}else if(cpu_info.isSupportVFPV3())
    		        	{
    		        		Utility.LogD("cpu_info", "support vfpv3");
    		        		pkgneeded = "com.belnovio.android.libv7avfpv3";
    		        		lib_ver = "_v7vfpv3";
    		        	}else{
    		        		Utility.LogD("cpu_info", "support vfp");
    		        		pkgneeded = "com.belnovio.android.libv7a";
    		        		lib_ver = "_v7a";
    		        	} 	
    		        }else if(cpu_arch.startsWith("6") || b_armv6){
    		        	Utility.LogD("cpu_info", "armv6");
    		        	if(cpu_info.isSupportVFP())
    		        	{
    		        		Utility.LogD("cpu_info", "support vfp");
    		        		pkgneeded = "com.belnovio.android.libv6vfp";
    		        		lib_ver = "_v6vfp";
    		        	}else{
    		        		pkgneeded = "com.belnovio.android.libv6";
    		        		lib_ver = "_v6";
    		        	}
    		        }
    		        else if(cpu_arch.startsWith("5")){
    		        	Utility.LogD("cpu_info", "armv5");

    		        	if(cpu_info.isSupportVFP())
    		        	{
    		        		Utility.LogD("cpu_info", "support vfp");
    		        		pkgneeded = "com.belnovio.android.libv5tevfp";
    		        		lib_ver = "_v5tevfp";		
    		        	}else{
    		        		pkgneeded = "com.belnovio.android.libv5te";
    		        		lib_ver = "_v5te";
    		        	}	
    		        }

    	return new String[] {pkgneeded, lib_ver};    	
    }
    /**
     * Loads the decoder and JNI libraries named from the suffix, e.g. _v7neon gives
     * libffmpeg_v7neon.so and libanchor3jni_v7neon.so. Sources are tried in order: the lib
     * directory beside the files dir; for APKs under /system/app also /system/lib, the files dir,
     * and copies extracted from the APK; finally the plugin package's lib directory. Each source
     * counts only when both files are present, and every success loads ffmpeg before the JNI
     * library and returns 1.
     */
    public static int LoadLibsFromPkg(String pkg, String version)
    {
           String ffmpg = "ffmpeg" + version;
           String anchorjni = "anchor3jni" + version;
           String libffmpg = "lib" + ffmpg + ".so";
           String libjni = "lib" + anchorjni + ".so";
           
           Context app = Utility.getContext();
           File appdir = app.getFilesDir();
           // CheckLibsInDir adds one per matching name, so count > 1 means both libraries are in
           // the directory.
           int count = CheckLibsInDir(new File(appdir, "../lib"), libffmpg, libjni);
           if(count > 1)
           {
               // System.loadLibrary takes the name without the lib prefix and .so suffix, while
               // the later System.load calls need full file paths.
               System.loadLibrary(ffmpg);
               System.loadLibrary(anchorjni);
               return 1;
           }
           
           ApplicationInfo appinfo = app.getApplicationInfo();
           // The three extra sources below are tried only when the APK's source path starts with
           // /system/app.
           if(appinfo.sourceDir.startsWith("/system/app"))
           {
               //check /system/lib
               File syslibdir = new File("/system/lib");
               count = CheckLibsInDir(syslibdir, libffmpg, libjni);
               if(count > 1)
               {
                   System.loadLibrary(ffmpg);
                   System.loadLibrary(anchorjni);
                   return 1;
               }
               
               //check the app's files dir
               count = CheckLibsInDir(appdir, libffmpg, libjni);
               if(count > 1)
               {
                   String path = appdir.getAbsolutePath() + File.separator;
                   System.load(path + libffmpg);
                   System.load(path + libjni);
                   return 1;
               }
               
               //copy the libs out of the apk
               boolean bDone = false;
               try
               {
                   if(!appdir.exists()) appdir.mkdirs();
                   ZipInputStream zipins = new ZipInputStream(new FileInputStream(appinfo.sourceDir));
                   byte[] buffer = new byte[8192];
                   while(true)
                   {
                      ZipEntry zipent = zipins.getNextEntry();
                      if(zipent == null) break;
                      
                      String filename = zipent.getName();
                      // Only the two wanted library files under lib/ are extracted, flattened to
                      // their base names in the files dir; if the APK holds them for several ABIs,
                      // each later entry overwrites the earlier copy.
                      if(filename.startsWith("lib/") && !zipent.isDirectory())
                      {
                         int sep = filename.lastIndexOf('/');
                         if(sep > -1) filename = filename.substring(sep + 1);
                         if(!(filename.equalsIgnoreCase(libjni) || filename.equalsIgnoreCase(libffmpg))) continue;
                         
                         File f = new File(appdir, filename);
                         Utility.LogD("Trace", "copy " + filename + " to " + f.getAbsolutePath());
                         
                         f.createNewFile();
                         FileOutputStream out = new FileOutputStream(f);
                         while(true)
                         {
                             // ZipInputStream.read returns -1 at the end of the current entry, so
                             // this loop copies exactly one entry.
                             int cb = zipins.read(buffer);
                             if(cb == -1) break;
                             out.write(buffer, 0, cb);
                         }
                         out.close();
                      }
                   }
                   zipins.close();
                   bDone = true;
               }
               catch(FileNotFoundException e)
               {
                   e.printStackTrace();
               }
               catch(IOException e)
               {
                   e.printStackTrace();
               }
               
               // bDone only means the archive was read through; the directory is rechecked so both
               // files must actually be present.
               if(bDone)
               {
                   //reload libs
                   count = CheckLibsInDir(appdir, libffmpg, libjni);
                   if(count > 1)
                   {
                       String path = appdir.getAbsolutePath() + File.separator;
                       System.load(path + libffmpg);
                       System.load(path + libjni);
                       return 1;
                   }
               }
           }
           
           //check plugin
           if (pkg != null) {
        	   boolean b_match = true;
        	   if(!pkg.equalsIgnoreCase("com.belnovio.android.libv7aneon"))
        	   {
        		   String minversion = Utility.getAppMetedata(Utility.getContext(), "MinPackageVersion"); 
            	   String pkgversion = getAppVersionName(app, pkg); 
                   if(Utility.compareVersion(pkgversion, minversion) < 0) {
                   	b_match = false; 
                   }
        	   }
        	   if(b_match && app.getPackageManager().checkSignatures(app.getPackageName(), pkg) != PackageManager.SIGNATURE_MATCH)
        	   {
        		   b_match = false;
        	   }
        	   if(b_match)
        	   {
    			   count = 0;
    			   // Libraries are read from the plugin's own data lib directory; a
    			   // SecurityException or UnsatisfiedLinkError here returns -1 instead of
    			   // propagating.
    			   String path = "/data/data/" + pkg + "/lib/";
    			   File dir = new File(path);
                   if (dir.exists()) {
                       String[] files = dir.list();
                       for (String file: files) {
                             if (file.equals(libffmpg))
                                  count++;
                             if (file.equals(libjni))
                                  count++;
                       }
    			   }
    			   if (count > 1) {                     
                       try
                       {
                           System.load(path + libffmpg);
                           System.load(path + libjni);
                           return 1;
                       }
                       catch(SecurityException e)
                       {
                           System.err.println(e);
                           return -1;
                       }
                       catch(UnsatisfiedLinkError e)
                       {
                           System.err.println(e);
                           return -1;
                       }
                   }
        	   }
           }
           
           // 0 means no source held both libraries, or the plugin package was rejected or absent.
           return 0;
    }
    
    /**
     * Counts how many of the two names appear in the directory listing, from 0 to 2; a missing
     * path, a non-directory or an empty or unreadable listing gives 0.
     */
    private static int CheckLibsInDir(File libdir, String libffmpg, String libjni)
    {
	    int count = 0;
        if(libdir.exists() && libdir.isDirectory())
        {
            String[] files = libdir.list();
            if(files != null && files.length > 0)
        	for (String file: files)
        	{
        		if (file.equals(libffmpg))
        			count++;
        		if (file.equals(libjni))
        			count++;
        	}
        }
        return count;
    }
    
    /**
     * Returns the installed package's version name, or an empty string when the package is not
     * found or has no version name.
     */
    private static String getAppVersionName(Context context, String pkgneeded) {
        String appVersionName = "";
        try {
            PackageInfo pi =context.getPackageManager().getPackageInfo(pkgneeded, 0);                                                              
            appVersionName = pi.versionName;
            if (appVersionName == null || appVersionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return appVersionName;
    }
    
    /**
     * Opens the system installer for an APK file in a new task. Returns 0 when the activity was
     * started and -1 when the context is null, the file is missing or starting fails.
     */
    public static int installApk(String apkFilePath,Context mainActivity)
    {
    	boolean fileExist=Utility.isFileExists(apkFilePath);
    	int errorcode=-1;
    	
    	if(mainActivity!=null){    
    		if(fileExist){
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent .setDataAndType(Uri. fromFile (new File(apkFilePath )), "application/vnd.android.package-archive" );
    			intent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			try{
    			   mainActivity.startActivity(intent);
    			   errorcode=0;
    			}catch(Exception e)  {
    				errorcode=-1;
    			}
    		}
    	}
    	return errorcode;
    }

	/**
	 * Shows the progress bar only when the context is an MRBaseActivity; other contexts are
	 * ignored.
	 */
	public static void showProgressView(Context context) {
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity) context).showProgressBar();
		}
	}

	/**
	 * Closes the progress bar only when it is showing, so repeated calls on an MRBaseActivity do
	 * nothing after the first.
	 */
	public static void closeProgressView(Context context) {
		if (context != null && context instanceof MRBaseActivity) {
			MRBaseActivity baseActivity = (MRBaseActivity) context;
			if (baseActivity.isProgressBarShowing()) {
				baseActivity.closeProgressBar();
			}
		}
	}
	
}
