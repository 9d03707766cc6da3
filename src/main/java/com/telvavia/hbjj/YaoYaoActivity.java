/*
 * Runs a shake-to-win screen with five bottom tabs: shake, city choice, a web page, a paged prize
 * list and the member's paged win record. A strong accelerometer reading starts a shake round:
 * startSensor hides the message, startAnim plays the split-image animation and sound, and its end
 * calls getMessage, which posts the city and login params. doTaskComplete dispatches every server
 * reply by task id and redraws the views of whichever layout is current. sensorControl, footFlag,
 * page and EnterShowPage are shared between the touch, sensor and reply callbacks, and they keep
 * rounds and page loads from overlapping.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.model.MemberModel;
import com.telvavia.hbjj.tools.AsyncImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YaoYaoActivity extends BaseUi implements OnClickListener,SensorEventListener {
	
	/**
	 * Tab title prefix taken from the launching intent's "menu" extra; setMenu appends the city
	 * name to it.
	 */
	String menu = "";
	
	WebView webView;
	//底部按钮
	String[] BottomList=null;
	String[] imgThumb=null;
	Bundle bundle;
	
	//模块元素
	private static final int JIANGPIN=0x02;
	/**
	 * The next four constants are the task ids given to doTaskAsync/doPostTaskAsync;
	 * doTaskComplete switches on them to tell the replies apart.
	 */
	private static final int SENSOR=0x03;
	private static final int SHIJIAN=0x04;
	private static final int ZHONGJIANG=0x05;
	private static final int JIANGPIN_SHOWALL=0x06;
	private PopupWindow popupWindow;
	private View view;
	/**
	 * Top and bottom halves of the shake picture; startAnim moves them apart and back. They are
	 * looked up again each time activity_yaoyao sets its layout.
	 */
	private RelativeLayout mImgUp;// 摇一摇上图片   
    private RelativeLayout mImgDn;// 摇一摇下面图片
    private MyListView contentLists;
    View footView;
    
	AsyncImageLoader imageLoader;
	
	private SensorManager mSensorManager=null;
	private Vibrator mVibrator=null;
	/**
	 * True while a shake round is running, from startSensor until the SENSOR reply or its
	 * exception; onSensorChanged starts no new round while it is set.
	 */
	private boolean sensorControl=false;
	/**
	 * City id sent with each shake and used to pick the name in the title; "130" is the fallback
	 * when nothing is stored.
	 */
	private String cityid = "130";
	private SimpleAdapter cityAdapter=null ;
	/**
	 * True only while the shake layout is on screen, so a shake from another tab first switches
	 * back to it.
	 */
	private Boolean yaoyaoLayout=false;
	/**
	 * Page number of the list being paged; reset to 1 when a list tab opens and raised by one for
	 * each bottom-of-scroll load.
	 */
	private int page = 1;	
	String[] arrCity,arrCityID;
	/**
	 * True while a further list page is being fetched; it blocks another load until the reply
	 * clears it.
	 */
	Boolean footFlag = false;

	String mid=null,authcode=null;	
	ProgressDialog mDialog;
	
	/**
	 * Set while the prize detail layout is shown, so Back returns to the prize list and does not
	 * close the activity.
	 */
	private Boolean EnterShowPage =false;
	MemberModel memberModel= new MemberModel(this);
	
	/**
	 * URL of the web tab; showContentPage reloads it when the error page is tapped.
	 */
	String httpYjsjUrl = "";
	
	/**
	 * Releases each shake sound's player once the sound has played.
	 */
	private MediaPlayer.OnCompletionListener releaseOnEnd = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	
	/**
	 * The orientation is fixed before super.onCreate. onCreate must call activity_yaoyao: that
	 * call assigns mSensorManager, and onResume then uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		arrCity=res.getStringArray(R.array.hebei_city);
		arrCityID=res.getStringArray(R.array.hebei_city_id);
		
		Bundle bundle = getIntent().getExtras();
		// getExtras is used without a null check, so this activity is expected to be started with
		// an extras bundle.
		if(bundle.containsKey("menu")){
			menu = bundle.getString("menu");
		}
		
		memberModel.checkLogin();
		
		// The stored city is read before activity_yaoyao, since activity_yaoyao builds the title
		// from cityid.
		setCity();
		
		activity_yaoyao();
		
	}
	
	/**
	 * Registers this activity as click listener on all five tab buttons. It then highlights tab n:
	 * 0 for shake, 2 web page, 3 prizes, 4 win record. Index 1, city choice, only opens a popup
	 * and is never highlighted.
	 */
	private void bottomButton(int n){
		BottomList = new String[]{"yaoyao","csxz","yjsj","jpxx","zjjl"};
		int len=BottomList.length;
		
		// The ids are looked up by name, so the layout needs views named after each entry in
		// BottomList.
		for(int i=0;i<len;i++){
			
			//获取按钮id
			int ident = getResources().getIdentifier(BottomList[i], "id", getPackageName());
			
		    //注册底部按钮
		    RadioButton bottomBtn=(RadioButton)findViewById(ident);
		    bottomBtn.setOnClickListener(this);
		    // Runs once per pass of the loop with the same n, so the result is the same as a
		    // single call.
		    bottomSelected(n);
		}
	}
	
	
	/**
	 * Highlights tab n through two views found by name: "label_" plus the tab name gets a grey
	 * background, and the button itself gets white text. The other tabs are not reset here; each
	 * tab method calls setContentView first, so the new layout starts unhighlighted.
	 */
	private void bottomSelected(int n){

		
		//标签背景选中
		int ident_label = getResources().getIdentifier("label_"+BottomList[n],"id", getPackageName());
		LinearLayout bottomBtn_label=(LinearLayout)findViewById(ident_label);
		bottomBtn_label.setBackgroundColor(Color.rgb(143,144,148));
		
		//按钮背景选中
		int ident = getResources().getIdentifier(BottomList[n],"id", getPackageName());
		RadioButton bottomBtn=(RadioButton)findViewById(ident);
		bottomBtn.setTextColor(Color.rgb(255,255,255));
	}
	
	/**
	 * The accelerometer listener is registered on each resume and removed in onPause and onStop,
	 * so shakes count only while the screen is in front.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		memberModel.checkLogin();
		//注册一个加速监听
		mSensorManager.registerListener(this, 
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);	
	}
	
    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);//取消注册
        super.onStop();
    }
	
    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);//取消注册
        super.onPause();
    }
    
    /**
     * Builds "menu(city)". For example, if cityid equals arrCityID[k], the title is menu + "(" +
     * arrCity[k] + ")". If no id matches, the title ends in "()". The two resource arrays must be
     * index-aligned.
     */
    public void setMenu(){
    	StringBuffer menuTitle = new StringBuffer(menu);
        menuTitle.append("(");
        for(int i=0;i<arrCityID.length;i++){
        	if(arrCityID[i].equals(cityid)){
        		menuTitle.append(arrCity[i]);
        	}
        }
        menuTitle.append(")");
        
        setTopTitle(menuTitle.toString());
    }
    
    /**
     * Reads "hbcityid" from the "data" preferences. A null or empty value falls back to "130".
     */
    public void setCity(){
    	SharedPreferences settings = getSharedPreferences("data", 0);
		String thisCityid = settings.getString("hbcityid", null);
		if(thisCityid!=null && thisCityid.length()>0){
			cityid = thisCityid;
		}else{
			cityid = "130";
		}
    }
	
	/**
	 * Routes each tab click to the method that builds that tab's layout.
	 */
	public void onClick(View v) {
		
		switch(v.getId()){
		    case R.id.yaoyao:
		    	activity_yaoyao();
		    	break;
		    case R.id.csxz:
		    	activity_csxz(v);
		    	break;
		    case R.id.yjsj:
		    	activity_yjsj();
		    	break;
		    case R.id.jpxx:
		    	activity_jpxx();
		    	break;
		    case R.id.zjjl:
		    	activity_zjjl();
		    	break;		    
	    }
	}
	
	/**
	 * Switches to the shake layout and resets the round state. yaoyaoLayout becomes true and
	 * sensorControl becomes false, so the next strong shake starts a fresh round.
	 */
	public void activity_yaoyao(){
		setContentView(R.layout.activity_yaoyao);
		
		setMenu();
		
		//注册底部按钮
		bottomButton(0);
		
		yaoyaoLayout=true;
		sensorControl=false;
		
		//获取摇摇服务
		mSensorManager=(SensorManager) getSystemService(SENSOR_SERVICE);
	    //获取震动服务
		mVibrator=(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		
        mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
        mImgDn = (RelativeLayout) findViewById(R.id.shakeImgDown);   
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_SAME with flags 0 leaves the music volume where it is.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);        
        
        
        //显示留言
        LinearLayout linearLayout_msg = (LinearLayout)findViewById(R.id.label_msg);
        linearLayout_msg.setVisibility(View.VISIBLE);
        
        ImageView biaoqing = (ImageView)findViewById(R.id.biaoqing);
        biaoqing.setVisibility(View.GONE);	
        
        TextView msg = (TextView)findViewById(R.id.msg);
		msg.setText("不同城市有不同的奖品和领奖地点，您可根据需求进行选择");
		
		ImageView advImg = (ImageView)findViewById(R.id.advImg);
		advImg.setVisibility(View.GONE);
		
		// A new loader each visit; the ad image from a status "2" shake reply is loaded through
		// it.
		imageLoader = new AsyncImageLoader(this);
		imageLoader.setDefaultPath("adv");
	}
	
	public void activity_csxz(View v){
		showCityWindow(v);
	}
	
	/**
	 * Shows the web tab. Page starts and finishes open and close the base loading dialog. A load
	 * error sends message 1 to handler1, which swaps in the error layout.
	 */
	public void activity_yjsj(){
		setContentView(R.layout.activity_yaoyao_yjsj);
		
		setMenu();
		
		//注册底部按钮
		bottomButton(2);
		
		yaoyaoLayout=false;
		sensorControl=false;		
		//页面地址
		httpYjsjUrl = L.domain + "phone/szjj_yaoyao/htmlyjsj";
		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() { 
			
			//重载
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    return true;
			}
			
			//加载页面
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loaddialog();
			}
			
			//完成加载
			public void onPageFinished(WebView view, String url) { 				
				super.onPageFinished(view, url);
				p_dialog.dismiss();
			}
			
			//加载错误
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	p_dialog.dismiss();
		        view.stopLoading();
		        view.clearView();
		        
		        Message msg=handler1.obtainMessage();
		        msg.what=1;
		        handler1.sendMessage(msg);		        
		    }		
		});
		
		checkNetwork();
        webView.loadUrl(httpYjsjUrl);	
	}
	
	/**
	 * Retry path from the error layout: it rebuilds a bare WebView page with the same client
	 * behavior and reloads httpYjsjUrl. A further failure lands on the error layout again.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showContentPage(){		
		setContentView(R.layout.activity_content_show);
		
		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() { 
			
			//重载
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    return true;
			}
			
			//加载页面
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loaddialog();
			}
			
			//完成加载
			public void onPageFinished(WebView view, String url) { 				
				super.onPageFinished(view, url);
				p_dialog.dismiss();
			}
			
			//加载错误
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	p_dialog.dismiss();
		        view.stopLoading();
		        view.clearView();
		        
		        Message msg=handler1.obtainMessage();
		        msg.what=1;
		        handler1.sendMessage(msg);		        
		    }		
		});
		
		checkNetwork();
        webView.loadUrl(httpYjsjUrl);		
	}
	
	/**
	 * Runs on the main thread. what 0 shows mDialog, what 2 dismisses it, and what 1 replaces the
	 * screen with the error layout. The WebView error callbacks send 1 through this handler
	 * instead of changing the layout inside the callback.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			    case 0:
				    //数据开始 
			    	mDialog.show();
			    	break;
		        case 1:
			       //显示错误页面
		    	   setContentView(R.layout.activity_content_error);
			       LinearLayout page = (LinearLayout)findViewById(R.id.page);
			       page.setOnClickListener(new OnClickListener(){
               		     public void onClick(View view){
               		    	showContentPage();
               		     }				         
			       });
			       break;
	            case 2:
	               //数据结束
	               mDialog.dismiss();
			       break;		   
			}	
		}
	};	
	
	/**
	 * Shows the prize list from page 1. The first request carries no page parameter, and rows are
	 * appended by doTaskComplete's JIANGPIN case.
	 */
	public void activity_jpxx(){
		setContentView(R.layout.activity_yaoyao_jpxx);
		
		setMenu();
		
		//注册底部按钮
		bottomButton(3);
		
		yaoyaoLayout=false;
		sensorControl=false;
		page = 1;
		footFlag=false;		
		
		//列表奖品信息
		doTaskAsync(JIANGPIN,L.url.yaoyao_jiangpin);
		

		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
	    
		// Endless scroll: the load fires when the ScrollView's first child is no taller than the
		// visible height plus the scroll offset, which means the bottom is showing. For example,
		// on page 1, reaching the bottom adds the "正在加载" footer and requests "?page=2". Returning
		// false lets the ScrollView keep handling the touch.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// 该ScrollView的第一个子View ，即xml下的LinearLayout
					// getMeasuredHeight() 获取的是控件的总高度
					if (v.getScrollY() > 0
							&& scrollView.getChildAt(0).getMeasuredHeight() <= v
									.getHeight() + v.getScrollY()) {
						// 当滑动到底部时要做的工作
						
                        if(footFlag==false){
							footFlag=true;
							LinearLayout listbox = (LinearLayout)findViewById(R.id.listbox);
							
							
							
							footView = View.inflate(YaoYaoActivity.this, R.layout.foot, null);
							TextView fottText = (TextView)footView.findViewById(R.id.head_tipsTextView);
						    fottText.setText("正在加载");
							
							listbox.addView(footView);							
							page = page+1;
							// This is a field of the base class, cleared for paging loads and set
							// for full-page loads such as the detail and win-record requests.
							setStopLoadDialog=false;
							
							doTaskAsync(JIANGPIN,L.url.yaoyao_jiangpin+"?page="+page);							
                       }
					
					}
					break;
				default:
					break;
				}
				return false;
			}
		});			
	}
	
	/**
	 * Shows one prize's detail layout, which doTaskComplete's JIANGPIN_SHOWALL case fills.
	 * EnterShowPage makes Back return to the prize list.
	 */
	public void activity_jpxx_show(String id,String menu){
		
		setContentView(R.layout.activity_content_yaoyao_jiangpin);
		
		setTopTitle(menu);		
		
		EnterShowPage=true;	
		
		setStopLoadDialog=true;
		
		//奖品详细信息
		doTaskAsync(JIANGPIN_SHOWALL,L.url.yaoyao_jiangpin_show+"?id="+id+"&typeid=189");		
		
	}	
	
	/**
	 * 中奖记录
	 */
	public void activity_zjjl(){
		// Lists the member's wins, starting from page 1. The request is a POST of the login
		// params; later pages add a "page" parameter. The rows are filled by the ZHONGJIANG case.
		setContentView(R.layout.activity_yaoyao_zjjl);
		
		setMenu();
		
		//注册底部按钮
		bottomButton(4);
		
		yaoyaoLayout=false;
		sensorControl=false;
		page = 1;
		footFlag=false;
		
		setStopLoadDialog=true;
		
		HashMap<String, String> urlParams = memberModel.getLoginParams(null);
		
		//列表中奖信息
		doPostTaskAsync(ZHONGJIANG,L.url.yaoyao_zhongjiang,urlParams);
		
        final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);       
		
		// Same bottom detection as the prize list. Here footFlag is cleared only by a status "1"
		// reply, so after a "0" page scrolling fetches nothing more until the tab is reopened.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// 该ScrollView的第一个子View ，即xml下的LinearLayout
					// getMeasuredHeight() 获取的是控件的总高度
					if (v.getScrollY() > 0
							&& scrollView.getChildAt(0).getMeasuredHeight() <= v
									.getHeight() + v.getScrollY()) {
						// 当滑动到底部时要做的工作
						
                        if(footFlag==false){
							footFlag=true;
							LinearLayout listbox = (LinearLayout)findViewById(R.id.listbox);
							
							footView = View.inflate(YaoYaoActivity.this, R.layout.foot, null);
							listbox.addView(footView);
							TextView fottText = (TextView)footView.findViewById(R.id.head_tipsTextView);
						    fottText.setText("正在加载");
							
							page = page+1;
							setStopLoadDialog=false;
							
							HashMap<String, String> urlParams = memberModel.getLoginParams(null);
							// Logged out: getLoginParams has shown the login dialog.
							if(urlParams==null)
								return false;
							urlParams.put("page", String.valueOf(page));							
							
							doPostTaskAsync(ZHONGJIANG,L.url.yaoyao_zhongjiang,urlParams);
									
                       }
					
					}
					break;
				default:
					break;
				}
				return false;
			}
		});		
	}
	
	/**
	 * Every reply must be JSON with a string "status". The base handler runs first, then the
	 * switch fills whichever layout this task belongs to.
	 */
	@Override
	public void doTaskComplete(int taskid,String result){
		
		super.doTaskComplete(taskid, result);

		// If the reply is not JSON or has no "status", the exception skips every branch below; the
		// catch still ends a shake round, so the next shake is taken.
		try{
			JSONObject jsonObject=new JSONObject(result);
			
			String status = jsonObject.getString("status");
			
			switch(taskid){
			    // The footer is removed and footFlag cleared before the status is checked, so
			    // every reply for this task re-enables loading at the bottom.
			    case JIANGPIN:{
			    	
			    	LinearLayout listbox = (LinearLayout)findViewById(R.id.listbox);
			    	listbox.removeView(footView);
			    	footFlag=false;
			    	
			    	if(status.equals("1")){
			    		JSONArray jsonArray = jsonObject.getJSONArray("xx");
					    int num = jsonArray.length();
					    
					    for(int i=0;i<num;i++){
					    	JSONObject listObject = jsonArray.getJSONObject(i);
					    	
					    	View itemView = View.inflate(YaoYaoActivity.this, R.layout.tag_yaoyao_jiangpin, null);
					    	
					    	listbox.addView(itemView);
					    	
					    	TextView object_jiangpin = (TextView)itemView.findViewById(R.id.jiangpin);
					    	object_jiangpin.setText(listObject.getString("jiangpin"));
					    	TextPaint jiangpinPaint=object_jiangpin.getPaint();
					    	jiangpinPaint.setFakeBoldText(true); //粗体
					    	
					    	RemoteImageView webimg = (RemoteImageView)itemView.findViewById(R.id.webimg);
					    	webimg.setImageUrl(listObject.getString("thumb"));
					    	
					    	String json_unit = listObject.getString("unit");
					    	
					    	TextView desc = (TextView)itemView.findViewById(R.id.desc);
					    	// Row subtitle: "inputtime | city | total" with the unit appended
					    	// directly. For example, total "5" and unit "份" end in "| 5份".
					    	desc.setText(listObject.getString("inputtime")+ " | " + listObject.getString("city") +" | "+ listObject.getString("total")+ json_unit);
                            final String tit = listObject.getString("jiangpin");
					    	final int tid = listObject.getInt("id");
					    	
					    	
					    	LinearLayout box = (LinearLayout)itemView.findViewById(R.id.box);
					    	// Each row opens ContentTypeShowActivity with request code 2. Its
					    	// result comes back through onActivityResult, which can start a new
					    	// shake.
					    	box.setOnClickListener(new OnClickListener(){
				           		 public void onClick(View view){
				           			 
				           			//跳转至ContentTypeShowActivity页面
	                           		 Intent intent = new Intent(YaoYaoActivity.this, ContentTypeShowActivity.class);
	                           		 Bundle bundle = new Bundle();
	                           		 bundle.putString("menu",tit);
	                              	 bundle.putString("id", String.valueOf(tid));	                              	 
	                              	 bundle.putString("atype", "yaoyao_jiangpin");
	                              	 bundle.putString("click", "0");                              	 	
	                              	 intent.putExtras(bundle);
	                              	 startActivityForResult(intent,2); 
				           		 }				         
					    	});
					    }
			    	}else if(status.equals("0")){
			    		
			    		//没有信息
			    	    listbox.removeView(footView);  
			    	    // An empty reply toasts only on the first page, so running out of later
			    	    // pages ends silently.
			    	    if(page==1){
			    	    	toast("暂未找到任何奖品信息");
			    	    }
				    }
			    	
			    	break;
			    }
			    	
			    // Result of a shake round. The sound plays first, then the face and the message
			    // are set by status: 1 happy face, 0 sad face, 2 no face but an optional ad,
			    // anything else a network hint.
			    case SENSOR:

					// Volume keys now adjust the music stream, which the sound below plays on.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
			    	
			    	MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.yaoyao);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnCompletionListener(releaseOnEnd);
					mediaPlayer.start();
					
					LinearLayout linearLayout_msg = (LinearLayout)findViewById(R.id.label_msg);
					linearLayout_msg.setVisibility(View.VISIBLE);
					
					ImageView biaoqing = (ImageView)findViewById(R.id.biaoqing);					
					
					String msg="";
					
					if(status.equals("1")){
						
						biaoqing.setVisibility(View.VISIBLE);
						biaoqing.setImageResource(R.drawable.face_le);
						
						msg = jsonObject.getString("msg");
						
						TextView textView = (TextView)findViewById(R.id.msg);
						textView.setText(msg);	
						
					}else if(status.equals("0")){
						
						biaoqing.setVisibility(View.VISIBLE);
						biaoqing.setImageResource(R.drawable.face_ku);
						
						msg = jsonObject.getString("msg");

						TextView textView = (TextView)findViewById(R.id.msg);
						textView.setText(msg);
						
					}else if(status.equals("2")){
						
						biaoqing.setVisibility(View.GONE);
						
						msg = jsonObject.getString("msg");

						TextView textView = (TextView)findViewById(R.id.msg);
						textView.setText(msg);	
						
						// loadImage returns a bitmap it can give at once, and the ad is shown from
						// that. Otherwise the callback shows it after the download. In both paths
						// the ad view is made visible only once an image exists.
						if(jsonObject.has("adv")){
							String advUrl= jsonObject.getString("adv");
							final ImageView advImg = (ImageView)findViewById(R.id.advImg);
							Bitmap bitmap = imageLoader.loadImage(advImg, advUrl, new AsyncImageLoader.ImageDownloadCallBack() {
								@Override
								public void onImageDownloaded(ImageView imageView,
										Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
									advImg.setVisibility(View.VISIBLE);
								}
							});
							if(bitmap!=null){
								advImg.setImageBitmap(bitmap);
								advImg.setVisibility(View.VISIBLE);
							}
						}						
						
					}else{
						
						biaoqing.setVisibility(View.GONE);
						
						TextView textView = (TextView)findViewById(R.id.msg);
						textView.setText("网络出现问题，请重新点击摇一摇然后摇动手机");						
					}
					
					// Ends the round, so the next strong shake starts another.
					sensorControl=false;					
			    	break;
			    	
			    case JIANGPIN_SHOWALL:
			    	
			    	// Only status "1" fills the detail. The box is made visible here, so other
			    	// statuses leave the layout in its initial state.
			    	if(status.equals("1")){
			    		final String json_name = jsonObject.getString("name");
					    String json_jiangpin = jsonObject.getString("jiangpin");
					    String json_thumb = jsonObject.getString("thumb");
					    String json_residue = jsonObject.getString("residue");
					    String json_unit = jsonObject.getString("unit");
					    String json_address = jsonObject.getString("address");
					    String json_desc = jsonObject.getString("desc");
					    String json_tel = jsonObject.getString("tel");
					    String json_content = jsonObject.getString("content");
					    
					    LinearLayout object_box = (LinearLayout)findViewById(R.id.box);
					    object_box.setVisibility(View.VISIBLE);
					    
					    RemoteImageView thumb = (RemoteImageView)findViewById(R.id.thumb);
					    thumb.setImageUrl(json_thumb);
					    
					    TextView object_jiangpin = (TextView)findViewById(R.id.jiangpin);
					    object_jiangpin.setText(json_jiangpin);
					    TextPaint paint_jiangpin=object_jiangpin.getPaint();
					    paint_jiangpin.setFakeBoldText(true); //粗体
					    
					    TextView object_residue = (TextView)findViewById(R.id.residue);
					    object_residue.setText("剩余"+json_residue+json_unit);
					    
					    TextView object_name = (TextView)findViewById(R.id.name);
					    object_name.setText("奖品内容："+json_name);
					    
					    TextView object_address = (TextView)findViewById(R.id.address);
					    object_address.setText("地址："+json_address);
					    
					    TextView object_tel = (TextView)findViewById(R.id.tel);
					    object_tel.setText("咨询电话："+json_tel);
					    
					    TextView object_desc = (TextView)findViewById(R.id.desc);
					    object_desc.setText(json_desc);
					    
					    WebView object_content = (WebView)findViewById(R.id.content);
					    
					    
						// The content field is HTML and is wrapped in a minimal page, then loaded
						// with a null base URL.
						String showContent = "<html><body>"+
		                           json_content+
				                   "</body></html>"; 			    
	                    
				        object_content.loadDataWithBaseURL(null,showContent, "text/html", "utf-8", null);
				        
				        object_content.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
						
				        WebSettings webSettings = object_content.getSettings();         
						webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
						object_content.setHorizontalScrollBarEnabled(false);//水平不显示
						object_content.setHorizontalScrollbarOverlay(false);//水平不显示
						object_content.setVerticalScrollBarEnabled(false); //垂直不显示
						object_content.setVerticalScrollbarOverlay(false); //垂直不显示
					    
					    Button object_btmbtn = (Button)findViewById(R.id.btmbtn);
					    // The bottom button goes straight back to the shake layout and starts a
					    // round with no physical shake needed.
					    object_btmbtn.setOnClickListener(new OnClickListener(){
		                   	public void onClick(View view){
		                   		//重新摇一摇
		                   		activity_yaoyao();
		        		    	startSensor();
		                   	}					    	
					    });
					    
			    	}
			    	
			    	break;
			    	
			    case ZHONGJIANG:
			    	
			    	if(status.equals("1")){

			    		LinearLayout listbox = (LinearLayout)findViewById(R.id.listbox);
			    		listbox.removeView(footView);
			    	    footFlag=false;			    		
			    		
			    		JSONArray jsonArray = jsonObject.getJSONArray("xx");
					    int num = jsonArray.length();
					    
					    for(int i=0;i<num;i++){
					    	JSONObject listObject = jsonArray.getJSONObject(i);
					    	View itemView = View.inflate(YaoYaoActivity.this, R.layout.tag_yaoyao_zhongjiang, null);
					    	listbox.addView(itemView);
					    	
					    	((TextView) itemView.findViewById(R.id.jiangpin)).setText(listObject.getString("jiangpin"));
					    	
					    	TextPaint jiangpinPaint=((TextView) itemView.findViewById(R.id.jiangpin)).getPaint();
					    	jiangpinPaint.setFakeBoldText(true); //粗体
					    	          final String tit = listObject.getString("jiangpin");
				                      final int tid = listObject.getInt("id");
					    	
				                      final RemoteImageView webimg = (RemoteImageView)itemView.findViewById(R.id.webimg);
					    	          webimg.setImageUrl(listObject.getString("thumb"));
					    	          
					    	((TextView) itemView.findViewById(R.id.date)).setText(listObject.getString("date"));
					    	
					    	
					    	// A missing "lingqu" counts as 0, unclaimed. Values 2 and 3 share one
					    	// colour, and any value outside 0–3 leaves the layout's default status
					    	// text.
					    	int json_lingqu = 0;
					    	if(listObject.has("lingqu"))
					    		json_lingqu = listObject.getInt("lingqu");
					    	
					    	TextView object_status = (TextView)itemView.findViewById(R.id.status);	
					    	
					    	switch(json_lingqu){
					           case 0:
					        	  object_status.setText("未兑奖"); 
					        	  object_status.setTextColor(Color.rgb(188,0,1));
							      break;
						       case 1:
						          object_status.setText("已兑奖");
						          object_status.setTextColor(Color.rgb(59,185,0));
						          break;
						       case 2:
						       	  object_status.setText("已过期");
						       	  object_status.setTextColor(Color.rgb(78,112,88));
						          break;
						       case 3:
						          object_status.setText("已放弃");
						          object_status.setTextColor(Color.rgb(78,112,88));
						          break;
					    	}
					    	
					    	LinearLayout box = (LinearLayout)itemView.findViewById(R.id.box);
					    	// Win rows open the detail with click "1" and use startActivity, so
					    	// nothing is returned to onActivityResult.
					    	box.setOnClickListener(new OnClickListener(){
				           		 public void onClick(View view){
				           			//跳转至ContentTypeShowActivity页面
	                           		 Intent intent = new Intent(YaoYaoActivity.this, ContentTypeShowActivity.class);
	                           		 Bundle bundle = new Bundle();
	                           		 bundle.putString("menu",tit);
	                              	 bundle.putString("id", String.valueOf(tid));	                              	 
	                              	 bundle.putString("atype", "yaoyao_zhongjiang");
	                              	 bundle.putString("click", "1");
	                              	 intent.putExtras(bundle);
	                            	 startActivity(intent);
				           		 }				         
					    	});
					    	
					    	
					    }
					    
			    	}else if(status.equals("0")){
			    		
			    		// footFlag is left set on an empty page, which ends paging for this list.
			    		LinearLayout listbox = (LinearLayout)findViewById(R.id.listbox);
			    		listbox.removeView(footView);
			    		
			    	    if(page==1)
		            	    toast("您没有任何中奖纪录");
				    }
			    	break;
		   }
		}catch (Exception e) {
			e.printStackTrace();
			if(taskid==SENSOR){
				sensorControl=false;
			}
		}		
	}

	/**
	 * The switch is on resultCode, not requestCode. Code 2 may carry a new "cityid", used only if
	 * it is non-empty, and a "sensorControl" flag: "1" returns to the shake layout and starts a
	 * round at once.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	     switch (resultCode) {  
	     case 2:  
	    	  String sensorControlValue=data.getStringExtra("sensorControl");
	    	  String data_cityid=data.getStringExtra("cityid");
	    	  if(data_cityid!=null && data_cityid.length()>0)
	    	      cityid = data_cityid;
	    	  
	    	  if(sensorControlValue.equals("1")){
	    		  activity_yaoyao();
	    		  startSensor();
	    	  }
	    	  
	         break;   
	     }   
	}	
	
	/**
	 * 城市选择
	 */
	public void showCityWindow(View v){
		
		// The popup and its city list are built on first use only, and later calls reuse them.
		if (popupWindow == null) 
	    {
	        LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);   

		    //自动列表	        
	   	    view = inflater.inflate(R.layout.activity_sslk_citylist, null);
	   	    
	   	    ListView cityLists = (ListView) view.findViewById(R.id.lvGroup);	
	   	    cityLists.setDivider(null);
	   	    
	   	    
            LinkedList<Map<String, Object>> citylist = new LinkedList<Map<String,Object>>();
			
			
			// Each row map keeps the city name for display and its id for the click handler; the
			// adapter shows only "city".
			Map<String, Object> autoData = new HashMap<String, Object>();			
			
			for(int i=0;i<arrCity.length;i++){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("city", arrCity[i]);
				map.put("cityid", arrCityID[i]);
			    citylist.add(map);
			}
	        
            cityAdapter = new SimpleAdapter(this, citylist, R.layout.tag_sslk_city_lists, new String[] {"city" },new int[] { R.id.itemName });
            
            cityLists.setAdapter(cityAdapter);	
            
            cityLists.setOnItemClickListener(new cityAdapterListener());	        

		    
		    //建立窗体
		    popupWindow = new PopupWindow(view,
	        	    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			               
		    //弹窗动画
		    popupWindow.setAnimationStyle(R.style.popwin_anim_style);
			
	    }
		
		//刷新弹窗数据
	    popupWindow.update();

        //加载布局
		popupWindow.setContentView(view);
		
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true); 
        
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        BitmapDrawable dw = new BitmapDrawable(); 
        
        popupWindow.setBackgroundDrawable(dw);		
        
        //参数view:popupWindow依附的view
        //参数Gravity:控制重力
        //参数: x偏离view的左边的距离
        //参数: y偏离view的底边的距离
        
        int dis_w;
        
        // Horizontal offset from the left edge: one and a half tab widths minus half the popup
        // width. For example, a tab 120 wide and a popup 200 wide give 180 − 100 = 80. Before the
        // popup has been laid out its width reads 0, so 102 is used in its place.
        int v_w=v.getWidth();
        
        if(view.getWidth()!=0)
            dis_w=v_w*3/2-(view.getWidth()/2);
        else
        	dis_w=v_w*3/2-102;
        
        // The y offset is the tab button's height, so the popup sits just above the bottom tab
        // bar.
        popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.BOTTOM,dis_w,v.getHeight());
        
	}
	
    //自定义实现类
	private class cityAdapterListener implements OnItemClickListener{	
        /**
         * Each adapter item is the row map built in showCityWindow. Picking one closes the popup,
         * sets cityid and redraws the title. Only the field changes; the stored "hbcityid" is not
         * written here.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      
     		
        	@SuppressWarnings("unchecked")
			Map<String,String> map = (Map<String,String>)cityAdapter.getItem(position);
			//关闭窗口
			popupWindow.dismiss();
			//刷新页面			
			cityid=map.get("cityid");	
			setMenu();
   		
        }
	}
	
	
	/**
	 * Builds two mirrored sets. The top half moves up by half its height over 1000 ms, and from
	 * 600 ms a second move takes it back down. The bottom half does the reverse. Because the two
	 * moves overlap between 600 and 1000 ms, the halves are already closing before they fully
	 * part. The whole run takes 1600 ms.
	 */
	public void startAnim(){
		
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(600);
		
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);
		
		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(600);
		
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
		
		// The listener sits only on the lower set. Its start plays the animation sound, and its
		// end sends the shake request, so the server is asked once per round after the motion
		// completes.
		animdn.setAnimationListener(new AnimationListener(){
			public void onAnimationEnd(Animation anim){
				getMessage();
			}
			public void onAnimationRepeat(Animation anim){}
			public void onAnimationStart(Animation anim){
				
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
				//音乐
		    	MediaPlayer mediaPlayer = MediaPlayer.create(YaoYaoActivity.this, R.raw.yaoyao_anim);
		    	
		        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        mediaPlayer.setOnCompletionListener(releaseOnEnd);
				mediaPlayer.start();
			}			
		});	
	}
	
	/**
	 * Back from the prize detail returns to the prize list and consumes the key. Otherwise the
	 * activity finishes, and the event still goes on to super. Held-key repeats are ignored.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(EnterShowPage==true){
				EnterShowPage=false;
				activity_jpxx();
				return true;
			}else{
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}

	/**
	 * Any axis above 14 m/s² counts as a shake. Gravity alone is about 9.8, so a phone at rest
	 * never triggers. For example, readings (3, 15.2, 8) trigger through the y axis. A shake from
	 * another tab first switches to the shake layout.
	 */
	public void onSensorChanged(SensorEvent event) {
		
		int sensorType=event.sensor.getType();
		float[] values=event.values;
		
		if(sensorType==Sensor.TYPE_ACCELEROMETER){
        	float px =Math.abs(values[0]);
        	float py =Math.abs(values[1]);
        	float pz =Math.abs(values[2]);
        	
        	if(px>14||py >14||pz >14){
        		if(yaoyaoLayout==false)
        			activity_yaoyao();
        		
        		// Many sensor events arrive during one shake; sensorControl lets only the first
        		// start a round.
        		if(sensorControl==false){
        			startSensor();        			
        		}
        	}
        		
		}
	}
	
	/**
	 * Marks the round as running before anything else, so sensor events arriving during the
	 * animation are ignored. It hides the previous result, then animates; the request follows when
	 * the animation ends.
	 */
	public void startSensor(){
		sensorControl=true;
		LinearLayout linearLayout_msg = (LinearLayout)findViewById(R.id.label_msg);
    	linearLayout_msg.setVisibility(View.GONE);
    	
    	ImageView advImg = (ImageView)findViewById(R.id.advImg);
		advImg.setVisibility(View.GONE);
		
		startAnim();
	}

	
	/**
	 * Passes "city=<cityid>" as extra params to getLoginParams and posts the result under SENSOR.
	 * The reply comes back through doTaskComplete.
	 */
	public void getMessage(){
		HashMap<String, String> urlParams = memberModel.getLoginParams("city="+this.cityid);
		doPostTaskAsync(SENSOR,L.url.yaoyao,urlParams);		
	}
	
}
