/*
 * Tests the driving-exam practice screen in its menu and its three modes, sj, sx and mn, each
 * started by start with a mode extra. A question is awaited by idling until its text begins with
 * the expected number, and server calls are counted by sent over the request log from a recorded
 * index. The test reads the activity's fields directly: daan is the 1-based right option, radioID
 * maps option index to view id, extractID holds the drawn ids, Btn is the number grid, and
 * measureTime is set low to let the mock clock run out. Mock answers are checked and altered
 * through ExamSqlite, keyed by question number.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvavia.hbjj.sqllite.ExamSqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExaminationActivityTest {

	/**
	 * Runs before each test, so every activity is built after TestSupport.server() has been
	 * called.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** 驾考预约 → 驾考课堂 opens the mode menu, whose buttons open random, sequential and mock practice ({mode, menu}). */
	@Test
	public void menuOpensModes() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ContentCategoryActivity.class).putExtra("menu", "驾考预约");
		// Row index 1 of 驾考预约 is 驾考课堂, whose click must start ExaminationActivity.
		ContentCategoryActivity category = Robolectric.buildActivity(ContentCategoryActivity.class, in).setup().get();
		((LinearLayout) category.findViewById(R.id.categoryLists)).getChildAt(1).findViewById(R.id.box).performClick();
		Intent open = shadowOf(category).getNextStartedActivity();
		assertEquals(ExaminationActivity.class.getName(), open.getComponent().getClassName());
		ExaminationActivity menu = Robolectric.buildActivity(ExaminationActivity.class, open).setup().get();
		assertEquals("驾考课堂", text(menu, R.id.label_top_title));
		int[] buttons = {R.id.sjks, R.id.sxks, R.id.mnks};
		// Each expected string is the mode extra, a space and the menu extra.
		String[] modes = {"sj 随机考试", "sx 顺序考试", "mn 模拟考试"};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent mode = shadowOf(menu).getNextStartedActivity();
			assertEquals(ExaminationActivity.class.getName(), mode.getComponent().getClassName());
			assertEquals(modes[i], mode.getStringExtra("mode") + " " + mode.getStringExtra("menu"));
		}
	}

	/** Random practice shows a question with its options; the right pick says so, a wrong one names the right answer; next asks the server again. */
	@Test
	public void randomPracticeChecksPicks() throws Exception {
		final ExaminationActivity sj = start("sj");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(sj, R.id.question).length() > 0;
			}
		});
		assertTrue(text(sj, R.id.item0).startsWith("A、 "));
		assertTrue(text(sj, R.id.item1).startsWith("B、 "));
		// daan is 1-based, so daan - 1 is the index of the right option in radioID.
		option(sj, sj.daan - 1).performClick();
		assertEquals("选择正确", text(sj, R.id.result));
		// After a pick the options are disabled, so a question takes only one answer.
		assertFalse(option(sj, 0).isEnabled());

		// From here exactly one new question request must be made, and the result line hides once
		// the new question shows.
		final int from = TestSupport.server().requests().size();
		sj.findViewById(R.id.nextway).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent(from, "GET /phone/szjj_service/examQuestion?mode=sj&bigtypeid=87&typeid=112") == 1
						&& sj.findViewById(R.id.result).getVisibility() == View.GONE;
			}
		});
		// Picks index 1 when the answer is A and index 0 otherwise, so the pick is always wrong.
		// For example, with daan 3 it picks A and the result names C.
		option(sj, sj.daan == 1 ? 1 : 0).performClick();
		assertEquals("选择错误，正确答案是" + "ABCD".charAt(sj.daan - 1), text(sj, R.id.result));
	}

	/** Sequential practice starts at question 1 (its picture shown), goes next and back, jumps to a number (past the last shows the last); an empty or bad number is refused. */
	@Test
	public void sequentialPracticeNextBackAndJump() throws Exception {
		ExaminationActivity sx = start("sx");
		shows(sx, 1);
		ImageView pic = (ImageView) sx.findViewById(R.id.pic);
		// Question 1 has a picture 120 pixels wide; question 2 has none, so the view is hidden.
		assertEquals(120, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, pic.getVisibility());
		sx.findViewById(R.id.nextway).performClick();
		shows(sx, 2);
		assertEquals(View.GONE, pic.getVisibility());
		sx.findViewById(R.id.lastway).performClick();
		shows(sx, 1);
		EditText input = (EditText) sx.findViewById(R.id.input);
		input.setText("50");
		sx.findViewById(R.id.submit).performClick();
		// Jumping to 50 shows question 50; 999 is past the end, so the last question, 108, is
		// shown.
		shows(sx, 50);
		input.setText("999");
		sx.findViewById(R.id.submit).performClick();
		shows(sx, 108);
		// Empty and non-numeric input both give the toast.
		String[] bad = {"", "1a"};
		for (int i = 0; i < bad.length; i++) {
			input.setText(bad[i]);
			sx.findViewById(R.id.submit).performClick();
			assertEquals("请输入正确的题号", ShadowToast.getTextOfLatestToast());
		}
	}

	/** The mock exam draws 100 questions, counts down, keeps answers in db:exam, moves by the number grid, ends with "共答对n道题" (pass at 95) and the verdict of the question shown (its stored pick) when finished or out of time, and restarts; back stops its clock. */
	@Test
	public void mockExamAnswersGridResultAndRestart() throws Exception {
		int from = TestSupport.server().requests().size();
		final ExaminationActivity mn = start("mn");
		shows(mn, 1);
		// All 100 questions are drawn in a single request.
		assertEquals(1, sent(from, "GET /phone/szjj_service/examExtract?num=100&bigtypeid=87&typeid=112"));
		// The set of extractID has 100 members, so no id is drawn twice.
		assertEquals(100, new HashSet<Integer>(Arrays.asList(mn.extractID)).size());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A 44:mm reading shows the countdown is running.
				return text(mn, R.id.showtime).matches("44:[0-5]\\d");
			}
		});
		final ExamSqlite db = new ExamSqlite(mn);
		option(mn, mn.daan - 1).performClick();
		mn.findViewById(R.id.nextway).performClick();
		shows(mn, 2);
		option(mn, mn.daan == 1 ? 1 : 0).performClick();
		// For a stored row, column 4 must equal column 3 with column 5 at 1 for a right pick, and
		// differ from it with column 5 at 0 for a wrong one.
		ArrayList<String> first = row(db, 1);
		ArrayList<String> second = row(db, 2);
		assertEquals(first.get(3) + " 1", first.get(4) + " " + first.get(5));
		assertTrue(!second.get(4).equals(second.get(3)) && second.get(5).equals("0"));
		// Btn[9] is grid button 10, and lastway then goes back to 9.
		mn.Btn[9].performClick();
		shows(mn, 10);
		mn.findViewById(R.id.lastway).performClick();
		shows(mn, 9);
		mn.Btn[0].performClick();
		shows(mn, 1);

		mn.findViewById(R.id.finish).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要完成答题吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One right answer out of 100 does not pass, and the question on screen, 1, shows the
		// verdict of its stored pick.
		assertEquals("共答对1道题, 您没有及格。", text(mn, R.id.defen));
		assertEquals("选择正确", text(mn, R.id.result));
		assertEquals("重新答题", text(mn, R.id.finish));
		// After finishing, buttons 1 (right) and 2 (wrong) have different background colors.
		assertTrue(((ColorDrawable) mn.Btn[0].getBackground()).getColor() != ((ColorDrawable) mn.Btn[1].getBackground()).getColor());

		// 95 is the lowest passing count and 94 the highest failing one, so both sides of the pass
		// mark are checked.
		int[] right = {95, 94};
		String[] result = {"共答对95道题, 您已及格。", "共答对94道题, 您没有及格。"};
		for (int i = 0; i < right.length; i++) {
			// Restarting hides the score; the wait for exactly one stored row shows the old
			// answers were cleared before question 1 was stored again.
			mn.findViewById(R.id.finish).performClick();
			assertEquals(View.GONE, mn.findViewById(R.id.defen).getVisibility());
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return db.getAllContent("", new String[0], "id ASC", "0,100").size() == 1;
				}
			});
			shows(mn, 1);
			// Sets checkflag to 1 for ids 1 to n directly in the table; the final score must count
			// exactly these.
			for (int n = 1; n <= right[i]; n++) {
				ContentValues v = new ContentValues();
				v.put("id", n);
				v.put("checkflag", 1);
				db.updateSql(v, "id=?", new String[] {String.valueOf(n)});
			}
			// Lowering measureTime lets the clock run out, which must end the exam and show the
			// score as finishing does.
			mn.measureTime = 2;
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return mn.findViewById(R.id.defen).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(result[i], text(mn, R.id.defen));
		}

		// Restarts once more, then presses back with little time left: the activity must finish,
		// and the result must not appear afterwards.
		mn.findViewById(R.id.finish).performClick();
		shows(mn, 1);
		mn.measureTime = 2;
		mn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mn.isFinishing());
		// Idles the main looper thirty times, 100 ms apart, so a timer left running would have
		// time to fire before defen is checked.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(View.GONE, mn.findViewById(R.id.defen).getVisibility());
	}

	private static ExaminationActivity start(String mode) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ExaminationActivity.class).putExtra("mode", mode).putExtra("menu", "驾考课堂");
		return Robolectric.buildActivity(ExaminationActivity.class, in).setup().get();
	}

	/** Waits until question N is on screen. */
	private static void shows(final ExaminationActivity a, final int n) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.question).startsWith("第" + n + "题： ");
			}
		});
	}

	/**
	 * Maps option index 0 to 3 to its RadioButton through radioID.
	 */
	private static RadioButton option(ExaminationActivity a, int i) {
		return (RadioButton) a.findViewById(a.radioID[i]);
	}

	/**
	 * Reads the stored row for question id; if there is no such row, get(0) throws.
	 */
	private static ArrayList<String> row(ExamSqlite db, int id) {
		return db.getAllContent("id=?", new String[] {String.valueOf(id)}, "id ASC", "0,1").get(0);
	}

	/**
	 * Counts the requests at index from or later that start with prefix, working on a copy of the
	 * log.
	 */
	private static int sent(int from, String prefix) {
		List<String> all = new ArrayList<String>(TestSupport.server().requests());
		int n = 0;
		for (int i = from; i < all.size(); i++) {
			n += all.get(i).startsWith(prefix) ? 1 : 0;
		}
		return n;
	}
}
