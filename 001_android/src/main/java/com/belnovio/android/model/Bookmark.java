/*
 * Holds one bookmark or history entry and provides static data access over two tables, Bookmark
 * and History, in bookmark.db. Each method opens the database through DBHelper, builds SQL with
 * single quotes doubled in text values, runs it and closes the helper; readers turn each row map
 * into a Bookmark through parseFromDatabase. Bookmarks form a tree through ParentId, with an Index
 * that orders siblings, and insert, deleteById and changedIndex shift sibling indexes to keep that
 * order. History rows are grouped under one folder per day, and search engine entries are built in
 * memory rather than read from a table.
 */
package com.belnovio.android.model;

import android.text.format.DateFormat;

import com.belnovio.android.database.DBHelper;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Bookmark {
	
	/**
	 * Negative parent ids used as fixed parents: clearRecommendSites removes every row under
	 * RECOMMEND_PARENTID, and getSearchEngine assigns SEARCHENGINE_PARENTID to its in-memory
	 * entries.
	 */
	public static final int RECOMMEND_PARENTID = -888;
	public static final int SEARCHENGINE_PARENTID = -889;
	/**
	 * Stored in the Type column by ordinal, so the order of these constants is part of the stored
	 * data; reordering them changes the meaning of existing rows.
	 */
	public enum BOOKMARKTYPE {
		WEBVIDEO, URL, FOLDER, RECOMMEND, SEARCHENGINE
	}

	public int id;
	public int parentId;
	public String name;
	public String url;
	/**
	 * Position among siblings with the same parentId; ordering queries sort by it.
	 */
	public int index;
	public BOOKMARKTYPE type;
	public Date updateTime;
	/**
	 * True for entries read from the History table, false for Bookmark table rows.
	 */
	public boolean isHistory;

	public int depth;

	/**
	 * Appends the bookmark after its siblings and skips the write when an identical row already
	 * exists.
	 */
	public static void insert(Bookmark bookmark) {
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}

		String sql = String.format("select max([Index]) MAXINDEX from Bookmark where ParentId=%d", bookmark.parentId);
		ArrayList<HashMap<String, Object>> recordsets = db.query(sql);
		// With siblings at indexes 0, 1 and 2 the maximum is 2, so the new bookmark gets index 3;
		// when the parent has no children MAXINDEX is null and the caller's index is kept.
		if (recordsets != null && recordsets.size() > 0 && recordsets.get(0).get("MAXINDEX") != null) {
			bookmark.index = Utility.parseInt(recordsets.get(0).get("MAXINDEX")) + 1;
		}

		String name = !Utility.stringIsEmpty(bookmark.name) ? bookmark.name.replace("'", "''") : "";
		String url = !Utility.stringIsEmpty(bookmark.url) ? bookmark.url.replace("'", "''") : "";

		// Duplicate check on name, url, type and parent together, so the same URL can still be
		// saved under another folder or type.
		sql = String.format(
				"select * from Bookmark where Name='%s' and Url='%s' and Type=%d and ParentId=%d", 
				name, url, 
				bookmark.type.ordinal(), bookmark.parentId);
		recordsets = db.query(sql);
		if (recordsets == null || recordsets.size() == 0) {
			sql = String.format("insert into Bookmark (ParentId,Name,Url,[Index],Type,UpdateTime) values (%d,'%s','%s',%d,%d,%d)",
					bookmark.parentId, name, url, bookmark.index, bookmark.type.ordinal(), System.currentTimeMillis());
			db.executeNonQuery(sql);
		}

		db.close();
	}

	/**
	 * Deletes a row and, for a folder, its whole subtree, then closes the gap in its siblings'
	 * indexes.
	 */
	public static void deleteById(int id) {
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}

		// The row is read first because its type, parentId and index are needed before it is
		// deleted; getBookmarkById selects the Index column for this.
		Bookmark parentFolder = getBookmarkById(id);
		if (parentFolder != null) {
			if (parentFolder.type == BOOKMARKTYPE.FOLDER) {
				// Child folders are deleted recursively before the bulk delete below, because that
				// delete removes their rows and with them the ids needed to reach their own
				// children.
				String sql = String.format("select Id from Bookmark where ParentId=%d and Type=%d", 
						parentFolder.id,
						BOOKMARKTYPE.FOLDER.ordinal());
				ArrayList<HashMap<String, Object>> recordsets = db.query(sql);
				if (recordsets != null && recordsets.size() > 0) {
					for (int i = 0; i < recordsets.size(); i++) {
						int childParentId = Utility.parseInt(recordsets.get(i).get("Id"));
						deleteById(childParentId);
					}
				}
				sql = String.format("delete from Bookmark where ParentId=%d", parentFolder.id);
				db.executeNonQuery(sql);
			}
			
			// Siblings after the removed row move down by one: deleting index 1 among 0 to 3 turns
			// 2 and 3 into 1 and 2.
			String sql = String.format("update Bookmark set [Index]=[Index]-1 where ParentId=%d and [Index]>%d",
					parentFolder.parentId, parentFolder.index);
			db.executeNonQuery(sql);
		}
		
		// Runs even when no row was found, so an unknown id only costs a no-op delete.
		String sql = String.format("delete from Bookmark where Id=%d", id);
		db.executeNonQuery(sql);
		
		db.close();
	}

	/**
	 * Rewrites every column of the row matching bookmark.id and refreshes UpdateTime; siblings'
	 * indexes are not touched, so index changes belong in changedIndex.
	 */
	public static void update(Bookmark bookmark) {
		String name = !Utility.stringIsEmpty(bookmark.name) ? bookmark.name.replace("'", "''") : "";
		String url = !Utility.stringIsEmpty(bookmark.url) ? bookmark.url.replace("'", "''") : "";
		
		String sql = String.format("update Bookmark set ParentId=%d,Name='%s',Url='%s',[Index]=%d,Type=%d,UpdateTime=%d where Id=%d",
				bookmark.parentId, name, url, bookmark.index, bookmark.type.ordinal(), System.currentTimeMillis(), bookmark.id);
		Utility.LogD("insert sql:%s", sql);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();
	}

	/**
	 * Moves one row within its parent by shifting the rows between the old and new positions, then
	 * writing the new index.
	 */
	public static void changedIndex(int id, int orinalIndex, int newIndex, int parentId) {
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}

		String sql;

		// Moving down from 1 to 3 shifts rows at 2 and 3 to 1 and 2. Moving up from 3 to 1 takes
		// the else branch and shifts rows at 1 and 2 to 2 and 3. Both ranges exclude the moving
		// row itself, and equal indexes give an empty range.
		if (orinalIndex < newIndex) {
			sql = String.format("update Bookmark set [Index] = [Index] - 1 where parentId = %d and [Index] > %d and [Index] <= %d", 
					parentId, orinalIndex, newIndex);
			db.executeNonQuery(sql);
		} else {
			sql = String.format("update Bookmark set [Index] = [Index] + 1 where parentId = %d and [Index] >= %d and [Index] < %d", 
					parentId, newIndex, orinalIndex);
			db.executeNonQuery(sql);
		}

		sql = String.format("update Bookmark set [Index] = %d where id = %d", newIndex, id);
		db.executeNonQuery(sql);

		db.close();
	}

	/**
	 * Returns the children of a parent sorted by Index, skipping rows with a negative Id; returns
	 * null rather than an empty list when there are none or the database is unavailable.
	 */
	public static ArrayList<Bookmark> getBookmarkByParentId(int parentId) {
		String sql = String.format("select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where ParentId=%d and Id>=0 order by [Index]", parentId);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return null;
		}
		ArrayList<HashMap<String, Object>> ret = db.query(sql);
		db.close();
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		if (ret == null || ret.size() == 0) {
			bookmarks = null;
		} else {
			for (int i = 0; i < ret.size(); i++) {
				HashMap<String, Object> bookmarkDictionary = ret.get(i);
				Bookmark bookmark = parseFromDatabase(bookmarkDictionary, false);
				if (bookmark != null) {
					bookmarks.add(bookmark);
				}
			}
		}

		return bookmarks;
	}

	/**
	 * Returns null when the database is unavailable or no row has this id.
	 */
	public static Bookmark getBookmarkById(int id) {
		Bookmark bookmark = null;
		String sql = String.format("select Id, ParentId, Name, Url, [Index], Type, UpdateTime from Bookmark where Id=%d", id);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db != null) {
			ArrayList<HashMap<String, Object>> ret = db.query(sql);
			db.close();
			if (ret != null && ret.size() != 0) {
				HashMap<String, Object> bookmarkDictionary = ret.get(0);
				bookmark = parseFromDatabase(bookmarkDictionary, false);
			}
		}
		return bookmark;
	}

	/**
	 * Matches URL and type exactly and returns only the first row found, or null.
	 */
	public static Bookmark getBookmarkByUrl(String url, Bookmark.BOOKMARKTYPE type) {
		Bookmark bookmark = null;
		String formatUrl = !Utility.stringIsEmpty(url) ? url.replace("'", "''") : "";
		String sql = String.format("select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where Url='%s' and Type=%d", formatUrl, type.ordinal());
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db != null) {
			ArrayList<HashMap<String, Object>> ret = db.query(sql);
			db.close();
			if (ret != null && ret.size() != 0) {
				HashMap<String, Object> bookmarkDictionary = ret.get(0);
				bookmark = parseFromDatabase(bookmarkDictionary, false);
			}
		}
		return bookmark;
	}
	
	/**
	 * Returns null rather than an empty list when nothing matches.
	 */
	public static ArrayList<Bookmark> getBookmarkByType(BOOKMARKTYPE type) {
		ArrayList<Bookmark> bookmarks = null;
		String sql = String.format("select Id, ParentId, Name, Url, Type, UpdateTime from Bookmark where Type=%d", type.ordinal());
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db != null) {
			ArrayList<HashMap<String, Object>> ret = db.query(sql);
			db.close();
			if (ret != null && ret.size() != 0) {
				bookmarks = new ArrayList<Bookmark>();
				for (int i = 0; i < ret.size(); i++) {
					HashMap<String, Object> bookmarkDictionary = ret.get(i);
					Bookmark bookmark = parseFromDatabase(bookmarkDictionary, false);
					if (bookmark != null) {
						bookmarks.add(bookmark);
					}
				}
			}
		}
		return bookmarks;
	}
	
	/**
	 * Returns up to 20 URL bookmarks whose name contains the text, followed by up to 10 history
	 * rows whose name or URL contains it; the result is an empty list, never null.
	 */
	public static ArrayList<Bookmark> search(String text) {
		String formatText = text == null ? "" : text.replace("'", "''");
		// The doubled percent signs in the format produce literal SQL wildcards, so "news" becomes
		// like '%news%'.
		String sql = String.format("select * from Bookmark where Name like '%%%s%%' and Type=%d order by Name limit(20)", formatText, BOOKMARKTYPE.URL.ordinal());

		String historySql = String.format("select * from History where (Name like '%%%s%%' or Url like '%%%s%%') order by Name limit(10)", 
				formatText, 
				formatText);
		
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return new ArrayList<Bookmark>();
		}
		ArrayList<HashMap<String, Object>> ret = db.query(sql);
		ArrayList<HashMap<String, Object>> retHistorys = db.query(historySql);
		db.close();
		
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		if (ret != null && ret.size() >= 0) {
			for (int i = 0; i < ret.size(); i++) {
				HashMap<String, Object> bookmarkDictionary = ret.get(i);
				Bookmark bookmark = parseFromDatabase(bookmarkDictionary, false);
				if (bookmark != null) {
					bookmarks.add(bookmark);
				}
			}
		}
		if (retHistorys != null && retHistorys.size() >= 0) {
			for (int i = 0; i < retHistorys.size(); i++) {
				HashMap<String, Object> bookmarkDictionary = retHistorys.get(i);
				Bookmark bookmark = parseFromDatabase(bookmarkDictionary, true);
				if (bookmark != null) {
					bookmarks.add(bookmark);
				}
			}
		}

		return bookmarks;
	}

	/**
	 * Returns null for a null or empty row, or when any conversion throws, for example when Name
	 * or Url holds a value that is not a String.
	 */
	public static Bookmark parseFromDatabase(HashMap<String, Object> dic, boolean isHistory) {
		if (dic == null || dic.size() == 0) {
			return null;
		}
		Bookmark bookmark = new Bookmark();
		try {
			bookmark.id = Utility.parseInt(dic.get("Id"));
			bookmark.parentId = Utility.parseInt(dic.get("ParentId"));
			bookmark.name = (String) dic.get("Name");
			bookmark.url = (String) dic.get("Url");
			bookmark.index = Utility.parseInt(dic.get("Index"));
			int type = Utility.parseInt(dic.get("Type"));
			BOOKMARKTYPE bookmarkType = BOOKMARKTYPE.WEBVIDEO;
			// Only ordinals 0 to 3 are mapped; any other value, including the SEARCHENGINE ordinal
			// 4, falls back to WEBVIDEO.
			if (type == 0) {
				bookmarkType = BOOKMARKTYPE.WEBVIDEO;
			}
			if (type == 1) {
				bookmarkType = BOOKMARKTYPE.URL;
			}
			if (type == 2) {
				bookmarkType = BOOKMARKTYPE.FOLDER;
			}
			if (type == 3) {
				bookmarkType = BOOKMARKTYPE.RECOMMEND;
			}
			bookmark.type = bookmarkType;
			bookmark.updateTime = new Date(Utility.parseLong(dic.get("UpdateTime")));
			bookmark.isHistory = isHistory;
		} catch (Exception e) {
			bookmark = null;
			e.printStackTrace();
		}
		return bookmark;
	}

	/**
	 * Records a visit under today's day folder, creating that folder on first use, and keeps one
	 * entry per URL per day.
	 */
	public static void insertHistoryUrl(String url, String title) {
		String name = !Utility.stringIsEmpty(title) ? title.replace("'", "''") : "";
		String formatUrl = !Utility.stringIsEmpty(url) ? url.replace("'", "''") : "";

		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		// The folder name is the date as yyyy-MM-dd, so all visits on one day share a folder.
		String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
		String sql = String.format("select Id from History where Name='%s' and Type=%d",
				today, BOOKMARKTYPE.FOLDER.ordinal());
		int parentId = Utility.parseInt(db.executeScalar(sql));
		// A lookup result of 0 is treated as no folder yet; the new folder's parentId stays at the
		// int default 0, so day folders sit at parent 0, and the id is read back after the insert.
		if (parentId == 0) {
			//		create new directory
			Bookmark folder = new Bookmark();
			folder.name = today;
			folder.type = BOOKMARKTYPE.FOLDER;
			insertHistory(folder);

			sql = String.format("select Id from History where Name='%s' and Type=%d", today, BOOKMARKTYPE.FOLDER.ordinal());
			parentId = Utility.parseInt(db.executeScalar(sql));
		}

		// Removing the earlier visit of this URL in the same day folder lets the insert below
		// re-add it as the newest entry.
		sql = String.format("delete from History where Url='%s' and ParentId=%d", formatUrl, parentId);
		db.executeNonQuery(sql);
		
		sql = String.format("insert into History (ParentId,Name,Url,Type,UpdateTime) values (%d,'%s','%s',%d,%d)",
				parentId,
				name,
				formatUrl,
				BOOKMARKTYPE.URL.ordinal(), System.currentTimeMillis());
		Utility.LogD("insert sql:%s", sql);
		db.executeNonQuery(sql);
		db.close();
	}
	
	/**
	 * Inserts a History row from the bookmark's fields without any duplicate check.
	 */
	public static void insertHistory(Bookmark bookmark) {
		String name = !Utility.stringIsEmpty(bookmark.name) ? bookmark.name.replace("'", "''") : "";
		String url = !Utility.stringIsEmpty(bookmark.url) ? bookmark.url.replace("'", "''") : "";

		String sql = String.format("insert into History (ParentId,Name,Url,Type,UpdateTime) values (%d,'%s','%s',%d,%d)",
				bookmark.parentId, name, url, bookmark.type.ordinal(), System.currentTimeMillis());
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();
	}
	
	public static void deleteHistory(int id) {
		String sql = String.format("delete from History where Id=%d", id);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();		
	}
	
	public static void clearHistory() {
		String sql = "delete from History";
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();		
	}
	
	/**
	 * Deletes history rows, day folders included, whose UpdateTime in epoch milliseconds is
	 * earlier than expireTime.
	 */
	public static void cleaHistory(long expireTime) {
		String sql = String.format("delete from History where UpdateTime<%d", expireTime);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();		
	}
	
	public static void clearRecommendSites() {
		String sql = String.format("delete from Bookmark where ParentId=%d", RECOMMEND_PARENTID);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return;
		}
		db.executeNonQuery(sql);
		db.close();		
	}
	
	/**
	 * Newest entries first, since higher ids were inserted later; returns null when there are
	 * none.
	 */
	public static ArrayList<Bookmark> getHistoryByParentId(int parentId) {
		ArrayList<Bookmark> historys = null;
		String sql = String.format("select Id,Name,Url,Type,UpdateTime from History where ParentId=%d order by Id desc", parentId);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db == null) {
			return historys;
		}
		ArrayList<HashMap<String, Object>> res = db.query(sql);
		db.close();
		if (res != null && res.size() != 0) {
			historys = new ArrayList<Bookmark>();
			for (int i = 0; i < res.size(); i++) {
				HashMap<String, Object> historyDictionary = res.get(i);
				Bookmark history = Bookmark.parseFromDatabase(
						historyDictionary, true);
				if (history != null) {
					historys.add(history);
				}
			}
		}
		return historys;
	}
	
	public static Bookmark getHistoryById(int id) {
		Bookmark history = null;
		String sql = String.format("select Id,Name,Url,Type,UpdateTime from History where Id=%d", id);
		DBHelper db = DBHelper.getInstance("bookmark.db");
		if (db != null) {
			ArrayList<HashMap<String, Object>> ret = db.query(sql);
			db.close();
			if (ret != null && ret.size() != 0) {
				HashMap<String, Object> historyDictionary = ret.get(0);
				history = Bookmark.parseFromDatabase(
						historyDictionary, true);
			}
		}
		return history;
	}
	
	/**
	 * Builds bookmarks from the configured search engines without touching the database; for three
	 * known hosts a fixed home URL is used, otherwise the "%@" placeholder is stripped from the
	 * query format.
	 */
	public static ArrayList<Bookmark> getSearchEngine() {
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        ArrayList<SearchEngine> searchs = SearchEngine.getSearchEngine();
        if (searchs != null) {
            for (int i = 0; i < searchs.size(); i++)
            {
                SearchEngine search = searchs.get(i);
                Bookmark bookmark = new Bookmark();
                bookmark.name = search.name;
                Utility.LogD("Debug", search.urlFormat);
                String url = "";
                if (search.urlFormat.contains("baidu.com")) {
                	url = "http://video.baidu.com/";
                } else if (search.urlFormat.contains("soku.com")) {
                	url = "http://www.soku.com/";
                } else if (search.urlFormat.contains("soso.com")) {
                	url = "http://video.soso.com/";
                }
                else {
                    url = search.urlFormat.replace("%@", "");
                }
                bookmark.url = url;
                bookmark.type = Bookmark.BOOKMARKTYPE.SEARCHENGINE;
                bookmark.parentId = Bookmark.SEARCHENGINE_PARENTID;
                bookmarks.add(bookmark);
            }
        }
      return bookmarks;
	}
}
