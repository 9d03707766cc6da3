/*
 * Opens TelPhoneActivity for each phone category, using a "menu" title and a server "typeid". It
 * waits until the rows fetched in the background are shown, then compares each row's title, hours
 * and description, joined with single spaces, to the expected line. A final pass reopens one
 * category, taps its first row, picks the number in the dial dialog, and checks the ACTION_CALL
 * intent that follows.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TelPhoneActivityTest {

	/** Phone lists: 现场报警, 报险电话, 道路救援, 法律咨询 show their numbers (server order reversed, "电话：" when no text); a tap offers the number to dial. */
	@Test
	public void phoneListsShowNumbersAndDial() throws Exception {
		TestSupport.server();
		// Each entry holds the menu title, then the typeid, then one expected line per row. That
		// is why n is the entry's length minus 2.
		String[][] lists = {
				{"现场报警", "173", "交通事故报警 24小时 发生交通事故请拨打", "报警电话 24小时 电话：110"},
				{"报险电话", "170", "太平洋保险 24小时 电话：95500", "中国平安保险 24小时 电话：95511", "中国人民财产保险 24小时 电话：95518"},
				{"道路救援", "171", "道路救援服务 08:00-20:00 电话：0311-8000000", "高速公路救援 24小时 高速公路车辆故障救援"},
				{"法律咨询", "172", "法律援助热线 工作日 09:00-17:00 交通事故法律援助"}};
		for (int l = 0; l < lists.length; l++) {
			Intent open = new Intent().putExtra("menu", lists[l][0]).putExtra("typeid", lists[l][1]);
			TelPhoneActivity phones = Robolectric.buildActivity(TelPhoneActivity.class, open).setup().get();
			assertEquals(lists[l][0], text(phones.getWindow().getDecorView(), R.id.label_top_title));
			final LinearLayout rows = (LinearLayout) phones.findViewById(R.id.categoryLists);
			final int n = lists[l].length - 2;
			// Rows arrive from a background request, so the test waits on the row count rather
			// than asserting right after setup.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return rows.getChildCount() == n;
				}
			});
			for (int i = 0; i < n; i++) {
				View row = rows.getChildAt(i);
				assertEquals(lists[l][i + 2], text(row, R.id.phoneTitle) + " " + text(row, R.id.phoneHour) + " " + text(row, R.id.phoneDesc));
			}
		}
		// 道路救援 again: its first number is dialled
		TelPhoneActivity phones = Robolectric.buildActivity(TelPhoneActivity.class,
				new Intent().putExtra("menu", "道路救援").putExtra("typeid", "171")).setup().get();
		final LinearLayout rows = (LinearLayout) phones.findViewById(R.id.categoryLists);
		// 道路救援 has two expected rows, so both must be shown before the first one is tapped.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 2;
			}
		});
		rows.getChildAt(0).findViewById(R.id.cbox).performClick();
		AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0311-8000000", shadowOf(dial).getItems()[0].toString());
		shadowOf(dial).clickOnItem(0);
		Intent call = shadowOf(phones).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:03118000000", call.getDataString());
	}
}
