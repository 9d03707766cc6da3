/*
 * Robolectric tests of the points screen. Each test reaches MemberPointActivity either through
 * MainActivity's menu or directly, waits for its list to fill, and compares the balance and rows
 * with the member records that TestSupport.server() exposes. rowsShown polls until the adapter
 * holds a given count of data rows. dragToBottom lays the scroll view out and replays a move and a
 * release at its end, which asks the screen for its next page. The logged-out and bad-key cases
 * end in the login dialog. toLogin checks that the dialog's button opens MemberActivity and
 * finishes the screen. rowsShown and dragToBottom are package-visible so MemberRecordActivityTest
 * can reuse them.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberPointActivityTest {

	@Before
	public void setUp() {
		// Runs before every test and ahead of any activity build, so whatever TestSupport.server()
		// prepares is in place before a screen starts loading.
		TestSupport.server();
	}

	/** My points from the sliding menu: balance and newest history, the next page at the bottom, "已经到底了" past the last; 积分商城 opens the shop. */
	@Test
	public void pointsPageOnAndOpenShop() throws Exception {
		TestSupport.loginAs("10");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.label_point).performClick();
		// The screen is built from the Intent that MainActivity started on the menu click, so it
		// receives exactly the extras the menu passes.
		final MemberPointActivity a = Robolectric.buildActivity(MemberPointActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.pointlist);
		// Waits for the first page of ten rows before anything on the screen is read.
		rowsShown(list, 10);
		String balance = ((TextView) a.findViewById(R.id.mypoint)).getText().toString();
		assertEquals("当前积分" + TestSupport.server().member("10").getInt("point") + "分", balance);
		// The adapter's index counts header views too, which is why rowsShown subtracts them; the
		// newest record is checked at index 1.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("兑换 加油卡50元", ((TextView) first.findViewById(R.id.itemTitle)).getText().toString());
		assertEquals("-300积分", ((TextView) first.findViewById(R.id.itemPoint)).getText().toString());

		dragToBottom((ScrollView) a.findViewById(R.id.scrollv));
		// The first drag loads the second page, which adds four rows and takes the count from 10
		// to 14. The next drag is past the last record and only toasts.
		rowsShown(list, 14);
		dragToBottom((ScrollView) a.findViewById(R.id.scrollv));
		TestSupport.toastSaid("已经到底了");
		// Once the records have run out, the footer count must drop to 0.
		assertEquals(0, list.getFooterViewsCount());

		a.findViewById(R.id.pointshop).performClick();
		assertEquals(MemberShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The shop opens in place of the points screen, so both the start and the finish are
		// required.
		assertTrue(a.isFinishing());
	}

	/** My points logged out: the login dialog, whose button opens MemberActivity. */
	@Test
	public void loggedOutShowsLoginDialog() throws Exception {
		// Clearing the member prefs leaves no stored login, which is the state that brings up the
		// dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit().clear().commit();
		MemberPointActivity a = Robolectric.buildActivity(MemberPointActivity.class).setup().get();
		// The dialog comes up during setup, so the latest dialog already belongs to this screen.
		toLogin(a, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The server's member check as the screens meet it: a stale session key, or a sign that does not match the key, gives the login dialog. */
	@Test
	public void staleKeyOrWrongSignGivesLoginDialog() throws Exception {
		TestSupport.loginAs("11");
		String key = TestSupport.server().member("11").getString("SecretKey");
		// Two bad keys are sent: one the server never issued, and the member's real key with "&x"
		// appended.
		String[] sent = {"StaleSessionKey", key + "&x"};
		for (int i = 0; i < sent.length; i++) {
			// The second key reaches the server as the member's own key, but its sign covers "&x" too.
			RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit().putString("SecretKey", sent[i]).commit();
			// The previous round's dialog is remembered so that the wait below accepts only a new
			// one.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			Robolectric.buildActivity(MemberPointActivity.class).setup();
			// The dialog appears only after the server's answer is handled, so the check waits for
			// it instead of reading at once.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
					return shown != before && "您未登录，请先设置用户".equals(String.valueOf(shadowOf(shown).getMessage()));
				}
			});
		}
	}

	/**
	 * Checks the dialog's message and taps its positive button. It then drains the main looper so
	 * the click's posted work runs, and expects MemberActivity to be started and this screen to be
	 * finishing.
	 */
	private static void toLogin(Activity a, AlertDialog dialog) {
		assertEquals("您未登录，请先设置用户", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Counts data rows only: the adapter count minus headers and footers, so a loading footer
	 * never counts. A null adapter keeps the wait going. It returns once the count equals rows
	 * exactly, for example 10 for the first page.
	 */
	static void rowsShown(final ListView list, final int rows) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
						- list.getFooterViewsCount() == rows;
			}
		});
	}

	// Lays the screen out, scrolls to the end and releases a drag there, as the scroll view's listener expects.
	static void dragToBottom(ScrollView scroll) {
		// The content child's measured height minus the viewport height gives the bottom offset.
		// For example, content 1000 high in a 400 viewport scrolls to 600.
		View content = scroll.getChildAt(0);
		// A fixed 480 by 400 size makes the end offset computed below deterministic.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 400);
		scroll.scrollTo(0, content.getMeasuredHeight() - scroll.getHeight());
		long t = SystemClock.uptimeMillis();
		// A move and then an up at the end offset form one gesture on the time base t. The screen
		// reacts to the release.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
