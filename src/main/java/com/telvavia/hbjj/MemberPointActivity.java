/*
 * Shows the member's point balance and history. onCreate posts the login parameters under
 * MEMBER_POINT; the reply sets the balance text, fills listdatas and calls updateList to attach
 * the adapter and the scroll listener. A drag that ends at the bottom raises page and posts
 * MEMBER_POINT_BOTTOM, whose rows are appended to the same listdatas before the adapter is
 * notified. Status -1 on either task sends the user to login through MemberModel. The pointshop
 * row opens MemberShopActivity and closes this screen.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.adapter.MemberPointListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.NoScrollListView;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberPointActivity extends BaseUi implements OnClickListener {
	private static final int MEMBER_POINT = 1;
	private static final int MEMBER_POINT_BOTTOM = 2;
	HashMap<String, Object> map;
	MemberPointListAdapter memberPointListAdapter;
	NoScrollListView pointlist;
	MemberModel memberModel = new MemberModel(this);
	/**
	 * Shared by the adapter and both reply handlers; rows are only appended, so earlier pages
	 * stay.
	 */
	LinkedList<HashMap<String, Object>> listdatas = new LinkedList<HashMap<String, Object>>();
	/**
	 * Set by a move and consumed by the next up event, so a tap without dragging never triggers a
	 * load.
	 */
	Boolean listflag = false;
	/**
	 * Last page requested; page 1 is sent without a page field.
	 */
	int page = 1;
	String serialnum = null;
	String mid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_member_point);
		this.setTopTitle("我的积分");
		pointlist = (NoScrollListView) findViewById(R.id.pointlist);
		HashMap<String, String> urlParams = memberModel.getLoginParams(null);
		// When getLoginParams returns null, no request is sent and the list is never built.
		if (urlParams != null) {
			doPostTaskAsync(MEMBER_POINT, L.url.member_point, urlParams);
		}
		
		LinearLayout pointshop = (LinearLayout) findViewById(R.id.pointshop);
		pointshop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberPointActivity.this, MemberShopActivity.class);
				MemberPointActivity.this.startActivity(intent);
				MemberPointActivity.this.finish();
			}
		});
	}

	/**
	 * Runs once per first-page reply: builds a new adapter over listdatas, prepares the footer and
	 * installs the scroll listener that drives bottom loads.
	 */
	private void updateList() {
		memberPointListAdapter = new MemberPointListAdapter(this, listdatas); // 初始化数据源
		pointlist.initFootView();
		pointlist.setAdapter(memberPointListAdapter); // 设置Adapter;
		setStopLoadDialog = false;
		final ScrollView scrollv = (ScrollView) findViewById(R.id.scrollv);
		scrollv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					listflag = true;
					break;
				}
				if (event.getAction() == MotionEvent.ACTION_UP && listflag) {
					listflag = false;
					View innerView = ((ScrollView) view).getChildAt(0);
					// Same bottom test as elsewhere, e.g. content 1500, view 900, scrollY 600
					// passes since 1500 <= 1500.
					if (view.getScrollY() > 0 && innerView.getMeasuredHeight() <= view.getHeight() + view.getScrollY()) {
						// 已经滑动到底部了，加载下一页
						HashMap<String, String> urlParams = memberModel.getLoginParams(null);
						if (urlParams != null) {
							// page is raised only when parameters exist, so a missing login does
							// not skip a page number.
							page++;
							// The page number travels as an extra POST field next to the login
							// parameters.
							urlParams.put("page", String.valueOf(page));
							doPostTaskAsync(MEMBER_POINT_BOTTOM, L.url.member_point, urlParams);
							
						}
					}
				}
				// Returning false leaves the event to the ScrollView so it still scrolls.
				return false;
			}
		});
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case MEMBER_POINT:
				if (status.equals("1")) {
					final String point = jsonObject.getString("point");
					final TextView mypoint = (TextView) findViewById(R.id.mypoint);
					// Html.fromHtml renders the point value large, bold and orange inside the
					// fixed text.
					mypoint.setText(Html.fromHtml("当前积分<font color=\"#ff7802\"><strong><big><big>" + point + "</big></big></strong></font>分"));
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("title", oj.getString("title"));
						map.put("point", oj.getString("point"));
						map.put("type", oj.getString("type"));
						listdatas.addLast(map);
					}
					// Called after the loop so the new adapter starts with every first-page row.
					updateList();
				} else if (status.equals("-1")) {
					memberModel.tologin(this);
				} else if (status.equals("0")) {
					toast(jsonObject.getString("msg"));
				}
				break;
			case MEMBER_POINT_BOTTOM:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("title", oj.getString("title"));
						map.put("point", oj.getString("point"));
						map.put("type", oj.getString("type"));
						listdatas.addLast(map);
					}
					pointlist.onFootRefreshComplete();
					// The existing adapter is notified here instead of building a new one as the
					// first page does.
					memberPointListAdapter.notifyDataSetChanged();
					listflag = false;
				} else if (status.equals("-1")) {
					memberModel.tologin(this);
				} else if (status.equals("0")) {
					// Status 0 on a bottom load shows an end notice and removes the footer; page
					// keeps its raised value.
					toast("已经到底了");
					pointlist.removeFootView();
					listflag = false;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed bottom load asks for the same page on the next drag.
			if (taskid == MEMBER_POINT_BOTTOM) {
				page--;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// getRepeatCount() == 0 skips auto-repeat from a held back key; the super call still
			// runs.
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
