/*
 * Robolectric tests of the question list screen MyztcActivity, read mostly through its guestlist
 * of HashMap rows. start turns on touch mode before building a screen. refreshAndPage asks a new
 * question through ContentImage and pulls the list down with raw touch events until that question
 * is on top. It then scrolls to the last position, reports idle so the next page loads, and checks
 * that no title repeats. The kind test follows the menu's Intents for member 15 into the 已回复, 未回复
 * and 全部 screens, and checks that the new-reply badge clears once 已回复 has been opened.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.model.MemberModel;
import com.telvavia.hbjj.notice.ContentImage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyztcActivityTest {

	/**
	 * SEEDED is a public question asked by 张三; OWN is one of member 15's own questions.
	 */
	static final String SEEDED = "建华大街与裕华路口发生事故，现场还在拥堵吗？";
	static final String OWN = "请问夜间在城区可以使用远光灯吗？";

	/** The public questions with name, face, time, title, pictures and reply counts; pull-to-refresh brings a newer one, the bottom older ones, no row twice. */
	@Test
	public void publicQuestionsRefreshAndPageWithoutRepeats() throws Exception {
		TestSupport.server();
		// Logs out through the app's model, so the screen shows the public questions.
		new MemberModel(RuntimeEnvironment.getApplication()).loginout();
		final MyztcActivity a = start(null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The first page holds ten questions.
				return a.guestlist.size() == 10;
			}
		});
		final View row = row(a, SEEDED);
		assertEquals("张三", text(row, R.id.nickname));
		assertEquals("08:20:00", text(row, R.id.time1));
		assertEquals("回复：系统(1)用户(12)", text(row, R.id.replynum));
		final ListAdapter pictures = ((GridView) row.findViewById(R.id.images)).getAdapter();
		assertEquals(2, pictures.getCount());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Images arrive asynchronously: the face must decode 64 wide and the second
				// picture 96 wide. width gives -1 while a view still holds no bitmap.
				return width(((ImageView) row.findViewById(R.id.userface)).getDrawable()) == 64
						&& width(((ImageView) pictures.getView(1, null, null).findViewById(R.id.img)).getDrawable()) == 96;
			}
		});

		// true means the public list must grow when it is paged.
		refreshAndPage(a, true);
	}

	/** New replies badge 已回复; its list, none of them: the placeholder; 未回复 and 全部 list the member's own questions, refresh and paging repeat no row. */
	@Test
	public void myQuestionsByKind() throws Exception {
		TestSupport.loginAs("15");
		final MyztcActivity a = start(null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// slidingflag shows once the check for new replies comes back.
				return a.findViewById(R.id.slidingflag).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, a.findViewById(R.id.yihuifuflag).getVisibility());
		a.findViewById(R.id.yihuifu).performClick();
		// Opening 已回复 hides the badge straight away.
		assertEquals(View.GONE, a.findViewById(R.id.slidingflag).getVisibility());
		final MyztcActivity replied = start(next(a, "yihuifu"));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return replied.findViewById(R.id.data_null).getVisibility() == View.VISIBLE;
			}
		});
		// Member 15 has no replied questions, so the placeholder shows under the 已回复 title.
		assertEquals("交警在线(已回复)", text(replied.getWindow().getDecorView(), R.id.label_top_title));

		a.findViewById(R.id.weihuifu).performClick();
		final MyztcActivity open = start(next(a, "weihuifu"));
		a.findViewById(R.id.all).performClick();
		final MyztcActivity all = start(next(a, "all"));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(open).contains(OWN) && titles(all).contains(OWN);
			}
		});
		// Every unanswered row belongs to 周八, with sysreply "0".
		for (HashMap<String, Object> row : open.guestlist) {
			assertEquals("周八", row.get("nickname"));
			assertEquals("0", row.get("sysreply"));
		}
		// false means paging must add no rows, since the member's questions already fit on the
		// first page.
		refreshAndPage(all, false);
		final MyztcActivity again = start(null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.guestlist.size() > 0;
			}
		});
		// A new plain screen no longer shows the badge once 已回复 has been viewed.
		assertEquals(View.GONE, again.findViewById(R.id.slidingflag).getVisibility());
	}

	// Member 15 asks a new question; pull-to-refresh puts it on top; the bottom then brings only rows not shown (older ones if any).
	private static void refreshAndPage(final MyztcActivity a, boolean older) throws Exception {
		// nanoTime makes the title unique within the run, so indexOf can find only this question.
		final String title = "新的提问" + System.nanoTime();
		// Logs in as 15 even in the public test, because ask sends the question as the logged-in
		// member.
		TestSupport.loginAs("15");
		ask(a, title);
		final ListView list = (ListView) a.findViewById(R.id.guestbooklist);
		long t = SystemClock.uptimeMillis();
		// A down, a move 590 pixels lower, and an up at that point: a pull far enough down to
		// trigger the refresh header.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(a).indexOf(title) == 0;
			}
		});
		int shown = a.guestlist.size();
		// Selects the last position, then idles in 20 ms steps until the layout really shows it.
		list.setSelection(list.getCount() - 1);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return list.getLastVisiblePosition() == list.getCount() - 1;
			}
		});
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waits for guestlistflag to return to 0, which marks the page load as finished after idle
		// was reported to the list's scroll listener.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.<Integer>getField(a, "guestlistflag") == 0;
			}
		});
		List<String> titles = titles(a);
		// older decides whether the bottom must add rows. In either case, a set the same size as
		// the list proves that no title appears twice.
		assertEquals(older, titles.size() > shown);
		assertEquals(titles.size(), new HashSet<String>(titles).size());
	}

	/** Sends a question of the logged-in member as the app does (ContentImage) and waits until the server took it. */
	static void ask(Activity a, String content) throws Exception {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("content", content);
		// initNotice sends the content to guest_add. The wait ends when no notification remains,
		// which is taken as the server having received the question.
		new ContentImage(a).initNotice(L.url.guest_add, data);
		final ShadowNotificationManager notices = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notices.size() == 0;
			}
		});
	}

	// A finger on the screen puts it in touch mode (the list then starts at its pull-to-refresh header).
	static MyztcActivity start(Intent intent) {
		// Touch mode must be set before the build for it to apply to the new screen.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(MyztcActivity.class, intent).setup().get();
	}

	// The MyztcActivity that a menu item started, with its type.
	private static Intent next(Activity a, String type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MyztcActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getStringExtra("type"));
		return intent;
	}

	/** The titles of the questions in the list, in order. */
	static List<String> titles(MyztcActivity a) {
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, Object> row : a.guestlist) {
			titles.add(String.valueOf(row.get("title")));
		}
		return titles;
	}

	/** The list's row of the question with this title, drawn by its adapter. */
	static View row(MyztcActivity a, String title) {
		ListView list = (ListView) a.findViewById(R.id.guestbooklist);
		// Indexes from titles follow guestlist's order, so the wrapped adapter is asked and the
		// header is skipped.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(titles(a).indexOf(title), null, list);
	}

	static int width(Drawable d) {
		// Returns -1 for anything that is not a BitmapDrawable, null included, so a wait on a
		// width keeps polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
