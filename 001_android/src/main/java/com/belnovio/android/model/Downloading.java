/*
 * Stores download records in the Downloading table of main.db and converts them to and from this
 * mutable object. Every database helper here gets the DBHelper instance, builds an SQL string with
 * String.format, runs it and closes the helper. Read helpers turn result rows, which are maps from
 * column name to value, into objects through getDownloadingFromQueryResult and parseFromDatabase.
 * A record's files live in a folder named after its id, inside either its Folder value or the
 * configured downloading folder, and hold a 1.m3u8 playlist and a 1.png sample. getNextDownloading
 * picks the next record to fetch using status, FailedCount and Priority, and the comparators sort
 * lists that are already loaded.
 */
package com.belnovio.android.model;

import android.annotation.SuppressLint;

import com.belnovio.android.database.DBHelper;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class Downloading {
	/**
	 * Failed records whose FailedCount is below this are retried before pending ones in
	 * getNextDownloading. Those from this count up to 9 are tried only when no pending record
	 * remains.
	 */
	public static final int MAXTRYCOUNT = 3;
	/**
	 * Values for dlType, which is stored in the Type column and filtered by getDownloadingExts.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_WEIBO = 1;
	public static final int TYPE_NETDISK = 2;
	/**
	 * Stored in the Status column as its ordinal (PENDING 0, DOWNLOADING 1, STOPPED 2, DOWNLOADED
	 * 3, FAILED 4) and mapped back by number in parseFromDatabase. Reordering or inserting
	 * constants changes what existing rows mean.
	 */
	public enum DOWNLOADSTATUS {
		PENDING, DOWNLOADING, STOPPED, DOWNLOADED, FAILED;
	}
	/**
	 * Assigned by the database. insert does not write or fill it, so an object passed to insert
	 * keeps whatever id it already had.
	 */
	public int id;
	public String name;
	public String url;
	/**
	 * When non-empty, getDownloadSite uses this in preference to url to find the record's site.
	 */
	public String referrer;
	public int progress;
	public DOWNLOADSTATUS status;
	public long size;
	public int speed;
	public int duration;
	public String mediaInfo;
	public int playPosition;
	public int priority;
	/**
	 * Saved as epoch milliseconds, with 0 written when null. getRecent and the recent count only
	 * include rows above 0, and clearRecent type 0 resets the value to 0.
	 */
	public Date playTime;
	/**
	 * Empty means the configured downloading folder. After insert or updateFolder it may hold the
	 * {[']} token in place of single quotes, so read it through getDownloadingFolder.
	 */
	public String folder;
	public int webVideoId;
	public int seasonId;
	/**
	 * For year-based series this holds year * 10000 plus a running number (see
	 * getDownloadingByWebVideoIdAndYear).
	 */
	public int episode;
	public int dlType;
	public String dlMac;
	/**
	 * May be null, and null is written as SQL NULL rather than an empty string.
	 */
	public String ext;
	
	/**
	 * Lowercases both names and then compares them with the default locale's Collator. A null item
	 * or null name returns -1 whatever the argument order.
	 */
	public static Comparator<Downloading> compareByName = new Comparator<Downloading>() {
		public int compare(Downloading p1, Downloading p2) {
			if(p1 == null || p2 == null || p1.name == null || p2.name == null)
				return -1;
			Collator ca = Collator.getInstance(Locale.getDefault());
			return ca.compare(p1.name.toLowerCase(), p2.name.toLowerCase());
		}
	};

	/**
	 * Sorts in ascending order of duration.
	 */
	public static Comparator<Downloading> compareByDuration = new Comparator<Downloading>() {
		public int compare(Downloading p1, Downloading p2) {
			return p1.duration > p2.duration ? 1 : p1.duration < p2.duration ? -1 : 0;
		}
	};

	// most recently played first
	public static Comparator<Downloading> compareByPlayTime = new Comparator<Downloading>() {
		public int compare(Downloading p1, Downloading p2) {
			// A null playTime counts as 0, so items that were never played sort after every played
			// item.
			long t1 = p1.playTime == null ? 0 : p1.playTime.getTime();
			long t2 = p2.playTime == null ? 0 : p2.playTime.getTime();
			return t2 > t1 ? 1 : t2 < t1 ? -1 : 0;
		}
	};

	/**
	 * Resolves each item's site on every comparison through getDownloadSite, which scans the site
	 * list. An unresolved site or a site without a name returns -1.
	 */
	public static Comparator<Downloading> compareBySiteName = new Comparator<Downloading>() {
		public int compare(Downloading p1, Downloading p2) {
			Site siteProperties1 = getDownloadSite(p1);
			Site siteProperties2 = getDownloadSite(p2);
			if (siteProperties1 == null || siteProperties2 == null || siteProperties1.name == null || siteProperties2.name == null)
				return -1;
			Collator ca = Collator.getInstance(Locale.getDefault());
			return ca.compare(siteProperties1.name.toLowerCase(), siteProperties2.name.toLowerCase());
		}
	};

	/**
	 * Static variant: the folder comes from the row's Folder column through getM3u8Folder(id), so
	 * the row must exist for a non-default folder to be used.
	 */
	public static String getM3u8FilePath(int id) {
		return Utility.combinePath(getM3u8Folder(id), "1.m3u8");
	}

	/**
	 * Builds <folder>/<id> and creates it if missing. For example, id 42 with an empty Folder
	 * gives the configured downloading folder plus /42. A failure of mkdirs is not reported, and
	 * the path is returned anyway.
	 */
	public static String getM3u8Folder(int id) {
		String folder = getDownloadingFolderById(id);
		folder = Utility.combinePath(folder, String.valueOf(id));
		File dir = new File(folder);
		if (!dir.exists())
			try {
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return folder;
	}

	/**
	 * Reads Folder for the id and turns the {[']} token back into single quotes. It falls back to
	 * Setting.getDownloadingFolder() when there is no DB helper, no row, or an empty value.
	 */
	private static String getDownloadingFolderById(int id) {
		String folder = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			String sql = String.format("select Folder from Downloading where Id=%d", id);
			folder = dB.executeScalar(sql);
		}
		// single quotes are stored escaped as {[']}
		if (folder != null && folder.indexOf("{[']}") >= 0)
			folder = folder.replace("{[']}", "'");
		if (Utility.stringIsEmpty(folder)) {
			folder = Setting.getDownloadingFolder();
		}
		return folder;
	}

	/**
	 * Instance variant that uses this.folder without a database lookup, so it also works for
	 * objects not yet saved.
	 */
	public String getM3u8FilePath() {
		return Utility.combinePath(getM3u8Folder(), "1.m3u8");
	}

	/**
	 * Same layout as the static getM3u8Folder(id), also creating the directory as a side effect.
	 */
	public String getM3u8Folder() {
		String folder = getDownloadingFolder();
		folder = Utility.combinePath(folder, String.valueOf(id));
		File dir = new File(folder);
		if (!dir.exists())
			try {
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return folder;
	}

	/**
	 * Mirrors getDownloadingFolderById, but reads the in-memory folder field.
	 */
	public String getDownloadingFolder() {
		String folder = this.folder;
		if (folder != null && folder.indexOf("{[']}") >= 0)
			folder = folder.replace("{[']}", "'");
		if (Utility.stringIsEmpty(folder))
			folder = Setting.getDownloadingFolder();
		return folder;
	}

	/**
	 * The sample image sits beside the playlist in the same per-id folder.
	 */
	public static String getSamplePath(int id) {
		return Utility.combinePath(getM3u8Folder(id), "1.png");
	}

	public String getSamplePath() {
		return Utility.combinePath(getM3u8Folder(), "1.png");
	}

	/**
	 * Doubles single quotes in the text fields so they fit inside '...' literals, and writes empty
	 * strings for null or empty values. status must be non-null because its ordinal is written.
	 */
	public static void insert(Downloading downloading) {
		String name = !Utility.stringIsEmpty(downloading.name) ? downloading.name.replace("'", "''") : "";
		String url = !Utility.stringIsEmpty(downloading.url) ? downloading.url.replace("'", "''") : "";
		String referrer = !Utility.stringIsEmpty(downloading.referrer) ? downloading.referrer.replace("'", "''") : "";
		String mediaInfo = !Utility.stringIsEmpty(downloading.mediaInfo) ? downloading.mediaInfo.replace("'", "''") : "";
		String dlMac = !Utility.stringIsEmpty(downloading.dlMac) ? downloading.dlMac.replace("'", "''") : "";
		String ext = downloading.ext != null ? "'" + downloading.ext.replace("'", "''") + "'" : "null";
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			// Puts the new record after every unfinished one. For example, if the highest Priority
			// among rows not DOWNLOADED is 4, the record gets 5. With no such rows MAX is NULL and
			// the caller's priority is kept.
			String dosql = String.format("select MAX(Priority) from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
			String priorityString = dB.executeScalar(dosql);
			if (!Utility.stringIsEmpty(priorityString)) {
				int priority = Integer.parseInt(priorityString) + 1;
				downloading.priority = priority;
			}
			// The folder uses the {[']} token instead of quote doubling. This rewrites the
			// caller's object in place, so its folder field holds the escaped form afterwards.
			if (downloading.folder != null && downloading.folder.contains("'"))
				downloading.folder = downloading.folder.replaceAll("'", "{[']}");
			// Ext is formatted with %s and no quotes because ext already holds either a quoted
			// literal or the word null. Id and FailedCount are not listed, so they take their
			// column defaults.
			dosql = String
					.format("insert into Downloading " + "(Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext) "
							+ "values ('%1$s','%2$s','%3$s',%4$d,%5$d,%6$d,%7$d,'%8$s',%9$d,%10$d,%11$d,'%12$s',%13$d,%14$d,%15$d,%16$d,'%17$s',%18$s)", name, url, referrer, downloading.progress,
							downloading.status.ordinal(), downloading.size, downloading.duration, mediaInfo, downloading.playPosition, downloading.priority,
							(downloading.playTime == null ? 0 : downloading.playTime.getTime()), (downloading.folder == null ? "" : downloading.folder), downloading.webVideoId, downloading.seasonId, downloading.episode,
							downloading.dlType, dlMac, ext);
			Utility.LogD("downloading insert sql:%s", dosql);
			dB.executeNonQuery(dosql);
			dB.close();
		}
	}

	/**
	 * The folder is resolved before the row is deleted, because getM3u8Folder(id) reads the Folder
	 * column. Once the row is gone, it would fall back to the default folder and the files would
	 * stay behind.
	 */
	public static void deleteById(int id) {
		String folder = getM3u8Folder(id);
		File dir = new File(folder);
		Utility.deleteFile(dir);
		String sql = String.format("delete from Downloading where Id=%d", id);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Setting FAILED also increments FailedCount, which getNextDownloading compares with
	 * MAXTRYCOUNT and 10. No other status resets that count.
	 */
	public static void updateStatus(int id, DOWNLOADSTATUS status) {
		String sql = String.format("update Downloading set Status=%d where Id=%d", status.ordinal(), id);
		if (status == DOWNLOADSTATUS.FAILED) {
			sql = String.format("update Downloading set Status=%d ,FailedCount=FailedCount+1 where Id=%d", status.ordinal(), id);
		}
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	public static void updatePriority(int id, int priority) {
		String sql = String.format("update Downloading set Priority=%d where Id=%d", priority, id);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Writes only these three columns, so a frequent progress report does not overwrite the other
	 * fields.
	 */
	public static void updateProgress(int id, int progress, long size, int duration) {
		String sql = String.format("update Downloading set Progress=%d,Size=%d,Duration=%d where Id=%d", progress, size, duration, id);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}
	
	/**
	 * Ignores the object's current folder and stores the configured downloading folder, escaping
	 * single quotes with the {[']} token. The caller's object is updated in place, and null
	 * becomes an empty string.
	 */
	public static void updateFolder(Downloading downloading)
	{
		downloading.folder = Setting.getDownloadingFolder();
		if (downloading.folder == null)
			downloading.folder = "";
		else if (downloading.folder.contains("'"))
			downloading.folder = downloading.folder.replaceAll("'", "{[']}");
		String sql = String.format("update Downloading set Folder='%s' where Id=%d", downloading.folder, downloading.id);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Rewrites the basic columns only. Folder, WebVideoId, SeasonId, Episode, Type, Mac, Ext and
	 * FailedCount are left as they are in the table.
	 */
	public static void update(Downloading downloading) {
		String name = !Utility.stringIsEmpty(downloading.name) ? downloading.name.replace("'", "''") : "";
		String url = !Utility.stringIsEmpty(downloading.url) ? downloading.url.replace("'", "''") : "";
		String referrer = !Utility.stringIsEmpty(downloading.referrer) ? downloading.referrer.replace("'", "''") : "";
		String mediaInfo = !Utility.stringIsEmpty(downloading.mediaInfo) ? downloading.mediaInfo.replace("'", "''") : "";
		String sql = String.format(
				"update Downloading set Name='%s',Url='%s',Referrer='%s',Progress=%d,Status=%d,Size=%d,Duration=%d,MediaInfo='%s',PlayPosition=%d,Priority=%d,PlayTime=%d where Id=%d", name, url,
				referrer, downloading.progress, downloading.status.ordinal(), downloading.size, downloading.duration, mediaInfo, downloading.playPosition, downloading.priority,
				(downloading.playTime == null ? 0 : downloading.playTime.getTime()), downloading.id);
		Utility.LogD("update downloading:%s", sql);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Empty or null mediaInfo is stored as an empty string, so getDownloadedWithoutMediainfo will
	 * still select the row.
	 */
	public static void updateMediaInfo(int id, String mediaInfo, int duration) {
		mediaInfo = !Utility.stringIsEmpty(mediaInfo) ? mediaInfo.replace("'", "''") : "";
		String sql = String.format("update Downloading set Duration=%d,MediaInfo='%s' where Id=%d", duration, mediaInfo, id);
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Type 0 clears play history on all rows, 1 deletes finished rows, and 2 deletes unfinished
	 * rows. Any other value leaves sql empty.
	 */
	public static void clearRecent(int type) {
		String sql = "";
		if (type == 0)
			sql = "update Downloading set PlayTime=0,PlayPosition=0";
		else if (type == 1)
			sql = String.format("delete from Downloading where Status=%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		else if (type == 2)
			sql = String.format("delete from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Requeues every row that is neither DOWNLOADED nor already PENDING, meaning DOWNLOADING,
	 * STOPPED and FAILED rows. FailedCount is not reset.
	 */
	public static void startAll() {
		String sql = String.format("update Downloading set Status=%d where Status!=%d and Status!=%d", DOWNLOADSTATUS.PENDING.ordinal(), DOWNLOADSTATUS.DOWNLOADED.ordinal(),
				DOWNLOADSTATUS.PENDING.ordinal());
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Only PENDING and DOWNLOADING rows become STOPPED. FAILED and DOWNLOADED rows keep their
	 * status.
	 */
	public static void stopAll() {
		String sql = String.format("update Downloading set Status=%d where Status=%d or Status=%d", DOWNLOADSTATUS.STOPPED.ordinal(), DOWNLOADSTATUS.PENDING.ordinal(),
				DOWNLOADSTATUS.DOWNLOADING.ordinal());
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			dB.executeNonQuery(sql);
			dB.close();
		}
	}

	/**
	 * Type 0 counts played rows, 1 finished rows, 2 unfinished rows and 3 all rows. Any other type
	 * skips the query and returns 0.
	 */
	public static int getDownloadingCount(int type) {
		int count = 0;
		String sql = "";
		if (type == 0) {
			sql = "select count(Id) as Count from Downloading where PlayTime>0";
		} else if (type == 1)
			sql = String.format("select count(Id) as Count from Downloading where Status=%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		else if (type == 2)
			sql = String.format("select count(Id) as Count from Downloading where Status<>%d", DOWNLOADSTATUS.DOWNLOADED.ordinal());
		else if (type == 3)
			sql = "select count(Id) as Count from Downloading";
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> arrayList = null;
			if (sql.length() > 0) {
				arrayList = dB.query(sql);
				if (arrayList.size() > 0) {
					HashMap<String, Object> map = arrayList.get(0);
					String tmpString = "";
					if (map != null)
						tmpString = (String) map.get("Count");
					if (tmpString.length() > 0)
						count = Integer.parseInt(tmpString);
				}
			}
			dB.close();
		}
		return count;
	}

	/**
	 * Lists every row by Priority and then Id. It returns null, not an empty list, when there are
	 * no rows. This query omits WebVideoId, SeasonId and Episode, so callers should not rely on
	 * those fields in its results.
	 */
	public static ArrayList<Downloading> getDownloading() {
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder,Type, Mac, Ext from Downloading order by Priority,Id");
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else
				downloadings = getDownloadingFromQueryResult(queryResult);
		}
		return downloadings;
	}

	/**
	 * Returns played rows, newest first, or null when nothing has been played.
	 */
	public static ArrayList<Downloading> getRecent() {
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac, Ext from Downloading where PlayTime>0 order by PlayTime desc");
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else
				downloadings = getDownloadingFromQueryResult(queryResult);
		}
		return downloadings;
	}

	public static ArrayList<Downloading> getDownloading(DOWNLOADSTATUS status) {
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac, Ext from Downloading where Status=%d", status.ordinal());
		StringBuilder builder = new StringBuilder(sql);
		// Finished downloads are ordered by name using Android SQLite's LOCALIZED collation. The
		// other statuses follow queue order.
		if (status == DOWNLOADSTATUS.DOWNLOADED)
			builder.append(" order by Name COLLATE LOCALIZED");
		else
			builder.append(" order by Priority,Id");
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(builder.toString());
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else
				downloadings = getDownloadingFromQueryResult(queryResult);
		}
		return downloadings;
	}

	/**
	 * Returns an empty list rather than null when nothing matches.
	 */
	public static ArrayList<Downloading> getDownloadedWithoutMediainfo() {
		ArrayList<Downloading> tmp = Downloading.getDownloading(DOWNLOADSTATUS.DOWNLOADED);
		ArrayList<Downloading> ret = new ArrayList<Downloading>();
		if (tmp != null)
			for (Downloading d : tmp) {
				if (Utility.stringIsEmpty(d.mediaInfo))
					ret.add(d);
			}
		return ret;
	}

	/**
	 * Returns the single row for the id, or null.
	 */
	public static Downloading getDownloadingById(int id) {
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Id=%d", id);
		Downloading downloading = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloading = null;
			else
				downloading = parseFromDatabase(queryResult.get(0));
		}
		return downloading;
	}

	/**
	 * Matches the stored Url exactly after doubling quotes, and returns the first matching row
	 * only.
	 */
	public static Downloading getDownloadingByUrl(String url) {
		url = !Utility.stringIsEmpty(url) ? url.replace("'", "''") : "";
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Url='%s'",
						url);
		Downloading downloading = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloading = null;
			else
				downloading = parseFromDatabase(queryResult.get(0));
		}
		return downloading;
	}

	/**
	 * Same as getDownloadingByUrl, but matches the Referrer column.
	 */
	public static Downloading getDownloadingByReferrer(String url) {
		url = !Utility.stringIsEmpty(url) ? url.replace("'", "''") : "";
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Referrer='%s'",
						url);
		Downloading downloading = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloading = null;
			else
				downloading = parseFromDatabase(queryResult.get(0));
		}
		return downloading;
	}
	
	public static ArrayList<Downloading> getDownloadingByExt(String ext) {
		// A null ext is written as the SQL literal null instead of a quoted string.
		String extValue = ext == null ? "null" : "'" + ext.replace("'", "''") + "'";
		String sql = String.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Ext=%s", extValue);

		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else {
				downloadings = getDownloadingFromQueryResult(queryResult);
			}
		}
		return downloadings;
	}

	public static ArrayList<String> getDownloadingExts(int dlType) {
		// Returns the distinct non-null Ext values for one Type value, or null when there are
		// none.
		String sql = String.format("select distinct Ext from Downloading where Type=%d and Ext is not null order by Id desc", dlType);
		ArrayList<String> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else {
				downloadings = new ArrayList<String>();
				for (HashMap<String, Object> map : queryResult) {
					downloadings.add((String)map.get("Ext"));
				}
			}
		}
		return downloadings;
	}

	/**
	 * Returns every episode stored for the web video, in no stated order, or null.
	 */
	public static ArrayList<Downloading> getDownloadingByWebVideoId(int webVideoId) {
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where WebVideoId=%d",
						webVideoId);
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else {
				downloadings = getDownloadingFromQueryResult(queryResult);
			}
		}
		return downloadings;
	}

	/**
	 * Several rows may share a video, season and episode. The first one whose resolved site has
	 * the given siteId is returned, and null is returned when none does.
	 */
	public static Downloading getDownloadingByWebVideoId(int webVideoId, int seasonId, int episode, int siteId) {
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode ,Type,Mac,Ext from Downloading where WebVideoId=%d and SeasonId=%d and Episode=%d",
						webVideoId, seasonId, episode);
		Downloading downloading = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloading = null;
			else {
				ArrayList<Downloading> downloadings = getDownloadingFromQueryResult(queryResult);
				for (Downloading dd : downloadings) {
					Site siteProperties = getDownloadSite(dd);
					if (siteProperties != null && siteProperties.siteId == siteId) {
						downloading = dd;
						break;
					}
				}
			}
		}
		return downloading;
	}

	// episodes of a year are numbered from year * 10000
	public static ArrayList<Downloading> getDownloadingByWebVideoIdAndYear(int webVideoId, int year) {
		// For example, year 3 selects Episode values 30000 to 39999 for the video, in episode
		// order.
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where WebVideoId=%d and Episode>=%d and Episode<%d order by Episode",
						webVideoId, year * 10000, (year + 1) * 10000);
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else {
				downloadings = getDownloadingFromQueryResult(queryResult);
			}
		}
		return downloadings;
	}

	/**
	 * Returns a season's episodes in episode order, or null when there are none.
	 */
	public static ArrayList<Downloading> getDownloadingByWebVideoIdAndSeasonId(int webVideoId, int seasonId) {
		String sql = String
				.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where WebVideoId=%d and SeasonId=%d order by Episode",
						webVideoId, seasonId);
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else {
				downloadings = getDownloadingFromQueryResult(queryResult);
			}
		}
		return downloadings;
	}

	/**
	 * Uses the referrer when it is present, because it names the page the media came from, and
	 * falls back to url. Returns null when both are empty.
	 */
	public static Site getDownloadSite(Downloading downloading) {
		if (downloading == null)
			return null;
		String url = null;
		if (!Utility.stringIsEmpty(downloading.referrer))
			url = downloading.referrer;
		else if (!Utility.stringIsEmpty(downloading.url))
			url = downloading.url;
		return getDownloadSiteByUrl(url);
	}

	/**
	 * Parses the URL and matches its host against the site list. A malformed or empty URL returns
	 * null.
	 */
	public static Site getDownloadSiteByUrl(String url) {
		if (Utility.stringIsEmpty(url))
			return null;
		URL loadUrl = null;
		try {
			loadUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (loadUrl == null)
			return null;
		String host = loadUrl.getHost();
		// map alternative hosts onto the site's main host
		if (host.indexOf("letv.cn") >= 0)
			host = "letv.com";
		else if (host.indexOf("dp.sina.cn") >= 0)
			host = "sina.com.cn";
		ArrayList<Site> siteProperties = Site.getSites();
		if (siteProperties == null || siteProperties.size() == 0)
			return null;
		// The first site whose url is a substring of the host wins, so the order returned by
		// Site.getSites() decides between overlapping entries.
		for (Site siteProperty : siteProperties) {
			if (host.indexOf(siteProperty.url) >= 0) {
				return siteProperty;
			}
		}
		return null;
	}

	// failed ones below the retry limit first, then pending ones, then failed ones below 10 tries
	public static Downloading getNextDownloading() {
		// The three queries run in order and each runs only if the previous one found nothing,
		// taking one row by Priority and then Id. Rows with an empty Url are never chosen, and
		// FAILED rows with FailedCount of 10 or more are never chosen again.
		DBHelper dB = DBHelper.getInstance("main.db");
		ArrayList<HashMap<String, Object>> queryResult = null;
		if (dB != null) {
			if (queryResult == null || queryResult.size() == 0) {
				String sql = String
						.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Status=%d and FailedCount<%d and Url is not null and length(Url) > 0 order by Priority,Id limit 1",
								DOWNLOADSTATUS.FAILED.ordinal(), MAXTRYCOUNT);
				queryResult = dB.query(sql);
			}
			if (queryResult == null || queryResult.size() == 0) {
				String sql = String
						.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode , Type,Mac,Ext from Downloading where Status=%d and Url is not null and length(Url) > 0 order by Priority,Id limit 1",
								DOWNLOADSTATUS.PENDING.ordinal());
				queryResult = dB.query(sql);
			}
			if ((queryResult == null || queryResult.size() == 0)) {
				String sql = String
						.format("select Id,Name,Url,Referrer,Progress,Status,Size,Duration,MediaInfo,PlayPosition,Priority,PlayTime,Folder, WebVideoId, SeasonId, Episode,Type,Mac,Ext from Downloading where Status=%d and FailedCount>=%d and FailedCount<10 and Url is not null and length(Url) > 0 order by Priority,Id limit 1",
								DOWNLOADSTATUS.FAILED.ordinal(), MAXTRYCOUNT);
				queryResult = dB.query(sql);
			}
			dB.close();
		}

		if (queryResult == null || queryResult.size() == 0) {
			return null;
		}
		return parseFromDatabase(queryResult.get(0));
	}

	/**
	 * Returns up to 20 finished downloads whose name contains the keyword, ordered by name. % and
	 * _ in the keyword act as LIKE wildcards, and a null keyword matches every finished name.
	 */
	public static ArrayList<Downloading> search(String keyword) {
		keyword = keyword == null ? "" : keyword.replace("'", "''");
		String sql = String
				.format("select * from Downloading where Name like '%%%s%%' and Status=%d order by Name limit(20)", keyword, DOWNLOADSTATUS.DOWNLOADED.ordinal());
		ArrayList<Downloading> downloadings = null;
		DBHelper dB = DBHelper.getInstance("main.db");
		if (dB != null) {
			ArrayList<HashMap<String, Object>> queryResult = dB.query(sql);
			dB.close();
			if (queryResult == null || queryResult.size() == 0)
				downloadings = null;
			else
				downloadings = getDownloadingFromQueryResult(queryResult);
		}
		return downloadings;
	}

	/**
	 * Returns null for null or empty input, and otherwise keeps the row order from the query.
	 */
	public static ArrayList<Downloading> getDownloadingFromQueryResult(ArrayList<HashMap<String, Object>> queryResult) {
		ArrayList<Downloading> downloadings = null;
		if (queryResult != null && queryResult.size() > 0) {
			downloadings = new ArrayList<Downloading>();
			for (int arrayIndex = 0; arrayIndex < queryResult.size(); arrayIndex++) {
				HashMap<String, Object> downloadingDictionary = queryResult.get(arrayIndex);
				Downloading downloading = parseFromDatabase(downloadingDictionary);
				if (downloading != null) {
					downloadings.add(downloading);
				}
			}
		}
		return downloadings;
	}

	/**
	 * Maps one row to an object. Any column missing from the query reaches Utility's parsers as a
	 * null value.
	 */
	public static Downloading parseFromDatabase(HashMap<String, Object> downloadingDictionary) {
		Downloading downloading = new Downloading();
		downloading.id = Utility.parseInt(downloadingDictionary.get("Id"));
		downloading.name = (String) downloadingDictionary.get("Name");
		downloading.url = (String) downloadingDictionary.get("Url");
		downloading.referrer = (String) downloadingDictionary.get("Referrer");
		downloading.progress = Utility.parseInt(downloadingDictionary.get("Progress"));
		int statue = Utility.parseInt(downloadingDictionary.get("Status"));
		DOWNLOADSTATUS dStatus = DOWNLOADSTATUS.DOWNLOADED;
		// Status numbers outside 0 to 4 are read as DOWNLOADED, which is the initial value of
		// dStatus.
		if (statue == 0)
			dStatus = DOWNLOADSTATUS.PENDING;
		else if (statue == 1)
			dStatus = DOWNLOADSTATUS.DOWNLOADING;
		else if (statue == 2)
			dStatus = DOWNLOADSTATUS.STOPPED;
		else if (statue == 3)
			dStatus = DOWNLOADSTATUS.DOWNLOADED;
		else if (statue == 4)
			dStatus = DOWNLOADSTATUS.FAILED;
		downloading.status = dStatus;
		// Size is expected as a numeric string. A row without a Size value cannot be parsed here.
		String size = (String) downloadingDictionary.get("Size");
		downloading.size = Long.parseLong(size);
		downloading.duration = Utility.parseInt(downloadingDictionary.get("Duration"));
		downloading.mediaInfo = (String) downloadingDictionary.get("MediaInfo");
		downloading.playPosition = Utility.parseInt(downloadingDictionary.get("PlayPosition"));
		downloading.priority = Utility.parseInt(downloadingDictionary.get("Priority"));
		// A stored PlayTime of 0 gives Date(0), not null, and that still compares as 0 in
		// compareByPlayTime.
		downloading.playTime = new Date(Utility.parseLong(downloadingDictionary.get("PlayTime")));
		downloading.folder = (String) downloadingDictionary.get("Folder");
		downloading.webVideoId = Utility.parseInt(downloadingDictionary.get("WebVideoId"));
		downloading.seasonId = Utility.parseInt(downloadingDictionary.get("SeasonId"));
		downloading.episode = Utility.parseInt(downloadingDictionary.get("Episode"));
		downloading.dlType = Utility.parseInt(downloadingDictionary.get("Type"));
		downloading.dlMac = (String) downloadingDictionary.get("Mac");
		downloading.ext = (String) downloadingDictionary.get("Ext");
		return downloading;
	}

	public static ArrayList<HashMap<String, Object>> getAggregateList() {
		return null;
	}

	/**
	 * True when some progress exists or the record is finished, and 1.m3u8 exists in its per-id
	 * folder. Building that path creates the folder if it is missing.
	 */
	public boolean canPlay() {
		if (this.progress >= 1 || status == DOWNLOADSTATUS.DOWNLOADED)
			return Utility.isFileExists(getM3u8FilePath());
		return false;
	}

	/**
	 * Returns a new list holding the input in reverse order, without comparing elements. The input
	 * list itself is left unchanged.
	 */
	public static ArrayList<Downloading> sortDescending(ArrayList<Downloading> fileItems) {
		ArrayList<Downloading> result = new ArrayList<Downloading>();
		for (int i = fileItems.size() - 1; i >= 0; i--) {
			result.add(fileItems.get(i));
		}
		return result;
	}
}
