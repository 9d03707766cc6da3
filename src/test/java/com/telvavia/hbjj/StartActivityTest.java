/*
 * Tests StartActivity's two start paths, chosen by the "welcome" key in the "version" preferences.
 * With no key, four welcome pages are shown: tapping the last page, or swiping past it, stores the
 * key and opens MainActivity. With the key set, a splash opens MainActivity after about a second
 * in real time. A splash that is left before then must open nothing, or open MainActivity exactly
 * once when the user comes back. lastPage and touch drive the pager; version reads and seeds the
 * key.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * The "welcome" key in this file decides between the welcome pages and the splash, so each
	 * test sets or clears it before building the activity.
	 */
	private SharedPreferences version() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE);
	}

	private ViewPager lastPage(StartActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Asserting four pages makes index 3 the last page.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		return pager;
	}

	private static void touch(View v, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// x is a fraction of the view's width and y is its vertical middle. For example, 0.9 on a
		// view 1080 wide gives x = 972.
		MotionEvent e = MotionEvent.obtain(now, now, action, x * v.getWidth(), v.getHeight() / 2, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** First start: four welcome pages; tapping the last one, or swiping past it, marks the welcome seen and opens the main screen. */
	@Test
	public void welcomePagesLeadToMain() {
		StartActivity tapped = Robolectric.buildActivity(StartActivity.class).setup().get();
		ViewPager pager = lastPage(tapped);
		// Reaching the last page alone starts nothing; only the tap or swipe below leaves the
		// screen.
		assertNull(shadowOf(tapped).getNextStartedActivity());
		// The loop keeps the last child that has a click listener. If no child has one, last stays
		// null and performClick throws.
		View last = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				last = pager.getChildAt(i);
			}
		}
		last.performClick();
		assertEquals("2.4.6.2", version().getString("welcome", null));
		assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapped.isFinishing());

		// Clearing the key makes the second activity show the welcome pages again.
		version().edit().clear().commit();
		StartActivity swiped = Robolectric.buildActivity(StartActivity.class).setup().get();
		pager = lastPage(swiped);
		// A drag from 90% to 10% of the width is a leftward swipe past the last page.
		touch(pager, MotionEvent.ACTION_DOWN, 0.9f);
		touch(pager, MotionEvent.ACTION_MOVE, 0.5f);
		touch(pager, MotionEvent.ACTION_MOVE, 0.1f);
		touch(pager, MotionEvent.ACTION_UP, 0.1f);
		assertEquals("2.4.6.2", version().getString("welcome", null));
		assertEquals(MainActivity.class.getName(), shadowOf(swiped).getNextStartedActivity().getComponent().getClassName());
	}

	/** Later starts: the splash opens the main screen after a second. */
	@Test
	public void splashOpensMainAfterASecond() throws Exception {
		version().edit().putString("welcome", "2.4.6.2").commit();
		// The clock starts before setup, so the measured time covers the activity's whole wait.
		long start = System.nanoTime();
		final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ArrayList<View> splash = new ArrayList<View>();
		// The splash must show the title exactly once and have no pager.
		activity.getWindow().getDecorView().findViewsWithText(splash, "畅行助手", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, splash.size());
		assertNull(activity.findViewById(R.id.pager));
		final Intent[] started = new Intent[1];
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// 900000000 ns is 0.9 s of wall time. This holds only if the splash waits in real time,
		// since idleUntil advances the looper in real-time steps.
		assertTrue(System.nanoTime() - start >= 900000000L);
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** A splash left before its second is up opens nothing: back leaves for good; leaving and coming back opens the main screen once. */
	@Test
	public void leftSplashOpensMainOnlyOnReturnAndOnce() throws Exception {
		version().edit().putString("welcome", "2.4.6.2").commit();
		ActivityController<StartActivity> back = Robolectric.buildActivity(StartActivity.class).setup();
		// Back is pressed before the second is up. After a 1.5 s real wait and an idle, nothing
		// may have started.
		back.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.pause().stop();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(back.get()).getNextStartedActivity());

		final ActivityController<StartActivity> away = Robolectric.buildActivity(StartActivity.class).setup();
		away.pause().stop();
		away.restart().resume();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(away.get()).peekNextStartedActivity() != null;
			}
		});
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(away.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(away.get()).getNextStartedActivity());
	}
}
