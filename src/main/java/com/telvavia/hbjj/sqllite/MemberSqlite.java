/*
 * Defines the member table for the shared BaseSqlite helper by giving its name, its five ordered
 * columns and its create and drop statements. It adds an update-or-insert wrapper and a row reader
 * over the inherited exists, update, create and query calls. The DDL pairs names with types by
 * array index, so the column list and createSql must keep the same order. getAllContent copies
 * five values from each returned row.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class MemberSqlite extends BaseSqlite {

	public MemberSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "member";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"mid", "username", "passwd", "email", "nickname"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// mid is not a key, so this DDL lets two rows share a mid. SQLite gives TINYINT integer
		// affinity and enforces neither UNSIGNED nor the VARCHAR sizes.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " TINYINT UNSIGNED, " +
				tbList[1] + " VARCHAR(30), " +
				tbList[2] + " VARCHAR(40), " +
				tbList[3] + " VARCHAR(40),"+
				tbList[4] + " VARCHAR(30) " +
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
			// Any exception in the check or the write is printed and swallowed.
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
			// A row with fewer than five values makes get throw; the list built before that row is
			// returned.
			for (int i=0; i<rCount; i++) {
				ArrayList<String> rRow = rList.get(i);
				blog = new ArrayList<String>();
				blog.add(rRow.get(0));
				blog.add(rRow.get(1));
				blog.add(rRow.get(2));
				blog.add(rRow.get(3));
				blog.add(rRow.get(4));
				contentList.add(blog);
			}
			return contentList;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return contentList;
	}
}
