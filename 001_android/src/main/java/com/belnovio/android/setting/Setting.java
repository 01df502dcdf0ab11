/*
 * Keeps app preferences as string values under fixed keys through the getConfig and setConfig
 * helpers from BaseSetting, with typed getters that supply defaults when a key is missing. Storage
 * paths come from external storage or from a fixed local folder, and several getters create the
 * folders they return. A few setters also publish changes through ObserverManager. The sync and
 * process pair fetch a settings JSON from the server domain and write its keys into the same
 * store, so remote values can replace local ones, including the server domain itself.
 */
package com.belnovio.android.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.belnovio.android.R;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.database.FileItemDBHelper;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.model.SortType;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.JsonParser;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All members are static; every value is stored as text, so getters parse and supply defaults
 * while setters convert with String.valueOf or toString.
 */
@SuppressLint({"SdCardPath","DefaultLocale"})
public class Setting extends BaseSetting {

	static final public String DEVICENAME = "android";
	// Fixed absolute root used by getLocalFolder, and from there by the download folder fallback
	// and the search engine icon folder; it is not asked of Environment like getDefaultFolder.
	private static final String _moliFolder = "/mnt/sdcard/BelnoVio/";
	
    public static String getDefaultFolder() {
        File sd = Environment.getExternalStorageDirectory(); 
        return sd.getAbsolutePath();
    }
	
	public static boolean isSDCardOK() {
		File sd = Environment.getExternalStorageDirectory(); 
		return sd.exists() && sd.canRead();
	}
	
	public static boolean isSDCardCanWrite() {
		File sd = Environment.getExternalStorageDirectory(); 
		return sd.exists() && sd.canWrite();
	}

	public static String getIconFolder() {
		return getAppFilePath();
	}

	// Each tab index has its own key, e.g. index 3 reads config_tab_filter3; a missing value is
	// false, and any text other than true (ignoring case) also parses as false.
	public static boolean getFilterSelected(int index) {
		String name = "config_tab_filter" + index;
		String selected =getConfig(name);
		return selected == null || selected == "" ? false : Boolean.parseBoolean(selected);
	}

	// Returns a two-element array: element 0 is the SortType, element 1 a Boolean that is true for
	// ascending. A leading minus marks descending, so "-X" yields {X, false} and "X" yields {X,
	// true}; with nothing stored the result is {None, true}. A name that is not a SortType
	// constant makes valueOf throw IllegalArgumentException.
	public static Object[] getSortSelected(int index) {
		String name = "config_tab_sort" + index;
		String selected = getConfig(name);
		SortType type = SortType.None;
		Boolean ascending = true;
		if (selected == null || selected == "") {
			type = SortType.None;
		} else if (selected.startsWith("-")) {
			type = SortType.valueOf(selected.substring(1));
			ascending = false;
		} else {
			type = SortType.valueOf(selected);
		}
		return new Object[] { type, ascending };
	}

	public static void setFilterSelected(int index, boolean selected) {
		String name = "config_tab_filter" + index;
		String value = String.valueOf(selected);
		setConfig(name, value);
	}

	// Writes the form getSortSelected reads: selected true stores the plain enum name, false
	// stores it after a leading minus.
	public static void setSortSelected(int index, SortType sortType,
			boolean selected) {
		if (selected)
			setConfig("config_tab_sort" + index, String.valueOf(sortType));
		else
			setConfig("config_tab_sort" + index, "-" + sortType);
	}
	
	public static void setIsOpenShare(Boolean isOpen) {
		if (isOpen) {
		}
    	setConfig("config_isopenshare", isOpen.toString());
	}
	
	// Without Wi-Fi, as Reachability reports it, this is false whatever the user saved;
	// getSettingIsOpenShare returns the saved choice alone.
	public static boolean getIsOpenShare() {
		if (!Reachability.getInstance().checkWifiwork())
			return false;
		return getSettingIsOpenShare();
	}
	
	public static boolean getSettingIsOpenShare() {
		String isOpenStr = getConfig("config_isopenshare");
		return Utility.stringIsEmpty(isOpenStr) ? false : Boolean.parseBoolean(isOpenStr);
	}
	
	public static Boolean clearPlayVideoTrace(){
		Boolean ret = FileItemDBHelper.clearVideoPlayHistory();
    	return ret;
	}
	
	// Clears the recent list, passes each FilePath from VideoData.getVideoFileWithoutFolder to
	// deleteVideoFile, clears play history, then refreshes VideoData. Only the result of the first
	// clear is returned.
	public static boolean clearRecentVideo() {
		Boolean ret = FileItemDBHelper.clearRecentVideoFile();
		ArrayList<FileItem> list = VideoData.getVideoFileWithoutFolder();
		if(list.size()>0){
			for(FileItem item:list){
				FileItemDBHelper.deleteVideoFile(item.FilePath);
			}
		}
		FileItemDBHelper.clearVideoPlayHistory();
		VideoData.RefreshAllVideoFiles();
    	return ret;
	}

	public static int getRecentCount() {
		return getConfigInt("config_play_recentcount", 10);
	}
	
	public static int getPlayInterval() {
		return getConfigInt("config_play_interval", 2);
	}

	// Falls back to the first entry of setting_playstyle_items, or to "black" when no context is
	// available, so it never returns null.
	public static String getPlayStyle() {
		String style = getConfig("PlayerStyle");
		if(style == null)
		{
			Context context = Utility.getContext();
			Resources res = null;
			if(context == null)
				res = null;
			else
				res = context.getResources();
			if(res != null)
				style = res.getStringArray(R.array.setting_playstyle_items)[0];
			else
				style = "black";
		}
		return style;
	}
	
	// A missing, non-numeric, zero or negative stored size falls back to getDefaultFontSize, which
	// is 21 (27 minus 2 times 3).
	public static int getPlayFontSize() {
		String fontsize = getConfig("PlayerFontSize");
		int fontSize = 0;
		if(fontsize != null && fontsize != "")
		{
			try{
				fontSize = Integer.valueOf(fontsize);	
			}catch(Exception ex)
			{				
			}
		}
		if(fontSize <= 0)
			fontSize = getDefaultFontSize();
		return fontSize;
	}
	
	public static void setPlayFontColor(String color) {
		setConfig("PlayerFontColor", color);
	}
	
	// Same fallback as getPlayStyle, except that without resources the result is an empty string.
	public static String getPlayFontColor() {		
		String color = getConfig("PlayerFontColor");
		if(color == null)
		{
			Context context = Utility.getContext();
			Resources res = null;
			if(context == null)
				res = null;
			else
				res = context.getResources();
			if(res != null)
				color = res.getStringArray(R.array.setting_playfontcolor_items)[0];
			else
				color = "";
		}
		return color;
	}
	

    public static void setLowerImage(Boolean isLower) {
    	setConfig("LowerImage", isLower.toString());
    }
    
    public static Boolean getLowerImage() {
    	Boolean isLower = getConfigBoolean("LowerImage");
    	return isLower;
    }
    
    public static void setMuteAudio(Boolean isMute) {
    	setConfig("MuteAudio", isMute.toString());
     }
     
     public static Boolean getMuteAudio() {
		 Boolean isMute = getConfigBoolean("MuteAudio");
		 return isMute;
     }
     
     public static void setIsHasException(Boolean isHasException) {
    	 setConfig("IsHasException", isHasException.toString());
     }
     
     public static Boolean getIsHasException() {
    	 Boolean isHasException = getConfigBoolean("IsHasException");
    	 return isHasException;
     }
     
     public static void setExceptionString(String ex) {
    	 try {
    		 setConfig("config_exception_string", ex);
    	 }
    	 catch(Exception e) {}
     }
     
     // Any exception from the store is swallowed and treated as no value, so callers see a message
     // or null.
     public static String getExceptionString() {
    	 String ex = null;
    	 try {
    		 ex = getConfig("config_exception_string");
    	 }
    	 catch(Exception e) {}
    	 if(ex == null || ex == "") {
    		 ex = null;
    	 }
    	 return ex;
     }
     
     public static void setVideoCapturePath(String videoCapturePath) {
    	 setConfig("config_videocapture_path", videoCapturePath);
     }
     
     // Never null: a missing path comes back as an empty string.
     public static String getVideoCapturePath() {
       	 String videoCapturePath = getConfig("config_videocapture_path");
      	 if(videoCapturePath == null || videoCapturePath == "")
      		videoCapturePath = "";
      	 return videoCapturePath;
     }
	
	// Probes names under external storage: "incoming" first, then "incoming0", "incoming1" and so
	// on, skipping each name that exists as a plain file. The loop stops at the first name that is
	// an existing directory or does not exist yet, calling mkdirs on the latter. Example: if
	// incoming is a file and incoming0 a directory, the result ends in incoming0. The chosen
	// folder is then registered with VideoData unless already known.
	public static String getIncomingFolder() {
		String folder = null;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The trailing slash lets the folder names be appended directly.
		if (!path.endsWith("/"))
			path = path + "/";
		String name = path + "incoming";
		int i = 0;
		do {
			File file = new File(name);
			if (file.exists()) {
				if (file.isDirectory()) {
					folder = name;
				} else {
					name = path + "incoming" + i;
					i++;
				}
			} else {
				file.mkdirs();
				folder = name;
			}
		} while (folder == null);
		if (!VideoData.isContainsFolder(folder)) {
			VideoData.addVideoFolder(folder);
		}
		return folder;
	}
	
	// Boolean.parseBoolean returns false for null, so a never-set state reads as false.
	public static Boolean getScriptState() {
		 Boolean isReady= Boolean.parseBoolean(getConfig("ScriptReady"));
		 return isReady;
     }
     
     public static void setScriptState(Boolean isReady) {
    	 setConfig("ScriptReady", isReady.toString());
     }
     
     // Missing or unparseable values give index 0.
     public static int getUpgradeIntervalIndex() {
    	 String result = getConfig("config_upgrade_interval");
    	 int value = 0;
    	 if (!Utility.stringIsEmpty(result)) {
    		 try {
    			 value = Integer.valueOf(result);
    		 } catch(Exception e) {
    		 }
    	 }
    	 return value;
     }
     
     // Maps a stored index to an interval: 0 gives 0, 1 gives 720 (24*30), 2 gives -1, and any
     // other index gives 0.
     public static int getUpgradeInterval(int index) {
    	 int interval = 0;
    	 switch(index) {
    	 case 0: {
    		 interval = 0;
    	 }
    	 break;
    	 case 1:
    		 interval = 24*30;
    		 break;
    	 case 2:
    		 interval = -1;
    		 break;
    	 }
    	 return interval;
     }
     
     public static void setUpgradeIntervalIndex(int index) {
    	 setConfig("config_upgrade_interval", String.valueOf(index));
     }
     
     public static void setPlayDecodeIndex(int index) {
    	 setConfig("config_play_decode", String.valueOf(index));
     }
     
     // Unlike getUpgradeIntervalIndex, the parse has no try/catch, so a non-numeric stored value
     // throws NumberFormatException to the caller; missing gives 0.
     public static int getPlayDecodeIndex() {
    	 String result = getConfig("config_play_decode");
     	 int value =  result == null || result == "" ? 0 : Integer.valueOf(result);
     	 return value;
     }
     
     public static void setLockedState(int index) {
    	 setConfig("config_controlpanel_locked", String.valueOf(index));
     }
     
     // Same parsing rules as getPlayDecodeIndex.
     public static int getLockedState() {
    	 String result = getConfig("config_controlpanel_locked");
     	 int value =  result == null || result == "" ? 0 : Integer.valueOf(result);
     	 return value;
     }
     
     // Gives 0 when missing or unparseable.
     public static long getLastUpgradeTime() {
    	 String result = getConfig("config_upgrade_lasttime");
    	 long value = 0;
    	 if (!Utility.stringIsEmpty(result)) {
    		 try {
    			 value = Long.valueOf(result);
    		 } catch(Exception e) {
    		 }
    	 }
    	 return value;
     }
     
     public static void setLastUpgradeTime(long time) {
    	 setConfig("config_upgrade_lasttime", String.valueOf(time));
     }
     
     public static void setLastRecommendApkTipTime(long time){
    	 setConfig(Const.EVENT_LASTRECOMMENDAPK_TIPTIME, ""+time);
     }
     
     // True when no tip time was ever saved through setLastRecommendApkTipTime, or when more than
     // a day has passed since it. Both times are in milliseconds; the gap is turned into seconds
     // before comparing.
     public static boolean canShowRecommendApkTips(long currentTime){
    	 boolean result = false;
    	 
    	 String lastTimeString = getConfig(Const.EVENT_LASTRECOMMENDAPK_TIPTIME);
    	 if(Utility.stringIsEmpty(lastTimeString)){
    		result = true;
    	 }else{
    		 long lastTime = Utility.parseLong(lastTimeString);
    		 // Strictly greater than 86400 seconds, with integer division dropping leftover
    		 // milliseconds: lastTime 1,000,000 and currentTime 87,400,999 give 86,400 s and stay
    		 // false; 87,401,000 gives 86,401 s and true.
    		 if((currentTime - lastTime)/1000 > 24*60*60){
    			 result = true;
    		 }
    	 }
    	 
    	 return result;
     }
     
     public static int getMaxFontSize() {
    	 return 27;
     }
     
     public static int getDefaultFontSize() {
    	 return getFontSizeByIndex(2);
     }
     
     // Sizes step down by 3 from the maximum: index 0 is 27, 2 is 21, 4 is 15.
     public static int getFontSizeByIndex(int index) {
    	 int maxFontSize = getMaxFontSize();
    	 return maxFontSize - index*3;
     }
     
     // Inverse of getFontSizeByIndex, clamped to 0..4. Integer division rounds toward zero, so 20
     // gives (27-20)/3 = 2, and 30 gives -1, clamped to 0.
     public static int getFontSizeIndex(int fontSize) {
    	 int maxFontSize = getMaxFontSize();
    	 int index = (maxFontSize-fontSize)/3;
    	 if (index < 0) index = 0;
    	 if (index > 4) index = 4;
    	 return index;
     }
     
     public static int getDefaultListCount() {
    	 return 20;
     }
     
     // Reads a comma-separated list of operation ids, parsing each item with Utility.parseInt, and
     // uses a fixed default order when nothing is stored.
     public static int[] getPlayerOperationList() {
    	 String operations = getConfig("config_playeroperationlist");
    	 int[] defaultOperations = null;
    	 if (!Utility.stringIsEmpty(operations)) {
    		 // operation 1007 must always be present
    		 if (!operations.contains(String.valueOf(1007))) {
    			 operations = operations + "," + String.valueOf(1007);
    		 }
    		 String[] items = operations.split(",");
    		 defaultOperations = new int[items.length];
    		 for(int i=0;i<items.length;i++) {
    			 defaultOperations[i] = Utility.parseInt(items[i]);
    		 }
    	 }
    	 // The fallback order also contains 1007.
    	 if (defaultOperations == null || defaultOperations.length == 0) {
    		 defaultOperations = new int[] {
    				 1002, 1003, 1004, 1005, 1008, 1009, 1006, 1007
    		 };
    	 }
    	 return defaultOperations;
     }
     
     // Null or empty input is ignored, so the stored list cannot be cleared here. Observers get
     // the array under notify_playeroperationlist_changed before the value is written; it is
     // stored joined with commas, the form getPlayerOperationList splits.
     public static void setPlayerOperationList(int[] operations) {
    	 if (operations == null || operations.length == 0)
    		 return;
    	 ObserverManager.getInstance().notify("notify_playeroperationlist_changed", null, operations);
    	 String[] items = new String[operations.length];
    	 for(int i=0;i<operations.length;i++) {
			 items[i] = String.valueOf(operations[i]);
		 }
    	 String value = Utility.joinString(items, ",");
    	 setConfig("config_playeroperationlist", value);
     }

    // Unlike setPlayerOperationList, this stores first and notifies afterwards.
    public static void setPlayListStyle(PlayList.PlayListStyle playListStyle) {
        setConfig("config_playliststyle", playListStyle.name());
        ObserverManager.getInstance().notify("notify_player_playliststyle_changed", null, playListStyle);
    }

    // Defaults to Single when unset; a stored name that is not a PlayListStyle constant makes
    // valueOf throw.
    public static PlayList.PlayListStyle getPlayListStyle() {
        String playListStylestr = getConfig("config_playliststyle", PlayList.PlayListStyle.Single.name());
        PlayList.PlayListStyle playListStyle = PlayList.PlayListStyle.valueOf(playListStylestr);
        return playListStyle;
    }

    // Defaults to Forbidden when unset, with the same valueOf rule as getPlayListStyle.
    public static PlayList.PlayInBackgroundStyle getPlayInBackgroundStyle() {
        String playinbackgroundstyleStr = getConfig("config_playinbackground", PlayList.PlayInBackgroundStyle.Forbidden.name());
        PlayList.PlayInBackgroundStyle playInBackgroundStyle = PlayList.PlayInBackgroundStyle.valueOf(playinbackgroundstyleStr);
        return playInBackgroundStyle;
    }

    public static void setPlayInBackgroundStyle(PlayList.PlayInBackgroundStyle playInBackgroundStyle) {
        setConfig("config_playinbackground", playInBackgroundStyle.name());
    }

    public static String getLocalFolder() {
    		return _moliFolder;
    }
    
    // Uses the configured folder when it exists or mkdirs creates it; if the key is empty, mkdirs
    // returns false or a SecurityException is thrown, it falls back to Download under the fixed
    // local folder, creating that too.
    public static String getDownloadingFolder() {
    	String folder = null;
    	String keyValue = getConfig("download_folder");
    	if (keyValue != null && keyValue.length() > 0) {
    		File file = new File(keyValue);
    		if (!file.exists()) {
    			try {
    				boolean ret = file.mkdirs();
    				if (ret) {
    					folder = keyValue;
    				}
    			} catch(SecurityException ex) {
    				ex.printStackTrace();
    			}
    		} else {
    			folder = keyValue;
    		}
    	}

    	if (folder == null) {
    		folder = Utility.combinePath(getLocalFolder(), "Download");
    		File file = new File(folder);
    		if (!file.exists())
    			file.mkdirs();
    	}

    	return folder;
    }
    
    // Saves the folder only when it already exists or mkdirs succeeds; null or empty input is
    // ignored.
    public static void setDownloadingFolder(String folder) {
    	if (folder != null && folder.length() > 0) {
    		File file = new File(folder);
    		if (!file.exists()) {
    			try {
    				boolean ret = file.mkdirs();
    				if (ret)
    					setConfig("download_folder", folder);
    			} catch(SecurityException ex) {
    				ex.printStackTrace();
    			}
    		} else {
    			setConfig("download_folder", folder);
    		}
    	}
    }
    
    // Defaults to 2 when unset.
    public static int getDownloadCount() {
    	String count = getConfig("config_download", "2");
    	return Utility.parseInt(count);
    }    
    
    public static void setDownloadCount(int downloadCount) {
    	setConfig("config_download", String.valueOf(downloadCount));
    }
    
    @SuppressLint("DefaultLocale")
	public static String getSearchEngineJsonUrl(int searchengineversion) {
		return String.format("http://%s/getsearchengine?version=%d&u=%s&_v=%s&c=%s", 
				"api.search.example", searchengineversion, getMyUUID(), Utility.getVersionName(), Setting.DEVICENAME);
	}

	public static String getSearchEngineUrl(int id) {
		return String.format("http://%s/getsearchengineicon?id=%d&u=%s&_v=%s&c=%s", 
				"api.search.example", id, getMyUUID(), Utility.getVersionName(), Setting.DEVICENAME);
	}

	// Creates the SearchEngineIcon folder if needed and returns a path such as
	// .../SearchEngineIcon/7.png for id 7; the file itself is not created.
	public static String getSearchEngineIconPath(int id) {
		String folder = Utility.combinePath(getLocalFolder(),"SearchEngineIcon");
		File dir = new File(folder);
		if(!dir.exists())
			dir.mkdirs();
		return Utility.combinePath(folder, String.format("%d.png", id));
	}

	public static String getWebFolder() {
		return Utility.combinePath(getAppFilePath(), "Web");
	}

	// The language parameter is cn only when the default locale equals Locale.CHINA (zh_CN); every
	// other locale, other Chinese variants included, gets en.
	public static String getHomeUrl() {
		return "file://" + Utility.combinePath(getWebFolder(), "guide-android.html?l=" + (Locale.getDefault().equals(Locale.CHINA)?"cn" : "en"));
	}
	
	// Defaults to 0xFFFF (65535, all 16 low bits set) when unset; a non-numeric stored value makes
	// parseInt throw NumberFormatException.
	public static int getPrivacyMask() {
		int result = 0xFFFF;
		String keyValue = getConfig("Privacy");
		if (keyValue != null && keyValue.length() > 0) {
			result = Integer.parseInt(keyValue);
		}
		return result;
	}
	
	// Stored as a decimal string, the form getPrivacyMask parses back.
	public static boolean setPrivacyMask(int newConfig) {
		boolean result = false;
		String value = String.format("%d", newConfig);
		setConfig("Privacy", value);
		return result;
	}
	
	public static void setPlayDefinition(int value) {
   	 setConfig(Const.CONFIG_PLAY_DEFINITION, String.valueOf(value));
    }
    
    // Defaults to the ordinal of VideoDefinition_HD, so the stored number is an ordinal and
    // depends on the enum's constant order.
    public static int getPlayDefinition() {
   	 return getConfigInt(Const.CONFIG_PLAY_DEFINITION, VideoDefinition.VideoDefinition_HD.ordinal());
    }

	// Cache for getArguments; once built it is never reset in this class.
	private static String _argument = null;
	// Defaults to the built-in host, but process can replace it, since it writes any key the
	// server sends, Const.CONFIG_SERVERDOMAIN included.
	public static String getServerDomain() {
		return getConfig(Const.CONFIG_SERVERDOMAIN, "api.player.example");
	}
	
	// Builds the shared query string once and reuses it, so values such as user ID, device ID or
	// market channel that change after the first call are not reflected in later URLs.
	public static String getArguments() {
		if (_argument == null) {
			_argument = String.format("v=%d&u=%s&app=%s&os=%s&c=%s&bt=%s&vn=%s&did=%s&uid=%s&vb=%s&md=%s&mc=%s",
					Utility.getVersionCode(), getMyUUID(), getAppArg(), android.os.Build.VERSION.RELEASE,
					Setting.DEVICENAME, getBuildType().ordinal(),
					Utility.getVersionName(), getDeviceID(), Utility.encode(getUserID()), Utility.getVersionName(), Utility.encode(android.os.Build.MODEL),
					getMarketChannel());
		}
		return _argument;
	}
	
	public static String getAppListUrl() {
		return String.format("http://%s/belnovio/applist?%s", 
				getServerDomain(), getArguments());
	}
	
	public static String getSettingJsonUrl(int version) {
		return String.format("http://%s/belnovio/setting?sv=%d&%s", 
				getServerDomain(), version, getArguments());
	}
	
	// Runs only with a real network. Sends the stored setting_version as sv; the fetch runs on a
	// background task and hands the response body to process.
	public static void sync() {
		if (Utility.checkRealNetwork()) {
			int version = getConfigInt("setting_version", 0);
			int requestTime = getConfigInt("setting_rt", 0);
			int requestInterval = 0;
			// With requestInterval 0 the check passes whenever the stored request time, in
			// seconds, is not in the future; e.g. setting_rt 1000 and now 1000 s still requests.
			if (requestInterval + requestTime <= System.currentTimeMillis()/1000) {
				final String url = getSettingJsonUrl(version);
				Utility.runInBackgroundAsync(new Runnable() {
					@Override
					public void run() {
						String result = HttpRequest.httpRequestString(url);
						process(result);
					}
				});
			}
		}
	}

	// Parses on another background task, so it returns at once. Only a top-level setting object is
	// applied, and each of its keys with a non-empty value is written to the store unchanged.
	public static void process(final String jsonString) {
		if (!Utility.stringIsEmpty(jsonString)) {
			final String parserString = jsonString;
			Utility.runInBackgroundAsync(new Runnable() {
				@Override
				public void run() {
					if (Utility.DEBUG) {
					}
					Object object = JsonParser.parseJSONObject(parserString);
					if (object != null && object instanceof JSONObject) {
						try {
							JSONObject json = (JSONObject)object;
							if (json.has("setting")) {
								JSONObject jsonObject = json.getJSONObject("setting");
								boolean needUpdate = true;
								// only apply settings newer than the stored version
								if (jsonObject.has("setting_version")) {
									int newVersion = Utility.parseInt(jsonObject.get("setting_version"));
									int version = Utility.parseInt(getConfig("setting_version", "0"));
									if (newVersion <= version)
										needUpdate = false;
								}
								if (needUpdate) {
			    					@SuppressWarnings("unchecked")
									Iterator<String> iterator = jsonObject.keys();
			    					// setting_version itself is among the copied keys, so the next
			    					// sync sends the new version and older or equal payloads are
			    					// skipped afterwards.
			    					while (iterator.hasNext()) {
			    						String key = iterator.next();
			    						String value = jsonObject.getString(key);
			    						if (!Utility.stringIsEmpty(key) && !Utility.stringIsEmpty(value))
			    							setConfig(key, value);
			    					}
								}
							}
		    				// The request time is recorded for any parsed JSON object, even one
		    				// without a setting object or with an outdated version; it is skipped
		    				// only if an exception is thrown earlier in the try.
		    				setConfig("setting_rt", String.valueOf(System.currentTimeMillis()/1000));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
    
}
