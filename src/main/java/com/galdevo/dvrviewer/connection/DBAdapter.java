/*
 * Wraps an SQLite database of two tables behind insert, update, delete and query methods that
 * share one writable handle. getInstance only keeps the context, so open() must run before any
 * other call, because every query goes through the mDb it sets. List rows and cloud-camera login
 * rows are linked by sequri_idx: the _SequrinetIdx methods update or delete by that index, and the
 * delete clears it from both tables. Query methods return open cursors that the caller must close.
 */
package com.galdevo.dvrviewer.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The saved connections. Table "connection" holds every DVR of the list (cloud cameras too, with
 * their MAC, cloud login id and camera index); table "sequrinet" holds the cloud cameras' login,
 * read by position: 0 _id, 1 mac, 2 user_id, 3 user_pw, 4 auto_login, 5 sequri_idx, 6 sequri_id,
 * 7 dvr_server_name.
 */
public class DBAdapter {
	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "dvrviewer.db";
	/**
	 * Raising this runs onUpgrade, which drops both tables with their rows before recreating them.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "connection";
	private static final String TABLE_SEQURI = "sequrinet";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "dvr_server_name";
	public static final String KEY_URL = "url";
	public static final String KEY_HTTP_PORT = "http_port";
	public static final String KEY_RTSP_PORT = "rtsp_port";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_PW = "user_pw";
	public static final String KEY_AUTO_LOGIN = "auto_login";
	public static final String KEY_MAC = "mac";
	public static final String KEY_SEQURI_ID = "sequri_id";
	public static final String KEY_SEQURI_IDX = "sequri_idx";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These column names must match the KEY_ constants that every put and where clause
			// uses.
			db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, "
					+ "dvr_server_name text not null, url text, http_port integer, rtsp_port integer, "
					+ "user_id text, user_pw text, auto_login integer, mac text, sequri_id text, sequri_idx integer);");
			// Columns are created in the order the class comment lists, so positional reads of
			// sequrinet rows depend on this order.
			db.execSQL("create table " + TABLE_SEQURI + " (_id integer primary key autoincrement, "
					+ "mac text, user_id text, user_pw text, auto_login integer, sequri_idx integer, "
					+ "sequri_id text, dvr_server_name text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			db.execSQL("drop table if exists " + TABLE);
			db.execSQL("drop table if exists " + TABLE_SEQURI);
			onCreate(db);
		}
	}

	private DBAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/** Keeps the context only; the database is opened by open(). */
	public static DBAdapter getInstance(Context ctx) {
		// Each call builds a new adapter, so each one needs its own open and close.
		return new DBAdapter(ctx);
	}

	public DBAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates the tables through onCreate on the first open; getWritableDatabase throws if the
		// file cannot be opened for writing.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Guards a close without a prior open; mDb still refers to the closed database afterwards,
		// so open again before further use.
		if (mDbHelper != null)
			mDbHelper.close();
	}

	/**
	 * Shared by the insert and both updates, so every list-row write sets all ten columns, null
	 * strings included.
	 */
	private ContentValues values(String dvrServerName, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin, String mac, String sequriId, int sequriIdx) {
		ContentValues v = new ContentValues();
		v.put(KEY_NAME, dvrServerName);
		v.put(KEY_URL, url);
		v.put(KEY_HTTP_PORT, httpPort);
		v.put(KEY_RTSP_PORT, rtspPort);
		v.put(KEY_USER_ID, userId);
		v.put(KEY_USER_PW, userPw);
		v.put(KEY_AUTO_LOGIN, autoLogin);
		v.put(KEY_MAC, mac);
		v.put(KEY_SEQURI_ID, sequriId);
		v.put(KEY_SEQURI_IDX, sequriIdx);
		return v;
	}

	/** Returns the new row id, or -1 on failure. */
	public long addConnection(String dvrServerName, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin, String mac, String sequriId, int sequriIdx) {
		return mDb.insert(TABLE, null, values(dvrServerName, url, httpPort, rtspPort, userId, userPw,
				autoLogin, mac, sequriId, sequriIdx));
	}

	public boolean updateConnection(long rowId, String dvrServerName, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin, String mac, String sequriId, int sequriIdx) {
		// True when at least one row with that _id changed.
		return mDb.update(TABLE, values(dvrServerName, url, httpPort, rtspPort, userId, userPw, autoLogin,
				mac, sequriId, sequriIdx), KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/** Updates the list row of the cloud camera with index sequriIdx. */
	public boolean updateConnection_SequrinetIdx(String dvrServerName, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin, String mac, String sequriId, int sequriIdx) {
		// Matches on sequri_idx rather than _id, so every list row holding that index is rewritten
		// with these values.
		return mDb.update(TABLE, values(dvrServerName, url, httpPort, rtspPort, userId, userPw, autoLogin,
				mac, sequriId, sequriIdx), KEY_SEQURI_IDX + "=?", new String[] { String.valueOf(sequriIdx) }) > 0;
	}

	public boolean deleteAllConnection() {
		return mDb.delete(TABLE, null, null) > 0;
	}

	public int CountRecord() {
		// count(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty
		// check.
		Cursor c = mDb.rawQuery("select count(*) from " + TABLE, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** Positioned on its first row (if any). */
	public Cursor fetchConnection(long rowId) {
		Cursor c = mDb.query(TABLE, null, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) },
				null, null, null);
		// When nothing matches, the cursor is empty and moveToFirst returns false, so callers must
		// check before reading columns.
		c.moveToFirst();
		return c;
	}

	/** The row named dvrServerName, positioned on it (if any). */
	public Cursor fetchConnection(String dvrServerName) {
		Cursor c = mDb.query(TABLE, null, KEY_NAME + "=?", new String[] { dvrServerName }, null, null, null);
		c.moveToFirst();
		return c;
	}

	/** Every row in list order, before the first: callers loop with moveToNext. */
	public Cursor fetchAllConnectionInfo() {
		// Ordered by _id, so rows come back in insertion order.
		return mDb.query(TABLE, null, null, null, null, null, KEY_ROWID);
	}

	public long addConnection_for_sequri(String mac, String userId, String userPw, int autoLogin,
			int sequriIdx, String dvrServerName, String sequriId) {
		ContentValues v = new ContentValues();
		v.put(KEY_MAC, mac);
		v.put(KEY_USER_ID, userId);
		v.put(KEY_USER_PW, userPw);
		v.put(KEY_AUTO_LOGIN, autoLogin);
		v.put(KEY_SEQURI_IDX, sequriIdx);
		v.put(KEY_SEQURI_ID, sequriId);
		v.put(KEY_NAME, dvrServerName);
		// Nothing checks for an existing row with the same sequri_idx, so calling this twice
		// stores two login rows.
		return mDb.insert(TABLE_SEQURI, null, v);
	}

	public boolean updateConnection_for_sequri(String mac, String userId, String userPw, int autoLogin, int sequriIdx) {
		ContentValues v = new ContentValues();
		v.put(KEY_MAC, mac);
		v.put(KEY_USER_ID, userId);
		v.put(KEY_USER_PW, userPw);
		v.put(KEY_AUTO_LOGIN, autoLogin);
		// Only mac, the login pair and auto_login change; sequri_id and dvr_server_name keep their
		// stored values.
		return mDb.update(TABLE_SEQURI, v, KEY_SEQURI_IDX + "=?", new String[] { String.valueOf(sequriIdx) }) > 0;
	}

	/** At most limit login rows of cloud camera sequriIdx, positioned on the first (if any). */
	public Cursor fetchConnection_for_Sequri(long limit, int sequriIdx) {
		Cursor c = mDb.query(TABLE_SEQURI, null, KEY_SEQURI_IDX + "=?", new String[] { String.valueOf(sequriIdx) },
				null, null, KEY_ROWID, String.valueOf(limit));
		c.moveToFirst();
		return c;
	}

	public Cursor fetchAllConnectionInfo_for_sequri() {
		return mDb.query(TABLE_SEQURI, null, null, null, null, null, KEY_ROWID);
	}

	/** Removes cloud camera sequriIdx from both tables. */
	public boolean deleteConnection_SequrinetIdx(int sequriIdx) {
		String[] args = new String[] { String.valueOf(sequriIdx) };
		int n = mDb.delete(TABLE_SEQURI, KEY_SEQURI_IDX + "=?", args);
		// The sum is tested, so the result is true if either table lost a row.
		return mDb.delete(TABLE, KEY_SEQURI_IDX + "=?", args) + n > 0;
	}
}
