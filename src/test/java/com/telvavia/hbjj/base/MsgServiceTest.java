/*
 * Follows the news-notice loop of MsgService from start to notification. MainActivity's start
 * intent is reused to build the service under a ServiceController. The default time zone is then
 * moved so that local time is 23, 6, 22 and 12 o'clock in turn, and the service thread mth is
 * interrupted to run each round. The server log must then show one contentNotice request for each
 * in-hours round, carrying the previous tag. The three notifications are read back by id, and each
 * one's pending intent is flattened by opens to show where it leads.
 */
package com.telvavia.hbjj.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvavia.hbjj.MainActivity;
import com.telvavia.hbjj.TestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {

	/** News notices: MainActivity starts MsgService; it asks contentNotice with the last tag only from 6 to 22 o'clock local time, and each notice opens its url, its article or MainActivity. */
	@Test
	public void noticesAskedWithinHoursOpenTheirTargets() throws Exception {
		final ReplacementServer server = TestSupport.server();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The service intent is taken from MainActivity, and the activity is then destroyed so
		// that only this test's controller drives the service.
		Intent start = shadowOf(main.get()).getNextStartedService();
		assertEquals(MsgService.class.getName(), start.getComponent().getClassName());
		main.pause().stop().destroy();

		final ShadowNotificationManager notices = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		ServiceController<MsgService> controller = Robolectric.buildService(MsgService.class, start).create();
		final MsgService service = controller.get();
		TimeZone zone = TimeZone.getDefault();
		// Requests logged before this point belong to earlier steps, so asked counts only those
		// after it.
		final int from = server.requests().size();
		try {
			// At 23:30 local time the service is outside its hours, so its first round must not
			// ask the server.
			TimeZone.setDefault(zoneAt(23));
			controller.startCommand(0, 1);
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// TIMED_WAITING means the thread is sleeping between rounds, so the first
					// round has finished.
					return service.mth.getState() == Thread.State.TIMED_WAITING;
				}
			});
			assertEquals(0, asked(server, from).size());

			// 6 and 22 check that both edges of the window are included. Each interrupt wakes the
			// sleeping thread for one more round.
			int[] hours = {6, 22, 12};
			for (int i = 0; i < hours.length; i++) {
				final int tag = i + 1;
				TimeZone.setDefault(zoneAt(hours[i]));
				service.mth.interrupt();
				TestSupport.idleUntil(new Callable<Boolean>() {
					public Boolean call() {
						// Notification ids follow the tags 1, 2 and 3, so each wait ends when its
						// round's notice has been posted.
						return notices.getNotification(tag) != null;
					}
				});
			}
		} finally {
			// The zone is restored and the thread is stopped and joined even if a wait fails, so
			// the thread does not outlive the test.
			TimeZone.setDefault(zone);
			controller.destroy();
			service.mth.interrupt();
			service.mth.join(10000);
		}
		List<String> asked = asked(server, from);
		// Each request carries the tag from the previous round, starting from 0.
		assertEquals("[GET /phone/szjj_service/contentNotice?tag=0, GET /phone/szjj_service/contentNotice?tag=1, "
				+ "GET /phone/szjj_service/contentNotice?tag=2]", asked.toString());
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("notice", Context.MODE_PRIVATE).getInt("main_num", 0));
		JSONArray seed = server.data().getJSONArray("notices");
		// The expected targets are a url notice, an article notice with its ids, and a plain
		// return to MainActivity.
		String[] opens = {".ContentShowActivity noticeFlag=1 url=" + seed.getJSONObject(0).getString("url"),
				".ContentShowActivity catid=27 id=5 noticeFlag=1 siteid=1", ".MainActivity"};
		for (int tag = 1; tag <= 3; tag++) {
			Notification n = notices.getNotification(tag);
			assertEquals(seed.getJSONObject(tag - 1).getString("title"), n.tickerText.toString());
			assertEquals(opens[tag - 1], opens(n));
		}
	}

	private static TimeZone zoneAt(int hour) {
		// Picks a fixed-offset zone in which the current moment reads hour:30 local time. The half
		// hour keeps test time away from an hour boundary. For example, at 14:10 UTC with hour 6:
		// 390 − 850 = −460, which normalises to 980. Since 980 is above 720, it becomes −460,
		// giving GMT-07:40, and 14:10 − 7:40 = 6:30.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int minutes = ((hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
		// Offsets are kept within ±12 hours, so the zone id stays in the usual GMT range.
		if (minutes > 720) {
			minutes -= 1440;
		}
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
	}

	private static List<String> asked(ReplacementServer server, int from) {
		List<String> out = new ArrayList<String>();
		// The lock is held while the log is copied, because the server may append to it from its
		// own thread.
		synchronized (server.requests()) {
			for (String r : server.requests().subList(from, server.requests().size())) {
				if (r.startsWith("GET /phone/szjj_service/contentNotice")) {
					out.add(r);
				}
			}
		}
		return out;
	}

	private static String opens(Notification n) {
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		StringBuilder s = new StringBuilder(intent.getComponent().getShortClassName());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Keys are sorted so the flattened string has a stable order for comparison.
			for (String key : new TreeSet<String>(extras.keySet())) {
				s.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		return s.toString();
	}
}
