/*
 * Holds constants shared across the app in one class with no methods and no instance state: string
 * keys named CONFIG_, event names named EVENT_, message names named NOTIFY_, and groups of int
 * codes for space limits, dialogs, messages, play direction and privacy. Every field is public,
 * static and final and is set from a constant expression, so Java copies its value into each class
 * that reads it, and a changed value reaches only the classes compiled after the change. Int codes
 * in different groups reuse the same numbers, so a code only means something when compared within
 * its own group.
 */
package com.belnovio.android.common;

/**
 * Every member is static, so callers read them through the class name and need no instance.
 */
public class BaseConst {

	/**
	 * All CONFIG_ values in this class are distinct strings. Two equal values would make their
	 * constants interchangeable to any code that compares them.
	 */
	public static final String CONFIG_SETTINGS = "config_settings";
	public static final String CONFIG_SETTINGSITE = "config_settingsite";
	public static final String CONFIG_USERID = "config_userid";
	public static final String CONFIG_DEVICEID = "config_deviceid";
	public static final String CONFIG_PLAY_INTERVAL = "config_play_interval";
	/**
	 * "final static" and "static final" mean the same in Java; the order of modifiers has no
	 * effect.
	 */
	public final static String CONFIG_PLAY_RECENTCOUNT = "config_play_recentcount";
	public static final String CONFIG_PLAY_DECODE = "config_play_decode";
	public static final String CONFIG_DOWNLOAD = "config_download";
	public static final String CONFIG_DOWNLOADVIDEOPATH = "config_downloadvideo_path";
	/**
	 * The field name and its value differ here (setting_ri and setting_rt), so searching by the
	 * string won't find it under the field's words.
	 */
	public static final String CONFIG_SETTINGREQUESTINTERVAL = "setting_ri";
	public static final String CONFIG_SETTINGREQUESTTIME = "setting_rt";
	public static final String CONFIG_SETTINGVERSION = "setting_version";
	public static final String CONFIG_SCRIPTRERADY = "ScriptReady";
	
	/**
	 * The value adds "controlpanel", which the field name leaves out.
	 */
	public static final String CONFIG_LOCKED = "config_controlpanel_locked";
	
	/**
	 * These values use capitalised words without the config_ prefix. The string, not the field
	 * name, is what any comparison sees.
	 */
	public final static String CONFIG_NETWORK = "NetworkConfig";
	public final static String CONFIG_PLAYSTYLE = "PlayerStyle";
	public final static String CONFIG_PLAYFONTSIZE = "PlayerFontSize";
	public final static String CONFIG_PLAYFONTCOLOR = "PlayerFontColor";
	public final static String CONFIG_AUTOPLAYNEXT = "AutoPlayNext";
	public final static String CONFIG_MEDIAINFO_STARTID = "config_mediainfo_startid";
	public final static String CONFIG_NETSHAREMEDIAINFO_STARTID = "config_netsharemediainfo_startid";
	public final static String CONFIG_FASTBYCHOICE = "FastByChoice";
	public final static String CONFIG_EXITCLEARRECENT = "ExitClearRecent";
	public final static String CONFIG_MUTEAUDIO = "MuteAudio";
	public final static String CONFIG_VIDEOLISTSTYLE = "config_videoliststyle";
	public final static String CONFIG_TAB_SORT = "config_tab_sort";
	public final static String CONFIG_TAB_FILTER = "config_tab_filter";	
	
	
	public static final String CONFIG_SYSTEMPLAYER_BUFFER = "config_systemplayer_buffer";		/* SystemPlayer buffer size */

	public final static String CONFIG_SHARENAME = "config_sharename";
	
	public final static String CONFIG_PRIVACY = "Privacy";

	public final static String CONFIG_BRIGHTNESS = "config_brightness";
	public final static String CONFIG_VIDEOFOLDER = "VideoFolder";
	
	public static final String CONFIG_LUALIB_VERSION = "mlua_version";
	public static final String CONFIG_LUALIB_MD5 = "mlua_md5";
	
	public static final String CONFIG_UPGRADE_ENABLED = "upgrade_enabled";
	public static final String CONFIG_UPGRADE_INTERVAL = "config_upgrade_interval";
	public static final String CONFIG_UPGRADE_LASTTIME = "config_upgrade_lasttime";
	
	public final static String CONFIG_UUID = "config_uuid";
	public static final String CONFIG_APPVERSION = "config_appversion";
	
	public final static String CONFIG_FRISTTIMEUSE = "config_fristTimeUse";
	
	public static final String CONFIG_WEIBO_ISFIRST = "config_weibo_isfirst_";
	
	public static final String CONFIG_EXCEPTIONSTRING = "config_exception_string";
	public static final String CONFIG_ISHASEXCEPTION = "IsHasException";
	public static final String CONFIG_SEARCHENGINE_DEFAULT = "DefaultSearchEngine";
	
	public final static String CONFIG_LIMITSPACE = "LimitSpace";
	/**
	 * With the 0 above, the four codes run 0, 1, 2, 3 in steps of one, ordered from the largest
	 * size named to the smallest.
	 */
	public final static int LIMITSPACETYPE2G = 0;
	public final static int LIMITSPACETYPE1G = 1;
	public final static int LIMITSPACETYPE500MB = 2;
	public final static int LIMITSPACETYPE200MB = 3;
	
	public final static String CONFIG_DOWNLOADFOLDER = "download_folder";
	public final static String CONFIG_INCOMINGFOLDER = "config_incomingfolder";
	public final static String CONFIG_MARKALERT = "MarkAlert";
	
	/**
	 * Evaluates to 102400, which matches the note beside it only when the unit counted is bytes.
	 */
	public final static int AUTOSEARCHDEFAULTSIZE = 1024 * 100; //100KB
	
	/**
	 * Being negative, it can't equal any zero-or-positive value it is compared against.
	 */
	public final static int WEBVIDEO_UNKNOWNPARENT = -999;
	
	/* Event list  */
	public final static String EVENT_ALIVE = "Alive";
    /**
     * EVENT_ values are distinct from one another. Most match their field names, but EVENT_WEBAPI
     * holds WebRequest and EVENT_WEBIMAGEAPI holds WebImageRequest, so a search by value finds
     * them under those words.
     */
    public final static String EVENT_APPINVOKE = "AppInvoke";
    public final static String EVENT_APPUPGRADE = "AppUpgrade";
    public final static String EVENT_BUTTONCLICKED = "ButtonClicked";
    public final static String EVENT_CRASH = "Crash";
    public final static String EVENT_DOWNLOAD = "Download";
    public final static String EVENT_FRAGMENT = "Fragment";
    public final static String EVENT_LAUNCH = "Launch";
    public final static String EVENT_LIBDOWNLOADERROR = "LibDownloadError";
    public final static String EVENT_LIBDOWNLOADSUCCESS = "LibDownloadSuccess";
    public final static String EVENT_LIBTYPE = "LibType";
    public final static String EVENT_LIBUPGRADE = "LibUpgrade";
    public final static String EVENT_OTHERS = "Others";
    public final static String EVENT_PLAY = "Play";
    public final static String EVENT_PLAYERCONTROL = "PlayerControl";
    public final static String EVENT_PLAYSOURCETYPE = "PlaySourceType";
    public final static String EVENT_QUIT = "Quit";
    public final static String EVENT_ROWCLICKED = "RowClicked";
    public final static String EVENT_SUBMENUCLICKED = "SubMenuClicked";
    public final static String EVENT_SHARE = "Share";
    public final static String EVENT_WEBAPI = "WebRequest";
    public final static String EVENT_WEBIMAGEAPI = "WebImageRequest";
    public final static String EVENT_NETDISKCLICK = "NetDiskClick";
    /**
     * These four values use underscores between words, unlike the other event names.
     */
    public final static String EVENT_UPGRADE_DIALOG = "Upgrade_Dialog";
    public final static String EVENT_UPGRADE_DOWNLAOD = "Upgrade_Download";
    public final static String EVENT_UPGRADE_INSTALL = "Upgrade_Install";
    public final static String EVENT_UPGRADE_DOWNLAOD_DURATION = "Upgrade_Download_Duration";
    public final static String EVENT_UPNPRENDER = "UpnpRender";
    
	/**
	 * Only CONFIG_PLAYEROPERATIONLIST in this group uses the config_ prefix.
	 */
	public final static String CONFIG_BUILDTYPE = "BuildType";
	public final static String CONFIG_LOWERIMAGE = "LowerImage";
	public final static String CONFIG_PLAYEROPERATIONLIST = "config_playeroperationlist";
	
	/*Broadcast msg*/
	
	public final static String NOTIFY_PLAYACTIVITY_BEGIN = "notify_playactivity_begin";

	public final static String CONFIG_CLEANTIME = "CleanTime";
	public final static String CONFIG_PLAYSTARTSTYLE = "config_playstartstyle";
	public final static String CONFIG_PLAYINBACKGROUNDSTYLE = "config_playinbackground";
	public final static String CONFIG_PLAYLISTSTYLE = "config_playliststyle";
	public final static String CONFIG_PLAYERLONGCLICK = "config_playerlongclick";
	public final static String CONFIG_ISOPENSHARE = "config_isopenshare";
	public final static String CONFIG_VIEDOCAPTUERPATH = "config_videocapture_path";
	
	/*Broadcast msg*/
	public static final String NOTIFY_PLAYERPANELVIEW_CANCELDISMISS = "notify_playerpanelview_canceldismiss";
	/**
	 * NOTIFY_ values are mostly notify_ followed by the lowercased field name, but not always.
	 * NOTIFY_SHAREEACCOUNT_CHANGED holds notify_shareaccount_changed and
	 * NOTIFY_NETSHAREAMPLE_CHANGED holds notify_netsharesample_changed, so match on the value.
	 */
	public static final String NOTIFY_PLAYERPANELVIEW_RESETDISMISS = "notify_playerpanelview_resetdismiss";
	public static final String NOTIFY_SETCAPTUREPATH_END = "notify_setcapturepath_end";
	public static final String NOTIFY_PLAYERLOG = "notify_playerlog";
	public static final String NOTIFY_LOCALVIDEOLIST_CHANGED = "notify_localvideolist_changed";
	public static final String NOTIFY_LOCALVIDEO_POSITION_CHANGED = "notify_localvideo_position_changed";
	public static final String NOTIFY_NETSHAREVIDEO_POSITION_CHANGED = "notify_netsharevideo_position_changed";
	public static final String NOTIFY_BOOKMARK_CHANGED = "notify_bookmark_changed";
	public static final String NOTIFY_DOWNLOADVIDEOSTATUS_CHANGED = "notify_downloadvideostatus_changed";
	public static final String NOTIFY_DOWNLOADING_POSITION_CHANGED = "notify_downloading_position_changed";
	public static final String NOTIFY_DOWNLOADVIDEOLIST_CHANGED = "notify_downloadvideolist_changed";
	public static final String NOTIFY_DOWNLOADVIDEOPATH_CHANGED = "notify_downloadvideopath_changed";
	public static final String NOTIFY_DOWNLOADVIDEOSAMPLE_CHANGED = "notify_downloadvideosample_changed";
	public static final String NOTIFY_NETSHAREAMPLE_CHANGED = "notify_netsharesample_changed";
	public static final String NOTIFY_ACTIVITYEND_FROMOUTER = "notify_activityend_fromouter";
	public static final String NOTIFY_SHAREEACCOUNT_CHANGED = "notify_shareaccount_changed";
	
	public static final String NOTIFY_WEIBOSINAWEIBO_BIND = "notify_weibosinaweibo_bind";
	public static final String NOTIFY_WEIBOUSERINFO_COMPLETED = "notify_weibouserinfo_completed";
	
	/**
	 * The value spells "shortcut" where the field name has SHOTCUT.
	 */
	public static final String NOTIFY_NEARBY_SHOTCUT_CHANGED = "notify_nearby_shortcut_changed";
	/**
	 * Pairs by name with NOTIFY_PLAYACTIVITY_BEGIN declared earlier; the two values differ only in
	 * the last word.
	 */
	public static final String NOTIFY_PLAYACTIVITY_END = "notify_playactivity_end";
	public static final String NOTIFY_PLAYSTATE_CHANGED = "notify_playstate_changed";
	public static final String NOTIFY_REFRESHMEDIAINFOTHREAD = "notify_refreshmediainfothread";
	/**
	 * The value ends in mediainfothread, while the field name has MEDIAINFITHREAD.
	 */
	public static final String NOTIFY_SUSPENDREFRESHMEDIAINFITHREAD = "notify_suspendrefreshmediainfothread";
	
	public static final String NOTIFY_PLAYER_PROGRESS_CHANGED = "notify_player_progress_changed";
	public static final String NOTIFY_PLAYER_CACHEPROGRESS_CHANGED = "notify_player_cacheprogress_changed";
	public static final String NOTIFY_PLAYER_VOLUME_CHANGED = "notify_player_volume_changed";
	public static final String NOTIFY_PLAYER_BRIGHTNESS_CHANGED = "notify_player_brightness_changed";
	/**
	 * The value spells gesturecontroll, which differs from the field name's GESTURECONTORLL.
	 */
	public static final String NOTIFY_PLAYER_GESTURECONTORLL_PROGRESS_CHANGED = "notify_player_gesturecontroll_progress_changed";
	
	public static final String NOTIFY_PLAYER_PLAYLISTPOS_CHANGED = "notify_player_playlistpos_changed";
	public static final String NOTIFY_PLAYER_PLAYLISTSTYLE_CHANGED = "notify_player_playliststyle_changed";
	public static final String NOTIFY_PLAYER_FRAME_CHANGED = "notify_player_frame_changed";
	/**
	 * Its value differs from CONFIG_PLAYEROPERATIONLIST's in prefix and suffix, so the two never
	 * compare equal.
	 */
	public static final String NOTIFY_PLAYEROPERATIONLIST_CHANGED = "notify_playeroperationlist_changed";
	
	
	public final static int ANIMATTIONDURATION = 100;
	
	//packagename
	public static final String MIN_PACKAGE_VERSION = "MinPackageVersion";
	
	public static final String CAPTUREPATH = "moli_capture_temp_path_";
	
	/**
	 * 9998 differs from every other int in this class, so it can't be mistaken for one of them by
	 * value.
	 */
	public static final int NOTIFICATION_TAG_PLAYER = 9998;
	
	//clean
	public static final int CLEANINTERVAL = 60*60*24*7;
	
	//usehelp
	public static final int MOLIFRIEDTYPE_FRIEND = 82;
	/**
	 * With MOLIFRIEDTYPE_FRIEND's 82 above, this group is 82, 83, 84. The message codes 80 and 81
	 * sit just below it, so the two groups share no value.
	 */
	public static final int MOLIFRIEDTYPE_ONLINEHELP = 83;
	public static final int MOLIFRIEDTYPE_UPNPHELP = 84;
	
	/*dialog list index*/
	public static final int DIALOG_SORTRECENT = 1;
	/**
	 * With DIALOG_SORTRECENT's 1 above, the dialog codes run 1 to 7 with no gaps. None is 0.
	 */
	public static final int DIALOG_SORTVIDEOS = 2;
	public static final int DIALOG_SORTFOLDERS = 3;
	public static final int DIALOG_CLEARRECENT = 4;
	public static final int DIALOG_SORTAUDIOS = 5;
	public static final int DIALOG_SORTDOWNLOADEDVIDEOS = 6;
	public static final int DIALOG_SORTDOWNLOADINGVIDEOS = 7;
	
	//message
	
	public static final int MSG_PROGRESSBAR_SHOW = 80;
	/**
	 * MSG_PROGRESSBAR_SHOW is 80 and this is 81, so show and close differ by one and neither
	 * overlaps the 82 to 84 codes.
	 */
	public static final int MSG_PROGRESSBAR_CLOSE = 81;
	
	public static final int PAGECOUNT = 20;
	
	//play next and prev
	public static final int PLAY_NEXT = 1;
	/**
	 * PLAY_NEXT is 1 and PLAY_PREV is 2, the same values as DIALOG_SORTRECENT and
	 * DIALOG_SORTVIDEOS, so a direction code can't be told from a dialog code by value alone.
	 */
	public static final int PLAY_PREV = 2;
	
	/**
	 * 隐私设置
	 */
	public final static int PRIVACYTYPEPLAY = 1;
	/**
	 * With PRIVACYTYPEPLAY's 1, the three codes are the powers of two 1, 2 and 4, so any mix ORs
	 * into one int without overlap. For example, play plus search gives 5, 5 & PRIVACYTYPESEARCH
	 * gives 4, and 5 & PRIVACYTYPEBROWSE gives 0.
	 */
	public final static int PRIVACYTYPEBROWSE = 2;
	public final static int PRIVACYTYPESEARCH = 4;
	
}
