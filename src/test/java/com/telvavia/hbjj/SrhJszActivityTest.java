/*
 * Tests SrhJszActivity. It is opened as cell 2 of the main grid and submitted with either number.
 * The result is shown on SrhJszShowActivity, built from the intent that SrhJdcActivityTest.next
 * waits for. The form stores both numbers in prefs "data_srhJsz", the unused one empty, and
 * refills them on the next visit. A wrong number still opens the show screen, which shows an error
 * dialog and finishes once it is confirmed.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SrhJszActivityTest {

	@Before
	public void setUp() {
		// Every test starts with the TestSupport server in place.
		TestSupport.server();
	}

	/** A licence by 身份证号, then by 档案编号, each kept in data_srhJsz for the next visit; a wrong number shows the error. */
	@Test
	public void licenceByEitherNumber() throws Exception {
		SrhJszActivity form = (SrhJszActivity) SrhJdcActivityTest.open(SrhJszActivity.class, 2);
		((EditText) form.findViewById(R.id.sfzh)).setText("13020319900512002x");
		SrhJszShowActivity show = submit(form);
		assertEquals("2012-09-03 A2 2027-09-03 正常 2028-09-03 0", values(show));
		// JFZQ's years depend on today, so only its shape is checked: from 09-03 to 09-02 of
		// another year.
		assertTrue(text(show, R.id.JFZQ).matches("\\d{4}-09-03至\\d{4}-09-02"));
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data_srhJsz", 0);
		// Both values are joined with "|" so one assertion checks them, and dabh is stored empty
		// when only sfzh was given.
		assertEquals("13020319900512002x|", data.getString("sfzh", null) + "|" + data.getString("dabh", null));

		form = Robolectric.buildActivity(SrhJszActivity.class).setup().get();
		EditText sfzh = (EditText) form.findViewById(R.id.sfzh);
		assertEquals("13020319900512002x", sfzh.getText().toString());
		// The refilled sfzh is cleared so the query goes by dabh alone; afterwards sfzh is stored
		// empty.
		sfzh.setText("");
		((EditText) form.findViewById(R.id.dabh)).setText("130100123456");
		assertEquals("2005-06-18 C1 2031-06-18 正常 2031-06-18 3", values(submit(form)));
		assertEquals("|130100123456", data.getString("sfzh", null) + "|" + data.getString("dabh", null));

		((EditText) form.findViewById(R.id.dabh)).setText("130100000000");
		SrhJszShowActivity wrong = submit(form);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("身份证号或档案编号有误", shadowOf(error).getMessage().toString());
		// Confirming the dialog and idling the looper lets the show screen finish.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wrong.isFinishing());
	}

	private static SrhJszShowActivity submit(SrhJszActivity form) throws Exception {
		form.findViewById(R.id.jsz_submit).performClick();
		Intent intent = SrhJdcActivityTest.next(form);
		assertEquals(SrhJszShowActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SrhJszShowActivity.class, intent).setup().get();
	}

	private static String values(SrhJszShowActivity show) {
		// The six fields are joined in this order with single spaces, matching the expected
		// strings above.
		int[] ids = {R.id.LZRQ, R.id.ZJCX, R.id.TJRQ, R.id.ZJZT, R.id.HZRQ, R.id.LJJF};
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			b.append(i > 0 ? " " : "").append(text(show, ids[i]));
		}
		return b.toString();
	}
}
