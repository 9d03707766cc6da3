/*
 * Exercises the member screen against the replacement server: checking a stored login, logging in
 * from the main screen, registering, editing the profile with a camera face, changing the password
 * and switching accounts. State passes through the "member" shared preferences, which tests clear
 * or seed before building MemberActivity and then compare with TestSupport.server().member(id).
 * register() leaves a new member on the centre for the tests that need one. The form helpers type
 * into fields and press submit, and centreShows polls until the centre layout shows the expected
 * nickname.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.ImageTools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {

	@Before
	public void setUp() {
		// Every test starts with the replacement server that TestSupport hands out.
		TestSupport.server();
	}

	/** Member centre: a stored login is checked with the server (shape b) and the centre shows the member. */
	@Test
	public void centreChecksStoredLogin() throws Exception {
		TestSupport.loginAs("11");
		final MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView t = (TextView) a.findViewById(R.id.edit_nickname);
				return t != null && t.getText().toString().equals("李四");
			}
		});
	}

	/** Member centre: a session key the server no longer takes shows its msg and the login form. */
	@Test
	public void centreWithStaleKeyShowsLoginForm() throws Exception {
		TestSupport.loginAs("11");
		// The stored mid stays valid, but the key is replaced by one the server rejects, which
		// forces the login form.
		prefs().edit().putString("SecretKey", "StaleSessionKey").commit();
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		TestSupport.toastSaid("登录已失效，请重新登录");
		assertNotNull(a.findViewById(R.id.login_submit));
		assertEquals("用户登录", text(a, R.id.label_top_title));
	}

	/** Log in from the main screen's face: a wrong password stays on the form; a good one fills prefs member, back gives 10 and the header shows the member. */
	@Test
	public void loginFromMainScreen() throws Exception {
		// Clearing prefs makes the main screen start logged out, so its face opens MemberActivity
		// for a result.
		prefs().edit().clear().commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.memberFace).performClick();
		IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// The member screen is built from the intent the main screen asked for, so its result can
		// be fed back to main through receiveResult.
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class, open.intent).setup().get();
		login(a, "zhangsan", "zs654321");
		TestSupport.toastSaid("用户名或密码错误");
		// A failed login empties the password field and stores nothing in prefs.
		assertEquals("", text(a, R.id.edit_passwd));
		assertFalse(prefs().contains("mid"));

		login(a, "zhangsan", "zs123456");
		centreShows(a, "张三");
		JSONObject m = TestSupport.server().member("10");
		String[] keys = {"mid", "SecretKey", "username", "nickname", "phone", "city", "face", "email"};
		for (int i = 0; i < keys.length; i++) {
			// Each stored field must equal the server's member record. The key name is the failure
			// message, so a mismatch names the field.
			assertEquals(keys[i], m.getString(keys[i]), prefs().getString(keys[i], null));
		}
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Back from the centre finishes with result code 10, the code the main screen reloads on.
		assertEquals(10, shadowOf(a).getResultCode());
		shadowOf(main).receiveResult(open.intent, 10, shadowOf(a).getResultIntent());
		assertEquals("zhangsan", text(main, R.id.memberText));
		final ImageView face = (ImageView) main.findViewById(R.id.memberFace);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return face.getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	/** Register: the form's checks show their messages; a good form creates the member, logs in, shows the centre and keeps what was typed and the member key. */
	@Test
	public void registerChecksFormAndLogsIn() throws Exception {
		prefs().edit().clear().commit();
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		a.findViewById(R.id.topRightBtn).performClick();
		assertEquals("用户注册", text(a, R.id.label_top_title));
		// A base-36 nanoTime suffix gives each run a new user name, so registering never hits an
		// existing account.
		String name = "r" + Long.toString(System.nanoTime(), 36);
		// Each row breaks exactly one rule, in this order: name too short, short password,
		// mismatched repeat, email without a dot part, ten-digit phone. Column 5 is the toast
		// expected for that row.
		String[][] bad = {
				{"r", "pw123456", "pw123456", "r@mail.example", "13912345678", "用户名格式不正确"},
				{name, "pw12", "pw12", "r@mail.example", "13912345678", "密码格式不正确"},
				{name, "pw123456", "pw123457", "r@mail.example", "13912345678", "两次输入的密码不一致"},
				{name, "pw123456", "pw123456", "r@mail", "13912345678", "邮箱格式不正确"},
				{name, "pw123456", "pw123456", "r@mail.example", "1391234567", "手机号输入不正确"}};
		int sent = TestSupport.server().requests().size();
		for (int i = 0; i < bad.length; i++) {
			fillRegister(a, bad[i]);
			assertEquals(bad[i][5], ShadowToast.getTextOfLatestToast());
		}
		// The request count must not change, which shows the invalid forms are rejected before
		// anything is sent.
		assertEquals(sent, TestSupport.server().requests().size());

		((Spinner) a.findViewById(R.id.spinner_hbcity)).setSelection(2);
		fillRegister(a, new String[] {name, "pw123456", "pw123456", name + "@mail.example", "13912345678"});
		// A new member has no nickname, so the centre is recognised by an empty nickname field.
		centreShows(a, "");
		assertEquals(name, text(a, R.id.edit_username));
		SharedPreferences p = prefs();
		JSONObject m = TestSupport.server().member(p.getString("mid", ""));
		assertEquals(name, m.getString("username"));
		assertEquals(m.getString("SecretKey"), p.getString("SecretKey", null));
		assertEquals(name, p.getString("username", null));
		assertEquals("13912345678", p.getString("phone", null));
		assertEquals("132", p.getString("city", null));
		assertEquals(name + "@mail.example", p.getString("email", null));
		// The key saved after registering passes the app's own member-key check.
		assertTrue(new BaseAuthCode(a).checkMemberKey());
	}

	/** Edit the profile: camera to thumbface/a_memberface.jpg, the crop, new fields → editMember; prefs and a reopened centre show them and the new face. */
	@Test
	public void editProfileWithCameraFace() throws Exception {
		// The camera target is under external storage, so storage is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MemberActivity a = register();
		a.findViewById(R.id.image_face).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.takephoto).performClick();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture intent names the file the camera should write. The test writes that file
		// itself, because no camera runs.
		File shot = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		assertEquals(new File(ImageTools.rootPath(), "thumbface/a_memberface.jpg"), shot);
		shot.getParentFile().mkdirs();
		// A plain 640×480 orange JPEG drawn with AWT stands for the photo, because the test
		// process cannot decode or create images through a camera.
		BufferedImage photo = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = photo.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 640, 480);
		ImageIO.write(photo, "jpg", shot);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(shot.getPath(), crop.intent.getData().getPath());
		// The crop step is simulated by returning a 300×300 bitmap in the "data" extra, as a crop
		// activity would.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(shot.getPath()), 300, 300, true);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// After the crop, the raw shot is deleted and the cropped face is kept as
		// temp_memberface.jpg.
		assertFalse(shot.exists());
		assertTrue(new File(ImageTools.rootPath(), "thumbface/temp_memberface.jpg").exists());

		type(a, R.id.edit_nickname, "新昵称");
		type(a, R.id.edit_phone, "13711112222");
		type(a, R.id.edit_email, "new@mail.example");
		((Spinner) a.findViewById(R.id.edit_city)).setSelection(4);
		a.findViewById(R.id.checkedit).performClick();
		TestSupport.toastSaid("修改成功");
		SharedPreferences p = prefs();
		String face = TestSupport.server().member(p.getString("mid", "")).getString("face");
		// The server kept the uploaded face as a .jpg under uploadfile/face/, and prefs hold the
		// same URL.
		assertTrue(face, face.startsWith(ReplacementServer.BASE + "uploadfile/face/") && face.endsWith(".jpg"));
		assertEquals(face, p.getString("face", null));
		assertEquals("新昵称", p.getString("nickname", null));
		assertEquals("13711112222", p.getString("phone", null));
		assertEquals("134", p.getString("city", null));
		assertEquals("new@mail.example", p.getString("email", null));

		// A freshly built screen proves the edits come back from storage, not from the old
		// screen's fields.
		final MemberActivity again = Robolectric.buildActivity(MemberActivity.class).setup().get();
		centreShows(again, "新昵称");
		assertEquals("13711112222", text(again, R.id.edit_phone));
		assertEquals("new@mail.example", text(again, R.id.edit_email));
		assertEquals(4, ((Spinner) again.findViewById(R.id.edit_city)).getSelectedItemPosition());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) again.findViewById(R.id.image_face)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	/** Change the password: a wrong old password shows the msg; afterwards only the new password logs in. */
	@Test
	public void changePassword() throws Exception {
		MemberActivity a = register();
		String name = prefs().getString("username", null);
		a.findViewById(R.id.editpasswd).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		MemberEditPasswdActivity e = Robolectric.buildActivity(MemberEditPasswdActivity.class, next).setup().get();
		changePasswd(e, "pw999999", "np123456", "np123456");
		TestSupport.toastSaid("原密码错误");
		// A wrong old password leaves the change screen open so the user can retry.
		assertFalse(e.isFinishing());
		changePasswd(e, "pw123456", "np123456", "np123456");
		TestSupport.toastSaid("修改成功");
		assertTrue(e.isFinishing());

		// The change button on the centre brings back the login form for the checks below.
		a.findViewById(R.id.change).performClick();
		login(a, name, "pw123456");
		TestSupport.toastSaid("用户名或密码错误");
		login(a, name, "np123456");
		centreShows(a, "");
	}

	/** Switch account: the centre's change button shows the login form; logging in as the other member replaces the stored one. */
	@Test
	public void switchAccount() throws Exception {
		TestSupport.loginAs("11");
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		centreShows(a, "李四");
		a.findViewById(R.id.change).performClick();
		assertEquals("用户登录", text(a, R.id.label_top_title));
		login(a, "zhangsan", "zs123456");
		centreShows(a, "张三");
		assertEquals("10", prefs().getString("mid", null));
		assertEquals("zhangsan", prefs().getString("username", null));
		assertEquals(TestSupport.server().member("10").getString("SecretKey"), prefs().getString("SecretKey", null));
	}

	// A fresh member registered through the form, left on the centre.
	static MemberActivity register() throws Exception {
		// Prefs are cleared so the screen opens on the login form, where the top right button
		// switches to registration.
		prefs().edit().clear().commit();
		MemberActivity a = Robolectric.buildActivity(MemberActivity.class).setup().get();
		a.findViewById(R.id.topRightBtn).performClick();
		String name = "r" + Long.toString(System.nanoTime(), 36);
		fillRegister(a, new String[] {name, "pw123456", "pw123456", name + "@mail.example", "13912345678"});
		centreShows(a, "");
		return a;
	}

	/**
	 * Fields go in order: name, password, repeated password, email, phone. A sixth entry, if
	 * present, is the expected toast and is ignored here.
	 */
	private static void fillRegister(MemberActivity a, String[] v) {
		type(a, R.id.edit_username, v[0]);
		type(a, R.id.edit_passwd, v[1]);
		type(a, R.id.edit_passwd1, v[2]);
		type(a, R.id.edit_email, v[3]);
		type(a, R.id.edit_phone, v[4]);
		a.findViewById(R.id.register_submit).performClick();
	}

	private static void login(MemberActivity a, String user, String passwd) {
		// Clearing earlier toasts keeps toastSaid from matching a message left by a previous
		// attempt.
		ShadowToast.reset();
		type(a, R.id.edit_username, user);
		type(a, R.id.edit_passwd, passwd);
		a.findViewById(R.id.login_submit).performClick();
	}

	private static void changePasswd(MemberEditPasswdActivity e, String old, String now, String again) {
		ShadowToast.reset();
		type(e, R.id.edit_oldpasswd, old);
		type(e, R.id.edit_newpasswd, now);
		type(e, R.id.edit_againpasswd, again);
		e.findViewById(R.id.checkedit).performClick();
	}

	private static void centreShows(final MemberActivity a, final String nickname) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// editpasswd exists only in the centre layout. Checking the nickname as well waits
				// until the member data has filled in.
				return a.findViewById(R.id.editpasswd) != null && text(a, R.id.edit_nickname).equals(nickname);
			}
		});
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same file the activity and the other tests read as "member".
		return RuntimeEnvironment.getApplication().getSharedPreferences("member", 0);
	}
}
