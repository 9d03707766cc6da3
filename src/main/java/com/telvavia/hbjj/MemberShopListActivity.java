/*
 * Lists one city's points-mall items, loading pages of pagenum items as the user reaches the end.
 * It is opened from MemberShopActivity with cityid and cityname extras. onCreate posts page 1 with
 * no login params, and the first reply builds the adapter and scroll listener in updateGuestList.
 * That listener posts the next page when scrolling stops on the last row. shoplistflag keeps at
 * most one later-page request in flight; a short page, or any status other than "1" on a later
 * page, removes the footer and stops further loads.
 */
package com.telvavia.hbjj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.telvavia.hbjj.adapter.MemberShopListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberShopListActivity extends BaseUi implements View.OnClickListener {
	MemberShopListAdapter memberShopListAdapter;

	final private static int SHOPLIST = 1;
	final private static int SHOPLISTBOTTOM = 2;

	MemberModel memberModel = new MemberModel(this);
	HashMap<String, Object> map;
	LinkedList<HashMap<String, Object>> listdatas = new LinkedList<HashMap<String, Object>>();
	private String cityid = "";
	MyListView shopListView = null;
	/**
	 * True while more pages may exist and no later-page request is pending. It is cleared before
	 * each bottom request and set again only after a full page arrives, so an exception leaves it
	 * false and stops loading.
	 */
	private Boolean shoplistflag = true;
	private int page = 1;
	/**
	 * Expected page size; a reply with fewer rows is taken as the last page, e.g. 7 rows < 10
	 * removes the footer.
	 */
	private int pagenum = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shop_list);
		// Expects extras on the launching intent, as MemberShopActivity.onClick supplies; cityid
		// stays "" when the key is absent.
		Bundle bundle = this.getIntent().getExtras();
		String cityname = null;
		if (bundle.containsKey("cityid"))
			cityid = bundle.getString("cityid");
		if (bundle.containsKey("cityname"))
			cityname = bundle.getString("cityname");
		setTopTitle(cityname + "商城");
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("city", cityid);
		urlParams.put("page", String.valueOf(page));
		doPostTaskAsync(SHOPLIST, L.url.member_shoplists, urlParams);
	}

	// ////////////商品列表的创建////////////////////////////////////////////////////////////////////////
	private void updateGuestList() {
		// Called only from a successful first-page reply, so the footer, adapter and listener are
		// set up once.
		shopListView = (MyListView) findViewById(R.id.shoplist);
		shopListView.initFootView();
		shopListView.setDivider(null);
		memberShopListAdapter = new MemberShopListAdapter(
				MemberShopListActivity.this, listdatas);
		shopListView.setAdapter(memberShopListAdapter);
		setStopLoadDialog = false;
		shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hands the state to MyListView's own handler before the page check below.
				shopListView.onScrollStateChanged(view, scrollState);
				switch (scrollState) {
				// 0 is SCROLL_STATE_IDLE, so pages load only after scrolling has come to rest.
				case 0:
					// 停止滚动且已到最后一项时加载下一页
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (shoplistflag) {
							shoplistflag = false;
							// page is raised before the request so the params carry the new
							// number, e.g. 1 becomes 2 on the first bottom load.
							page++;
							HashMap<String, String> urlParams = new HashMap<String, String>();
							urlParams.put("city", cityid);
							urlParams.put("page", String.valueOf(page));
							doPostTaskAsync(SHOPLISTBOTTOM,
									L.url.member_shoplists,
									urlParams);
						}
					}
					break;
				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case SHOPLIST:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("thumb", oj.getString("thumb"));
						map.put("title", oj.getString("title"));
						map.put("point", oj.getString("point"));
						map.put("catid", oj.getString("catid"));
						map.put("id", oj.getString("id"));
						listdatas.addLast(map);
					}
					updateGuestList();
					// A short first page also removes the footer and blocks every bottom load.
					if (num < pagenum) {
						shopListView.removeFootView();
						shoplistflag = false;
					}
				} else if (status.equals("-1")) {
					memberModel.tologin(MemberShopListActivity.this);
				} else if (status.equals("0")) {
					// The server's msg is shown both as a toast and in the data_null view.
					toast(jsonObject.getString("msg"));
					((TextView) findViewById(R.id.data_null)).setText(jsonObject
							.getString("msg"));
					((TextView) findViewById(R.id.data_null))
							.setVisibility(View.VISIBLE);
				}
				break;
			case SHOPLISTBOTTOM:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("thumb", oj.getString("thumb"));
						map.put("title", oj.getString("title"));
						map.put("point", oj.getString("point"));
						map.put("catid", oj.getString("catid"));
						map.put("id", oj.getString("id"));
						listdatas.addLast(map);
					}
					memberShopListAdapter.notifyDataSetChanged();
					if (num < pagenum) {
						shopListView.removeFootView();
						shoplistflag = false;
					} else {
						shopListView.onFootRefreshComplete();
						shoplistflag = true;
					}
				} else {
					toast("已经到底了");
					shopListView.removeFootView();
					shoplistflag = false;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
	}
}
