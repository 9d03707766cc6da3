/*
 * Robolectric tests of the points shop and its per-city lists. The shop screen is checked against
 * member 12 on the server: the balance text, the featured items, the banner stored in the adv
 * prefs, and the Intents started by the banner, an item row and the two link rows. After logout
 * the banner still opens from the cached prefs. The city test follows a tile's Intent into
 * MemberShopListActivity and pages it with bottom, which selects near the end and then calls the
 * list's scroll listener with SCROLL_STATE_IDLE. Rows are counted through the wrapped adapter, so
 * header and footer views never count.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvavia.hbjj.TestSupport.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MemberShopActivityTest {

	/**
	 * The banner target that the server sends; the same value must be stored in prefs and passed
	 * on as the url extra.
	 */
	private static final String ADV_URL = ReplacementServer.BASE + "phone/szjj_mshop/shopShow?catid=96&id=1";

	/** Shop: the member's points, the featured items and the banner kept in prefs adv; the banner, a row and the two rows open their pages; logged out: the login dialog, the cached banner still opens. */
	@Test
	public void shopShowsPointsFeaturedAndBanner() throws Exception {
		TestSupport.loginAs("12");
		final MemberShopActivity shop = Robolectric.buildActivity(MemberShopActivity.class).setup().get();
		final String point = "当前积分" + TestSupport.server().member("12").getInt("point") + "分";
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on both the balance text and a featured item, because either one alone
				// does not show that the screen has finished loading.
				return text(shop, R.id.mypoint).equals(point) && TestSupport.find(shop, "保定行车记录仪") != null;
			}
		});
		assertTrue(TestSupport.find(shop, "石家庄精洗车券") != null && TestSupport.find(shop, "唐山加油卡50元") != null);
		SharedPreferences adv = RuntimeEnvironment.getApplication().getSharedPreferences("adv", Context.MODE_PRIVATE);
		// The server's banner image and link are kept under the keys mshop and mshop_url of prefs
		// adv.
		assertEquals(ReplacementServer.BASE + "uploadfile/shop/adv.png", adv.getString("mshop", null));
		assertEquals(ADV_URL, adv.getString("mshop_url", null));

		shop.findViewById(R.id.mshop_adv).performClick();
		Intent banner = shadowOf(shop).getNextStartedActivity();
		assertEquals(ContentShowActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals(ADV_URL, banner.getStringExtra("url"));
		((View) TestSupport.find(shop, "保定行车记录仪").getParent()).performClick();
		// The click goes to the found text view's parent, the row, which must start
		// MemberShopShowActivity. Its menu, catid and id are joined so one assertion covers all
		// three.
		Intent item = shadowOf(shop).getNextStartedActivity();
		assertEquals(MemberShopShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("保定行车记录仪 96 23", item.getStringExtra("menu") + " " + item.getStringExtra("catid") + " " + item.getStringExtra("id"));
		int[] rows = {R.id.jifenmingxi, R.id.huoqujifen};
		String[] pages = {"积分明细 http://www.traffic-portal.example/phone/szjj/show?catid=95&id=23983",
				"如何获取积分 http://www.traffic-portal.example/phone/szjj/show?catid=95&id=23984"};
		// Each link row must open ContentShowActivity with its own title and page URL, matched
		// pairwise by index in rows and pages.
		for (int i = 0; i < rows.length; i++) {
			shop.findViewById(rows[i]).performClick();
			Intent page = shadowOf(shop).getNextStartedActivity();
			assertEquals(ContentShowActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(pages[i], page.getStringExtra("menu") + " " + page.getStringExtra("url"));
		}

		RuntimeEnvironment.getApplication().getSharedPreferences("member", Context.MODE_PRIVATE).edit().clear().commit();
		// With the member prefs cleared, a new shop screen shows the login dialog. Its banner
		// click still reads the adv prefs written above.
		MemberShopActivity out = Robolectric.buildActivity(MemberShopActivity.class).setup().get();
		assertEquals("您未登录，请先设置用户", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		out.findViewById(R.id.mshop_adv).performClick();
		assertEquals(ADV_URL, shadowOf(out).getNextStartedActivity().getStringExtra("url"));
	}

	/** A city's items: a tile opens the city list, the next page comes at the bottom, then "已经到底了"; a row opens the item; a city without items shows the server's msg. */
	@Test
	public void cityListPagesAndEmptyCity() throws Exception {
		TestSupport.loginAs("12");
		MemberShopActivity shop = Robolectric.buildActivity(MemberShopActivity.class).setup().get();
		shop.findViewById(R.id.shop_sjz).performClick();
		Intent city = shadowOf(shop).getNextStartedActivity();
		// The tile passes a city id and name; the list screen builds its title from the name
		// followed by 商城.
		assertEquals("130 石家庄", city.getStringExtra("cityid") + " " + city.getStringExtra("cityname"));
		final MemberShopListActivity list = Robolectric.buildActivity(MemberShopListActivity.class, city).setup().get();
		assertEquals("石家庄商城", text(list, R.id.label_top_title));
		final ListView view = (ListView) list.findViewById(R.id.shoplist);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(view) == 10;
			}
		});
		// Pages hold ten rows: the count is 10, then 20 after one reach of the bottom. A second
		// reach only toasts and leaves the count at 20.
		bottom(view);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(view) == 20;
			}
		});
		bottom(view);
		TestSupport.toastSaid("已经到底了");
		assertEquals(20, rows(view));
		// Selects position 1 and lays the list out again so the item row exists when find looks
		// for it. Its parent row's click must carry menu, catid and id.
		show(view, 1);
		((View) TestSupport.find(list, "石家庄精洗车券").getParent()).performClick();
		Intent item = shadowOf(list).getNextStartedActivity();
		assertEquals("石家庄精洗车券 96 1", item.getStringExtra("menu") + " " + item.getStringExtra("catid") + " " + item.getStringExtra("id"));

		// The second tile's city has no items, so the list keeps a null adapter and data_null
		// shows the server's msg text.
		shop.findViewById(R.id.shop_zjk).performClick();
		final MemberShopListActivity none = Robolectric.buildActivity(MemberShopListActivity.class,
				shadowOf(shop).getNextStartedActivity()).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return none.findViewById(R.id.data_null).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("该城市暂无可兑换商品", text(none, R.id.data_null));
		assertNull(((ListView) none.findViewById(R.id.shoplist)).getAdapter());
	}

	// Scrolls to the last row and reports the list at rest, as a fling to the bottom ends.
	private static void bottom(ListView view) {
		// getCount() includes the wrapping adapter's header and footer views. With 10 rows and one
		// of each it is 12, so the selection lands on 10, the last data row.
		show(view, view.getCount() - 2);
		// The listener is read from the AbsListView field and called directly, because a selection
		// alone reports no scroll-state change.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(view, "mOnScrollListener");
		l.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void show(ListView view, int position) {
		// Measuring and laying out at the view's current bounds applies the selection now, so the
		// visible positions reflect it.
		view.setSelection(position);
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	private static int rows(ListView view) {
		// Returns 0 until the first page arrives; after that, the wrapped adapter's count, which
		// leaves out header and footer.
		return view.getAdapter() == null ? 0 : ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount();
	}
}
