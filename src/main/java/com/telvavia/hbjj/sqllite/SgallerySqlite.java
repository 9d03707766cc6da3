/*
 * Defines the sgallery table for the shared BaseSqlite helper. It gives the table's name, its
 * eight ordered columns and its create and drop statements, and adds a write wrapper and a row
 * reader over the inherited calls. createSql pairs names with types by index into tableColumns.
 * Unlike the other table helpers, updateSql here only updates rows that already match the filter.
 * getAllContent copies eight values per row from query.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class SgallerySqlite extends BaseSqlite {

	public SgallerySqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "sgallery";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"id", "cid", "catid", "siteid", "title", "thumb", "listorder", "datetime"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// Every column here is plain INT or TEXT with no key, so duplicate ids are not rejected by
		// this DDL.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " INT, " +
				tbList[1] + " INT, " +
				tbList[2] + " INT, " +
				tbList[3] + " INT, " +
				tbList[4] + " TEXT, " +
				tbList[5] + " TEXT, " +
				tbList[6] + " INT, " +
				tbList[7] + " TEXT " +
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
			// When exists reports no match, nothing is written, because there is no create branch;
			// exceptions are printed and swallowed.
			if (exists(whereClause, whereArgs) == true) {
				update(values, whereClause, whereArgs);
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
			// A row with fewer than eight values throws in get; the rows copied before it are
			// returned.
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
