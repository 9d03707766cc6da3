/*
 * Shows one question's detail screen: the header comes from the launching intent, the replies load
 * from the server in pages, and a signed-in member can post a reply tagged with the device's
 * current address. onCreate starts the location client, fills the header and sends the first-page
 * request. doTaskComplete then handles the three task ids: the first page builds the list, each
 * later page is appended when the outer ScrollView is released at its bottom, and a successful
 * post shows the member's reply locally. MapLocationListenner records the first located address
 * and coordinates into fields that the reply button reads later.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telvavia.hbjj.adapter.MyztcReplyAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.RemoteImageSaveFileView;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.extend.NoScrollListView;
import com.telvavia.hbjj.model.MemberModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyztcReplyActivity extends BaseUi implements View.OnClickListener {
	/**
	 * Task ids passed to doTaskAsync and doPostTaskAsync and switched on in doTaskComplete: first
	 * page of replies, next page at the scroll bottom, and the member's own reply.
	 */
	private static final int MYZTCREPLY = 1;
	private static final int GUESTREPLYBOTTOM = 2;
	private static final int MEMBERREPLY = 3;
	LinearLayout footView;
	NoScrollListView guestView;
	LinkedList<HashMap<String,Object>> guestlist;
	HashMap<String,Object> map;
	MyztcReplyAdapter myztcReplyAdapter;
	/**
	 * Question id taken from the intent; it stays "0" when the extra is absent and is sent with
	 * every list and reply request.
	 */
	String guestid="0";    
	/**
	 * Paging cursor: the id of the last loaded reply, updated only when that reply's replyway is
	 * "0", and sent as guestidmin for the next page.
	 */
	private String guestidmin="0";
	/**
	 * Set by any ACTION_MOVE on the ScrollView, so that only a release after a drag, not a plain
	 * tap, can trigger loading the next page.
	 */
	Boolean guestlistflag = false;
	MemberModel memberModel = new MemberModel(this);
	/*定位相关 */
	public LocationClient mLocationClient = null;
	public MapLocationListenner NextByListener = new MapLocationListenner();
	/**
	 * Latest coordinates from the listener; addrstr and city are added only for fixes of location
	 * type 161.
	 */
	HashMap<String,Object> locations = new HashMap<String,Object>();
	/**
	 * Becomes true after the first fix that has an address; after that the client is stopped and
	 * onResume no longer restarts it.
	 */
	private Boolean isLocation = false;
	private String address = null;
	private String lng = null;
	private String lat = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* 不随传感器旋转屏幕 */
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myztc_show);
		setTopTitle("交警在线回复");
		
		/*获取经纬度 */
        mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setProdName("示例应用");
        // Requests a fix every 10000 ms until the listener stops the client once it has an
        // address.
        option.setScanSpan(10000);
        option.setCoorType("bd09ll");//设置坐标类型
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(NextByListener);
		mLocationClient.start();
		
        /*取传递数据*/
        Bundle bundle = this.getIntent().getExtras();
        // Each header field is filled only if its extra is present; face and nickname are skipped
        // when empty, so the layout defaults stay.
        if(bundle.containsKey("guestid")) guestid = bundle.getString("guestid");
        if(bundle.containsKey("userface")) {if(!bundle.getString("userface").equals("")) ((RemoteImageView) findViewById(R.id.userface)).setImageUrl(bundle.getString("userface"));}
        if(bundle.containsKey("nickname")) {if(!bundle.getString("nickname").equals("")) ((TextView) findViewById(R.id.nickname)).setText(bundle.getString("nickname"));}
        if(bundle.containsKey("time1")) ((TextView) findViewById(R.id.time1)).setText(bundle.getString("time1"));
        if(bundle.containsKey("title")) ((TextView) findViewById(R.id.title)).setText(bundle.getString("title"));
        if(bundle.containsKey("time2")) ((TextView) findViewById(R.id.time2)).setText(bundle.getString("time2"));
        if(bundle.containsKey("address")) ((TextView) findViewById(R.id.address)).setText(bundle.getString("address"));
        
        /*回复按钮*/
        Button b_srh = (Button) findViewById(R.id.b_srh);
        b_srh.setText("回复");
        b_srh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText b_text = (EditText)findViewById(R.id.b_text);
				String content = b_text.getText().toString();
				// A reply needs at least 2 characters; shorter input only shows a toast and sends
				// nothing.
				if(content.equals("") || content.length()<2){
					toast("内容不可少于2个字符");
				} else {
					if(memberModel.checkLogin()==true){
						// Nothing is posted when the member is not signed in; otherwise the login
						// parameters plus guestid form the request.
						HashMap<String,String> urlParams = memberModel.getLoginParams("guestid="+guestid);
						urlParams.put("content", content);
						// address, lat and lng stay null until the first located address arrives,
						// so a reply sent earlier carries no location values.
						urlParams.put("address", address);
						urlParams.put("lat", lat);
						urlParams.put("lng", lng);
						doPostTaskAsync(MEMBERREPLY,L.url.guestreply,urlParams);
					}
				}
			}
		});
        
    	/*初始化*/
    	guestlist = new LinkedList<HashMap<String,Object>>();
		guestView   =  (NoScrollListView)findViewById(R.id.guestreplylist);
		guestView.setDivider(null);
		// The first page of replies is requested without guestidmin.
		doTaskAsync(MYZTCREPLY, L.url.guestshow+"?guestid="+guestid);	
	}
    
    @Override
	protected void onResume() {
        super.onResume();
        // Location is resumed only while no address has been obtained; onPause and onStop stop the
        // client every time.
        if ((!isLocation) && (mLocationClient != null) && (!mLocationClient.isStarted()))
        {
            mLocationClient.start();
        }
	}
	
	@Override
	protected void onPause() {
        if ((mLocationClient != null) && (mLocationClient.isStarted()))
        {
            mLocationClient.stop();
        }
		super.onPause();
	}

	@Override
	protected void onStop() {
		if ((mLocationClient != null) && mLocationClient.isStarted())
		{
			mLocationClient.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ((mLocationClient != null) && mLocationClient.isStarted())
		{
			mLocationClient.stop();
		}
	}
	
    /*交警回复列表*/
	private void updateGuestReply(){  	
		// Builds a fresh adapter over guestlist and installs the touch listener that pages further
		// replies; it is called after each successful first-page load.
		myztcReplyAdapter = new MyztcReplyAdapter(this,guestlist);
		guestView.initFootView();
		guestView.setAdapter(myztcReplyAdapter);
		setStopLoadDialog = false; 
		
		/*主滚动条*/ 
		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{
				case MotionEvent.ACTION_MOVE: 
					guestlistflag = true;
					break;
				}
				// Bottom test on release after a drag: with a child 2000 px tall, a viewport of
				// 800 and scrollY 1200, 2000 <= 800 + 1200 holds and the next page is requested.
				if (event.getAction() == MotionEvent.ACTION_UP && guestlistflag == true) {
					guestlistflag = false;
					ScrollView scrollView=(ScrollView)v;   
					View view = scrollView.getChildAt(0); 
					if (v.getScrollY() > 0) {              
						if(view.getMeasuredHeight() <=v.getHeight() + v.getScrollY()) {
							doTaskAsync(GUESTREPLYBOTTOM, L.url.guestshow+"?guestidmin="+guestidmin+"&guestid="+guestid);
						} 
					}		
				}
				// Returning false leaves the touch to the ScrollView, so normal scrolling still
				// works.
				return false;
			}
		});
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
	    try{	
	    	JSONObject jsonObject = new JSONObject(result);
	    	String status = jsonObject.getString("status");
			switch(taskid) {
				case MYZTCREPLY :
					// Status "1" hides the member-reply block; if replyway is "1", the system
					// reply block is also filled and shown.
					if(status.equals("1")){
						((LinearLayout) findViewById(R.id.userreply)).setVisibility(View.GONE);
						if(jsonObject.has("replyway")){
							String replyway = jsonObject.getString("replyway");
							if(replyway.equals("1")){
								((TextView) findViewById(R.id.sys_title)).setText(jsonObject.getString("title"));
								((TextView) findViewById(R.id.sys_nickname)).setText(jsonObject.getString("nickname"));
								((TextView) findViewById(R.id.sys_time2)).setText(jsonObject.getString("inputtime"));
								((TextView) findViewById(R.id.sys_time1)).setText(jsonObject.getString("inputtime").substring(11));
								((LinearLayout) findViewById(R.id.sysreply)).setVisibility(View.VISIBLE);
							}
						} 
						
						((TextView) findViewById(R.id.replynull)).setVisibility(View.GONE);
						JSONArray jsonArray = jsonObject.getJSONArray("xx");
						JSONObject oj=null;
						int num = jsonArray.length();
						for(int i=0; i<num; i++) {  
							oj=jsonArray.getJSONObject(i);	
							map = new HashMap<String, Object>();
							map.put("userid",oj.getString("userid"));
							map.put("userface",oj.getString("userface"));
							map.put("title",oj.getString("title"));
							map.put("inputtime",oj.getString("inputtime"));
							map.put("address",oj.getString("address"));
							map.put("nickname",oj.getString("nickname"));
							map.put("replyway",oj.getString("replyway"));
							
							// guestlist starts empty on the first load, so inserting at index i
							// appends the items in server order.
							guestlist.add(i, map);
							// Only the last item of the page can move the cursor, and only when
							// its replyway is "0".
							if(i == (num-1) && oj.getString("replyway").equals("0")) guestidmin = String.valueOf(oj.getString("id"));
						}
						updateGuestReply();
						// Fewer than 10 items means no further page, so the footer that shows
						// paging progress is removed.
						if(num<10) guestView.removeFootView();	
					} else if(status.equals("-1")) {
						toast("该问题已不存在或被管理员删除");					
					} else if(status.equals("0")){
						((TextView) findViewById(R.id.replynull)).setVisibility(View.VISIBLE);
					}
					break;

				case GUESTREPLYBOTTOM :
					if(status.equals("1")){
						JSONArray jsonArray = jsonObject.getJSONArray("xx");
						JSONObject oj=null;
						int num = jsonArray.length();
						for(int i=0; i<num; i++) {  
							oj=jsonArray.getJSONObject(i);	
							map = new HashMap<String, Object>();
							map.put("userid",oj.getString("userid"));
							map.put("userface",oj.getString("userface"));
							map.put("title",oj.getString("title"));
							map.put("inputtime",oj.getString("inputtime"));
							map.put("address",oj.getString("address"));
							map.put("nickname",oj.getString("nickname"));
							map.put("replyway",oj.getString("replyway"));
							// Later pages go after the existing items; notifyDataSetChanged then
							// refreshes the same adapter.
							guestlist.addLast(map);
							if(i == (num-1) && oj.getString("replyway").equals("0")) guestidmin = String.valueOf(oj.getString("id"));
						}
						guestView.onFootRefreshComplete();
						myztcReplyAdapter.notifyDataSetChanged();
						// The drag flag is cleared after a page arrives and after the "at bottom"
						// status "0", ready for the next drag.
						guestlistflag = false;
					} else if(status.equals("0")) {
						toast("已经到底了");
						guestlistflag = false;
					}break;
				case MEMBERREPLY :
					if(status.equals("1")){
						((LinearLayout) findViewById(R.id.userreply)).setVisibility(View.VISIBLE);
						// The reply text is read from the input box here, before it is cleared
						// below, so the shown reply matches what was posted.
						EditText b_text = (EditText)findViewById(R.id.b_text);
						String content = b_text.getText().toString();
						((TextView) findViewById(R.id.user_title)).setText(content);
						// Nickname and face come from the "member" preferences; the face image is
						// set only when a non-empty URL is stored.
						SharedPreferences memberdata = getSharedPreferences("member", MODE_PRIVATE);
						String username = memberdata.getString("username", null);
						String face = memberdata.getString("face", null);
						((TextView) findViewById(R.id.user_nickname)).setText(username);
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String date = sdf.format(new Date());
						((TextView) findViewById(R.id.user_time2)).setText(date);
						((TextView) findViewById(R.id.user_time1)).setText(date.substring(11));
						((TextView) findViewById(R.id.user_address)).setText(address);
						if (face != null && face.length() > 0) { 
							RemoteImageSaveFileView user_userface = (RemoteImageSaveFileView) findViewById(R.id.user_userface);
							user_userface.setDefaultPath("thumbface");
							user_userface.setImageUrl(face);
						}
						((EditText) findViewById(R.id.b_text)).setText("");
					} else if(status.equals("0")){
						toast(jsonObject.getString("msg"));
					}
					break;
			}	    	    
	    }catch(Exception e) { e.printStackTrace();}
	}
	
	public class MapLocationListenner implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null){
				locations.put("latitude", location.getLatitude());
				locations.put("longitude", location.getLongitude());
				if(location.getLocType() != 61 && location.getLocType() == 161){
					locations.put("addrstr", location.getAddrStr());
					locations.put("city", location.getCity());
				}
				// String.valueOf turns a null address into the text "null", which is why the check
				// compares against "null".
				String addr  = String.valueOf(location.getAddrStr());
				if(addr != null && !addr.equals("null")){
					// Only the first usable fix is kept; stopping the client here ends the
					// 10-second polling.
					if(!isLocation){
						address = addr;
						lng = String.valueOf(location.getLongitude());
						lat = String.valueOf(location.getLatitude());
						isLocation = true;
						mLocationClient.stop();
					}	
				}
			}
		}
	
		/**
		 * POI callbacks update only the coordinate entries and never set the reply location
		 * fields.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation != null){
				locations.put("latitude", poiLocation.getLatitude());
				locations.put("longitude", poiLocation.getLongitude());	
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; key repeats fall through to the default
		// handling.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0) {
			finish();	    		 
		}
		return super.onKeyDown(keyCode, event); 
	}

	@Override
	public void onClick(View v) {
		
	}
}
