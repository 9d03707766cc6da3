/*
 * Drives the home screen: a left sliding menu showing the member's face and name, an endlessly
 * looping image carousel, a grid of feature icons, a once-per-open log request and a background
 * notice service. onCreate builds the menu first, then the carousel and grid, then starts the
 * update check, the log request and the service. Network replies come back through doTaskComplete,
 * keyed by task id. A single-thread scheduler fires every 6 seconds and posts a message that the
 * main-thread handler turns into a one-page advance. The carousel's data sits in parallel arrays
 * and a view list indexed by slot 0 to hdp_count-1.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.BaseUpdate;
import com.telvavia.hbjj.base.CustomDialog;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MsgService;
import com.telvavia.hbjj.base.RemoteImageSaveFileView;
import com.telvavia.hbjj.base.RemoteUrlCache;
import com.telvavia.hbjj.base.SIMCardInfo;
import com.telvavia.hbjj.base.ScrollViewExtend;
import com.telvavia.hbjj.base.StringWidthWeightRandom;
import com.telvavia.hbjj.extend.BaseUpdateNotice;
import com.telvavia.hbjj.extend.CircleImageView;
import com.telvavia.hbjj.extend.ShareTo;
import com.telvavia.hbjj.extend.SlidingDrawerGridView;
import com.telvavia.hbjj.extend.Telephone;
import com.telvavia.hbjj.model.MemberModel;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseUi {
	
	/**
	 * This one value is both the task id of the carousel post request and the message code that
	 * the scroll timer sends to the handler.
	 */
	private static final int UPDATEHDP = 1;
	/**
	 * Task id for the open-log request; doTaskComplete matches its replies against this value.
	 */
	private static final int UPDATELOG = 2;
	/**
	 * Request code passed to startActivityForResult when the member screen is opened, and matched
	 * again in onActivityResult.
	 */
	private static final int MEMBERINFO=2;
	/**
	 * Today's date formatted as yyyyMMdd and parsed to an int. Fixed-width fields in year, month,
	 * day order make a later day a larger number, so plain integer comparison works in updateLog.
	 */
	private int currTime;
	TextView hdp_title;
	
	private ViewPager pager;
	private List<View> dots;
	
	private ScheduledExecutorService scheduledExecutorService;
	RemoteUrlCache urlCache = new RemoteUrlCache();
	private LinkedList<ImageView> views = new LinkedList<ImageView>();
	/**
	 * Number of carousel slots. It sizes the three arrays and hdp_views, and it is the modulus
	 * that maps the pager's very large positions back to slots.
	 */
	int hdp_count = 5;
	/**
	 * Written by onPageSelected with the raw pager position, and stepped modulo hdp_count by
	 * ScrollTask.
	 */
	private int hdp_currentItem = 0;
	/**
	 * Slot i of hdp_imgs, hdp_titles and hdp_urls describes the same gallery entry. initHdp resets
	 * every slot to "", so titles show blank until data arrives.
	 */
	private String[] hdp_imgs = new String[hdp_count];
	private String[] hdp_titles = new String[hdp_count];
	private String[] hdp_urls = new String[hdp_count];
	/**
	 * Holds one view per slot. The adapter adds and removes these exact objects, and updateHdp
	 * swaps slot k for a remote-loading view.
	 */
	private LinkedList<ImageView> hdp_views = new LinkedList<ImageView>();
	
	private String[] texts = null;
	private int[] images = null;
	private String updateNew = null;
	/**
	 * Makes the scroll-to-top and the ignored-view registration in onResume run only on the first
	 * resume.
	 */
	private Boolean Scrollvflag = false;
	/**
	 * Face URL last applied to the menu. While it is empty, onResume re-reads the member
	 * preferences, so a login made on another screen shows on return.
	 */
	private String defaultFaceUrl = "";
	@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case UPDATEHDP:
				int current = pager.getCurrentItem();
				// Moving to current+1 with no wrap is fine because the adapter reports
				// Integer.MAX_VALUE pages.
				pager.setCurrentItem(current+1);
				break;
			}
		};
	};

	/**
	 * Shows the 1-based slot number of the visible page.
	 */
	private TextView hdpdot;
	SlidingMenu menu;
	private OnPageChangeListener listener = new OnPageChangeListener() {
		private int oldPosition;
		@Override
		public void onPageScrollStateChanged(int state) {
			// Any scroll-state change, including a return to idle, replaces the timer.
			// Auto-advance therefore waits a full 6 seconds after the user last touched the
			// carousel.
			if(scheduledExecutorService!=null)
			 scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 6, 6, TimeUnit.SECONDS);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			hdp_currentItem = position;
			// Example with hdp_count 5: position 32765 % 5 = 0, so the dot reads "1" and slot 0's
			// title is shown.
			int i = position % hdp_count;
			hdpdot.setText(String.valueOf(i+1));
			setHdp_title(i);
			oldPosition = i;
		}
	};
    @SuppressLint("SimpleDateFormat")
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
		   //屏幕方向不随传感器旋转
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	       super.onCreate(savedInstanceState);
	       setContentView(R.layout.activity_main);
	      
	       hdp_title = (TextView) findViewById(R.id.hdp_title);
	       //当前日期
		    SimpleDateFormat  sDateFormat  =   new  SimpleDateFormat ( "yyyyMMdd" );   
	        // The pattern has fixed-width fields, so the result is always eight digits that
	        // Integer.valueOf can parse.
	        String  currDate  =  sDateFormat.format( new  java.util.Date());
	        currTime = Integer.valueOf(currDate);
	        Button top_share = (Button) findViewById(R.id.top_share);
	        top_share.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ShareTo(MainActivity.this).simpleShare(null);
				}
			});
	        //读取左滑菜单
	        initSlidingMenu();
	        // Runs after initSlidingMenu. onResume later calls menu.addIgnoredView on the carousel
	        // box, so menu must already exist by then.
	        init();
	       // Start-up update check. It gets the dot_checkupdate image, and showToast is turned off
	       // before checkUpdate is called.
	       BaseUpdateNotice baseUpdate  = new BaseUpdateNotice(this, (ImageView)findViewById(R.id.dot_checkupdate));
	       baseUpdate.showToast =false;
	       baseUpdate.checkUpdate();
	       
	       updateLog();
	       startNoticeService();
	}

	private void initSlidingMenu() {
		menu = new SlidingMenu(this); 
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		// Attaching with SLIDING_CONTENT and then setting sliding_left_menu puts the menu rows
		// into the activity's view tree, which lets the findViewById calls below reach the label_*
		// rows.
		menu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
		menu.setMode(SlidingMenu.LEFT);
		menu.setMenu(R.layout.sliding_left_menu);
		
	   WindowManager  wManager = (WindowManager) getSystemService(WINDOW_SERVICE);  
	    //得到显示屏宽度  
	   long screenWidth = wManager.getDefaultDisplay().getWidth();  
		// The menu panel gets 80% of the display width; for example, a width of 1080 px gives 864.
		menu.setBehindWidth((int)(screenWidth*0.8));
		Button slidingr = (Button) findViewById(R.id.slidingr);
		slidingr.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		
		//积分商城
		RelativeLayout label_shangcheng = (RelativeLayout)findViewById(R.id.label_shangcheng);
		label_shangcheng.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MemberShopActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout label_point = (RelativeLayout)findViewById(R.id.label_point);
		label_point.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MemberPointActivity.class);
				startActivity(intent);
			}
		});
		//消费记录
		RelativeLayout label_record = (RelativeLayout)findViewById(R.id.label_record);
		label_record.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, MemberRecordActivity.class);
						startActivity(intent);
					}
				});
		//分享
		RelativeLayout label_share = (RelativeLayout)findViewById(R.id.label_share);
		label_share.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				new ShareTo(MainActivity.this).simpleShare(null);
			}
		});
		
		//检查更新
		RelativeLayout label_checkupdate = (RelativeLayout)findViewById(R.id.label_checkupdate);
		label_checkupdate.setOnClickListener(new OnClickListener() {
								
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
					
			}
		});
		//退出登录
		RelativeLayout label_loginout = (RelativeLayout)findViewById(R.id.label_loginout);
		label_loginout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
					    // The negative button, labelled as the exit choice, performs the logout;
					    // the positive button only dismisses the dialog.
					    alertBuilder.setTitle("安行提示您：").setMessage("您确定要退出登录吗？")
					    .setCancelable(false)
					    .setNegativeButton("我要退出", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,int which) {
								
								MemberModel memberModel = new MemberModel(MainActivity.this);
								// After logout the menu face goes back to the default drawable and
								// the name label to its unset text.
								memberModel.loginout();
								CircleImageView memberFace = (CircleImageView)findViewById(R.id.memberFace);
								memberFace.setImageResource(R.drawable.default_face);
								TextView memberText = (TextView)findViewById(R.id.memberText);
								memberText.setText("未设置");
							}
					    }
					    ).setPositiveButton("取消", new DialogInterface.OnClickListener(){
					    @Override
					    public void onClick(DialogInterface dialog,int which)
					    {
					    dialog.dismiss();
					    }
					    });
					    Dialog dialog=alertBuilder.create();
					    dialog.show();
					
				}
			});
		//APP上的头像
		CircleImageView memberFace = (CircleImageView)findViewById(R.id.memberFace);
		// Face and username are read from the "member" preferences. The face URL goes through
		// setDefaultPath("thumbface") before setImageUrl.
		SharedPreferences mSharedata = getSharedPreferences("member", MODE_PRIVATE);
		if(mSharedata.contains("face")){
			String face =  mSharedata.getString("face", null);
			// Recording the face here lets onResume skip reloading it while it is non-empty.
			defaultFaceUrl = face;
			memberFace.setDefaultPath("thumbface");
  			memberFace.setImageUrl(face);
		}
		if(mSharedata.contains("username")){
			String username =  mSharedata.getString("username", null);
			if(username!=null && username.length()>0){
				TextView memberText = (TextView)findViewById(R.id.memberText);
				memberText.setText(username);
			}
		}
		memberFace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MemberActivity's result returns through onActivityResult under MEMBERINFO.
				startActivityForResult(new Intent(MainActivity.this, MemberActivity.class), MEMBERINFO);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		//用户登陆/编辑回调
		case MEMBERINFO:
			//登陆成功
			if(resultCode==10){
				CircleImageView memberFace = (CircleImageView)findViewById(R.id.memberFace);
				SharedPreferences mSharedata = getSharedPreferences("member", MODE_PRIVATE);
				
				String face =  mSharedata.getString("face", null);
				if(face!=null && face.length()>0){
					memberFace.setDefaultPath("thumbface");
		  			memberFace.setImageUrl(face);
				}else{
					memberFace.setImageResource(R.drawable.default_face);
				}
				if(mSharedata.contains("username")){
					String username =  mSharedata.getString("username", null);
					if(username!=null && username.length()>0){
						TextView memberText = (TextView)findViewById(R.id.memberText);
						memberText.setText(username);
					}
				}
			}
			break;
		}
		
	}
	
    @Override
    protected void onStart() {
		// A fresh scheduler is made on every start: the first tick comes after 6 seconds, then one
		// every 6 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 6, 6, TimeUnit.SECONDS);
		super.onStart();
    }
    
    @Override
    protected void onResume() {
    	// The scroll view is sent to the top only once. Ignoring touches in the carousel box lets
    	// horizontal swipes page the carousel instead of pulling out the menu.
    	if(!Scrollvflag){
    		//初始化大图上移到顶部
            ScrollViewExtend scrollv = (ScrollViewExtend) findViewById(R.id.scrollv);
            scrollv.smoothScrollTo(0, 0);
            Scrollvflag = true;
    	    menu.addIgnoredView((LinearLayout) findViewById(R.id.hdp));  //让左边菜单忽略大图区域的滑动事件
    	}
		// Re-reads the stored face and name only while no face URL has been recorded. When a face
		// is found, it is recorded so later resumes skip this.
		if(defaultFaceUrl==null || defaultFaceUrl.equals("")){
			CircleImageView memberFace = (CircleImageView)findViewById(R.id.memberFace);
			SharedPreferences mSharedata = getSharedPreferences("member", MODE_PRIVATE);
			
			String face =  mSharedata.getString("face", null);
			if(face!=null && face.length()>0){
				memberFace.setDefaultPath("thumbface");
	  			memberFace.setImageUrl(face);
	  			defaultFaceUrl = face;
			}else{
				memberFace.setImageResource(R.drawable.default_face);
			}
			if(mSharedata.contains("username")){
				String username =  mSharedata.getString("username", null);
				if(username!=null && username.length()>0){
					TextView memberText = (TextView)findViewById(R.id.memberText);
					memberText.setText(username);
				}
			}
		}
    	super.onResume();
		// A new scheduler is only made when the field is null; onStart normally creates one just
		// before this.
		if(scheduledExecutorService==null){
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 6, 6, TimeUnit.SECONDS);
		}
    }
    
	@Override
	protected void onStop() {
		 // Ticks stop while the activity is hidden. The field stays non-null, and onStart creates
		 // the next scheduler when the activity comes back.
		 scheduledExecutorService.shutdown();
		super.onStop();
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		hdp_title = null;
		scheduledExecutorService = null;
		pager = null;
		dots = null;
		views = null;
		// The receiver may already have unregistered itself and cleared myReciver in onReceive;
		// the null check keeps it from being unregistered a second time.
		if(myReciver!=null){
			unregisterReceiver(myReciver);
			myReciver = null;
		}
		if(p_dialog!=null)
		p_dialog.dismiss();
	}
    
    /**
     * 记录日志
     */
    @SuppressLint("SimpleDateFormat")
	public void updateLog(){
    	// opentime holds the yyyyMMdd of the last acknowledged log send; imei holds the cached
    	// device identifier.
    	SharedPreferences sharedata = getSharedPreferences("sysconfig",Context.MODE_PRIVATE);
        String opentime = sharedata.getString("opentime", null);
        String serialnum = sharedata.getString("imei", null);
        // When no identifier is cached, the telephony device id is used. If that is empty too, an
        // 11-character string from StringWidthWeightRandom prefixed with "hbjj" is used. Either
        // way it is stored, so later runs send the same value.
        if(serialnum==null||serialnum.length()<=0){
	        TelephonyManager  telephonemanage = (TelephonyManager)getWindow().getContext().getSystemService  (Context.TELEPHONY_SERVICE);
	        serialnum = telephonemanage.getDeviceId();
	        if(serialnum==null||serialnum.length()<=0){
	    		StringWidthWeightRandom sl = new StringWidthWeightRandom();
	        	String number = sl.getNextString(11);
	        	serialnum = "hbjj"+number;
	        }
	        Editor sharedata1 = getSharedPreferences("sysconfig", Context.MODE_PRIVATE).edit();
	        sharedata1.putString("imei", serialnum);
	        sharedata1.commit();
        }
        String httpUrl =  L.url.updateLog;
        setStopLoadDialog  = false;
        SIMCardInfo info = new SIMCardInfo(this);
		String phonenum = info.getNativePhoneNumber();
		// A null phone number becomes ""; any other number is URL-encoded before it goes into the
		// query string.
		phonenum = phonenum == null ? "" : Uri.encode(phonenum);
        //每天仪表盘开屏记录
        if(opentime!=null&&opentime.length()>0){
        	// opentime is written from currTime only after the server answers status 1. The
        	// request is sent when there is no stored value, or when today's number is at least
        	// the stored one.
        	long remTime = Integer.valueOf(opentime);
	        if(currTime>=remTime)
	        doTaskAsync(UPDATELOG, httpUrl+"?imei="+serialnum+"&phonenum="+phonenum+"&version="+L.base.versionName);
        }else{
        	 doTaskAsync(UPDATELOG, httpUrl+"?imei="+serialnum+"&phonenum="+phonenum+"&version="+L.base.versionName);
        }
    }
    
    /**
     * Posts the comma-separated listorder ids under the key "ids" as task UPDATEHDP; the reply is
     * handled in doTaskComplete.
     */
    private void getHdp_Network(String ids) {
		setStopLoadDialog = false;
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("ids", ids);
    	doPostTaskAsync(UPDATEHDP, L.url.sgallery,map);
	}
    
	@SuppressLint("SimpleDateFormat")
	public void doTaskComplete(int taskid, String result) {
    	super.doTaskComplete(taskid, result);
    	JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
    	
	    	switch (taskid) {
			// Task 99 only shows the reply's status string as a toast.
			case 99:
				String status1 = jsonObject.getString("status");
				toast(status1);
				break;
			case UPDATEHDP:
				String status = jsonObject.getString("status");
				// Status "1" replaces the carousel. Cached photos under "sgallery" are deleted
				// first, then entry i fills slot i and gets a new view. The arrays hold hdp_count
				// entries, so a reply must carry at most that many.
				if(status.equals("1")){
					//首先删除缓存文件，再进行循环替代
					ImageTools.deleteAllPhoto("sgallery");
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num=jsonArray.length();
					for (int i = 0; i < num; i++)
					{
						JSONObject oj = jsonArray.getJSONObject(i);
						hdp_urls[i] = oj.getString("url");
						hdp_imgs[i] = oj.getString("thumb");
						hdp_titles[i] = oj.getString("title");
						updateHdp(i);
					}
					// Entries the reply lacks keep their earlier values. The notify call forces
					// the pager to rebuild its pages with the swapped views.
					pager.getAdapter().notifyDataSetChanged();
					setHdp_title(0);
					//记录当前新闻的json数据
					Editor sgallerydata = getSharedPreferences("json", MODE_PRIVATE).edit();
					// The raw reply is cached under "json"/"sgallery"; initHdp reads it on the
					// next start to show images before the network answers.
					sgallerydata.putString("sgallery", result);
					sgallerydata.commit();
				}
				// Whatever the status, the loading box shows its finished state, plays the closeup
				// animation and is hidden when that animation ends.
				TextView hdploadtext = (TextView) findViewById(R.id.hdpLoadText);
				hdploadtext.setText("更新结束");
				ImageView hdploadimg = (ImageView) findViewById(R.id.hdpLoadImg);
				hdploadimg.clearAnimation();
				hdploadimg.setImageResource(R.drawable.loadok);
		        final LinearLayout hdploadbox = (LinearLayout) findViewById(R.id.hdploadbox); 
		        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.closeup);
		        hdploadbox.startAnimation(hyperspaceJumpAnimation);
		        hyperspaceJumpAnimation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						hdploadbox.clearAnimation();
						hdploadbox.setVisibility(View.GONE);
					}
				});
				break;
			case UPDATELOG:
		    	// Only status 1 stores today's currTime as opentime.
		    	int statusLog = jsonObject.getInt("status");
		    	if(statusLog==1){
		    		Editor sharedata = getSharedPreferences("sysconfig", Context.MODE_PRIVATE).edit();
		    		sharedata.putString("opentime", String.valueOf(currTime));
		    		sharedata.commit();
		    	}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Runs on the scheduler thread. It only steps the counter and posts UPDATEHDP; the page change
     * itself happens in the handler on the main thread.
     */
    private class ScrollTask implements Runnable {
        public void run() {
            synchronized (pager) {
                hdp_currentItem = (hdp_currentItem + 1) % hdp_count;
                 Message message = new Message();
				   message.what = UPDATEHDP;
				   handler.sendMessage(message);
            }
        }
    }
    
    MyBroadReciver myReciver;
    /**
     * Registers myReciver for MsgService.ACTION_MYSERVICE, then starts MsgService. If the service
     * is already running, it is stopped and started again.
     */
    public void startNoticeService(){
    	myReciver = new MyBroadReciver();
		IntentFilter itfilter = new IntentFilter(MsgService.ACTION_MYSERVICE);
		registerReceiver(myReciver, itfilter);
		Intent itstart = new Intent(this, MsgService.class);  
	    // The class name passed here must match MsgService's full name exactly, because
	    // isServiceRunning compares it with plain string equality.
	    if(!isServiceRunning(this,"com.telvavia.hbjj.base.MsgService")){
	    	startService(itstart);
	    }else{
	    	stopService(itstart);
	    	startService(itstart);
	    }
    }
    
    /**
     * Walks the running services and compares each class name with className. An empty list or no
     * match returns false.
     */
    public boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
        mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList 
        = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
            	isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    /**
     * A one-shot receiver: after the first broadcast of any kind it unregisters itself and clears
     * myReciver, so onDestroy does not unregister it again.
     */
    class MyBroadReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context cnt, Intent intent) {
			// The service is started only when the received action is BOOT_COMPLETED.
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {   
				Intent newIntent=new Intent(cnt,MsgService.class);   
			    cnt.startService(newIntent);   
			} 
			cnt.unregisterReceiver(this);//不管广播是什么消息，收到后就注销这个广播接收器
			if(myReciver==this){
				myReciver = null;
			}
		}
    }
    
    private void init() {
    	//加载大图
        initHdp();
        //加载Icons
        initIcons();
        
        // The loading image keeps spinning until doTaskComplete clears its animation.
        ImageView spaceshipImage = (ImageView) findViewById(R.id.hdpLoadImg);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
    }

	/**
	 * pos must be a slot index from 0 to hdp_count-1, not a raw pager position.
	 */
	private void setHdp_title(int pos) {
		hdp_title.setText(hdp_titles[pos]);
	}

	private void initHdp() {
		views.clear();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setVisibility(View.GONE);
		LayoutParams sizeParams = new LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		//从缓存中加载大图数据，并显示第一张
		SharedPreferences hdpdata = getSharedPreferences("json", MODE_PRIVATE);
		String Main_hdp = null;
		if(hdpdata.contains("sgallery")){
			Main_hdp = hdpdata.getString("sgallery", null);
		}
		// Each slot starts with a placeholder image view; updateHdp replaces it once an image URL
		// is known.
		for(int i=0;i<hdp_count;i++){
			hdp_imgs[i] = "";
			hdp_titles[i] = "";
			hdp_urls[i] = "";
			ImageView view= new ImageView(this);
			view.setLayoutParams(sizeParams);
			view.setImageResource(R.drawable.ic_launcher1);
			view.setScaleType(ScaleType.CENTER_CROP);
			hdp_views.add(view);
		}
		hdpdot = (TextView) findViewById(R.id.hdpdot);
		hdpdot.setText("1");
		// A page key is its Integer position, and each position shows the view of slot position %
		// hdp_count. The same view object therefore serves every position that maps to that slot.
		PagerAdapter adapter = new PagerAdapter() {
			private int mChildCount = 0;
			@Override  
            public void destroyItem(ViewGroup container, int position, Object object) {  
				// getCount returns Integer.MAX_VALUE, so this check holds and the slot's view is
				// removed from the pager.
				if(getCount()>1){
					int pos = position % hdp_count;
	            	View view = hdp_views.get(pos);
	                ((ViewPager) container).removeView(view); 
				}
            }  

            @Override  
            public Object instantiateItem(ViewGroup container, int position) {  
            	int pos = position % hdp_count;
            	View view = hdp_views.get(pos);
            	container.addView(view);
            	view.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				int n = hdp_urls.length;
        				// The click handler captures the slot index and opens ContentShowActivity
        				// with that slot's link under "url".
        				if(n>0&&pos<n){
        					Intent intent = new Intent(MainActivity.this, ContentShowActivity.class);
    						Bundle bundle = new Bundle();
    						bundle.putString("url", String.valueOf(hdp_urls[pos]));
    						intent.putExtras(bundle);
    						startActivity(intent);
        				}
        			}
        		});
            	return position;
            }  
			
			@Override//判断view和Object的对应关系 
			public boolean isViewFromObject(View view, Object object) {
				// Maps the page key back to its slot and compares object identity with that slot's
				// current view.
				int pos = (Integer) object % hdp_count;
	            return view==hdp_views.get(pos);
			}
			
			@Override
			public int getCount() {
				// The very large count makes the carousel loop with no end in practice.
				return Integer.MAX_VALUE;
			}
			// notifyDataSetChanged sets mChildCount to the page count. The next calls here then
			// return POSITION_NONE and count down, so the pager drops its pages and
			// re-instantiates them. That is how views swapped into hdp_views by updateHdp (which
			// detaches the old ones) become visible.
			@Override
            public int getItemPosition(Object object) {  
                int index;  
                if (mChildCount > 0) {  
                    mChildCount --;  
                    index = POSITION_NONE;  
                } else {  
                    index = super.getItemPosition(object);  
                }  
                return index; 
            }  
			  public void notifyDataSetChanged() {  
		            mChildCount = getCount();  
		            super.notifyDataSetChanged();  
		        }  
			@Override
			public void startUpdate(View container) {
			}
		};

		
		pager.setVisibility(View.VISIBLE);
		pager.setOnPageChangeListener(listener); 
		pager.setAdapter(adapter);
		// Starts on a multiple of hdp_count, so slot 0 is shown first with room to swipe
		// backwards: 32767 - 32767 % 5 = 32767 - 2 = 32765.
		int pos = 32767- 32767%hdp_count;
		pager.setCurrentItem(pos);
		LinearLayout hdploadbox = (LinearLayout) findViewById(R.id.hdploadbox);
		hdploadbox.setVisibility(View.VISIBLE);
		// With a cached reply, the slots are filled from it and the listorder values are joined,
		// for example "3,7,9" for three entries. That string is then sent so the server can
		// compare it with its own. With no cache, "0,0,0,0,0" is sent, one zero per slot.
		if(Main_hdp!=null && Main_hdp.length()>0){
			int currentHdpNum = 0;
			StringBuffer listorders = new StringBuffer();
			try {
				JSONObject jsonObject = new JSONObject(Main_hdp);
				String status = jsonObject.getString("status");
				if(status.equals("1")){
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					currentHdpNum=jsonArray.length();
					for (int i = 0; i < currentHdpNum; i++)
					{
						JSONObject oj = jsonArray.getJSONObject(i);
						hdp_imgs[i] = oj.getString("thumb");
						hdp_titles[i] = oj.getString("title");
						hdp_urls[i] = oj.getString("url");
						//记录listorder
						listorders.append(oj.getString("listorder"));
						if(i+1!=currentHdpNum) listorders.append(",");
						updateHdp(i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pager.getAdapter().notifyDataSetChanged();
			setHdp_title(0);
			//更新缓存
			getHdp_Network(listorders.toString());
		}else{
			//联网更新
			getHdp_Network("0,0,0,0,0");
		}
	}
    /**
     * Builds a remote-loading view that saves into the "sgallery" folder, the same folder
     * doTaskComplete clears before a refresh.
     */
    private void updateHdp(int k) {
    	RemoteImageSaveFileView view = new RemoteImageSaveFileView(this, null); 
    	view.setDefaultPath("sgallery");
        LayoutParams params = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        view.setLayoutParams(params);
        view.setScaleType(ScaleType.CENTER_CROP);
        String imageUrl = hdp_imgs[k];
        // An empty URL leaves the existing view in the slot.
        if(imageUrl!=null&&imageUrl.length()>0){
        	view.setImageUrl(hdp_imgs[k]);
			// The old view is detached from the pager before the new one takes its place. Using
			// remove(k) and then add(k) keeps the list aligned with the slot indices.
			pager.removeView(hdp_views.remove(k));
			hdp_views.add(k, view);
        }
	}
	int metricWidth;
	private void initIcons() {
	    DisplayMetrics metric = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    // The screen width is kept in metricWidth; the grid itself gets the images and texts
	    // arrays through GridAdapter.
	    metricWidth = metric.widthPixels; 
		images = L.images;
		
		texts = L.texts;
		//选择图标
		
		SlidingDrawerGridView gridview = (SlidingDrawerGridView) findViewById(R.id.main_icons);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));//设置grdiview默认点击背景透明
		gridview.setAdapter(new GridAdapter());
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, where repeat count is 0, opens the quit dialog; the event is
		// consumed so the activity does not close directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mainQuit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Dialog q_dialog = null;
	private void mainQuit() {
		// onCreateDialog is called directly, so each press builds a new dialog and shows it here.
		q_dialog = onCreateDialog(1);
		q_dialog.show();
	}

	@Override
    public Dialog onCreateDialog(int dialogId) {
    Dialog dialog=null;
    switch(dialogId){
    case 0:
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("安行提示您：").setMessage("您确定要退出吗？")
	    .setNegativeButton("我再看看", new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
		}}
	    ).setPositiveButton("我要退出", new DialogInterface.OnClickListener(){
		    @Override
		    public void onClick(DialogInterface dialog,int which)
		    {
		    finish();
		    dialog.dismiss();
		    }});
	    builder.show();
	    break;
    case 1:
    	CustomDialog.Builder customBuilder = new CustomDialog.Builder(this); 
    	customBuilder.setTitle("安行提示您：")
    	.setMessage("您确定要退出吗？")
    	.setNegativeButton("我再看看",
    	new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    	}
    	}).setPositiveButton("我要退出",
    	new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    	finish();
    	dialog.dismiss();
    	}
    	});
    	dialog = customBuilder.create();

    	break;
    default:
    break;
    }
    return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//这里是添加一个扩展菜单，加上MenuInflater
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		//再加个监听，判断点击的是哪一项，之后就可以做相应内容的操作
		switch (item.getItemId()) {
		case R.id.actionQuit:
			// Choosing the quit item opens the same confirmation as the back key.
			mainQuit();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Binds each grid cell to images[position] and texts[position], shows a "new" badge for
	 * flagged positions and runs the action of each cell on touch release.
	 */
	class GridAdapter extends BaseAdapter
	{
		private ViewHolder holder;
		/**
		 * Positions whose badge the user has already cleared. They are persisted as a comma-joined
		 * string under "version"/"mainicon".
		 */
		private List<String> hasupdateList = null;
		/**
		 * Shared scratch value rewritten on each getView call; every cell copies it into its own
		 * final hasUpdater.
		 */
		private Boolean hasUpdate = false;
		private List<String> updateList;
		@Override
		public View getView(final int position, View view, ViewGroup parent) {	
			
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(MainActivity.this).inflate(
							R.layout.tag_main_icons, null);
				holder.view = (ImageView) view.findViewById(R.id.itemImage);
				holder.text = (TextView) view.findViewById(R.id.itemText);
				holder.lview = (LinearLayout) view.findViewById(R.id.iconbox);
				holder.msgview = (ImageView) view.findViewById(R.id.msgnum);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.view.setImageResource(images[position]);
			holder.text.setText(texts[position]);
			// A badge shows only when the position is flagged new and has not been cleared.
			// Example: updateList {"2","5"} and hasupdateList {"5"} give a badge on position 2
			// only.
			if(hasupdateList.size()>0&&hasupdateList.contains(String.valueOf(position))){
				holder.msgview.setVisibility(View.GONE);
				hasUpdate = false;
			}else{
				if(updateList.contains(String.valueOf(position))){
					holder.msgview.setBackgroundResource(R.drawable.news);
					holder.msgview.setVisibility(View.VISIBLE);
					hasUpdate = true;
				}else{
					holder.msgview.setVisibility(View.GONE);
					hasUpdate = false;
				}
			}
			final ImageView msgIcon = holder.msgview;
			final Boolean hasUpdater = hasUpdate;
			//出现不可用选项
			if(position==11||position==12){
				ImageView iv = (ImageView) holder.lview.findViewById(R.id.itemImage);
				changeLight(iv, -100);
			}
			//监听点击事件
			holder.lview.setOnTouchListener(new OnTouchListener() {
				
				// Returning true consumes every event, so actions run on ACTION_UP here rather
				// than through a click listener. A release after moving off the cell still
				// triggers its action.
				public boolean onTouch(View v, MotionEvent event) {
					ImageView iv = (ImageView) v.findViewById(R.id.itemImage);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						changeLight(iv, -80);
						break;
					case MotionEvent.ACTION_MOVE:
						changeLight(iv, -80);
						break;
					case MotionEvent.ACTION_UP:
						// The first release on a badged cell hides the badge, adds its position to
						// the list and rewrites the whole string. Example: ["5"] followed by a tap
						// on 2 is stored as "5,2".
						if(hasUpdater){
							msgIcon.setVisibility(View.GONE);
							if(hasupdateList.size()==0||!hasupdateList.contains(String.valueOf(position))){
								hasupdateList.add(String.valueOf(position));
								StringBuilder str = new StringBuilder();
								int len = hasupdateList.size();
								for(int i=0;i<len;i++){
									str.append(hasupdateList.get(i));
									if(i+1!=len) str.append(",");
								}
								Editor vSharedata = getSharedPreferences("version", MODE_PRIVATE).edit();
								vSharedata.putString("mainicon", str.toString());
								vSharedata.commit();
							}
						}
						//出现不可用选项
						if(position!=11&&position!=12){
							changeLight(iv, 0);
						}
						// Dispatch keys on the drawable shown at this position, not on the
						// position itself.
						switch (images[position]) {
						case R.drawable.a_jgrx:
							Telephone tel=new Telephone(MainActivity.this,"0000-000000");
				    		tel.setTitle("安行服务热线");
				    		tel.items();
							break;
						case R.drawable.a_jdcwfcx:
							Intent intent2 = new Intent(MainActivity.this, SrhJdcActivity.class);
							startActivity(intent2);
							break;
						case R.drawable.a_jsrwfcx:
							Intent intent3 = new Intent(MainActivity.this, SrhJszActivity.class);
							startActivity(intent3);
							break;
						case R.drawable.a_jnfk:
							toast("缴纳罚款正在开发中...");
							break;
						case R.drawable.a_spzb:
							toast("视频直播正在开发中...");
							break;
							//权威发布
						case R.drawable.a_qwfb:
							Intent intent7 = new Intent(MainActivity.this, 
									ContentCategoryActivity.class);
							Bundle bundle7 = new Bundle();  
							bundle7.putString("menu", "权威发布");
							intent7.putExtras(bundle7);
							startActivity(intent7);
							break;
						case R.drawable.a_sslk:
							Intent intent8 = new Intent(MainActivity.this, SslkActivity.class);
							startActivity(intent8);
							break;
						case R.drawable.a_zxgx:
							BaseUpdate baseUpdate = new BaseUpdate(MainActivity.this);
						       baseUpdate.checkUpdate();
							break;
						case R.drawable.a_wscgs:
							Intent intent9 = new Intent(MainActivity.this, ContentCategoryActivity.class);;
							Bundle bundle9 = new Bundle();  
							bundle9.putString("menu", "网上车管所");
							intent9.putExtras(bundle9);
							startActivity(intent9);
							break;
							
							//便民服务，出行参考，寻事寻踪等都进入同一个分类页面
						case R.drawable.a_cxck:
							Intent intent4 = new Intent(MainActivity.this, ContentCategoryActivity.class);
							Bundle bundle4 = new Bundle();  
							bundle4.putString("menu", "出行参考");
							intent4.putExtras(bundle4);
							startActivity(intent4);
							break;
						case R.drawable.a_bmfw:
							Intent intent5 = new Intent(MainActivity.this, ContentCategoryActivity.class);
							Bundle bundle5 = new Bundle();  
							bundle5.putString("menu", "便民服务");
							intent5.putExtras(bundle5);
							startActivity(intent5);
							break;
						case R.drawable.a_xsxt:
						case R.drawable.a_jchd:
							Intent intent6 = new Intent(MainActivity.this, ContentCategoryActivity.class);
							Bundle bundle6 = new Bundle();  
							// For these two icons the category name passed on is the grid label at
							// this position.
							bundle6.putString("menu", L.texts[position]);
							intent6.putExtras(bundle6);
							startActivity(intent6);
							break;
						case R.drawable.a_sgcl:
							Intent intent01 = new Intent(MainActivity.this,ContentCategoryActivity.class);
							Bundle bundle01 = new Bundle();  
							bundle01.putString("menu", "事故处理");
							intent01.putExtras(bundle01);
							startActivity(intent01);
							break;
						case R.drawable.a_myztc:
							Intent mySubject = new Intent(MainActivity.this, MyztcActivity.class);
							startActivity(mySubject);
							break;
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						//出现不可用选项
						if(position!=11&&position!=12){
							changeLight(iv, 0);
						}
						break;
					}
					return true;						
				}
			});
			return view;
		}
		
		class ViewHolder {
			ImageView view;
			TextView text;
			LinearLayout lview;
			ImageView msgview;
		}

		@Override
		public int getCount() {
			// The grid has one cell per image; texts is indexed by the same position, so it must
			// be at least as long.
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Loads the cleared positions first. updateList is then made by splitting mainIconNew on
		 * commas, and getView only calls contains on it.
		 */
		public GridAdapter() {
	        SharedPreferences sharedata1 = MainActivity.this.getSharedPreferences("version", MODE_PRIVATE);
			hasupdateList = new ArrayList<String>();
			if(sharedata1.contains("mainicon")){
				String mainicon = sharedata1.getString("mainicon", null);
				if(mainicon!=null&&mainicon.length()>0){
					String[] ss = mainicon.split(",");
					for(String t : ss){
						hasupdateList.add(t);
					}
				}
			}
			//更新的图标
			updateList = Arrays.asList(L.base.mainIconNew.split(","));
		}
	}
}
