/*
 * Keeps app settings in a Config database table reached through BaseContentProvider.Default, and
 * builds the app's file paths and device identifiers. Reads go through an in-memory cache filled
 * on first lookup, and writes update both the table and the cache. Typed getters all route through
 * getConfig, and the identifier getters persist what they generate with setConfig, so the same
 * values come back after a restart. Path getters create their folders under the app files
 * directory on demand.
 */
package com.belnovio.android.common;

import android.content.Context;
import android.provider.Settings;

import com.belnovio.android.model.LockHashMap;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.UUID;

public class BaseSetting {
	/**
	 * Templates take the name as %1$s and the value as %2$s; callers double single quotes before
	 * formatting.
	 */
	public final static String CMD_GetConfig = "select Value from Config where Name='%1$s'";
	public final static String CMD_SetConfig = "update Config set value='%2$s' where name='%1$s'";
	public final static String CMD_InsertConfig = "insert into Config (name,value) values ('%1$s','%2$s')";
	public final static String DEVICENAME = "android";
	/**
	 * Cache of config values by name, shared by all callers; filled on first read and on every
	 * setConfig.
	 */
	private static final LockHashMap<String,String> _settings = new LockHashMap<String,String>();
	private static String _packageName = null;
	private static String _uuid = null;
	private static String _deviceid = null;
	/**
	 * None means not yet resolved, so getBuildType keeps retrying until a real type is found.
	 */
	private static BuildType _buildType = BuildType.None;
	private static String _marketChannel = null;
	public static String getConfig(String name) {
		return getConfig(name, null);
	}
	/**
	 * Returns the default when no provider or database is available, or when the stored value is
	 * empty; otherwise the value read is cached so later reads skip the database.
	 */
	public static String getConfig(String name, String defaultValue) {
		if (BaseContentProvider.Default == null)
			return defaultValue;
		String result = null;
		if (_settings.containsKey(name))
			result = _settings.get(name);
		else {
			DBApi db = BaseContentProvider.Default.getDB();
			if(db == null) 
				return defaultValue;
			result = db.executeScalar(String.format(CMD_GetConfig, escapeSql(name)));
			db.close();
			_settings.put(name, result);
		}
		if (Utility.stringIsEmpty(result))
			result = defaultValue;
		return result;
	}

	public static int getConfigInt(String name) {
		return getConfigInt(name, 0);
	}

	public static int getConfigInt(String name, int defaultValue) {
		String value = getConfig(name, String.valueOf(defaultValue));
		return Utility.parseInt(value);
	}

	public static boolean getConfigBoolean(String name) {
		return getConfigBoolean(name, false);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so any other stored text yields
	 * false rather than the default.
	 */
	public static boolean getConfigBoolean(String name, boolean defaultValue) {
		return Boolean.parseBoolean(getConfig(name,
				String.valueOf(defaultValue)));
	}

	public static boolean configExists(String name) {
		if (BaseContentProvider.Default == null)
			return false;
		boolean result = false;
		DBApi db = BaseContentProvider.Default.getDB();
		if(db == null) 
			return result;
		result = db.executeIsExists(String.format(CMD_GetConfig, escapeSql(name)));
		db.close();
		return result;
	}
	
	/**
	 * configExists opens and closes its own database handle before this one is opened, choosing
	 * update or insert. An empty or null value is stored as an empty string, which getConfig then
	 * reports as the default.
	 */
	public static boolean setConfig(String name,String value) {
		if (BaseContentProvider.Default == null)
			return false;
		boolean result = false;
		boolean exists = configExists(name);
		DBApi db = BaseContentProvider.Default.getDB();
		if(db == null) 
			return result;
		String escapedValue;
		if(!Utility.stringIsEmpty(value)) {
			escapedValue = value.replace("'", "''");
		}
		else {
			escapedValue = "";
		}
		String cmd;
		if (exists)
			cmd = String.format(CMD_SetConfig, escapeSql(name), escapedValue);
		else
			cmd = String.format(CMD_InsertConfig, escapeSql(name), escapedValue);
		result = db.executeNonQuery(cmd);
		db.close();
		// the cache keeps the unescaped value
		_settings.put(name, value);
		return result;
	}

	// doubles single quotes so the text can be used inside an SQL string literal
	private static String escapeSql(String text) {
		return text == null ? null : text.replace("'", "''");
	}
	
	/**
	 * The "online_" prefix keeps these names apart from local settings in the same table.
	 */
	public static String getOnlineConfig(String name,String defaultValue) {
		return getConfig("online_" + name, defaultValue);
	}
	
	public static boolean setOnlineConfig(String name,String value) {
		Utility.LogD("Debug", String.format("set online config: name=%s, value=%s", name,value));
		return setConfig("online_" + name, value);
	}
	/**
	 * Returns null without a context, unlike the other path getters, which fall back to an empty
	 * base path.
	 */
	public static String getWebDir() {
		Context context = Utility.getContext();
		if(context == null) 
			return null;		
		File file = new File(context.getFilesDir(), "web");
		if (!file.exists())
			file.mkdirs();
		return file.getPath();
	}

	public static String getAppFilePath() {
		Context context = Utility.getContext();
		if (context == null)
			return "";
		return context.getFilesDir().getPath();
	}

	public static String getAppDataPath() {
		String folder = null;
		folder = Utility.combinePath(getAppFilePath(), "appdata");
		File file = new File(folder);
		if (!file.exists())
			file.mkdirs();
		return folder;
	}
	
	public static String getAppLogPath() {
		String folder = null;
		folder = Utility.combinePath(getAppFilePath(), "log");
		File file = new File(folder);
		if (!file.exists())
			file.mkdirs();
		return folder;
	}
	
	public static String getAppDataWeiboPath() {
		String folder = null;
		folder = Utility.combinePath(getAppFilePath(), "appdata/weibo");
		File file = new File(folder);
		if (!file.exists())
			file.mkdirs();
		return folder;
	}
	
	public static String getTempPath() {
		String folder = null;
		folder = Utility.combinePath(getAppFilePath(), "temp");
		File file = new File(folder);
		if (!file.exists())
			file.mkdirs();
		return folder;
	}
	
	public static String getPluginPath() {
	    String folder = null;
	    folder = Utility.combinePath(getAppFilePath(), "plugin");
	    File file = new File(folder);
	    if(!file.exists()) {
	        file.mkdirs();
	    }
	    return folder;
	}
	
	public static String getCachePath() {
		Context context = Utility.getContext();
		if (context == null)
			return "";
		return context.getCacheDir().getPath();
	}
	
	public static String getMoliVideoWebJS() {
		// Appending the current time makes each URL unique, so the script is fetched fresh each
		// time.
		return String.format("https://%s/js/mv_web_android.js?r=%d", getServerDomain(), System.currentTimeMillis());
	}
	
	public static String getServerDomain() {
		return "api.videoservice.example";
	}
	/**
	 * A non-empty _packageName wins; otherwise the context's package name, or "" when there is no
	 * context.
	 */
	public static String getPackageName() {
		if(!Utility.stringIsEmpty(_packageName))
			return _packageName;
		Context context = Utility.getContext();
		if(context != null) {
			return context.getPackageName();
		}
		return "";
	}
	public static String getUserAgent() {
		return "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
	}
	/**
	 * Generated once and stored under config_uuid, so the same UUID comes back on later runs.
	 */
	public static String getMyUUID() {
		if(_uuid == null) {
			_uuid = getConfig("config_uuid");
			if(_uuid == null || _uuid.length() == 0) {
				_uuid = UUID.randomUUID().toString();
				BaseSetting.setConfig("config_uuid", _uuid);
			}
		}
			
		return _uuid;
	}
	/**
	 * Tries, in order, the stored value, the MAC address, ANDROID_ID, then the app UUID, and saves
	 * whatever it picks. For example, MAC 00:11:22:33:44:55 becomes "mac001122334455". An all-zero
	 * MAC and one fixed ANDROID_ID value are rejected so the next source is tried.
	 */
	public static String getDeviceID() {
		if(_deviceid == null) {
			_deviceid = getConfig("config_deviceid");
			if(_deviceid != null && _deviceid.equals("mac000000000000")) {
				_deviceid = null;
			}
			if(Utility.stringIsEmpty(_deviceid)) {
				String deviceId = Utility.getLocalMacAddress();
				if(!Utility.stringIsEmpty(deviceId)) {
					_deviceid = "mac" + deviceId.replace(":", "");
					if(_deviceid.equals("mac000000000000"))
						_deviceid = null;
				}
				if(Utility.stringIsEmpty(_deviceid)) {
					Context context = Utility.getContext();
					if(context != null) {
						_deviceid = Settings.Secure.getString(context.getContentResolver(), 
								Settings.Secure.ANDROID_ID);
						if("9774d56d682e549c".equals(_deviceid)) {
							_deviceid = null;
						}
					}
				}
				if(Utility.stringIsEmpty(_deviceid)) {
					_deviceid = getMyUUID();
				}
				
				BaseSetting.setConfig("config_deviceid", _deviceid);
			}
		}
		return _deviceid;
	}
	public static String getUserID() {
		return getDeviceID();
	}
	
	/**
	 * Maps the app type to a short code; any type not listed gives "none".
	 */
	public static String getAppArg() {
		AppType type = Utility.getAppType();
		String result = "none";
		if(type == AppType.BelnoVio)
			result = "mp";
		else if(type == AppType.MoliVideo)
			result = "mv";
		else if(type == AppType.MoliTV)
			result = "mt";
		else if(type == AppType.BelnoVioTV)
			result = "mptv";
		else if(type == AppType.MoliNetTest)
			result = "mnt";
		else if(type == AppType.MoliTVHD)
			result = "mthd";
		return result;
	}
	
	/**
	 * The config value comes first. Otherwise the manifest BUILD_TYPE number is matched against
	 * ordinals: 1 Official, 2 Beta, 3 Dev. Any other number leaves None, so both lookups repeat on
	 * the next call.
	 */
	public static BuildType getBuildType(){
		if(_buildType == BuildType.None){
			_buildType = BuildType.parse(BaseSetting.getConfig("BuildType"));
		}
		if(_buildType == BuildType.None){
			int buildtype = Utility.parseInt(Utility.getAppMetedata(Utility.getContext(), "BUILD_TYPE"));
			if(buildtype == BuildType.Official.ordinal()){
				_buildType = BuildType.Official;
			}
			if(buildtype == BuildType.Beta.ordinal()){
				_buildType = BuildType.Beta;
			}
			if(buildtype == BuildType.Dev.ordinal()){
				_buildType = BuildType.Dev;
			}
		}
		return _buildType;
	}
	
	public static String getMarketChannel() {
		if(_marketChannel == null){
			_marketChannel = Utility.getAppMetedata(
					Utility.getContext(), "UMENG_CHANNEL");
		}
		// An empty string is cached when metadata is missing, so the lookup is not repeated.
		if(_marketChannel == null){
			_marketChannel = "";
		}
			
		return _marketChannel;
	}
	
	/**
	 * The name is the MD5 of the URL plus "~.tmp" in the app files directory; a null URL gives an
	 * empty file name.
	 */
	public static String getTempM3u8(String m3u8Url) {
		String folder = getAppFilePath();
		String filename = "";
		if(m3u8Url != null) {
			filename = MD5Util.getMD5String(m3u8Url) + "~.tmp";
		}
		String fullpath = Utility.combinePath(folder, filename);
		return fullpath;
	}
	public static String getTemPlaylistPath() {
		String playlistFolder = Utility.combinePath(getTempPath(),"playlist");
		File dirFile = new File(playlistFolder);
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return playlistFolder;
	}
	
	/**
	 * Only for that one channel does the stored flag decide, defaulting to off; every other
	 * channel is always enabled.
	 */
	public static boolean isUpgradeEnabled() {
		String channel = getMarketChannel();
		if("Market_Changhong".equals(channel)) {
			return BaseSetting.getConfigBoolean("upgrade_enabled", false);
		}
		return true;
	}
}
