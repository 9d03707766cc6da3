/*
 * Tests SrhJdcActivity and SrhJdcShowActivity against the test server. A form is filled through
 * its spinners and text fields and submitted, and the show screen is built from the intent it
 * started. The tests also check the prefs "data_srhJdc" that keep the form, the list of remembered
 * vehicles and the request log the server records. The static helpers open and next are reused by
 * SrhJszActivityTest: open reaches a screen through MainActivity's icon grid, and next waits until
 * an activity has started another once the server answered.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SrhJdcActivityTest {

	@Before
	public void setUp() {
		// Every test starts with the TestSupport server in place.
		TestSupport.server();
	}

	/** The form asks for a phone once and checks it, a wrong identification code shows its error, a found vehicle opens its page; prefs data_srhJdc keep the form. */
	@Test
	public void queryFormChecksAndOpensVehicle() throws Exception {
		// Cell 1 of the main grid opens the vehicle form.
		SrhJdcActivity form = (SrhJdcActivity) open(SrhJdcActivity.class, 1);
		EditText phone = (EditText) form.findViewById(R.id.phone);
		// The phone field shows on a first visit. Once a query has saved the phone, a new form
		// hides it, as checked at the end.
		assertEquals(View.VISIBLE, phone.getVisibility());
		fill(form, "冀", "B", "6k890", "小型汽车", "218846");
		// A 7-digit phone fails the check, a toast shows, and no activity is started.
		phone.setText("1380000");
		form.findViewById(R.id.jdc_submit).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());

		phone.setText("13800000011");
		((EditText) form.findViewById(R.id.sbdm)).setText("000000");
		// With the wrong code the show screen is still started, and the error arrives as a dialog.
		submit(form);
		assertEquals("识别代码输入错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) form.findViewById(R.id.sbdm)).setText("218846");
		SrhJdcShowActivity show = submit(form);
		// The number typed as "6k890" is shown upper-cased, while prefs keep it as typed.
		assertEquals("冀B6K890", text(show, R.id.hphm));
		// day(45) is 45 days ahead and shows in red. The 500-day date in the next test does not.
		assertEquals(day(45), text(show, R.id.yxqz));
		assertEquals(Color.RED, ((TextView) show.findViewById(R.id.yxqz)).getCurrentTextColor());
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data_srhJdc", 0);
		assertEquals("13800000011", data.getString("phone", null));
		// The four hphm_ keys together hold province, letter, number and type as entered.
		assertEquals("冀B6k890小型汽车", data.getString("hphm_1", "") + data.getString("hphm_2", "")
				+ data.getString("hphm_3", "") + data.getString("hphm_4", ""));
		SrhJdcActivity next = Robolectric.buildActivity(SrhJdcActivity.class).setup().get();
		assertEquals(View.GONE, next.findViewById(R.id.phone).getVisibility());
	}

	/** The vehicle's page shows its data and summary, pages through the violations, shows a row's other fields on a tap and opens the ad (its picture at a web address shown as a placeholder); a vehicle without violations says so. */
	@Test
	public void vehiclePageShowsDataPagesAndAd() throws Exception {
		SrhJdcActivity form = (SrhJdcActivity) open(SrhJdcActivity.class, 1);
		((EditText) form.findViewById(R.id.phone)).setText("13800000011");
		fill(form, "冀", "A", "12345", "小型汽车", "653721");
		final SrhJdcShowActivity show = submit(form);
		// Five fields are joined with spaces so one assertion covers them all.
		assertEquals("冀A12345 小型汽车 白 正常 " + day(500), text(show, R.id.hphm) + " " + text(show, R.id.hpzl) + " "
				+ text(show, R.id.csys) + " " + text(show, R.id.zt) + " " + text(show, R.id.yxqz));
		assertTrue(((TextView) show.findViewById(R.id.yxqz)).getCurrentTextColor() != Color.RED);
		final LinearLayout rows = (LinearLayout) show.findViewById(R.id.label_jdcwf_wf);
		// The first child of label_jdcwf_wf is the summary line; the rest are violation rows.
		assertEquals("共 7条违法记录,扣 20分,罚 800 元", ((TextView) rows.getChildAt(0)).getText().toString());
		// The summary plus 3 rows means 3 violations per page. Seven violations therefore fill 3
		// pages, with row numbers 1, 4 and 7 at their tops.
		assertEquals(4, rows.getChildCount());
		View row = rows.getChildAt(1);
		// A row's extra fields stay hidden until its jdcwfcxbox is tapped.
		assertEquals(View.GONE, row.findViewById(R.id.tab_cjjg).getVisibility());
		row.findViewById(R.id.jdcwfcxbox).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.tab_cjjg).getVisibility());
		assertEquals("1 石家庄市公安局交通管理局 未处理", text(row, R.id.xuhao) + " " + text(row, R.id.cjjg) + " " + text(row, R.id.clbj));

		int[] buttons = {R.id.nextPage, R.id.finalPage, R.id.lastPage, R.id.firstPage};
		// Each expected string is the page status, then the first row's xuhao and wfsj. nextPage
		// goes to page 2, finalPage to 3, lastPage back one page to 2, and firstPage to 1.
		final String[] expected = {"2/3 4 2026-05-21 12:30", "3/3 7 2026-09-14 22:10", "2/3 4 2026-05-21 12:30", "1/3 1 2026-03-02 08:15"};
		for (int i = 0; i < buttons.length; i++) {
			show.findViewById(buttons[i]).performClick();
			final String want = expected[i];
			// Pages come from the server, so each click waits until the first row matches.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					View first = rows.getChildAt(1);
					return (text(show, R.id.pageStatus) + " " + text(first, R.id.xuhao) + " " + text(first, R.id.wfsj)).equals(want);
				}
			});
		}

		TextView ads = (TextView) show.findViewById(R.id.ads);
		assertTrue(ads.getText().toString().startsWith("机动车检验预约"));
		// The ad text must hold exactly one ImageSpan for its picture.
		assertEquals(1, ((Spanned) ads.getText()).getSpans(0, ads.length(), ImageSpan.class).length);
		ads.performClick();
		Intent ad = shadowOf(show).getNextStartedActivity();
		assertEquals(ContentShowActivity.class.getName(), ad.getComponent().getClassName());
		// The ad opens ContentShowActivity with a page URL under the server's BASE.
		assertEquals(ReplacementServer.BASE + "uploadfile/vehicles/jianyan.html", ad.getStringExtra("url"));

		// The same form is used again for a vehicle without violations. Its page shows only the
		// message, and the pager is hidden.
		fill(form, "冀", "C", "24680", "大型汽车", "775310");
		SrhJdcShowActivity clean = submit(form);
		LinearLayout none = (LinearLayout) clean.findViewById(R.id.label_jdcwf_wf);
		assertEquals("没有未处理的违法行为！", ((TextView) none.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, clean.findViewById(R.id.page).getVisibility());
	}

	/** Remembered vehicles are listed (a near inspection in red), a tap queries one again, the delete action hides its row (the given table's TINYINT key leaves ids empty, so the stored row stays); an unticked query is not kept. */
	@Test
	public void savedVehiclesListRequeryAndDelete() throws Exception {
		SrhJdcActivity form = (SrhJdcActivity) open(SrhJdcActivity.class, 1);
		((EditText) form.findViewById(R.id.phone)).setText("13800000011");
		fill(form, "冀", "B", "6K890", "小型汽车", "218846");
		submit(form);
		fill(form, "冀", "A", "12345", "小型汽车", "653721");
		submit(form);
		fill(form, "冀", "C", "24680", "大型汽车", "775310");
		((CheckBox) form.findViewById(R.id.remember)).setChecked(false);
		submit(form);

		SrhJdcActivity list = Robolectric.buildActivity(SrhJdcActivity.class).setup().get();
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.jdclists);
		assertEquals(2, rows.getChildCount());
		View near = rows.getChildAt(0);
		View far = rows.getChildAt(1);
		assertEquals("冀B6K890 " + day(45), text(near, R.id.name) + " " + text(near, R.id.value));
		// 0xFFFF0000 is opaque red, the same value as Color.RED.
		assertEquals(0xFFFF0000, ((TextView) near.findViewById(R.id.value)).getCurrentTextColor());
		assertEquals("冀A12345 " + day(500), text(far, R.id.name) + " " + text(far, R.id.value));
		assertTrue(((TextView) far.findViewById(R.id.value)).getCurrentTextColor() != 0xFFFF0000);

		// Requests logged before the tap are skipped by index, so only the requery's own requests
		// are searched.
		int from = TestSupport.server().requests().size();
		far.findViewById(R.id.hphminfo).performClick();
		SrhJdcShowActivity again = show(list);
		assertEquals("冀A12345", text(again, R.id.hphm));
		String last = "";
		// The log is copied before iterating. The last POST to srhJdc in the new part wins.
		for (String r : new ArrayList<String>(TestSupport.server().requests()).subList(from, TestSupport.server().requests().size())) {
			last = r.startsWith("POST /phone/szjj/srhJdc|") ? r : last;
		}
		// Log entries read "METHOD path|body". The requery must post hphminfo as digits, plate and
		// type joined by underscores.
		assertTrue(last, last.matches("POST /phone/szjj/srhJdc\\|.*hphminfo=\\d+_冀A12345_小型汽车(&.*)?"));

		near.findViewById(R.id.close).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除冀B6K890吗？", shadowOf(ask).getMessage().toString());
		// Confirming runs the delete. Idling lets its result reach the row before the visibility
		// check.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, near.getVisibility());
	}

	/** Starts the main screen and touches icon CELL of its grid, then starts the screen it opened. */
	static Activity open(Class<? extends Activity> screen, int cell) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The icon box reacts to touch events, so a DOWN and an UP at the same time and point are
		// dispatched instead of a click.
		View box = ((GridView) main.findViewById(R.id.main_icons)).getChildAt(cell).findViewById(R.id.iconbox);
		long t = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next activity that A starts, once the server's reply has come. */
	static Intent next(final Activity a) throws Exception {
		// The one-element array lets the anonymous Callable hand the intent out, since captured
		// locals must be final.
		final Intent[] got = new Intent[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent, so the one found is kept in got.
				got[0] = shadowOf(a).getNextStartedActivity();
				return got[0] != null;
			}
		});
		return got[0];
	}

	private static void fill(SrhJdcActivity form, String province, String city, String number, String hpzl, String sbdm) {
		select((Spinner) form.findViewById(R.id.province), province);
		select((Spinner) form.findViewById(R.id.city), city);
		((EditText) form.findViewById(R.id.hphm)).setText(number);
		select((Spinner) form.findViewById(R.id.hpzl), hpzl);
		((EditText) form.findViewById(R.id.sbdm)).setText(sbdm);
	}

	/**
	 * The loop does not stop at a match: the last matching item is selected, and an unknown value
	 * leaves the selection unchanged.
	 */
	private static void select(Spinner s, String value) {
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(value)) {
				s.setSelection(i);
			}
		}
	}

	private static SrhJdcShowActivity submit(SrhJdcActivity form) throws Exception {
		form.findViewById(R.id.jdc_submit).performClick();
		return show(form);
	}

	/**
	 * Shared by submit and by the saved-list requery, which starts the show screen without a
	 * submit.
	 */
	private static SrhJdcShowActivity show(SrhJdcActivity form) throws Exception {
		Intent intent = next(form);
		assertEquals(SrhJdcShowActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SrhJdcShowActivity.class, intent).setup().get();
	}

	/**
	 * Today plus DAYS in yyyy-MM-dd, from the device's clock. The tests compare against it so they
	 * do not depend on a fixed date.
	 */
	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
