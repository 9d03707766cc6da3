/*
 * Drives AboutActivity against the test server, editing and restoring its version data, and waits
 * for the screen's update text before asserting.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * Builds and starts a fresh activity, then idles until the newversion text reads exactly
	 * shown, so the version request has been answered.
	 */
	private static AboutActivity checked(final String shown) throws Exception {
		final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.newversion)).getText().toString().equals(shown);
			}
		});
		return activity;
	}

	/** Check for updates: the latest version says so; a newer one is shown, and its update downloads the package and starts the installer. */
	@Test
	public void checkForUpdates() throws Exception {
		ReplacementServer server = TestSupport.server();
		JSONObject version = server.data().getJSONObject("version");
		String latest = version.getString("latest");
		try {
			// Equal to the app's current version, so no update is reported and the update button
			// stays hidden.
			version.put("latest", "2.4.6.2");
			AboutActivity current = checked("最新版本");
			assertEquals("当前版本 v2.4.6.2", ((TextView) current.findViewById(R.id.version)).getText().toString());
			assertEquals(View.GONE, current.findViewById(R.id.update).getVisibility());
			// The check sends the app's own version in the query.
			assertTrue(server.requests().contains("GET /phone/szjj/checkVersion?version=2.4.6.2"));

			// A newer latest version makes a second fresh activity show it and reveal the update
			// button.
			version.put("latest", "2.5.0");
			final AboutActivity older = checked("检测到新版本: 2.5.0");
			View update = older.findViewById(R.id.update);
			assertEquals(View.VISIBLE, update.getVisibility());
			update.performClick();
			final Intent[] started = new Intent[1];
			// Idles until the activity has started something, since the download finishes in the
			// background.
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					started[0] = shadowOf(older).getNextStartedActivity();
					return started[0] != null;
				}
			});
			assertEquals(Intent.ACTION_VIEW, started[0].getAction());
			assertEquals("application/vnd.android.package-archive", started[0].getType());
			File apk = new File(started[0].getData().getPath());
			// The package must land in the com.telvavia.hbjj folder on external storage and match
			// the server's file byte for byte.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "com.telvavia.hbjj").getCanonicalFile(),
					apk.getParentFile().getCanonicalFile());
			assertArrayEquals(Files.readAllBytes(new File(System.getProperty("hbjj.stubs"), "server/files/hbjj-2.5.0.apk").toPath()),
					Files.readAllBytes(apk.toPath()));
		} finally {
			// Restored even when an assertion fails, so later tests see the original latest
			// version.
			version.put("latest", latest);
		}
	}
}
