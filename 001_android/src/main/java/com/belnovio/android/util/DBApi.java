package com.belnovio.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One SQLite database file. Query rows come back as column name to text value (null for NULL);
 * statements report success. Upgrading from version a to b runs upgrade once for each version
 * after a, up to b.
 */
public abstract class DBApi extends SQLiteOpenHelper {
	private static final String TAG = "DBApi";

	public DBApi(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int version = oldVersion + 1; version <= newVersion; version++)
			upgrade(db, version);
	}

	protected abstract void upgrade(SQLiteDatabase db, int version);

	/** Opens the file, creating or upgrading it as needed. */
	public void checkDB() {
		getWritableDatabase();
	}

	public ArrayList<HashMap<String, Object>> query(String sql) {
		return query(sql, null);
	}

	/** The rows, or null when the query fails. */
	public ArrayList<HashMap<String, Object>> query(String sql, String[] args) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(sql, args);
			ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			while (cursor.moveToNext()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					row.put(cursor.getColumnName(i), cursor.getString(i));
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			Utility.LogE(TAG, sql + ": " + e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean executeNonQuery(String sql) {
		return executeNonQuery(sql, null);
	}

	public boolean executeNonQuery(String sql, Object[] args) {
		try {
			getWritableDatabase().execSQL(sql, args == null ? new Object[0] : args);
			return true;
		} catch (Exception e) {
			Utility.LogE(TAG, sql + ": " + e);
			return false;
		}
	}

	/** The first value of the first row, or null. */
	public String executeScalar(String sql) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(sql, null);
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			Utility.LogE(TAG, sql + ": " + e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/** Whether the query gives any row. */
	public boolean executeIsExists(String sql) {
		ArrayList<HashMap<String, Object>> rows = query(sql);
		return rows != null && !rows.isEmpty();
	}

	/** Opening is serialized: two helpers that open one new file at once would both create it. */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DBApi.class) {
			return super.getWritableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (DBApi.class) {
			return super.getReadableDatabase();
		}
	}
}
