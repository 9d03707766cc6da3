/*
 * Tests SrhServiceActivity, whose mode is picked by the sType and title extras. With no extras it
 * shows tail-number restrictions plus a tab for road restrictions; sType 10, 11 and 12 list petrol
 * stations, parking lots and police phones. Each test sets or removes "hbcityid" in prefs "data"
 * before start. Results arrive from the server later, so checks wait through waitRows or waitPage,
 * which read the children of cbox. Areas fetched for a city are cached in LinkageSqlite with the
 * city id as parentid, and the server's request log shows whether a fetch was repeated.
 */
package com.telvavia.hbjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telvavia.hbjj.TestSupport.text;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvavia.hbjj.sqllite.LinkageSqlite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SrhServiceActivityTest {

	/** Tail numbers: the stored city's three days (邢台, odd and even days), the badge kept in prefs, another city from the popup (廊坊, no restriction: 不限). */
	@Test
	public void tailNumbersForStoredAndChosenCity() throws Exception {
		SharedPreferences data = prefs();
		// The stored city 134 shows as 邢台. Removing xx_wh_city makes the msgnum badge show.
		data.edit().putString("hbcityid", "134").remove("xx_wh_city").commit();
		final SrhServiceActivity a = start(0, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.msgnum).getVisibility());
		Calendar c = Calendar.getInstance();
		// oddEven gives the expected digits for a date. The 14th, an even day, gives "1 / 3 / 5 /
		// 7 / 9"; an odd day gives the even digits.
		final String today = oddEven(c);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.day0).equals(today);
			}
		});
		// weihao repeats today's digits.
		assertEquals(today, text(a, R.id.weihao));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(oddEven(c), text(a, R.id.day1));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(oddEven(c), text(a, R.id.day2));
		assertEquals("邢台", text(a, R.id.city));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), text(a, R.id.date));
		assertTrue(text(a, R.id.desc).contains("单日单号"));

		a.findViewById(R.id.sCity).performClick();
		// Tapping sCity stores "1" under xx_wh_city and hides the badge. A new start keeps it
		// hidden, as the last line checks.
		assertEquals("1", data.getString("xx_wh_city", null));
		assertEquals(View.GONE, a.findViewById(R.id.msgnum).getVisibility());
		// Position 5 of the city popup is 廊坊, which has no restriction, so all three days read 不限.
		pick(a.CityPWindow, 5);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.day0).equals("不限");
			}
		});
		assertEquals("廊坊", text(a, R.id.sCity));
		assertEquals("不限", text(a, R.id.day1));
		assertEquals("不限", text(a, R.id.day2));
		// Without a restriction cbox1 is shown and cbox is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.cbox1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cbox).getVisibility());
		assertEquals(View.GONE, start(0, null).findViewById(R.id.msgnum).getVisibility());
	}

	/** Road restrictions: areas fetched once into db:linkage (cached on the next visit), texts by area and type, and the message when there are none. */
	@Test
	public void roadRestrictionsByAreaAndType() throws Exception {
		// With no stored city the screen uses city 130 and fetches its areas through
		// getLinkage?cityid=130.
		prefs().edit().remove("hbcityid").commit();
		final SrhServiceActivity a = start(0, null);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.day0).length() > 0;
			}
		});
		// The count so far is a baseline; the test only asserts one more fetch for the road tab
		// and none after.
		int linkages = count("/phone/szjj/getLinkage?cityid=130");
		final List<String> oneWay = Arrays.asList("中山东路（建设大街至体育大街）：由西向东单向通行。", "东大街（中山东路至长安公园）：由南向北单向通行。");
		a.findViewById(R.id.xxdl).performClick();
		// The road tab starts on the first area and the first type.
		waitRows(a, oneWay);
		assertEquals("长安区", text(a, R.id.b_diqu));
		assertEquals("单行路段", text(a, R.id.b_type));
		assertEquals(linkages + 1, count("/phone/szjj/getLinkage?cityid=130"));
		ArrayList<ArrayList<String>> cached = new LinkageSqlite(a).getAllContent("parentid=?", new String[] {"130"}, "linkageid ASC", "");
		// The 4 rows under parent 130 are stored as [linkageid, name, parentid], ordered by
		// linkageid.
		assertEquals(4, cached.size());
		assertEquals(Arrays.asList("1001", "长安区", "130"), cached.get(0));

		a.findViewById(R.id.xxwh).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.day0).length() > 0;
			}
		});
		// Leaving and returning to the road tab reads areas from the database, so the fetch count
		// stays at one more.
		a.findViewById(R.id.xxdl).performClick();
		waitRows(a, oneWay);
		assertEquals(linkages + 1, count("/phone/szjj/getLinkage?cityid=130"));

		a.findViewById(R.id.lab_type).performClick();
		// Type position 2 and then area position 2 give a combination without roads, so the
		// not-found text is the only row.
		pick(a.TypePWindow, 2);
		waitRows(a, Arrays.asList("广安大街：7:00至9:00、17:00至19:00禁止货车通行。"));
		assertEquals("限时路段", text(a, R.id.b_type));
		a.findViewById(R.id.lab_diqu).performClick();
		pick(a.AreaPWindow, 2);
		waitRows(a, Arrays.asList("很抱歉，没有找到任何信息"));
		assertEquals("新华区", text(a, R.id.b_diqu));
	}

	/** Road restrictions while a city's areas are on the way: after a switch back to the tail-number tab, and with another city chosen, each city's areas are kept whole under that city and the chosen city's roads show. */
	@Test
	public void areasKeptUnderTheCityAskedFor() throws Exception {
		prefs().edit().remove("hbcityid").commit();
		final SrhServiceActivity a = start(0, null);
		// Switching back at once leaves the road tab while the area fetch is still out. The wait
		// checks that all 4 areas still land under 130.
		a.findViewById(R.id.xxdl).performClick();
		a.findViewById(R.id.xxwh).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return areas(a, "130").size() == 4 && text(a, R.id.day0).length() > 0;
			}
		});
		a.findViewById(R.id.xxdl).performClick();
		waitRows(a, Arrays.asList("中山东路（建设大街至体育大街）：由西向东单向通行。", "东大街（中山东路至长安公园）：由南向北单向通行。"));

		a.findViewById(R.id.lab_sCity).performClick();
		// City position 3 and then position 1 are chosen back to back. Each city's areas must be
		// stored whole under its own id: two under 133 and three under 131.
		pick(a.CityPWindow, 3);
		a.findViewById(R.id.lab_sCity).performClick();
		pick(a.CityPWindow, 1);
		// The roads follow the last chosen city and its first area.
		waitRows(a, Arrays.asList("新华道（建设路至卫国路）：由西向东单向通行。"));
		assertEquals("路北区", text(a, R.id.b_diqu));
		assertEquals(Arrays.asList("邯山区", "丛台区"), areas(a, "133"));
		assertEquals(Arrays.asList("路北区", "路南区", "开平区"), areas(a, "131"));
	}

	/** Petrol stations (sType 10) for a new user with no stored city (the second getCityid that undid the fallback to 130 is mended): all types, then by type and area. */
	@Test
	public void petrolStationsByAreaAndType() throws Exception {
		prefs().edit().remove("hbcityid").commit();
		final SrhServiceActivity a = start(10, "加油站查询");
		assertEquals("加油站查询", text(a, R.id.label_top_title));
		waitRows(a, Arrays.asList("中石化和平东路加油站　地址：和平东路56号　电话：0311-86015501",
				"中石化建设大街加油站　地址：建设北大街210号　电话：0311-86015502",
				"中石油体育大街加油站　地址：体育北大街88号　电话：0311-86015503"));
		// With no stored city the stations start in 长安区 with type 全部.
		assertEquals("长安区", text(a, R.id.b_diqu));
		assertEquals("全部", text(a, R.id.b_type));

		a.findViewById(R.id.lab_type).performClick();
		// Type position 2 keeps one station and position 1 two. Area position 1 then filters by
		// area while keeping the chosen type.
		pick(a.TypePWindow, 2);
		waitRows(a, Arrays.asList("中石油体育大街加油站　地址：体育北大街88号　电话：0311-86015503"));
		a.findViewById(R.id.lab_type).performClick();
		pick(a.TypePWindow, 1);
		waitRows(a, Arrays.asList("中石化和平东路加油站　地址：和平东路56号　电话：0311-86015501",
				"中石化建设大街加油站　地址：建设北大街210号　电话：0311-86015502"));
		a.findViewById(R.id.lab_diqu).performClick();
		pick(a.AreaPWindow, 1);
		waitRows(a, Arrays.asList("中石化新石中路加油站　地址：新石中路132号　电话：0311-83015504"));
		assertEquals("桥西区", text(a, R.id.b_diqu));
		assertEquals("中石化", text(a, R.id.b_type));
	}

	/** Parking (sType 11): always starts at 石家庄, lots with address and spaces, first/previous/next/last page, and an area without lots. */
	@Test
	public void parkingLotsPaged() throws Exception {
		// A stored 131 is set even though parking must still start at 石家庄.
		prefs().edit().putString("hbcityid", "131").commit();
		final SrhServiceActivity a = start(11, "停车场查询");
		waitPage(a, "第1页", "北国商城地下停车场");
		assertEquals("石家庄", text(a, R.id.sCity));
		assertEquals("长安区", text(a, R.id.b_diqu));
		// The first page shows 5 lots, and finalPage is labelled with the last page, 第3页.
		assertEquals(5, names(a).size());
		View lot = ((ViewGroup) a.findViewById(R.id.cbox)).getChildAt(0);
		assertEquals("中山东路188号", ((TextView) lot.findViewById(R.id.item_address)).getText().toString());
		assertEquals("420", ((TextView) lot.findViewById(R.id.item_total)).getText().toString());
		assertEquals("第3页", text(a, R.id.finalPage));
		// On page 1, firstPage and lastPage are not clickable; lastPage steps back one page.
		assertFalse(a.findViewById(R.id.firstPage).isClickable());
		assertFalse(a.findViewById(R.id.lastPage).isClickable());
		assertTrue(a.findViewById(R.id.nextPage).isClickable());

		a.findViewById(R.id.nextPage).performClick();
		waitPage(a, "第2页", "万达广场停车场");
		assertTrue(a.findViewById(R.id.firstPage).isClickable());
		a.findViewById(R.id.finalPage).performClick();
		waitPage(a, "第3页", "建华百货停车场");
		// The last page holds only the remaining 2 lots, and nextPage and finalPage are disabled
		// there.
		assertEquals(Arrays.asList("建华百货停车场", "谈固公园停车场"), names(a));
		assertFalse(a.findViewById(R.id.nextPage).isClickable());
		assertFalse(a.findViewById(R.id.finalPage).isClickable());
		a.findViewById(R.id.lastPage).performClick();
		waitPage(a, "第2页", "万达广场停车场");
		a.findViewById(R.id.firstPage).performClick();
		waitPage(a, "第1页", "北国商城地下停车场");

		a.findViewById(R.id.lab_diqu).performClick();
		pick(a.AreaPWindow, 2);
		// An area without lots shows only the message. The pager resets to a single page 1 with
		// next disabled.
		waitRows(a, Arrays.asList("很抱歉，没有找到任何信息"));
		assertEquals("第1页", text(a, R.id.pageStatus));
		assertEquals("第1页", text(a, R.id.finalPage));
		assertFalse(a.findViewById(R.id.nextPage).isClickable());
	}

	/** Police phones (sType 12): a city's departments with numbers and address, paged, and another city from the popup starting again at page 1. */
	@Test
	public void policePhonesPagedByCity() throws Exception {
		prefs().edit().remove("hbcityid").commit();
		final SrhServiceActivity a = start(12, "交管部门联系方式");
		waitPage(a, "第1页", "石家庄市公安局交通管理局");
		// This mode hides the area selector.
		assertEquals(View.GONE, a.findViewById(R.id.lab_diqu).getVisibility());
		assertEquals(5, names(a).size());
		View first = ((ViewGroup) a.findViewById(R.id.cbox)).getChildAt(0);
		assertEquals("0311-86687122", ((TextView) first.findViewById(R.id.item_zj)).getText().toString());
		assertEquals("0311-86687110", ((TextView) first.findViewById(R.id.item_zbdh)).getText().toString());
		assertEquals("中华南大街89号", ((TextView) first.findViewById(R.id.item_address)).getText().toString());

		a.findViewById(R.id.nextPage).performClick();
		waitPage(a, "第2页", "车辆管理所");
		// The second page holds the last 2 departments of this city.
		assertEquals(Arrays.asList("车辆管理所", "高速交警支队"), names(a));

		a.findViewById(R.id.lab_sCity).performClick();
		// Choosing another city restarts at page 1. 唐山 has two departments, so there is no next
		// page.
		pick(a.CityPWindow, 1);
		waitPage(a, "第1页", "唐山市公安局交通警察支队");
		assertEquals("唐山", text(a, R.id.sCity));
		assertEquals(Arrays.asList("唐山市公安局交通警察支队", "路南交警大队"), names(a));
		assertFalse(a.findViewById(R.id.nextPage).isClickable());
	}

	private static SharedPreferences prefs() {
		// "data" is the prefs file the screen reads its stored city from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
	}

	/** Opens the screen as ContentCategoryActivity does: no extras for 城市限行, else sType and title. */
	private static SrhServiceActivity start(int sType, String title) {
		// TestSupport.server() is called before every start.
		TestSupport.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SrhServiceActivity.class);
		// Without a title no extras are sent, and sType is ignored, as for 城市限行.
		if (title != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("sType", sType);
			bundle.putString("title", title);
			intent.putExtras(bundle);
		}
		return Robolectric.buildActivity(SrhServiceActivity.class, intent).setup().get();
	}

	private static String oddEven(Calendar c) {
		// An even day of the month expects the odd digits, and an odd day the even ones.
		return c.get(Calendar.DAY_OF_MONTH) % 2 == 0 ? "1 / 3 / 5 / 7 / 9" : "0 / 2 / 4 / 6 / 8";
	}

	private static void pick(PopupWindow popup, int position) {
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lvGroup);
		// performItemClick with a null view fires the list's item listener, with the position also
		// used as the id.
		list.performItemClick(null, position, position);
	}

	private static int count(String request) {
		int n = 0;
		List<String> all = TestSupport.server().requests();
		// The count runs under the list's lock, so entries cannot be added while it is read.
		synchronized (all) {
			for (String r : all) {
				// Entries are "GET " plus the path and query, and only exact matches count.
				n += r.equals("GET " + request) ? 1 : 0;
			}
		}
		return n;
	}

	/** The names of the areas kept in db:linkage for CITY. */
	private static List<String> areas(SrhServiceActivity a, String city) {
		List<String> names = new ArrayList<String>();
		// Column 1 of each row is the area name, in linkageid order.
		for (ArrayList<String> row : new LinkageSqlite(a).getAllContent("parentid=?", new String[] {city}, "linkageid ASC", "")) {
			names.add(row.get(1));
		}
		return names;
	}

	/** The text rows of cbox (daolu, jyz, the not-found message). */
	private static List<String> rows(SrhServiceActivity a) {
		List<String> rows = new ArrayList<String>();
		ViewGroup box = (ViewGroup) a.findViewById(R.id.cbox);
		for (int i = 0; i < box.getChildCount(); i++) {
			// Only direct TextView children are collected; lot and department rows are skipped.
			if (box.getChildAt(i) instanceof TextView) {
				rows.add(((TextView) box.getChildAt(i)).getText().toString());
			}
		}
		return rows;
	}

	/** The names of the parking lots or departments shown. */
	private static List<String> names(SrhServiceActivity a) {
		List<String> names = new ArrayList<String>();
		ViewGroup box = (ViewGroup) a.findViewById(R.id.cbox);
		for (int i = 0; i < box.getChildCount(); i++) {
			// Children without item_name, such as the message text, are skipped.
			View name = box.getChildAt(i).findViewById(R.id.item_name);
			if (name != null) {
				names.add(((TextView) name).getText().toString());
			}
		}
		return names;
	}

	private static void waitRows(final SrhServiceActivity a, final List<String> expected) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).equals(expected);
			}
		});
	}

	private static void waitPage(final SrhServiceActivity a, final String page, final String firstName) throws Exception {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<String> names = names(a);
				// Both the page label and the first name must match, so an old page still under
				// that label does not pass.
				return text(a, R.id.pageStatus).equals(page) && names.size() > 0 && names.get(0).equals(firstName);
			}
		});
	}
}
