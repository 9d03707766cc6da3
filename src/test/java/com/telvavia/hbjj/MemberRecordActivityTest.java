/*
 * Robolectric tests of the redemption records screen. The screen is reached from MainActivity's
 * menu or built directly, and MemberPointActivityTest's rowsShown and dragToBottom are borrowed to
 * wait for pages and to trigger the next one. Member 10's records fill two pages, ten rows and
 * then two, and a third drag only toasts. Member 11 has none, so the data_null placeholder shows
 * and the list gets no adapter.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class MemberRecordActivityTest {

	@Before
	public void setUp() {
		// Runs before each test so the screens' requests meet whatever TestSupport.server() has
		// prepared.
		TestSupport.server();
	}

	/** My records from the sliding menu: the newest redemption records, the next page at the bottom, "已经到底了" past the last. */
	@Test
	public void recordsPageOn() throws Exception {
		TestSupport.loginAs("10");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.label_record).performClick();
		MemberRecordActivity a = Robolectric.buildActivity(MemberRecordActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) a.findViewById(R.id.recordlist);
		MemberPointActivityTest.rowsShown(list, 10);
		// The placeholder stays hidden when rows have arrived.
		assertEquals(View.GONE, a.findViewById(R.id.data_null).getVisibility());
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("钥匙扣", ((TextView) first.findViewById(R.id.itemTitle)).getText().toString());
		assertEquals("已兑换", ((TextView) first.findViewById(R.id.itemType)).getText().toString());

		MemberPointActivityTest.dragToBottom((ScrollView) a.findViewById(R.id.scrollv));
		// The second page holds two records, taking the count from 10 to 12.
		MemberPointActivityTest.rowsShown(list, 12);
		MemberPointActivityTest.dragToBottom((ScrollView) a.findViewById(R.id.scrollv));
		TestSupport.toastSaid("已经到底了");
		assertEquals(0, list.getFooterViewsCount());
	}

	/** My records: a member with none sees the empty placeholder. */
	@Test
	public void noRecordsShowsPlaceholder() throws Exception {
		TestSupport.loginAs("11");
		final MemberRecordActivity a = Robolectric.buildActivity(MemberRecordActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.data_null).getVisibility() == View.VISIBLE;
			}
		});
		// With nothing to show, the adapter is never set, so getAdapter() stays null rather than
		// holding an empty list.
		assertEquals(null, ((ListView) a.findViewById(R.id.recordlist)).getAdapter());
	}
}
