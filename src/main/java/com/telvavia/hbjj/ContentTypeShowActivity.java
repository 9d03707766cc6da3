/*
 * Shows one of four content screens, picked in onCreate by the "atype" launch extra. Each screen
 * sets its layout and starts a server request through BaseUi's doTaskAsync or doPostTaskAsync,
 * passing one of the task-id constants below. doTaskComplete gets the JSON reply under that same
 * id, fills the screen's views and wires the buttons. Those buttons can send further requests:
 * prize redemption, or sign-up through a phone-number popup. The launch bundle, the lazily built
 * popup and the login parameters from memberModel are shared by these methods, and the back key
 * goes to MainActivity when noticeFlag is "1".
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.extend.ShareTo;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;

import org.json.JSONObject;

public class ContentTypeShowActivity extends BaseUi {
	
	/**
	 * Assigned only in reload(), from whichever layout is current when reload runs.
	 */
	WebView webView;
	/**
	 * Launch extras, read for "atype", "menu" and "id" by most methods; the sign-up button in
	 * activity_qunzhongbaoming replaces it with a new Bundle holding only "menu" and "atype".
	 */
	Bundle bundle;
	/**
	 * Created on the first KuaiLeChuFaWindow call and reused after that; a successful
	 * PRODUCT_BAOMING reply dismisses it.
	 */
	PopupWindow popupWindow; 
	/**
	 * Shown only when handler1 receives message 0.
	 */
	ProgressDialog mDialog;
	/**
	 * Chooses the screen in onCreate; reload only acts when it is "yaoyao_jiangpin".
	 */
	String atype;
	/**
	 * Inflated together with popupWindow; the confirm button reads the phone field from it.
	 */
	View popupView;
	/**
	 * Starts empty, so onKeyDown takes the plain finish path when the launch intent has no
	 * "noticeFlag" extra.
	 */
	String noticeFlag="";
	
	/**
	 * Built at field initialisation with this activity; getLoginParams(null) returns null when
	 * logged out, and every caller returns early in that case.
	 */
	MemberModel memberModel = new MemberModel(this);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
		// The launching intent must carry extras that include "atype"; the containsKey and equals
		// calls below assume both are present.
		bundle = intent.getExtras();
		
		 if (bundle.containsKey("noticeFlag")) {
	        	noticeFlag = bundle.getString("noticeFlag");
	     }

		
		// An atype that matches none of the four values sets no content view, so the activity
		// shows no layout.
		atype = bundle.getString("atype");
		if(atype.equals("yaoyao_jiangpin")){
			activity_yaoyao_jiangpin();
		}else if(atype.equals("yaoyao_zhongjiang")){
			activity_yaoyao_zhongjiang();
		}else if(atype.equals("qunzhongbaoming")){
			activity_qunzhongbaoming();
		}else if(atype.equals("kuailechufa")){
			activity_kuailechufa();
		}
       
	}

	@Override
	public void onResume() {
		
		// Only some layouts contain R.id.scrollView, so the lookup is checked first; each resume
		// scrolls that view back to the top.
		if(findViewById(R.id.scrollView) != null){
		 	ScrollView s_V1 = (ScrollView)findViewById(R.id.scrollView);
			s_V1.smoothScrollTo(0, 0);
		}
		
		
		super.onResume();
		
	}
	
	/**
	 * Retry path for the prize screen. It loads the show URL into the layout's WebView with
	 * JavaScript on, shows a progress dialog while the page loads, and posts LOADERROR if loading
	 * fails. Handling LOADERROR installs the error layout, whose tap calls reload again, so
	 * failures can repeat as a tap-to-retry loop.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void reload() {
		
		if(atype.equals("yaoyao_jiangpin")){
			String id = bundle.getString("id");
			webView = (WebView) findViewById(R.id.webView);
			// For id "7" this gives yaoyao_jiangpin_show + "?id=7"; unlike
			// activity_yaoyao_jiangpin, no typeid is added.
			String httpUrl = L.url.yaoyao_jiangpin_show + "?id=" + id;
		 	WebSettings webSettings = webView.getSettings();  
		 	webSettings.setJavaScriptEnabled(true);
		 	
		 	webView.setWebViewClient(new WebViewClient(){
				// Loading the URL here and returning true keeps every followed link inside this
				// WebView instead of handing it to another app.
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        view.loadUrl(url);
			        return true;
			    }
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// loaddialog pairs with the p_dialog.dismiss calls in onPageFinished and
					// onReceivedError, so the dialog closes whether loading succeeds or fails.
					loaddialog();
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					p_dialog.dismiss();
				}
				@Override
			    public void onReceivedError(WebView view, int errorCode,
			            String description, String failingUrl) {
					
					p_dialog.dismiss();
					
		            // Stops the failed load and clears the WebView's content before the layout is
		            // swapped out through handler1.
		            view.stopLoading();
		            view.clearView();
		            
		            Message msg = handler1.obtainMessage();
		            msg.what = LOADERROR;
		            handler1.sendMessage(msg); 
		        }
			});
		 	
		 	// BaseUi's network check runs before loadUrl on every reload.
		 	checkNetwork();
		 	webView.loadUrl(httpUrl);

		}
		
		
	}
    
	
	/**
	 * Message code for handler1; the other code it handles is 0.
	 */
	public final static int LOADERROR = 1;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	protected Handler handler1 = new Handler() {
	@Override
	public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mDialog.show();
				break;
				case LOADERROR:
					// This replaces the whole content view, so views from the earlier layout (box,
					// btmbtn and the rest) are no longer found by findViewById.
					setContentView(R.layout.activity_content_error);
					LinearLayout page = (LinearLayout) findViewById(R.id.page);
					page.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							reload();
						}
					});
				break;
			}
		}
	};
	
	
	/**
	 * Used both by the first prize load and by the "next" load in
	 * activity_yaoyao_jiangpin_listenbtmbtn, so both replies are drawn by the same doTaskComplete
	 * branch.
	 */
	public final static int YAOYAO_JIANGPIN = 2;
	/**
	 * Prize-detail screen: sets the layout, uses the optional "menu" extra as title, requests the
	 * item with typeid 189, and binds the share link.
	 */
	public void activity_yaoyao_jiangpin(){
		setContentView(R.layout.activity_content_yaoyao_jiangpin);	
		
		if (bundle.containsKey("menu")) {
            setTopTitle(bundle.getString("menu"));
		}
 	
		String id = bundle.getString("id");
		// For id "15" the request is yaoyao_jiangpin_show + "?id=15&typeid=189"; the reply is
		// handled in doTaskComplete under YAOYAO_JIANGPIN.
		doTaskAsync(YAOYAO_JIANGPIN,L.url.yaoyao_jiangpin_show + "?id=" + id + "&typeid=189");
		
		TextView object_share;		
		object_share = (TextView) findViewById(R.id.share);
		object_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String content = "您好，我正在使用安行助手的摇一摇功能为大家分享这条信息，欢迎大家下载客户端和我一起参与，下载地址为：http://app.example/8n";
				// The share text is fixed and does not depend on the item shown.
				ShareTo shareto = new ShareTo(ContentTypeShowActivity.this);     
				shareto.simpleShare(content);
			}
	    });   
		
	}
	
	public final static int YAOYAO_ZHONGJIANG = 5;
	/**
	 * Won-prize screen. Same layout flow as the prize screen, but it needs a login, because the
	 * request is a POST carrying the login parameters plus id and typeid.
	 */
	public void activity_yaoyao_zhongjiang(){
		setContentView(R.layout.activity_content_yaoyao_zhongjiang);	
		
		if (bundle.containsKey("menu")) {
            setTopTitle(bundle.getString("menu"));
		}
 	
		String id = bundle.getString("id");
		HashMap<String, String> urlParams = memberModel.getLoginParams(null);
		// Logged out: getLoginParams has shown the login dialog.
		if(urlParams == null)
			return;
		urlParams.put("id", id);
		urlParams.put("typeid", "189");
		// Posts to the same show URL as the prize screen, but under YAOYAO_ZHONGJIANG, so the
		// reply fills the redemption fields.
		doPostTaskAsync(YAOYAO_ZHONGJIANG,L.url.yaoyao_jiangpin_show,urlParams);

		TextView object_share;		
		object_share = (TextView) findViewById(R.id.share);
		object_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String content = "您好，我正在使用安行助手的摇一摇功能为大家分享这条信息，欢迎大家下载客户端和我一起参与，下载地址为：http://app.example/8n";
				ShareTo shareto = new ShareTo(ContentTypeShowActivity.this);     
				shareto.simpleShare(content);
			}
	    });   
		
	}
	
	
	/**
	 * Binds the bottom button to fetch the item after the given id through the getnext URL. It
	 * reuses YAOYAO_JIANGPIN, so the reply overwrites the current prize fields in place.
	 */
	public void activity_yaoyao_jiangpin_listenbtmbtn(final String id){
		Button btmbtn;		
		btmbtn = (Button) findViewById(R.id.btmbtn);
		btmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doTaskAsync(YAOYAO_JIANGPIN,L.url.yaoyao_jiangpin_show_getnext + "?id=" + id + "&typeid=189");
			}
	    });   
		
	}
	 
	public final static int QUNZHONGBAOMING = 10;
	/**
	 * Group sign-up screen: its content always comes from product id 2. The sign-up button opens
	 * ContentFormActivity with a title and atype "qunzhongbaoming".
	 */
	public void activity_qunzhongbaoming(){
		setContentView(R.layout.activity_content_qunzhongbaoming);	
		
		if (bundle.containsKey("menu")) {
            setTopTitle(bundle.getString("menu"));
		}
		
		Button zxbm;
		zxbm = (Button) findViewById(R.id.zxbm);
		zxbm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent = new Intent(ContentTypeShowActivity.this, ContentFormActivity.class);
				
				// Overwrites the activity's bundle field, so code that later reads "id" from
				// bundle gets this new bundle, which has no "id".
				bundle = new Bundle();
				bundle.putString("menu", "条款与条件");
				bundle.putString("atype", "qunzhongbaoming");

				intent.putExtras(bundle);
				startActivity(intent);
			}
	    });  
		
		// Uses a fixed id of 2 and typeid 189; the reply is handled under QUNZHONGBAOMING.
		doTaskAsync(QUNZHONGBAOMING, L.url.product_showall + "?id=2&typeid=189" );
	}
	
	public final static int PRODUCT = 6;
	/**
	 * Product screen: same shape as the prize screen but uses product_showall with typeid 188, and
	 * the reply is handled under PRODUCT.
	 */
	public void activity_kuailechufa(){
		setContentView(R.layout.activity_content_kuailechufa);	
		
		if (bundle.containsKey("menu")) {
            setTopTitle(bundle.getString("menu"));
		}
		
		String id = bundle.getString("id");
		doTaskAsync(PRODUCT, L.url.product_showall + "?id=" + id + "&typeid=188" );
	}
	
	
	/**
	 * Builds the popup on the first call only, filling the phone field from the "phone" entry of
	 * the private "data" preferences. Every call then resets the popup's settings, shows it
	 * centred and binds its buttons again. Later calls keep whatever is already typed in the field
	 * rather than refilling it.
	 */
	public void KuaiLeChuFaWindow(View v){

		if(null == popupWindow){  
            LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            popupView= mInflater.inflate(R.layout.tag_content_kuailechufa_baoming, null);  
            
            TextView note;
    		note = (TextView)popupView.findViewById(R.id.note);
    		note.setText("请验证手机号");
    		
    		SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
    		String phone = sharedPreferences.getString("phone",null);
    		EditText edit_phone;
    		edit_phone = (EditText) popupView.findViewById(R.id.edit_phone);
            edit_phone.setText(phone);
            
            // The final true makes the popup focusable, which the phone EditText needs to take
            // keyboard input.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.popwin_anim_style); //设置动画
                                                     
        }
		
		popupWindow.setContentView(popupView);
		popupWindow.setFocusable(true);// 这个很重要,否则不能获取焦点,进而不能点击里面的元素
	    popupWindow.setOutsideTouchable(false);//点击外面区域不被隐藏
	    popupWindow.setTouchable(true);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		// popupView is only used here to get a window token for placement; Gravity.CENTER with
		// zero offsets centres the popup on screen.
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);//设置layout在PopupWindow中显示的位置
		

		Button btn_no;
		Button btn_yes;
		btn_no = (Button) popupView.findViewById(R.id.no);
		btn_yes = (Button) popupView.findViewById(R.id.yes);
		// Cancel only closes the popup; the typed phone stays in the field for the next opening.
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	   			if(popupWindow != null)
	            popupWindow.dismiss();
			}
	    });
		// Confirm reads the typed phone, rejects it with a toast when Regular.checkPhone fails,
		// and requires a login. It then posts productid (from the launch "id") and phone under
		// PRODUCT_BAOMING. The popup stays open until a successful reply dismisses it.
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String phone = "";
				if(popupView.findViewById(R.id.edit_phone) != null){
					EditText edit_phone;
		    		edit_phone = (EditText) popupView.findViewById(R.id.edit_phone);
		    		phone = edit_phone.getText().toString();
				}
				if(!Regular.checkPhone(phone)){
					toast("手机号格式输入错误");
				}else{
					HashMap<String, String> urlParams = memberModel.getLoginParams(null);
					// Logged out: getLoginParams has shown the login dialog.
					if(urlParams == null)
						return;
					urlParams.put("productid", bundle.getString("id"));
					urlParams.put("phone", phone);
					doPostTaskAsync(PRODUCT_BAOMING,L.url.product_baoming,urlParams);
				}
			}
	    });

		
	}
	
	/**
	 * The tel string may hold several numbers separated by commas; only the first is offered. For
	 * example "123,456" asks to dial "123", and an empty string gives an empty number.
	 */
	public void telephone(final String tel){
		String[] telarr = tel.split(",");
		final String haoma  =  telarr[0];
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);   
		alertBuilder.setTitle("安行助手提示您：").setMessage("您确定要拨打电话："+ haoma +"吗？").setCancelable(false)
		        .setNegativeButton("拨打",new DialogInterface.OnClickListener() {   
		            public void onClick(DialogInterface dialog, int id) {   
		            	Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + haoma));
		            	startActivity(phoneIntent);
		            }   
		        }).setPositiveButton("放弃",new DialogInterface.OnClickListener() {   
		            public void onClick(DialogInterface dialog, int id) {  
		            	dialog.dismiss(); 
		            }   
		        });   
		Dialog dialog = alertBuilder.create();   
		dialog.show();
	}
	
	/**
	 * Task ids passed to doTaskAsync or doPostTaskAsync and matched in the switch of
	 * doTaskComplete; each of the six is distinct.
	 */
	public final static int PRODUCT_BAOMING = 4;
	public final static int YAOYAO_JIANGPIN_DUIJIANG = 3;

	@Override
	@SuppressLint({ "CutPasteId", "InlinedApi", "NewApi" })
	public void doTaskComplete(int taskid, String result){
		super.doTaskComplete(taskid, result);
		
		try {
			
			JSONObject jsonObject;

			jsonObject = new JSONObject(result);
			
			String status = jsonObject.getString("status");
			
			switch (taskid) {
				case YAOYAO_JIANGPIN:
					if(status.equals("1") ){
						
						   String json_name = jsonObject.getString("name");
						   String json_jiangpin = jsonObject.getString("jiangpin");
						   String json_thumb = jsonObject.getString("thumb");
						   String json_residue = jsonObject.getString("residue");
						   String json_unit = jsonObject.getString("unit");
						   String json_address = jsonObject.getString("address");
						   String json_desc = jsonObject.getString("desc");
						   String json_tel = jsonObject.getString("tel");
						   String json_content = jsonObject.getString("content");
						   
						   int lingqu = 0;
						   // Defaults to 0 when "lingqu" is absent; 1 means the prize was already
						   // taken, and then the shake button gets no listener.
						   if(jsonObject.has("lingqu")){
							   lingqu  = jsonObject.getInt("lingqu");
						   }
						   
						   // "city" is optional; it is copied into a final local so the button
						   // listener can send it back to the caller.
						   String json_city = null;
						   if(jsonObject.has("city")){
							   json_city  = jsonObject.getString("city");
						   }
						   final String thisCity = json_city;
						   
						   LinearLayout object_box;		
						   object_box = (LinearLayout) findViewById(R.id.box);
						   object_box.setVisibility(View.VISIBLE);
						   
						   RemoteImageView thumb;
						   thumb = (RemoteImageView) findViewById(R.id.thumb);
			               thumb.setImageUrl(json_thumb);

			               TextView object_jiangpin;
			               object_jiangpin = (TextView) findViewById(R.id.jiangpin);
			               object_jiangpin.setText(json_jiangpin);
			               TextPaint paint_jiangpin = object_jiangpin.getPaint();
			               paint_jiangpin.setFakeBoldText(true);
			               
			               TextView object_residue;
			               object_residue = (TextView) findViewById(R.id.residue);
			               object_residue.setText("剩余"+json_residue + json_unit);
			               
			               TextView object_name;
			               object_name = (TextView) findViewById(R.id.name);
			               object_name.setText("奖品内容："+json_name);
			               TextView object_address;
			               object_address = (TextView) findViewById(R.id.address);
			               object_address.setText("领奖地址："+json_address);
			               TextView object_tel;
			               object_tel = (TextView) findViewById(R.id.tel);
			               object_tel.setText("咨询电话：" + json_tel);
			               
			               TextView object_desc;
			               object_desc = (TextView) findViewById(R.id.desc);
			               object_desc.setText(json_desc);
			               
			               WebView object_content;
			               object_content = (WebView) findViewById(R.id.content);
							  
			               WebSettings webSettings = object_content.getSettings();  
			               webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);  
			               // A null base URL with inline HTML means relative links in the content
			               // have no base to resolve against; SINGLE_COLUMN fits the content to
			               // the screen width.
			               object_content.loadDataWithBaseURL(null, json_content, "text/html", "utf-8", null);
			               
			               
			               Button object_btmbtn;		
			               object_btmbtn = (Button) findViewById(R.id.btmbtn);
						   // For any lingqu other than 1, the button returns result code 2 with
						   // sensorControl "1" and the city to the calling activity, then closes
						   // this screen.
						   if(lingqu != 1){
							   object_btmbtn.setText("动手摇一摇");
				               object_btmbtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
					               	Intent mIntent = new Intent();
					               	mIntent.putExtra("sensorControl", "1");
					               	mIntent.putExtra("cityid", thisCity);
					               	setResult(2, mIntent);
									ContentTypeShowActivity.this.finish();
								}
								});
						   }
						   
						   final String haoma = json_tel;
						   // The tap dials the raw tel value; telephone() keeps only the part
						   // before the first comma.
						   object_tel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									telephone(haoma);
								}
						   });
						   
				}
   				break;
				case YAOYAO_ZHONGJIANG:
					if(status.equals("1") ){
						
						   String json_name = jsonObject.getString("name");
						   String json_thumb = jsonObject.getString("thumb");
						   String json_residue = jsonObject.getString("residue");
						   String json_unit = jsonObject.getString("unit");
						   String json_address = jsonObject.getString("address");
						   String json_desc = jsonObject.getString("desc");
						   String json_tel = jsonObject.getString("tel");
						   String json_content = jsonObject.getString("content");
						   int lingqu = 0;
						   if(jsonObject.has("lingqu")){
							   lingqu  = jsonObject.getInt("lingqu");
						   }
						   // Unlike the optional lingqu and city, these keys are required; a
						   // missing one throws and stops the branch.
						   String json_lingjiang_sj = jsonObject.getString("lingjiang_sj");
						   String json_lingjiang_yxq = jsonObject.getString("lingjiang_yxq");

						   String json_jiaotong = jsonObject.getString("jiaotong");
						   String json_zijia = jsonObject.getString("zijia");
						   
						   LinearLayout object_box;		
						   object_box = (LinearLayout) findViewById(R.id.box);
						   object_box.setVisibility(View.VISIBLE);
						   
						   RemoteImageView thumb;
						   thumb = (RemoteImageView) findViewById(R.id.thumb);
			               thumb.setImageUrl(json_thumb);
			               
			               TextView object_name;
			               object_name = (TextView) findViewById(R.id.name);
			               object_name.setText("奖品内容："+json_name);
			               TextView object_address;
			               object_address = (TextView) findViewById(R.id.address);
			               object_address.setText("领奖地址："+json_address);
			               TextView object_tel;
			               object_tel = (TextView) findViewById(R.id.tel);
			               object_tel.setText("咨询电话：" + json_tel);
			               
			               TextView object_lingjiang_sj;
			               object_lingjiang_sj = (TextView) findViewById(R.id.lingjiang_sj);
			               object_lingjiang_sj.setText("领奖时间："+json_lingjiang_sj);
			               
			               TextView object_lingjiang_yxq;
			               object_lingjiang_yxq = (TextView) findViewById(R.id.lingjiang_yxq);
			               object_lingjiang_yxq.setText("领奖有效期：请您在"+json_lingjiang_yxq+"天之内领取奖品");
			               
			               TextView object_jiaotong;
			               object_jiaotong = (TextView) findViewById(R.id.jiaotong);
			               object_jiaotong.setText("交通："+json_jiaotong);
			               
			               TextView object_zijia;
			               object_zijia = (TextView) findViewById(R.id.zijia);
			               object_zijia.setText("自驾："+json_zijia);
					  
			               Button object_btmbtn;		
			               object_btmbtn = (Button) findViewById(R.id.btmbtn);
						   // Three states: 1 and 2 gray the button and label it redeemed or
						   // expired, 0 offers a confirmation. Any other value leaves the button
						   // as the layout defines it.
						   if(lingqu == 1){
							object_btmbtn.setBackgroundResource(R.drawable.button_gray);
							object_btmbtn.setText("已兑奖");
						   }else if(lingqu == 2){
							object_btmbtn.setBackgroundResource(R.drawable.button_gray);
							object_btmbtn.setText("已过期");
						   }else if(lingqu == 0){
							object_btmbtn.setText("确认已兑奖");
							object_btmbtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									// The dialog warns that non-merchant staff must not confirm;
									// its negative button sends the redemption, and the positive
									// one cancels.
									AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ContentTypeShowActivity.this);   
									alertBuilder.setTitle("安行助手提示您：").setMessage("非商家人员点击确定后将作废").setCancelable(false)
									        .setNegativeButton("确认兑奖",new DialogInterface.OnClickListener() {   
									            public void onClick(DialogInterface dialog, int which) {   
									            	// Reads "id" from bundle when the button is tapped,
									            	// not when the screen loaded, then posts it with the
									            	// login parameters under YAOYAO_JIANGPIN_DUIJIANG.
									            	String id = bundle.getString("id");
													HashMap<String, String> urlParams = memberModel.getLoginParams(null);
													// Logged out: getLoginParams has shown the login dialog.
													if(urlParams == null)
														return;
													urlParams.put("id", id);
													doPostTaskAsync(YAOYAO_JIANGPIN_DUIJIANG,L.url.yaoyao_jiangpin_show_duijiang,urlParams);
									            }   
									        }).setPositiveButton("取消",new DialogInterface.OnClickListener() {   
									            public void onClick(DialogInterface dialog, int which) {  
									            	dialog.dismiss(); 
									            }   
									        });   
									Dialog dialog = alertBuilder.create();   
									dialog.show();
								}
						    }); 
						   }

						   final String haoma = json_tel;
						   object_tel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									telephone(haoma);
								}
						   });
						   
				}
   				break;
				case YAOYAO_JIANGPIN_DUIJIANG:
					// On success the button turns gray and shows redeemed; on failure the server's
					// "msg" is shown only when present.
					if(status.equals("1") ){
						Button btmbtn = (Button) findViewById(R.id.btmbtn);
						btmbtn.setBackgroundResource(R.drawable.button_gray);
						btmbtn.setText("已兑奖");
						toast("您已成功兑奖");
					}else{
						if(jsonObject.has("msg")){
							toast(jsonObject.getString("msg"));
						}
					}
				   break;
				case PRODUCT_BAOMING:
					if(status.equals("1") ){
						// The PRODUCT_BAOMING request is only sent from the popup's confirm
						// button, so popupWindow has been created by the time this runs.
						popupWindow.dismiss();
						if(jsonObject.has("msg")){
							toast(jsonObject.getString("msg"));
						}
						Button btmbtn = (Button) findViewById(R.id.btmbtn);
						btmbtn.setBackgroundResource(R.drawable.button_gray);
						// Both calls block further sign-ups for this product while the screen
						// stays open.
						btmbtn.setClickable(false);
						btmbtn.setEnabled(false);
						btmbtn.setText("已报名");
					}else{
						if(jsonObject.has("msg")){
							toast(jsonObject.getString("msg"));
						}
					}
				break;
				case QUNZHONGBAOMING:
					if(status.equals("1") ){
					   String json_product = jsonObject.getString("product");
					   
					   TextView object_name_product;		
					   object_name_product = (TextView) findViewById(R.id.name_product);
					   object_name_product.setText(json_product);
					   object_name_product.getPaint().setFakeBoldText(true);
					   
					   RemoteImageView webimg;
					   webimg = (RemoteImageView) findViewById(R.id.webimg);
					   String json_thumb = jsonObject.getString("thumb");
			           webimg.setImageUrl(json_thumb);
			           
			           TextView desc;
			           // This view is R.id.tel despite the local name; it shows the phone with a
			           // prefix, and the separate dhzx button is what dials.
			           desc = (TextView) findViewById(R.id.tel);
			           String json_tel = jsonObject.getString("tel");
			           desc.setText("电话：" + json_tel);
			           
			           TextView content;
			           content = (TextView) findViewById(R.id.content);
			           String json_content = jsonObject.getString("content");
			           // Here the HTML content goes into a TextView through Html.fromHtml, while
			           // the other branches load it into a WebView.
			           content.setText(Html.fromHtml(json_content));
			           
			           Button dhzx;
			           dhzx = (Button) findViewById(R.id.dhzx);
			           final String haoma = json_tel;
			           dhzx.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								telephone(haoma);
							}
					   });
			           
				}else if(status.equals("0")){
					
				}
   				break;
					case PRODUCT:
					if(status.equals("1") ){
						
						   String json_name = jsonObject.getString("name");
						   // The product title comes from the "product" key but goes into the same
						   // jiangpin view the prize screen uses.
						   String json_jiangpin = jsonObject.getString("product");
						   String json_thumb = jsonObject.getString("thumb");
						   String json_residue = jsonObject.getString("residue");
						   String json_unit = jsonObject.getString("unit");
						   String json_address = jsonObject.getString("address");
						   String json_desc = jsonObject.getString("desc");
						   String json_tel = jsonObject.getString("tel");
						   String json_content = jsonObject.getString("content");
						   String json_shoujia = jsonObject.getString("shoujia");
						   int lingqu = 0;
						   if(jsonObject.has("lingqu")){
							   lingqu  = jsonObject.getInt("lingqu");
						   }
						   
						   LinearLayout object_box;		
						   object_box = (LinearLayout) findViewById(R.id.box);
						   object_box.setVisibility(View.VISIBLE);
						   
						   RemoteImageView thumb;
						   thumb = (RemoteImageView) findViewById(R.id.thumb);
			               thumb.setImageUrl(json_thumb);

			               TextView object_jiangpin;
			               object_jiangpin = (TextView) findViewById(R.id.jiangpin);
			               object_jiangpin.setText(json_jiangpin);
			               TextPaint paint_jiangpin = object_jiangpin.getPaint();
			               paint_jiangpin.setFakeBoldText(true);
			               
			               TextView object_name;
			               object_name = (TextView) findViewById(R.id.name);
			               object_name.setText("奖品内容："+json_name);
			               
			               TextView object_shoujia;
			               object_shoujia = (TextView) findViewById(R.id.shoujia);
			               object_shoujia.setText("团购售价："+json_shoujia);
			               
			               TextView object_tel;
			               object_tel = (TextView) findViewById(R.id.tel);
			               object_tel.setText("咨询电话：" + json_tel);
			               
			               TextView object_desc;
			               object_desc = (TextView) findViewById(R.id.desc);
			               object_desc.setText(json_desc);
			               
			               WebView object_content;
			               object_content = (WebView) findViewById(R.id.content);
							  
			               WebSettings webSettings = object_content.getSettings();  
			               webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);  
			               object_content.loadDataWithBaseURL(null, json_content, "text/html", "utf-8", null);
			               
			               Button object_btmbtn;		
			               object_btmbtn = (Button) findViewById(R.id.btmbtn);
						   // When lingqu is not 1, the button opens the phone-number popup, and
						   // the phone line becomes tappable only in this case, so an
						   // already-signed-up product shows a phone that cannot be dialled from
						   // here.
						   if(lingqu != 1){
							   object_btmbtn.setText("马上报名");
				               object_btmbtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									KuaiLeChuFaWindow(arg0);
								}
								});
				               
					           final String haoma = json_tel;
					           object_tel.setOnClickListener(new View.OnClickListener() {
									public void onClick(View arg0) {
										telephone(haoma);
									}
							   });
				               
					           }
						   
						   
				}
					break;
			}  
            
		    } catch (Exception e) {
		    	e.printStackTrace();
			  }
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back-key event, not on auto-repeats of a held key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			// With noticeFlag "1", MainActivity is started before this activity finishes, so the
			// user lands there instead of on whatever screen was below.
			if(noticeFlag.equals("1")){
    			Intent intent = new Intent(ContentTypeShowActivity.this, MainActivity.class);
    			startActivity(intent);
    			finish();
    		}else{
    			finish();
    		}
			
		}
		// The event is still passed to the superclass after finish has been requested.
		return super.onKeyDown(keyCode, event);
	} 
	
}
