/*
 * Builds a two-level category menu whose content depends on the "menu" extra. Most branches fill
 * the shared list with title and icon maps, inflate one row per entry into a LinearLayout, and
 * attach a click listener that starts another activity with a Bundle of ids. Three branches
 * instead call doTaskAsync with a task id (CATEGORY, SEV_TYPE or PIC). doTaskComplete switches on
 * the same ids, parses the JSON reply, appends to the same list and builds the rows. Click
 * handlers read list by an index captured when the row was built, so list order must match row
 * order. Several rows reopen this activity with a new menu string, which gives the second level.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentCategoryActivity extends BaseUi {

	/**
	 * Rows of the current screen, each a map with at least "cmenu" (the row title) and usually
	 * "cimage" (a drawable id). Listeners look entries up by the index captured when the row was
	 * made, so entries must not be reordered or removed once rows exist.
	 */
	LinkedList<HashMap<String, Object>> list;
	/**
	 * Scratch map reused while list is filled. Each entry starts with a fresh HashMap; if one
	 * instance were reused, earlier list entries would share it and show the last values written.
	 */
	HashMap<String, Object> map;
	/**
	 * Task ids passed to doTaskAsync and switched on in doTaskComplete to choose which JSON shape
	 * to parse and which rows to build.
	 */
	private final static int CATEGORY = 1, SEV_TYPE = 2, PIC = 3, TELPHONE = 4;
	/**
	 * Parallel arrays for the "出行参考" screen: cimage[i] is the icon for cmenu[i]. CmenuClick also
	 * reads cmenu by item index, so both arrays need the same length and order.
	 */
	String[] cmenu;
	int[] cimage;
	/**
	 * Chooses the branch in onCreate. It stays empty when the extra is absent, and then none of
	 * the branches match.
	 */
	String menu = "";
	/**
	 * Detail base URL for the "机场巴士查询" screen. It is set in onCreate and later forwarded as "sUrl"
	 * by the rows that doTaskComplete builds.
	 */
	private String sUrl = "";
	/**
	 * Set only by the "图解责任" branch. Both values go into the request query and are sent again to
	 * ContentPicActivity on every row click.
	 */
	String catid = "", id = "";
	/**
	 * Points at the sub-list of the section being built in the "事故处理" branch. It is reassigned for
	 * each section index.
	 */
	LinkedList<HashMap<String, Object>> listn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Makes the screen ignore the orientation sensor. This is requested before super.onCreate
		// and before any layout is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// Only a bundle that carries "menu" replaces the empty default.
		if (bundle != null && bundle.containsKey("menu")) {
			menu = bundle.getString("menu");
		}
		// Created before any branch runs, so the static branches and the later doTaskComplete
		// callbacks all append to the same list.
		list = new LinkedList<HashMap<String, Object>>();

		// Each branch compares the title exactly and sets its own layout and top title. Branches
		// that fetch data leave list empty until doTaskComplete fills it.
		if (menu.equals("出行参考")) {
			setContentView(R.layout.activity_content_category);
			setTopTitle(menu);
			cmenu = new String[] { "出行参考", "停车场查询", "加油站查询", "机场巴士查询",
					"高速公路服务区查询" };
			cimage = new int[] { R.drawable.l_qwfb_cxck, R.drawable.l_bmfw_tcc,
					R.drawable.l_bmfw_jyz, R.drawable.l_bmfw_jcbs,
					R.drawable.l_bmfw_gsglfwq };

			// Copies the parallel arrays into list in order. For example, i = 2 yields "加油站查询"
			// with icon l_bmfw_jyz.
			int cmenuLen = cmenu.length;
			for (int i = 0; i < cmenuLen; i++) {
				map = new HashMap<String, Object>();
				map.put("cmenu", cmenu[i]);
				map.put("cimage", cimage[i]);
				list.addLast(map);
			}

			// Rows go into a plain LinearLayout instead of an adapter view, so all rows are
			// inflated at once and keep list order.
			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			for (int i = 0; i < cmenuLen; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				// Final copy of the loop index so the anonymous listener can capture it. Each row
				// keeps its own value.
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Group 5 is the only group CmenuClick acts on, and n is used as the cmenu
						// index. For example, row 3 reopens this activity with menu "机场巴士查询".
						CmenuClick(5, n);
					}
				});
			}
		} else if (menu.equals("权威发布")) {
			// Two fixed entries. Clicks dispatch on the title read back from list, so renaming an
			// entry means editing both the map and the matching test.
			setContentView(R.layout.activity_content_category);
			setTopTitle(menu);

			map = new HashMap<String, Object>();
			map.put("cmenu", "城市限行");
			map.put("cimage", R.drawable.l_qwfb_csxx);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "交管新闻");
			map.put("cimage", R.drawable.l_qwfb_jgxw);
			list.addLast(map);

			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			int num = list.size();
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The title is looked up through the captured index, not through the
						// clicked view, so list must still hold the same entries when the click
						// happens.
						String menu = (String) list.get(n).get("cmenu");
						if (menu.equals("交管新闻")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("posid", "27");
							bundle.putString("siteid", "1");
							bundle.putString("menu", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						}

						if (menu.equals("城市限行")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									SrhServiceActivity.class);
							startActivity(intent);
						}
						if (menu.equals("限行详情")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("url", L.domain
									+ "phone/szjj_xianxing/xianxingxiangqing");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		} else if (menu.equals("便民服务")) {
			// Offers the same four targets and extras as CmenuClick items 1 to 4, but the titles
			// sent come from list instead of cmenu.
			setContentView(R.layout.activity_content_category);
			setTopTitle(menu);
			map = new HashMap<String, Object>();
			map.put("cmenu", "停车场查询");
			map.put("cimage", R.drawable.l_bmfw_tcc);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "加油站查询");
			map.put("cimage", R.drawable.l_bmfw_jyz);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "机场巴士查询");
			map.put("cimage", R.drawable.l_bmfw_jcbs);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "高速公路服务区查询");
			map.put("cimage", R.drawable.l_bmfw_gsglfwq);
			list.addLast(map);
			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			int num = list.size();
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String menu = (String) list.get(n).get("cmenu");
						// Only one branch of this else-if chain runs per click, chosen by the row
						// title. A title with no match does nothing.
						if (menu.equals("高速公路服务区查询")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("catid", "68");
							bundle.putString("id", "15752");
							bundle.putString("siteid", "1");
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (menu.equals("加油站查询")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									SrhServiceActivity.class);
							Bundle bundle = new Bundle();
							// The integer sType is paired with a title. This class sends 10 with
							// "加油站查询", 11 with "停车场查询" and 12 with "交管部门联系方式".
							bundle.putInt("sType", 10);
							bundle.putString("title", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (menu.equals("机场巴士查询")) {
							// Reopens this activity with menu set to the row title. onCreate then
							// takes the "机场巴士查询" branch and fetches its types over the network.
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentCategoryActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (menu.equals("停车场查询")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									SrhServiceActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("sType", 11);
							bundle.putString("title", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		} else if (menu.equals("网上车管所")) {
			// Uses the _r2 layout, but rows are still looked up through categoryLists as a
			// LinearLayout, so that layout must provide one.
			setContentView(R.layout.activity_content_category_r2);
			setTopTitle(menu);
			map = new HashMap<String, Object>();
			map.put("cmenu", "业务办理");
			map.put("cimage", R.drawable.l_wscgs_ywbl);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "交通违法计分分值");
			map.put("cimage", R.drawable.l_wscgs_wfdm);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "办事指南");
			map.put("cimage", R.drawable.l_wscgs_bszn);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "交管部门联系方式");
			map.put("cimage", R.drawable.l_wscgs_lxfs);
			list.addLast(map);

			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			int num = list.size();
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String menu = (String) list.get(n).get("cmenu");
						// Each title is tested separately instead of with else-if. This works
						// because titles are distinct, so at most one test matches.
						if (menu.equals("业务办理")) {
							// This row only shows a toast and starts no activity.
							toast("业务办理正在开发中");
						}
						if (menu.equals("交通违法计分分值")) {
							startActivity(new Intent(
									ContentCategoryActivity.this,
									WfdmActivity.class));
						}
						if (menu.equals("办事指南")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", "办事指南");
							bundle.putString("url", L.domain
									+ "html/phone/banshizhinan.html?v=system");
							intent.putExtras(bundle);
							startActivity(intent);
						}
						if (menu.equals("交管部门联系方式")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									SrhServiceActivity.class);
							Bundle bundle = new Bundle();
							// Same SrhServiceActivity target as the service rows, told apart by
							// sType 12.
							bundle.putInt("sType", 12);
							bundle.putString("title", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		} else if (menu.equals("办事指南")) {
			// Nothing is listed here right away. The CATEGORY reply builds a ListView, so this
			// layout's categoryLists must be a ListView, unlike in the LinearLayout branches.
			setContentView(R.layout.activity_content_category_1);
			setTopTitle(menu);
			String httpUrl = L.url.category + "?catid=37";
			doTaskAsync(CATEGORY, httpUrl);
		} else if (menu.equals("机场巴士查询")) {
			setContentView(R.layout.activity_content_category_1);
			setTopTitle(menu);
			// Stored before the request so the click handlers that doTaskComplete creates later
			// can forward it. The type list itself comes from the SEV_TYPE request.
			sUrl = "http://www.traffic-portal.example/phone/szjj_service/jcbs";
			String httpUrl = "http://www.traffic-portal.example/phone/szjj_service/type?type=jcbs";
			doTaskAsync(SEV_TYPE, httpUrl);
		} else if (menu.equals("驾考预约")) {
			// Three fixed entries with titles that differ from each other. Each opens a different
			// target, and only "新手宝典" passes catid and siteid.
			setContentView(R.layout.activity_content_category_r2);
			setTopTitle(menu);
			map = new HashMap<String, Object>();
			map.put("cmenu", "新手宝典");
			map.put("cimage", R.drawable.l_xsxt_xsbd);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "驾考课堂");
			map.put("cimage", R.drawable.l_xsxt_jkkt);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "驾考预约");
			map.put("cimage", R.drawable.l_xsxt_jkkt);
			list.addLast(map);
			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			int num = list.size();
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String menu = (String) list.get(n).get("cmenu");
						if (menu.equals("新手宝典")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							bundle.putString("catid", "188");
							bundle.putString("siteid", "5");
							intent.putExtras(bundle);
							startActivity(intent);
						}
						if (menu.equals("驾考课堂")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ExaminationActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						if (menu.equals("驾考预约")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", "驾考预约");
							bundle.putString("url", L.domain
									+ "phone/szjj_jiaxiao/yuyue");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		} else if (menu.equals("事故处理")) {
			// Two-level layout: list holds the four section headers, which have no "cimage". list0
			// to list3 hold the clickable rows of each section, in the same order as the headers.
			setContentView(R.layout.activity_content_category_sgcl);
			setTopTitle(menu);
			map = new HashMap<String, Object>();
			map.put("cmenu", "事故现场");
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "事故处理");
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "保险理赔");
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "应急电话");
			list.addLast(map);

			// One sub-list per section. Its index must match the header position used in the
			// switch below.
			LinkedList<HashMap<String, Object>> list0 = new LinkedList<HashMap<String, Object>>();
			map = new HashMap<String, Object>();
			map.put("cmenu", "现场报警");
			map.put("cimage", R.drawable.l_sgcl_xcbj);
			list0.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "事故取证");
			map.put("cimage", R.drawable.l_sgcl_jycx);
			list0.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "图解责任");
			map.put("cimage", R.drawable.l_sgcl_tjzr);
			list0.addLast(map);

			LinkedList<HashMap<String, Object>> list1 = new LinkedList<HashMap<String, Object>>();
			map = new HashMap<String, Object>();
			map.put("cmenu", "事故认定流程");
			map.put("cimage", R.drawable.l_sgcl_sgrd);
			list1.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "交警调解流程");
			map.put("cimage", R.drawable.l_sgcl_jjtj);
			list1.addLast(map);

			LinkedList<HashMap<String, Object>> list2 = new LinkedList<HashMap<String, Object>>();
			map = new HashMap<String, Object>();
			map.put("cmenu", "保险理赔");
			map.put("cimage", R.drawable.l_sgcl_bxlp);
			list2.addLast(map);

			LinkedList<HashMap<String, Object>> list3 = new LinkedList<HashMap<String, Object>>();
			map = new HashMap<String, Object>();
			map.put("cmenu", "报险电话");
			map.put("cimage", R.drawable.l_sgcl_xcbj);
			list3.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "道路救援");
			map.put("cimage", R.drawable.l_sgcl_xcbj);
			list3.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "法律咨询");
			map.put("cimage", R.drawable.l_sgcl_xcbj);
			list3.addLast(map);

			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

			int num = list.size();
			// For each header i, picks listn by i (0 to list0, 1 to list1, 2 to list2, 3 to list3)
			// and fills that header's own container. With no case for an index, listn would keep
			// the previous section.
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this,
						R.layout.tag_category_lists_2, null);
				// Section views get ids equal to their index, 0 to 3.
				itemview.setId(i);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				// Headers show text only. No icon is set because their maps carry no "cimage".
				itemTitle.setText((String) map.get("cmenu"));
				switch (i) {
				case 0:
					listn = list0;
					break;
				case 1:
					listn = list1;
					break;
				case 2:
					listn = list2;
					break;
				case 3:
					listn = list3;
					break;
				}
				// findViewById on itemview searches only inside this section, so each section's
				// rows go into its own container even though the outer container uses the same id.
				LinearLayout fv = (LinearLayout) itemview
						.findViewById(R.id.categoryLists);

				// len is the size of the current section, for example 3 for list0 and 1 for list2,
				// and bounds both the loop and the separator test.
				int len = listn.size();
				for (int j = 0; j < len; j++) {
					// Final copy of j used for the separator test below.
					final int m = j;
					View itemview1 = View.inflate(this,
							R.layout.tag_category_lists_1, null);
					fv.addView(itemview1);

					HashMap<String, Object> map1 = listn.get(j);
					TextView itemTitle1 = (TextView) itemview1
							.findViewById(R.id.itemTitle);
					itemTitle1.setText((String) map1.get("cmenu"));

					ImageView itemIcon = (ImageView) itemview1
							.findViewById(R.id.itemIcon);
					itemIcon.setBackgroundResource((Integer) map1
							.get("cimage"));

					// the separator line is hidden under the last item of each group
					View view = itemview1.findViewById(R.id.hline);
					// For example, list0 has len 3, so only j = 2 hides its line; list2 has one
					// entry, so its single row hides it.
					if (m == len - 1) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
					LinearLayout box = (LinearLayout) itemview1
							.findViewById(R.id.box);
					// Each row gets its own listener. Dispatch is by title, so titles must be
					// unique across all four sections.
					box.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the title from this row's TextView instead of from listn. By
							// the time a click happens, listn points at the last section built, so
							// indexing it would return the wrong entry.
							TextView itemTitle = (TextView) itemview1
									.findViewById(R.id.itemTitle);
							String menu = itemTitle.getText().toString();

							// The four contact rows all open TelPhoneActivity and differ only in
							// typeid and title. "事故取证" opens SgclActivity with no extras.
							if (menu.equals("现场报警")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										TelPhoneActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("typeid", "173");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("道路救援")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										TelPhoneActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("typeid", "171");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("报险电话")) {

								Intent intent = new Intent(
										ContentCategoryActivity.this,
										TelPhoneActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("typeid", "170");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("法律咨询")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										TelPhoneActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("typeid", "172");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("事故取证")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										SgclActivity.class);
								startActivity(intent);
							} else if (menu.equals("事故认定流程")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										ContentShowActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("catid", "194");
								bundle.putString("id", "15893");
								bundle.putString("siteid", "1");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("交警调解流程")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										ContentShowActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("catid", "194");
								bundle.putString("id", "15894");
								bundle.putString("siteid", "1");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("保险理赔")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										ContentShowActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("catid", "195");
								bundle.putString("id", "15883");
								bundle.putString("siteid", "1");
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (menu.equals("图解责任")) {
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										ContentCategoryActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					});
				}
			}
		} else if (menu.equals("图解责任")) {
			// Sets catid and id before the PIC request, because they are used in the query and
			// again on every row click after the reply arrives.
			setContentView(R.layout.activity_content_category);
			setTopTitle(menu);
			catid = "191";
			id = "39";
			String httpUrl = "http://www.traffic-portal.example/phone/szjj/getPic?catid="
					+ catid + "&id=" + id;
			doTaskAsync(PIC, httpUrl);
		} else if (menu.equals("精彩互动")) {
			// Three fixed rows. The click handler dispatches on their titles with an else-if
			// chain.
			setContentView(R.layout.activity_content_category_r2);
			setTopTitle(menu);

			map = new HashMap<String, Object>();
			map.put("cmenu", "摇一摇");
			map.put("cimage", R.drawable.l_jchd_yaoyiyao);
			list.addLast(map);
			map = new HashMap<String, Object>();
			map.put("cmenu", "快乐出发");
			map.put("cimage", R.drawable.l_jchd_klcf);
			list.addLast(map);

			map = new HashMap<String, Object>();
			map.put("cmenu", "演员报名");
			map.put("cimage", R.drawable.l_jchd_yybm);
			list.addLast(map);

			LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);
			int num = list.size();
			for (int i = 0; i < num; i++) {
				View itemview = View.inflate(this, R.layout.tag_category_lists,
						null);
				lv.addView(itemview);

				HashMap<String, Object> map = list.get(i);
				TextView itemTitle = (TextView) itemview
						.findViewById(R.id.itemTitle);
				itemTitle.setText((String) map.get("cmenu"));

				ImageView itemIcon = (ImageView) itemview
						.findViewById(R.id.itemIcon);
				itemIcon.setBackgroundResource((Integer) map.get("cimage"));
				final int n = i;
				LinearLayout box = (LinearLayout) itemview
						.findViewById(R.id.box);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String menu = (String) list.get(n).get("cmenu");
						if (menu.equals("摇一摇")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									YaoYaoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (menu.equals("演员报名")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentTypeShowActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							// ContentTypeShowActivity receives the fixed atype string along with
							// the title.
							bundle.putString("atype", "qunzhongbaoming");
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (menu.equals("快乐出发")) {
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									KuaiLeChuFaActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Shows a notice once per app version. The dialog appears when no "mainicon" value is stored
	 * or the stored value differs from L.base.versionName. The current version is then written, so
	 * later calls stay silent until that value changes.
	 */
	public void checkNew() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setTitle("消息提示：")
				.setMessage("驾校课堂新增驾校理论考试题，来自交管局题库。")
				.setPositiveButton("关闭",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		// The dialog is built before the check so either branch can show it.
		Dialog dialog = alertBuilder.create();

		SharedPreferences sharedata = getSharedPreferences("version",
				MODE_PRIVATE);

		// contains is checked first, so the null default of getString is only reached when the key
		// exists.
		if (sharedata.contains("mainicon")) {
			String mainicon = sharedata.getString("mainicon", null);
			if (!mainicon.equals(L.base.versionName)) {
				dialog.show();
			}
		} else {
			dialog.show();
		}
		// The version is written on every call, whether or not the dialog was shown. commit writes
		// synchronously, and its boolean result is ignored.
		sharedata = getSharedPreferences("version", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();// 获取编辑器
		editor.putString("mainicon", L.base.versionName);
		editor.commit();

	}

	/**
	 * Maps a (group, item) pair to a target for the "出行参考" rows. Only group 5 is handled, and item
	 * indexes cmenu, which only that branch sets. Item 0 opens ContentActivity, 1 and 2 open
	 * SrhServiceActivity with sType 11 and 10, 3 reopens this activity, and 4 opens
	 * ContentShowActivity. Any other value does nothing.
	 */
	private void CmenuClick(int group, int item) {
		switch (group) {
		case 5:
			switch (item) {
			// Each case sits in its own block so the local names intent and bundle can be reused
			// in every case.
			case 0:
			{
				Intent intent = new Intent(ContentCategoryActivity.this,
						ContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("catid", "65");
				bundle.putString("siteid", "1");
				bundle.putString("menu", cmenu[item]);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			case 1:
			{
				Intent intent = new Intent(ContentCategoryActivity.this,
						SrhServiceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("sType", 11);
				bundle.putString("title", cmenu[item]);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			case 2:
			{
				Intent intent = new Intent(ContentCategoryActivity.this,
						SrhServiceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("sType", 10);
				bundle.putString("title", cmenu[item]);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			case 3:
			{
				Intent intent = new Intent(ContentCategoryActivity.this,
						ContentCategoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("menu", cmenu[item]);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			case 4:
			{
				Intent intent = new Intent(ContentCategoryActivity.this,
						ContentShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("catid", "68");
				bundle.putString("id", "15752");
				bundle.putString("siteid", "1");
				bundle.putString("menu", cmenu[item]);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Adapter over a list of maps that shows each entry's "cmenu" text. The item count is fixed
	 * from the list size at construction, so entries added later are not counted until a new
	 * adapter is made.
	 */
	class GridAdapter extends BaseAdapter {
		/**
		 * Holds child views already looked up. It is stored on the row with setTag, so a recycled
		 * row skips findViewById.
		 */
		class ViewHolder {
			View hview;
			TextView text;
			LinearLayout box;
		}

		private LinkedList<HashMap<String, Object>> data;
		private int num, layout;
		/**
		 * A field, not a local, so it holds the holder of whichever row getView handled last.
		 */
		private ViewHolder holder;

		public GridAdapter(int layoutRes,
				LinkedList<HashMap<String, Object>> infos) {
			data = infos;
			// getCount returns this captured size, not the live size of data.
			num = infos.size();
			layout = layoutRes;

		}

		@Override
		public int getCount() {
			return num;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the map. Callers in doTaskComplete read list by
			// position directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is offered. With a null parent, the layout
			// params on the row XML root are not applied.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						ContentCategoryActivity.this).inflate(layout, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.itemTitle);

				// hline is looked up only when the layout has one, so hview stays null for layouts
				// without it.
				if (convertView.findViewById(R.id.hline) != null) {
					holder.hview = (View) convertView.findViewById(R.id.hline);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText((CharSequence) data.get(position).get("cmenu"));

			// For tag_category_lists_1, only the last row hides its separator. For example, with
			// num 4, position 3 is GONE and positions 0 to 2 are set VISIBLE explicitly, because a
			// recycled view may carry the previous state.
			if (layout == R.layout.tag_category_lists_1) {
				if (position == num - 1) {
					holder.hview.setVisibility(View.GONE);
				} else {
					holder.hview.setVisibility(View.VISIBLE);
				}
			}
			// For the sectioned layout, positions 0 to 2 fill the row's categoryLists with one
			// child per entry of list. A nested adapter builds each child with a null parent.
			// Other positions get no children.
			if (layout == R.layout.tag_category_lists_2) {
				holder.box = (LinearLayout) convertView
						.findViewById(R.id.categoryLists);
				if (position == 0) {
					GridAdapter gridAdapter = new GridAdapter(
							R.layout.tag_category_lists_1, list);

					int count = gridAdapter.getCount();
					for (int i = 0; i < count; i++) {
						View v = gridAdapter.getView(i, null, null);
						holder.box.addView(v, i);
					}
					holder.box.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
				} else if (position == 1) {
					GridAdapter gridAdapter = new GridAdapter(
							R.layout.tag_category_lists_1, list);
					int count = gridAdapter.getCount();
					for (int i = 0; i < count; i++) {
						View v = gridAdapter.getView(i, null, null);
						holder.box.addView(v, i);
					}
				} else if (position == 2) {
					GridAdapter gridAdapter = new GridAdapter(
							R.layout.tag_category_lists_1, list);
					int count = gridAdapter.getCount();
					for (int i = 0; i < count; i++) {
						View v = gridAdapter.getView(i, null, null);
						holder.box.addView(v, i);
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Handles async replies. It parses result as a JSON object and continues only when "status"
	 * equals "1"; it then reads the "xx" array and branches on taskid. A parse error or missing
	 * key is caught and printed, and entries appended before the failure stay in list.
	 */
	@Override
	@SuppressLint("CutPasteId")
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			// Each element supplies "catid" and "catname". Each row opens ContentActivity with
			// that catid and siteid "1".
			case CATEGORY:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("catid", oj.getString("catid"));
						map.put("cmenu", oj.getString("catname"));
						list.addLast(map);
					}

					// The adapter is created after every entry is appended, because GridAdapter
					// fixes its count at construction.
					ListView listView = (ListView) findViewById(R.id.categoryLists);
					listView.setAdapter(new GridAdapter(
							R.layout.tag_category_lists_1, list));
					// Removes the ListView divider, so separators come only from each row's hline.
					listView.setDivider(null);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// position indexes list directly. This holds because the adapter shows
							// list in order, and in this branch list held nothing before the
							// reply.
							String cid = (String) list.get(position).get("catid");
							String menu = (String) list.get(position).get("cmenu");
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							bundle.putString("catid", cid);
							bundle.putString("siteid", "1");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
				break;
			case SEV_TYPE:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("typeid", oj.getString("typeid"));
						map.put("cmenu", oj.getString("name"));

						// addFirst reverses the server order: elements a, b, c end up as c, b, a.
						// Clicks read the same reversed list, so positions still match the rows.
						list.addFirst(map);
					}
					ListView listView = (ListView) findViewById(R.id.categoryLists);
					listView.setAdapter(new GridAdapter(
							R.layout.tag_category_lists_1, list));
					listView.setDivider(null);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							String typeid = (String) list.get(position).get("typeid");
							String menu = (String) list.get(position).get("cmenu");
							Intent intent = new Intent(
									ContentCategoryActivity.this,
									ContentSevActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("menu", menu);
							bundle.putString("typeid", typeid);
							// Forwards the base URL that onCreate stored for this screen.
							bundle.putString("sUrl", sUrl);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
				break;
			case PIC:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("cmenu", oj.getString("title"));
						// nid records the element's index in the reply as a string, such as "0" or
						// "1". Every row uses the l_default icon.
						map.put("nid", String.valueOf(i));
						map.put("cimage", R.drawable.l_default);
						list.addLast(map);
					}
					LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);

					// num is reset to list.size(). This equals the reply length, because the
					// "图解责任" branch starts with an empty list.
					num = list.size();
					for (int i = 0; i < num; i++) {
						View itemview = View.inflate(this,
								R.layout.tag_category_lists, null);
						lv.addView(itemview);

						HashMap<String, Object> map = list.get(i);
						TextView itemTitle = (TextView) itemview
								.findViewById(R.id.itemTitle);
						itemTitle.setText((String) map.get("cmenu"));

						ImageView itemIcon = (ImageView) itemview
								.findViewById(R.id.itemIcon);
						itemIcon.setBackgroundResource((Integer) map
								.get("cimage"));
						final int n = i;
						// total is the row count, sent with every click alongside the row's own
						// nid.
						final int total = num;
						LinearLayout box = (LinearLayout) itemview
								.findViewById(R.id.box);
						box.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// catid and id are read from the fields at click time, so they
								// must not change after the request.
								String menu = (String) list.get(n).get("cmenu");
								String nid = (String) list.get(n).get("nid");
								Intent intent = new Intent(
										ContentCategoryActivity.this,
										ContentPicActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", menu);
								bundle.putString("catid", catid);
								bundle.putString("id", id);
								bundle.putString("nid", nid);
								bundle.putInt("total", total);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press that is not a key repeat finishes the activity. The event is still passed
		// to the base handler, and its result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
