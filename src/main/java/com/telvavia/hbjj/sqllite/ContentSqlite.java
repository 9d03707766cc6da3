/*
 * Defines the content table for the shared BaseSqlite helper. It supplies the table name, an
 * ordered column list and the create and drop statements, and adds two wrappers over the inherited
 * exists, update, create and query calls. createSql builds its DDL from tableColumns by position,
 * so the array order fixes each column's type. updateSql updates the rows that match the filter,
 * or inserts when none match. getAllContent copies the first eleven values of each returned row
 * into a fresh list.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class ContentSqlite extends BaseSqlite {

	public ContentSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "content";
	}

	@Override
	protected String[] tableColumns() {
		// Order matters: createSql and getAllContent both rely on positions 0 to 10, so adding a
		// name in the middle shifts the type given to every later column.
		String[] tbList = {
				"id", "cid", "catid", "siteid", "title", "desc", "inputtime", "thumb", "city", "posid", "listorder"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// In SQLite, an id declared INTEGER PRIMARY KEY becomes an alias of the rowid.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " INTEGER PRIMARY KEY, " +
				tbList[1] + " INT, " +
				tbList[2] + " INT, " +
				tbList[3] + " INT, " +
				tbList[4] + " TEXT, " +
				tbList[5] + " TEXT, " +
				tbList[6] + " TEXT, " +
				tbList[7] + " TEXT, " +
				tbList[8] + " INT, " +
				tbList[9] + " INT, " +
				tbList[10] + " INT " +
				");";
	}

	@Override
	protected String upgradeSql() {
		String sql = "DROP TABLE IF EXISTS " + tableName();
		return sql;
	}
	
	/**
	 * 判断查询条件是否存在，存在即更新
	 */
	public boolean updateSql(ContentValues values, String whereClause, 
			String[] whereArgs) {
		try {
			// An exception thrown by exists, update or create is caught and printed here, so it
			// never reaches the caller.
			if (exists(whereClause, whereArgs) == true) {
				update(values, whereClause, whereArgs);
			} else {
				create(values);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 获取所有内容
	 */
	public ArrayList<ArrayList<String>> getAllContent(String whereClause, 
			String[] whereArgs, String orderBy, String limit) {
		ArrayList<ArrayList<String>> contentList = new ArrayList<ArrayList<String>>();
		try {
			ArrayList<ArrayList<String>> rList = query(whereClause, whereArgs,
					orderBy, limit);
			ArrayList<String> blog;
			int rCount = rList.size();
			// If a row holds fewer than eleven values, get throws and the catch prints it; the
			// rows copied before that point are still returned. A null result from query ends with
			// an empty list.
			for (int i=0; i<rCount; i++) {
				ArrayList<String> rRow = rList.get(i);
				blog = new ArrayList<String>();
				blog.add(rRow.get(0));
				blog.add(rRow.get(1));
				blog.add(rRow.get(2));
				blog.add(rRow.get(3));
				blog.add(rRow.get(4));
				blog.add(rRow.get(5));
				blog.add(rRow.get(6));
				blog.add(rRow.get(7));
				blog.add(rRow.get(8));
				blog.add(rRow.get(9));
				blog.add(rRow.get(10));
				contentList.add(blog);
			}
			return contentList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentList;
	}

}
