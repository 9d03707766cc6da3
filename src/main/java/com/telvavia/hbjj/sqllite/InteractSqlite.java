/*
 * Defines the interact table for the shared BaseSqlite helper by giving its name, its eight
 * ordered columns and its create and drop statements. It also offers an update-or-insert wrapper
 * and a reader that copies rows into new lists. createSql indexes tableColumns by position, so the
 * names and their declared types stay paired only while the array order is unchanged. updateSql
 * calls exists with the caller's filter and then update or create. getAllContent keeps the first
 * eight values of each row from query.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class InteractSqlite extends BaseSqlite {

	public InteractSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "interact";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"id", "userid", "userface", "nickname", "title", "images", "inputtime", "address"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// id is a plain INT without a key constraint, so duplicate ids are not rejected by this
		// DDL. SQLite ignores the VARCHAR lengths.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " INT, " +
				tbList[1] + " VARCHAR(8), " +
				tbList[2] + " VARCHAR(100), " +
				tbList[3] + " VARCHAR(20), " +
				tbList[4] + " VARCHAR(250), " +
				tbList[5] + " TEXT, " +
				tbList[6] + " VARCHAR(25), " +
				tbList[7] + " VARCHAR(50) "+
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
			// A thrown exception from exists, update or create is printed and swallowed.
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
			// A row shorter than eight values makes get throw; the rows copied before it are what
			// the method returns.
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
