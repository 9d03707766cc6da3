/*
 * Checks that three actions on the detail screen ask the user to log in when no member is logged
 * in: opening a win page, claiming a win, and submitting a trip sign-up from its popup. Each step
 * reads the latest AlertDialog. asksToLogIn also compares it with the dialog seen before, so an
 * old dialog left over from an earlier step cannot pass.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvavia.hbjj.model.MemberModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContentTypeShowActivityTest {

	/** Logged out, the win, its claim and a trip sign-up show the login dialog instead of crashing. */
	@Test
	public void loggedOutRequestsShowLoginDialog() throws Exception {
		TestSupport.server();
		// Never logged in: building the win page alone must raise the dialog.
		Robolectric.buildActivity(ContentTypeShowActivity.class, open("yaoyao_zhongjiang", "10")).setup();
		asksToLogIn(null);

		// Logging in lets the win page load; the member is then logged out through MemberModel
		// before the claim.
		TestSupport.loginAs("13");
		ContentTypeShowActivity win = TestSupport.loaded(open("yaoyao_zhongjiang", "10"));
		new MemberModel(win).loginout();
		win.findViewById(R.id.btmbtn).performClick();
		// The claim first shows its own dialog; pressing its negative button and idling the main
		// looper must then bring up the login dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog ask = asksToLogIn(null);

		ContentTypeShowActivity trip = TestSupport.loaded(open("kuailechufa", "5"));
		trip.findViewById(R.id.btmbtn).performClick();
		// The trip sign-up asks for a phone number in a popup window rather than a dialog.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.edit_phone)).setText("13800000013");
		popup.findViewById(R.id.yes).performClick();
		// Passing the previous login dialog makes sure a new one was shown.
		asksToLogIn(ask);
	}

	/**
	 * before is null on the first check, when there is no earlier dialog to tell apart.
	 */
	private static AlertDialog asksToLogIn(AlertDialog before) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, ask);
		assertEquals("您未登录，请先设置用户", shadowOf(ask).getMessage().toString());
		return ask;
	}

	/**
	 * Every screen gets menu 详情; atype and id choose what it shows.
	 */
	private static Intent open(String atype, String id) {
		return new Intent(RuntimeEnvironment.getApplication(), ContentTypeShowActivity.class)
				.putExtra("atype", atype).putExtra("id", id).putExtra("menu", "详情");
	}
}
