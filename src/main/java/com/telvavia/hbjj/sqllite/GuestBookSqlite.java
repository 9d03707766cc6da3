/*
 * Describes the uguestbook table for the shared BaseSqlite helper. It gives the table's name, its
 * nine columns in a fixed order and its create and drop statements, and wraps the inherited
 * exists, update, create and query calls. The column array is indexed by position in both
 * createSql and getAllContent, which keeps the DDL types and the copied values aligned. updateSql
 * decides between update and insert with one exists check on the caller's filter.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class GuestBookSqlite extends BaseSqlite {

	public GuestBookSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "uguestbook";
	}

	@Override
	protected String[] tableColumns() {
		// Position 0 to 8 of this array decides both the declared type in createSql and the slot
		// in each row returned by getAllContent.
		String[] tbList = {
				"id", "guestid", "userid", "userface", "nickname", "title", "address", "inputtime", "commentnum"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// id as INTEGER PRIMARY KEY aliases the SQLite rowid; SQLite does not enforce the VARCHAR
		// sizes.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " INTEGER PRIMARY KEY, " +
				tbList[1] + " INT, " +
				tbList[2] + " INT, " +
				tbList[3] + " VARCHAR(100), " +
				tbList[4] + " VARCHAR(30), " +
				tbList[5] + " TEXT, " +
				tbList[6] + " VARCHAR(50), " +
				tbList[7] + " VARCHAR(20), " +
				tbList[8] + " INT " +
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
			// Exceptions from any of the three calls are printed, not passed on.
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
			// Each row must hold at least nine values; a shorter one throws, and the list built so
			// far is returned.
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
				contentList.add(blog);
			}
			return contentList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentList;
	}

}
