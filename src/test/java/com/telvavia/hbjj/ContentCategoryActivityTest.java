/*
 * Drives the menu screen for each of six menu names and checks every row it shows against an
 * expected line of the form "title: Target key=value ...". Each row's click is read from the
 * shadow activity as the next started intent and flattened by describe into that same text; when
 * no activity starts, the latest toast is used instead. Rows that open ContentShowActivity are
 * followed one step further: the page is built, the URL its WebView last loaded is fetched over
 * HTTP, and that page's title must equal the menu extra. The other tests here reuse describe and
 * fetch.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvavia.hbjj.base.L;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentCategoryActivityTest {

	/** Menus: the six menus of the main grid show their rows, each row opens its screen with its extras (高速公路服务区查询 titled by its row) and the pages they open are served. */
	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		TestSupport.server();
		// The trailing space lets the expected strings append the sorted extras straight after the
		// class name, as describe writes them. It is also the marker checked after each click to
		// decide whether to open the page.
		String show = "ContentShowActivity ";
		// Each inner array is one menu: element 0 is the menu extra and the expected title, and
		// the rest are the expected rows in screen order, so a menu with n rows has length n + 1.
		String[][] menus = {
				{"权威发布", "城市限行: SrhServiceActivity", "交管新闻: ContentActivity menu=交管新闻 posid=27 siteid=1"},
				{"出行参考", "出行参考: ContentActivity catid=65 menu=出行参考 siteid=1",
						"停车场查询: SrhServiceActivity sType=11 title=停车场查询", "加油站查询: SrhServiceActivity sType=10 title=加油站查询",
						"机场巴士查询: ContentCategoryActivity menu=机场巴士查询",
						"高速公路服务区查询: " + show + "catid=68 id=15752 menu=高速公路服务区查询 siteid=1"},
				{"事故处理", "现场报警: TelPhoneActivity menu=现场报警 typeid=173", "事故取证: SgclActivity",
						"图解责任: ContentCategoryActivity menu=图解责任",
						"事故认定流程: " + show + "catid=194 id=15893 menu=事故认定流程 siteid=1",
						"交警调解流程: " + show + "catid=194 id=15894 menu=交警调解流程 siteid=1",
						"保险理赔: " + show + "catid=195 id=15883 menu=保险理赔 siteid=1",
						"报险电话: TelPhoneActivity menu=报险电话 typeid=170", "道路救援: TelPhoneActivity menu=道路救援 typeid=171",
						"法律咨询: TelPhoneActivity menu=法律咨询 typeid=172"},
				{"网上车管所", "业务办理: toast 业务办理正在开发中", "交通违法计分分值: WfdmActivity",
						"办事指南: " + show + "menu=办事指南 url=" + L.domain + "html/phone/banshizhinan.html?v=system",
						"交管部门联系方式: SrhServiceActivity sType=12 title=交管部门联系方式"},
				{"驾考预约", "新手宝典: ContentActivity catid=188 menu=新手宝典 siteid=5", "驾考课堂: ExaminationActivity menu=驾考课堂",
						"驾考预约: " + show + "menu=驾考预约 url=" + L.domain + "phone/szjj_jiaxiao/yuyue"},
				{"精彩互动", "摇一摇: YaoYaoActivity menu=摇一摇", "快乐出发: KuaiLeChuFaActivity menu=快乐出发",
						"演员报名: ContentTypeShowActivity atype=qunzhongbaoming menu=演员报名"}};
		for (int m = 0; m < menus.length; m++) {
			Activity menu = Robolectric.buildActivity(ContentCategoryActivity.class,
					new Intent().putExtra("menu", menus[m][0])).setup().get();
			assertEquals(menus[m][0], ((TextView) menu.findViewById(R.id.label_top_title)).getText().toString());
			List<View> rows = new ArrayList<View>();
			// Rows are found by walking the whole decor view for views with id box in depth-first
			// order, which must match the order of the expected rows.
			boxes(menu.getWindow().getDecorView(), rows);
			// The menu name is the failure message, so a count mismatch names its menu; for
			// example, 权威发布 has 3 elements and so must show 2 rows.
			assertEquals(menus[m][0], menus[m].length - 1, rows.size());
			for (int i = 0; i < rows.size(); i++) {
				rows.get(i).performClick();
				// getNextStartedActivity takes the queued intent off, so each click is checked on
				// its own. A row that starts nothing gives null and is judged by its toast.
				Intent next = shadowOf(menu).getNextStartedActivity();
				String seen = ((TextView) rows.get(i).findViewById(R.id.itemTitle)).getText() + ": "
						+ (next == null ? "toast " + ShadowToast.getTextOfLatestToast() : describe(next));
				assertEquals(menus[m][i + 1], seen);
				// The null check keeps toast rows out, since getStringExtra is then called on the
				// intent.
				if (next != null && seen.contains(show)) {
					Activity page = Robolectric.buildActivity(ContentShowActivity.class, next).setup().get();
					String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
					// The URL is the failure message, so a wrong title names the page.
					assertTrue(url, fetch(url).contains("<title>" + next.getStringExtra("menu") + "</title>"));
				}
			}
		}
	}

	/**
	 * Builds "ShortName key=value ..." from an intent. For the app's own activities
	 * getShortClassName starts with a dot, which substring(1) drops. Keys are sorted so the text
	 * does not depend on Bundle order; for example, .SrhServiceActivity with sType=11 and
	 * title=停车场查询 gives "SrhServiceActivity sType=11 title=停车场查询".
	 */
	static String describe(Intent i) {
		StringBuilder s = new StringBuilder(i.getComponent().getShortClassName().substring(1));
		Bundle b = i.getExtras();
		// An intent without extras yields the bare class name, as for SgclActivity.
		if (b != null) {
			List<String> keys = new ArrayList<String>(b.keySet());
			Collections.sort(keys);
			for (String k : keys) {
				s.append(' ').append(k).append('=').append(b.get(k));
			}
		}
		return s.toString();
	}

	/** The page at URL as the WebView would get it. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A reply other than 200 fails with the URL as message before any body is read.
		assertEquals(url, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		// readAllBytes needs Java 9 or later; decoding as UTF-8 is what lets the Chinese titles
		// compare equal.
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return page;
	}

	/**
	 * Appends to out, in pre-order, every view with id box in the tree under v, v included. It
	 * keeps descending into a matching view, so a box nested in a box would be collected too.
	 */
	private static void boxes(View v, List<View> out) {
		if (v.getId() == R.id.box) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				boxes(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
