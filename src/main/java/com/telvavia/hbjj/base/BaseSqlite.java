/*
 * Base for classes that each own one table in a single shared SQLite file. Subclasses give the
 * table name, its columns and the create and upgrade SQL. The protected helpers all go through
 * db(), which opens the one static DbHelper on demand and, once per instance, creates the table if
 * sqlite_master does not list it. query returns every column as text, in tableColumns() order.
 */
package com.telvavia.hbjj.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * One table of the app database. All tables share one file; each table is created from
 * createSql() the first time it is used.
 */
public abstract class BaseSqlite {

	private static final String DB_NAME = "hbjj.db";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by all instances and read or replaced only under the class lock.
	 */
	private static DbHelper dbHelper = null;

	private Context mContext;
	/**
	 * Kept per instance, so each new object checks sqlite_master once, on its first database call.
	 */
	private boolean tableReady = false;

	// Runs from field initialisers and constructors, before the activity has its context, so
	// the database is opened on first use.
	public BaseSqlite(Context context) {
		mContext = context;
	}

	protected abstract String tableName();

	protected abstract String[] tableColumns();

	protected abstract String createSql();

	protected abstract String upgradeSql();

	protected boolean exists(String where, String[] whereArgs) {
		// A limit of "1" stops at the first match, because only existence is read.
		Cursor cursor = db().query(tableName(), null, where, whereArgs, null, null, null, "1");
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	protected void update(ContentValues values, String where, String[] whereArgs) {
		db().update(tableName(), values, where, whereArgs);
	}

	public void create(ContentValues values) {
		db().insert(tableName(), null, values);
	}

	public void delete(String where, String[] whereArgs) {
		db().delete(tableName(), where, whereArgs);
	}

	/**
	 * Rows of tableColumns() values, in that order, as Strings.
	 */
	protected ArrayList<ArrayList<String>> query(String where, String[] whereArgs, String orderBy, String limit) {
		ArrayList<ArrayList<String>> rList = new ArrayList<ArrayList<String>>();
		Cursor cursor = db().query(tableName(), tableColumns(), where, whereArgs, null, null, orderBy, limit);
		// The column count comes from the cursor, which follows tableColumns(); a null column
		// array would return every column.
		int count = cursor.getColumnCount();
		while (cursor.moveToNext()) {
			ArrayList<String> row = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				// getString gives null for SQL NULL and numbers as their text.
				row.add(cursor.getString(i));
			}
			rList.add(row);
		}
		cursor.close();
		return rList;
	}

	private SQLiteDatabase db() {
		SQLiteDatabase db;
		synchronized (BaseSqlite.class) {
			Context app = mContext.getApplicationContext();
			// A new helper is built only when there is none yet or the application context has
			// changed.
			if (dbHelper == null || dbHelper.context != app) {
				dbHelper = new DbHelper(app);
			}
			// Set before getWritableDatabase, so an upgrade, which runs inside that call, knows
			// whose upgradeSql to run.
			dbHelper.opener = this;
			db = dbHelper.getWritableDatabase();
		}
		if (!tableReady) {
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { tableName() });
			// A table that already exists counts as ready; otherwise createSql() runs once. A null
			// createSql leaves tableReady false, so the check repeats on the next call.
			tableReady = cursor.moveToFirst();
			cursor.close();
			String sql = createSql();
			if (!tableReady && sql != null) {
				db.execSQL(sql);
				tableReady = true;
			}
		}
		return db;
	}

	private static class DbHelper extends SQLiteOpenHelper {

		BaseSqlite opener;
		Context context;

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		/**
		 * Left empty because each table is created in db() on first use, not when the file is
		 * created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		/**
		 * Only the table that opens the database is known here: it runs its upgradeSql, and the
		 * other tables of the file are dropped by name. Each one is created again on first use.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs inside getWritableDatabase when the file's version is below DB_VERSION; opener
			// is the instance whose db() call opened the file.
			db.execSQL(opener.upgradeSql());
			ArrayList<String> names = new ArrayList<String>();
			// Names starting with sqlite_ or android_ are system and metadata tables and are kept;
			// every other table listed is dropped.
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
					+ " AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'", null);
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
			cursor.close();
			for (int i = 0; i < names.size(); i++) {
				db.execSQL("DROP TABLE IF EXISTS \"" + names.get(i) + "\"");
			}
		}
	}

}
