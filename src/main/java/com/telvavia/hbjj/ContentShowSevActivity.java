/*
 * Shows a city's traffic restrictions in two tabs: the restricted plate tail digits for today and
 * the next two days, and one-way road sections filtered by area and road type. Each tab rebuilds
 * the screen with setContentView, rebinds the bottom navigation through setNav and sends an HTTP
 * request through doTaskAsync. Replies arrive in doTaskComplete, which dispatches on the low byte
 * of the task id. Selection state lives in fields (cityid, areaid, daolu_typeid, sType) that the
 * popup list listeners change before asking for fresh data. Areas of a city are cached in a local
 * SQLite table keyed by parent city id; when none are stored, a linkage request fetches and saves
 * them and then chains the road request.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.sqllite.LinkageSqlite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the inherited doTaskAsync, doTaskComplete, setTopTitle and toast. Views are looked up again
 * after each setContentView because switching tabs replaces the whole layout.
 */
public class ContentShowSevActivity extends BaseUi {	
	
	/**
	 * Task ids passed to doTaskAsync.
	 */
	final static int DAOLU_LINKAGE=90;
	/**
	 * Request codes for doTaskAsync. All are below 256, so taskid & 0xff in doTaskComplete
	 * recovers them even when setAreaCity packs a city id into the higher bits of DAOLU_LINKAGE.
	 */
	final static int WEIHAO=1;
	final static int DAOLU=2;
	final static int CHEXING=3; //车型

	/**
	 * Current tab: 1 for tail numbers, 2 for road sections. The city listener reads it to decide
	 * which request to send again.
	 */
	private int sType=1; // 1、限行尾号[默认]
	
	/**
	 * Kept as a string because it is pasted into request URLs and compared with the city decoded
	 * from a linkage reply.
	 */
	private	String cityid=""; //城市ID
	private String cityname=""; //城市名
	/**
	 * Area linkageid sent as aid in road requests; set from the cache, from the first linkage
	 * reply row or from the area popup.
	 */
	private String areaid=""; //区域ID
	private String daolu_type=""; //道路类型
	/**
	 * Sent as type in road requests; stays empty until getType_daolu runs on the road tab.
	 */
	private String daolu_typeid=""; //道路类型ID
			
	/**
	 * Parallel arrays: arrCity[i] names the city whose id is arrCityID[i].
	 */
	String[] arrCity,arrCityID;
	SimpleAdapter cityAdapter,areaAdapter;
	Resources res;
	View cityView,areaView,typeView;
	
	HashMap<String, Object> map;
	/**
	 * Area rows hold linkageid, name and parent city id; setAreaCity and showAreaWindow read them
	 * back by column index 0 (id) and 1 (name).
	 */
	LinkageSqlite LinkageContent=new LinkageSqlite(this);
	/**
	 * Item source that GridAdapter counts.
	 */
	LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String,Object>>();
	
	/**
	 * The city and road-type popups are built once and reused; the area popup is rebuilt on each
	 * open because its list depends on the city.
	 */
	PopupWindow CityPWindow=null, AreaPWindow=null,DaoLuTypePWindow=null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Must come before any setContentView, which initWeiHao performs at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		res=this.getResources();
		// 河北所有城市
		arrCity=res.getStringArray(R.array.hebei_city);
		arrCityID=res.getStringArray(R.array.hebei_city_id);	
		
		// initWeiHao resolves this default id to a name through getCityid.
		cityid="130"; //默认城市ID
		initWeiHao(); // 默认打开此页面
	}
	
	/**
	 * 道路类型
	 * **/
	private String getType_daolu(){
		String[] typeids=res.getStringArray(R.array.typeid_xianxing_daolu);
		String[] types=res.getStringArray(R.array.type_xianxing_daolu);
		// Lazily selects the first road type and its id on first use, so daolu_typeid is filled
		// before initDaoLu requests roads.
		if (daolu_type.equals("")){
			daolu_type=types[0];
			daolu_typeid=typeids[0];			
		}
		return daolu_type;
	}
	
	/**【城市ID】**/
	private String getCityid(){
		// Falls back to the default city when the id is empty, then maps the id to its name by
		// scanning the parallel arrays; cityname keeps its old value if no id matches.
		if (cityid.equals("")) cityid="130";
		
		for(int i=0;i<arrCityID.length-1;i++){
			if(arrCityID[i].equals(cityid)){
				cityname=arrCity[i];
				break;
			}
		}
		// 小标题
		TextView sCity=(TextView)findViewById(R.id.sCity);
		TextView city=(TextView)findViewById(R.id.city);
		sCity.setText(cityname);
		city.setText(cityname);
		
		// Rebound on every call because the preceding setContentView created a fresh sCity view.
		sCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCityWindow(v);
			}
		});
		
		return cityid;
	}
	
	/**【日期】**/
	@SuppressLint("SimpleDateFormat")
	private String getDate(){
		// Same yyyy-MM-dd pattern that doTaskComplete uses to look up day keys in the tail-number
		// reply.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		//new Date()为获取当前系统时间
		return df.format(new Date());	
	}
	
	/**【限行违法车尾号】**/
	private String getWeihao(String wh){
		// The server separates several digits with '|'; for example "1|6" becomes "1 / 6".
		wh=wh.replace("|", " / ");
		return wh;
	}
	
	/** 异步接收数据 **/
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SimpleDateFormat", "CutPasteId" })
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);

		try {			
			// A reply that is not JSON or lacks "status" throws here; the outer catch only prints
			// the trace, so the screen keeps whatever was already set.
			JSONObject data = new JSONObject(result);
			String status=data.getString("status");
			JSONArray jsonArray;
			JSONObject jsonObject;
			int i,num;
			
			// The low byte selects the handler, while the linkage task carries its city id above
			// it; for example 33370 & 0xff = 90, which is DAOLU_LINKAGE.
			switch(taskid & 0xff){
			case WEIHAO: // 限行尾号
			{
				LinearLayout cbox=(LinearLayout)findViewById(R.id.cbox);
				LinearLayout cbox1=(LinearLayout)findViewById(R.id.cbox1);
				TextView weihao=(TextView)findViewById(R.id.weihao);// 今日限行
				TextView tday0=(TextView)findViewById(R.id.day0);// 第1天
				TextView tday1=(TextView)findViewById(R.id.day1);// 第2天
				TextView tday2=(TextView)findViewById(R.id.day2);// 第3天	
				
				// Both boxes start hidden; for status 1 or 0 exactly one of them is shown below,
				// depending on whether today has a restriction.
				cbox.setVisibility(View.GONE);
				cbox1.setVisibility(View.GONE);
				
				// Text shown for any day that has no restriction.
				String Null_WH="不限";
				
				if (status.equals("1")) { 
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String t1="";
					String wh="";
					String wh1="";
					String wh2="";
					Date nextDate=new Date();
					try {
						t1 = df.format(new Date());
						// Parsing the formatted string back gives today's midnight. The next two
						// keys are that instant plus 86,400,000 and 172,800,000 ms, formatted the
						// same way, and each key in the reply holds a weihao field.
						nextDate = df.parse(t1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//今日 
					if(data.has(t1))
					{
						jsonObject = data.getJSONObject(t1);
						wh = jsonObject.getString("weihao");
						wh = getWeihao(wh);
					}
					else
					{
						cbox1.setVisibility(View.VISIBLE);						
					}
					
					// 下一日
					String t2=df.format(nextDate.getTime()+1*24 * 60 * 60 * 1000);
					if(data.has(t2)) {
						JSONObject jsonObject1 = data.getJSONObject(t2);
						wh1 = jsonObject1.getString("weihao");
						wh1 = getWeihao(wh1);
					}
					else
					{
						tday1.setText(Null_WH);	
					}
					
					//下两日
					String t3=df.format(nextDate.getTime() + 2*24 * 60 * 60 * 1000);
					if(data.has(t3))
					{
						JSONObject jsonObject2 = data.getJSONObject(t3);
						wh2 = jsonObject2.getString("weihao");
						wh2 = getWeihao(wh2);
					}
					else
					{
						tday2.setText(Null_WH);	
					}
					
					// 今日
					if(wh!=null && !wh.equals("")){
						// Today's digits fill both the headline and the first of the three day
						// cells.
						cbox.setVisibility(View.VISIBLE);
						weihao.setText(wh);
						tday0.setText(wh);
					}
					else {
						cbox1.setVisibility(View.VISIBLE);
						tday0.setText(Null_WH);
					}
					
					//下一日
					if(wh1!=null && !wh1.equals(""))
						tday1.setText(wh1);
					else tday1.setText(Null_WH);
					
					//下两日
					if(wh2!=null && !wh2.equals(""))
						tday2.setText(wh2);
					else tday2.setText(Null_WH);
					
				}else if(status.equals("0")){
					// Status 0 shows the no-restriction text in all three day cells; any other
					// status only raises a toast.
					cbox1.setVisibility(View.VISIBLE);			
					tday0.setText(Null_WH);
					tday1.setText(Null_WH);
					tday2.setText(Null_WH);
				}else toast("网络没有获取到限行尾号");
			}
				break;
			case DAOLU: 
			{
				// 获取道路列表
				LinearLayout daolu_cbox=(LinearLayout)findViewById(R.id.cbox);
				// Clears earlier results, so a new area or type selection replaces the list
				// instead of appending to it.
				daolu_cbox.removeAllViews();
				// 符合条件
			  	if (status.equals("1")) {											
					// Each element of array "c" adds one line of text, taken from its own "c"
					// field.
					jsonArray = data.getJSONArray("c"); //数组，多条记录
					num = jsonArray.length();
					
					// 通过循环获取所有信息
					for (i = 0; i < num; i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						TextView tv=new TextView(this);
						tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						tv.setText(jsonObject1.getString("c")); 
						
						tv.setTextColor(Color.rgb(100, 100, 100));
						tv.setPadding(0, 8, 0, 0);
						tv.setLineSpacing(3, 1);
						tv.setTextSize(16);
						daolu_cbox.addView(tv);						
					}
			  	}else{
			  		// Any status other than 1 shows a single not-found line instead.
			  		TextView tv=new TextView(this);
					tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					tv.setText("很抱歉，没有找到任何信息");
					
					tv.setTextColor(Color.rgb(100, 100, 100));
					tv.setPadding(0, 8, 0, 0);
					tv.setLineSpacing(3, 1);
					tv.setTextSize(17);
					daolu_cbox.addView(tv);	
			  	}					
			}
				break;
			// Decodes the city id packed by setAreaCity; for example 33370 >> 8 = 130.
			case DAOLU_LINKAGE:
			{
				// The city asked for rides in the task id (see setAreaCity).
				String cid=String.valueOf(taskid >> 8);
				// 添加数据到数据库
				if(status.equals("1")){											
					jsonArray = data.getJSONArray("linkage"); //数组，多条记录
					num = jsonArray.length();

					for (i = 0; i < num; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						// 生成数据表
		                ContentValues dbValues = new ContentValues();
						dbValues.put("linkageid", jsonObject.getInt("linkageid"));
						dbValues.put("name", jsonObject.getString("name"));
						// Rows are stored under the city they were asked for. setAreaCity later
						// reads them back by that id.
						dbValues.put("parentid", cid);
						LinkageContent.create(dbValues);
						// The first row from the server becomes the selected area and sets the
						// subtitle, unless another city has been picked since.
						if(i==0 && cid.equals(cityid)){//默认第一个区域ID
							areaid = String.valueOf(jsonObject.getInt("linkageid"));
							// 小标题
							TextView b_diqu=(TextView)findViewById(R.id.b_diqu);
							b_diqu.setText(jsonObject.getString("name"));
						}						
					}
					
					// 获取data
					String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/daolu?"
							+"cityid="+cityid+"&aid="+areaid+"&type="+daolu_typeid;
					// The road request follows only when the reply is for the city that is still
					// selected; a reply for an earlier pick just fills the cache.
					if(cid.equals(cityid)) doTaskAsync(DAOLU, httpUrl);						
			  	}			
			}
			default: break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * 限行尾号
	 * **/
	private void initWeiHao(){
		// Replaces the whole layout, so every view reference and listener below is taken from the
		// new one.
		setContentView(R.layout.activity_xianxing);
		sType=1;
		setTopTitle("城市限行");
		
		// Also updates the city title views and binds their popup listener.
		cityid=getCityid();
		// 底部导航
		setNav(sType);
		
		//【日期】
		TextView date=(TextView)findViewById(R.id.date);
		date.setText(getDate()); // 日期
		
		//【城市】
		TextView city=(TextView)findViewById(R.id.city);
		city.setText(cityname);
		
		// 显示列表框最大宽度
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int metricWidth = metric.widthPixels; 
        LinearLayout cbox=(LinearLayout)findViewById(R.id.cbox);
        LinearLayout.LayoutParams para;
        para = (LinearLayout.LayoutParams)cbox.getLayoutParams();
        // The box gets two thirds of the screen width; for example a 1080 px wide screen gives 720
        // px.
        para.width=(int)(metricWidth/1.5); // 1.5为可视宽度
        cbox.setLayoutParams(para);
		
		//【查询】
        LinearLayout box=(LinearLayout)findViewById(R.id.box);
		// Tapping the box reloads the tab, which rebuilds the layout and requests the tail numbers
		// again.
		box.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setNav(1);
				initWeiHao();
			}
		});	
		
		// 获取data
		String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/weihao?"
				+"cityid="+cityid;
		doTaskAsync(WEIHAO, httpUrl);			
	}
	
	/**
	 * 单行路段
	 * **/
	private void initDaoLu(){
		setContentView(R.layout.activity_xianxing_daolu);	
		sType=2;
		setTopTitle("城市限行");
		setNav(sType); // 底部导航
				
		//【类型】
		TextView b_type=(TextView)findViewById(R.id.b_type);
		// Runs before setAreaCity so that daolu_typeid is already in the first road request.
		b_type.setText(getType_daolu()); // 默认
		
		//【区域】
		cityid=getCityid();
		// Either requests roads at once from cached areas or first fetches the areas; b_diqu is
		// filled from the cache or later from the linkage reply.
		setAreaCity(cityid);
		// 小标题
		TextView b_diqu=(TextView)findViewById(R.id.b_diqu);
		
		//【区域列表】
		b_diqu.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAreaWindow(v);
			}
		});	
		//【类型列表】
		b_type.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showDaoLuTypeWindow(v);
			}
		});	
		((TextView)findViewById(R.id.type)).setText("单行路段");
	}
	
	
	/**
	 * Picks the default area for city cid and starts loading its roads. Cached rows come sorted by
	 * linkageid descending, so the last one, the smallest id, becomes the area. With no cached
	 * rows it asks the server for areas and packs the numeric city id above the task code, so the
	 * reply can be matched to its city; cid must parse as an int.
	 */
	private void setAreaCity(String cid){
		String[] params={cid};
		ArrayList<ArrayList<String>> infos = LinkageContent.getAllContent("parentid=?", params,"linkageid DESC","");
		int rCount=infos.size();
				
		if(rCount==0){ //还没有数据库
			// 获取data
			String httpUrl = "http://www.traffic-info.example/phone/szjj/getLinkage?"
					+"cityid="+cid;
			// Shift binds tighter than |; for cid "130", 130 << 8 = 33280, and 33280 | 90 = 33370.
			doTaskAsync(DAOLU_LINKAGE | Integer.parseInt(cid) << 8, httpUrl);		
		}else{ //已数据库取数据
			areaid=infos.get(rCount-1).get(0);
			//小标题
			TextView b_diqu=(TextView)findViewById(R.id.b_diqu);
			b_diqu.setText(infos.get(rCount-1).get(1));
			
			// 获取data
			String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/daolu?"
					+"cityid="+cid+"&aid="+areaid+"&type="+daolu_typeid;
			doTaskAsync(DAOLU, httpUrl);	
		}
	}
	
	/**
	 * Builds the city list on first use and keeps it; later opens only set up and show the same
	 * popup again.
	 */
	public void showCityWindow(View v) {
		
		if (CityPWindow == null) {
			LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			cityView = lay.inflate(R.layout.activity_sslk_citylist, null);
			
			ListView cityLists=(ListView)cityView.findViewById(R.id.lvGroup);
			cityLists.setDivider(null); // 驱除黑线
			
			// The arrays normally come from onCreate and are loaded here again only if unset.
			if(arrCity==null || arrCityID==null){
				arrCity=res.getStringArray(R.array.hebei_city);
				arrCityID=res.getStringArray(R.array.hebei_city_id);	
			}
			
			//【城市列表】
			LinkedList<Map<String, Object>> infos = 
					new LinkedList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			
			for(int i=0;i<arrCity.length;i++){
				map = new HashMap<String, Object>();
				map.put("city", arrCity[i]);									
				map.put("cityid", arrCityID[i]);
				
				infos.add(map);	
			}
			cityAdapter = new SimpleAdapter(
					ContentShowSevActivity.this, infos,
					R.layout.tag_sslk_city_lists, new String[] { "city" },
					new int[] { R.id.itemName });
			
			cityLists.setAdapter(cityAdapter);
			// The listener reads items back through cityAdapter, so that field must hold the
			// adapter attached here.
			cityLists.setOnItemClickListener(new OnItemClickListener_City());
			
			CityPWindow = new PopupWindow(cityView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			CityPWindow.setAnimationStyle(R.style.PopupAnimation_down);
		}

		CityPWindow.update();
		// 设置弹出窗体的布局
		CityPWindow.setContentView(cityView);
		CityPWindow.setFocusable(true);
		// 设置允许在外点击消失
		CityPWindow.setOutsideTouchable(true);
		CityPWindow.setTouchable(true);
		// Together with setOutsideTouchable, a background drawable lets touches outside the popup
		// dismiss it.
		CityPWindow.setBackgroundDrawable(new BitmapDrawable());
		
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		final int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The popup drops below the tapped view, shifted 10 px to the right.
		int xPos = 10;
		
		// 以下拉方式显示
		CityPWindow.showAsDropDown(v, xPos, 0);
	}
	
	/**
	 * Rebuilt on every open from the cached areas of the current city, in ascending linkageid
	 * order; the list is empty if nothing is cached yet.
	 */
	public void showAreaWindow(View v) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		 
		final int[] location = new int[2];
		v.getLocationInWindow(location);
		// Half of the space above the view, less its own height; for example a view at y=600 that
		// is 40 px tall gives (600-40)/2 = 280 px.
		int popupHeight = (location[1]-v.getHeight())/2; //列表框高
		
		LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		areaView = lay.inflate(R.layout.activity_sslk_citylist, null);
		ListView cityLists1=(ListView)areaView.findViewById(R.id.lvGroup);
		cityLists1.setDivider(null); // 驱除黑线
			
		//【区域列表】
		LinkedList<Map<String, Object>> citylist1 = 
				new LinkedList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		String[] params={cityid};
		ArrayList<ArrayList<String>> infos = LinkageContent.getAllContent("parentid=?", params,"linkageid ASC","");
	
		for(int i=0;i<infos.size();i++){
			map = new HashMap<String, Object>();
			map.put("name", infos.get(i).get(1));									
			map.put("linkageid", infos.get(i).get(0));
			
			citylist1.add(map);	
		}
		areaAdapter = new SimpleAdapter(
				ContentShowSevActivity.this, citylist1,
				R.layout.tag_sslk_city_lists, new String[] { "name" },
				new int[] { R.id.itemName });
		
		cityLists1.setAdapter(areaAdapter);
		cityLists1.setOnItemClickListener(new OnItemClickListener_Area());
		
		// A new focusable popup replaces AreaPWindow on each open; the area listener dismisses
		// whichever one is current.
		AreaPWindow = new PopupWindow(areaView,
				LayoutParams.WRAP_CONTENT, popupHeight, 
				true);
		
		AreaPWindow.setAnimationStyle(R.style.PopupAnimation);
		AreaPWindow.update();
		AreaPWindow.setContentView(areaView);
		AreaPWindow.setFocusable(true);
		// 设置允许在外点击消失
		AreaPWindow.setOutsideTouchable(true);
		AreaPWindow.setTouchable(true);
		AreaPWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// Anchored to the bottom-left of the window, offset by the view's x position and its
		// height.
		AreaPWindow.showAtLocation(v,Gravity.BOTTOM | Gravity.LEFT,location[0],v.getHeight());		
	}
	//道路类型
	public void showDaoLuTypeWindow(View v) {		
		// Built once from the road-type arrays, so list positions match the array indices that the
		// type listener relies on.
		if (DaoLuTypePWindow==null) {			
			LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			typeView = lay.inflate(R.layout.activity_sslk_citylist, null);
			ListView cityLists=(ListView)typeView.findViewById(R.id.lvGroup);
			cityLists.setDivider(null); // 驱除黑线
				
			//【类型列表】
			LinkedList<Map<String, Object>> citylist = 
					new LinkedList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			String[] types,typeids;
			types=res.getStringArray(R.array.type_xianxing_daolu);
			typeids=res.getStringArray(R.array.typeid_xianxing_daolu);
			for(int i=0;i<types.length;i++){
				map = new HashMap<String, Object>();
				map.put("name", types[i]);									
				map.put("typeid", typeids[i]);				
				citylist.add(map);	
			}
			SimpleAdapter typeAdapter = new SimpleAdapter(
					ContentShowSevActivity.this, citylist,
					R.layout.tag_sslk_city_lists, new String[] { "name" },
					new int[] { R.id.itemName });
			
			cityLists.setAdapter(typeAdapter);
			cityLists.setOnItemClickListener(new OnItemClickListenerType());
			DaoLuTypePWindow = new PopupWindow(typeView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			DaoLuTypePWindow.setAnimationStyle(R.style.PopupAnimation);
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		DaoLuTypePWindow.update();
		
		DaoLuTypePWindow.setContentView(typeView);
		DaoLuTypePWindow.setFocusable(true);
		// 设置允许在外点击消失
		DaoLuTypePWindow.setOutsideTouchable(true);
		DaoLuTypePWindow.setTouchable(true);
		DaoLuTypePWindow.setBackgroundDrawable(new BitmapDrawable());
		
		DaoLuTypePWindow.showAtLocation(v,Gravity.BOTTOM | Gravity.LEFT,location[0],v.getHeight());		
	}
	
	/** 底部导航设置 **/
	private void setNav(int i) {
		// 底部导航
		TextView xxwh=(TextView)findViewById(R.id.xxwh);
		// The tab views belong to each new layout, so their listeners are bound again on every
		// call.
		TextView xxdl=(TextView)findViewById(R.id.xxdl);
		
		xxwh.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setNav(1);
				initWeiHao();
			}
		});		
		xxdl.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				setNav(2);
				initDaoLu();
			}
		});		
						
		// 控制字颜色
		xxwh.setTextColor(Color.rgb(89, 96, 104));
		// Both tabs are reset to grey before the selected one turns blue; values 2 and 3 both
		// highlight the road tab, and any other value leaves both grey.
		xxdl.setTextColor(Color.rgb(89, 96, 104));
		
		// 选项卡切换
		switch (i) {
			case 1:
				xxwh.setTextColor(Color.rgb(31, 124, 201));
				break;
			case 2: case 3:
				xxdl.setTextColor(Color.rgb(31, 124, 201));
				break;			
		}		
	}
	
	
	
	/**
	 * Stores the picked city and reloads data for the current tab: tail numbers on tab 1, areas
	 * and then roads on tab 2.
	 */
	private class OnItemClickListener_City implements OnItemClickListener{
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> map =
					(Map<String, String>) cityAdapter.getItem(position);
			CityPWindow.dismiss();
			cityid=map.get("cityid");			
			cityname=map.get("city");
			
			// 小标题
			TextView sCity=(TextView)findViewById(R.id.sCity);	
			sCity.setText(cityname);
						
			// 限行尾号
			if(sType==1){
				TextView city=(TextView)findViewById(R.id.city);	
				city.setText(cityname);
				// 获取data
				String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/weihao?"
						+"cityid=" + cityid ;
						
				doTaskAsync(WEIHAO, httpUrl);	
				
			}else if(sType==2){ // 单行路段
				TextView city=(TextView)findViewById(R.id.city);	
				city.setText(cityname);
				// Picks a default area for the new city, which also requests its roads.
				setAreaCity(cityid);
			}			
		}
		
	}
	/**
	 * Sets the area from the tapped row and requests roads for it with the current city and type.
	 */
	private class OnItemClickListener_Area implements OnItemClickListener{
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> map =
					(Map<String, String>) areaAdapter.getItem(position);			
			AreaPWindow.dismiss();
			
			//小标题
			TextView b_diqu=(TextView)findViewById(R.id.b_diqu);
			b_diqu.setText(map.get("name"));
			areaid=map.get("linkageid");
			
			// 获取data
			String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/daolu?"
					+"cityid="+cityid+"&aid="+areaid+"&type="+daolu_typeid;
			doTaskAsync(DAOLU, httpUrl);	
		}
	}
	
	/** 道路类型 **/
	private class OnItemClickListenerType implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DaoLuTypePWindow.dismiss();
			String[] types,typeids;
			types=res.getStringArray(R.array.type_xianxing_daolu);
			typeids=res.getStringArray(R.array.typeid_xianxing_daolu);
			//小标题
			
			TextView b_type=(TextView)findViewById(R.id.b_type);			
			TextView type=(TextView)findViewById(R.id.type);	
			
			// The position indexes these arrays directly because the popup list was built from
			// them in the same order.
			b_type.setText(types[position]);
			type.setText(types[position]);				
			daolu_typeid=typeids[position];
			
			// 获取data
			String httpUrl = "http://www.traffic-info.example/phone/szjj_xianxing/daolu?"
					+"cityid="+cityid+"&aid="+areaid+"&type="+daolu_typeid;
			doTaskAsync(DAOLU, httpUrl);	
		}
	}
	
	/**
	 * A first, non-repeated back press finishes the activity; super still receives the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * List adapter over list: item and id are the position itself. Each row view is inflated once
	 * from the given layout, and its child views are cached in a ViewHolder tag.
	 */
	class GridAdapter extends BaseAdapter{
		
		private int layout;
		private ViewHolder holder;
		
		public GridAdapter(int layoutId){
			layout = layoutId;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows skip inflation and reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ContentShowSevActivity.this).inflate(layout, null);
				holder.box = (LinearLayout) convertView
						.findViewById(R.id.itemBox);
				holder.date = (TextView) convertView
						.findViewById(R.id.itemDate);
				holder.city = (TextView) convertView
						.findViewById(R.id.itemCity);
				holder.image = (ImageView) convertView
						.findViewById(R.id.itemImage);
				holder.type = (TextView) convertView.findViewById(R.id.itemType);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
						
			return convertView;
		}		
		
		/**
		 * Child views of one row, looked up once per inflated view.
		 */
		class ViewHolder {
			LinearLayout box;
			TextView date;
			TextView title;
			TextView city;
			TextView type;
			
			ImageView image;
		}
	}

}
