/*
 * Drives the question-adding screen in Robolectric against the TestSupport server.
 * askWithPicturesAndPlace goes through the login and length checks, attaching pictures, the
 * location label and the upload, then confirms the result in two MyztcActivity lists.
 * galleryPictureKeepsAddTileLast checks where new pictures go in the grid. The helpers place and
 * pick are shared, and MyztcReplyActivityTest also calls place, so the fixed GPS fix and geocoder
 * answer feed both screens. The tests share process-wide state: the server, the login held through
 * MemberModel, and the shadowed system services.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.model.MemberModel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyztcAddActivityTest {

	static final String PLACE = "石家庄市长安区中山东路";

	/** Asking needs a login and 10 characters; a camera photo, a gallery picture and the place go with it; the screen closes, the notification runs, the question is listed and under 全部. */
	@Test
	public void askWithPicturesAndPlace() throws Exception {
		// With the server in place and the member logged out, the first click below must show the
		// login dialog.
		TestSupport.server();
		new MemberModel(RuntimeEnvironment.getApplication()).loginout();
		final MyztcAddActivity a = Robolectric.buildActivity(MyztcAddActivity.class).setup().get();
		// The screen's LocationClient runs on the main looper. Idling 15000 ms after the shadowed
		// fix and geocoder answer are installed lets it reach a scan, so the place label is filled
		// before sending.
		place(a.mLocationClient, 15000);
		assertEquals("位置:" + PLACE, ((TextView) a.findViewById(R.id.weizhi)).getText().toString());

		EditText text = (EditText) a.findViewById(R.id.addtext);
		text.setText("少于十个字");
		// The text is short and nobody is logged in, yet the login dialog appears, so the login
		// check comes before the length check here.
		a.findViewById(R.id.add).performClick();
		assertEquals("您未登录，请先设置用户", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.loginAs("15");
		a.findViewById(R.id.add).performClick();
		assertEquals("内容添加最少10个字", ShadowToast.getTextOfLatestToast());

		pick(a, true);
		pick(a, false);
		// System.nanoTime makes the content unique, so the check for it at index 0 cannot match a
		// question from an earlier run.
		final String content = "路口的指示牌被树挡住了，请尽快处理" + System.nanoTime();
		text.setText(content);
		a.findViewById(R.id.add).performClick();
		assertTrue(a.isFinishing());
		final ShadowNotificationManager notices = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification 0 is the upload notice posted as the screen finishes. The wait below treats
		// an empty notification manager as the end of the upload.
		assertEquals("开始上传", notices.getNotification(0).tickerText);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notices.size() == 0;
			}
		});

		// The list with no extras and the one started with type "all" must both show the new
		// question first.
		final MyztcActivity list = MyztcActivityTest.start(null);
		final MyztcActivity mine = MyztcActivityTest.start(new Intent().putExtra("type", "all"));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MyztcActivityTest.titles(list).indexOf(content) == 0 && MyztcActivityTest.titles(mine).indexOf(content) == 0;
			}
		});
		HashMap<String, Object> row = mine.guestlist.get(0);
		assertEquals(PLACE, row.get("address"));
		// One camera picture and one gallery picture were attached, so the stored image field
		// splits on '|' into exactly two entries.
		assertEquals(2, String.valueOf(row.get("image")).split("\\|").length);
	}

	/** A gallery picture after the camera's pictures were deleted goes before the add tile, which stays last. */
	@Test
	public void galleryPictureKeepsAddTileLast() throws Exception {
		TestSupport.loginAs("15");
		MyztcAddActivity a = Robolectric.buildActivity(MyztcAddActivity.class).setup().get();
		// Two camera picks leave datas as two pictures followed by the add tile, whose type is
		// "0".
		pick(a, true);
		pick(a, true);
		for (int i = 0; i < 2; i++) {
			// Deleting position 0 twice removes both camera pictures, because each delete shifts
			// the next picture into position 0.
			a.sslkAddAdapter.getView(0, null, a.addimages).findViewById(R.id.delete).performClick();
		}
		pick(a, false);
		// After the gallery pick datas must be [picture, add tile]. A picture appended after the
		// tile would leave the tile first and fail the type check.
		assertEquals(2, a.datas.size());
		assertEquals("0", a.datas.getLast().get("type"));
	}

	/** Sets a GPS fix and its address, and runs the location client to its next scan. */
	static void place(LocationClient client, int span) {
		// The coordinates only give the shadowed LocationManager a last known GPS fix; the
		// displayed address comes from the geocoder answer set below.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.0428);
		fix.setLongitude(114.5149);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, PLACE);
		address.setLocality("石家庄市");
		// The Geocoder is read from the client's private field "geocoder" by reflection, so
		// renaming that field breaks this helper.
		shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(Collections.singletonList(address));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(span));
	}

	// Taps the add tile, then 拍照 or 从相册选择, and hands back a JPEG as the camera or the gallery would.
	private static void pick(MyztcAddActivity a, boolean camera) throws Exception {
		// The add tile is the first entry whose type is "0". The loop assumes datas always holds
		// one.
		int tile = 0;
		while (!"0".equals(a.datas.get(tile).get("type"))) {
			tile++;
		}
		TestSupport.mediaProvider();
		// The media provider and a mounted external storage state are prepared before the tap, so
		// both photo sources run in a ready environment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.sslkAddAdapter.getView(tile, null, a.addimages).findViewById(R.id.image).performClick();
		a.photoDialog.findViewById(camera ? R.id.takephoto : R.id.photos).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		File jpeg;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
			// For the camera the screen chooses the output file through EXTRA_OUTPUT. The test
			// writes the JPEG there and returns an empty intent, as a camera does.
			jpeg = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			assertEquals(new File(ImageTools.rootPath() + "/uploadfile", "temp_takephoto.jpg"), jpeg);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
			// For the gallery the test picks its own cache file and returns it as the result's
			// data URI.
			jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		}
		jpeg.getParentFile().mkdirs();
		// A 160x120 solid bitmap compressed at quality 90 gives a real, decodable JPEG. Blue and
		// red keep the two sources apart.
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(camera ? Color.BLUE : Color.RED);
		FileOutputStream out = new FileOutputStream(jpeg);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		int before = a.datas.size();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(Uri.fromFile(jpeg)));
		// Each accepted result must add exactly one entry to datas.
		assertEquals(before + 1, a.datas.size());
	}
}
