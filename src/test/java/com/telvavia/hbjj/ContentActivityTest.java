/*
 * Runs ContentActivity against the test server and checks the cached news list, MyListView's pull
 * and footer paging, the city popup and item taps. rows waits for a count of data rows and reads
 * them, and bottom forces the list to its last row. Requests are checked in the server log, where
 * LIST is the base list query.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvavia.hbjj.sqllite.ContentSqlite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

	/**
	 * Tests append cid when asking above the top row and lid when asking below the bottom one.
	 */
	private static final String LIST = "GET /phone/szjj/content?catid=&siteid=1&city=&posid=27";

	/**
	 * News list (交管新闻): rows with title, summary and time are cached and shown on the next open before the newer
	 * rows; a pull asks for rows above the top one; the bottom pages older rows with no row twice, also after a
	 * refresh (ContentActivity's lid); a tap opens the article.
	 */
	@Test
	public void newsListCachesRefreshesAndPages() throws Exception {
		ReplacementServer server = TestSupport.server();
		Intent news = new Intent().putExtra("posid", "27").putExtra("siteid", "1").putExtra("menu", "交管新闻");
		ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, news).setup();
		List<String> first = rows(c.get(), 10);
		assertEquals("新版机动车登记规定实施|\t\t新版机动车登记规定正式施行，推出多项便民措施。|2024-05-14 09:23:00", first.get(0));
		c.pause().stop().destroy();
		// The four newest were not yet published at that visit.
		ContentSqlite db = new ContentSqlite(RuntimeEnvironment.getApplication());
		// Leaves only rows with a listorder up to 10 in the cache.
		db.delete("listorder>?", new String[] {"10"});

		int from = server.requests().size();
		ContentActivity list = Robolectric.buildActivity(ContentActivity.class, news).setup().get();
		assertEquals(first, rows(list, 10));
		// Only requests from the reopen are searched: it must ask above listorder 10 and still end
		// with the first visit's ten rows.
		assertTrue(server.requests().subList(from, server.requests().size()).contains(LIST + "&cid=10"));
		// The cache again holds ten rows for this position and site.
		assertEquals(10, db.getAllContent("posid=? AND siteid=?", new String[] {"27", "1"}, "listorder DESC", "0,20").size());

		final ListView view = (ListView) list.findViewById(R.id.contentLists);
		long t = SystemClock.uptimeMillis();
		// From y 5 to 600, MyListView halves 595 to 297 px, which must reach the header's height
		// for RELEASE; UP then starts the refresh.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
		final TextView tips = (TextView) view.findViewById(R.id.head_tipsTextView);
		assertEquals("正在刷新...", tips.getText().toString());
		// Only onRefreshComplete moves the header from refreshing back to this tip, so this waits
		// for the reply.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tips.getText().toString().equals("下拉刷新");
			}
		});
		// The pull asks above the top row, which is now listorder 14.
		assertEquals(LIST + "&cid=14", server.requests().get(server.requests().size() - 1));

		bottom(view);
		List<String> all = rows(list, 14);
		// Paging asks below the oldest shown row, 5, and adds four older ones.
		assertEquals(LIST + "&lid=5", server.requests().get(server.requests().size() - 1));
		// Fourteen distinct rows mean neither the refresh nor the page repeated a row.
		assertEquals(14, new HashSet<String>(all).size());
		assertEquals(first, all.subList(0, 10));
		// A second bottom finds nothing older, and the test waits for the footer to be removed.
		bottom(view);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getFooterViewsCount() == 0;
			}
		});

		// Position 1 is the first data row, after MyListView's header at 0, and it opens article
		// 14.
		view.performItemClick(null, 1, 1);
		assertEquals("ContentShowActivity catid=27 id=14 siteid=1",
				ContentCategoryActivityTest.describe(shadowOf(list).getNextStartedActivity()));
	}

	/** 出行参考's city: choosing a city reopens the list for that city with only its articles. */
	@Test
	public void cityChoiceReopensListForThatCity() throws Exception {
		TestSupport.server();
		Intent cx = new Intent().putExtra("catid", "65").putExtra("siteid", "1").putExtra("menu", "出行参考");
		ContentActivity all = Robolectric.buildActivity(ContentActivity.class, cx).setup().get();
		rows(all, 6);
		all.findViewById(R.id.sCity).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView cities = (ListView) popup.getContentView().findViewById(R.id.lvGroup);
		// 11 cities are listed; picking the first finishes this screen and starts a new one with
		// cityid 130.
		assertEquals(11, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertTrue(all.isFinishing());
		Intent next = shadowOf(all).getNextStartedActivity();
		assertEquals("ContentActivity catid=65 cityid=130 menu=出行参考 siteid=1", ContentCategoryActivityTest.describe(next));

		ContentActivity city = Robolectric.buildActivity(ContentActivity.class, next).setup().get();
		assertEquals("石家庄", ((TextView) city.findViewById(R.id.sCity)).getText().toString());
		// The new screen names the city and shows three articles, each titled with the city name
		// first.
		List<String> shown = rows(city, 3);
		for (int i = 0; i < shown.size(); i++) {
			assertTrue(shown.get(i), shown.get(i).startsWith("石家庄："));
		}
	}

	/** With the server away a pull and a page fail; the header resets, and once it is back the bottom pages again. */
	@Test
	public void failedPullAndPageCanRunAgain() throws Exception {
		Intent news = new Intent().putExtra("posid", "27").putExtra("siteid", "1").putExtra("menu", "交管新闻");
		TestSupport.server();
		ContentActivity list = Robolectric.buildActivity(ContentActivity.class, news).setup().get();
		rows(list, 10);
		TestSupport.server().stop();
		final ListView view = (ListView) list.findViewById(R.id.contentLists);
		// With the server stopped, both the page request here and the pull below fail.
		bottom(view);
		SslkActivityTest.pull(view);
		final TextView tips = (TextView) view.findViewById(R.id.head_tipsTextView);
		assertEquals("正在刷新...", tips.getText().toString());
		// Waits at least a second besides the header reset, giving both failed requests time to
		// end.
		final long settled = System.nanoTime() + 1000000000L;
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.nanoTime() > settled && tips.getText().toString().equals("下拉刷新");
			}
		});
		ReplacementServer server = TestSupport.server();
		// With the server back, the bottom pages again with the same lid=5 query, so the failure
		// left nothing stuck.
		bottom(view);
		rows(list, 14);
		assertEquals(LIST + "&lid=5", server.requests().get(server.requests().size() - 1));
	}

	/** Waits until the list shows N rows and returns them as "title|desc|time". */
	private static List<String> rows(ContentActivity a, final int n) throws Exception {
		final ListView view = (ListView) a.findViewById(R.id.contentLists);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Counts data rows only, taking the header and footer out of the adapter count.
				return view.getAdapter() != null
						&& view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount() == n;
			}
		});
		ListAdapter adapter = view.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = view.getHeaderViewsCount(); i < view.getHeaderViewsCount() + n; i++) {
			View row = adapter.getView(i, null, view);
			out.add(text(row, R.id.itemTitle) + "|" + text(row, R.id.itemDesc) + "|" + text(row, R.id.itemDate));
		}
		return out;
	}

	/** Lays the whole list out, so its last row shows, and stops scrolling there. */
	private static void bottom(ListView view) {
		// A 20000 px tall layout fits every row, so the footer row becomes the last visible one.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 20000);
		// Calls the screen's scroll listener directly with SCROLL_STATE_IDLE, as a stopped scroll
		// would.
		shadowOf(view).getOnScrollListener().onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
