/*
 * Tests the shared query helpers of the sqlite wrappers against Robolectric's database. Each test
 * first empties its table with delete(null, null), then writes with create or updateSql and reads
 * back through getAllContent. getAllContent returns every column as a string in table order, with
 * null for unset columns. It takes a where clause, its arguments, an order and a limit of the form
 * offset,count, and empty strings mean none.
 */
package com.telvavia.hbjj.base;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.telvavia.hbjj.sqllite.ContentSqlite;
import com.telvavia.hbjj.sqllite.ExamSqlite;
import com.telvavia.hbjj.sqllite.ImportSqlite;
import com.telvavia.hbjj.sqllite.InteractSqlite;
import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseSqliteTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void updateSqlInsertsThenUpdatesTheSameKey() {
		MemberSqlite db = new MemberSqlite(context);
		// The table is emptied first so rows left by other tests cannot change the counts.
		db.delete(null, null);
		ContentValues values = new ContentValues();
		values.put("mid", "7");
		values.put("username", "liming");
		values.put("nickname", "李明");
		// No row with mid 7 exists yet, so this call inserts one.
		db.updateSql(values, "mid=?", new String[] { "7" });
		ContentValues changed = new ContentValues();
		changed.put("nickname", "小李");
		// The second call with the same key updates only nickname in the existing row instead of
		// adding a row.
		db.updateSql(changed, "mid=?", new String[] { "7" });

		ArrayList<ArrayList<String>> rows = db.getAllContent("mid=?", new String[] { "7" }, "", "0,1");
		assertEquals(1, db.getAllContent("", new String[] {}, "", "").size());
		// username is kept from the insert, and the two columns never set read back as null.
		assertEquals(Arrays.asList("7", "liming", null, null, "小李"), rows.get(0));
	}

	@Test
	public void queryKeepsColumnOrderAndAppliesOrderAndLimit() {
		ExamSqlite db = new ExamSqlite(context);
		db.delete(null, null);
		for (int id = 1; id <= 4; id++) {
			ContentValues values = new ContentValues();
			values.put("thumb", "t" + id);
			values.put("question", "q" + id);
			values.put("id", id);
			db.create(values);
		}
		assertEquals(Arrays.asList("2", null, "q2", null, null, null, null, "t2"),
				db.getAllContent("id=?", new String[] { "2" }, "id ASC", "0,1").get(0));
		assertEquals(4, db.getAllContent("", new String[] {}, "", "").size());
		// With descending id and limit 1,2, row 4 is skipped and rows 3 and 2 are returned.
		ArrayList<ArrayList<String>> page = db.getAllContent("id>=?", new String[] { "1" }, "id DESC", "1,2");
		assertEquals(2, page.size());
		assertEquals("3", page.get(0).get(0));
		assertEquals("2", page.get(1).get(0));
	}

	@Test
	public void importSqliteReadsTheContentTableItDoesNotCreate() {
		ContentSqlite content = new ContentSqlite(context);
		content.delete(null, null);
		ContentValues values = new ContentValues();
		values.put("id", 5);
		values.put("title", "通告");
		values.put("listorder", 9);
		content.create(values);

		// ImportSqlite reads the same content table but returns eight columns, while ContentSqlite
		// returns at least eleven, with listorder at index 10.
		ArrayList<ArrayList<String>> rows = new ImportSqlite(context).getAllContent("", new String[] {}, "", "");
		assertEquals(Arrays.asList("5", null, null, null, "通告", null, null, null), rows.get(0));
		assertEquals("9", content.getAllContent("id=?", new String[] { "5" }, "", "").get(0).get(10));
	}

	/** Nothing opens the interact cache today; a stored topic reads back as its eight columns. */
	@Test
	public void interactSqliteReadsItsEightColumns() {
		InteractSqlite db = new InteractSqlite(context);
		db.delete(null, null);
		ContentValues values = new ContentValues();
		values.put("id", 3);
		values.put("nickname", "张三");
		values.put("address", "裕华路");
		db.create(values);
		assertEquals(Arrays.asList("3", null, null, "张三", null, null, null, "裕华路"),
				db.getAllContent("id=?", new String[] { "3" }, "", "").get(0));
	}
}
