/*
 * Shows a paged list of guestbook questions loaded from the server, in one of two modes picked in
 * onCreate. With no "type" extra, main loads the general list and a right-hand sliding menu offers
 * filters that each start a new instance of this activity carrying that type. With a type,
 * typelist loads only the logged-in member's questions of that kind. Each request carries a task
 * id, and doTaskComplete turns the JSON "xx" array into maps in guestlist. updateGuestList binds
 * those maps and fires later refresh and bottom loads. The shared cursors guestidmax and
 * guestidmin page new and older items, and guestlistflag stops overlapping bottom loads.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvavia.hbjj.adapter.MyztcListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.model.MemberModel;
import com.telvavia.hbjj.sqllite.GuestBookSqlite;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyztcActivity extends BaseUi {
	
	String arrCity[];
	String arrCityID[];
	String cityid;
	String phone;
	
	int allowAskInputLength = 300; // 允许用户发送咨询的长度
	
	HashMap<String, Object> map;
	
	TabHost tabHost;
	
	/**
	 * The helper is built with this activity as its context; main reads saved guest rows through
	 * it.
	 */
	GuestBookSqlite dbGuest = new GuestBookSqlite(this);;
	
	final static public int GUESTLIST = 10;
	final static public int GUESTLISTBOTTOM = 11;
	final static public int GUESTTYPELIST = 12;
	final static public int GUESTTYPELISTBOTTOM = 13;
	
	/**
	 * Paging cursors. guestidmax is the id of the first item of the latest top load and is sent on
	 * pull-to-refresh. guestidmin is the id of the last item loaded and is sent when scrolling
	 * reaches the bottom. "0" means no page has arrived yet.
	 */
	private String guestidmax = "0",guestidmin = "0";
	/**
	 * Set to 1 when a bottom load is sent and reset to 0 only in the GUESTLISTBOTTOM and
	 * GUESTTYPELISTBOTTOM handlers, so a second scroll to the end sends nothing while one is
	 * pending.
	 */
	private int guestlistflag = 0 ;// 防止连续拉动
	
	private int guestDBCount = 0; //查询本地数据库的数量
	ArrayList<ArrayList<String>> guestDBInfos;//存储本地消息记录
	/**
	 * A null or empty value selects the general list; any other value is posted as the "type"
	 * filter on every request.
	 */
	private String useType = null;// 用于判断加载哪些数据
	
	LinkedList<HashMap<String, Object>> guestlist;
	LinkedList<HashMap<String, Object>> list;
	
	MyListView guestView,contentLists;
	/**
	 * Ends in "?k=1" so later requests can add cursors with "&", e.g. LinkUrl + "&guestidmin=" +
	 * "42".
	 */
	private String LinkUrl = "";// 存储当前被触发的Url
	
	private Boolean slidingOpenFlag = false;// 是否打开了侧滑栏
	SlidingMenu menu;
	
	MemberModel memberModel = new MemberModel(this);
	
	MyztcListAdapter myztcListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// A "type" extra comes from the sliding-menu filters in initSlidingMenu, so those launches
		// get the filtered screen with no sliding menu.
		if (bundle!=null && bundle.containsKey("type")) {
			//当前加载类型
			useType=bundle.getString("type");
			typelist(useType);
		}else {
			main();
			initSlidingMenu();
		}
	}
	
	//缺少手机号码时
	public void phone(){
		setContentView(R.layout.activity_phone);
		setTopTitle("交警在线");
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText editPhone = (EditText) findViewById(R.id.edit_phone);
				String v_editPhone = editPhone.getText().toString();
				if (!Regular.checkPhone(v_editPhone)) {
					toast("手机号格式错误");
				}else {
					phone = v_editPhone;//赋值
					//存储数据
					SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedata_ = sharedata.edit();
					sharedata_.putString("phone", phone);
					sharedata_.commit();
					main();
					initSlidingMenu();
				}
			}
		});
	}

	/**
	 * Builds the general list screen and sends the first GUESTLIST request. It resets useType to
	 * null so the refresh and scroll listeners take the general-list branch.
	 */
	public void main() {
		setContentView(R.layout.activity_guestbook);
		setTopTitle("交警在线");
		
		Button addJjzx = (Button)findViewById(R.id.add_jjzx);
		addJjzx.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MyztcActivity.this, MyztcAddActivity.class));
			}
		});
		
		useType=null;
		LinkUrl = L.url.guestlist+"?k=1";
		guestView = (MyListView) findViewById(R.id.guestbooklist);
			guestlist = new LinkedList<HashMap<String, Object>>();
			String sql = "guestid>?";
			String[] params = { "0" };
			// Reads up to ten saved rows with guestid above 0, newest first; only their count is
			// kept.
			guestDBInfos = dbGuest.getAllContent(sql, params, "guestid DESC",
					"0,10");
			guestDBCount = guestDBInfos.size();
			 setStopLoadDialog = true;
			// A logged-in member's request is posted with login parameters; otherwise a plain
			// request is sent without them.
			if (memberModel.LoginStatus()) {
				HashMap<String, String> urlParams = memberModel.getLoginParams(null);
				doPostTaskAsync(GUESTLIST, L.url.guestlist, urlParams);
			} else {
				doTaskAsync(GUESTLIST, L.url.guestlist);
			}
	}
	
	// 打开我的提问
	public void typelist(String type) {
		useType = type;
		setContentView(R.layout.activity_guestbook_member);
		//获取数据,分类加载
		if (type.equals("yihuifu")) {
			setTopTitle("交警在线(已回复)");
		}else if (type.equals("weihuifu")) {
			setTopTitle("交警在线(未回复)");
		}else if (type.equals("all")) {
			setTopTitle("交警在线(我的提问)");
		}
		
		guestView = (MyListView) findViewById(R.id.guestbooklist);
		guestlist = new LinkedList<HashMap<String, Object>>();
			 setStopLoadDialog = true;
		if (memberModel.checkLogin()) {
			HashMap<String, String> urlParams = memberModel.getLoginParams(null);
			urlParams.put("type", useType);
			doPostTaskAsync(GUESTTYPELIST, L.url.guestlist,urlParams);
		}
	}

	
	//加载侧滑
	private void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setMenu(R.layout.sliding_guestbook);
		
		WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		//设置宽度
		long screenWidth = wManager.getDefaultDisplay().getWidth();
		// The menu width is 30% of the screen width: a 1080-pixel screen gives 324 pixels.
		menu.setBehindWidth((int) (screenWidth * 0.3));
		
		RelativeLayout yihuifu = (RelativeLayout)findViewById(R.id.yihuifu);
		yihuifu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//加载我的提问
				((ImageView)findViewById(R.id.yihuifuflag)).setVisibility(8);
				((ImageView)findViewById(R.id.slidingflag)).setVisibility(8);
				Intent intent=new Intent(MyztcActivity.this,MyztcActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "yihuifu");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		TextView weihuifu = (TextView)findViewById(R.id.weihuifu);
		weihuifu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//加载我的提问
				Intent intent=new Intent(MyztcActivity.this,MyztcActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "weihuifu");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		//加载所有
		TextView all = (TextView)findViewById(R.id.all);
		all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//加载我的提问
				Intent intent=new Intent(MyztcActivity.this,MyztcActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "all");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		//切换侧滑栏
		Button slidingr = (Button)findViewById(R.id.slidingr);
		slidingr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				menu.toggle();
			}
		});
	}
	
	/**
	 * Rebuilds the adapter on guestlist and registers both loaders. It runs after every successful
	 * top load, so each refresh rebinds the whole list.
	 */
	private void updateGuestList(){
		guestView = (MyListView) findViewById(R.id.guestbooklist);
		guestView.initFootView();
		// 去掉分割线
		guestView.setDivider(null);
		// 使用自定义的Adapter
	    myztcListAdapter = new MyztcListAdapter(MyztcActivity.this, guestlist);
		guestView.setAdapter(myztcListAdapter);
		 // Cleared once the list is bound, after the initial request set it to true.
		 setStopLoadDialog = false;
		//刷新列表
		guestView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh asks for items newer than guestidmax, using the same filtered or
				// general branch as the first load. The reply goes to the GUESTLIST or
				// GUESTTYPELIST handler, which puts the new items at the top.
				if (useType!=null && useType.length()>0) {
					if (memberModel.checkLogin()) {
						HashMap<String, String> urlParams = memberModel.getLoginParams(null);
						urlParams.put("type", useType);
						doPostTaskAsync(GUESTTYPELIST, L.url.guestlist+"?guestidmax=" + guestidmax,urlParams);
					}
				}else {
					doTaskAsync(GUESTLIST, LinkUrl + "&guestidmax=" + guestidmax);
				}
			}
		});
		
		guestView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so MyListView can track the scroll state itself, before the
				// bottom check below.
				guestView.onScrollStateChanged(view, scrollState);
				// A bottom load starts only when scrolling stops with the last row visible, e.g. a
				// last visible position of 19 with a count of 20.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					if (guestlistflag == 0) {
						guestlistflag = 1;
						if (useType!=null && useType.length()>0) {
							if (memberModel.checkLogin()) {
								HashMap<String, String> urlParams = memberModel.getLoginParams(null);
								urlParams.put("type", useType);
								doPostTaskAsync(GUESTTYPELISTBOTTOM, L.url.guestlist+"?guestidmin=" + guestidmin,urlParams);
							}
						}else {
							doTaskAsync(GUESTLISTBOTTOM, LinkUrl + "&guestidmin=" + guestidmin);
						}
					}
				}
			}
		});
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void doTaskComplete(int taskid, String result) {
		// Each reply must be a JSON object with a string "status". Any parse failure, such as a
		// missing field in one item, is caught and printed.
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case GUESTLIST:
				if (status.equals("1")) {
					// 允许获得信息时，再判断是否已经有用户对当前会员的提问进行了回复
					if (jsonObject.has("newreply") && jsonObject.getString("newreply").equals("1")) {
						((ImageView) findViewById(R.id.slidingflag)).setVisibility(View.VISIBLE);
						((ImageView) findViewById(R.id.yihuifuflag)).setVisibility(View.VISIBLE);
					}
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num=jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("guestid", oj.getString("guestid"));
						map.put("userid", oj.getString("userid"));
						map.put("userface", oj.getString("userface"));
						map.put("title", oj.getString("title"));
						map.put("inputtime", oj.getString("inputtime"));
						map.put("address", oj.getString("address"));
						map.put("nickname", oj.getString("nickname"));
						map.put("sysreply", oj.getString("sysreply"));
						map.put("userreply", oj.getString("userreply"));
						map.put("image", oj.getString("image"));
						// Inserting at index i keeps the server's order at the top of the list.
						// With [5,4,3] and a reply of [7,6], add(0,7) gives [7,5,4,3] and add(1,6)
						// gives [7,6,5,4,3].
						guestlist.add(i, map);
						if (i == 0) {
							guestidmax = String.valueOf(oj.getString("guestid"));
						}
						// 首次加载时，记下最后一条的ID，供上拉加载使用
						if (guestidmin.equals("0") && i == num - 1) {
							guestidmin = String.valueOf(oj.getString("guestid"));
						}
					}
					// 更新内容
					updateGuestList();
					guestView.onRefreshComplete();// 刷新完成
				} else {
					// 加载结束，不用显示新数据
					guestView.onRefreshComplete();
				}
				break;
				
			case GUESTLISTBOTTOM:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num=jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("guestid", oj.getString("guestid"));
						map.put("userid", oj.getString("userid"));
						map.put("userface", oj.getString("userface"));
						map.put("title", oj.getString("title"));
						map.put("inputtime", oj.getString("inputtime"));
						map.put("address", oj.getString("address"));
						map.put("nickname", oj.getString("nickname"));
						map.put("sysreply", oj.getString("sysreply"));
						map.put("userreply", oj.getString("userreply"));
						map.put("image", oj.getString("image"));
						// Older items go to the end, and the last one becomes the new guestidmin
						// for the next bottom load.
						guestlist.addLast(map);
						if (i == num - 1) {
							guestidmin = oj.getString("guestid");
						}
					}
					myztcListAdapter.notifyDataSetChanged();// 数据集变化后,通知adapter
					guestView.onFootRefreshComplete();
				} else {
					// Any status other than "1" is treated as the end of the list, and the footer
					// is removed.
					guestView.removeFootView();// 已无数据，移除底部显示
				}
				guestlistflag = 0;// 释放锁定
				break;
			case GUESTTYPELIST:
				if (status.equals("1")) {
					((TextView)findViewById(R.id.data_null)).setVisibility(8);
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num=jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("guestid", oj.getString("guestid"));
						map.put("userid", oj.getString("userid"));
						map.put("userface", oj.getString("userface"));
						map.put("title", oj.getString("title"));
						map.put("inputtime", oj.getString("inputtime"));
						map.put("address", oj.getString("address"));
						map.put("nickname", oj.getString("nickname"));
						map.put("sysreply", oj.getString("sysreply"));
						map.put("userreply", oj.getString("userreply"));
						map.put("image", oj.getString("image"));
						guestlist.add(i, map);
						
						if (i == 0) {
							guestidmax = String.valueOf(oj.getString("guestid"));
						}
						if (guestidmin.equals("0") && i == num - 1) {
							guestidmin = String.valueOf(oj.getString("guestid"));
						}
					}
					// 更新内容
					updateGuestList();
					guestView.onRefreshComplete();// 刷新完成
					
					// When the server marks this page as its last, the footer is removed so
					// scrolling to the bottom shows no more loading.
					if (jsonObject.has("end") && jsonObject.getString("end").equals("1")) {
						guestView.removeFootView();// 已无数据，移除底部显示
					}
				} else if (status.equals("-1")) {
					if (jsonObject.has("msg")) {
						toast(jsonObject.getString("msg"));
					}
					guestView.onRefreshComplete();
				} else if (status.equals("0")) {
					// Any other status only ends the refresh.
					if (guestlist.size()<1) {
						((TextView)findViewById(R.id.data_null)).setVisibility(0);
					}
					guestView.onRefreshComplete();
				}
				break;
				
			// Same as GUESTLISTBOTTOM but for the filtered list: items are appended, guestidmin
			// moves to the last one, and guestlistflag is released either way.
			case GUESTTYPELISTBOTTOM:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num=jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("guestid", oj.getString("guestid"));
						map.put("userid", oj.getString("userid"));
						map.put("userface", oj.getString("userface"));
						map.put("title", oj.getString("title"));
						map.put("inputtime", oj.getString("inputtime"));
						map.put("address", oj.getString("address"));
						map.put("nickname", oj.getString("nickname"));
						map.put("sysreply", oj.getString("sysreply"));
						map.put("userreply", oj.getString("userreply"));
						map.put("image", oj.getString("image"));
						guestlist.addLast(map);
						if (i == num - 1) {
							guestidmin = oj.getString("guestid");
						}
					}
					// 通知adapter来刷新
					myztcListAdapter.notifyDataSetChanged();
					guestView.onFootRefreshComplete();
				} else {
					guestView.removeFootView();// 已无数据，移除底部显示
				}
				guestlistflag = 0;// 释放锁定
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a held key finishes the activity; the event is still passed
		// on to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
