/*
 * Wraps a single SQLiteOpenHelper so subclasses can run SQL through one SQLiteDatabase handle.
 * open() must come before any other call, since delete, insert, query and the rest use the db
 * field that only open() sets; close() closes the helper's database. The nested helper creates the
 * four tables on a new file and, on any version change up or down, drops and recreates them.
 */
package com.obviza.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils {
	private final Context context;
	private final DatabaseHelper DBHelper;
	/**
	 * Null until open(); after close() it still refers to the closed database, so call open()
	 * again before reuse.
	 */
	private SQLiteDatabase db;

	public DBUtils(Context context) {
		this.context = context;
		DBHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Cursors from this database should be read before calling this, since it closes the database
	 * they read from.
	 */
	public void close() {
		if( null != DBHelper ) DBHelper.close();
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return this.db.delete(table, whereClause, whereArgs);
	}

	/**
	 * No bind arguments are passed, so any values must already be written into the sql text.
	 */
	public Cursor execRawQuery(String sql) {
		Cursor cur = this.db.rawQuery(sql, null);
		return cur;
	}

	public void execSQL(String sql) {
		this.db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] array) {
		this.db.execSQL(sql, array);
	}

	public SQLiteDatabase getSQLiteDatabase()
	{
		return this.db;
	}

	public void insert(String table, String nullColumnHack, ContentValues values) {
		this.db.insert(table, nullColumnHack, values);
	}

	/**
	 * getWritableDatabase creates or upgrades the file on first use and returns the already open
	 * database on later calls.
	 */
	public DBUtils open() {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public Cursor query(String table, String[] colomns) {
		return this.db.query(table, colomns, null, null, null, null, null);
	}

	public Cursor query(String table, String[] colomns, String where1, String[] select_value, String group, String having, String orderBy) {
		return this.db.query(table, colomns, where1, select_value, group, having, orderBy);
	}

	public Cursor query(String table, String[] colomns, String where1, String[] select_value, String group, String having, String orderBy, String limit) {
		return this.db.query(table, colomns, where1, select_value, group, having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return this.db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return this.db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Supplies the file name and version from DBConfig and builds the schema when the database is
	 * first created or its version changes.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DBConfig.DATABASE_NAME, null, DBConfig.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBConfig.CALL_LOG_EVERYCALL);
			db.execSQL(DBConfig.CALL_LOG_MASTER);
			db.execSQL(DBConfig.CALL_LOG_CHILD);
			db.execSQL(DBConfig.OPCODE);
		}

		/**
		 * SQLiteOpenHelper throws on a downgrade by default; this resets the tables the same way
		 * as an upgrade instead.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_EVERYCALL);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_MASTER);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_CHILD);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_OPCODE);
			onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_EVERYCALL);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_MASTER);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_CALL_LOG_CHILD);
			db.execSQL("DROP TABLE IF EXISTS "+DBConfig.TBL_OPCODE);
			onCreate(db);
		}
	}
}
