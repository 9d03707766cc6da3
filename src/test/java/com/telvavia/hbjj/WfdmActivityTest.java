/*
 * Checks the violation-code lookup in WfdmActivity end to end against the test server. Each round
 * types a code and clicks submit through ask, then waits until the reply is rendered before
 * asserting. A found code fills cbox with one row, and a miss shows ubox with the error text. All
 * three lookups reuse one activity, so each wait has to key on something that changes between
 * rounds rather than on the row count alone.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static com.telvavia.hbjj.TestSupport.text;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfdmActivityTest {

	/** Violation codes: a code shows its act, points and fine, and the optional texts only when present; an unknown code shows the not-found message. */
	@Test
	public void codeShowsPointsFineAndTexts() throws Exception {
		// Started before the activity is built so its lookups have a server to answer them.
		TestSupport.server();
		final WfdmActivity wfdm = Robolectric.buildActivity(WfdmActivity.class).setup().get();
		final LinearLayout cbox = (LinearLayout) wfdm.findViewById(R.id.cbox);
		final LinearLayout ubox = (LinearLayout) wfdm.findViewById(R.id.ubox);

		ask(wfdm, "1711");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A single row alone is not enough, because the box must also be visible before
				// the row's views are read.
				return cbox.getChildCount() == 1 && cbox.getVisibility() == View.VISIBLE;
			}
		});
		View code = cbox.getChildAt(0);
		// The four fields are joined with spaces so one assertion covers code, act, points and
		// fine in that order.
		assertEquals("1711 饮酒后驾驶机动车的 12 1500元", text(code, R.id.code) + " " + text(code, R.id.wfxw) + " "
				+ text(code, R.id.kffs) + " " + text(code, R.id.fkje));
		assertEquals("罚款、记分、暂扣驾驶证|暂扣机动车驾驶证六个月|1000元以上2000元以下",
				text(code, R.id.xzcf) + "|" + text(code, R.id.cfcs) + "|" + text(code, R.id.fkbz));
		assertEquals(View.VISIBLE, code.findViewById(R.id.label_cfcs).getVisibility());

		ask(wfdm, "1345");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// cbox already holds one row from the 1711 lookup, so the wait also checks that
				// the row now shows 1345; otherwise it would pass on the old row.
				return cbox.getChildCount() == 1 && text(cbox.getChildAt(0), R.id.code).equals("1345");
			}
		});
		code = cbox.getChildAt(0);
		assertEquals("3 100元", text(code, R.id.kffs) + " " + text(code, R.id.fkje));
		assertEquals(View.GONE, code.findViewById(R.id.label_xzcf).getVisibility());
		assertEquals(View.GONE, code.findViewById(R.id.label_cfcs).getVisibility());
		assertEquals(View.GONE, code.findViewById(R.id.label_fkbz).getVisibility());

		ask(wfdm, "9999");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ubox.getVisibility() == View.VISIBLE;
			}
		});
		// A miss hides the results box, so the earlier 1345 row is no longer on screen.
		assertEquals(View.GONE, cbox.getVisibility());
		assertEquals("没有查询到  9999 的信息", text(wfdm.getWindow().getDecorView(), R.id.error));
	}

	/**
	 * Only fills the field and clicks submit; the reply arrives later, so every caller waits
	 * before reading the result.
	 */
	private static void ask(WfdmActivity wfdm, String key) {
		((EditText) wfdm.findViewById(R.id.wfdm)).setText(key);
		wfdm.findViewById(R.id.submit).performClick();
	}
}
