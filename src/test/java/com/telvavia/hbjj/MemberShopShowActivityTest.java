/*
 * Robolectric tests of the shop item page. open builds MemberShopShowActivity with an inflater
 * factory that swaps every WebView for one whose postUrl records "url|body" into posts. page
 * replays such a record over HTTP to get the HTML the WebView would have shown. The tests cover
 * the login params in the post, redeeming through the duihuan button and its dialog, the
 * JavaScript bridge methods the page calls, the retry page after a load error, link handling and
 * the logged-out path. Redeeming is checked against the server's balance and the points and
 * records screens. posts is an instance field, so every test starts with it empty.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.telvavia.hbjj.base.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberShopShowActivityTest {

	/** Each postUrl of the screen's WebViews as "url|body" (Robolectric's WebView drops posts). */
	private final List<String> posts = new ArrayList<String>();

	/** The item page: the WebView posts the login params to shopShow?catid&id, and they open the member's page of the item. */
	@Test
	public void itemPagePostsLoginParams() throws Exception {
		TestSupport.loginAs("12");
		MemberShopShowActivity a = open("1");
		assertEquals("石家庄精洗车券", text(a, R.id.label_top_title));
		// Exactly one post: the page is loaded once when the screen starts.
		assertEquals(1, posts.size());
		String url = L.url.member_shopshow + "?catid=96&id=1";
		// The body must hold, in order, a hex authString, an 18-character SerialNum and a 32-digit
		// hex sign, after the quoted item URL and the bar.
		assertTrue(posts.get(0), posts.get(0).matches(Pattern.quote(url) + "\\|authString=[0-9a-f]+&SerialNum=.{18}&sign=[0-9a-f]{32}"));
		String page = page(posts.get(0));
		assertTrue(page, page.contains("<h3>石家庄精洗车券</h3>") && page.contains("您当前积分" + TestSupport.server().member("12").getInt("point") + "分"));
		// This page carries no jsPoint call for member 12 and item 1.
		assertFalse(page.contains("jsPoint"));
	}

	/** Redeem: 确认兑换 sends duihuan, shows "兑换成功" and "已兑换"; the points drop and the record shows in 我的积分 and 消费记录. */
	@Test
	public void redeemTakesPointsAndWritesRecords() throws Exception {
		TestSupport.loginAs("12");
		// Read before the page opens so that the drop can be compared with the server's own value.
		final int before = TestSupport.server().member("12").getInt("point");
		final MemberShopShowActivity a = open("1");
		confirm(a);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.duihuan).equals("已兑换");
			}
		});
		assertFalse(a.findViewById(R.id.duihuan).isEnabled());
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		final int after = TestSupport.server().member("12").getInt("point");
		// The balance afterwards must be exactly 100 below the balance before.
		assertEquals(before - 100, after);

		// Newly built points and records screens must both reflect the redemption: the new balance
		// and a 兑换 row on one, the item on the other.
		final MemberPointActivity points = Robolectric.buildActivity(MemberPointActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(points, R.id.mypoint).equals("当前积分" + after + "分") && TestSupport.find(points, "兑换 石家庄精洗车券") != null;
			}
		});
		final MemberRecordActivity records = Robolectric.buildActivity(MemberRecordActivity.class).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.find(records, "石家庄精洗车券") != null;
			}
		});
	}

	/** Redeem with too few points: the page says so through jsPoint, and duihuan's msg shows on the disabled button; the points stay. */
	@Test
	public void redeemWithTooFewPointsShowsMsg() throws Exception {
		TestSupport.loginAs("16");
		int before = TestSupport.server().member("16").getInt("point");
		final MemberShopShowActivity a = open("23");
		// For member 16 and item 23, the served page already calls jsPoint with 0 and 积分不足.
		assertTrue(page(posts.get(0)).contains("interface.jsPoint('0','积分不足');"));
		confirm(a);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.duihuan).equals("积分不足");
			}
		});
		assertFalse(a.findViewById(R.id.duihuan).isEnabled());
		// The refused redemption leaves the server's balance unchanged.
		assertEquals(before, TestSupport.server().member("16").getInt("point"));
	}

	/** The bridge, called as the page calls it, on the WebView's bridge thread: jsTel offers the numbers and calls one, jsMap opens the map, share shows the share button, jsPoint("0") hides the redeem button; ContentShowActivity's share too. */
	@Test
	public void pageBridgeCalls() throws Exception {
		TestSupport.loginAs("12");
		MemberShopShowActivity a = open("8");
		String page = page(posts.get(0));
		// The object the activity registered under the name interface, which the page's scripts
		// call.
		Object bridge = shadowOf((WebView) a.findViewById(R.id.mShopView)).getJavascriptInterface("interface");
		// Matches each interface.name('a','b') call in the page; group 2 is later split on "','"
		// into the string arguments.
		Matcher call = Pattern.compile("interface\\.(\\w+)\\('([^)]*)'\\)").matcher(page);
		List<String> called = new ArrayList<String>();
		while (call.find()) {
			// Calls are replayed in page order, each on the bridge thread, and the effect of each
			// is checked before the next.
			TestSupport.jsOnBridgeThread(bridge, call.group(1), call.group(2).split("','"));
			called.add(call.group(1));
			if (call.group(1).equals("jsTel")) {
				AlertDialog tel = ShadowAlertDialog.getLatestAlertDialog();
				// jsTel lists both numbers in a dialog; tapping item 1 must dial the second number
				// with ACTION_CALL.
				assertArrayEquals(new CharSequence[] {"031186000008", "031187000008"}, shadowOf(tel).getItems());
				shadowOf(tel).clickOnItem(1);
				Intent dial = shadowOf(a).getNextStartedActivity();
				assertEquals(Intent.ACTION_CALL + " tel:031187000008", dial.getAction() + " " + dial.getDataString());
			} else if (call.group(1).equals("jsMap")) {
				Intent map = shadowOf(a).getNextStartedActivity();
				// jsMap passes lat, lng and zoom as string extras. The map screen built from that
				// Intent must show a MapView as its content root.
				assertEquals("38.0480 114.5180 16", map.getStringExtra("lat") + " " + map.getStringExtra("lng") + " " + map.getStringExtra("zoom"));
				Activity shown = Robolectric.buildActivity(BaiduMapOverlayActivity.class, map).setup().get();
				assertTrue(((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof MapView);
			}
		}
		// The page of item 8 makes exactly these four calls in this order.
		assertEquals("[jsMap, jsTel, share, jsPoint]", called.toString());
		assertEquals(View.GONE, a.findViewById(R.id.duihuan).getVisibility());
		shared(a, "我在畅行助手积分商城看到石家庄行车记录仪·2号店，只需800积分，下载地址：http://app.example/8n");

		// ContentShowActivity has its own bridge: a share call with plain text must show its share
		// button and send that text.
		Intent banner = new Intent(RuntimeEnvironment.getApplication(), ContentShowActivity.class).putExtra("url", L.url.member_shopshow);
		ContentShowActivity content = Robolectric.buildActivity(ContentShowActivity.class, banner).setup().get();
		TestSupport.jsOnBridgeThread(shadowOf((WebView) content.findViewById(R.id.webView)).getJavascriptInterface("interface"), "share", "分享的文字");
		shared(content, "分享的文字");
	}

	/** After a load error the retry page posts the item page again (it looked up the WebView in a layout without it and crashed). */
	@Test
	public void retryAfterLoadErrorPostsAgain() throws Exception {
		TestSupport.loginAs("12");
		MemberShopShowActivity a = open("1");
		WebView web = (WebView) a.findViewById(R.id.mShopView);
		retryAfterError(a, web);
		// The retry's post is the second record and goes again to the item URL with a login body.
		assertEquals(2, posts.size());
		assertTrue(posts.get(1).startsWith(L.url.member_shopshow + "?catid=96&id=1|authString="));
	}

	/** A link in the item page, also on the retry page: the shop's own pages open in the page, other sites in the browser, away from the bridge. */
	@Test
	public void outsideLinksOpenInBrowser() throws Exception {
		TestSupport.loginAs("12");
		MemberShopShowActivity a = open("1");
		WebView web = (WebView) a.findViewById(R.id.mShopView);
		// Links are checked on the item WebView, and then on the webView of the retry page, which
		// replaces the layout.
		links(a, web);
		retryAfterError(a, web);
		links(a, (WebView) a.findViewById(R.id.webView));
	}

	/** Logged out, the page is posted without a body and 确认兑换 shows the login dialog and sends nothing (it used the null params and crashed). */
	@Test
	public void redeemLoggedOutShowsLoginDialog() throws Exception {
		// The server's request count before this test, so that only requests sent afterwards are
		// searched.
		int sent = TestSupport.server().requests().size();
		MemberShopShowActivity a = open("1");
		// Logged out, the post still goes to the item URL, but its body after the bar is empty.
		assertEquals(L.url.member_shopshow + "?catid=96&id=1|", posts.get(0));
		confirm(a);
		assertEquals("您未登录，请先设置用户", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Gives any background request time to reach the server before the request list is read.
		Thread.sleep(200);
		assertFalse(TestSupport.server().requests().subList(sent, TestSupport.server().requests().size()).toString().contains("duihuan"));
	}

	// Opens item ID of catid 96 as the shop's rows do, its WebViews keeping their posts.
	private MemberShopShowActivity open(String id) {
		// Only id 1 gets its real title as menu; every other id gets 商品.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberShopShowActivity.class)
				.putExtra("menu", id.equals("1") ? "石家庄精洗车券" : "商品").putExtra("catid", "96").putExtra("id", id);
		ActivityController<MemberShopShowActivity> c =
				Robolectric.buildActivity(MemberShopShowActivity.class, intent);
		// The factory must be set on the controller's activity before setup inflates the layout.
		// It returns null for every other tag so that normal inflation goes on.
		c.get().getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return !name.equals("WebView") ? null : new WebView(context, attrs) {
					public void postUrl(String url, byte[] body) {
						// The body is recorded rather than sent, decoded with the platform's
						// default charset.
						posts.add(url + "|" + new String(body));
					}
				};
			}
		});
		return c.setup().get();
	}

	// What the WebView would show: the answer to the recorded post.
	private static String page(String post) throws Exception {
		// Splits at the first bar: the URL before it, the body after it. For example, "u|a=1"
		// posts "a=1" to "u".
		int bar = post.indexOf('|');
		HttpURLConnection c = (HttpURLConnection) new URL(post.substring(0, bar)).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(post.substring(bar + 1).getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The whole response is collected before decoding, so a multi-byte character split across
		// reads stays intact.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), "UTF-8");
	}

	// The item page fails to load; then the retry page's button is tapped.
	private static void retryAfterError(final MemberShopShowActivity a, WebView web) throws Exception {
		// Drives the WebViewClient the way a failed load would: page started, then the error
		// callback for the same URL.
		shadowOf(web).getWebViewClient().onPageStarted(web, L.url.member_shopshow, null);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", L.url.member_shopshow);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The retry page is up once its page button can be found.
				return a.findViewById(R.id.page) != null;
			}
		});
		a.findViewById(R.id.page).performClick();
	}

	// Taps a link to the shop's own item 8, then one to another site.
	private static void links(Activity a, WebView web) {
		String own = L.url.member_shopshow + "?catid=96&id=8";
		String outside = "http://www.example.com/news.html";
		// An own link returns true and loads inside the same WebView, so the last loaded URL
		// becomes item 8.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		// An outside link also returns true, but it leaves the last loaded URL at item 8 and
		// starts ACTION_VIEW instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + outside, browser.getAction() + " " + browser.getDataString());
	}

	private static void shared(Activity a, String text) {
		View share = a.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share text travels inside the chooser's wrapped Intent, under EXTRA_TEXT.
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void confirm(Activity a) {
		a.findViewById(R.id.duihuan).performClick();
		// The confirming button of this dialog is BUTTON_NEGATIVE. Idling the main looper runs the
		// work the click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
