/*
 * Runs the trip list screen end to end against the replacement server, from list loading through
 * trip sign-up to the consult call. Rows and replies arrive off the main thread, so every wait
 * goes through TestSupport.idleUntil and pumps the main looper. signUp and waitFor reach rows
 * through YaoYaoActivityTest.row. The phone put into prefs "data" before the screen opens is the
 * value the sign-up popup must show as pre-filled.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class KuaiLeChuFaActivityTest {

	/** Trips: the list and its next page; a trip shows price and text, signs up once with the checked phone (filled from prefs), a second sign-up gets the msg; the consult number is called. */
	@Test
	public void tripsListSignUpAndCall() throws Exception {
		final ReplacementServer server = TestSupport.server();
		TestSupport.loginAs("13");
		// commit() writes synchronously, so the phone is in place before the list or the trip
		// screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("phone", "13800000013").commit();
		Intent open = TestSupport.fromMenu("精彩互动", "快乐出发");
		KuaiLeChuFaActivity list = Robolectric.buildActivity(KuaiLeChuFaActivity.class, open).setup().get();
		assertEquals("快乐出发", text(list, R.id.label_top_title));
		final ViewGroup rows = (ViewGroup) list.findViewById(R.id.listbox);
		waitFor(rows, "嶂石岩红叶一日游");
		// The first page gives five rows and scrolling to the end adds one more, so the count goes
		// from 5 to 6 after page 2.
		assertEquals(5, rows.getChildCount());
		YaoYaoActivityTest.scrollToEnd(list);
		assertEquals("2026-07-01 | 张家口", text(waitFor(rows, "坝上草原两日游"), R.id.desc));
		assertEquals(6, rows.getChildCount());
		assertTrue(server.requests().contains("GET /phone/szjj_product/lists?typeid=188&page=2"));

		YaoYaoActivityTest.row(rows, "嶂石岩红叶一日游").performClick();
		Intent trip = shadowOf(list).getNextStartedActivity();
		assertEquals("kuailechufa", trip.getStringExtra("atype"));
		ContentTypeShowActivity first = TestSupport.loaded(trip);
		assertEquals("团购售价：99元/人", text(first, R.id.shoujia));
		assertEquals("含门票、午餐", text(first, R.id.desc));
		assertEquals("马上报名", text(first, R.id.btmbtn));
		// The first attempt types a number one digit short, so the format toast follows. The
		// returned text proves the popup was pre-filled from prefs.
		assertEquals("13800000013", signUp(first, "1380000001"));
		assertEquals("手机号格式输入错误", ShadowToast.getTextOfLatestToast());
		signUp(first, "13800000013");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已报名".equals(text(first, R.id.btmbtn));
			}
		});
		assertFalse(first.findViewById(R.id.btmbtn).isEnabled());
		assertEquals("报名成功，我们会尽快与您联系", ShadowToast.getTextOfLatestToast());

		// This is a fresh screen loaded from the same intent, so the duplicate message comes from
		// the server and not from the first screen's disabled button.
		signUp(TestSupport.loaded(trip), "13800000013");
		TestSupport.toastSaid("您已经报过名了，请勿重复报名");

		first.findViewById(R.id.tel).performClick();
		assertEquals("您确定要拨打电话：0311-00000020吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog button's handler is posted, so the looper must run before the call intent can
		// be read.
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0311-00000020", call.getDataString());
	}

	// Opens the sign-up popup, enters PHONE and confirms; the phone the popup showed first.
	private static String signUp(ContentTypeShowActivity a, String phone) {
		a.findViewById(R.id.btmbtn).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText edit = (EditText) popup.findViewById(R.id.edit_phone);
		String before = edit.getText().toString();
		edit.setText(phone);
		popup.findViewById(R.id.yes).performClick();
		return before;
	}

	private static View waitFor(final ViewGroup rows, final String text) throws Exception {
		// A one-element array lets the anonymous Callable hand the found row back, because it can
		// only capture final locals.
		final View[] row = new View[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper by 50 ms, so posted list updates get to run
				// between checks.
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				try {
					row[0] = YaoYaoActivityTest.row(rows, text);
					return true;
				} catch (AssertionError notYet) {
					return false;
				}
			}
		});
		return row[0];
	}
}
