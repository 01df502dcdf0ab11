/*
 * Manages three SQLite database files through one helper class, choosing behaviour by the file
 * name each instance was built with. The default file gets its tables from onCreate and its schema
 * changes from upgrade. main.db and bookmark.db get their contents by copying packaged raw
 * resources over a freshly created empty file. checkDatabase prepares all three files in turn,
 * opening and closing a separate instance for each. exeSql and changeSDPathInDB run statements
 * against the default file.
 */
package com.belnovio.android.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belnovio.android.R;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBHelper extends DBApi{
	/**
	 * Passed to the superclass constructor as the schema version for every file, so all three
	 * files share one version number.
	 */
	private static final int DATABASE_VERSION = 14;

	private static final String DATABASE_NAME = "mreliplayer.db";
	public static final String DATABASE_NAME_MAIN = "main.db";
	public static final String DATABASE_NAME_BOOKMARK = "bookmark.db";

	/**
	 * Decides which branch onCreate, upgrade and copyDB take; each instance is bound to one file
	 * for its lifetime.
	 */
	private String _dbName;
	
	/**
	 * Builds a new, unshared instance on every call and returns null when Utility has no Context,
	 * so every caller must check for null.
	 */
	public static DBHelper getInstance()
	{
        if (Utility.getContext() == null) {
        	Utility.LogD("event", "instance is null");
            return null;
        }
        
        return new DBHelper(DATABASE_NAME);			
	}
	

    /**
     * Same as the no-argument form but for a named file; it does not check that the name is one of
     * the three constants.
     */
    public static DBHelper getInstance(String dbName)
    {
        if (Utility.getContext() == null) {
        	Utility.LogD("event", "instance is null");
            return null;
        }
        
        return new DBHelper(dbName);
    }
    
    DBHelper(String dbName)
    {
    	// Utility.getContext() is read again here, after the null check in getInstance.
    	super(Utility.getContext(), dbName, null, DATABASE_VERSION);
    	_dbName = dbName;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Only the default file gets tables here; for main.db and bookmark.db this leaves the new
    	// file empty so that copyDB can overwrite it.
    	if (_dbName.equals(DATABASE_NAME)) {
			String sql = "create table Config ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"[Name] TEXT NOT NULL," +
					"[Value] TEXT NULL " +
					")";
			db.execSQL(sql);
			
			sql = "create table VideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"[FileName] TEXT NOT NULL, " +
					"[FolderPath] TEXT NOT NULL, " +
					"[Duration] INTEGER NULL," +
					"[FileSize] TEXTS NOT NULL," +
					"[Sample] TEXT NULL," +
					"[PlayPosition] INTEGER NULL, " +
					"[MediaInfo] TEXT NULL " +
					")";
	
			db.execSQL(sql);
			
			sql = "create table VideoFormat ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Ext] TEXT NOT NULL)";
			db.execSQL(sql);
	
			sql = "create table RecentVideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL,[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL," +
					"[PlayPosition] INTEGER NULL , [MediaInfo] TEXT NULL, [Subtitle] TEXT NULL ,[Decode] INTEGER NULL)";
			db.execSQL(sql);
			
			sql = "create table VideoFolder ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL,[FileCount] INTEGER NOT NULL,[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL )";
			db.execSQL(sql);
			
			sql = "create table ShotCut ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"[Title] TEXT NOT NULL," +
					"[Resource] TEXT," +
					"[Type] INTEGER NOT NULL," +
					"[Child] INTEGER NOT NULL," +
					"[Extra] TEXTS" +
					")";
			db.execSQL(sql);
			
			sql = "create table SambaDevice ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Path] TEXT NOT NULL)";
			db.execSQL(sql);
			
			sql = "create table Clouddisk ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
					"[ClouddiskId] TEXT NOT NULL," +
					"[Name] TEXT NOT NULL," +
					"[Url] TEXT NOT NULL," +
					"[Type] TEXT NOT NULL," +
					"[Logo] TEXT NOT NULL" +
					")";
			db.execSQL(sql);		
    	}
    }

    @Override
    protected void upgrade(SQLiteDatabase db, int oldVer) {
        switch(oldVer)
        {
            case 7:
            	if (_dbName.equals(DATABASE_NAME)) {
            		String sql = "alter table RecentVideoFile add column Subtitle TEXT NULL";
                	db.execSQL(sql);
            	}
                break;
            case 8:
            	if (_dbName.equals(DATABASE_NAME)) {
            		String sql = "alter table RecentVideoFile add column Decode INTEGER NULL";
            		db.execSQL(sql);
            	}
                break;
            case 10:
            	if (_dbName.equals(DATABASE_NAME)) {
            		
            		String sql = "create table ShotCut ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
            				"[Title] TEXT NOT NULL," +
            				"[Resource] TEXT," +
            				"[Type] INTEGER NOT NULL," +
            				"[Child] INTEGER NOT NULL," +
            				"[Extra] TEXTS" +
            				")";
            		db.execSQL(sql);
            	}
                break;
            case 11:
            	if (_dbName.equals(DATABASE_NAME)) {
            		String sql = "create table SambaDevice ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Path] TEXT NOT NULL)";
                	db.execSQL(sql);
            	}
                break;
            case 12://add weibo table
            	if (_dbName.equals(DATABASE_NAME)) {
            		String sql = "CREATE TABLE [WeiboMessage] (" + 
            					"[Id] INTEGER NOT NULL PRIMARY KEY" +
            					" AUTOINCREMENT" +
            					",[WeiboId] TEXT NOT NULL" +
            					", [Text] TEXT NOT NULL" +
            					", [Thumbnail] TEXT" +
            					", [UserId] TEXT" +
            					", [UserName] TEXT" +
            					", [UserAvatar] TEXT" +
            					", [RetweetedWeiboId] TEXT" +
            					", [RepostCount] INTEGER" +
            					", [CommentCount] INTEGER" +
            					", [IsFavorited] BOOLEAN" +
            					", [CreateDate] DATE" +
            					");\r\n";
            		db.execSQL(sql);
                	sql = "CREATE INDEX [WM_WeiboId] ON [WeiboMessage] ([WeiboId] COLLATE NOCASE ASC);";
                	db.execSQL(sql);
                	sql = "CREATE INDEX [WM_RetweetedWeiboId] ON [WeiboMessage] ([RetweetedWeiboId] COLLATE NOCASE ASC);";
                	db.execSQL(sql);
                	sql = "CREATE TABLE [WeiboVideo] (" +
                			"[Id] INTEGER NOT NULL PRIMARY KEY" +
                			" AUTOINCREMENT" +
                			", [WeiboId] TEXT NOT NULL" +
                			", [Title] TEXT" +
                			", [PageUrl] TEXT" +
                			", [ShortPageUrl] TEXT NOT NULL" +
                			", [VideoUrl] TEXT"+
                			");";
                	db.execSQL(sql);
                	sql = "CREATE INDEX [WV_WeiboId] ON [WeiboVideo] ([WeiboId] COLLATE NOCASE ASC);";
                	db.execSQL(sql);
            	}
                break;
            case 13:
            	if (_dbName.equals(DATABASE_NAME_MAIN)) {
            		String sql = "alter table Downloading add column Ext TEXT NULL";
            		db.execSQL(sql);
            	}
                break;
            case 14:
            	// This case has no break and falls into default, which only breaks, so the
            	// fall-through has no effect.
            	if (_dbName.equals(DATABASE_NAME)) {
            		String sql = "create table Clouddisk ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT," +
        					"[ClouddiskId] TEXT NOT NULL," +
        					"[Name] TEXT NOT NULL," +
        					"[Url] TEXT NOT NULL," +
        					"[Type] TEXT NOT NULL," +
        					"[Logo] TEXT NOT NULL" +
        					")";
        			db.execSQL(sql);	
            	}
                default:break;
        }

    }
    
    /**
     * The default file is checked through the inherited checkDB, while the other two go through
     * createDatabase, and each instance is closed before the next is opened.
     */
    public static void checkDatabase() {
    	DBHelper db = DBHelper.getInstance();
    	if (db != null) {
    		db.checkDB();
        	db.close();
    	}

    	db = DBHelper.getInstance(DATABASE_NAME_MAIN);
    	if (db != null) {
	    	db.createDatabase();
	    	db.close();
    	}
    	
    	db = DBHelper.getInstance(DATABASE_NAME_BOOKMARK);
    	if (db != null) {
	    	db.createDatabase();
	    	db.close();
    	}
    }
    
    /***
     * 创建一个数据库文件，如果数据库文件已经存在，则不创建。然后将原始数据文件拷贝到数据库中
     */
    private void createDatabase() {
        // Without a Context no path can be resolved, so the method does nothing.
        Context context = Utility.getContext();
        if (context != null) {
	        File dbfile =context.getDatabasePath(_dbName);
	        Utility.LogD("Debug", "dbfile = " + dbfile.getAbsolutePath());
	        // The copy only happens on first creation; an existing file, even an outdated one, is
	        // left untouched.
	        if (!dbfile.exists()) {
	            try {
	                // Opening the database makes SQLite create the file, and closing it before
	                // copyDB keeps the open handle from clashing with the bytes about to overwrite
	                // the file; any exception here is swallowed and no copy takes place.
	                SQLiteDatabase db = getReadableDatabase(); //创建一个空的数据库
	                db.close();
	                copyDB();
	            } catch (Exception e){
	            	
	            }
	         }
        }
    }
    
    /**
     * 读取原始数据文件，并写入
     */
    private void copyDB() {
        Context context = Utility.getContext();
        if (context != null) {
	        File dbfile =context.getDatabasePath(_dbName);
	        String dbStr = dbfile.getAbsolutePath();
	        int id = 0;
	        // For any other name id stays 0, openRawResource then throws, and the catch deletes
	        // the file.
	        if (_dbName.equals(DATABASE_NAME_MAIN)) {
	        	id = R.raw.main;
	        } else if (_dbName.equals(DATABASE_NAME_BOOKMARK)) {
	        	id = R.raw.bookmark;
	        }
	        FileOutputStream fos = null;
	        InputStream is = null;
	        try{
	            is = context.getResources().openRawResource(id);
	            fos = new FileOutputStream(dbStr);
	 
	            byte[] buffer = new byte[8192];
	            int count = 0;
	            // Copies in 8 KB chunks until read returns -1 at end of stream; the loop stops on
	            // any count that is not positive.
	            while((count = is.read(buffer)) > 0){
	                fos.write(buffer, 0, count);
	            }
	        } catch (Exception e){
	            e.printStackTrace();
	            // Removing a partly written file means a later createDatabase sees no file and
	            // tries the whole copy again.
	            dbfile.delete();
	        } finally {
	            try{
	                if (fos != null) {
	                	fos.close();
	                }
	             
	                if (is != null) {
	                	is.close();
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
        }
    }
    
	/**
	 * Opens the default file for one statement and closes it afterwards; it returns false when no
	 * Context is available, and otherwise whatever executeNonQuery reports.
	 */
	public static boolean exeSql(String sql, Object[] params) {
		boolean result = false;
		DBHelper db = DBHelper.getInstance();
		if (db != null) {
			if (params != null) {
				result = db.executeNonQuery(sql, params);
			} else {
				result = db.executeNonQuery(sql);
			}
			db.close();
		}
		return result;
	}
	
	/**
	 * Swaps the stored prefixes /mnt/sdcard and /mnt/sdcard2 in three passes through a temporary
	 * prefix; swapping directly would merge both sets of paths into one.
	 */
	public boolean changeSDPathInDB() {
		//将索引SDCARD1的路径/mnt/sdcard替换  临时值（数据库信息）
		String[] sqls = {
			"update VideoFile set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
			"update VideoFile set FolderPath=replace(FolderPath, '%1$s/', '%2$s/') where FolderPath like '%1$s/%%'",
			"update VideoFile set FolderPath=replace(FolderPath, '%1$s', '%2$s') where FolderPath='%1$s'",
			"update RecentVideoFile set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
			"update VideoFolder set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
			"update VideoFolder set FileName=replace(FileName, '%1$s', '%2$s') where FileName='%1$s'",
			
		};
		try {
			SQLiteDatabase db = getWritableDatabase();
			for (String sql : sqls) {
				// After String.format, %% becomes a single %, so the first statement matches LIKE
				// '/mnt/sdcard/%'; the trailing slash keeps rows under /mnt/sdcard2 out of this
				// pass, and the exact-match statements handle the bare folder path itself.
				String c = String.format(sql, "/mnt/sdcard", "/mnt/sdcard_tmp_moli");
				db.execSQL(c);
			}
			//将索引SDCARD2的路径/mnt/sdcard2替换为/mnt/sdcard（数据库信息）
			for (String sql : sqls) {
				// Example: /mnt/sdcard/a.mp4 became /mnt/sdcard_tmp_moli/a.mp4 in the first pass,
				// and here /mnt/sdcard2/b.mp4 becomes /mnt/sdcard/b.mp4.
				String c = String.format(sql, "/mnt/sdcard2", "/mnt/sdcard");
				db.execSQL(c);
			}
			//将临时值（数据库信息）替换为/mnt/sdcard2
			for (String sql : sqls) {
				// Finishes the example: /mnt/sdcard_tmp_moli/a.mp4 becomes /mnt/sdcard2/a.mp4.
				// RecentVideoFile has only the prefix statement, so a row whose FileName is
				// exactly the folder is not rewritten.
				String c = String.format(sql, "/mnt/sdcard_tmp_moli", "/mnt/sdcard2");
				db.execSQL(c);
			}
			db.close();
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	

    
}
