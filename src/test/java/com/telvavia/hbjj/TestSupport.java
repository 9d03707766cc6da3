/*
 * Static helpers shared by the Robolectric tests. server starts ReplacementServer, and loginAs
 * puts one session key into both the server's member record and the "member" preferences.
 * idleUntil alternates main-looper runs with short real sleeps until a condition holds, and
 * toastSaid and loaded build on it. mediaProvider registers a content provider answering
 * MediaStore calls. fromMenu and jsOnBridgeThread drive screens the way a tap or a WebView would.
 * text and find read views by id or by exact text.
 */
package com.telvavia.hbjj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import server.ReplacementServer;

/**
 * Shared by the tests: the replacement server, and running the main looper until a background task's effect shows.
 */
public final class TestSupport {

	/**
	 * The private constructor keeps the class static-only.
	 */
	private TestSupport() {
	}

	public static ReplacementServer server() {
		return ReplacementServer.start();
	}

	/**
	 * Logs the app in as the seeded member MID, as a login through MemberActivity leaves it: the server
	 * takes a new session key and prefs member hold it with the member's data.
	 */
	public static void loginAs(String mid) throws Exception {
		JSONObject m = server().member(mid);
		// The nanoTime suffix gives each login a key that differs from every earlier one.
		String key = "TestSessionKey" + mid + System.nanoTime();
		// The key is written into the member's JSON record and into the preferences, so both sides
		// hold the same value.
		m.put("SecretKey", key);
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("member", 0).edit();
		// SecretKey and authcode get the same key.
		e.putString("mid", mid).putString("SecretKey", key).putString("authcode", key);
		String[] keys = {"username", "nickname", "phone", "city", "face", "email"};
		for (int i = 0; i < keys.length; i++) {
			// getString throws JSONException if the seeded member lacks any of these fields.
			e.putString(keys[i], m.getString(keys[i]));
		}
		e.commit();
	}

	/**
	 * Stands in for the phone's media provider, which Android asks to scan a camera intent's file
	 * output (targets below SDK 30); it answers with the file's own Uri, so the camera's output stays that file.
	 */
	public static void mediaProvider() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * The method name is ignored. arg is taken as a file path and returned as that file's Uri
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}

		/**
		 * The remaining operations store nothing: queries return null and changes report 0 rows.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs the main looper (tasks posted by background threads) until the condition holds; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 10,000,000,000 ns, which is 10 s from now.
		long end = System.nanoTime() + 10000000000L;
		while (true) {
			// Idling before each check lets tasks that are already posted count. The condition is
			// checked at least once, even when the deadline has passed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The 20 ms real sleep gives background threads time to post their results.
			Thread.sleep(20);
		}
	}

	/** Waits until the latest toast says MSG. */
	public static void toastSaid(final String msg) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared. If an earlier identical toast is still the
				// latest, this returns at once, so callers reset ShadowToast first.
				return msg.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Opens ContentTypeShowActivity with OPEN and returns it once its page (the box) shows. */
	public static ContentTypeShowActivity loaded(Intent open) throws Exception {
		final ContentTypeShowActivity a = Robolectric.buildActivity(ContentTypeShowActivity.class, open).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// R.id.box becoming visible marks the page as loaded.
				return a.findViewById(R.id.box).getVisibility() == View.VISIBLE;
			}
		});
		return a;
	}

	/** Opens the category screen MENU (e.g. 精彩互动) as the main grid does, taps its row ROW and returns the intent it starts. */
	public static Intent fromMenu(String menu, String row) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentCategoryActivity.class).putExtra("menu", menu);
		ContentCategoryActivity c = Robolectric.buildActivity(ContentCategoryActivity.class, intent).setup().get();
		ViewGroup rows = (ViewGroup) c.findViewById(R.id.categoryLists);
		// Every row whose title equals ROW is clicked. If none matches, nothing starts and the
		// result is null.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString().equals(row)) {
				rows.getChildAt(i).findViewById(R.id.box).performClick();
			}
		}
		return shadowOf(c).getNextStartedActivity();
	}

	/**
	 * Calls the page's bridge method NAME with ARGS as the WebView does, on a thread of its own (which has a
	 * looper); then the main looper runs what the call posted. Only methods marked @JavascriptInterface are
	 * reachable from JS on the target SDK.
	 */
	public static void jsOnBridgeThread(final Object bridge, final String name, final String... args) throws Exception {
		// The array carries any throwable out of the thread, since run cannot throw checked
		// exceptions.
		final Throwable[] failed = new Throwable[1];
		Thread t = new Thread("JavaBridge") {
			public void run() {
				try {
					Looper.prepare();
					Class<?>[] types = new Class<?>[args.length];
					// Every parameter is typed String, so a bridge method with other parameter
					// types is not found. getMethod finds only public methods.
					java.util.Arrays.fill(types, String.class);
					Method m = bridge.getClass().getMethod(name, types);
					if (!m.isAnnotationPresent(JavascriptInterface.class)) {
						throw new AssertionError(name + " is no bridge method");
					}
					m.setAccessible(true);
					m.invoke(bridge, (Object[]) args);
				} catch (Throwable e) {
					failed[0] = e;
				}
			}
		};
		t.start();
		// join waits for the call to finish before the result is checked. The failure is rethrown
		// wrapped, with the method name as its message.
		t.join();
		if (failed[0] != null) {
			throw new Exception(name, failed[0]);
		}
		// The main looper then runs whatever the bridge call posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TextView ID in A, or in V. */
	public static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The view below A's window (or below V) that shows this text, or null. */
	public static View find(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	public static View find(View v, String text) {
		// Exact match on the full text. The search is depth-first, and the first view found in
		// pre-order is returned.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
