/*
 * Shows the signed-in member's record list, with a title, point and type per row, loaded page by
 * page from the server. onCreate posts the first request only when MemberModel returns login
 * params. doTaskComplete parses each JSON reply into listdatas; after the first page it calls
 * updateList, which builds the adapter and installs the touch listener that asks for later pages.
 * Replies to those later requests are appended to the same listdatas and the adapter is notified.
 * The reply's status picks the branch: "1" means rows, "-1" sends the user to login, and "0" means
 * empty or end of list.
 */
package com.telvavia.hbjj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.adapter.MemberRecordListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.NoScrollListView;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberRecordActivity extends BaseUi implements View.OnClickListener {

	/**
	 * Created in updateList once the first page arrives; the bottom-load branch depends on this,
	 * because the listener that requests later pages is installed in the same call.
	 */
	MemberRecordListAdapter memberRecordListAdapter;

	/**
	 * Task ids are passed to doPostTaskAsync and handed back to doTaskComplete, which uses them to
	 * tell the first page from the pages that follow.
	 */
	final private static int MEMBER_RECORD = 1;
	final private static int MEMBER_RECORD_BOTTOM = 2;

	MemberModel memberModel = new MemberModel(this);
	HashMap<String, Object> map;
	/**
	 * Filled by both reply branches and shown by the adapter; each entry holds string values under
	 * title, point and type.
	 */
	LinkedList<HashMap<String, Object>> listdatas = new LinkedList<HashMap<String, Object>>();
	/**
	 * Set by any ACTION_MOVE so that a plain tap's ACTION_UP never requests a page; cleared on
	 * that ACTION_UP and again after a bottom reply.
	 */
	Boolean listflag = false;
	/**
	 * Number of the last page asked for; the first request sends no page parameter, and the first
	 * bottom load sends 2.
	 */
	int page = 1;

	String serialnum = null;
	String mid = null;

	NoScrollListView recordlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_record);
		// 设置页面标题
		setTopTitle("我的记录");

		recordlist = (NoScrollListView) findViewById(R.id.recordlist);

		// When getLoginParams gives null, no request is sent and the list stays empty.
		HashMap<String, String> urlParams = memberModel.getLoginParams(null);
		if (urlParams != null) {
			doPostTaskAsync(MEMBER_RECORD, L.url.member_record,
					urlParams);
		}
	}

	// ////////////列表的创建////////////////////////////////////////////////////////////////////////
	private void updateList() {
		memberRecordListAdapter = new MemberRecordListAdapter(MemberRecordActivity.this,
				listdatas);
		// The footer is set up before the adapter is attached. Later it is either completed by
		// onFootRefreshComplete or removed once the server reports no more rows.
		recordlist.initFootView();
		recordlist.setAdapter(memberRecordListAdapter);
		setStopLoadDialog = false;
		ScrollView scrollv = (ScrollView) findViewById(R.id.scrollv);
		scrollv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					listflag = true;
				default:
					break;
				}
				// 手指抬起且已滑到底部时加载下一页
				if (event.getAction() == MotionEvent.ACTION_UP && listflag) {
					listflag = false;
					View scrollChild = ((ScrollView) v).getChildAt(0);
					// Bottom test example: child height 2000, view height 800 and scrollY 1200
					// give 2000 <= 2000, so the next page loads. The scrollY > 0 check skips
					// content that fits without scrolling.
					if (v.getScrollY() > 0
							&& scrollChild.getMeasuredHeight() <= v
									.getHeight() + v.getScrollY()) {
						HashMap<String, String> urlParams = memberModel.getLoginParams(null);
						if (urlParams != null) {
							// page counts requested pages; a failed request takes it back in
							// doTaskComplete.
							page++;
							urlParams.put("page", String.valueOf(page));
							doPostTaskAsync(MEMBER_RECORD_BOTTOM,
									L.url.member_record, urlParams);
						}
					}
				}
				// Returning false lets the ScrollView go on handling the gesture and scroll
				// normally.
				return false;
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
			case MEMBER_RECORD:
				if (status.equals("1")) {
					((TextView) findViewById(R.id.data_null))
							.setVisibility(View.GONE);
					// Rows come under "xx". A missing key or field throws a JSONException, which
					// jumps to the catch block and leaves the rows already added in place.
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
					updateList();
				} else if (status.equals("-1")) {
					memberModel.tologin(MemberRecordActivity.this);
				} else if (status.equals("0")) {
					((TextView) findViewById(R.id.data_null))
							.setVisibility(View.VISIBLE);
				}
				break;
			case MEMBER_RECORD_BOTTOM:
				if (status.equals("1")) {
					((TextView) findViewById(R.id.data_null))
							.setVisibility(View.GONE);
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
					// Ends the footer's loading state, then redraws the list with the appended
					// rows.
					recordlist.onFootRefreshComplete();
					memberRecordListAdapter.notifyDataSetChanged();
					listflag = false;
				} else if (status.equals("-1")) {
					memberModel.tologin(MemberRecordActivity.this);
				} else if (status.equals("0")) {
					// On a later page, status "0" means the server has no more rows, so the footer
					// is taken away.
					toast("已经到底了");
					recordlist.removeFootView();
					listflag = false;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Malformed JSON and missing keys from either request end up here.
			e.printStackTrace();
			// A failed bottom load asks for the same page on the next drag.
			if (taskid == MEMBER_RECORD_BOTTOM) {
				page--;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish runs only on the first press event, and repeats are ignored; the event is still
		// passed on to BaseUi.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
	}

}
