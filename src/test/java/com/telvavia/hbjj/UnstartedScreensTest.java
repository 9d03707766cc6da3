/*
 * Opens screens that no other screen starts, each built directly from its class, and checks them
 * against ReplacementServer. The tests cover SettingActivity's greeting, which reads the local
 * member table. They cover MemberInfoActivity's use of the session key from a real login, and its
 * logout when the server has a different key. SetDefaultActivity is run in its three modes,
 * selected by the "n" extra. The plate list of WeiFaTiXingActivity is added to and deleted from.
 * ContentShowSevActivity is compared with SrhServiceActivity and driven through its popups. An
 * image download and a video stream are checked last. loginAs and idleUntil from TestSupport carry
 * the login state and the waits for background requests.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** The screens that nothing in the app starts, opened as Android opens an activity of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

	/**
	 * The seeded member id used for loginAs, the local member row and the server record.
	 */
	private static final String MID = "17";

	/**
	 * Reads the title of the first row in R.id.setMember, which holds the greeting.
	 */
	private static String rowTitle(Activity a) {
		return ((TextView) ((LinearLayout) a.findViewById(R.id.setMember)).getChildAt(0).findViewById(R.id.itemTitle)).getText().toString();
	}

	/** SettingActivity shows "设置用户", or greets a member known in db:member; the row opens MemberActivity. */
	@Test
	public void settingGreetsKnownMemberAndOpensMemberActivity() throws Exception {
		Activity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Before any login, the row shows the default title.
		assertEquals("设置用户", rowTitle(a));
		TestSupport.loginAs(MID);
		ContentValues row = new ContentValues();
		row.put("mid", MID);
		row.put("username", "zhengshi");
		row.put("nickname", "郑十");
		// The local row uses the same mid as the login. A fresh SettingActivity is built because
		// the greeting is read at setup.
		new MemberSqlite(a).create(row);
		a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("您好，郑十", rowTitle(a));
		((LinearLayout) a.findViewById(R.id.setMember)).getChildAt(0).performClick();
		assertEquals(MemberActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The legacy key: after a login through MemberActivity, MemberInfoActivity gets the member with mid + authcode; a refused key logs out and closes. */
	@Test
	public void memberInfoUsesTheSessionKeyOfTheLogin() throws Exception {
		final MemberActivity login = Robolectric.buildActivity(MemberActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("zhengshi");
		((EditText) login.findViewById(R.id.edit_passwd)).setText("zs654321");
		login.findViewById(R.id.login_submit).performClick();
		// The login screen showing R.id.edit_nickname marks a finished login.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.edit_nickname) != null;
			}
		});
		final Activity info = Robolectric.buildActivity(MemberInfoActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) info.findViewById(R.id.reg_username)).getText().toString().equals("zhengshi");
			}
		});
		JSONObject m = TestSupport.server().member(MID);
		// The server's integer point value is compared with the shown text.
		assertEquals(String.valueOf(m.getInt("point")), ((TextView) info.findViewById(R.id.jifen)).getText().toString());
		assertEquals(m.getString("nickname"), ((TextView) info.findViewById(R.id.nickname)).getText().toString());
		// MemberInfoActivity copies the phone into the "data" preferences.
		assertEquals(m.getString("phone"), info.getSharedPreferences("data", 0).getString("phone", null));
		info.findViewById(R.id.nicknamebox).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		// The nickname row starts an intent with n = 3 and the current nickname as v. These are
		// the same extras the nickname mode of SetDefaultActivity receives below.
		assertEquals(3, next.getIntExtra("n", 0));
		assertEquals(m.getString("nickname"), next.getStringExtra("v"));

		// Changing the server-side key makes the next request refused. The activity then finishes,
		// and the stored mid is set to the empty string.
		m.put("SecretKey", "changed elsewhere");
		final Activity refused = Robolectric.buildActivity(MemberInfoActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return refused.isFinishing();
			}
		});
		assertEquals("", refused.getSharedPreferences("member", 0).getString("mid", null));
	}

	/** SetDefaultActivity sets the phone, the city and the nickname on the server and keeps them locally. */
	@Test
	public void setDefaultSetsPhoneCityAndNickname() throws Exception {
		TestSupport.loginAs(MID);
		JSONObject m = TestSupport.server().member(MID);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetDefaultActivity.class);
		Activity a = Robolectric.buildActivity(SetDefaultActivity.class, intent.putExtra("n", 1)).setup().get();
		((EditText) a.findViewById(R.id.edit_phone)).setText("1380000");
		a.findViewById(R.id.submit).performClick();
		// A seven-digit phone is rejected without a server call, so the toast is there at once.
		assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edit_phone)).setText("13912345678");
		a.findViewById(R.id.submit).performClick();
		TestSupport.toastSaid("已设置成功");
		assertEquals("13912345678", m.getString("phone"));
		assertEquals("13912345678", a.getSharedPreferences("data", 0).getString("phone", null));

		a = Robolectric.buildActivity(SetDefaultActivity.class, intent.putExtra("n", 2)).setup().get();
		((Spinner) a.findViewById(R.id.hbcity)).setSelection(3);
		a.findViewById(R.id.submit).performClick();
		// The reset clears the previous success toast, so toastSaid waits for the new one.
		ShadowToast.reset();
		TestSupport.toastSaid("已设置成功");
		assertEquals("133", m.getString("city"));
		assertEquals("133", a.getSharedPreferences("data", 0).getString("hbcityid", null));

		// v holds the current nickname. Submitting it unchanged gives an immediate toast instead
		// of a request.
		a = Robolectric.buildActivity(SetDefaultActivity.class, intent.putExtra("n", 3).putExtra("v", "郑十")).setup().get();
		a.findViewById(R.id.submit).performClick();
		assertEquals("昵称没有变化", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edit_nickname)).setText("老郑");
		a.findViewById(R.id.submit).performClick();
		TestSupport.toastSaid("新昵称设置成功");
		assertEquals("老郑", m.getString("nickname"));
	}

	/** WeiFaTiXingActivity lists the member's plates, adds one and deletes one after the confirm. */
	@Test
	public void weiFaTiXingListsAddsAndDeletes() throws Exception {
		TestSupport.loginAs(MID);
		final Activity a = Robolectric.buildActivity(WeiFaTiXingActivity.class).setup().get();
		final LinearLayout list = (LinearLayout) a.findViewById(R.id.jdclists);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		// before counts the plates that were loaded first, so the new plate is expected at index
		// before.
		final int before = list.getChildCount();
		((EditText) a.findViewById(R.id.hphm)).setText("冀C11111");
		a.findViewById(R.id.submit).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == before + 1;
			}
		});
		assertEquals("冀C11111", ((TextView) list.getChildAt(before).findViewById(R.id.name)).getText().toString());
		list.getChildAt(before).findViewById(R.id.del).performClick();
		// The deletion is confirmed through the dialog's negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == before;
			}
		});
	}

	/** ContentShowSevActivity shows the tail numbers that SrhServiceActivity shows for 石家庄, then the restricted roads of its first area. */
	@Test
	public void contentShowSevShowsTailNumbersAndRoads() throws Exception {
		TestSupport.server();
		// City id "130" is stored before both activities are built, so both read the same city at
		// setup.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("hbcityid", "130").commit();
		final Activity sev = Robolectric.buildActivity(ContentShowSevActivity.class).setup().get();
		final Activity srh = Robolectric.buildActivity(SrhServiceActivity.class).setup().get();
		final int[] days = {R.id.day0, R.id.day1, R.id.day2};
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(sev, R.id.day2).length() > 0 && text(srh, R.id.day2).length() > 0;
			}
		});
		for (int i = 0; i < 3; i++) {
			// Each day's tail numbers must match between the two screens.
			assertEquals(text(srh, days[i]), text(sev, days[i]));
		}
		// Tapping R.id.xxdl loads the roads of the first area into R.id.cbox.
		sev.findViewById(R.id.xxdl).performClick();
		final LinearLayout roads = (LinearLayout) sev.findViewById(R.id.cbox);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return roads.getChildCount() > 0;
			}
		});
		assertEquals("长安区", text(sev, R.id.b_diqu));
		assertEquals("中山东路（建设大街至体育大街）：由西向东单向通行。", ((TextView) roads.getChildAt(0)).getText().toString());

		// The city list after the type list still holds cities; 唐山 then 秦皇岛 before 唐山's areas came: each keeps its own.
		popup(sev, R.id.sCity).dismiss();
		// The city popup is opened once, then the type popup. Reopening the city popup checks that
		// it still holds cities.
		popup(sev, R.id.b_type).dismiss();
		ListView cities = (ListView) popup(sev, R.id.sCity).getContentView().findViewById(R.id.lvGroup);
		// The two taps pick positions 1 and 2 back to back, so the second city is chosen before
		// the first city's areas arrive.
		cities.performItemClick(null, 1, 1);
		cities.performItemClick(null, 2, 2);
		assertEquals("秦皇岛", text(sev, R.id.sCity));
		// Waiting at least one more second of real time lets a late answer for the first city
		// arrive. The area text must still read 海港区.
		final long settled = System.nanoTime() + 1000000000L;
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.nanoTime() > settled && text(sev, R.id.b_diqu).equals("海港区");
			}
		});
		// The area popup must list the second city's two areas, not those of the first city.
		assertEquals(2, ((ListView) popup(sev, R.id.b_diqu).getContentView().findViewById(R.id.lvGroup)).getAdapter().getCount());
	}

	/** Taps VIEW of A and returns the popup it shows. */
	private static PopupWindow popup(Activity a, int view) {
		a.findViewById(view).performClick();
		// Returns the application's latest popup, which is null if the tap showed none.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** SgclShowImageActivity downloads the picture at url and shows it. */
	@Test
	public void sgclShowImageShowsTheDownloadedPicture() throws Exception {
		TestSupport.server();
		// The picture is served by ReplacementServer under its BASE address.
		Intent intent = new Intent().putExtra("url", ReplacementServer.BASE + "uploadfile/face/10.png");
		final ImageView image = (ImageView) Robolectric.buildActivity(SgclShowImageActivity.class, intent).setup().get().findViewById(R.id.showimage);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The download is shown as a bitmap 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** SpzbActivity plays the live stream from the host that the setting names (this machine in tests). */
	@Test
	public void spzbPlaysTheStreamOfTheSetting() {
		VideoView video = (VideoView) Robolectric.buildActivity(SpzbActivity.class).setup().get().findViewById(R.id.videoview);
		assertTrue(shadowOf(video).getVideoURIString().startsWith("rtsp://127.0.0.1:554/live/"));
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
