/*
 * Exercises YaoYaoActivity with a fake accelerometer, shadow media players and the test server.
 * setUp registers the sensor and both raw sounds and collects every player that is created. shake
 * sends a reading and, for readings above 14, waits until a draw has been shown. The other tests
 * drive the prize list, the wins list, the city popup and the logged-out path through clicks and
 * scrolling. rows and row find list entries, and detail and loginAsNewMember back the wins checks.
 * Each test starts fresh activities through start or launch, so a city saved in preferences takes
 * effect on the next launch.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.model.MemberModel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class YaoYaoActivityTest {

	/**
	 * Replaced in failedShakeReplyLetsNextShakeDraw after it is stopped;
	 * prizesListOpensPrizeAndShakesItsCity reads its request log.
	 */
	private ReplacementServer server;
	/**
	 * The same Sensor instance is registered with the sensor manager and set on every built event,
	 * so listeners of the activity receive the events.
	 */
	private Sensor accelerometer;
	/**
	 * Shadows in creation order; shakeWinsAndMisses relies on this order to tell the animation
	 * sound from the draw sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		server = TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// Robolectric's media player shadow needs registered info for each data source it plays.
		// Both sounds get an 800 ms length, which is why one second of looper time finishes the
		// draw sound.
		int[] sounds = {R.raw.yaoyao, R.raw.yaoyao_anim};
		for (int i = 0; i < sounds.length; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sounds[i]),
					new ShadowMediaPlayer.MediaInfo(800, 0));
		}
		// The listener is static on ShadowMediaPlayer, so setUp installs it again for each test's
		// own list.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	/** Shake: a reading above 14 plays the animation and its sound, then the city's draw shows the happy face (win) or the sad face (miss) with the msg and its sound; each sound's player is released once it has played. */
	@Test
	public void shakeWinsAndMisses() throws Exception {
		TestSupport.loginAs("13");
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
		// The city id is read when the activity starts. With this test's data, 131 wins and 132
		// misses, as the two halves below show.
		data.edit().putString("hbcityid", "131").commit();
		YaoYaoActivity a = start();
		assertEquals("摇一摇(唐山)", text(a, R.id.label_top_title));
		// 12 is not above 14, so no round starts and the message label keeps showing.
		shake(a, 12f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.label_msg).getVisibility());
		shake(a, 18f);
		assertEquals(R.drawable.face_le, face(a));
		assertTrue(text(a, R.id.msg), text(a, R.id.msg).startsWith("恭喜您摇中了洗车券"));
		// Two players mean exactly one animation sound and one draw sound were created for the
		// winning shake.
		assertEquals(2, players.size());
		int[] sounds = {R.raw.yaoyao_anim, R.raw.yaoyao};
		for (int i = 0; i < 2; i++) {
			assertEquals(sounds[i], players.get(i).getSourceResId());
		}
		// By the time the draw is shown, the animation player is released and the draw sound is
		// still playing. One second of looper time passes its 800 ms length, and then that player
		// is released too.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

		data.edit().putString("hbcityid", "132").commit();
		// A new activity is needed so that it reads the changed city id.
		a = start();
		shake(a, 18f);
		assertEquals(R.drawable.face_ku, face(a));
		assertEquals("很遗憾，您没有摇中奖品，再接再厉！", text(a, R.id.msg));
	}

	/** A shake whose reply fails (here: no server) ends its round, so the next shake draws again. */
	@Test
	public void failedShakeReplyLetsNextShakeDraw() throws Exception {
		TestSupport.loginAs("13");
		final YaoYaoActivity a = start();
		// Stopped only after the activity is up, so only the shake's own request meets a dead
		// server.
		server.stop();
		try {
			// The event is sent directly rather than through shake, because shake would wait for a
			// message that a failed reply never shows.
			shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3f, 18f, 9.8f}).build());
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The looper is advanced on each poll so the animation and the failed reply
					// can run. The round has ended once the loading dialog exists and is no longer
					// showing.
					ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
					return a.p_dialog != null && !a.p_dialog.isShowing();
				}
			});
		} finally {
			// A fresh server is started even if the wait fails, so the field never stays pointing
			// at a stopped server.
			server = TestSupport.server();
		}
		assertEquals(View.GONE, a.findViewById(R.id.label_msg).getVisibility());
		TestSupport.loginAs("13");
		shake(a, 18f);
		// The face becoming visible shows that a new draw ran after the failed one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.biaoqing).getVisibility());
	}

	/** City popup: the chosen city names the title and the next shake asks for it; a city with no prize left answers its msg and the ad. */
	@Test
	public void cityPopupChoosesNextShakeCity() throws Exception {
		TestSupport.loginAs("13");
		final YaoYaoActivity a = launch(TestSupport.fromMenu("精彩互动", "摇一摇"));
		assertEquals("摇一摇(石家庄)", text(a, R.id.label_top_title));
		a.findViewById(R.id.csxz).performClick();
		// The city list lives in the latest popup window. Positions count from zero, so position 3
		// is the fourth city.
		ListView cities = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvGroup);
		cities.performItemClick(null, 3, 3);
		assertEquals("摇一摇(邯郸)", text(a, R.id.label_top_title));
		shake(a, 18f);
		// When a city has no prizes left, no face is shown; only the message and the ad are shown.
		assertEquals(View.GONE, a.findViewById(R.id.biaoqing).getVisibility());
		assertEquals("本城市的奖品已经被摇完了，请关注下一期活动", text(a, R.id.msg));
		// The ad image appears after the message, so the test waits for it separately.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.advImg).getVisibility() == View.VISIBLE;
			}
		});
		assertNotNull(((ImageView) a.findViewById(R.id.advImg)).getDrawable());
	}

	/** Event page: the 摇奖时间 tab loads htmlyjsj in its WebView. */
	@Test
	public void eventTabLoadsPage() throws Exception {
		TestSupport.loginAs("13");
		YaoYaoActivity a = start();
		a.findViewById(R.id.yjsj).performClick();
		assertEquals(L.domain + "phone/szjj_yaoyao/htmlyjsj", shadowOf((android.webkit.WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** Prizes: the list and its next page; a row opens the prize, share shares, and 动手摇一摇 brings the shake screen back for the prize's city, shaking at once. */
	@Test
	public void prizesListOpensPrizeAndShakesItsCity() throws Exception {
		TestSupport.loginAs("13");
		final YaoYaoActivity a = start();
		a.findViewById(R.id.jpxx).performClick();
		// The first page gives at least five rows.
		final ViewGroup list = rows(a, 5);
		assertEquals("2026-11-20 | 邢台 | 10次", text(list.getChildAt(0), R.id.desc));
		// Reaching the end of the scroll view makes the activity fetch page 2. After that the list
		// grows to seven rows and the server log shows the page=2 request.
		scrollToEnd(a);
		rows(a, 7);
		assertTrue(server.requests().contains("GET /phone/szjj_yaoyao/jiangpin?page=2"));

		row(list, "反光背心").performClick();
		// The prize opens with request code 2, and that code must come back with the result below.
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		assertEquals("yaoyao_jiangpin", open.intent.getStringExtra("atype"));
		final ContentTypeShowActivity prize = TestSupport.loaded(open.intent);
		assertEquals("反光背心", text(prize, R.id.label_top_title));
		assertEquals("奖品内容：反光安全背心一件", text(prize, R.id.name));
		assertEquals("领奖地址：秦皇岛市河北大街20号交警支队", text(prize, R.id.address));
		// The remaining count is not fixed by the test, so any number of items is accepted.
		assertTrue(text(prize, R.id.residue).matches("剩余\\d+件"));
		prize.findViewById(R.id.share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(prize).getNextStartedActivity().getAction());

		Button shakeHere = (Button) prize.findViewById(R.id.btmbtn);
		assertEquals("动手摇一摇", shakeHere.getText().toString());
		// The button finishes the prize screen with result code 2.
		shakeHere.performClick();
		assertTrue(prize.isFinishing());
		assertEquals(2, shadowOf(prize).getResultCode());
		// Robolectric does not pass results between activities, so the test hands the prize
		// screen's code and intent back to the list activity itself.
		shadowOf(a).receiveResult(open.intent, 2, shadowOf(prize).getResultIntent());
		assertEquals("摇一摇(秦皇岛)", text(a, R.id.label_top_title));
		// The result makes the activity shake at once for the prize's city, whose draw misses.
		waitForDraw(a);
		assertEquals(R.drawable.face_ku, face(a));
	}

	/** My wins: the list and its next page with each state; a win shows its collection details, 确认已兑奖 claims it, an expired one shows 已过期; a member with no wins is told so. */
	@Test
	public void winsListClaimsAndExpired() throws Exception {
		TestSupport.loginAs("13");
		YaoYaoActivity a = start();
		a.findViewById(R.id.zjjl).performClick();
		ViewGroup list = rows(a, 5);
		scrollToEnd(a);
		// The expired row is searched only after the second page has loaded, so that there are at
		// least eight rows.
		View expired = row(rows(a, 8), "2025-01-10 10:00:00");
		assertEquals("已过期", text(expired, R.id.status));
		assertEquals("已放弃", text(row(list, "2026-10-03 09:00:00"), R.id.status));
		View claimable = row(list, "2026-12-01 09:30:00");
		assertEquals("保养套餐", text(claimable, R.id.jiangpin));

		claimable.performClick();
		final ContentTypeShowActivity win = detail(a);
		assertEquals("领奖时间：每天 8:00-18:00", text(win, R.id.lingjiang_sj));
		assertEquals("领奖有效期：请您在3650天之内领取奖品", text(win, R.id.lingjiang_yxq));
		assertEquals("交通：乘5路公交至车管所站", text(win, R.id.jiaotong));
		assertEquals("确认已兑奖", text(win, R.id.btmbtn));
		win.findViewById(R.id.btmbtn).performClick();
		// The confirming action sits on the dialog's negative button, which is the one clicked
		// here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(win, R.id.btmbtn).equals("已兑奖");
			}
		});
		assertEquals("您已成功兑奖", ShadowToast.getTextOfLatestToast());

		expired.performClick();
		// An expired win opens the same detail screen, but its button reads 已过期 instead of
		// offering a claim.
		assertEquals("已过期", text(detail(a), R.id.btmbtn));

		// A freshly registered member has no wins, which gives the empty-list message.
		loginAsNewMember();
		start().findViewById(R.id.zjjl).performClick();
		TestSupport.toastSaid("您没有任何中奖纪录");
	}

	/** Logged out: the shake screen asks to log in; paging the wins after logging out shows the login dialog instead of crashing. */
	@Test
	public void loggedOutAsksToLogIn() throws Exception {
		start();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// With no member stored, starting the activity shows this dialog.
		assertEquals("您未登录，请先设置用户", shadowOf(ask).getMessage().toString());

		TestSupport.loginAs("13");
		YaoYaoActivity a = start();
		a.findViewById(R.id.zjjl).performClick();
		rows(a, 5);
		// The member is logged out after page 1 has loaded, so asking for the next page meets a
		// logged-out state.
		new MemberModel(a).loginout();
		scrollToEnd(a);
		// The dialog must be a new one, not the one from the first start.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private void shake(YaoYaoActivity a, float y) throws Exception {
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3f, y, 9.8f}).build());
		// Only readings above 14 start a round. A round first hides the message label and later
		// shows it with the result, which waitForDraw waits for.
		if (y > 14) {
			assertEquals(View.GONE, a.findViewById(R.id.label_msg).getVisibility());
			waitForDraw(a);
		}
	}

	// The shake animation runs about 1.6 s, and the sensor reply then shows the message (slow on a busy machine).
	private static void waitForDraw(YaoYaoActivity a) throws Exception {
		// This is a 30-second wall-clock limit on nanoTime, because the loop itself advances the
		// looper clock.
		long end = System.nanoTime() + 30000000000L;
		while (a.findViewById(R.id.label_msg).getVisibility() != View.VISIBLE) {
			assertTrue("no draw in time", System.nanoTime() < end);
			// Each pass moves looper time on by 100 ms, and the short sleep gives background
			// threads time to deliver the reply.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	private static int face(YaoYaoActivity a) {
		// The id of the resource the face drawable was created from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(R.id.biaoqing)).getDrawable()).getCreatedFromResId();
	}

	private static YaoYaoActivity start() {
		// The menu extra is passed the way a menu launch would pass it.
		return launch(new Intent(RuntimeEnvironment.getApplication(), YaoYaoActivity.class).putExtra("menu", "摇一摇"));
	}

	private static YaoYaoActivity launch(Intent intent) {
		return Robolectric.buildActivity(YaoYaoActivity.class, intent).setup().get();
	}

	private static ContentTypeShowActivity detail(YaoYaoActivity a) throws Exception {
		// Winning records open with atype yaoyao_zhongjiang, unlike prizes, which use
		// yaoyao_jiangpin.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("yaoyao_zhongjiang", open.getStringExtra("atype"));
		return TestSupport.loaded(open);
	}

	// The list box once it holds at least N rows (the looper's clock moved on so that it is laid out).
	private static ViewGroup rows(final Activity a, final int n) throws Exception {
		final ViewGroup list = (ViewGroup) a.findViewById(R.id.listbox);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the looper by 50 ms so queued layout and list updates can
				// run.
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				return list.getChildCount() >= n;
			}
		});
		return list;
	}

	static void scrollToEnd(Activity a) {
		ScrollView s = (ScrollView) a.findViewById(R.id.scrollView);
		// Scrolls by the content's full height, which lands on the bottom edge.
		s.scrollTo(0, s.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// scrollTo alone sends no touch. This ACTION_MOVE at (10, 10) gives the scroll view's
		// touch handling a chance to see that the end was reached.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
	}

	// The row of LIST that shows TEXT.
	static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		// Fails the test when no row shows the text.
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(View v, String text) {
		// A TextView matches only on exactly equal text, with no partial or trimmed match.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().equals(text);
		}
		// The search goes depth-first through child views, and a plain View that is not a group
		// never matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	// Registers a new member as the register form does and logs the app in as that member.
	private static void loginAsNewMember() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		BaseAuthCode auth = new BaseAuthCode(app);
		String key = MemberModel.getMemberKey();
		String serial = MemberModel.getSerialNum();
		// nanoTime makes the user name differ on each run, so registration does not meet an
		// existing name.
		String info = "passwd=yy123456&user=yy" + System.nanoTime() + "&SecretKey=" + key + "&SerialNum=" + serial;
		HttpURLConnection c = (HttpURLConnection) new URL(L.url.memberRegister).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The URL-encoded info is encrypted with keyEncrypt, and the sign is computed over the
		// serial number only.
		out.write(("userinfo=" + auth.keyEncrypt(URLEncoder.encode(info, "UTF-8"), null) + "&sign=" + auth.getSign(serial)).getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes Scanner read the whole reply body as one token.
		JSONObject m = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// Only the returned mid and the key used for registering are stored in the member
		// preferences.
		app.getSharedPreferences("member", 0).edit().putString("mid", m.getString("mid")).putString("SecretKey", key).commit();
	}
}
