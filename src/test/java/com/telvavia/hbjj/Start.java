/*
 * Walks the app's screens the way a user reaches them, logging what each one shows. It first
 * starts ReplacementServer, then resolves the manifest's LAUNCHER activity. From there it builds
 * one activity after another, following each intent the previous screen started. For each screen,
 * settle runs its timers and background work, printTexts logs its visible texts, and save renders
 * it to a PNG. On the first screen only, a welcome pager is paged to its end and tapped to move
 * on. resolve turns the next intent into an explicit one, or ends the walk when no activity of the
 * app handles it.
 */
package com.telvavia.hbjj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the suite): starts the replacement server, launches the manifest's LAUNCHER
 * activity and follows each activity it starts, writing target/screens/NAME.png and printing the texts shown.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		// The query is limited to this app's package; launchers.get(0) throws when the manifest
		// declares no LAUNCHER activity.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(app, launchers.get(0).activityInfo.name);
		File dir = new File("target/screens");
		dir.mkdirs();
		// The walk stops once resolve returns null, or after ten screens, which bounds screens
		// that keep starting each other.
		for (int n = 0; intent != null && n < 10; n++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			Intent next = settle(activity);
			String name = cls.getSimpleName();
			View decor = activity.getWindow().getDecorView();
			System.out.println("== " + name);
			printTexts(decor);
			save(decor, new File(dir, name + ".png"));
			// The pager is searched for only on the first screen, and only when settling started
			// nothing.
			ViewPager pager = n == 0 && next == null ? find(decor) : null;
			if (pager != null) {
				// A first start waits on the welcome pages: page to the last one and tap it, as a new user does.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				// Running the looper lets the pager lay out the page it jumped to before positions
				// are compared.
				shadowOf(Looper.getMainLooper()).idle();
				for (int i = 0; i < pager.getChildCount(); i++) {
					// The page on screen is the child whose left edge equals the pager's scroll
					// offset. For example, with pages 1080 wide, the fourth page sits at left 3240
					// and scrollX is 3240 after jumping to index 3.
					if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
						pager.getChildAt(i).performClick();
					}
				}
				// The tap's effect is asynchronous, so the screen is settled again to collect the
				// activity it started.
				next = settle(activity);
			}
			intent = resolve(app, next);
		}
	}

	// Runs the screen's timers and tasks (simulated time, plus real waits for background HTTP threads); returns the
	// last activity it started, or null.
	private static Intent settle(Activity activity) throws Exception {
		// Up to 20 rounds, each 250 ms of looper time plus 150 ms of real time, at most 5 s and 3
		// s in all. The loop stops after the first round in which anything was started.
		Intent started = null;
		for (int i = 0; i < 20 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(150);
			// Every queued start is drained, so only the last one is kept.
			for (Intent it; (it = shadowOf(activity).getNextStartedActivity()) != null; ) {
				started = it;
			}
		}
		// A final idle runs whatever is due, so the screen is drawn in its settled state.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/**
	 * Explicit intents pass through unchanged. An implicit one is resolved through the package
	 * manager and copied with the matching activity's class, keeping its action and extras.
	 */
	private static Intent resolve(Context app, Intent next) {
		if (next == null || next.getComponent() != null) {
			return next;
		}
		ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
		if (info == null) {
			System.out.println("== started outside the app: " + next);
			return null;
		}
		return new Intent(next).setClassName(app, info.activityInfo.name);
	}

	private static void printTexts(View v) {
		// isShown is false for a view that is hidden, or that has a hidden ancestor, so the whole
		// branch is skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * Depth-first search that returns the first ViewPager in pre-order, or null.
	 */
	private static ViewPager find(View v) {
		if (v instanceof ViewPager) {
			return (ViewPager) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager p = find(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	private static void save(View decor, File png) throws Exception {
		// A decor that has not been laid out has width 0, and createBitmap rejects a zero size. So
		// the decor is measured and laid out exactly at the display size first.
		if (decor.getWidth() == 0) {
			DisplayMetrics dm = decor.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  -> " + png.getPath());
	}
}
