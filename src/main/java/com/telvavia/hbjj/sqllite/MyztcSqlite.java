/*
 * Describes the guestbook table for the shared BaseSqlite helper. It gives the table's name, its
 * eight ordered columns and its create and drop statements, and wraps the inherited exists,
 * update, create and query calls. createSql fetches each column name from tableColumns by
 * position, which ties the declared types to the array order. updateSql updates the rows that
 * match the filter or inserts when none match. getAllContent copies eight values from each row
 * into a new list.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class MyztcSqlite extends BaseSqlite {

	public MyztcSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "guestbook";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"id", "guestid", "phone", "ask", "asktime", "reply", "replytime", "pass"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// id as INTEGER PRIMARY KEY aliases the SQLite rowid; the other columns carry no
		// constraints.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " INTEGER PRIMARY KEY, " +
				tbList[1] + " INT, " +
				tbList[2] + " TEXT, " +
				tbList[3] + " TEXT, " +
				tbList[4] + " TEXT, " +
				tbList[5] + " TEXT, " +
				tbList[6] + " TEXT, " +
				tbList[7] + " INT " +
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
			// Exceptions thrown by the check or the write are printed and not passed on.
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
			// A row shorter than eight values throws in get; the catch then returns the rows
			// copied before it.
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
				contentList.add(blog);
			}
			return contentList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentList;
	}

}
