/*
 * Walks the actor sign-up flow in one test: the call page opened from the 精彩互动 menu, its sign-up
 * button, the clause screen, then the form screen of the same activity. submit writes one value
 * into each id of FIELDS in that array's order and clicks submit, so the values array must line up
 * with FIELDS. Validation outcomes are read from the latest toast, and the camera is answered
 * through the shadow activity with a bitmap. The application that was sent is found in the
 * server's request log after an index recorded just before it.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContentFormActivityTest {

	/**
	 * The nine form inputs, in the order submit fills them; index 0 is the name, the only value
	 * the test changes.
	 */
	private static final int[] FIELDS = {R.id.xingming, R.id.xingbie, R.id.nianling, R.id.shengao, R.id.tizhong,
			R.id.dianhua, R.id.chengshi, R.id.dizhi, R.id.beizhu};

	/** Actor sign-up: the call and 在线报名, the clause, the form's checks, a camera photo, the application sent, the success page and an empty form again, whose new entry needs its own photo. */
	@Test
	public void actorCallClauseFormAndSuccess() throws Exception {
		final ReplacementServer server = TestSupport.server();
		final ContentTypeShowActivity call = Robolectric.buildActivity(ContentTypeShowActivity.class,
				TestSupport.fromMenu("精彩互动", "演员报名")).setup().get();
		// The call page's text arrives after a reply, so the test waits for its title before
		// reading tel and content.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(call, R.id.name_product).equals("交通安全公益短片招募群众演员");
			}
		});
		assertEquals("电话：0311-00000010,0311-00000011", text(call, R.id.tel));
		assertTrue(text(call, R.id.content).startsWith("公益短片《平安回家》现招募群众演员50名"));
		call.findViewById(R.id.zxbm).performClick();

		// The form is built from the intent the sign-up click queued, so it gets whatever extras
		// the call page passed.
		final ContentFormActivity form = Robolectric.buildActivity(ContentFormActivity.class,
				shadowOf(call).getNextStartedActivity()).setup().get();
		assertEquals("条款与条件", text(form, R.id.label_top_title));
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(form, R.id.clause).startsWith("一、报名者须年满18周岁");
			}
		});
		// Agreeing switches the same activity from the clause to the form, as the title change
		// shows.
		form.findViewById(R.id.yes).performClick();
		assertEquals("报名表单", text(form, R.id.label_top_title));
		String[] values = {"张", "女", "25", "165cm", "50kg", "13800000013", "石家庄", "中华北大街100号", "有表演经验"};
		// A one-character name breaks the 2 to 4 character rule, which is reported before the
		// photo check.
		submit(form, values);
		assertEquals("姓名长度为2-4个汉字", ShadowToast.getTextOfLatestToast());
		values[0] = "赵小六";
		// With a valid name, the missing photo is the next rule reported.
		submit(form, values);
		assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.addphoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.takephoto).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Returns a 120 by 160 bitmap under the data extra as the capture result, which gives the
		// form its photo.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)));
		// Requests before this index belong to earlier steps, so only later ones are searched for
		// the application.
		final int from = server.requests().size();
		submit(form, values);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(form, R.id.label_top_title).equals("报名成功");
			}
		});
		String sent = "";
		// Keeps the last matching POST; if none matches, sent stays empty and the assertion fails
		// with it as message.
		for (String r : server.requests().subList(from, server.requests().size())) {
			sent = r.startsWith("POST /phone/szjj_formguide/qzyybm|") ? r : sent;
		}
		assertTrue(sent, sent.contains("xingming=赵小六") && sent.contains("dizhi=中华北大街100号") && sent.contains("zhaopian="));

		// Signing up again must clear every field and drop the photo, so the next valid submit is
		// refused for lacking one.
		form.findViewById(R.id.baoming).performClick();
		assertEquals("报名表单", text(form, R.id.label_top_title));
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals("", text(form, FIELDS[i]));
		}
		values[0] = "钱小七";
		// Clearing the toasts stops the earlier 请上传照片 from satisfying the final check by itself.
		ShadowToast.reset();
		submit(form, values);
		assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Overwrites every field on each call, so no value lingers from an earlier submit.
	 */
	private static void submit(Activity form, String[] values) {
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
		}
		form.findViewById(R.id.submit).performClick();
	}
}
