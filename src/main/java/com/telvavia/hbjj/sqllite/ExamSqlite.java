/*
 * Maps the exam table onto the shared BaseSqlite helper by giving its name, its eight ordered
 * columns and its create and drop statements. It also adds an update-or-insert wrapper and a row
 * reader. createSql reads column names from tableColumns by index, so both must keep the same
 * order. updateSql asks exists first and then calls update or create. getAllContent turns each row
 * from query into a new list of its first eight values.
 */
package com.telvavia.hbjj.sqllite;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.base.BaseSqlite;

import java.util.ArrayList;

public class ExamSqlite extends BaseSqlite {

	public ExamSqlite(Context context) {
		super(context);
	}

	@Override
	protected String tableName() {
		return "exam";
	}

	@Override
	protected String[] tableColumns() {
		String[] tbList = {
				"id", "examid", "question", "answer", "input", "checkflag", "item", "thumb"
		};
		return tbList;
	}

	@Override
	protected String createSql() {
		String[] tbList = tableColumns();
		// No column here is a primary key. SQLite does not enforce VARCHAR lengths or UNSIGNED,
		// and it gives TINYINT integer affinity.
		return "CREATE TABLE " + tableName() + " (" +
				tbList[0] + " TINYINT UNSIGNED, " +
				tbList[1] + " INT, " +
				tbList[2] + " VARCHAR(250), " +
				tbList[3] + " TINYINT UNSIGNED, " +
				tbList[4] + " TINYINT UNSIGNED,"+
				tbList[5] + " TINYINT UNSIGNED, " +
				tbList[6] + " TEXT, " +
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
			// Any exception from the check or the write is printed and swallowed.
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
			// A row shorter than eight values makes get throw; the catch then returns only the
			// rows already copied.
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
