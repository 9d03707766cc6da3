package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {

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
}
