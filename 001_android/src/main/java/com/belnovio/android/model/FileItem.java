/*
 * Represents one file or folder entry for a media browser: its path, size, modification time, play
 * position, duration and media info, with getters that turn these into display strings. Static
 * helpers build entries from the file system. They can do this for a single path, for the direct
 * matches of one folder, or by walking subfolders up to 25 levels deep, skipping folders under the
 * fixed MoliVideo path. Comparators order entries by name, duration, size, count or extension.
 * compare and sort put directories first, then files that VideoData.isVideo accepts, then the
 * rest, each group by lowercased name.
 */
package com.belnovio.android.model;

import android.annotation.SuppressLint;

import com.belnovio.android.R;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;

public class FileItem {
	public int Id;
	public String FilePath;
	public long FileSize;
	public long ModifiedDate;
	public boolean IsDirectory;
	public int FileCount;
	public int PlayPosition;
	public int Duration;
	public int Decode;
	public boolean Selected;
	public String Sample;
	public String MediaInfo;
	public String subtitle;

	/**
	 * Duration is divided by 1000 before Utility.getTimeString gets it. Zero or negative values,
	 * including the -1 the builders below set, give an empty string.
	 */
	public String getDuration() {
		if (Duration <= 0)
			return "";
		return Utility.getTimeString(Duration / 1000);
	}

	public String getSize() {
		DecimalFormat df = new DecimalFormat("#.#");
		String strSize = "";
		// Units step by 1024. Anything under 1024 bytes, including 0, shows as "1K". K and M are
		// truncated to whole numbers, e.g. 2000000 bytes gives 1953K, not 1.9M. G keeps one
		// decimal through "#.#", e.g. 1610612736 gives "1.5G", while exactly 3 GB gives "3G"
		// because # drops a trailing zero.
		if (FileSize < 1024)
			strSize = "1K";
		else if (FileSize < 1048576)
			strSize = (int) (FileSize / 1024) + "K";
		else if (FileSize < 1073741824)
			strSize = (int) (FileSize / 1024 / 1024) + "M";
		else
			strSize = df.format((double) FileSize / 1024D / 1024D / 1024D)
					+ "G";
		return strSize;
	}

	@SuppressLint("SimpleDateFormat")
	public String getDate() {
		String strDate = "";
		// ModifiedDate is read as epoch milliseconds by new Date(long). The formatter uses the
		// default time zone, and zero or negative leaves the string empty.
		if (ModifiedDate > 0) {
			Date d = new Date(ModifiedDate);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			strDate = df.format(d);
		}
		return strDate;
	}

	public String getFileCount() {
		// Appends a fixed text suffix to the raw count.
		return FileCount + "个视频文件";
	}

	public String getPosition() {
		// Both PlayPosition and Duration must be positive, so a saved position shows nothing while
		// Duration is still the -1 placeholder.
		return (PlayPosition <= 0 || Duration <= 0) ? "" : Utility
				.getTimeString(PlayPosition / 1000);
	}

	public String getFileName() {
		String name = this.FilePath;
		// With no slash, lastIndexOf gives -1, so +1 yields 0 and the whole path comes back.
		return name.substring(name.lastIndexOf("/") + 1);
	}

	public String getFolderPath() {
		if (IsDirectory)
			return this.FilePath;
		// For a file directly under root, e.g. "/a.mp4", the substring is empty and is mapped to
		// "/" below.
		String folderPath = this.FilePath
				.substring(0, this.FilePath.lastIndexOf("/"));
		if (folderPath.isEmpty())
			folderPath = "/";
		return folderPath;
	}

	public String getExt() {
		String name = getFileName();
		// A name without a dot comes back whole, e.g. "movie" gives "movie", and only the last dot
		// counts, e.g. "a.tar.gz" gives "gz".
		return name.substring(name.lastIndexOf(".") + 1);
	}

	public int getDefaultIcon() {
		return this.IsDirectory ? R.drawable.icon_folder
				: (VideoData.isVideo(this.FilePath) ? R.drawable.bg_videocell_default
						: R.drawable.icon_file_default);
	}

	public boolean isMusic() {
		// The cheap extension check runs first. Otherwise MediaInfo is parsed as XML, and the
		// entry counts as music only if the document has an audio node and no video node; a null
		// document gives false.
		if (Utility.isMusicExt(getExt()))
			return true;
		Document doc = Utility.getDocument(MediaInfo);
		return (doc != null && Utility.getNode(doc, "video") == null && Utility
				.getNode(doc, "audio") != null);
	}

	public static Comparator<File> compareFile = new Comparator<File>() {

		@Override
		public int compare(File object1, File object2) {
			// Lets File arrays and lists be sorted with the same directory-first ordering as the
			// static compare.
			return FileItem.compare(object1, object2);
		}
	};
	public static Comparator<FileItem> compareByName = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem file1, FileItem file2) {
			// Returns -1 as soon as either side or its name is null, whichever side it is.
			if (file1 == null || file2 == null || file1.getFileName() == null
					|| file2.getFileName() == null) {
				return -1;
			}
			// Collator follows the default locale's rules, and both names are lowercased first, so
			// letter case does not split otherwise equal names.
			Collator comparator = Collator.getInstance(Locale.getDefault());
			return comparator.compare(file1.getFileName().toLowerCase(), file2
					.getFileName().toLowerCase());
		}
	};

	public static Comparator<FileItem> compareByDuration = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem file1, FileItem file2) {
			// Ascending by Duration, so the -1 "unknown" placeholders sort before every known
			// length.
			if (file1.Duration > file2.Duration) {
				return 1;
			} else if (file1.Duration < file2.Duration) {
				return -1;
			} else
				return 0;
		}
	};

	public static Comparator<FileItem> compareBySize = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem file1, FileItem file2) {
			// Compares with > and < because a long difference cannot be returned as an int result.
			if (file1.FileSize > file2.FileSize) {
				return 1;
			} else if (file1.FileSize < file2.FileSize) {
				return -1;
			} else
				return 0;
		}
	};

	public static Comparator<FileItem> compareByCount = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem file1, FileItem file2) {
			if (file1.FileCount > file2.FileCount) {
				return 1;
			} else if (file1.FileCount < file2.FileCount) {
				return -1;
			} else
				return 0;
		}
	};

	public static Comparator<FileItem> compareByExt = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem file1, FileItem file2) {
			// Uses plain String.compareTo on lowercased extensions, so order is by character code,
			// not by the Collator used for names.
			return file1.getExt().toLowerCase()
					.compareTo(file2.getExt().toLowerCase());
		}
	};

	public static void sort(File[] files) {
		ArrayList<File> lstTmp = new ArrayList<File>();
		for (File file : files)
			lstTmp.add(file);
		// Copies into a list, sorts it, then writes back, so the caller's array is reordered in
		// place. Collections.sort is stable, so ties keep their listing order.
		Collections.sort(lstTmp, compareFile);
		for (int i = 0; i < lstTmp.size(); i++)
			files[i] = lstTmp.get(i);
	}

	public static int compare(File file1, File file2) {
		if (file1.isDirectory() && !file2.isDirectory()) {
			return -1;
		} else if (file2.isDirectory() && !file1.isDirectory()) {
			return 1;
		} else if (file1.isDirectory() && file2.isDirectory()) {
			// Directories are ordered by lowercased name, e.g. "audio" comes before "Movies" even
			// though plain compareTo would put 'M' before 'a'.
			return file1.getName().toLowerCase()
					.compareTo(file2.getName().toLowerCase());
		} else {
			// Between two plain files, one that VideoData.isVideo accepts wins. Only when both or
			// neither match does the name decide.
			boolean video1 = VideoData.isVideo(file1.getAbsolutePath());
			boolean video2 = VideoData.isVideo(file2.getAbsolutePath());

			if (video1 && !video2) {
				return -1;
			} else if (video2 && !video1) {
				return 1;
			} else {
				return file1.getName().toLowerCase()
						.compareTo(file2.getName().toLowerCase());
			}
		}
	}

	/**
	 * curHop is the caller's depth, and level = curHop + 1 stops past 25. A first call with 0
	 * therefore lists the start folder plus 24 levels below it.
	 */
	public static ArrayList<FileItem> getVideoFiles(final String path,
			int curHop, final boolean includeSubTitle) {
		ArrayList<FileItem> lstVideos = new ArrayList<FileItem>();
		File dir = new File(path);
		if (!dir.exists())
			return lstVideos;
		if (IsMoliFolder(path))
			return lstVideos;
		int level = curHop + 1;
		if (level > 25)
			return lstVideos;
		final VideoFileFilter filter = new VideoFileFilter(includeSubTitle);
		// The filter's result can include directories, so IsDirectory is recorded for each item
		// here; the one-folder overload below skips them instead.
		File[] files = dir.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File f : files) {
				FileItem item = new FileItem();
				item.FilePath = f.getAbsolutePath();
				item.IsDirectory = f.isDirectory();
				try {
					item.FileSize = f.length();
				} catch (SecurityException se) {
					// If length() is refused, the item is still added with FileSize left at 0.
					se.printStackTrace();
				}
				// -1 marks the duration as not yet known, and getDuration and getPosition show
				// nothing for it.
				item.Duration = -1;
				lstVideos.add(item);
			}
		}
		// A second listing takes every subdirectory, independent of the filter, so folders the
		// filter drops are still walked.
		files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (files == null)
			return lstVideos;

		// Results are concatenated depth-first: a folder's own matches come before those of its
		// subfolders, in listFiles order.
		for (int i = 0; i < files.length; i++)
			lstVideos.addAll(getVideoFiles(files[i].getAbsolutePath(), level,
					includeSubTitle));

		return lstVideos;
	}

	public static ArrayList<FileItem> getVideoFiles(String path) {
		ArrayList<FileItem> lstVideos = new ArrayList<FileItem>();
		File dir = new File(path);
		if (!dir.exists())
			return lstVideos;
		if (IsMoliFolder(path))
			return lstVideos;
		// Lists one folder only, with the filter's flag set to true, and FileSize is never filled
		// in, so it stays 0.
		VideoFileFilter filter = new VideoFileFilter(true);
		File[] files = dir.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (f.isDirectory())
					continue;
				FileItem item = new FileItem();
				item.FilePath = f.getAbsolutePath();
				item.IsDirectory = f.isDirectory();
				item.Duration = -1;
				lstVideos.add(item);
			}
		}
		return lstVideos;
	}

	public static boolean IsMoliFolder(String folder) {
		if (Utility.stringIsEmpty(folder))
			return false;
		// A trailing slash is added so the folder itself matches the prefix, e.g.
		// "/mnt/sdcard/MoliVideo" gives true while "/mnt/sdcard/MoliVideos" gives false. The match
		// is literal and case-sensitive.
		if (!folder.endsWith("/"))
			folder += "/";
		return (folder.startsWith("/mnt/sdcard/MoliVideo/"));

	}

	/**
	 * Walks the same way as the recursive getVideoFiles but collects only absolute paths. It
	 * passes false to the filter, requires the start path to be a directory and does not skip
	 * MoliVideo folders.
	 */
	public static ArrayList<String> getVideoFileNames(String path, int curHop) {
		ArrayList<String> lstVideos = new ArrayList<String>();
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory())
			return lstVideos;

		int level = curHop + 1;
		if (level > 25)
			return lstVideos;
		VideoFileFilter filter = new VideoFileFilter(false);
		File[] files = dir.listFiles(filter);
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++)
				lstVideos.add(files[i].getAbsolutePath());
		}
		files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (files == null)
			return lstVideos;
		for (int i = 0; i < files.length; i++)
			lstVideos.addAll(getVideoFileNames(files[i].getAbsolutePath(),
					level));

		return lstVideos;
	}

	public static boolean isSubFolder(String parent, String sub) {
		// Both sides end in "/" so "/a/bc" is not taken as under "/a/b". A folder also counts as
		// its own subfolder, e.g. "/a/b" and "/a/b/" give true.
		if (!parent.endsWith("/"))
			parent += "/";
		if (!sub.endsWith("/"))
			sub += "/";
		return sub.startsWith(parent);
	}

	public static FileItem getFileItem(String filePath) {
		// Returns null for a null path or one that does not exist. Directories get size and count
		// 0, and files get their length unless access is refused.
		FileItem item = null;
		if (filePath != null) {
			File f = new File(filePath);
			if (f.exists()) {
				item = new FileItem();
				item.FilePath = f.getAbsolutePath();
				item.IsDirectory = f.isDirectory();
				item.Duration = -1;
				if (item.IsDirectory) {
					item.FileSize = 0;
					item.FileCount = 0;
				} else {
					try {
						item.FileSize = f.length();
					} catch (SecurityException se) {
						se.printStackTrace();
					}
				}
			}
		}
		return item;
	}

	public static int getIndex(ArrayList<FileItem> lstFiles, String filePath) {
		int count = lstFiles.size();
		for (int i = 0; i < count; i++) {
			// Matching ignores case; the first match wins and -1 means absent.
			if (lstFiles.get(i).FilePath.equalsIgnoreCase(filePath))
				return i;
		}
		return -1;
	}

	public static boolean hasFolderChilds(String folder) {
		File f = new File(folder);
		File[] files = f.listFiles();
		if (files == null || files.length == 0)
			return false;
		for (int i = 0; i < files.length; i++) {
			// Only a visible subdirectory counts; plain files and hidden folders are ignored, and
			// an unreadable folder gives false.
			if (files[i].isDirectory() && !files[i].isHidden())
				return true;
		}
		return false;
	}

	public static boolean isRoot(String folder) {
		// Null and empty paths are treated as root.
		if (folder == null || folder.isEmpty())
			return true;
		return folder.equalsIgnoreCase("/");
	}

	public static String getParentFolder(String folder) {
		if (isRoot(folder))
			return "/";
		File f = new File(folder);
		// File.getParent returns null for a single relative name such as "movies", since it has no
		// separator.
		return f.getParent();
	}
}
