/*
 * Static data-access helpers for a video library stored in four tables: VideoFile, VideoFolder,
 * RecentVideoFile and VideoFormat. Each method either calls DBHelper.exeSql or takes the
 * DBHelper.getInstance() singleton, runs one statement or query, and closes it before using the
 * rows. Query results come back as lists of column-name maps, which parserFromDatabase turns into
 * FileItem objects. Files marked as failed get a negated Id and are filtered out of most reads.
 * Every change to the recent list is followed by pushing a freshly read recent list to
 * MReliWidgetProvider, and play-position updates are followed by VideoData.RefreshAllVideoFiles().
 */
package com.belnovio.android.database;

import com.belnovio.android.activity.MReliWidgetProvider;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class FileItemDBHelper
{
	/**
	 * Takes six parameters; PlayPosition is fixed at 0, which is why updateVideoPlayPosition never
	 * stores 0 for a real position.
	 */
	public static final String CMD_InsertVideoFile = "insert into VideoFile (FileName, FolderPath, FileSize, Duration, Sample, MediaInfo, PlayPosition) values (?,?,?,?,?,?,0)";
	public static final String CMD_DeleteVideoFile = "delete from VideoFile where FileName=?";
	/**
	 * Rows of the folder whose name also appears in RecentVideoFile survive the clear, so recent
	 * entries keep their VideoFile row.
	 */
	public static final String CMD_ClearVideoFile = "delete from VideoFile where FolderPath=? and FileName not in (select FileName from RecentVideoFile)";
	/**
	 * Resets every row's position to NULL rather than to the insert default of 0.
	 */
	public static final String CMD_ClearVideoFileHistory = "update VideoFile set PlayPosition=NULL";
	public static final String CMD_UpdateVideoFilePlayPosition = "update VideoFile set PlayPosition=? where FileName=?";
	public static final String CMD_UpdateVideoFileMediaInfo = "update VideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
	/**
	 * Marks a row as failed by flipping the sign of its Id, for example Id 12 becomes -12; queries
	 * using Id>0 and the Id>=0 check in getVideoFileFromDatabase then hide it.
	 */
	public static final String CMD_UpdateVideoFileMediaInfoFailed = "update VideoFile set Id=-Id where Id=?";
	public static final String CMD_GetVideoFile = "select * from VideoFile where Id>0 order by FileName";
	public static final String CMD_GetVideoFileIncludeHiddenFiles = "select * from VideoFile order by FileName";
	public static final String CMD_GetVideoFileById = "select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from VideoFile where Id=?";
	/**
	 * Can return up to two rows for one name, one from each table; callers take the first row that
	 * survives the negative-Id filter, so a failed VideoFile row can fall through to the
	 * RecentVideoFile row.
	 */
	public static final String CMD_GetVideoFileByName = "select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from VideoFile where FileName=? union all select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from RecentVideoFile where FileName=?";
	public static final String CMD_GetVideoFileByFolder = "select * from VideoFile where Id>0 and FolderPath=? order by FileName";
	/**
	 * Steps through the table by Id: with Ids 3, 5 and 9, startId 5 yields the row with Id 9, and
	 * startId 9 yields nothing. Negated Ids are never greater than a non-negative startId.
	 */
	public static final String CMD_GetVideoFileByStartId = "select * from VideoFile where Id>? order by Id asc LIMIT 1";
	public static final String CMD_GetAllVideoFolder = "select distinct FolderPath from VideoFile";
	public static final String CMD_GetVideoFolder = "select * from VideoFolder";
	public static final String CMD_InsertVideoFolder = "insert into VideoFolder (FileName, FileSize, Duration, FileCount, Sample) values (?,?,?,?,?)";
	public static final String CMD_DeleteVideoFolder = "delete from VideoFolder where FileName=?";
	public static final String CMD_ClearVideoFolder = "delete from VideoFolder";
	public static final String CMD_UpdateVideoFolder = "update VideoFolder set Duration=?, Sample=?, FileCount=?, FileSize=? where FileName=?";
	
	public static final String CMD_GetRecentVideoFile = "select * from RecentVideoFile order by Id desc";
	public static final String CMD_GetRecentVideoFileSub = "select * from RecentVideoFile where FileName=?";
	public static final String CMD_InsertRecentVideoFile = "insert into RecentVideoFile (FileName, FileSize, Duration, Sample, MediaInfo, PlayPosition, Subtitle , Decode) values (?,?,?,?,?,?,?,?)";
	public static final String CMD_DeleteRecentVideoFile = "delete from RecentVideoFile where FileName=?";
	public static final String CMD_ClearRecentVideoFile = "delete from RecentVideoFile";
	public static final String CMD_UpdateRecentVideoFilePlayPosition = "update RecentVideoFile set PlayPosition=? where FileName=?";
	public static final String CMD_UpdateRecentVideoFileMediaInfo = "update RecentVideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
	/**
	 * UNION, not UNION ALL, so a sample present in both tables is returned once.
	 */
	public static final String CMD_GetAllSamples = "select Sample from VideoFile union select Sample from RecentVideoFile";
	
	public static final String CMD_GetVideoFormat = "select Ext from VideoFormat order by Ext";
	public static final String CMD_InsertVideoFormat = "insert into VideoFormat (Ext) values (?)";
	public static final String CMD_DeleteVideoFormat = "delete from VideoFormat where Ext=?";
	
	/**
	 * Uses one helper session for all rows and closes it once. The result is true whenever a
	 * helper was obtained, whatever each insert returned, and also for an empty list. Sample and
	 * MediaInfo start as null and are filled later by updateVideoMediaInfo.
	 */
	public static boolean insertVideoFile(ArrayList<FileItem> files)
	{
		DBHelper dbHelper = DBHelper.getInstance();
		boolean isOK = false;
		if (dbHelper != null) {
			int size = files.size();
			for (int i = 0; i < size; i++) {
				FileItem file = files.get(i);
				Object[] args = new Object[6];
				args[0] = file.FilePath;
				args[1] = file.getFolderPath();
				args[2] = file.FileSize;
				args[3] = file.Duration;
				args[4] = null;
				args[5] = null;
				dbHelper.executeNonQuery(CMD_InsertVideoFile, args);
			}
			dbHelper.close();
			isOK = true;
		}
		return isOK;
	}
	
	/**
	 * Removes only the VideoFile row; a RecentVideoFile row with the same name stays.
	 */
	public static boolean deleteVideoFile(String fileName)
	{
		return DBHelper.exeSql(CMD_DeleteVideoFile, new Object[] {fileName});
	}

	public static ArrayList<FileItem> getVideoFile()
	{
		return getVideoFile(false);
	}

	public static ArrayList<FileItem> getVideoFile(boolean includeHiddenFiles)
	{
		// getVideoFileFromDatabase still drops negative Ids for both queries.
		return getVideoFileFromDatabase((includeHiddenFiles ? CMD_GetVideoFileIncludeHiddenFiles : CMD_GetVideoFile), null);
	}
	
	/**
	 * Returns an empty list, never null, when no helper is available or the query yields null.
	 */
	public static ArrayList<String> getAllVideoFolder()
	{
		ArrayList<String> resultList = new ArrayList<String>();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> list = dbHelper.query(CMD_GetAllVideoFolder);
			dbHelper.close();
			if (list != null)
				for (HashMap<String, Object> map : list) {
					resultList.add((String)map.get("FolderPath"));
				}
		}
		return resultList;
	}
	
	/**
	 * String.valueOf on a null String returns the text "null", so a null name searches for that
	 * literal rather than failing.
	 */
	public static FileItem getVideoFileByName(String fileName)
	{
		ArrayList<FileItem> files = getVideoFileFromDatabase(CMD_GetVideoFileByName, new String[] {String.valueOf(fileName), String.valueOf(fileName)});
		return (files != null && files.size() > 0 ? files.get(0) : null);
	}
	
	public static FileItem getVideoFileById(int id)
	{
		ArrayList<FileItem> files = getVideoFileFromDatabase(CMD_GetVideoFileById, new String[] {String.valueOf(id)});
		return (files != null && files.size() > 0 ? files.get(0) : null);
	}
	
	/**
	 * Reads from RecentVideoFile with select *, so unlike the by-name and by-id lookups the result
	 * also carries Subtitle and Decode.
	 */
	public static FileItem getRecentVideoInfo(String fileName)
	{
		ArrayList<FileItem> files = getVideoFileFromDatabase(CMD_GetRecentVideoFileSub, new String[] {String.valueOf(fileName)});
		return (files != null && files.size() > 0 ? files.get(0) : null);
	}
	
	public static FileItem getVideoFileByStartId(int startId)
	{
		ArrayList<FileItem> files = getVideoFileFromDatabase(CMD_GetVideoFileByStartId, new String[] {String.valueOf(startId)});
		return (files != null && files.size() > 0 ? files.get(0) : null);
	}
	
	/**
	 * Shared read path for FileItem queries. The helper is closed before the loop, which works
	 * because the rows are already copied into maps. Always returns a list, empty when nothing
	 * matches or no helper exists.
	 */
	private static ArrayList<FileItem> getVideoFileFromDatabase(String sql, String[] args)
	{	
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> list = dbHelper.query(sql, args);
			dbHelper.close();
			if (list != null) {
				for (HashMap<String, Object> map : list) {
					FileItem fileItem = parserFromDatabase(map, false);
					// rows whose Id was negated (media info failed) are skipped
					if (fileItem.Id >= 0)
						resultList.add(fileItem);
				}
			}
		}
		return resultList;
	}

	/**
	 * Sets a field only when its column is in the row, so columns left out of a select keep the
	 * FileItem defaults. For example, CMD_GetVideoFileById has no Subtitle or Decode column, so
	 * those stay unset.
	 */
	private static FileItem parserFromDatabase(HashMap<String, Object> map, boolean isDirectory){
		FileItem video = new FileItem();
		if (map.containsKey("FileName")) {
			video.FilePath = (String)map.get("FileName");
		}
		if (map.containsKey("FileSize")) {
			video.FileSize = Utility.parseLong(map.get("FileSize"));
		}
		if (map.containsKey("Duration")) {
			video.Duration = Utility.parseInt(map.get("Duration"));
		}
		if (map.containsKey("PlayPosition")) {
			video.PlayPosition = Utility.parseInt(map.get("PlayPosition"));
		}
		if (map.containsKey("Sample")) {
			video.Sample = (String)map.get("Sample");
		}
		if (map.containsKey("MediaInfo")) {
			video.MediaInfo = (String)map.get("MediaInfo");
		}
		if (map.containsKey("Id")) {
			video.Id = Utility.parseInt(map.get("Id"));
		}
		if (map.containsKey("Decode")) {
			video.Decode = Utility.parseInt(map.get("Decode"));
		}
		if (map.containsKey("Subtitle")) {
			video.subtitle = (String)map.get("Subtitle");
		}
		if (map.containsKey("FileCount")) {
			video.FileCount = Utility.parseInt(map.get("FileCount"));
		}
		// Only getVideoFolder passes true, marking folder rows as directories.
		video.IsDirectory = isDirectory;
		return video;
	}
	
	public static boolean clearVideoFile(String path)
	{
		return DBHelper.exeSql(CMD_ClearVideoFile, new Object[] {path});
	}
	
	/**
	 * Writes the recent table first, then VideoFile, then refreshes VideoData. It returns true
	 * regardless of either update's result.
	 */
	public static boolean updateVideoPlayPosition(String fileName, int position)
	{
		// 0 is the value CMD_InsertVideoFile writes for a never-played file, so a real position of
		// 0 is stored as -1 to tell the two apart.
		if (position == 0) position = -1;
		FileItemDBHelper.updateRecentVideoPlayPosition(fileName, position);
		DBHelper.exeSql(CMD_UpdateVideoFilePlayPosition, new Object[] {position, fileName});
		VideoData.RefreshAllVideoFiles();
		return true;
	}
	
	/**
	 * Unlike updateVideoPlayPosition, this writes the given value unchanged, touches only
	 * VideoFile and does not refresh VideoData.
	 */
	public static boolean clearVideoPlayPosition(String fileName, int position)
	{
		DBHelper.exeSql(CMD_UpdateVideoFilePlayPosition, new Object[] {position, fileName});
		return true;
	}
	
	/**
	 * Updates the recent row first. Only the VideoFile update decides the return value.
	 */
	public static boolean updateVideoMediaInfo(String fileName, int duration, String sample, String mediaInfo)
	{
		FileItemDBHelper.updateRecentVideoMediaInfo(fileName, duration, sample, mediaInfo);
		return DBHelper.exeSql(CMD_UpdateVideoFileMediaInfo, new Object[] {duration, sample, mediaInfo, fileName});
	}
	
	/**
	 * Looks the row up by Id first, and that lookup skips negative Ids, so repeating the call
	 * cannot flip a row back. With Id 7, the first call stores -7; a second call with 7 finds
	 * nothing and changes nothing.
	 */
	public static boolean updateVideoMediaInfoFailed(int id)
	{
		FileItem video = getVideoFileById(id);
		if (video != null)
		{
			DBHelper.exeSql(CMD_UpdateVideoFileMediaInfoFailed, new Object[] {id});
			// Also drops the file from the recent list, which refreshes the widget through
			// deleteRecentVideoFile.
			FileItemDBHelper.deleteRecentVideoFile(video.FilePath);
		}
		VideoData.RefreshAllVideoFiles();
		return true;
	}
	
	public static boolean clearVideoPlayHistory()
	{
		return DBHelper.exeSql(CMD_ClearVideoFileHistory, null);
	}
	
	 /**
	  * Sample starts as null and is filled in later by updateVideoFolder.
	  */
	 public static boolean insertVideoFolder(FileItem file)
	{
		return DBHelper.exeSql(CMD_InsertVideoFolder, new Object[] {file.FilePath, file.FileSize, file.Duration, file.FileCount, null});
	}
	
	 /**
	  * Uses the helper directly to return executeNonQuery's own result. The arguments follow the
	  * SQL order, with length going into the FileSize column and filePath into the where clause.
	  */
	 public static boolean updateVideoFolder(String filePath, int duration, String sample, int fileCount, long length)
	{
		DBHelper dbHelper = DBHelper.getInstance();
		boolean isOK = false;
		if (dbHelper != null) {
			isOK = dbHelper.executeNonQuery(CMD_UpdateVideoFolder, new Object[] {duration, sample, fileCount, length, filePath});
			dbHelper.close();
		}
		return isOK;
	}
	
	public static boolean deleteVideoFolder(String filePath)
	{
		return DBHelper.exeSql(CMD_DeleteVideoFolder, new Object[] {filePath});
	}

	/**
	 * Applies no Id filter; every VideoFolder row is returned and marked as a directory.
	 */
	public static ArrayList<FileItem> getVideoFolder()
	{
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> list = dbHelper.query(CMD_GetVideoFolder);
			dbHelper.close();
			if (list != null) {
				for (HashMap<String, Object> map : list) {
					FileItem fileItem = parserFromDatabase(map, true);
					resultList.add(fileItem);
				}
			}
		}
		return resultList;
	}
	
	public static boolean clearVideoFolder()
	{
		return DBHelper.exeSql(CMD_ClearVideoFolder, null);
	}
	
	/**
	 * Adds or moves a file in the recent list. A file already known in either table is found by
	 * name and its recent row is removed before the insert, so it is listed only once. An unknown
	 * path is turned into a FileItem from the file itself and also inserted into VideoFile. The
	 * method returns false only when that FileItem cannot be built; otherwise it returns the
	 * result of the recent insert.
	 */
	public static boolean insertRecentVideoFile(String fileName, String subtitle, int decode)
	{
		boolean bGetFile = false;
		FileItem file = getVideoFileByName(fileName);
		if (file == null) { 
			file = FileItem.getFileItem(fileName);
			if (file == null)
				return false;
		}
		else bGetFile = true;
		
		if (bGetFile) DBHelper.exeSql(FileItemDBHelper.CMD_DeleteRecentVideoFile, new Object[] {fileName});
		else {
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			files.add(file);
			insertVideoFile(files);
		}
		// Copies the duration, sample, media info and position of the found or built FileItem into
		// the recent row, together with the caller's subtitle and decode values.
		boolean inserted = DBHelper.exeSql(FileItemDBHelper.CMD_InsertRecentVideoFile, new Object[] {file.FilePath, file.FileSize, file.Duration, file.Sample, file.MediaInfo, file.PlayPosition, subtitle, decode});
		// Reads the recent list again after the insert so the widget shows the new order.
		MReliWidgetProvider.setVideos(Utility.getContext(), VideoData.getRecentVideoFile());
		return inserted;
	}
	
	public static boolean deleteRecentVideoFile(String fileName)
	{
		// The widget is refreshed even when nothing was deleted.
		boolean deleted = DBHelper.exeSql(FileItemDBHelper.CMD_DeleteRecentVideoFile, new Object[] {fileName});
		MReliWidgetProvider.setVideos(Utility.getContext(), VideoData.getRecentVideoFile());
		return deleted;
	}
	
	public static ArrayList<FileItem> getRecentVideoFile()
	{
		return getVideoFileFromDatabase(FileItemDBHelper.CMD_GetRecentVideoFile, null);
	}
	
	public static boolean clearRecentVideoFile()
	{
		// After the table is cleared the widget is sent the now-empty recent list.
		boolean cleared = DBHelper.exeSql(FileItemDBHelper.CMD_ClearRecentVideoFile, null);
		MReliWidgetProvider.setVideos(Utility.getContext(), VideoData.getRecentVideoFile());
		return cleared;
	}
	
	/**
	 * Touches only RecentVideoFile; updateVideoPlayPosition calls this and also updates VideoFile.
	 */
	public static boolean updateRecentVideoPlayPosition(String fileName, int position) {
		return DBHelper.exeSql(FileItemDBHelper.CMD_UpdateRecentVideoFilePlayPosition, new Object[] {position, fileName});
	}
	
	public static boolean updateRecentVideoMediaInfo(String fileName, int duration, String sample, String mediaInfo)
	{
		return DBHelper.exeSql(CMD_UpdateRecentVideoFileMediaInfo, new Object[] {duration, sample, mediaInfo, fileName});
	}
	
	/**
	 * Values for which Utility.stringIsEmpty is true are skipped, so rows whose Sample was never
	 * set do not appear.
	 */
	public static ArrayList<String> getAllSamples()
	{
		ArrayList<String> resultList = new ArrayList<String>();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> list = dbHelper.query(CMD_GetAllSamples);
			dbHelper.close();
			if (list != null) {
				for (HashMap<String, Object> map : list) {
					String sample = (String)map.get("Sample");
					if (!Utility.stringIsEmpty(sample))
						resultList.add(sample);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * The TreeSet keeps extensions sorted and unique. When the table yields nothing, the built-in
	 * list is used and saved by getDefaultFormat, so later calls read it from the table.
	 */
	public static TreeSet<String> getVideoFormat()
	{
		TreeSet<String> resultList = new TreeSet<String>();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			ArrayList<HashMap<String, Object>> list = dbHelper.query(CMD_GetVideoFormat);
			dbHelper.close();
			if (list != null) {
				for (HashMap<String, Object> map : list) {
					String ext = (String)map.get("Ext");
					if (!resultList.contains(ext))
						resultList.add(ext);
				}
			}
		}
		if (resultList.size() == 0)
		{
			resultList = getDefaultFormat();		
		}
		// "dat" is removed from each returned set but stays in the table, because getDefaultFormat
		// stores it along with the rest.
		if (resultList.contains("dat")) {
			resultList.remove("dat");
		}
		return resultList;
	}
	
	/**
	 * Builds the built-in extension set, writes it into VideoFormat and returns it.
	 */
	private static TreeSet<String> getDefaultFormat()
	{
		TreeSet<String> resultList = new TreeSet<String>();
		resultList.add("264");
		resultList.add("26l");
		resultList.add("3g2");
		resultList.add("3gp");
		resultList.add("4kn");
		resultList.add("5kn");
		resultList.add("5ks");
		resultList.add("aac");
		resultList.add("aacp");
		resultList.add("ac3");
		resultList.add("acm");
		resultList.add("acm-2");
		resultList.add("act");
		resultList.add("adts");
		resultList.add("aif");
		resultList.add("aiff");
		resultList.add("amr");
		resultList.add("amv");
		resultList.add("aob");
		resultList.add("ape");
		resultList.add("asf");
		resultList.add("asx");
		resultList.add("at3");
		resultList.add("au");
		resultList.add("avc");
		resultList.add("avd");
		resultList.add("avi");
		resultList.add("avs");
		resultList.add("awb");
		resultList.add("ax");
		resultList.add("bit");
		resultList.add("bits");
		resultList.add("caf");
		resultList.add("cdk");
		resultList.add("cmp");
		resultList.add("cpk");
		resultList.add("cpl");
		resultList.add("dat");
		resultList.add("divx");
		resultList.add("dll-2");
		resultList.add("dmskm");
		resultList.add("drc");
		resultList.add("dts");
		resultList.add("duk");
		resultList.add("dv");
		resultList.add("dvr-ms");
		resultList.add("eac3");
		resultList.add("evo");
		resultList.add("f4v");
		resultList.add("fa");
		resultList.add("flac");
		resultList.add("flc");
		resultList.add("fli");
		resultList.add("flv");
		resultList.add("gxf");
		resultList.add("h264");
		resultList.add("hlv");
		resultList.add("ivf");
		resultList.add("jsv");
		resultList.add("jvt");
		resultList.add("k3g");
		resultList.add("kar");
		resultList.add("la");
		resultList.add("lvf");
		resultList.add("lxf");
		resultList.add("m2p");
		resultList.add("m2t");
		resultList.add("m2ts");
		resultList.add("m2v");
		resultList.add("m4a");
		resultList.add("m4b");
		resultList.add("m4v");
		resultList.add("mcm");
		resultList.add("mid");
		resultList.add("midi");
		resultList.add("mjpg");
		resultList.add("mka");
		resultList.add("mkv");
		resultList.add("mlp");
		resultList.add("mmv");
		resultList.add("mod");
		resultList.add("mov");
		resultList.add("movie");
		resultList.add("mp1");
		resultList.add("mp2");
		resultList.add("mp3");
		resultList.add("mp4");
		resultList.add("mpc");
		resultList.add("mpeg");
		resultList.add("mpg");
		resultList.add("mqv");
		resultList.add("mts");
		resultList.add("mtv");
		resultList.add("mxf");
		resultList.add("mza");
		resultList.add("neo");
		resultList.add("nsv");
		resultList.add("nuv");
		resultList.add("ocx");
		resultList.add("ogg");
		resultList.add("ogm");
		resultList.add("ogv");
		resultList.add("oma");
		resultList.add("orc");
		resultList.add("oxm");
		resultList.add("pcm");
		resultList.add("pmd");
		resultList.add("pmf");
		resultList.add("pmp");
		resultList.add("pss");
		resultList.add("pva");
		resultList.add("qcp");
		resultList.add("qt");
		resultList.add("qts");
		resultList.add("qtx");
		resultList.add("r3d");
		resultList.add("ra");
		resultList.add("ram");
		resultList.add("rec");
		resultList.add("rm");
		resultList.add("rma");
		resultList.add("rmvb");
		resultList.add("rmx");
		resultList.add("s16");
		resultList.add("sfd");
		resultList.add("shn");
		resultList.add("skm");
		resultList.add("smv");
		resultList.add("snm");
		resultList.add("spc");
		resultList.add("spu");
		resultList.add("spx");
		resultList.add("ssif");
		resultList.add("swf");
		resultList.add("swp");
		resultList.add("td");
		resultList.add("tiff");
		resultList.add("tp");
		resultList.add("trp");
		resultList.add("try2");
		resultList.add("ts");
		resultList.add("tta");
		resultList.add("tts");
		resultList.add("vc1");
		resultList.add("vcm");
		resultList.add("vdr");
		resultList.add("vid");
		resultList.add("vmf");
		resultList.add("vob");
		resultList.add("vp5");
		resultList.add("vp6");
		resultList.add("vp7");
		resultList.add("vqa");
		resultList.add("vqf");
		resultList.add("vwp");
		resultList.add("w64");
		resultList.add("wav");
		resultList.add("webm");
		resultList.add("webp");
		resultList.add("wm");
		resultList.add("wma");
		resultList.add("wmv");
		resultList.add("wot");
		resultList.add("wtv");
		resultList.add("wv");
		resultList.add("xa");
		resultList.add("xesc");
		resultList.add("xma");
		resultList.add("znm");
		
		// When no helper is available the set is still returned but not saved, so the next
		// getVideoFormat call rebuilds it.
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null)
		{
			for (String str : resultList) {
				dbHelper.executeNonQuery(CMD_InsertVideoFormat, new Object[]{str});
			}
			dbHelper.close();
		}
		return	resultList;
	}
}
