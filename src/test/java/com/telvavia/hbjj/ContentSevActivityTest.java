/*
 * Checks the airport-bus query: the bus types that 机场巴士查询 lists, the intent a type opens, and the
 * ContentSevActivity screen that shows that type's lines or a notice when it has none. The types
 * are read through the adapter's getView rather than the visible children. shown builds the screen
 * from the captured intent, checks that its title equals the menu extra, and idles until the cbox
 * container holds the expected number of children.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentSevActivityTest {

	/** Airport bus: 机场巴士查询 lists the types (server order reversed); a tap opens ContentSevActivity with the lines and their texts; a type without lines shows "很抱歉，没有找到任何信息". */
	@Test
	public void airportBusTypesAndLines() throws Exception {
		TestSupport.server();
		ContentCategoryActivity menu = Robolectric.buildActivity(ContentCategoryActivity.class,
				new Intent().putExtra("menu", "机场巴士查询")).setup().get();
		// This menu puts a ListView under the same categoryLists id that holds a LinearLayout for
		// 图解责任.
		final ListView types = (ListView) menu.findViewById(R.id.categoryLists);
		// The adapter is set only once the types arrive, so its presence marks the load.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return types.getAdapter() != null;
			}
		});
		String[] names = {"衡水—正定机场", "保定—正定机场", "石家庄市区—正定机场"};
		assertEquals(names.length, types.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			// getView with a null convertView inflates each row afresh, so rows off screen are
			// checked too.
			TextView row = (TextView) types.getAdapter().getView(i, null, types).findViewById(R.id.itemTitle);
			assertEquals(names[i], row.getText().toString());
		}

		// Position 2 is 石家庄市区—正定机场; its intent must carry typeid=1 and the service URL.
		types.performItemClick(null, 2, 2);
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals("ContentSevActivity menu=石家庄市区—正定机场 sUrl=http://www.traffic-portal.example/phone/szjj_service/jcbs typeid=1",
				ContentCategoryActivityTest.describe(open));
		LinearLayout lines = shown(open, 2);
		assertEquals("1号线：火车站—正定机场", ((TextView) lines.getChildAt(0).findViewById(R.id.type)).getText().toString());
		// The content keeps the CRLF pairs it was sent with, between the times and the fare.
		assertEquals("首班06:00末班20:00\r\n\r\n票价20元，约60分钟一班",
				((TextView) lines.getChildAt(0).findViewById(R.id.content)).getText().toString());
		assertEquals("2号线：长途汽车站—正定机场", ((TextView) lines.getChildAt(1).findViewById(R.id.type)).getText().toString());

		// Position 0, 衡水—正定机场, has no lines, so the box holds one TextView with the notice.
		types.performItemClick(null, 0, 0);
		LinearLayout none = shown(shadowOf(menu).getNextStartedActivity(), 1);
		assertEquals("很抱歉，没有找到任何信息", ((TextView) none.getChildAt(0)).getText().toString());
	}

	/**
	 * n is the expected child count of cbox: the number of lines, or 1 for the notice.
	 */
	private static LinearLayout shown(Intent open, final int n) throws Exception {
		ContentSevActivity sev = Robolectric.buildActivity(ContentSevActivity.class, open).setup().get();
		assertEquals(open.getStringExtra("menu"), ((TextView) sev.findViewById(R.id.label_top_title)).getText().toString());
		final LinearLayout box = (LinearLayout) sev.findViewById(R.id.cbox);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return box.getChildCount() == n;
			}
		});
		return box;
	}
}
