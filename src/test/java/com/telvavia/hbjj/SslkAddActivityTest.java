/*
 * Tests SslkAddActivity, the report screen: its login check, picking up to four pictures through a
 * photo dialog, viewing and deleting thumbnails, posting with the place found from the location,
 * and the upload notification. The main test starts from SslkActivity with SslkActivityTest's
 * helpers, so the post is confirmed both in the server's request log and in the refreshed 车友互动
 * list. Pictures are real JPEG files written to the paths that the camera and gallery intents use,
 * and the results are fed back with receiveResult. Background work is awaited by idling the main
 * looper until a condition holds.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.location.LocationClient;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.MyListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SslkAddActivityTest {

	/**
	 * This single address is the geocoder's result, the on-screen label and the posted row's
	 * address.
	 */
	private static final String PLACE = "河北省石家庄市长安区中山东路100号";

	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	/**
	 * A report from 发布 with a camera and a gallery picture (the gallery one lands in the next slot),
	 * a thumbnail opening DragImageActivity, one removed, the place from the location stand-in; the notification
	 * shows the steps and goes, and a pull in 车友互动 brings the post (the footer and the paging cursor stay).
	 */
	@Test
	public void postReportWithPicturesAndPlace() throws Exception {
		// Member 14's nickname is later expected on the posted row.
		TestSupport.loginAs("14");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This network fix is the last known location; its coordinates must reappear as lat and
		// lng in the POST.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(38.0428);
		fix.setLongitude(114.5149);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		SslkActivity sslk = SslkActivityTest.open();
		sslk.findViewById(R.id.label_interact).performClick();
		final MyListView topics = (MyListView) sslk.findViewById(R.id.interactlist);
		// The topic list must be loaded before leaving it, so the later pull has a list to
		// refresh.
		SslkActivityTest.waitRows(topics, 15);

		sslk.findViewById(R.id.add_sslk).performClick();
		final SslkAddActivity a = Robolectric.buildActivity(SslkAddActivity.class, shadowOf(sslk).getNextStartedActivity()).setup().get();
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, PLACE);
		address.setLocality("石家庄市");
		// The geocoder is a private field of LocationClient, reached by reflection, and its shadow
		// is set to return the one address.
		Field geocoder = LocationClient.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(a.mLocationClient)).setFromLocation(Arrays.asList(address));
		// Ten seconds of idling let the location request and the reverse lookup finish before the
		// label is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("位置:" + PLACE, text(a.getWindow().getDecorView(), R.id.weizhi));

		GridView cells = (GridView) a.findViewById(R.id.addimages);
		// The file must sit exactly where the camera intent's EXTRA_OUTPUT points, and it is
		// written only after the intent, as a camera would.
		File shot = new File(ImageTools.rootPath() + "/uploadfile", "temp_takephoto.jpg");
		Intent camera = pick(a, cells, 0, R.id.takephoto);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.fromFile(shot), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(shot, 0xE53935);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// Pictures are named by number, compared at the check below. The pause keeps the camera
		// and gallery pictures from sharing a name.
		Thread.sleep(5);
		Intent gallery = pick(a, cells, 1, R.id.photos);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File chosen = new File(a.getCacheDir(), "chosen.jpg");
		jpeg(chosen, 0x1E88E5);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		String first = open(a, cells, 0);
		String second = open(a, cells, 1);
		// Names like 1000.jpg and 1005.jpg are compared as numbers without the extension, so the
		// camera picture must have been saved first.
		assertTrue(first + " before " + second, Long.parseLong(first.replace(".jpg", "")) < Long.parseLong(second.replace(".jpg", "")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		cells.getChildAt(0).findViewById(R.id.delete).performClick();
		// Deleting slot 0 shifts the gallery picture into the first cell.
		assertEquals(second, open(a, cells, 0));

		EditText text = (EditText) a.findViewById(R.id.addtext);
		assertEquals("#实时路况#", text.getText().toString());
		text.append("车多路滑");
		a.findViewById(R.id.add).performClick();
		// The prefilled tag plus four characters is rejected, and the screen stays open.
		assertEquals("内容添加最少5个字", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		String report = "#实时路况#中山东路车多路滑 " + System.nanoTime();
		text.setText(report);
		a.findViewById(R.id.add).performClick();
		// A valid post closes the screen at once; the upload goes on under notification id 0.
		assertTrue(a.isFinishing());
		final ShadowNotificationManager notes = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals("开始上传", notes.getNotification(0).tickerText.toString());
		// Each distinct notification text is recorded while polling, until the notification is
		// cancelled and reads as null.
		final List<String> steps = new ArrayList<String>();
		steps.add(step(a, notes.getNotification(0)));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Notification n = notes.getNotification(0);
				if (n != null && !steps.contains(step(a, n))) {
					steps.add(step(a, n));
				}
				return n == null;
			}
		});
		assertEquals("[开始上传, 正在提交数据]", steps.toString());

		// Pulls the topic list that was loaded before 发布 was tapped.
		SslkActivityTest.pull(topics);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SslkActivityTest.titles(topics).indexOf(report) == 0;
			}
		});
		View post = SslkActivityTest.row(topics, 0);
		assertEquals(server.member("14").getString("nickname"), text(post, R.id.nickname));
		assertEquals(PLACE, text(post, R.id.address));
		// One picture remains because the camera picture was deleted before posting.
		assertEquals(1, ((GridView) post.findViewById(R.id.images)).getAdapter().getCount());
		String sent = null;
		// The loop runs over a copy of the log; log entries hold the path, a bar, then the sent
		// fields, and the last matching POST is kept.
		for (String r : new ArrayList<String>(server.requests())) {
			if (r.startsWith("POST /phone/szjj_interact/add|") && r.contains(report)) {
				sent = r;
			}
		}
		assertTrue(sent, sent.contains("lat=38.0428") && sent.contains("lng=114.5149")
				&& sent.contains("images=" + ReplacementServer.BASE + "uploadfile/interact/"));
		// The pull leaves the footer in place, and paging to the end afterwards still shows no
		// topic twice.
		assertEquals(1, topics.getFooterViewsCount());
		SslkActivityTest.bottom(topics);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return topics.getFooterViewsCount() == 0;
			}
		});
		List<String> titles = SslkActivityTest.titles(topics);
		assertEquals(titles.size(), new HashSet<String>(titles).size());
	}

	/** Logged out: 发布 opens the screen, which asks to log in; the dialog's button opens MemberActivity. */
	@Test
	public void loggedOutAsksToLogIn() throws Exception {
		SslkActivity sslk = SslkActivityTest.open();
		sslk.findViewById(R.id.add_sslk).performClick();
		SslkAddActivity a = Robolectric.buildActivity(SslkAddActivity.class, shadowOf(sslk).getNextStartedActivity()).setup().get();
		// The dialog appears during setup, before any tap on the screen.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您未登录，请先设置用户", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MemberActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After starting MemberActivity, the report screen finishes itself.
		assertTrue(a.isFinishing());
	}

	/** Up to four pictures: with four the add cell hides, and removing one shows it again. */
	@Test
	public void fourPicturesAtMost() throws Exception {
		TestSupport.loginAs("14");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built without an intent, so no location or list state from SslkActivity is involved.
		SslkAddActivity a = Robolectric.buildActivity(SslkAddActivity.class).setup().get();
		GridView cells = (GridView) a.findViewById(R.id.addimages);
		File chosen = new File(a.getCacheDir(), "chosen.jpg");
		jpeg(chosen, 0x43A047);
		for (int i = 0; i < 4; i++) {
			Intent gallery = pick(a, cells, i, R.id.photos);
			// The short pause gives each of the four gallery picks its own numeric name.
			Thread.sleep(2);
			shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Four picture cells plus the add cell, whose image is made invisible once the limit is
		// reached.
		assertEquals(5, cells.getChildCount());
		assertEquals(View.INVISIBLE, cells.getChildAt(4).findViewById(R.id.image).getVisibility());
		cells.getChildAt(1).findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After one removal, four cells remain and the add cell at index 3 is visible again.
		assertEquals(4, cells.getChildCount());
		assertEquals(View.VISIBLE, cells.getChildAt(3).findViewById(R.id.image).getVisibility());
	}

	/** Logged out (mid emptied, as 退出登录 does) while the picture goes up: the notification says the upload failed. */
	@Test
	public void loggedOutWhileUploadingFails() throws Exception {
		TestSupport.loginAs("14");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final SslkAddActivity a = Robolectric.buildActivity(SslkAddActivity.class).setup().get();
		File chosen = new File(a.getCacheDir(), "chosen.jpg");
		jpeg(chosen, 0x43A047);
		Intent gallery = pick(a, (GridView) a.findViewById(R.id.addimages), 0, R.id.photos);
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		((EditText) a.findViewById(R.id.addtext)).setText("#实时路况#中山东路车多路滑");
		a.findViewById(R.id.add).performClick();
		// The mid is emptied right after the tap while the upload runs; commit writes it
		// synchronously.
		a.getSharedPreferences("member", 0).edit().putString("mid", "").commit();
		final ShadowNotificationManager notes = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "上传失败".equals(step(a, notes.getNotification(0)));
			}
		});
	}

	private static String step(Context c, Notification n) {
		// Inflates the notification's RemoteViews against the context and reads the text the user
		// sees.
		return text(n.contentView.apply(c, null), R.id.content_view_text);
	}

	/** Taps the add cell at AT and a button of the photo dialog; returns the outside screen's intent. */
	private static Intent pick(SslkAddActivity a, GridView cells, int at, int button) {
		// Idling lets the grid lay out its cells before one is clicked. The dialog must close
		// after the button tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		cells.getChildAt(at).findViewById(R.id.image).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Taps the thumbnail at AT, shows the DragImageActivity it starts and returns its picture's name. */
	private static String open(SslkAddActivity a, GridView cells, int at) {
		// Besides returning the name, this checks that the folder extra is uploadfile and that
		// DragImageActivity actually shows a drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		cells.getChildAt(at).findViewById(R.id.image).performClick();
		Intent drag = shadowOf(a).getNextStartedActivity();
		assertEquals("uploadfile", drag.getStringExtra("imageFolder"));
		DragImageActivity shown = Robolectric.buildActivity(DragImageActivity.class, drag).setup().get();
		assertNotNull(((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
		return drag.getStringExtra("imagePath");
	}

	/** Writes a real JPEG of one colour, as a camera or a gallery would. */
	private static void jpeg(File f, int rgb) throws Exception {
		// A 120 by 90 image is filled pixel by pixel. mkdirs creates the parent folder, such as
		// uploadfile, if it doesn't exist yet.
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 90; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		f.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", f);
	}
}
