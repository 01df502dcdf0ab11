/*
 * A static in-memory cache over FileItemDBHelper holds the registered video folders and video
 * files, together with extension checks and next/previous playback lookup. Each list loads from
 * the database on the first read after its refresh flag is set, and readers get a shallow clone.
 * The Refresh methods empty a list and re-arm its flag. addVideoFolder and deleteVideoFolder write
 * to the database and then refresh or patch the caches, while updateVideoFolder recomputes
 * per-folder totals. Navigation walks the cached file list when any folder is registered;
 * otherwise it scans the file's own directory on disk.
 */
package com.belnovio.android.database;

import com.belnovio.android.model.FileItem;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

public class VideoData {
	/**
	 * Folder cache: it is replaced by the database list on load, and addVideoFolder also appends
	 * to it directly.
	 */
	private static ArrayList<FileItem> _videoFolders = new ArrayList<FileItem>();
	private static ArrayList<FileItem> _videoFiles = new ArrayList<FileItem>();
	private static TreeSet<String> _videoFormats = new TreeSet<String>();
	/**
	 * A list reloads only when it is empty and its flag is true, so an empty database result is
	 * not queried again until the matching Refresh call.
	 */
	private static boolean _refreshFolder = true;
	private static boolean _refreshVideo = true;
	/**
	 * Built once, on the first call to getVideoSimpleFormat.
	 */
	private static TreeSet<String> _videoSimpleFormats = null;

	public static void RefreshVideoFolders()
	{
		_videoFolders.clear();
		_refreshFolder = true;
	}
	
	public static void RefreshAllVideoFiles()
	{
		_videoFiles.clear();
		_refreshVideo = true;
	}
	
	/**
	 * The database is queried again whenever the cached set is empty. A clone is returned so
	 * callers cannot change the cached set.
	 */
	public static TreeSet<String> getVideoFormats()
	{
		if(_videoFormats.size() == 0)
		{
			_videoFormats = FileItemDBHelper.getVideoFormat();
		}
		return (TreeSet<String>) _videoFormats.clone();
	}
	
	/**
	 * The shared set itself is returned, not a copy, so anything a caller adds or removes changes
	 * every later isVideo check that uses it.
	 */
	public static TreeSet<String> getVideoSimpleFormat(){
		if(_videoSimpleFormats == null){
			_videoSimpleFormats = new TreeSet<String>();
			_videoSimpleFormats.add("3gp");
			_videoSimpleFormats.add("asf");
			_videoSimpleFormats.add("asx");
			_videoSimpleFormats.add("avi");
			_videoSimpleFormats.add("f4v");
			_videoSimpleFormats.add("flac");
			_videoSimpleFormats.add("flv");
			_videoSimpleFormats.add("m2t");
			_videoSimpleFormats.add("m2ts");
			_videoSimpleFormats.add("hlv");
			_videoSimpleFormats.add("mid");
			_videoSimpleFormats.add("mkv");
			_videoSimpleFormats.add("mov");
			_videoSimpleFormats.add("mp3");
			_videoSimpleFormats.add("mp4");
			_videoSimpleFormats.add("mpeg");
			_videoSimpleFormats.add("mpg");
			_videoSimpleFormats.add("rm");
			_videoSimpleFormats.add("rma");
			_videoSimpleFormats.add("rmvb");
			_videoSimpleFormats.add("ts");
			_videoSimpleFormats.add("vob");
			_videoSimpleFormats.add("wav");
			_videoSimpleFormats.add("webm");
			_videoSimpleFormats.add("wm");
			_videoSimpleFormats.add("wma");
			_videoSimpleFormats.add("wmv");
		}
		return _videoSimpleFormats;
	}
	
	public static boolean isVideo(String fileName)
	{
		return isVideo(fileName, false);
	}
	
	/**
	 * The extension is lowercased before lookup, so "Movie.MKV" becomes "mkv" and matches the
	 * built-in list. Passing full=true checks against the database list instead.
	 */
	public static boolean isVideo(String fileName, boolean full)
	{
		boolean isVideo = false;
		String fileNameExt = Utility.getExtension(fileName);
		if(fileNameExt != null && fileNameExt != "") {
			fileNameExt = fileNameExt.toLowerCase();
			TreeSet<String> formatList = full ? getVideoFormats() : getVideoSimpleFormat();
			isVideo = formatList.contains(fileNameExt);
		}

		return isVideo;
	}


	public static boolean isApk(String fileName){
		boolean isApk = false;
		String fileNameExt = Utility.getExtension(fileName);
		if(fileNameExt != null && fileNameExt != "") {
			return "apk".equalsIgnoreCase(fileNameExt);
		}
		return isApk;
	}
	
	public static boolean isVideoExt(String Ext, boolean full)
	{
		boolean isVideo = false;
		if(Ext != null && Ext != "") {
			Ext = Ext.toLowerCase();
			TreeSet<String> formatList = full ? getVideoFormats() : getVideoSimpleFormat();
			isVideo = formatList.contains(Ext);
		}
		
		return isVideo;
	}
	
	/**
	 * Looks the name up in the database on every call and does not use the cached file list. It
	 * returns false when there is no record.
	 */
	public static boolean isMusic(String fileName)
	{
		FileItem vi = FileItemDBHelper.getVideoFileByName(fileName);
		if(vi != null)
		{
			return vi.isMusic();
		}
		return false;
	}
	public static ArrayList<FileItem> getVideoFolder()
	{
		if(_videoFolders.size()==0 && _refreshFolder)
		{
			_videoFolders = FileItemDBHelper.getVideoFolder();
			_refreshFolder = false;
		}
		return (ArrayList<FileItem>) _videoFolders.clone();
	}
	
	/**
	 * This method and getAllVideoFilesIncludeHiddenFiles fill the same cache, so whichever runs
	 * first after a refresh decides which query the cache holds.
	 */
	public static ArrayList<FileItem> getAllVideoFiles()
	{
		if(_videoFiles.size()==0 && _refreshVideo)
		{
			_videoFiles = FileItemDBHelper.getVideoFile();
			_refreshVideo = false;
		}
		return (ArrayList<FileItem>) _videoFiles.clone();
	}

	/**
	 * Filters the cached list by the music flag and skips null entries.
	 */
	public static ArrayList<FileItem> getAllVideoFiles(boolean isMusic)
	{

		ArrayList<FileItem> files = new ArrayList<FileItem>();
		ArrayList<FileItem> allFiles = getAllVideoFiles();
		for(FileItem file : allFiles)
		{
			if(file != null && file.isMusic() == isMusic)
			{
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Null entries fall into the else branch and count as video. For example, [video, music, null]
	 * returns {2, 1}.
	 */
	public static int[] getAllVideoFilesCount()
	{
		int videoCount = 0;
		int musicCount = 0;

		ArrayList<FileItem> allFiles = getAllVideoFiles();
		for(FileItem file : allFiles)
		{
			if(file != null && file.isMusic())
			{
				musicCount++;
			}else{
				videoCount++;
			}
		}
		return new int[]{videoCount,musicCount};
	}
	
	public static ArrayList<FileItem> getAllVideoFilesIncludeHiddenFiles()
	{
		if(_videoFiles.size()==0 && _refreshVideo)
		{
			_videoFiles = FileItemDBHelper.getVideoFile(true);
			_refreshVideo = false;
		}
		return (ArrayList<FileItem>) _videoFiles.clone();
	}
	
	/**
	 * Passes folderName as the first argument and each file's folder path as the second to
	 * FileItem.isSubFolder.
	 */
	public static ArrayList<FileItem> getVideoFiles(String folderName)
	{
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		ArrayList<FileItem> allFiles = getAllVideoFiles();
		for(int i=0,count=allFiles.size();i<count;i++)
		{
			if(allFiles.get(i)!= null && FileItem.isSubFolder(folderName, allFiles.get(i).getFolderPath()))
			{
				files.add(allFiles.get(i));
			}
		}
		return files;
	}
	
	/**
	 * Returns true as soon as FileItem.isSubFolder accepts any registered folder path (first)
	 * paired with sFolder (second).
	 */
	public static boolean isContainsFolder(String sFolder)
	{
		boolean isContains = false;
		ArrayList<FileItem> videoFolders = getVideoFolder();
		for(int j=0;j< videoFolders.size();j++)
		{
			if(FileItem.isSubFolder(videoFolders.get(j).FilePath, sFolder))
			{
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	/**
	 * Paths are compared case-insensitively against the cached file list.
	 */
	public static boolean isContainsVideo(String sFile)
	{
		boolean isContains = false;
		ArrayList<FileItem> videoFiles = getAllVideoFiles();
		for(int j=0;j<videoFiles.size();j++)
		{
			if(videoFiles.get(j)!=null && videoFiles.get(j).FilePath!=null && videoFiles.get(j).FilePath.equalsIgnoreCase(sFile))
			{
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	public static FileItem getContainsVideo(String sFile)
	{
		if(!Utility.stringIsEmpty(sFile)) {
			ArrayList<FileItem> videoFiles = getAllVideoFiles();
			for (int j = 0; j < videoFiles.size(); j++) {
				if (videoFiles.get(j) != null && videoFiles.get(j).FilePath != null && videoFiles.get(j).FilePath.equalsIgnoreCase(sFile)) {
					return videoFiles.get(j);
				}
			}
		}
		return null;
	}
	
	/**
	 * Does nothing when FileItem.getFileItem returns null for the path.
	 */
	public static void addVideoFolder(String sFolder)
	{
		FileItem videoFolder = FileItem.getFileItem(sFolder);
		if(videoFolder != null)
		{
			//获取该文件夹的所有视频文件
			ArrayList<FileItem> videoFiles = null;
			int newFiles = 0;
			// For a folder not yet covered, the disk is scanned, and only files missing from the
			// cache are inserted, so rescanning does not duplicate rows.
			if(!VideoData.isContainsFolder(sFolder))
			{
				videoFiles = FileItem.getVideoFiles(sFolder, 0, false);
				//插入视频文件列表
				ArrayList<FileItem> addVideos = getAddedFileItems(videoFiles);
				newFiles = addVideos.size();
				FileItemDBHelper.insertVideoFile(addVideos);
			}
			else
			{
				// A covered folder reuses the cached files under it instead of rescanning.
				videoFiles = getVideoFiles(sFolder);
			}
				
			// The folder's count and size come from the file list chosen above. The size is added
			// onto the value FileItem.getFileItem set.
			videoFolder.FileCount= videoFiles.size();
			for(FileItem videoFileItem : videoFiles)
			{
				videoFolder.FileSize += videoFileItem.FileSize;
			}
			// Duplicates are checked against a fresh database read for the insert, and separately
			// against the cache for the in-memory append.
			ArrayList<FileItem> videoFolders = FileItemDBHelper.getVideoFolder();
			//插入视频文件夹列表
			if(!isContainsVideoFolder(videoFolders,videoFolder))
				FileItemDBHelper.insertVideoFolder(videoFolder);
			if(!isContainsVideoFolder(_videoFolders,videoFolder))
				_videoFolders.add(videoFolder);
			// With no new files and a non-empty folder, only the totals are recomputed. Otherwise
			// the file cache is dropped so the inserted rows load on the next read.
			if(newFiles==0 && videoFolder.FileCount>0){
				updateVideoFolder();
			}
			else
				RefreshAllVideoFiles();
		}
	}

	/**
	 * Compares paths exactly and case-sensitively. Items in the list must have a non-null
	 * FilePath.
	 */
	private static boolean isContainsVideoFolder(ArrayList<FileItem> videoFolders,FileItem item)
	{
		boolean flag =false;
		if(videoFolders != null){
			for(int i=0,cnt=videoFolders.size();i<cnt;i++)
			{
				FileItem fileItem = videoFolders.get(i);
				if(fileItem!=null && fileItem.FilePath.equals(item.FilePath))
				{
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * The i-- after a removal keeps the next entry from being skipped when two entries in a row
	 * match.
	 */
	public static void deleteVideoFolder(String sFolder)
	{
		//删除指定的文件夹
		for(int i=0; i<_videoFolders.size(); i++)
		{
			if(_videoFolders.get(i).FilePath.equalsIgnoreCase(sFolder))
			{
				_videoFolders.remove(i);
				i--;
			}
		}
		FileItemDBHelper.deleteVideoFolder(sFolder);
		
		//删除该文件夹中的文件
		ArrayList<String> deletedFolder = getDeletedVideoFolder();
		if(deletedFolder.size()>0)
		{
			for(int i=0;i<deletedFolder.size();i++)
			{
				FileItemDBHelper.clearVideoFile(deletedFolder.get(i));
			}
		}
		
		RefreshAllVideoFiles();
	}
	
	/**
	 * Returns the cached files that no registered folder covers according to FileItem.isSubFolder.
	 */
	public static ArrayList<FileItem> getVideoFileWithoutFolder()
	{
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		boolean bfolder = false;
		ArrayList<FileItem> allFiles = getAllVideoFiles();
		ArrayList<FileItem> allFolders = getVideoFolder();
		for(FileItem fi : allFiles)
		{
			bfolder = false;
			for(FileItem df : allFolders)
			{
				if(FileItem.isSubFolder(df.FilePath, fi.FilePath))
				{
					bfolder = true;
					break;
				}
			}
			if(!bfolder) files.add(fi);
		}
		return files;
	}
	
	/**
	 * The database is written first, and then the matching cached item is patched in place, so the
	 * file cache needs no reload.
	 */
	public static void updateVideoMediaInfo(String sFile, int duration, String strSample, String strMediaInfo)
	{
		FileItemDBHelper.updateVideoMediaInfo(sFile, duration, strSample, strMediaInfo);
		FileItem item = getContainsVideo(sFile);
		if(item != null){
			item.Duration = duration;
			item.Sample = strSample;
			item.MediaInfo = strMediaInfo;
		}
	}
	
	public static void updateVideoFolder()
	{
		// Sorting the clone leaves the cache order unchanged. Name order decides which file's
		// sample is taken first for each folder.
		ArrayList<FileItem> videoFiles = getAllVideoFiles();
		Collections.sort(videoFiles, FileItem.compareByName);
		ArrayList<FileItem> videoFolders = getVideoFolder();
		FileItem videoFolder;
		FileItem videoFile;
		String sampleString;
		int fileCount,duration;
		long fileSize;
		boolean updated = false; 
		for(int i=0; i<videoFolders.size(); i++)
		{
			videoFolder = videoFolders.get(i);
			if(videoFolder == null) continue;
			duration = 0;
			fileCount = 0;
			fileSize = 0;
			sampleString = null;
			for(int j=0; j<videoFiles.size(); j++)
			{
				videoFile = videoFiles.get(j);
				if(FileItem.isSubFolder(videoFolder.FilePath, videoFile.FilePath))
				{
					fileCount++;
					// Only positive durations are summed, so unknown durations of 0 or below do
					// not reduce the total.
					if(videoFile.Duration>0)
						duration+=videoFile.Duration;
					fileSize+=videoFile.FileSize;
					if(sampleString==null && videoFile.Sample!=null && !videoFile.Sample.isEmpty())
						sampleString = videoFile.Sample;
				}
			}
			// A folder is written when it has duration or a sample, or when its count or size has
			// changed. For example, stored 2 files / 100 bytes against 3 found / 150 bytes writes
			// even when the durations are all 0.
			if(duration > 0 || sampleString!=null || fileCount != videoFolder.FileCount || fileSize != videoFolder.FileSize)
			{
				FileItemDBHelper.updateVideoFolder(videoFolder.FilePath, duration, sampleString, fileCount, fileSize);
				updated = true;
			}
		}
		// Clears the folder cache so the next getVideoFolder reads the updated totals.
		if(updated) RefreshVideoFolders();
	}
	
	/**
	 * Cuts the list to Setting.getRecentCount. For example, 12 rows with a count of 10 keeps the
	 * first 10 in database order.
	 */
	public static ArrayList<FileItem> getRecentVideoFile()
	{
		ArrayList<FileItem> recentVideos = FileItemDBHelper.getRecentVideoFile();
		int videoCount = recentVideos.size();
		int rCount = Setting.getRecentCount();
		if(videoCount>rCount)
		{
			ArrayList<FileItem> tempFiles = new ArrayList<FileItem>();
			for(int i=0;i<rCount;i++)
				tempFiles.add(recentVideos.get(i));
			return tempFiles;
		}
		
		return recentVideos;
	}
	
	/**
	 * Returns each database folder path that isContainsFolder no longer covers through the current
	 * registered folders.
	 */
	private static ArrayList<String> getDeletedVideoFolder()
	{
		ArrayList<String> videoFolders = new ArrayList<String>(); 
		ArrayList<String> dirItems = FileItemDBHelper.getAllVideoFolder();
		for(int i=0;i<dirItems.size();i++)
		{
			if(!isContainsFolder(dirItems.get(i)))
				videoFolders.add(dirItems.get(i));
		}
		return videoFolders;
	}

	/**
	 * Keeps each scanned file whose path (case-insensitive) is not already in the cached file
	 * list.
	 */
	private static ArrayList<FileItem> getAddedFileItems(ArrayList<FileItem> videoFiles)
	{
		ArrayList<FileItem> addedItems = new ArrayList<FileItem>();
		for(int i=0,cnt=videoFiles.size();i<cnt;i++)
		{
			if(!isContainsVideo(videoFiles.get(i).FilePath))
				addedItems.add(videoFiles.get(i));
		}
		return addedItems;
	}

	/**
	 * Builds a new reversed list and leaves the input list unchanged.
	 */
	public static ArrayList<FileItem> sortDescending(ArrayList<FileItem> videoFiles)
	{
		ArrayList<FileItem> twoside = new ArrayList<FileItem>(); 
		for(int i = videoFiles.size() - 1; i >= 0; i--) {
			twoside.add(videoFiles.get(i));
		}
		return twoside;
	}
	
	/**
	 * Recently played files come first, in recent order, followed by the rest in their original
	 * order. The input list is changed, because matched entries are removed from it. For example,
	 * [a,b,c] with recent [c,a] gives [c,a,b].
	 */
	public static ArrayList<FileItem> sortByPlayDate(ArrayList<FileItem> videoFiles)
	{
		ArrayList<FileItem> tempFiles = getRecentVideoFile();
		ArrayList<FileItem> sortedFiles = new ArrayList<FileItem>();
		for(int i=0;i<tempFiles.size();i++)
		{
			for(int j=0;j<videoFiles.size();j++)
			{
				if(videoFiles.get(j).FilePath.equalsIgnoreCase(tempFiles.get(i).FilePath))
				{
					sortedFiles.add(videoFiles.get(j));
					videoFiles.remove(j);
					break;
				}
			}
		}
		sortedFiles.addAll(videoFiles);
		return sortedFiles;
	}
	
	/**
	 * Wraps from the last file to the first. If cVideo is not in the cache, i ends at cnt, neither
	 * branch applies, and the result is null.
	 */
	public static String getNextVideo(String cVideo)
	{
		String nextVideo = null; 
		if(cVideo != null && cVideo != "") {
			int i = 0;
			ArrayList<FileItem> tempFiles = getAllVideoFiles();
			int cnt = tempFiles.size();
			for (; i < cnt; i++) {
				if (tempFiles.get(i) != null && cVideo.equals(tempFiles.get(i).FilePath)) {
					break;
				}
			}
			ArrayList<FileItem> tempFolders = getVideoFolder();
			if (tempFolders != null && tempFolders.size() > 0) {
				if (i < cnt - 1 && tempFiles.get(i + 1) != null)
					nextVideo = tempFiles.get(i + 1).FilePath;
				if (i == cnt - 1 && tempFiles.get(0) != null)
					nextVideo = tempFiles.get(0).FilePath;
			} else {
				nextVideo = getNextVideoFile(cVideo, 1);
			}
		}
		return nextVideo;
	}
	
	/**
	 * Wraps from the first file to the last. If cVideo is not found, i equals cnt, so i-1 picks
	 * the last file. For example, cnt=3 gives index 2.
	 */
	public static String getPreVideo(String cVideo)
	{
		String nextVideo = null; 
		if(cVideo != null && cVideo != "") {
			int i = 0;
			ArrayIndexOutOfBoundsException ex = null;
			ArrayList<FileItem> tempFiles = getAllVideoFiles();
			int cnt = tempFiles.size();
			for (; i < cnt; i++) {
				if (tempFiles.get(i) != null && cVideo.equals(tempFiles.get(i).FilePath)) {
					break;
				}
			}
	
			ArrayList<FileItem> tempFolders = getVideoFolder();
			if (tempFolders != null && tempFolders.size() > 0) {
				try {
					if (i > 0 && tempFiles.get(i - 1) != null)
						nextVideo = tempFiles.get(i - 1).FilePath;
					else if (tempFiles.get(cnt - 1) != null)
						nextVideo = tempFiles.get(cnt - 1).FilePath;
				} catch (ArrayIndexOutOfBoundsException e) {
					ex = e;
				}
			} else {
				nextVideo = getNextVideoFile(cVideo, 2);
			}
			if (ex != null)
				ex.printStackTrace();
		}
		return nextVideo;
	}
	
	// seekType 1 returns the next video in the same directory, 2 the previous one (both wrap around)
	public static String getNextVideoFile(String cFilePath,int seekType)
	{
		String nextVideo = null;  
		if(cFilePath != null) {
			// The parent directory is taken as the text before the last '/'.
			String parentPath = cFilePath.substring(0, cFilePath.lastIndexOf("/"));
			if(parentPath != null){
				File file = new File(parentPath);
				File[] fileArray = file.listFiles();
				ArrayList<File> list = null;
				if (fileArray != null) {
					list = new ArrayList<File>();
					for (int i = 0; i < fileArray.length; i++) {
						// Uses the built-in extension list, not the database formats.
						if (fileArray[i] != null && isVideo(fileArray[i].getAbsolutePath())) {
							list.add(fileArray[i]);
						}
					}
				}
				if (list != null) {
					// The directory is sorted case-insensitively by name. If the current path is
					// not found, i equals cnt: seekType 1 then yields null, and seekType 2 yields
					// the last file.
					Collections.sort(list, compareByName);
					int i = 0, cnt = list.size();
					for (; i < cnt; i++) {
						if (list.get(i) != null && cFilePath.equals(list.get(i).getAbsolutePath())) {
							break;
						}
					}
					if (seekType == 1) {
						if (i < cnt - 1 && list.get(i + 1) != null)
							nextVideo = list.get(i + 1).getAbsolutePath();
						if (i == cnt - 1 && list.get(0) != null)
							nextVideo = list.get(0).getAbsolutePath();
					} else if (seekType == 2) {
						if (i > 0 && list.get(i - 1) != null)
							nextVideo = list.get(i - 1).getAbsolutePath();
						else {
							if (cnt > 0 && list.get(cnt - 1) != null)
								nextVideo = list.get(cnt - 1).getAbsolutePath();
						}
					}
				}
			}
		}

		return nextVideo;
	}
	
	/**
	 * Compares lowercased file names. If either file is null, it returns -1 regardless of argument
	 * order.
	 */
	public static Comparator<File> compareByName = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			if(file1 != null && file2 != null) {
				String name1 = file1.getName().toLowerCase();
				String name2 = file2.getName().toLowerCase();
				return name1.compareTo(name2);
			}
			else return -1;
		}
	};
}
