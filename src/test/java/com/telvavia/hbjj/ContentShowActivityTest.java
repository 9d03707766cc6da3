/*
 * Exercises the article screen without a real browser. The shadow WebView records the URL loaded,
 * the test fetches that URL itself, and it replays the page's effects by calling the
 * WebChromeClient, the WebViewClient and the JavaScript interface named interface by hand. The
 * steps cover the title taken from the page, the share button the script reveals and the chooser
 * it starts, and the error page whose tap builds a new WebView and reloads. They also cover a page
 * opened from a notice, whose back key starts MainActivity and finishes.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvavia.hbjj.base.L;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentShowActivityTest {

	/**
	 * Article: loads L.url.content with catid/id/siteid and takes the page's title; the page's share call shows the
	 * share button, which shares; a load error shows a page whose tap loads it again; opened from a notice with a
	 * url, back opens MainActivity.
	 */
	@Test
	public void articleTitleShareRetryAndNoticeBack() throws Exception {
		TestSupport.server();
		Intent article = new Intent().putExtra("catid", "27").putExtra("id", "3").putExtra("siteid", "1");
		ContentShowActivity a = Robolectric.buildActivity(ContentShowActivity.class, article).setup().get();
		TextView title = (TextView) a.findViewById(R.id.label_top_title);
		// Until the page reports a title, the bar shows 河北交警.
		assertEquals("河北交警", title.getText().toString());
		WebView web = (WebView) a.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The extras are appended in catid, id, siteid order to L.url.content.
		assertEquals(L.url.content + "?catid=27&id=3&siteid=1", url);

		// The WebView's part: the page's title, then its script's call of the bridge.
		String page = ContentCategoryActivityTest.fetch(url);
		// Group 1 is the title, and group 2 is the quoted argument of a share( call after it, kept
		// with its quotes so it can be parsed as a JSON string. Without DOTALL the dots stop at
		// line breaks, so both must sit on one line of the page.
		Matcher m = Pattern.compile("<title>(.*)</title>.*share\\((\".*?\")\\)").matcher(page);
		assertTrue(page, m.find());
		// Passing the title to the chrome client is what sets the bar text.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, m.group(1));
		assertEquals("酒后不开车 开车不喝酒", title.getText().toString());
		View share = a.findViewById(R.id.share);
		// Share stays hidden until the page's script asks for it.
		assertEquals(View.GONE, share.getVisibility());
		// A page's script calls the bridge on a thread of the WebView's, not on the main thread.
		TestSupport.jsOnBridgeThread(shadowOf(web).getJavascriptInterface("interface"), "share",
				new JSONArray("[" + m.group(2) + "]").getString(0));
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is the title, a space and the page URL, inside the chooser's
		// EXTRA_INTENT.
		assertEquals("酒后不开车 开车不喝酒 " + url,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Start followed by an error is how a failed load is reported; -2 is
		// WebViewClient.ERROR_HOST_LOOKUP. Idling the main looper lets the error page show before
		// it is tapped.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.page).performClick();
		WebView again = (WebView) a.findViewById(R.id.webView);
		// The retry replaces the WebView instead of reloading the old one, so the view is looked
		// up again and must be a different object.
		assertNotSame(web, again);
		assertEquals(url, shadowOf(again).getLastLoadedUrl());

		// The notice URL is taken from the first entry under notices in the server's data, not
		// written into the test.
		String slide = TestSupport.server().data().getJSONArray("notices").getJSONObject(0).getString("url");
		Intent notice = new Intent().putExtra("url", slide).putExtra("noticeFlag", "1");
		ContentShowActivity n = Robolectric.buildActivity(ContentShowActivity.class, notice).setup().get();
		assertEquals(slide, shadowOf((WebView) n.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(ContentCategoryActivityTest.fetch(slide).contains("<title>雨天路滑 减速慢行</title>"));
		// Back is delivered through onKeyDown directly.
		n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
		assertTrue(n.isFinishing());
	}
}
