/*
 * Checks SgclActivity in two stages. First, the phone must pass the format check before it is
 * stored in prefs "data" under "phone". Then each of three buttons starts ACTION_IMAGE_CAPTURE
 * with its own output file under external storage. The test writes a JPEG there itself and returns
 * RESULT_OK with no data, as a camera does, then checks the button label and the image's height.
 * The last step recreates the activity while the camera is out, so the result must still land
 * after recreation.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SgclActivityTest {

	/** The phone form first (kept in prefs data/phone), then each evidence photo from the camera, shown at its aspect, also when the screen was recreated while the camera was open. */
	@Test
	public void phoneThenThePhotosFromTheCamera() throws Exception {
		// The media provider from TestSupport is prepared before the activity is set up.
		TestSupport.mediaProvider();
		ActivityController<SgclActivity> c = Robolectric.buildActivity(SgclActivity.class).setup();
		Activity a = c.get();
		((EditText) a.findViewById(R.id.edit_phone)).setText("12345");
		a.findViewById(R.id.submit).performClick();
		assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edit_phone)).setText("13912345678");
		a.findViewById(R.id.submit).performClick();
		assertEquals("13912345678", a.getSharedPreferences("data", 0).getString("phone", null));

		// buttons[i] pairs with images[i], and the i-th button's photo is image_(i+1).jpg.
		int[] buttons = {R.id.takePicture_pzc, R.id.takePicture_qjt, R.id.takePicture_xsz};
		int[] images = {R.id.img_pzc, R.id.img_qjt, R.id.img_xsz};
		for (int i = 0; i < 3; i++) {
			a.findViewById(buttons[i]).performClick();
			Intent camera = shadowOf(a).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			assertEquals(new File(Environment.getExternalStorageDirectory(), "szjj/sgcl/image_" + (i + 1) + ".jpg"), photo);
			FileOutputStream out = new FileOutputStream(photo);
			// The heights 100, 150 and 200 against width 200 give three different aspects.
			Bitmap.createBitmap(200, 100 + 50 * i, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
			assertEquals("已拍摄", ((Button) a.findViewById(buttons[i])).getText().toString());
			ViewGroup.LayoutParams p = a.findViewById(images[i]).getLayoutParams();
			// The height is the view's width scaled by the photo's aspect. For example, with i=1 a
			// width of 400 gives 400*150/200 = 300, using integer division.
			assertEquals(p.width * (100 + 50 * i) / 200, p.height);
		}

		a.findViewById(R.id.takePicture_qjt).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		// recreate replaces the activity, and the old camera intent's result goes to the new
		// instance, so the button state must survive recreation.
		a = c.recreate().get();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("已拍摄", ((Button) a.findViewById(R.id.takePicture_qjt)).getText().toString());
	}
}
