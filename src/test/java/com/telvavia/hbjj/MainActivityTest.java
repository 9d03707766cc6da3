/*
 * Covers the main screen's behaviour against the replacement server: the slide banner and its
 * cache, the icon grid, the sliding member menu, the launch log, the update dot and the quit
 * dialog. Each test starts MainActivity through start(), which records the controller so tearDown
 * can destroy whatever is still running. Server traffic is checked through server.requests(): a
 * test notes the list size before acting, and sent() filters only the newer entries by prefix.
 * Shared preferences ("json", "version", "member", "sysconfig") are read straight from the
 * application to see what the activity stored.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavia.hbjj.base.L;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ReplacementServer server;
	/**
	 * Holds every controller start() created, so activities left alive by a test are torn down
	 * after it.
	 */
	private List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@After
	public void tearDown() {
		for (ActivityController<MainActivity> c : started) {
			// Skips activities a test already destroyed, such as the first banner screen; running
			// the lifecycle again on those would be invalid.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	/** Banner: getSlide fills five slides (pictures in sgallery, titles, dot), the reply is cached and shown on the next start, a tap opens the slide's url. */
	@Test
	public void bannerFillsCachesAndOpensSlide() throws Exception {
		final MainActivity first = start();
		final File folder = new File(Environment.getExternalStorageDirectory(), "com.telvavia.hbjj/sgallery");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for the five slide pictures on disk and for the load label's finished
				// text, so the cache in prefs "json" is written before it is read.
				return folder.list() != null && folder.list().length == 5
						&& text(first, R.id.hdpLoadText).equals("更新结束");
			}
		});
		JSONArray xx = new JSONObject(prefs("json").getString("sgallery", null)).getJSONArray("xx");
		assertEquals(5, xx.length());
		// hdpdot shows a 1-based position, so "3" means xx index 2.
		int shown = Integer.parseInt(text(first, R.id.hdpdot)) - 1;
		assertEquals(xx.getJSONObject(shown).getString("title"), text(first, R.id.hdp_title));
		started.get(0).pause().stop().destroy();

		// The request count taken here lets sent() look only at traffic from the second start.
		int from = server.requests().size();
		final MainActivity second = start();
		// Before any reply, the second start already shows the first cached slide at position 1.
		assertEquals("1", text(second, R.id.hdpdot));
		assertEquals(xx.getJSONObject(0).getString("title"), text(second, R.id.hdp_title));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(second, R.id.hdpLoadText).equals("更新结束");
			}
		});
		// The second getSlide posts the cached slide ids, so the server can tell what the client
		// already holds.
		assertTrue(sent(from, "POST /phone/szjj/getSlide").contains("POST /phone/szjj/getSlide|ids=6,5,4,3,2"));
		assertEquals(xx.getJSONObject(0).getString("title"), text(second, R.id.hdp_title));

		View pager = second.findViewById(R.id.pager);
		shown = Integer.parseInt(text(second, R.id.hdpdot)) - 1;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same centre point, 50 ms apart, counts as a tap rather than a
		// swipe, so the pager opens the shown slide.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() / 2, pager.getHeight() / 2, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pager.getWidth() / 2, pager.getHeight() / 2, 0));
		// The click is delivered through the looper, so it must idle before the started intent
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(second).getNextStartedActivity();
		assertEquals(ContentShowActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(xx.getJSONObject(shown).getString("url"), open.getStringExtra("url"));
	}

	/** Icon grid: each of the 13 cells, touched as the grid listens, opens its screen, the hotline dialog or a toast; badges go once tapped. */
	@Test
	public void iconGridCellsDoTheirJobs() throws Exception {
		MainActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.main_icons);
		assertEquals(13, grid.getChildCount());
		String[] expected = {".SslkActivity", ".SrhJdcActivity", ".SrhJszActivity", ".ContentCategoryActivity 权威发布",
				".MyztcActivity", "安行服务热线 0000-000000", ".ContentCategoryActivity 出行参考",
				".ContentCategoryActivity 事故处理", ".ContentCategoryActivity 网上车管所", ".ContentCategoryActivity 驾考预约",
				".ContentCategoryActivity 精彩互动", "视频直播正在开发中...", "缴纳罚款正在开发中..."};
		AlertDialog dialog = null;
		for (int i = 0; i < 13; i++) {
			View cell = grid.getChildAt(i);
			assertEquals(L.texts[i], ((TextView) cell.findViewById(R.id.itemText)).getText().toString());
			// Only cells 0, 4 and 5 start with a badge. After each is touched, "mainicon" in prefs
			// "version" records them as "0,4,5".
			assertEquals(i == 0 || i == 4 || i == 5, cell.findViewById(R.id.msgnum).getVisibility() == View.VISIBLE);
			// touch() sends raw touch events at (0,0) on the icon box, because the grid acts on
			// touches there rather than on performClick.
			touch(cell.findViewById(R.id.iconbox));
			assertEquals(View.GONE, cell.findViewById(R.id.msgnum).getVisibility());
			Intent next = shadowOf(main).getNextStartedActivity();
			String seen;
			// A started activity wins. Otherwise, a dialog that differs from the last one seen is
			// new. Otherwise, the result is the latest toast, which is how cells that only show a
			// message are recognised.
			if (next != null) {
				seen = next.getComponent().getShortClassName() + (next.hasExtra("menu") ? " " + next.getStringExtra("menu") : "");
			} else if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				seen = shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getItems()[0];
			} else {
				seen = ShadowToast.getTextOfLatestToast();
			}
			assertEquals(expected[i], seen);
		}
		assertEquals("0,4,5", prefs("version").getString("mainicon", null));
		// The last new dialog is the hotline one from cell 5. Item 0 is its number, and the tel:
		// data it dials drops the dash shown in the list.
		shadowOf(dialog).clickOnItem(0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0000000000", call.getDataString());
	}

	/** Sliding menu: the button toggles it, its rows open their screens, the header shows the member, log out asks and resets it, the face opens MemberActivity for a result. */
	@Test
	public void slidingMenuRowsHeaderLogoutAndFace() throws Exception {
		SharedPreferences member = prefs("member");
		// Storing mid, key, name and a face URL on the server makes the header render a logged-in
		// member on start.
		member.edit().putString("mid", "12").putString("SecretKey", "k").putString("username", "张三")
				.putString("face", ReplacementServer.BASE + "uploadfile/slide/slide1.png").commit();
		MainActivity main = start();
		final ImageView face = (ImageView) main.findViewById(R.id.memberFace);
		// The face lives in the closed sliding menu, so it is not shown until the toggle button
		// opens it.
		assertFalse(face.isShown());
		main.findViewById(R.id.slidingr).performClick();
		assertTrue(face.isShown());
		assertEquals("张三", text(main, R.id.memberText));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The face starts as default_face and changes only once the image from the stored
				// URL has loaded.
				return shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.default_face;
			}
		});

		int[] rows = {R.id.label_shangcheng, R.id.label_point, R.id.label_record, R.id.label_checkupdate};
		Class<?>[] screens = {MemberShopActivity.class, MemberPointActivity.class, MemberRecordActivity.class, AboutActivity.class};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.label_share).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Share wraps an ACTION_SEND intent inside a chooser, so the inner intent is read from
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		main.findViewById(R.id.label_loginout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出登录吗？", shadowOf(ask).getMessage().toString());
		// On this dialog the negative button is the one that confirms logout.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(member.contains("mid"));
		assertFalse(member.contains("SecretKey"));
		assertEquals("未设置", text(main, R.id.memberText));
		assertEquals(R.drawable.default_face, shadowOf(face.getDrawable()).getCreatedFromResId());

		face.performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MemberActivity.class.getName(), login.intent.getComponent().getClassName());
		// The face opens MemberActivity with request code 2.
		assertEquals(2, login.requestCode);
		// The name is changed before the result arrives, so the header showing the new name proves
		// that result code 10 makes the screen reload the member from prefs.
		member.edit().putString("username", "李四").commit();
		shadowOf(main).receiveResult(login.intent, 10, null);
		assertEquals("李四", text(main, R.id.memberText));
		main.findViewById(R.id.slidingr).performClick();
		assertFalse(face.isShown());
	}

	/** Launch log: updateLog with the device key and version; sysconfig keeps the key and the day the server took it, and the next start sends the same key. */
	@Test
	public void launchLogSendsKeyAndKeepsDay() throws Exception {
		String before = today();
		int from = server.requests().size();
		start();
		final SharedPreferences sys = prefs("sysconfig");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sys.contains("opentime");
			}
		});
		String key = sys.getString("imei", null);
		// The device key is "hbjj" followed by 11 characters. Passing it as the message shows the
		// actual value on failure.
		assertTrue(key, key.matches("hbjj.{11}"));
		String day = sys.getString("opentime", null);
		// Either day is accepted, because the run may cross midnight between the two date
		// readings.
		assertTrue(day, day.equals(before) || day.equals(today()));
		final String log = "GET /phone/szjj/updateLog?imei=" + key + "&";
		assertEquals(1, sent(from, log).size());
		assertTrue(sent(from, log).get(0).endsWith("&version=2.4.6.2"));

		start();
		// The anonymous Callable needs a final copy of from.
		final int since = from;
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent(since, log).size() == 2;
			}
		});
		assertEquals(key, sys.getString("imei", null));
	}

	/** Update check at start: the dot shows when the server names a newer version and stays hidden when it does not. */
	@Test
	public void updateDotFollowsServerVersion() throws Exception {
		final MainActivity newer = start();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return newer.findViewById(R.id.dot_checkupdate).getVisibility() == View.VISIBLE;
			}
		});
		JSONObject version = server.data().getJSONObject("version");
		String latest = version.getString("latest");
		// The server thread reads data() while serving, so the change is made under its lock. The
		// finally block restores "latest" so later tests still see a newer version.
		synchronized (server.data()) {
			version.put("latest", "2.4.6.2");
		}
		try {
			final int from = server.requests().size();
			MainActivity same = start();
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Waiting for the check request, which carries the app's own version, only
					// proves the request was sent; the reply still has to arrive.
					return sent(from, "GET /phone/szjj/checkVersion?version=2.4.6.2").size() == 1;
				}
			});
			// A hidden dot gives no event to wait for, so the test pumps the looper about 25 × 20
			// ms to let a late reply land before asserting GONE.
			for (int i = 0; i < 25; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertEquals(View.GONE, same.findViewById(R.id.dot_checkupdate).getVisibility());
		} finally {
			synchronized (server.data()) {
				version.put("latest", latest);
			}
		}
	}

	/** Quit: the back key and the menu's quit item ask first (the key itself finishes nothing); "我再看看" stays, "我要退出" finishes. */
	@Test
	public void backAndQuitItemAskBeforeFinishing() throws Exception {
		MainActivity main = start();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key only opens the question; the activity keeps running until a dialog button
		// decides.
		assertFalse(main.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// The quit dialog is a custom layout, so its message and buttons are found by text in the
		// decor view.
		assertNotNull(find(ask.getWindow().getDecorView(), "您确定要退出吗？"));
		find(ask.getWindow().getDecorView(), "我再看看").performClick();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		shadowOf(main).clickMenuItem(R.id.actionQuit);
		ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		find(ask.getWindow().getDecorView(), "我要退出").performClick();
		assertTrue(main.isFinishing());
	}

	private MainActivity start() {
		// setup() drives create, start, resume and visible, so views and listeners exist when the
		// test reads them.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(c);
		return c.get();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String today() {
		// The format matches how "opentime" is stored: an eight-digit year, month and day.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events use the same timestamp and local point (0,0), which the view reads as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private List<String> sent(int from, String prefix) {
		List<String> out = new ArrayList<String>();
		// The server thread appends to the list, so the slice is read under its lock. subList is a
		// view, so it must not be iterated unlocked.
		synchronized (server.requests()) {
			for (String r : server.requests().subList(from, server.requests().size())) {
				if (r.startsWith(prefix)) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/**
	 * Searches depth-first and returns the first TextView whose whole text equals the given text,
	 * or null when nothing matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
