/*
 * Names the content table, the same table ContentSqlite creates, and lists only the first eight of
 * that table's eleven columns. It adds the same update-or-insert wrapper and row reader as the
 * other table helpers. getAllContent keeps positions 0 to 7 of each row, so any values after thumb
 * are not copied. updateSql chooses update or create from one exists check.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class ImportSqlite extends BaseSqlite {

	public ImportSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "content";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"id", "cid", "catid", "siteid", "title", "desc", "inputtime", "thumb"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		return null;
	}

	@Override
	protected String upgradeSql() {
		// Because the table name is content, executing this drops the table that ContentSqlite
		// also uses.
		String sql = "DROP TABLE IF EXISTS " + tableName();
		return sql;
	}
	
	/**
	 * 判断查询条件是否存在，存在即更新
	 */
	public boolean updateSql(ContentValues values, String whereClause, 
			String[] whereArgs) {
		try {
			// Exceptions in the check or the write are printed and not rethrown.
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
			// A row with fewer than eight values throws inside get; the catch returns the rows
			// copied up to that point.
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
