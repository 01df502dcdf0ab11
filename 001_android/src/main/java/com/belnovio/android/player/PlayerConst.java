/*
 * Shared integer and string constants for the player: controller event codes, observer
 * notification keys, player state codes, player event codes, internal event codes, progress bar
 * and orientation ids, control tags and video scaling modes. Several groups reuse the same small
 * numbers, so a code means something only together with the group it is used with.
 * getPlayerEventString turns an event code into readable text, naming the codes its switch lists
 * and falling back to the plain number for any other.
 */
package com.belnovio.android.player;

public class PlayerConst {
	//Controller Event
	public static final int EVENT_PLAYERVOLUMECHANGED = 0;
	/**
	 * Controller event codes 0 to 3 share their numbers with the MEDIAPLAYERSTATE codes, and 1 to
	 * 3 with the VIDEO_ scaling modes, so a bare int cannot be matched to its group.
	 */
	public static final int EVENT_PLAYERBRIGHTNESSCHANGED = 1;
	public static final int EVENT_PLAYERLOCKED = 2;
	public static final int EVENT_PLAYERMSGCLICKED = 3;
	
	/**
	 * EVENT_MEDIAOPEN_COMPLETED is the only controller event getPlayerEventString names; codes 0
	 * to 3 come back as digits.
	 */
	public static final int EVENT_MEDIAOPEN_COMPLETED = 10;
	
	/**
	 * Keys passed to ObserverManager.notify; PlayerStateMonitor posts all of its events under
	 * NOTIFY_PLAYEVENT, with the event code in Message.arg1 and a detail value in arg2.
	 */
	public static final String NOTIFY_PLAYERVOLUME_CHANGED = "notify_playervolume_changed";
	public static final String NOTIFY_PLAYERBRIGHTNESS_CHANGED = "notify_playerbrighness_changed";
	public static final String NOTIFY_PLAYEVENT = "notify_playevent";
			
	/**
	 * Player state codes 0 to 3, from stopped through preparing and playing to paused.
	 */
	public static final int MEDIAPLAYERSTATESTOPPED = 0;
	public static final int MEDIAPLAYERSTATEPREPARETOPLAY = 1;
	public static final int MEDIAPLAYERSTATEPLAYING = 2;
	public static final int MEDIAPLAYERSTATEPAUSED = 3;
	
	//Player Event
	public static final int EVENT_MEDIA_PLAY = 300;
	/**
	 * The player event values are not contiguous: 307 and 312 to 314 have no constant, so code
	 * that switches on them has to list each value.
	 */
	public static final int EVENT_MEDIA_STOP = 301;
	public static final int EVENT_MEDIA_PAUSE = 302;
	public static final int EVENT_MEDIA_POSCHANGE = 303;
	public static final int EVENT_MEDIA_END = 304;
	public static final int EVENT_MEDIA_ERROR = 305;
	public static final int EVENT_MEDIA_SUBTITLE = 306;
	public static final int EVENT_MEDIA_BUFFERINGCHANGED = 308;
	public static final int EVENT_MEDIA_NETSPEED = 309;
	public static final int EVENT_MEDIA_SEEKCHANGE = 310;
	public static final int EVENT_MEDIA_CACHECHANGE = 311;
	public static final int EVENT_MEDIA_BEFORELOAD = 315;
	public static final int EVENT_MEDIA_FRAMESTEPLOADING = 316;
	public static final int EVENT_MEDIA_FIRSTFRAME = 317;
	public static final int EVENT_MEDIA_FASTFORWARD = 318;
	public static final int EVENT_MEDIA_FASTBACK = 319;
	/**
	 * The battery event shares the 500 block with the source and network events.
	 */
	public static final int EVENT_BATTERY_CHANGED = 502;
	/**
	 * PlayerStateMonitor posts SWITCHSOURCE with arg2 set to 1 for a loading timeout or 2 for a
	 * buffering timeout, and posts RECONNECT and LOWNETSPEED with arg2 set to 0.
	 */
	public static final int EVENT_MEDIA_SWITCHSOURCE = 503;
	public static final int EVENT_MEDIA_RECONNECT = 504;
	public static final int EVENT_MEDIA_OPEN = 505;
	public static final int EVENT_MEDIA_LOWNETSPEED = 506;
	public static final int EVENT_MEDIA_NETWORKRECONNECTED = 507; // back network was reconnected
	public static final int EVENT_MEDIA_NETWORKDISCONNECTED = 508; // back network was disconnected
	public static final int EVENT_MEDIA_STARTP2PPARSE = 509; //Start P2P parse
	
	//Player internal misc events
	public static final int EVENT_PLAYPREVIOUS = 801;
	/**
	 * None of the internal codes 801 to 805, 900 or 920 is listed in getPlayerEventString, so each
	 * one prints as its number.
	 */
	public static final int EVENT_PLAYNEXT = 802;
	public static final int EVENT_PLAYERSTATECHANGED = 803;
	public static final int EVENT_RESTART_SWPLAYER = 804;
	public static final int EVENT_CONVERSION_DECODING = 805;
	public static final int EVENT_BRIGHTNESSCHANGED = 900;
	public static final int EVENT_HANDLEERROR = 920;
		
	//Progress bar message id
	public static final int MSG_PROGRESSBAR_SHOW = 80;
	/**
	 * Progress bar message ids 80 and 81 sit below the orientation ids 82 and 83, so the two
	 * groups do not collide.
	 */
	public static final int MSG_PROGRESSBAR_CLOSE = 81;
	
	//Choice view orientation id
	public static final int CHOICEVIEW_VERTIAL = 82;
	public static final int CHOICEVIEW_HORIZONTAL = 83;
	
	/**
	 * Returns the constant's name for each listed code and the decimal text for any other; for
	 * example 303 gives "EVENT_MEDIA_POSCHANGE", while 801 gives "801". The cases for 507 to 509
	 * appear in a different order from their declarations, but the order of the cases does not
	 * affect the result.
	 */
	public static String getPlayerEventString(int event) {
		switch (event) {
		case EVENT_MEDIAOPEN_COMPLETED:
			return "EVENT_MEDIAOPEN_COMPLETED";
		case EVENT_MEDIA_PLAY:
			return "EVENT_MEDIA_PLAY";
		case EVENT_MEDIA_STOP:
			return "EVENT_MEDIA_STOP";
		case EVENT_MEDIA_PAUSE:
			return "EVENT_MEDIA_PAUSE";
		case EVENT_MEDIA_POSCHANGE:
			return "EVENT_MEDIA_POSCHANGE";
		case EVENT_MEDIA_END:
			return "EVENT_MEDIA_END";
		case EVENT_MEDIA_ERROR:
			return "EVENT_MEDIA_ERROR";
		case EVENT_MEDIA_SUBTITLE:
			return "EVENT_MEDIA_SUBTITLE";
		case EVENT_MEDIA_BUFFERINGCHANGED:
			return "EVENT_MEDIA_BUFFERINGCHANGED";
		case EVENT_MEDIA_NETSPEED:
			return "EVENT_MEDIA_NETSPEED";
		case EVENT_MEDIA_SEEKCHANGE:
			return "EVENT_MEDIA_SEEKCHANGE";
		case EVENT_MEDIA_CACHECHANGE:
			return "EVENT_MEDIA_CACHECHANGE";
		case EVENT_MEDIA_BEFORELOAD:
			return "EVENT_MEDIA_BEFORELOAD";
		case EVENT_MEDIA_FRAMESTEPLOADING:
			return "EVENT_MEDIA_FRAMESTEPLOADING";
		case EVENT_MEDIA_FIRSTFRAME:
			return "EVENT_MEDIA_FIRSTFRAME";
		case EVENT_MEDIA_FASTFORWARD:
			return "EVENT_MEDIA_FASTFORWARD";
		case EVENT_MEDIA_FASTBACK:
			return "EVENT_MEDIA_FASTBACK";
		case EVENT_BATTERY_CHANGED:
			return "EVENT_BATTERY_CHANGED";
		case EVENT_MEDIA_SWITCHSOURCE:
			return "EVENT_MEDIA_SWITCHSOURCE";
		case EVENT_MEDIA_RECONNECT:
			return "EVENT_MEDIA_RECONNECT";
		case EVENT_MEDIA_OPEN:
			return "EVENT_MEDIA_OPEN";
		case EVENT_MEDIA_LOWNETSPEED:
			return "EVENT_MEDIA_LOWNETSPEED";
		case EVENT_MEDIA_STARTP2PPARSE:
			return "EVENT_MEDIA_STARTP2PPARSE";
		case EVENT_MEDIA_NETWORKDISCONNECTED:
			return "EVENT_MEDIA_NETWORKDISCONNECTED";
		case EVENT_MEDIA_NETWORKRECONNECTED:
			return "EVENT_MEDIA_NETWORKRECONNECTED";
		}
		
		// Any unlisted code, including a negative one, is returned as its digits and never as
		// null.
		return String.valueOf(event);
	}
	
	/**
	 * Control tags form one contiguous run from 1000 to 1039, with one tag for each button or
	 * gesture action.
	 */
	public static final int TAG_PLAY = 1000;
	public static final int TAG_PAUSE = 1001;
	public static final int TAG_FASTBACK = 1002;
	public static final int TAG_FASTFORWARD = 1003;
	public static final int TAG_PREV = 1004;
	public static final int TAG_NEXT = 1005;
	public static final int TAG_RENDER = 1006;
	public static final int TAG_CAPTURE = 1007;
	public static final int TAG_LOCK = 1008;
	public static final int TAG_FRAME = 1009;
	public static final int TAG_LONGCLICK = 1010;
	public static final int TAG_SETTING = 1011;
	public static final int TAG_PLAYLIST = 1012;
	public static final int TAG_PLAYLISTSTYLE = 1013;
	public static final int TAG_BACK = 1014;
	public static final int TAG_SWITCHDECODING = 1015;
	public static final int TAG_PLAYERSPEED = 1016;
	public static final int TAG_AUDIOTRACK = 1017;
	public static final int TAG_AUDIOCHANEL = 1018;
	public static final int TAG_ANGLEINFO = 1019;
	public static final int TAG_RESTOREPLAYER = 1020;
	public static final int TAG_PLAYINBACKGROUND = 1021;
	public static final int TAG_SWITCHVIDEOSUBTITLE = 1022;
	public static final int TAG_DRAG = 1023;
	public static final int TAG_ZOOM = 1024;
	public static final int TAG_ZOOM_START = 1025;
	public static final int TAG_ZOOM_END = 1026;
	public static final int TAG_DOUBLETAP = 1027;
	public static final int TAG_STEPMODE = 1028;
	public static final int TAG_STEP = 1029;
	public static final int TAG_SEEKMODE = 1030;
	public static final int TAG_SEEKPREVIEW = 1031;
	public static final int TAG_VIDEOSOURCE = 1032;
	public static final int TAG_PROVINCE = 1033;
	public static final int TAG_FAVORITE = 1034;
	public static final int TAG_GESTURE_STARTSEEK = 1035;
	public static final int TAG_GESTURE_SEEK = 1036;
	public static final int TAG_GESTURE_ENDSEEK = 1037;
	public static final int TAG_VIDEODEFINITION = 1038;
	public static final int TAG_VIDEOSITE = 1039;
	
	/**
	 * Video scaling modes; the values start at 1, so 0 is not a valid mode here.
	 */
	public static final int VIDEO_CENTER = 1;
	public static final int VIDEO_FIT = 2;
	public static final int VIDEO_FILL = 3;
}
