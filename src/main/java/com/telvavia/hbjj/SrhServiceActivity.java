/*
 * Serves traffic-restriction and local-service lookups in one activity whose screen is picked by
 * sType. The choices are city tail-number rules, road rules, and three area-based service lists
 * (10, 11, 12) chosen through intent extras. Each init method sets a layout and fills cityid,
 * areaid and ctypeid from preferences, resources or defaults, then starts a request with
 * doTaskAsync. doTaskComplete later renders the JSON reply into the cbox container, keyed by task
 * id. Popup pickers for city, area and type change that shared state and resend the query for the
 * current sType. Areas are cached in LinkageSqlite under their city id and fetched from the
 * network only when none are cached.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class SrhServiceActivity extends BaseUi {
	/**
	 * Selects both the layout and the query endpoint: WEIHAO, DAOLU and CHEXING for the
	 * restriction tabs, and 10, 11 and 12 for the service screens opened with an sType extra.
	 */
	private int sType=1;
	private String cityid = "";
	private String cityname = "";
	/**
	 * Stays "-1" until setAreaCity, an area pick or the police list sets it; it is sent as the aid
	 * query parameter.
	 */
	private String areaid = "-1";//地区ID
	private String ctype = "";//查询类型
	private String ctypeid = "";//查询类型ID
	SimpleAdapter cityAdapter;
	SimpleAdapter areaAdapter;
	SimpleAdapter typeAdapter;
	Resources res;
	String[] arrCity;
	String[] arrCityID;
	/**
	 * showTypeWindow replaces these with resource arrays; the 100-slot arrays are only the
	 * starting value.
	 */
	String[] types=new String[100];
	String[] typeids=new String[100];
    HashMap<String, Object> map;
	/**
	 * page is the 1-based page last requested on the paged screens; pagetotal is the count from
	 * the last paged reply and is 0 before one arrives or after a failed one.
	 */
	int page=1;
	int pagetotal=0;
	/**
	 * Local area table; its rows are read as lists with the linkageid at index 0 and the name at
	 * index 1.
	 */
	LinkageSqlite LinkageContent=new LinkageSqlite(this);
	LinkedList<HashMap<String, Object>> list=new LinkedList<HashMap<String, Object>>();

	String DaoLuFlag="0";//本城市地级市标识
	
	/**
	 * Becomes "1" once the city label on the tail-number screen has been tapped, which keeps the
	 * msgnum badge hidden; it is null before that.
	 */
	String xx_wh_city=null;//是否点过限行尾号弹窗
	
	/*PopupWindow*/
	PopupWindow CityPWindow = null;
	View cityView;
	PopupWindow AreaPWindow = null;
	View areaView;
	PopupWindow TypePWindow = null;
	View typeView;
	
    static final int WEIHAO=1;//限行尾号
    static final int DAOLU=2;//道路限行
    static final int CHEXING=3;//车型限行
    static final int TCC=4;//停车场
    static final int TCC_JIEDAO=5;//停车场
    static final int POLICEPHONE=5;//警务电话
	
	/**
	 * Only the low 8 bits of a linkage task id carry this value; setAreaCity packs the requested
	 * city id into the bits above it.
	 */
	static final int DAOLU_LINKAGE=90;//道路选择地区信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 显示的控制
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Window features must be requested before any content is set, and the init methods below
		// call setContentView only after this.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		super.onCreate(savedInstanceState);
		
		// Without extras, or without an sType key, the tail-number screen opens; with the key,
		// only 10, 11 and 12 select a screen here.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			if(extras.containsKey("sType")){
				sType = extras.getInt("sType");
				String title = extras.getString("title");
				switch(sType){
				case 10:
					initJYZ(title);
					break;
				case 11:
					initTCC(title);
					break;
				case 12:
					initPolicePhone(title);
					break;
				}
			}else{
				initWeiHao();
			}
		}else{
			initWeiHao();
		}
	}
	
	
	/**
	 * 获得道路限行的默认查询类型
	 * @return
	 */
	private String getType_daolu(){
		// Both arrays are read on every call, but ctype and ctypeid are set only while ctype is
		// empty, so the first entry becomes the default and later calls return the stored ctype
		// unchanged.
		String[] typeids = res.getStringArray(R.array.typeid_xianxing_daolu);
		String[] types = res.getStringArray(R.array.type_xianxing_daolu);
		if(ctype.equals("")){
			ctype = types[0];
			ctypeid = typeids[0];
		}
		return ctype;
	}

	/**
	 * 获得jyz服务的默认查询类型
	 * @return
	 */
	private String getType_jyz(){
		// Same rule over the service arrays; because both getters share ctype, whichever runs
		// first while it is empty decides its value.
		String[] typeids=res.getStringArray(R.array.typeid_sev_jyz);
		String[] types=res.getStringArray(R.array.type_sev_jyz);
		if(ctype.equals("")){
			ctype = types[0];
			ctypeid = typeids[0];
		}
		return ctype;
	}

	private String getCityid(){
		// Besides reading the id, this wires the city label to the city popup when the current
		// layout has lab_sCity; a listener set later by a caller replaces this one.
		if(findViewById(R.id.lab_sCity)!=null){
			LinearLayout lab_sCity = (LinearLayout)findViewById(R.id.lab_sCity);
			lab_sCity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCityWindow(v);
				}
			});
		}

		// When "hbcityid" is missing, cityid keeps its current value, which is "" on first use, so
		// every caller tests for "" and falls back to "130".
		SharedPreferences sharedata = getSharedPreferences("data", 0);
		if(sharedata.contains("hbcityid")){
			cityid = sharedata.getString("hbcityid", null);
		}
		return cityid;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getDate() {
        // Formats today in the default time zone, in the same pattern as the date keys the
        // tail-number reply is read with.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }
	
	private String getWeihao(String wh){
		// Turns the reply's "|"-separated digits into a readable list, e.g. "1|6" becomes "1 / 6".
		return wh.replace("|", " / ");
	}
	
	@SuppressLint({ "SimpleDateFormat", "CutPasteId" })
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);

		try {
			// A reply that is not JSON or lacks "status" throws here; the catch at the end only
			// prints the trace, so the screen keeps what it showed before.
			JSONObject data = new JSONObject(result);
			String status = data.getString("status");
			
			// Masking keeps the low 8 bits, so a linkage id such as 90 | 130<<8 = 33370 still
			// reaches the DAOLU_LINKAGE case, while plain ids below 256 pass unchanged.
			switch (taskid & 0xff) {
			case WEIHAO://查城市限行
				LinearLayout cbox = (LinearLayout) findViewById(R.id.cbox);
				LinearLayout cbox1 = (LinearLayout) findViewById(R.id.cbox1);
				TextView weihao = (TextView) findViewById(R.id.weihao);
				TextView desc = (TextView) findViewById(R.id.desc);
				TextView tday0 = (TextView) findViewById(R.id.day0);
				TextView tday1 = (TextView) findViewById(R.id.day1);
				TextView tday2 = (TextView) findViewById(R.id.day2);
				// All three blocks start hidden so a reply for a newly picked city never leaves
				// the previous city's panels showing.
				cbox.setVisibility(View.GONE);
				cbox1.setVisibility(View.GONE);
				desc.setVisibility(View.GONE);
				
				String Null_WH = "不限";
				if(status.equals("1")){		
					TextView date = (TextView) findViewById(R.id.date);
					date.setText(getDate());

					TextView city = (TextView) findViewById(R.id.city);
					city.setText(cityname);
					
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String t1="",wh="",wh1="",wh2="",dc="";
					Date nowDate = new Date();
					try {
						// Formatting and reparsing cuts the current time back to midnight, so
						// adding whole days below lands on the following dates' keys.
						t1 = df.format(new Date());
						nowDate = df.parse(t1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The reply is keyed by date string; when today's key is missing the cbox1
					// panel is shown.
					if(data.has(t1)){
						JSONObject jsonObject = data.getJSONObject(t1);
						wh = getWeihao(jsonObject.getString("weihao"));
						dc = jsonObject.getString("desc");
					}else{
						cbox1.setVisibility(View.VISIBLE);
					}
					
					// 24*60*60*1000 is 86,400,000 ms, one day; the two-day product below,
					// 172,800,000, still fits in an int before it is added to the long time.
					String t2 = df.format(nowDate.getTime()+24*60*60*1000);
					if(data.has(t2)){
						JSONObject jsonObject2 = data.getJSONObject(t2);
						wh1 = getWeihao(jsonObject2.getString("weihao"));
					}else{
						tday1.setText(Null_WH);
					}
					
					String t3 = df.format(nowDate.getTime()+24*60*60*1000*2);
					if(data.has(t3)){
						JSONObject jsonObject3 = data.getJSONObject(t3);
						wh2 = getWeihao(jsonObject3.getString("weihao"));
					}else{
						tday2.setText(Null_WH);
					}
					
					// Today's value decides the panel: non-empty shows cbox with the number and
					// the description, empty shows cbox1. Each of the three day labels falls back
					// to Null_WH when its value is empty.
					if(wh!=null && !wh.equals("")){
						cbox.setVisibility(View.VISIBLE);
						desc.setVisibility(View.VISIBLE);
						
						weihao.setText(wh);
						tday0.setText(wh);
						desc.setText("\t\t"+dc);
					}else{
						cbox1.setVisibility(View.VISIBLE);
						tday0.setText(Null_WH);
					}
					if(wh1!=null && !wh1.equals("")){
						tday1.setText(wh1);
					}else{
						tday1.setText(Null_WH);
					}
					if(wh2!=null && !wh2.equals("")){
						tday2.setText(wh2);
					}else{
						tday2.setText(Null_WH);
					}
				}else if(status.equals("0")){
					cbox1.setVisibility(View.VISIBLE);
					cbox.setVisibility(View.GONE);
					desc.setVisibility(View.GONE);
					tday0.setText(Null_WH);
					tday1.setText(Null_WH);
					tday2.setText(Null_WH);
				}else{
					toast("网络没有获取到限行尾号");
				}
				break;
			case DAOLU://道路信息列表
				LinearLayout daolu_cbox = (LinearLayout) findViewById(R.id.cbox);
				// Cleared first so a repeated query replaces the earlier results instead of
				// appending to them.
				daolu_cbox.removeAllViews();
				if(status.equals("1")){
					JSONArray jsonArray = data.getJSONArray("c");
					int num = jsonArray.length();
					// Each entry adds a text view with its "c" field, and a 2-pixel grey divider
					// goes between entries but not after the last: 3 entries give 3 texts and 2
					// dividers, 5 children.
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						TextView tv = new TextView(this);
				        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
				                 LayoutParams.MATCH_PARENT, LayoutParams. WRAP_CONTENT);
				        tv.setLayoutParams(lp);
				        tv.setText(jsonObject.getString("c"));
				        tv.setTextColor(Color.rgb(100, 100, 100));
				        tv.setPadding(30, 15, 30, 15);
				        tv.setLineSpacing(3, 1);
				        tv.setTextSize(17);
				        tv.setGravity(Gravity.LEFT);

				        daolu_cbox.addView(tv);
				        
				        if((i+1)!=num){
				        	View line = new View(this);
				            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams (
				                     LayoutParams.MATCH_PARENT, 2);
				            line.setLayoutParams(lp1);
				            line.setBackgroundColor(Color.rgb(200, 200, 200));
				            daolu_cbox.addView(line);
				        }
					}
				}else{
					// Any status other than "1" replaces the list with a single not-found message.
					TextView tv = new TextView(this);
			        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
			                 LayoutParams.WRAP_CONTENT, LayoutParams. WRAP_CONTENT);
			        tv.setLayoutParams(lp);
			        tv.setText("很抱歉，没有找到任何信息");
			        tv.setTextColor(Color.rgb(100, 100, 100));
			        tv.setPadding(0, 8, 0, 0);
			        tv.setLineSpacing(3, 1);
			        tv.setTextSize(18);
			        daolu_cbox.addView(tv);
				}
				break;
			case CHEXING://车型限行
				LinearLayout chexing_cbox = (LinearLayout) findViewById(R.id.cbox);
				chexing_cbox.removeAllViews();
				if(status.equals("1")){
					JSONArray jsonArray = data.getJSONArray("c");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						View itemview = View.inflate(this, R.layout.tag_sev_chexing, null);
						// Gives the i-th inflated item the view id i inside cbox.
						itemview.setId(i);
						chexing_cbox.addView(itemview);

						TextView type = (TextView)itemview.findViewById(R.id.type);
						type.setText(jsonObject.getString("t"));
						TextView city = (TextView)itemview.findViewById(R.id.city);
						city.setText(cityname);
						TextView content = (TextView)itemview.findViewById(R.id.content);
						String c = jsonObject.getString("c");
						// Removes every space and doubles each CRLF so paragraphs get a blank line
						// between them, e.g. "a b\r\nc" becomes "ab\r\n\r\nc".
						c = c.replace(" ", "");
						c = c.replace("\r\n", "\r\n\r\n");
						content.setText(c);
						content.setLineSpacing(3.5f, 1.2f);
					}
					
				}else{
					TextView tv = new TextView(this);
			        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
			                 LayoutParams.WRAP_CONTENT, LayoutParams. WRAP_CONTENT);
			        tv.setLayoutParams(lp);
			        tv.setText("很抱歉，没有找到任何信息");
			        tv.setTextColor(Color.rgb(100, 100, 100));
			        tv.setPadding(0, 8, 0, 0);
			        tv.setLineSpacing(3, 1);
			        tv.setTextSize(17);
			        chexing_cbox.addView(tv);
				}
				break;
			case POLICEPHONE://警务电话
				LinearLayout police_cbox = (LinearLayout) findViewById(R.id.cbox);
				police_cbox.removeAllViews();
				final TextView pageStatus1 = (TextView) findViewById(R.id.pageStatus);
				// page is not read from the reply; the label shows the page this activity asked
				// for, and the reply's pagetotal decides which paging buttons are enabled.
				if(status.equals("1")){
					pageStatus1.setText("第"+page+"页");
					pagetotal = data.getInt("pagetotal");
					setPageBtnStatus();
					
					JSONArray jsonArray = data.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						String name = jsonObject.getString("name");
						String zj = jsonObject.getString("zj");
						String zbdh = jsonObject.getString("zbdh");
						String address = jsonObject.getString("address");
						
						View itemview = View.inflate(this, R.layout.tag_policephone, null);
						police_cbox.addView(itemview);
						
						TextView item_name = (TextView)itemview.findViewById(R.id.item_name);
						item_name.setText(name);
						
						TextView item_zj = (TextView)itemview.findViewById(R.id.item_zj);
						item_zj.setText(zj);
						
						TextView item_zbdh = (TextView)itemview.findViewById(R.id.item_zbdh);
						item_zbdh.setText(zbdh);
						
						TextView item_address = (TextView)itemview.findViewById(R.id.item_address);
						item_address.setText(address);
						
				        if((i+1)!=num){
				        	View line = new View(this);
				            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams (
				                     LayoutParams.MATCH_PARENT, 2);
				            line.setLayoutParams(lp1);
				            line.setBackgroundColor(Color.rgb(200, 200, 200));
				            police_cbox.addView(line);
				        }
					}
					
					
				}else{
					// pagetotal drops to 0, so setPageBtnStatus disables the next and last-page
					// buttons and the last-page label reads page 1.
					pageStatus1.setText("第1页");
					pagetotal = 0;
					setPageBtnStatus();
					
					TextView tv = new TextView(this);
			        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
			                 LayoutParams.WRAP_CONTENT, LayoutParams. WRAP_CONTENT);
			        tv.setLayoutParams(lp);
			        tv.setText("很抱歉，没有找到任何信息");
			        tv.setTextColor(Color.rgb(100, 100, 100));
			        tv.setPadding(0, 8, 0, 0);
			        tv.setLineSpacing(3, 1);
			        tv.setTextSize(18);
			        police_cbox.addView(tv);
				}
				break;
			case TCC://查停车场
				LinearLayout tcc_cbox = (LinearLayout) findViewById(R.id.cbox);
				tcc_cbox.removeAllViews();
				final TextView pageStatus = (TextView) findViewById(R.id.pageStatus);
				// Same flow as the police list, with the parking item layout and its name, address
				// and total fields.
				if(status.equals("1")){
					pageStatus.setText("第"+page+"页");
					pagetotal = data.getInt("pagetotal");
					setPageBtnStatus();
					
					JSONArray jsonArray = data.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						String name = jsonObject.getString("name");
						String address = jsonObject.getString("address");
						String total = jsonObject.getString("total");
						
						View itemview = View.inflate(this, R.layout.tag_tcc, null);
						tcc_cbox.addView(itemview);
						
						TextView item_name = (TextView)itemview.findViewById(R.id.item_name);
						item_name.setText(name);
						
						TextView item_address = (TextView)itemview.findViewById(R.id.item_address);
						item_address.setText(address);
						
						TextView item_total = (TextView)itemview.findViewById(R.id.item_total);
						item_total.setText(total);
						
				        if((i+1)!=num){
				        	View line = new View(this);
				            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams (
				                     LayoutParams.MATCH_PARENT, 2);
				            line.setLayoutParams(lp1);
				            line.setBackgroundColor(Color.rgb(200, 200, 200));
				            tcc_cbox.addView(line);
				        }
					}
					
					
				}else{
					pageStatus.setText("第1页");
					pagetotal = 0;
					setPageBtnStatus();
					
					TextView tv = new TextView(this);
			        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
			                 LayoutParams.WRAP_CONTENT, LayoutParams. WRAP_CONTENT);
			        tv.setLayoutParams(lp);
			        tv.setText("很抱歉，没有找到任何信息");
			        tv.setTextColor(Color.rgb(100, 100, 100));
			        tv.setPadding(0, 8, 0, 0);
			        tv.setLineSpacing(3, 1);
			        tv.setTextSize(18);
			        tcc_cbox.addView(tv);
				}
				break;
			/*初始化地区选择*/
			case DAOLU_LINKAGE:
				// The city asked for rides in the task id (see setAreaCity). The reply is shown only
				// while that city is still chosen on a screen with areas, not after a switch to the
				// tail-number tab.
				String linkageCity = String.valueOf(taskid >> 8);
				boolean current = linkageCity.equals(cityid) && sType!=WEIHAO;
				if(status.equals("1")){
					JSONArray jsonArray = data.getJSONArray("linkage");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ContentValues dbValues = new ContentValues();
						dbValues.put("linkageid", jsonObject.getInt("linkageid"));
						dbValues.put("name", jsonObject.getString("name"));
						// Rows are filed under the city whose areas were asked for, also when
						// another city has been chosen since.
						dbValues.put("parentid",linkageCity);
						LinkageContent.create(dbValues);
						
						// The first area in reply order becomes the selection, whereas the cached
						// path in setAreaCity picks the lowest linkageid.
						if(i==0 && current){
							areaid = String.valueOf(jsonObject.getInt("linkageid"));
							TextView b_diqu = (TextView)findViewById(R.id.b_diqu);
							b_diqu.setText(jsonObject.getString("name"));
						}
					}
					
					// Same dispatch as the cached branch of setAreaCity, and paged lists restart
					// at page 1. A status other than "1" caches nothing and starts no query; a reply
					// that is not shown starts none either.
					if(!current){
						break;
					}
					if(sType==10){
						String httpUrl = "http://www.traffic-app.example/phone/szjj_service/jyz?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
						doTaskAsync(DAOLU, httpUrl);
					}else if(sType==11)	{
						page=1;
						String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid;
						doTaskAsync(TCC, httpUrl);
					}else if(sType==12){
						page=1;
						String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid;
						doTaskAsync(POLICEPHONE, httpUrl);
					}else{
						String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/daolu?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
						doTaskAsync(DAOLU, httpUrl);
					}
				}
				break;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 城市限行尾号
	 */
	private void initWeiHao(){
		// setContentView replaces the whole view tree, so every lookup and listener below binds to
		// the new layout, and setNav must be called again for it.
		setContentView(R.layout.activity_xianxing);
		SharedPreferences sharedata = getSharedPreferences("data", 0);
		if(sharedata.contains("xx_wh_city")){
			xx_wh_city = sharedata.getString("xx_wh_city", null);
		}
		if(xx_wh_city!=null && xx_wh_city.equals("1")){
			ImageView im_msgnum = (ImageView)findViewById(R.id.msgnum);
			im_msgnum.setVisibility(View.GONE);
		}else{
			ImageView im_msgnum = (ImageView)findViewById(R.id.msgnum);
			im_msgnum.setVisibility(View.VISIBLE);
		}
		
		// showCityWindow caches its popup; clearing it makes the next tap rebuild the list from
		// the tail-number city arrays loaded here instead of those another tab loaded.
		CityPWindow = null;
    	res = getResources();
		arrCity = res.getStringArray(R.array.xianxing_city);
		arrCityID = res.getStringArray(R.array.xianxing_city_id);
		sType = WEIHAO;
		setTopTitle("城市限行");
		cityid = getCityid();
		if(cityid.equals("")) {
			cityid = "130";
		}
    	// cityname is looked up by id; with no match it keeps whatever value it had before.
    	for (int i = 0; i < arrCityID.length; i++) {
    		if(arrCityID[i].equals(cityid)) {
    			cityname = arrCity[i];
    			break;
    		}
		}
		setNav(sType);

		//限行尾号内容宽度控制
		DisplayMetrics metric = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(metric);   
        int metricWidth = metric.widthPixels; 
        LinearLayout cbox = (LinearLayout) findViewById(R.id.cbox);
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) cbox.getLayoutParams();
        // The tail-number box takes two thirds of the screen width, e.g. 1080 px gives 720 px.
        para.width = (int) (metricWidth/1.5);
        cbox.setLayoutParams(para);
        
        TextView sCity = (TextView)findViewById(R.id.sCity);
        sCity.setText(cityname);
        
        sCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap stores the flag in the "data" preferences and hides the badge;
				// commit writes synchronously, so the next initWeiHao already reads "1".
				if(xx_wh_city==null || xx_wh_city.length()<1){
					SharedPreferences sharedata = getSharedPreferences("data", 0);
					SharedPreferences.Editor sharedata_edit = sharedata.edit();
					sharedata_edit.putString("xx_wh_city", "1");
					sharedata_edit.commit();
					
					xx_wh_city = "1";
					ImageView im_msgnum = (ImageView)findViewById(R.id.msgnum);
					im_msgnum.setVisibility(View.GONE);
				}
				showCityWindow(v);
			}
		});
        
        // The reply is rendered in the WEIHAO case of doTaskComplete.
        String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/weihao?cityid="+cityid;
		doTaskAsync(WEIHAO, httpUrl);
	}
	
	/**
	 * 道路限行
	 */
	private void initDaoLu(){
		res = getResources();
		// Nulled so the city popup is rebuilt from the province arrays loaded just below.
		CityPWindow = null;
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		
		setContentView(R.layout.activity_xianxing_daolu);
		sType = DAOLU;

		cityid = getCityid();
		// An empty stored id, or any of the four listed ids, falls back to "130" on this tab.
		if(cityid.equals("")||cityid.equals("2")||cityid.equals("4")||cityid.equals("558")||cityid.equals("644")){
			cityid = "130";
		}
		
		setTopTitle("城市限行");
		setNav(sType);
		
		TextView b_type = (TextView)findViewById(R.id.b_type);
		// Must run before setAreaCity, because it sets ctypeid, which the road query started from
		// cached areas sends as type.
		b_type.setText(getType_daolu());
		
		// Either sends the road query at once from cached areas or first fetches this city's
		// areas.
		setAreaCity(cityid);
		
		LinearLayout lab_sCity=(LinearLayout) findViewById(R.id.lab_sCity);
		lab_sCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCityWindow(v);
			}
		});
		
		LinearLayout lab_diqu=(LinearLayout) findViewById(R.id.lab_diqu);
		lab_diqu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAreaWindow(v);
			}
		});
	
		LinearLayout lab_type=(LinearLayout) findViewById(R.id.lab_type);
		lab_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTypeWindow(v);
			}
		});
	}
	
	/**
	 * 加载城市下的地区，本地没有时从网络获取，然后查询
	 * @param cid
	 */
	private void setAreaCity(String cid){
		// Rows come back highest linkageid first, so the last row, the lowest linkageid, becomes
		// the default area; this matches the first row of the ascending list in showAreaWindow.
		TextView b_diqu = (TextView)findViewById(R.id.b_diqu);
		String[] params = {cid};
		ArrayList<ArrayList<String>> infos = LinkageContent.getAllContent("parentid=?", params, "linkageid DESC", "");
	    int rCount = infos.size();
	    // With no cached areas, the city travels in the task id: for cid "130", 130<<8 = 33280 and
	    // 33280 | 90 = 33370, since the shift binds tighter than |. A cid that is not a number
	    // makes parseInt throw before any request is sent.
	    if(rCount==0){
	    	DaoLuFlag = cid;
			String httpUrl = "http://www.traffic-app.example/phone/szjj/getLinkage?cityid="+cid;
			doTaskAsync(DAOLU_LINKAGE | Integer.parseInt(cid) << 8, httpUrl);
	    }else{
	    	areaid = infos.get(rCount-1).get(0);
			b_diqu.setText(infos.get(rCount-1).get(1));
			
			// The same dispatch appears in the DAOLU_LINKAGE reply and the area picker: the
			// service (10) and road queries send the type id, and the two paged lists restart at
			// page 1.
			if(sType==10){
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/jyz?cityid="+cid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}else if(sType==11){
				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid;
				doTaskAsync(TCC, httpUrl);
			}else if(sType==12){
				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid;
				doTaskAsync(POLICEPHONE, httpUrl);
			}else{
				String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/daolu?cityid="+cid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}
	    }
	}
	
	
	/**
	 * 车型限行
	 */
	private void initCheXing(){
		// Queries vehicle-type rules for the stored city, or "130"; the label shows cityname as
		// last set, and the reply is rendered in the CHEXING case.
		setContentView(R.layout.activity_xianxing_chexing);
		sType = CHEXING;
		setTopTitle("城市限行");
		cityid = getCityid();
		if(cityid.equals("")){
			cityid = "130";
		}
		setNav(sType);
		
		TextView sCity = (TextView)findViewById(R.id.sCity);
		if(!cityid.equals("")){
			sCity.setText(cityname);
		}
		sCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCityWindow(v);
			}
		});
		
		String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/chexing?cityid="+cityid;
		doTaskAsync(CHEXING, httpUrl);
	}
	
	/**
	 * jyz服务查询
	 * @param menu
	 */
	private void initJYZ(String menu){
		// Runs with sType already 10 from the extras; this screen calls no setNav and takes its
		// city only from preferences or the default.
		setContentView(R.layout.activity_sev_jyz);
		setTopTitle(menu);
		res = getResources();
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		cityid = getCityid();
		if(cityid.equals("")){
			cityid = "130";
		}
		
		TextView b_type = (TextView)findViewById(R.id.b_type);
		// Sets ctypeid as a side effect, which the query started by setAreaCity sends as its type.
		ctype = getType_jyz();
		b_type.setText(ctype);

		setAreaCity(cityid);
		
		LinearLayout lab_diqu=(LinearLayout) findViewById(R.id.lab_diqu);
		lab_diqu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAreaWindow(v);
			}
		});
	
		LinearLayout lab_type=(LinearLayout) findViewById(R.id.lab_type);
		lab_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypeWindow(v);
			}
		});
	}
	
	/**
	 * 查停车场
	 * @param title
	 */
	private void initTCC(String title){
		// Starts from the fixed city "130" rather than the stored one, and looks up its name by
		// id.
		setContentView(R.layout.activity_sev_tcc);
		setTopTitle(title);

		res = getResources();
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);

		cityid = "130";
		for (int i = 0; i < arrCityID.length; i++) {
			if (arrCityID[i].equals(cityid)) {
				cityname = arrCity[i];
				break;
			}
		}

		TextView sCity = (TextView) findViewById(R.id.sCity);
		sCity.setText(cityname);

		setAreaCity(cityid);
		
		LinearLayout lab_sCity=(LinearLayout) findViewById(R.id.lab_sCity);
		lab_sCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView sCity = (TextView) findViewById(R.id.sCity);
				showCityWindow(sCity);
			}
		});
		
		LinearLayout lab_diqu=(LinearLayout) findViewById(R.id.lab_diqu);
		lab_diqu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView b_diqu = (TextView) findViewById(R.id.b_diqu);
				showAreaWindow(b_diqu);
			}
		});
		
		TextView pageStatus = (TextView) findViewById(R.id.pageStatus);
		pageStatus.setText("第1页");
		
		// Each paging handler changes page and resends the parking query with an explicit page
		// parameter; the reply then updates the label and buttons.
		Button nextPage = (Button)findViewById(R.id.nextPage);
		nextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page++;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(TCC, httpUrl);
			}
		});
		Button lastPage = (Button)findViewById(R.id.lastPage);
		lastPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Going back from page 1 clamps at 1 and resends page 1.
				page--;
				if(page<1)page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(TCC, httpUrl);
			}
		});
		Button firstPage = (Button)findViewById(R.id.firstPage);
		firstPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(TCC, httpUrl);
			}
		});
		Button finalPage = (Button)findViewById(R.id.finalPage);
		finalPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the last page count from the previous reply; setPageBtnStatus keeps
				// this button disabled while pagetotal is 1 or less.
				page=pagetotal;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(TCC, httpUrl);
			}
		});
		// Must come after the listeners, because setOnClickListener makes a button clickable
		// again. With page 1 and pagetotal 0 all four buttons start disabled.
		setPageBtnStatus();//按钮控制
	}
	
	/**
	 * Reuses the parking layout and its paging controls, hides the area picker, and sends the city
	 * id as the area id.
	 */
	private void initPolicePhone(String title){
		setContentView(R.layout.activity_sev_tcc);
		setTopTitle(title);

		res = getResources();
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		
		cityid = getCityid();
		if(cityid.equals("")){
			cityid = "130";
		}
		for (int i = 0; i < arrCityID.length; i++) {
			if (arrCityID[i].equals(cityid)) {
				cityname = arrCity[i];
				break;
			}
		}

		TextView sCity = (TextView) findViewById(R.id.sCity);
		sCity.setText(cityname);

		page=1;
		// With no area picker on this screen, the area parameter is the city id; the city picker
		// repeats this when the city changes.
		areaid = cityid;

		String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid;
		doTaskAsync(POLICEPHONE, httpUrl);
		
		LinearLayout lab_sCity=(LinearLayout) findViewById(R.id.lab_sCity);
		lab_sCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView sCity = (TextView) findViewById(R.id.sCity);
				showCityWindow(sCity);
			}
		});
		
		LinearLayout lab_diqu=(LinearLayout) findViewById(R.id.lab_diqu);
		lab_diqu.setVisibility(View.GONE);
		
		TextView pageStatus = (TextView) findViewById(R.id.pageStatus);
		pageStatus.setText("第1页");
		
		Button nextPage = (Button)findViewById(R.id.nextPage);
		nextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page++;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(POLICEPHONE, httpUrl);
			}
		});
		Button lastPage = (Button)findViewById(R.id.lastPage);
		lastPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				page--;
				if(page<1)page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(POLICEPHONE, httpUrl);
			}
		});
		Button firstPage = (Button)findViewById(R.id.firstPage);
		firstPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(POLICEPHONE, httpUrl);
			}
		});
		Button finalPage = (Button)findViewById(R.id.finalPage);
		finalPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page=pagetotal;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid+"&page="+page;
				doTaskAsync(POLICEPHONE, httpUrl);
			}
		});
		// Placed after the listeners for the same reason as in initTCC.
		setPageBtnStatus();//按钮控制
	}
	
	/**
	 * 页面的控制按钮
	 */
	public void setPageBtnStatus(){
		final Button lastPage = (Button)findViewById(R.id.lastPage);
		final Button firstPage = (Button)findViewById(R.id.firstPage);
		final Button nextPage = (Button)findViewById(R.id.nextPage);
		final Button finalPage = (Button)findViewById(R.id.finalPage);
		// Previous and first are enabled only off page 1. Next and last are enabled when there is
		// more than one page and the current one is not the last: page 1 of 3 enables them, page 3
		// of 3 or any page when pagetotal is 1 disables them.
		if(page==1){
			lastPage.setBackgroundResource(R.drawable._bg_srh_btn1);
			lastPage.setClickable(false);
			firstPage.setBackgroundResource(R.drawable._bg_srh_btn1);
			firstPage.setClickable(false);
		}else{
			lastPage.setBackgroundResource(R.drawable._bg_srh_btn);
			lastPage.setClickable(true);
			firstPage.setBackgroundResource(R.drawable._bg_srh_btn);
			firstPage.setClickable(true);
		}
		if((page!=pagetotal) && (pagetotal>1) ){
			nextPage.setBackgroundResource(R.drawable._bg_srh_btn);
			nextPage.setClickable(true);
			finalPage.setBackgroundResource(R.drawable._bg_srh_btn);
			finalPage.setClickable(true);
		}else{
			nextPage.setBackgroundResource(R.drawable._bg_srh_btn1);
			nextPage.setClickable(false);
			finalPage.setBackgroundResource(R.drawable._bg_srh_btn1);
			finalPage.setClickable(false);
		}
		
		// The last-page button shows the page count, or 1 when no count is known.
		if(pagetotal>0){
			finalPage.setText("第"+pagetotal+"页");
		}else{
			finalPage.setText("第1页");
		}
	}
	
	/**
	 * 显示城市选择弹出窗口
	 */
	public void showCityWindow(View v) {
        // 一个自定义的布局，作为显示的内容
		if (CityPWindow == null) {
	        // Built once and reused until an init method nulls CityPWindow; names and ids are
	        // paired by index, so arrCity and arrCityID must have the same length and order.
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        cityView = inflater.inflate(R.layout.activity_sslk_citylist, null);
	        ListView cityLists = (ListView) cityView.findViewById(R.id.lvGroup);
	        cityLists.setDivider(null);
	        
	        // Falls back to the tail-number arrays when no init method has loaded any.
	        if(arrCity == null || arrCityID == null){
	        	arrCity = res.getStringArray(R.array.xianxing_city);
	        	arrCityID = res.getStringArray(R.array.xianxing_city_id);
	        }
	        LinkedList<Map<String, Object>> infos = new LinkedList<Map<String, Object>>();
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        for (int i = 0; i < arrCity.length; i++) {
	        	map = new HashMap<String, Object>();
	        	map.put("city", arrCity[i]);
	        	map.put("cityid",arrCityID[i]);
	        	infos.add(map);
			}
			cityAdapter = new SimpleAdapter( SrhServiceActivity.this, infos,
					R.layout.tag_sslk_city_lists,
					new String[] { "city" },new int[] { R.id.itemName});
			cityLists.setAdapter(cityAdapter);
	        cityLists.setOnItemClickListener(new OnItemClickListener_City());
			CityPWindow = new PopupWindow( cityView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	        CityPWindow.setAnimationStyle(R.style.PopupAnimation_down);
		}
		
		CityPWindow.update();
		CityPWindow.setContentView(cityView);
		
		// 设置点击窗口外边窗口消失
		CityPWindow.setFocusable(true);
		CityPWindow.setOutsideTouchable(true);
		CityPWindow.setTouchable(true);
		// A background drawable lets the focusable popup close on an outside touch or the back
		// key.
		CityPWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		int[] location = new int[ 2];
        v.getLocationOnScreen(location);
        
		int xPos =0;
		// 以下拉的方式显示，并且可以设置显示的位置
		CityPWindow.showAsDropDown(v, xPos, 0);
	}
	
	
	/**
	 * 显示区域选择弹出窗口
	 */
	public void showAreaWindow(View v) {
		//初始化下拉区域
		DisplayMetrics metric = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        
		int[] location = new int[2];
		v.getLocationInWindow(location);

    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	// Rebuilt on every call, unlike the city and type popups, because the areas depend on the
    	// current cityid and may have been cached since the last tap.
    	areaView = inflater.inflate(R.layout.activity_sslk_citylist, null);
    	ListView cityLists1 = (ListView) areaView.findViewById(R.id.lvGroup);
    	cityLists1.setDivider(null);
    	LinkedList<Map<String, Object>> citylist1 = new LinkedList<Map<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        /*从数据库初始化地点*/
        String[] params = {cityid};
	    // Ascending order puts the lowest linkageid first, the same area setAreaCity picks by
	    // default; with an empty cache the list is empty.
	    ArrayList<ArrayList<String>> infos = LinkageContent.getAllContent("parentid=?", params, "linkageid ASC", "");
	    for (int i = 0; i < infos.size(); i++) {
	    	map = new HashMap<String, Object>();
	    	map.put("name", infos.get(i).get(1));
	    	map.put("linkageid", infos.get(i).get(0));
	    	citylist1.add(map);
		}
    	areaAdapter = new SimpleAdapter( SrhServiceActivity.this, citylist1,
    			R.layout.tag_sslk_city_lists,
    			new String[] { "name" },new int[] { R.id.itemName});
    	cityLists1.setAdapter(areaAdapter);
        cityLists1.setOnItemClickListener(new OnItemClickListener_Area());
        
        AreaPWindow = new PopupWindow( areaView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        AreaPWindow.setAnimationStyle(R.style.PopupAnimation_down);
        AreaPWindow.update();
		AreaPWindow.setContentView(areaView);
		
		// 点击其他地方消失
		AreaPWindow.setFocusable(true);
		AreaPWindow.setOutsideTouchable(true);
		AreaPWindow.setTouchable(true);
		AreaPWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		int xPos =0;
		// 以下拉的方式显示，并且可以设置显示的位置
		AreaPWindow.showAsDropDown(v, xPos, 0);
	}
	
	/**
	 * 类型窗口
	 */
	public void showTypeWindow(View v) {
		// Built once per activity, so the type list reflects the sType at the first tap.
		if(TypePWindow == null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			typeView = inflater.inflate(R.layout.activity_sslk_citylist, null);
			ListView cityLists = (ListView) typeView.findViewById(R.id.lvGroup);
			cityLists.setDivider(null);
			LinkedList<Map<String, Object>> citylist = new LinkedList<Map<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			res = getResources();//得到资源文件arrays.xml
			// sType 10 uses the service type arrays, and other screens except 11 use the
			// road-restriction types; each name is paired with the id at the same index.
			if(sType==10){
				types = res.getStringArray(R.array.type_sev_jyz);
				typeids = res.getStringArray(R.array.typeid_sev_jyz);
			}else if(sType!=11){
				types = res.getStringArray(R.array.type_xianxing_daolu);
				typeids = res.getStringArray(R.array.typeid_xianxing_daolu);
			}
			
			if(types.length>0){
				int num = types.length;
				for (int i = 0; i < num; i++) {
					map = new HashMap<String, Object>();
			    	map.put("name", types[i]);
			    	map.put("typeid", typeids[i]);
			    	citylist.add(map);
				}
			}
			
			typeAdapter = new SimpleAdapter( SrhServiceActivity.this, citylist,
					R.layout.tag_sslk_city_lists,
					new String[] { "name" },new int[] { R.id.itemName});
			cityLists.setAdapter(typeAdapter);
			cityLists.setOnItemClickListener(new OnItemClickListenerType());
			TypePWindow = new PopupWindow( typeView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TypePWindow.setAnimationStyle(R.style.PopupAnimation_down);  
		}
        
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		
		TypePWindow.update();
		TypePWindow.setContentView(typeView);
		
		// 设置点击窗口外边窗口消失
		TypePWindow.setFocusable(true);
		TypePWindow.setOutsideTouchable(true);
		TypePWindow.setTouchable(true);
		TypePWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		int xPos =0;
		// 以下拉的方式显示，并且可以设置显示的位置
		TypePWindow.showAsDropDown(v, xPos, 0);
	}
	

	// 点击查询类型
	private class OnItemClickListenerType implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter returns the map built in showTypeWindow. Only ctypeid changes here;
			// ctype keeps its first value. The query is resent to the service endpoint for sType
			// 10 and to the road endpoint otherwise.
			Map<String, String> map = (Map<String, String>) typeAdapter.getItem(position);
			TypePWindow.dismiss();
			TextView b_type = (TextView)findViewById(R.id.b_type);
			b_type.setText(map.get("name"));
			ctypeid = map.get("typeid");
			if(sType==10){
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/jyz?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}else{
				String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/daolu?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}
		}
	}
	
	// 点击区域名称
	private class OnItemClickListener_Area implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// areaid takes the picked row's linkageid, and the query is resent with the same sType
			// dispatch as setAreaCity, with the paged lists back at page 1.
			Map<String, String> map = (Map<String, String>) areaAdapter.getItem(position);
			AreaPWindow.dismiss();
			TextView b_diqu = (TextView)findViewById(R.id.b_diqu);
			b_diqu.setText(map.get("name"));
			areaid = map.get("linkageid");
			
			if(sType==10){
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/jyz?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}else if(sType==11)	{
				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/tcc?cityid="+cityid+"&aid="+areaid;
				doTaskAsync(TCC, httpUrl);
			}else if(sType==12){
				page=1;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid;
				doTaskAsync(POLICEPHONE, httpUrl);
			}else{
				String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/daolu?cityid="+cityid+"&aid="+areaid+"&type="+ctypeid;
				doTaskAsync(DAOLU, httpUrl);
			}
			
		}
	}
	
	// 点击城市
	private class OnItemClickListener_City implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The new city is kept only in fields here; preferences are not updated.
			Map<String, String> map = (Map<String, String>) cityAdapter.getItem(position);
			CityPWindow.dismiss();
			cityid = map.get("cityid");
			cityname = map.get("city");
			
			TextView sCity = (TextView)findViewById(R.id.sCity);
			sCity.setText(cityname);
			
			// Tail-number and vehicle-type screens query by city alone, and the police list uses
			// the city as its area. Every other screen goes through setAreaCity, which uses the
			// new city's cached areas or fetches them first.
			if(sType==WEIHAO){
				String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/weihao?cityid="+cityid;
				doTaskAsync(WEIHAO, httpUrl);
			}else if(sType==CHEXING){
				String httpUrl = "http://www.traffic-app.example/phone/szjj_xianxing/chexing?cityid="+cityid;
				doTaskAsync(CHEXING, httpUrl);
			}else if(sType==12){
				page=1;
				areaid = cityid;
				String httpUrl = "http://www.traffic-app.example/phone/szjj_service/policephone?cityid="+cityid+"&aid="+areaid;
				doTaskAsync(POLICEPHONE, httpUrl);
			}else{
				setAreaCity(cityid);
			}
		}
	}
	
	/**
	 * nav list
	 * @param index
	 */
	private void setNav(int index){
		// Called from the two tab inits after setContentView, so the new layout's tab labels get
		// listeners each time. A tap reruns the full init for that tab, which resets its layout
		// and sends a new request.
		TextView xxwh = (TextView) findViewById(R.id.xxwh);
		TextView xxdl = (TextView) findViewById(R.id.xxdl);

		xxwh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNav(WEIHAO);
				initWeiHao();
			}
		});
		xxdl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNav(DAOLU);
				initDaoLu();
			}
		});
	
		// Both labels are reset to grey and only the selected tab turns blue; any other index
		// leaves both grey.
		xxwh.setTextColor(Color.rgb(89	, 96	, 104));
		xxdl.setTextColor(Color.rgb(89	, 96	, 104));
	
		switch (index) {
		case WEIHAO:
			xxwh.setTextColor(Color.rgb(31	, 124	, 201));
			break;
		case DAOLU:
			xxdl.setTextColor(Color.rgb(31	, 124	, 201));
			break;
		}
	}
	
	/**
	 * Adapter over the list field: it counts its entries, returns the position as both item and
	 * id, and inflates the given layout only for new views, binding no data to them.
	 */
	class GridAdapter extends BaseAdapter{
		private int layout;
		private ViewHolder holder;

		public GridAdapter(int layout) {
			this.layout = layout;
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
		//position.当前的位置
		public View getView(int position, View view, ViewGroup parent) {
			
			// A recycled view already carries its ViewHolder as its tag, so only new views are
			// inflated and searched for their children.
			if (view == null) {
				// 获得holder
				holder = new ViewHolder();
				// 获得视图
				view = LayoutInflater.from(SrhServiceActivity.this).inflate(layout,null);
				
				holder.box = (LinearLayout) view.findViewById(R.id.itemBox);
				holder.date = (TextView) view.findViewById(R.id.itemDate);
				holder.city = (TextView) view.findViewById(R.id.itemCity);
				holder.image = (ImageView) view.findViewById(R.id.itemImage);
				holder.type = (TextView) view.findViewById(R.id.itemType);
				// 为view设置标签
				view.setTag(holder);
			} else {
				// 获得holder
				holder = (ViewHolder) view.getTag();
	        }
			
			return view;
		}
		class ViewHolder {
			LinearLayout box;
			TextView date;
			ImageView image;
			TextView city;
			TextView type;
			TextView title;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes the activity, not the repeats from holding the
		// key; the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
