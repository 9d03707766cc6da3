/*
 * Shows road traffic reports for a chosen city, a driver interaction feed and a nearby feed, all
 * in one activity that swaps layouts with setContentView. Traffic rows are first read from the
 * SslkSqlite cache and then fetched from the server with doTaskAsync, whose replies arrive in
 * doTaskComplete and are routed by the task id constants. The shared list, the scratch map, maxid
 * and minid, sslkCount and thisStatus carry state between first load, pull refresh, bottom paging
 * and search. SslkList sets the layout, then wires the tab links, then loads data, in that order,
 * because each step finds views in the layout just set.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telvavia.hbjj.adapter.InteractListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.sqllite.SslkSqlite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @类 SslkActivity.java
 * @功能 实时路况Activity
 */
public class SslkActivity extends BaseUi {

	/**
	 * Task ids passed to doTaskAsync and matched in doTaskComplete to choose how a JSON reply is
	 * applied.
	 */
	private static final int SSLK_INFO = 1;
	private static final int BOTTOM_INFO = 2;
	private static final int SRH_INFO = 3;
	private static final int INTERACT_LIST = 4;
	private static final int INTERACT_LIST_BOTTOM=5;
	private static final int INTERACT_NEXTBY_LIST=6;
	/**
	 * The popup is created once in showCityWindow and reused; view holds its inflated content.
	 */
	private PopupWindow popupWindow;// 定义PopupWindow
	private View view;
	/**
	 * arrCity and arrCityID are parallel arrays: the same index gives a city name and its id,
	 * which SslkList, showCityWindow and the popup item click all rely on.
	 */
	String[] arrCity;
	String[] arrCityID;
	TextView sqlk, gs;
	String city;
	MyListView contentTag;
	/**
	 * Rows shown by whichever adapter is current. GridAdapter reads this field on every call,
	 * while InteractListAdapter is handed the list object when it is built.
	 */
	LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
	/**
	 * Scratch map; each row gets a fresh map before it is added to list.
	 */
	HashMap<String, Object> map;
	private SimpleAdapter cityAdapter = null;
	private GridAdapter gridAdapter = null;
	private InteractListAdapter interactListAdapter=null;
	/**
	 * Default city id, used when the saved preference is missing or empty; "3364" marks the view
	 * chosen by the selGs link.
	 */
	String cityid = "130";
	/**
	 * Number of traffic rows on screen; zero means the list holds only the placeholder row built
	 * in initSslk, which the first successful SSLK_INFO reply removes.
	 */
	private int sslkCount = 0;
	SslkSqlite dbContent = new SslkSqlite(this);
	/**
	 * maxid is the sslkid of the newest shown traffic row, sent as sslkid on pull refresh; minid
	 * is the oldest, sent as sslklid when paging at the bottom. Both stay "0" until rows load.
	 */
	private String maxid = "0";
	private String minid = "0";
	private int thisCityColor = Color.rgb(31, 124, 201);
	private int lastCityColor = Color.rgb(89, 96, 104);
	/**
	 * Tab label currently highlighted; it is set back to lastCityColor when another tab is
	 * highlighted.
	 */
	private TextView lastLinkTag = null;
	/**
	 * Ids of the first and last interaction rows, sent as idmax on refresh and idmin on bottom
	 * paging.
	 */
	private String interactidmax="0";
	private String interactidmin="0";
	/**
	 * Either "list" or "srh"; refresh and paging in initAdapter use srhUrl when it is "srh" and
	 * the city URL otherwise.
	 */
	private String thisStatus="list";
	/**
	 * Set to 1 while a bottom page request for the interaction list is pending, blocking a second
	 * one; INTERACT_LIST_BOTTOM resets it.
	 */
	int interactlistflag=0;
	 /**
	  * Created by initNextBy and null until then, so the lifecycle methods check for null before
	  * stopping it.
	  */
	 public LocationClient mLocationClient = null;
	 public MapLocationListenner NextByListener = new MapLocationListenner();
	 /**
	  * Latest coordinates, plus address and city for network fixes, written by the location
	  * listener.
	  */
	 HashMap<String, Object> locations = new HashMap<String, Object>();
	 private Boolean isLocation=false;
	 private String  address=null;
	 private String lng=null;
	 private String lat=null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);

		// A city saved in the "data" preferences replaces the default; a null or empty saved value
		// is replaced with "130" below.
		SharedPreferences sharedata = getSharedPreferences("data", 0);
		if (sharedata != null) {
			if (sharedata.contains("cityid")) {
				this.cityid = sharedata.getString("cityid", null);
			}
		}
		Resources res = getResources();
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		if (this.cityid == null || this.cityid.length() <= 0) {
			this.cityid = "130";
		}
		// SslkList needs arrCity and arrCityID loaded above, because it looks the city name up by
		// id.
		SslkList();
	}

	/**
	 * Highlights thisTag in thisCityColor and returns the previously highlighted label to
	 * lastCityColor, so one tab at a time looks selected.
	 */
	public void ChangeCityColor(TextView thisTag) {
		if (this.lastLinkTag != null) {
			this.lastLinkTag.setTextColor(this.lastCityColor);
		}
		thisTag.setTextColor(this.thisCityColor);
		this.lastLinkTag = thisTag;
	}

	/**
	 * Binds the tab bar of the current layout; it must run after every setContentView because the
	 * new layout has fresh views without listeners.
	 */
	public void setSslkTopLink() {
		LinearLayout selCity = (LinearLayout) this.findViewById(R.id.selCity);
		selCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCityWindow(v);
			}
		});
		LinearLayout selGs = (LinearLayout) this.findViewById(R.id.selGs);
		selGs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selGs choice is stored under the same "cityid" key as a city pick, so
				// onCreate restores it on the next launch.
				SharedPreferences sharedata = getSharedPreferences("data", 0);
				SharedPreferences.Editor edit = sharedata.edit();
				edit.putString("cityid", "3364");
				edit.commit();

				city = "高速";
				cityid = "3364";
				SslkList();
			}
		});
		
		LinearLayout label_interact=(LinearLayout)this.findViewById(R.id.label_interact);
		label_interact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				initInteract();
			}
		});
		
		Button add_sslk=(Button)this.findViewById(R.id.add_sslk);
		add_sslk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(SslkActivity.this, SslkAddActivity.class));
			}
		});

	}

	/**
	 * Finds the city name whose id matches cityid (city keeps its earlier value when none
	 * matches), highlights the matching tab, wires the tabs and loads the list.
	 */
	public void SslkList() {
		setContentView(R.layout.activity_sslk);
		setTopTitle("实时路况");
		for (int i = 0; i < arrCityID.length; i++) {
			if (arrCityID[i].equals(cityid)) {
				city = arrCity[i];
			}
		}

		sqlk = (TextView) this.findViewById(R.id.sqlk);
		// cityid must be numeric text here, since Integer.valueOf throws NumberFormatException
		// otherwise. Example: "3364" highlights the gs tab with the label "高速"; "130" puts the
		// matching city name on the sqlk tab.
		if (cityid != null && cityid.length() > 0
				&& Integer.valueOf(cityid) == 3364) {
			city = "高速";
			TextView gs = (TextView) this.findViewById(R.id.gs);
			this.ChangeCityColor(gs);
		} else {
			sqlk.setText(city);
			this.ChangeCityColor(sqlk);
		}

		this.setSslkTopLink();
		this.initSslk();
	}

	/**
	 * Swaps to the interaction layout with an empty list; the INTERACT_LIST reply fills it and
	 * builds the adapter in updateInteractList.
	 */
	public void initInteract(){
		this.setContentView(R.layout.activity_interact);
		this.setTopTitle("车友互动");
		this.setSslkTopLink();
		this.ChangeCityColor((TextView) this.findViewById(R.id.interact));
		// The first load sets setStopLoadDialog true, while the refresh and paging paths set it
		// false.
		setStopLoadDialog=true;
		this.list=new LinkedList<HashMap<String, Object>>();
		this.doTaskAsync(INTERACT_LIST, L.url.interact);
	}
	
	/**
	 * Requests location fixes every 10000 ms in bd09ll coordinates with address lookup;
	 * MapLocationListenner sends the nearby request once a fix carries an address.
	 */
	public void initNextBy(){
		this.setContentView(R.layout.activity_interact_nextby);
		this.setTopTitle("互动周边");
		this.mLocationClient = new LocationClient(this.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 设置是否使用gps
		option.setProdName("费斯特生活");
		option.setScanSpan(10000); // 设置发起定位请求的间隔时间为10000ms
		option.setCoorType("bd09ll"); // 设置返回值的坐标类型。 Location类中latitude，longitude，radius
										// coortype参数的类型必须跟这里的一致
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		this.mLocationClient.setLocOption(option);
		this.mLocationClient.registerLocationListener(NextByListener); // 注册位置监听器
		this.mLocationClient.start();
		
		this.setSslkTopLink();
	}
	
	 @Override
		protected void onResume() {
			super.onResume();
		}

	    @Override
		protected void onPause() {
			// Location updates stop whenever the activity leaves the foreground.
			if(mLocationClient!=null&&mLocationClient.isStarted()){
				mLocationClient.stop();
			}
			super.onPause();
		}

	    @Override
		protected void onStop() {
			if(mLocationClient!=null&&mLocationClient.isStarted()){
				mLocationClient.stop();
			}
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(mLocationClient!=null&&mLocationClient.isStarted()){
				mLocationClient.stop();
			}
		}
		
	/**
	 * Binds a new GridAdapter to the traffic list view of the current layout and adds the refresh
	 * and bottom-paging listeners; initSslk and SrhSslk call it after resetting list.
	 */
	private void initAdapter() {
		contentTag = (MyListView) findViewById(R.id.sslkContentTag);// 绑定XML中的ListView，作为Item的容器
		contentTag.isScrollBottomFlag = false;
		contentTag.setDivider(null);

		// A transparent selector removes the pressed highlight on rows.
		contentTag.setSelector(new ColorDrawable(0));
		gridAdapter = new GridAdapter(R.layout.tag_sslk_content);
		contentTag.setAdapter(gridAdapter);
		contentTag.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// Pull refresh asks only for rows newer than maxid, within the current search when
				// thisStatus is "srh".
				setStopLoadDialog = false;
				
				if (thisStatus.equals("srh")) {
					doTaskAsync(SRH_INFO, srhUrl
							+ "&sslkid=" + maxid);
				} else {
					String httpUrl = L.url.sslk + "?city=" + cityid
							+ "&sslkid=" + maxid;
					doTaskAsync(SSLK_INFO, httpUrl);
				}
			}
		});
		contentTag.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the last item visible. isScrollBottomFlag
				// lets one bottom request run at a time; BOTTOM_INFO clears it on success, but
				// after a non-"1" reply it stays set and no further page is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && // 判断滚动到底部
						view.getLastVisiblePosition() == (view.getCount() - 1)) {
					contentTag.onScrollStateChanged(view, scrollState);// 滚动到底部时执行的业务处理
					setStopLoadDialog = false;
					if (contentTag.isScrollBottomFlag == false) {
						contentTag.isScrollBottomFlag = true;
						if (thisStatus.equals("srh")) {
							doTaskAsync(BOTTOM_INFO, srhUrl
									+ "&sslklid=" + minid);
						} else {
							// Bottom paging sends minid under the name sslklid, where refresh
							// sends maxid as sslkid.
							String httpUrl = L.url.sslk + "?city="
									+ cityid + "&sslklid=" + minid;
							doTaskAsync(BOTTOM_INFO, httpUrl);
						}
					}
				}
			}
		});
	}

	/**
	 * Classifies report text by keywords into tag codes 0 to 6 for set_tag; the first matching
	 * test wins, so order matters. Example: text holding both "施工" and "拥堵" returns 4, not 5; text
	 * matching none of the tests returns 2.
	 */
	private int return_tag(String content) {
		int tag;
		if (content.contains("无路况")) {
			tag = 0;
		} else if (content.contains("事故")) {
			tag = 1;
		} else if (content.contains("管制") || content.contains("关闭")) {
			tag = 3;
		} else if (content.contains("施工")) {
			tag = 4;
		} else if (content.contains("拥堵") || content.contains("严重压车")) {
			tag = 5;
		} else if (content.contains("缓慢") || content.contains("轻微压车")
				|| content.contains("车流量密集")) {
			tag = 2;
		} else if (content.contains("畅通") || content.contains("通行正常")
				|| content.contains("顺畅")) {
			tag = 6;
		} else {
			tag = 2;
		}
		return tag;
	}

	/**
	 * Maps a tag code to its icon and label; codes outside 0 to 6 are shown like code 2.
	 */
	private void set_tag(int tag, ImageView iv, TextView tv) {
		int icon;
		String content;
		switch (tag) {
		case 0:
			icon = R.drawable.bg_wulukuang;
			content = "无路况";
			break;
		case 1:
			icon = R.drawable.icon_lk_shigu;
			content = "事故路段";
			break;
		case 2:
			icon = R.drawable.icon_lk_huanman;
			content = "缓慢通行";
			break;
		case 3:
			icon = R.drawable.icon_lk_guanzhi;
			content = "交通管制";
			break;
		case 4:
			icon = R.drawable.icon_lk_shigong;
			content = "工地施工";
			break;
		case 5:
			icon = R.drawable.icon_lk_yongdu;
			content = "交通拥堵";
			break;
		case 6:
			icon = R.drawable.icon_lk_tangtong;
			content = "交通畅通";
			break;
		default:
			icon = R.drawable.icon_lk_huanman;
			content = "缓慢通行";
			break;
		}
		iv.setBackgroundResource(icon);
		tv.setText(content);
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" text into "MM-dd HH:mm", dropping year and seconds; text that
	 * fails to parse gives an empty string and a printed stack trace.
	 */
	@SuppressLint("SimpleDateFormat")
	public String updateDate(String dateStr) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		String cDate = "";
		try {
			date = df.parse(dateStr);

			SimpleDateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
			cDate = df1.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cDate;
	}

	/**
	 * Every title passes through here before display; the text is returned unchanged.
	 */
	public String updateContent(String content) {
		return content;
	}

	@SuppressLint("SimpleDateFormat")
	public void initSslk() {
		thisStatus = "list";
		// 删除过期数据
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String currDate = sDateFormat.format(new Date());
		String where = "time<?";
		String[] params = { currDate };
		dbContent.delete(where, params);

		// 查询本地数据库
		list = new LinkedList<HashMap<String, Object>>();
		map = new HashMap<String, Object>();
		where = "cityid=?";
		String[] params2 = { cityid };
		String orderBy = "time DESC";
		// "0,8" limits the query to the 8 newest rows of this city, newest first.
		String limit = "0,8";
		ArrayList<ArrayList<String>> infos = dbContent.getAllContent(where,
				params2, orderBy, limit);
		this.sslkCount = infos.size();
		if (this.sslkCount != 0) {
			for (int i = 0; i < this.sslkCount; i++) {
				ArrayList<String> rRow = infos.get(i);
				// Rows arrive newest first, so the first row gives maxid and the last gives minid.
				// Example: cached ids 42, 40, 37 in that order set maxid "42" and minid "37".
				if (i == 0) {
					this.maxid = rRow.get(0);
				}
				if (i == this.sslkCount - 1) {
					this.minid = rRow.get(0);
				}
				// Row fields 2, 4 and 5 supply the title, date and tag; field 0 is the id.
				String lkc = rRow.get(2);
				map = new HashMap<String, Object>();
				map.put("tag", rRow.get(5));
				map.put("date", updateDate(rRow.get(4)));
				map.put("title", updateContent(lkc));
				map.put("city", city);
				list.add(i, map);
			}
			this.initAdapter();
			contentTag.onClick();
			setStopLoadDialog = false;
			String httpUrl = L.url.sslk + "?city=" + cityid
					+ "&sslkid=" + maxid;
			doTaskAsync(SSLK_INFO, httpUrl);
		} else {
			// With no cached rows, a placeholder with tag "0" and an empty date fills the list
			// while sslkCount stays 0, so SSLK_INFO removes it when data arrives. The footer is
			// removed and the request carries no sslkid.
			map = new HashMap<String, Object>();
			map.put("date", "");
			map.put("title", "今日 " + city + " 无路况");
			map.put("city", city);
			map.put("tag", "0");
			list.add(map);
			this.initAdapter();
			contentTag.removeFootView();
			contentTag.onClick();
			setStopLoadDialog = false;
			String httpUrl = L.url.sslk + "?city=" + cityid;
			doTaskAsync(SSLK_INFO, httpUrl);
		}

		Button b_srh = (Button) this.findViewById(R.id.b_srh);
		b_srh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText b_text = (EditText) findViewById(R.id.b_text);
				String keyinfo = b_text.getText().toString();
				keyinfo = keyinfo.trim();
				// An empty trimmed keyword only re-enables and focuses the text box; any other
				// text starts a search.
				if (keyinfo.equals("") || keyinfo == null) {
					b_text.setEnabled(true);
					b_text.setInputType(InputType.TYPE_CLASS_TEXT);
					b_text.setFocusable(true);
				} else {
					SrhSslk(keyinfo);
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	public void initCylk() {
		thisStatus = "list";
		// 删除过期数据
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String currDate = sDateFormat.format(new Date());
		String where = "time<?";
		String[] params = { currDate };
		dbContent.delete(where, params);

		// 查询本地数据库
		list = new LinkedList<HashMap<String, Object>>();
		map = new HashMap<String, Object>();
		where = "cityid=?";
		String[] params2 = { cityid };
		String orderBy = "time DESC";
		String limit = "0,8";
		ArrayList<ArrayList<String>> infos = dbContent.getAllContent(where,
				params2, orderBy, limit);
		this.sslkCount = infos.size();
		if (this.sslkCount != 0) {
			for (int i = 0; i < this.sslkCount; i++) {
				ArrayList<String> rRow = infos.get(i);
				if (i == 0) {
					this.maxid = rRow.get(0);
				}
				if (i == this.sslkCount - 1) {
					this.minid = rRow.get(0);
				}
				String lkc = rRow.get(2);
				map = new HashMap<String, Object>();
				map.put("tag", rRow.get(5));
				map.put("date", updateDate(rRow.get(4)));
				map.put("title", updateContent(lkc));
				map.put("city", city);
				list.add(i, map);
			}
			this.initAdapter();
			contentTag.onClick();
			setStopLoadDialog = false;
			String httpUrl = L.url.sslk + "?city=" + cityid
					+ "&sslkid=" + maxid;
			doTaskAsync(SSLK_INFO, httpUrl);
		} else {
			map = new HashMap<String, Object>();
			map.put("date", "");
			map.put("title", "今日 " + city + " 无路况");
			map.put("city", city);
			map.put("tag", "0");
			list.add(map);
			this.initAdapter();
			contentTag.removeFootView();
			contentTag.onClick();
			setStopLoadDialog = false;
			String httpUrl = L.url.sslk + "?city=" + cityid;
			doTaskAsync(SSLK_INFO, httpUrl);
		}

		Button b_srh = (Button) this.findViewById(R.id.b_srh);
		b_srh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText b_text = (EditText) findViewById(R.id.b_text);
				String keyinfo = b_text.getText().toString();
				keyinfo = keyinfo.trim();
				if (keyinfo.equals("") || keyinfo == null) {
					b_text.setEnabled(true);
					b_text.setInputType(InputType.TYPE_CLASS_TEXT);
					b_text.setFocusable(true);
				} else {
					SrhSslk(keyinfo);
				}
			}
		});
	}
	
	/**
	 * Binds the interaction list view to a new InteractListAdapter over the current list, with
	 * refresh by interactidmax and bottom paging by interactidmin.
	 */
	private void updateInteractList(){
		contentTag = (MyListView) this.findViewById(R.id.interactlist);
		contentTag.initFootView();
		contentTag.setDivider(null);
		interactListAdapter = new InteractListAdapter(SslkActivity.this, list);
		contentTag.setAdapter(interactListAdapter);
		setStopLoadDialog=false;
		contentTag.setonRefreshListener(new MyListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                    	doTaskAsync(INTERACT_LIST, L.url.interact+"?idmax="+interactidmax);
                    }
                });
		contentTag.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The list view gets every scroll state change here, while the traffic list passes
				// it only at the bottom.
				contentTag.onScrollStateChanged(view, scrollState);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && // 判断滚动到底部
						view.getLastVisiblePosition() == (view.getCount() - 1)) {
					
					// interactlistflag blocks a second bottom request until INTERACT_LIST_BOTTOM
					// resets it.
					if (interactlistflag== 0) {
						interactlistflag=1;
						
						doTaskAsync(INTERACT_LIST_BOTTOM, L.url.interact+"?idmin="+interactidmin);
					}
				}
			}
		});
	}
	
	/**
	 * Switches to search mode: empties the list, rebuilds the adapter and requests matches for the
	 * keyword. srhUrl is kept so later refresh and paging add sslkid or sslklid to the same
	 * search.
	 */
	public void SrhSslk(String keyinfo) {
		thisStatus = "srh";
		this.list = new LinkedList<HashMap<String, Object>>();
		map = new HashMap<String, Object>();
		this.initAdapter();
		
		setStopLoadDialog = true;
		srhUrl=L.url.sslk + "?city=" + cityid
				+ "&keyword=" + keyinfo;
		doTaskAsync(SRH_INFO, srhUrl);
	}
	
	/**
	 * Base URL of the current search; empty until SrhSslk runs.
	 */
	String srhUrl="";

	/**
	 * Builds the city popup once from arrCity and arrCityID in index order, then shows it below
	 * the clicked view on every call.
	 */
	public void showCityWindow(View v) {
		// 加载弹出框的布局
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.activity_sslk_citylist, null);
			ListView cityLists = (ListView) view.findViewById(R.id.lvGroup);
			cityLists.setDivider(null);
			// 存放数据
			LinkedList<Map<String, Object>> citylist = new LinkedList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < this.arrCity.length; i++) {
				map = new HashMap<String, Object>();
				map.put("city", arrCity[i]);
				map.put("cityid", arrCityID[i]);
				citylist.add(map);
			}
			this.cityAdapter = new SimpleAdapter(this, citylist,
					R.layout.tag_sslk_city_lists, new String[] { "city" },
					new int[] { R.id.itemName });
			cityLists.setAdapter(this.cityAdapter);
			cityLists.setOnItemClickListener(new OnItemClickListenerImpl());
			// 创建PopupWindow对象，其中：
			// 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
			// 第三个参数是PopupWindow的高度，第四个参数指定PopupWindow能否获得焦点
			popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		}
		// 设置PopupWindow的视图内容
		popupWindow.update();
		popupWindow.setContentView(view);
		// 点击空白区域PopupWindow消失
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// 获取控件的位置信息
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int xPos = 0;
		// 在控件下方显示
		popupWindow.showAsDropDown(v, xPos, 0);

	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			int num;
			int tag;
			switch (taskid) {
			case SSLK_INFO:
				if (status.equals("1")) {
					// sslkCount 0 means index 0 holds the placeholder from initSslk, so it is
					// dropped before real rows go in.
					if (sslkCount == 0) {
						list.remove(0);
					}

					JSONArray jsonArray = jsonObject.getJSONArray("c");
					num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						String lkc = jsonObject1.getString("content");
						tag = jsonObject1.getInt("type");
						map = new HashMap<String, Object>();
						map.put("date", updateDate(jsonObject1.getString("date")));
						map.put("title", updateContent(lkc));
						map.put("city", city);
						map.put("tag", String.valueOf(tag));
						if (i == 0) {
							maxid = String.valueOf(jsonObject1
									.getInt("sslkid"));
						}
						if (sslkCount == 0 && i == num - 1) {
							minid = String.valueOf(jsonObject1
									.getInt("sslkid"));
						}
						// Inserting at index i keeps the reply's order at the top, ahead of rows
						// already shown. Example: 3 rows shown and a reply of 2 give the two new
						// rows first, then the old 3, and sslkCount becomes 5.
						list.add(i, map);

						// Only this path writes rows to the cache; bottom pages and search results
						// are not stored.
						ContentValues dbValues = new ContentValues();
						dbValues.put("sslkid", jsonObject1.getInt("sslkid"));
						dbValues.put("cityid", cityid);
						dbValues.put("content", lkc);
						dbValues.put("image", "");
						dbValues.put("time", jsonObject1.getString("date"));
						dbValues.put("tag", tag);
						dbContent.create(dbValues);
					}
					// The placeholder is gone now: later refreshes keep the rows and minid.
					sslkCount += num;
					gridAdapter.notifyDataSetChanged();
				}
				// Runs for any status, so the pull indicator resets even when nothing new arrived.
				contentTag.onRefreshComplete();// 下拉刷新完成
				break;
				
			case BOTTOM_INFO:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("c");
					num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						String lkc = jsonObject1.getString("content");
						tag = jsonObject1.getInt("type");
						map = new HashMap<String, Object>();
						map.put("date", updateDate(jsonObject1.getString("date")));
						map.put("title", updateContent(lkc));
						map.put("city", city);
						map.put("tag", String.valueOf(tag));
						if (i == num - 1) {
							minid = String.valueOf(jsonObject1
									.getInt("sslkid"));
						}
						// Older rows go at the end, and only the last one moves minid.
						list.addLast(map);
					}
					gridAdapter.notifyDataSetChanged();
					contentTag.isScrollBottomFlag = false;
				} else {
					// A non-"1" reply removes the footer and leaves isScrollBottomFlag set.
					contentTag.removeFootView();
				}
				break;
				
			case SRH_INFO:
				// Status "0" means no matches; any other status is read as a result list.
				if (status.equals("0")) {
					toast("搜索到0条记录");
				} else {
					JSONArray jsonArray = jsonObject.getJSONArray("c");
					num = jsonArray.length();
					toast("搜索到" + num + "条记录");
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						String lkc = jsonObject1.getString("content");
						tag = jsonObject1.getInt("type");
						map = new HashMap<String, Object>();
						map.put("date", updateDate(jsonObject1.getString("date")));
						map.put("title", updateContent(lkc));
						map.put("city", city);
						map.put("tag", String.valueOf(tag));
						// Both ids come from the search result, so later refresh and paging
						// continue from its range.
						if (i == 0) {
							maxid = String.valueOf(jsonObject1
									.getInt("sslkid"));
						}
						if (i == num - 1) {
							minid = String.valueOf(jsonObject1
									.getInt("sslkid"));
						}
						list.add(i, map);
					}
					gridAdapter.notifyDataSetChanged();
				}
				contentTag.onRefreshComplete();// 下拉刷新完成
				break;
			case INTERACT_LIST:
				if (status.equals("1")) {
					// The loading text is hidden once a page arrives.
					TextView loading=(TextView)this.findViewById(R.id.loading);
					loading.setVisibility(View.GONE);
					
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					
					num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonItem=jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id", jsonItem.getString("id"));
						map.put("userid", jsonItem.getString("userid"));
						map.put("userface", jsonItem.getString("userface"));
						map.put("title", jsonItem.getString("title"));
						map.put("inputtime", jsonItem.getString("inputtime"));
						map.put("address", jsonItem.getString("address"));
						map.put("nickname", jsonItem.getString("nickname"));
						map.put("image", jsonItem.getString("image"));
		
						list.add(i, map);
						if (i == 0) {
							interactidmax = String.valueOf(jsonItem.getString("id"));
						}
						// list.size() equals num only when the list was empty before this reply,
						// so only the first page sets interactidmin.
						if (i == num - 1 && list.size() == num) {
							interactidmin = String.valueOf(jsonItem.getString("id"));
						}
					}
					// A new adapter is built over the updated list on every successful reply.
					this.updateInteractList();
					
					contentTag.onRefreshComplete();
					// A first page (the list held nothing before it) of fewer than 15 rows means
					// there is no further page, so the footer is removed; a refresh keeps it and
					// interactidmin.
					if(num<15 && list.size()==num){
						contentTag.removeFootView();
					}
				}else{
					contentTag.onRefreshComplete();
				}
				break;
			case INTERACT_LIST_BOTTOM:
				if (status.equals("1")) {
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonItem=jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id", jsonItem.getString("id"));
						map.put("userid", jsonItem.getString("userid"));
						map.put("userface", jsonItem.getString("userface"));
						map.put("title", jsonItem.getString("title"));
						map.put("inputtime", jsonItem.getString("inputtime"));
						map.put("address", jsonItem.getString("address"));
						map.put("nickname", jsonItem.getString("nickname"));
						map.put("image", jsonItem.getString("image"));
						list.addLast(map);
						if (i== num - 1) {
							interactidmin = jsonItem.getString("id");
						}
					}
					interactListAdapter.notifyDataSetChanged();
					
					contentTag.onFootRefreshComplete();
					
					// Fewer than 15 rows is taken as the last page, and the footer is removed.
					if(num<15){
						contentTag.removeFootView();
					}
				}else{
					contentTag.removeFootView();
				}
				// Reset after either status so the next bottom scroll can request again; an
				// exception above skips this line and leaves the flag at 1.
				interactlistflag=0;
				break;	
				
			// Fills the list the location listener emptied; the footer is always removed, as this
			// list is not paged.
			case INTERACT_NEXTBY_LIST:
				if (status.equals("1")) {
					TextView loading=(TextView)this.findViewById(R.id.tips);
					loading.setVisibility(View.GONE);
					
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					
					num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonItem=jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id", jsonItem.getString("id"));
						map.put("userid", jsonItem.getString("userid"));
						map.put("userface", jsonItem.getString("userface"));
						map.put("title", jsonItem.getString("title"));
						map.put("inputtime", jsonItem.getString("inputtime"));
						map.put("address", jsonItem.getString("address"));
						map.put("nickname", jsonItem.getString("nickname"));
						map.put("image", jsonItem.getString("image"));
						list.add(i, map);
					}
					this.updateInteractList();
					contentTag.onRefreshComplete();
					contentTag.removeFootView();
				}else{
					TextView loading=(TextView)this.findViewById(R.id.tips);
					// On failure the tips text says no nearby users were found.
					loading.setText("周边没有找到用户信息");
					contentTag.onRefreshComplete();
				}
				break;	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a pick in the city popup; position indexes both the adapter data and arrCity because
	 * both follow the same index order.
	 */
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> map = (Map<String, String>) cityAdapter
					.getItem(position);
			popupWindow.dismiss();

			// The chosen id is saved so onCreate restores it on the next launch.
			cityid = map.get("cityid");

			SharedPreferences sharedata = getSharedPreferences("data", 0);
			SharedPreferences.Editor edit = sharedata.edit();
			edit.putString("cityid", cityid);
			edit.commit();

			city = arrCity[position];
			sqlk = (TextView) findViewById(R.id.sqlk);
			sqlk.setText(city);
			ChangeCityColor((TextView) findViewById(R.id.sqlk));

			// SslkList sets the layout again and repeats the label and highlight on the new views
			// before reloading.
			SslkList();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Adapter for traffic rows that reads the outer list field on every call, so a replaced list
	 * shows at the next notify or setAdapter. getItem returns the position, not the row map.
	 */
	class GridAdapter extends BaseAdapter {
		private int layout;
		private ViewHolder holder;

		public GridAdapter(int layout) {
			this.layout = layout;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows reuse the ViewHolder kept in the view tag, avoiding repeated
				// findViewById calls.
				holder = new ViewHolder();
				convertView = LayoutInflater.from(SslkActivity.this).inflate(
						layout, null);

				holder.box = (LinearLayout) convertView
						.findViewById(R.id.itemBox);
				holder.date = (TextView) convertView
						.findViewById(R.id.itemDate);
				holder.city = (TextView) convertView
						.findViewById(R.id.itemCity);
				holder.image = (ImageView) convertView
						.findViewById(R.id.itemImage);
				holder.type = (TextView) convertView.findViewById(R.id.itemType);
				convertView.setTag(holder); // 给View添加一个格外的数据
			} else {
				holder = (ViewHolder) convertView.getTag(); // 把数据取出来
			}

			holder.date.setText((String) list.get(position).get("date"));
			holder.city.setText((String) list.get(position).get("city"));

			// The tag is stored as text in every row map and parsed here; non-numeric text throws
			// NumberFormatException.
			int tag = Integer.valueOf((String) list.get(position).get("tag"));
			set_tag(tag, holder.image, holder.type);

			final String content = (String) list.get(position).get("title");
			// A report with several lines split by "\r\n" is shown as one clickable line each.
			// Example: "A\r\nB" gives two lines, A and B.
			String[] arr = content.split("\r\n");
			// Clearing is needed because a recycled view still holds the previous row's lines.
			holder.box.removeAllViews();
			for (int i = 0; i < arr.length; i++) {
				View itemview = View.inflate(SslkActivity.this,
						R.layout.tag_sslk_content1, null);
				holder.box.addView(itemview);
				final TextView title = (TextView) itemview
						.findViewById(R.id.itemTitle);
				title.setText(arr[i]);

				final String itemText = arr[i];
				title.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping a line copies it with a fixed suffix and greys it to mark it as
						// copied.
						copy(itemText + "[河北交警手机客户端]", SslkActivity.this);
						toast("已复制到剪贴板");
						title.setTextColor(Color.rgb(160, 160, 160));
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			LinearLayout box;
			TextView date;
			TextView city;
			TextView title;
			ImageView image;
			TextView type;
		}
	}
	
	/**
	 * Receives location fixes for initNextBy and starts the nearby request once a fix carries an
	 * address.
	 */
	public class MapLocationListenner implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			locations.put("latitude", location.getLatitude());
			locations.put("longitude", location.getLongitude());
			// 网络定位结果带有地址信息
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				locations.put("addrstr", location.getAddrStr());
				locations.put("city", location.getCity());
			}
			// String.valueOf turns a null address into the text "null", so the comparison with
			// "null" is what detects a missing address.
			String addr=String.valueOf(location.getAddrStr());
			if(addr!=null&&!addr.equals("null")&&!isLocation){
				address=addr;
				lng=String.valueOf(location.getLongitude());
				lat=String.valueOf(location.getLatitude());
				TextView tips=(TextView)findViewById(R.id.tips);
				tips.setText("正在检索周边...");
				setStopLoadDialog=true;
				list=new LinkedList<HashMap<String, Object>>();
				// The client is stopped so no further fixes arrive, and the list was emptied above
				// so INTERACT_NEXTBY_LIST fills it from scratch.
				mLocationClient.stop();
				doTaskAsync(INTERACT_NEXTBY_LIST, L.url.interactNextBy+"?lat="+lat+"&lng="+lng);
			}
			
		}

		/**
		 * Stores only the coordinates of a POI fix.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
			locations.put("latitude", poiLocation.getLatitude());
			locations.put("longitude", poiLocation.getLongitude());
		}
	}
 
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // A back press that is not a repeat finishes the activity; the event is still passed to
		 // the superclass.
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 finish();
         }
		 return super.onKeyDown(keyCode, event);
	}
}
