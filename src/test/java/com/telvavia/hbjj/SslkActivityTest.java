/*
 * Drives the road-condition screen end to end under Robolectric against a ReplacementServer,
 * reaching it the way a user does: by tapping the first icon of MainActivity. Each test waits on
 * the main looper until the list's adapter holds the expected number of data rows, then reads
 * those rows by having the adapter draw them afresh. The gesture helpers pull and bottom fire the
 * touches and scroll callbacks that make the list fetch newer or older pages. The server's request
 * log then shows which query went out. The helpers are package-visible so SslkAddActivityTest can
 * reuse them on the same lists.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvavia.hbjj.base.MyListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SslkActivityTest {

	/**
	 * Set anew before every test; its request log only grows, so tests that check one action take
	 * a size snapshot before it.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	/** Today's roads of the default city with icon, type, text and time; a pull brings newer rows, the bottom older ones (after an empty cache no row is lost and minid stays); the next open shows the cache first. */
	@Test
	public void todaysRoadsRefreshPageAndCache() throws Exception {
		final SslkActivity a = open();
		final MyListView list = (MyListView) a.findViewById(R.id.sslkContentTag);
		// Reading rows before the first page arrives would see an empty or missing adapter, so
		// every test waits for the ten rows first.
		waitRows(list, 10);
		View first = row(list, 0);
		assertEquals("交通畅通", text(first, R.id.itemType));
		// Drawables can't be compared directly, so the Robolectric shadow reports which resource
		// the icon background was created from.
		assertEquals(R.drawable.icon_lk_tangtong, shadowOf(((ImageView) first.findViewById(R.id.itemImage)).getBackground()).getCreatedFromResId());
		assertEquals("石家庄", text(first, R.id.itemCity));
		// Only the form is checked: two digits, a dash, two digits, a space, then hours and
		// minutes.
		assertTrue(text(first, R.id.itemDate).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("[二环路全线畅通]", lines(first).toString());
		// A report with two lines becomes two TextViews in itemBox, one per line, which lines()
		// reads back in order.
		assertEquals("[北二环与建华大街交口发生事故, 请过往车辆减速慢行]", lines(row(list, 2)).toString());

		// The nanoTime suffix makes the text unique, so it can't match a row cached or added by
		// another test.
		String news = "北二环东路车流量密集" + System.nanoTime();
		int id = server.addRoad("130", news);
		pull(list);
		// One newer row is added on top and none are dropped: ten become eleven, and the old first
		// row moves to index 1.
		waitRows(list, 11);
		assertEquals("[" + news + "]", lines(row(list, 0)).toString());
		assertEquals("[二环路全线畅通]", lines(row(list, 1)).toString());
		// Only the requests made after this point are searched, so a matching request from the
		// first load can't satisfy the check.
		int from = server.requests().size();
		bottom(list);
		waitRows(list, 13);
		assertTrue(server.requests().subList(from, server.requests().size()).contains("GET /phone/szjj/sslk?city=130&sslklid=5"));
		assertEquals("[中山路与体育大街交口车流量密集，请绕行]", lines(row(list, 12)).toString());

		SslkActivity again = open();
		MyListView cached = (MyListView) again.findViewById(R.id.sslkContentTag);
		// Asserted without waiting, so these eight rows come from the cache while the network
		// reply is still pending; the newest report is still on top.
		assertEquals(8, rows(cached));
		assertEquals("[" + news + "]", lines(row(cached, 0)).toString());
		// On reopening, the refresh asks for rows newer than the id addRoad returned, using
		// sslkid, whereas the older-page request above uses sslklid.
		assertTrue(server.requests().contains("GET /phone/szjj/sslk?city=130&sslkid=" + id));
	}

	/** A city from the popup shows its roads and stays in prefs data/cityid; the 高速 tab shows 3364, and the next open starts on it. */
	@Test
	public void cityPopupAndHighwayTab() throws Exception {
		SslkActivity a = open();
		waitRows((MyListView) a.findViewById(R.id.sslkContentTag), 10);
		// The city is picked by list position, so this test depends on the popup's city order.
		chooseCity(a, 10);
		// The chosen city is saved under cityid in the shared prefs file data before its rows
		// load.
		assertEquals("140", RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getString("cityid", null));
		assertEquals("衡水", text(a.getWindow().getDecorView(), R.id.sqlk));
		MyListView list = (MyListView) a.findViewById(R.id.sslkContentTag);
		waitRows(list, 2);
		assertEquals("[衡水前进街车辆缓慢]", lines(row(list, 0)).toString());
		assertEquals("缓慢通行", text(row(list, 0), R.id.itemType));
		assertEquals("衡水", text(row(list, 0), R.id.itemCity));

		// The highway tab writes its id into the same cityid key, so it behaves as one more city
		// selection.
		a.findViewById(R.id.selGs).performClick();
		assertEquals("3364", RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).getString("cityid", null));
		list = (MyListView) a.findViewById(R.id.sslkContentTag);
		waitRows(list, 5);
		assertEquals("[荣乌高速沧州段施工，限速60]", lines(row(list, 0)).toString());
		assertEquals("工地施工", text(row(list, 0), R.id.itemType));
		assertEquals("高速", text(row(list, 0), R.id.itemCity));
		// A fresh open, read without waiting, already shows the highway rows, so the saved id
		// decides both the start tab and the cached rows.
		MyListView next = (MyListView) open().findViewById(R.id.sslkContentTag);
		assertEquals("[荣乌高速沧州段施工，限速60]", lines(row(next, 0)).toString());
		assertEquals("高速", text(row(next, 0), R.id.itemCity));
	}

	/** A keyword search toasts the count and shows the rows found; none found toasts 0. */
	@Test
	public void searchByKeyword() throws Exception {
		final SslkActivity a = open();
		waitRows((MyListView) a.findViewById(R.id.sslkContentTag), 10);
		// The key is padded with spaces, yet three rows are still found.
		search(a, " 中山路 ");
		MyListView list = (MyListView) a.findViewById(R.id.sslkContentTag);
		waitRows(list, 3);
		assertEquals("搜索到3条记录", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			assertTrue(lines(row(list, i)).get(0).contains("中山路"));
		}
		search(a, "不存在的路");
		TestSupport.toastSaid("搜索到0条记录");
		// The same list object is checked: an empty result clears the old rows instead of keeping
		// them.
		assertEquals(0, rows(list));
	}

	/** A tap on a road line copies that line with the suffix "[河北交警手机客户端]". */
	@Test
	public void tapCopiesLine() throws Exception {
		SslkActivity a = open();
		MyListView list = (MyListView) a.findViewById(R.id.sslkContentTag);
		waitRows(list, 10);
		ViewGroup box = (ViewGroup) row(list, 2).findViewById(R.id.itemBox);
		// Child 1 of itemBox is the second line of row 2's two-line report.
		TextView line = (TextView) box.getChildAt(1);
		line.performClick();
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the tapped line is copied, not the whole report, and the suffix is appended after
		// it.
		assertEquals("请过往车辆减速慢行[河北交警手机客户端]", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
	}

	/** 车友互动 shows topics with name, face, time, place and pictures; the bottom brings the older page with no topic twice, and the last page ends paging (a pull: SslkAddActivityTest). */
	@Test
	public void interactTopicsPageWithoutRepeats() throws Exception {
		final SslkActivity a = open();
		a.findViewById(R.id.label_interact).performClick();
		final MyListView list = (MyListView) a.findViewById(R.id.interactlist);
		// The first topic page holds fifteen rows, and the loading view is gone once they arrive.
		waitRows(list, 15);
		assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
		// The topic is found by title, not by position; find fails with the title as its message
		// if it is absent.
		int at = find(list, "#实时路况#裕华路公交专用道有车违停");
		final View topic = row(list, at);
		// The expected nickname comes from the server's member record rather than a literal.
		JSONObject m = server.member("10");
		assertEquals(m.getString("nickname"), text(topic, R.id.nickname));
		assertEquals("石家庄市裕华区裕华东路", text(topic, R.id.address));
		assertTrue(text(topic, R.id.time1).matches("\\d\\d:\\d\\d:\\d\\d"));
		GridView images = (GridView) topic.findViewById(R.id.images);
		assertEquals(2, images.getAdapter().getCount());
		// Picture entries are maps whose url is BASE plus the uploadfile/interact path.
		assertEquals(ReplacementServer.BASE + "uploadfile/interact/road3.png", ((Map<?, ?>) images.getAdapter().getItem(0)).get("url"));
		// The face image loads later, so this waits until the drawable is no longer the
		// sys_userface default resource.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ImageView face = (ImageView) topic.findViewById(R.id.userface);
				return shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.sys_userface;
			}
		});

		bottom(list);
		// The footer is removed only when paging ends, so a footer count of zero means the last
		// page has loaded.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		List<String> titles = titles(list);
		// A set of the titles is as large as the list only if no topic appears twice.
		assertEquals(titles.size(), new HashSet<String>(titles).size());
		assertEquals("#实时路况#中山路早高峰车多，大家注意安全", titles.get(titles.size() - 1));
	}

	/**
	 * Builds MainActivity, then sends a raw down/up touch pair to the first grid icon's iconbox.
	 * It checks that the started intent targets SslkActivity and builds that screen from the same
	 * intent, so it gets whatever extras MainActivity put in it.
	 */
	static SslkActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View icon = ((GridView) main.findViewById(R.id.main_icons)).getChildAt(0).findViewById(R.id.iconbox);
		long t = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SslkActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SslkActivity.class, next).setup().get();
	}

	/**
	 * Opens the city popup, clicks the item at position with the same number as its id and a null
	 * view, then requires the popup to close after the choice.
	 */
	private static void chooseCity(SslkActivity a, int position) throws Exception {
		a.findViewById(R.id.selCity).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView cities = (ListView) popup.getContentView().findViewById(R.id.lvGroup);
		cities.performItemClick(null, position, position);
		assertFalse(popup.isShowing());
	}

	private static void search(SslkActivity a, String key) {
		((EditText) a.findViewById(R.id.b_text)).setText(key);
		a.findViewById(R.id.b_srh).performClick();
	}

	/** Pulls the list down past its header in small steps and lets go, as a finger does. */
	static void pull(ListView list) {
		// Twenty moves of 45 px, 10 ms apart, take the finger from y=10 to y=910, 900 px down over
		// 200 ms; the finger lifts at 910 at 300 ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10, 10 + 45 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 910, 0));
	}

	/** Scrolls the list to its end and reports the scroll as settled there, as the list does after a fling. */
	static void bottom(ListView list) throws Exception {
		// Idles first so pending rows and layout settle. It then scrolls half a list height per
		// step, at most 100 steps, until the last adapter entry (the footer, if there is one) is
		// visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// The registered scroll listener is then told the scroll went idle at that end.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static int rows(ListView list) {
		// The adapter count includes header and footer views. For example, 12 entries with one
		// header and one footer give 10 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void waitRows(final ListView list, final int n) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the list is set up. The wait matches exactly n, so a
				// count that overshoots never satisfies it.
				return list.getAdapter() != null && rows(list) == n;
			}
		});
	}

	/** Row I of the list as its adapter draws it. */
	static View row(ListView list, int i) {
		// Passing null as the convertView makes the adapter build a new view, independent of what
		// is on screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Every child of itemBox is cast to TextView, one per report line.
	 */
	private static List<String> lines(View row) {
		ViewGroup box = (ViewGroup) row.findViewById(R.id.itemBox);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < box.getChildCount(); i++) {
			out.add(((TextView) box.getChildAt(i)).getText().toString());
		}
		return out;
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			// Each data row is drawn anew through row() to read its title.
			out.add(text(row(list, i), R.id.title));
		}
		return out;
	}

	static int find(ListView list, String title) {
		int at = titles(list).indexOf(title);
		// The title doubles as the failure message, so a missing topic names itself.
		assertTrue(title, at >= 0);
		return at;
	}
}
