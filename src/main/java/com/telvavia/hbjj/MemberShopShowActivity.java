/*
 * Shows one shop item page in a WebView and lets a logged-in member redeem it. onCreate builds the
 * page address from the launch extras, then posts the login parameters from memberModel to it. It
 * also wires the redeem button: after confirmation it sends an async post tagged DUIHUAN, and
 * doTaskComplete reads the JSON reply to restyle the button. A page load error goes through the
 * handler, which swaps in an error layout; tapping it calls reloadPage to rebuild the WebView.
 * Pages call back through a bridge registered as "interface" to dial a number, open a map, hide
 * the redeem button or enable sharing.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.ShareTo;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class MemberShopShowActivity extends BaseUi{
	WebView webView;
	String noticeFlag = "";
	/**
	 * Address posted to by both showWebView and reloadPage; an empty value means no page is loaded
	 * at all.
	 */
	String httpUrl = "";
	
	ProgressDialog mDialog;
	
	// 定义模块常量
	public static final int DUIHUAN = 1;
	
	// 定义控件
	Button btnDuiHuan;
	
	/**
	 * Set only when the extras contain "catid"; on the url path both stay null, and the redeem
	 * request then puts null values into its parameters.
	 */
	String catid = null;
	String id = null;
	
	// 初始化memberModel
	MemberModel memberModel = new MemberModel(this);
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shop_show);
		
		// The launching intent must carry extras, since containsKey is called on the bundle
		// without a null check.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle.containsKey("menu")){
			String title = bundle.getString("menu");
			setTopTitle(title);
		}else{
			setTopTitle("河北交警");
		}

		// "catid" takes priority over "url"; for example, catid "3" and id "7" give
		// L.url.member_shopshow followed by "?catid=3&id=7".
		if(bundle.containsKey("catid")){
            id = bundle.getString("id");
            catid = bundle.getString("catid");
            httpUrl = L.url.member_shopshow + "?catid="+catid+"&id="+id;
        }else if(bundle.containsKey("url")){
        	httpUrl = bundle.getString("url");
        }else{
        	httpUrl = "";
        }

	
        // getString can yield null when the "url" key maps to nothing, so both null and empty skip
        // loading.
        if(httpUrl!=null && httpUrl.length()>0){
        	showWebView();
        }
        
        // 兑换按钮点击
        btnDuiHuan = (Button) findViewById(R.id.duihuan);
        btnDuiHuan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
				
				AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(MemberShopShowActivity.this);
				alertBuilder.setTitle("河北交警提示您：")
				.setMessage("非商家人员点击确定后将作废")
				.setCancelable(false)
				.setNegativeButton("确认兑换", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> urlParams = memberModel.getLoginParams(null);
						// With no login parameters the dialog just closes and no request is sent.
						if (urlParams == null) {
							return;
						}
						urlParams.put("catid", catid);
						urlParams.put("id", id);
						
						// The reply comes back in doTaskComplete with taskid DUIHUAN.
						doPostTaskAsync(DUIHUAN, L.url.member_shopduihuan, urlParams);
						
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				
				AlertDialog alert = alertBuilder.create();
				
				alert.show();
			}
        });
	}
	
	
    /**
     * Created during construction on the main thread, so its messages run there and may change
     * views; WebViewClient error callbacks post to it instead of swapping layouts themselves.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg){
    		
    		
    		switch(msg.what){
    			case 0: //成功
    				mDialog.show();
    				break;
    			case 1: //失败
    				// Replaces the whole screen, so the WebView and redeem button are no longer
    				// shown until reloadPage sets a new layout.
    				setContentView(R.layout.activity_content_error);  
    				LinearLayout page = (LinearLayout) findViewById(R.id.page);
    				page.setOnClickListener(new View.OnClickListener() {  
    					@Override
    					public void onClick(View v) {
    						reloadPage();
    	                }                 
    				});  
    				break;
    			case 2:
    				mDialog.dismiss();
    				break;
    			default:
    				break;
    		}
    		
    		
    	}
    };
    
	@Override
	@SuppressWarnings("deprecation")
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		
		try{
			// A reply that is not JSON, or lacks "status", falls into the catch and shows the
			// generic failure toast.
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch(taskid){
	    		case DUIHUAN:
	    			Button duihuan = (Button) findViewById(R.id.duihuan);
	    			// "1" marks the item as redeemed and disables the button; "0" shows the
	    			// server's msg both as a toast and as the button label and also disables it;
	    			// "-1" only toasts, leaving the button usable; any other status changes
	    			// nothing.
	    			if(status.equals("1")){
			    		toast("兑换成功");
			    		duihuan.setBackgroundResource(R.drawable.button_gray);
		    			duihuan.setText("已兑换");
		    			duihuan.setEnabled(false);
	    			}else if(status.equals("0")){
		    			
			    		toast(jsonObject.getString("msg"));
			    		duihuan.setBackgroundResource(R.drawable.button_gray);
			    		duihuan.setText(jsonObject.getString("msg"));
		    			duihuan.setEnabled(false);		
	    			}else if(status.equals("-1")){
		    			
			    		toast("登录错误");
	    			}
	    			break;
			}
				
		}catch(Exception e){
			e.printStackTrace();
			toast("兑换失败，请稍后再试");
		}
	
	
	}
	@SuppressLint("SetJavaScriptEnabled") 
	private void showWebView(){
		
        webView = (WebView) findViewById(R.id.mShopView);
        
        initWebView();
        
        webView.setWebViewClient(new WebViewClient(){  
           @Override  
           public boolean shouldOverrideUrlLoading(WebView view, String url){
        	   // Only the app's own server gets the page's bridge: other sites open in the browser.
        	   if (Uri.parse(L.domain).getHost().equals(Uri.parse(url).getHost())) {
        		   view.loadUrl(url);
        	   } else {
        		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	   }
        	   return true;
           }
           
           
           @Override  
           public void onPageStarted(WebView view, String url, Bitmap favicon){  
               super.onPageStarted(view, url, favicon);  
               // Pairs with the dismiss in onPageFinished and onReceivedError, so each page start
               // opens the progress dialog and each finish or error closes it.
               loaddialog();  
           }  
              
           @Override  
           public void onPageFinished(WebView view, String url){  
               super.onPageFinished(view, url);
               p_dialog.dismiss();
           }
              
           @Override  
           public void onReceivedError(WebView view, int errorCode, String description,  
                   String failingUrl){
           	p_dialog.dismiss(); 
           	view.stopLoading();	// 停止加载  
            view.clearView();	// 清除当前显示的错误页面  
            
            // Message 1 makes the handler show the error layout.
            Message msg = handler.obtainMessage();  
    		msg.what = 1;
            handler.sendMessage(msg);
           }
        });
        
        checkNetwork();

        // The login parameters are sent as the POST body, so the page is requested with the
        // member's login data.
        String postData = memberModel.getLoginParamsString(null);
        /* byte[] getBytes (String charsetName) 
        使用指定的字符集将此 String 编码为 byte 序列，
        并将结果存储到一个新的 byte 数组中。*/
        webView.postUrl(httpUrl, EncodingUtils.getBytes(postData, "base64"));
        
        // 添加服务窗之间的js通信
        webView.addJavascriptInterface(new JavaScriptInterface(), "interface");
        
	}
	
	//set webview 
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		
        /*WebSettings文档里对LOAD_DEFAULT的解释如下：
        The default cache usage pattern. Use with setCacheMode(int) to use the default cache usage pattern.
        Use the cache if content is there (even expired) and will go to the network if cache is not there or
        must be revalidated. (取决于Cache-Control) 
        

        即它会按照你的Web服务器的响应来判断是否从缓存读取，但这也有个前提条件，
        即你的H5页面使用了Cache-Control等有关cache控制的
        */
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        /* HTML5的缓存支持的必须得有持久存储空间才可以使用，
        其实打开就是Sqlite数据库来存储一些缓存信息，这里只用开启就行 */
        webSettings.setDomStorageEnabled(true);
        // Keeps the application cache inside the app's private files directory.
        String cacheDirPath=this.getFilesDir().getAbsolutePath()+"/"+"com.telvavia.hbjj";    
        //设置  Application Caches 缓存目录     
        webSettings.setAppCachePath(cacheDirPath);
        //开启 Application Caches 功能     
        webSettings.setAppCacheEnabled(true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void reloadPage(){
		
		// Uses a different layout and WebView id from onCreate, then repeats the same settings,
		// client, network check and POST as showWebView.
		setContentView(R.layout.activity_content_show);
		
        webView = (WebView) findViewById(R.id.webView);
 
        initWebView();
        
        webView.setWebViewClient(new WebViewClient(){  
           @Override  
           public boolean shouldOverrideUrlLoading(WebView view, String url){
        	   // Only the app's own server gets the page's bridge: other sites open in the browser.
        	   if (Uri.parse(L.domain).getHost().equals(Uri.parse(url).getHost())) {
        		   view.loadUrl(url);
        	   } else {
        		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	   }
        	   return true;
           }
           
           
           @Override  
           public void onPageStarted(WebView view, String url, Bitmap favicon){  
               super.onPageStarted(view, url, favicon);  
               loaddialog();  
           }  
              
           @Override  
           public void onPageFinished(WebView view, String url){  
               super.onPageFinished(view, url);
               p_dialog.dismiss();
           }
              
           @Override  
           public void onReceivedError(WebView view, int errorCode, String description,  
                   String failingUrl){
           	p_dialog.dismiss(); 
           	view.stopLoading();	// 停止加载  
            view.clearView();	// 清除当前显示的错误页面
            
            Message msg = handler.obtainMessage();  
    		msg.what = 1;
            handler.sendMessage(msg);
           }
        });
        
        checkNetwork();

        String postData = memberModel.getLoginParamsString(null);
        webView.postUrl(httpUrl, EncodingUtils.getBytes(postData, "base64"));
        
        // 添加服务窗之间的js通信
        webView.addJavascriptInterface(new JavaScriptInterface(), "interface");
	}
	

	private class JavaScriptInterface{
		// Jsp发送的是一个字标符串，例如："jsTel(233|333|444)"，js接受后要自行处理
		@JavascriptInterface
		public void jsTel(String nums){
			// Example: "0311-123 转 456|789" becomes "0311123、456|789" after the replacements, and
			// the split on 、, | or the full-width comma yields three entries.
			nums = nums.replaceAll("[转]", "、").replaceAll("-", "").replaceAll(" ", "");
			final String[] tels = nums.split("[、\\|，]");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MemberShopShowActivity.this);  
	        builder.setIcon(null);  
	        builder.setTitle("请选择电话");
	        builder.setItems(tels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					
					// ACTION_CALL dials directly without a confirmation screen, which Android
					// allows only with the CALL_PHONE permission.
					Intent phoneIntent = new Intent(
							"android.intent.action.CALL",
							Uri.parse("tel:" + tels[which]));
					startActivity(phoneIntent);									
				}
			});
	        builder.show();
			
		}
		@JavascriptInterface
		public void jsMap(String lng, String lat, String zoom){
			// The strings are passed on unparsed; note the page supplies lng before lat.
			Intent intent = new Intent(MemberShopShowActivity.this, BaiduMapOverlayActivity.class);
			Bundle bundle = new Bundle();				
			bundle.putString("lat", lat);
			bundle.putString("lng", lng);
			bundle.putString("zoom", zoom);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		@JavascriptInterface
		public void jsPoint(final String status,final String msg){
			// Bridge calls come on the WebView's own thread: views change on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// Only status "0" acts, and it hides the button entirely, so the text set here
					// is not seen.
					if(status.equals("0")){
						btnDuiHuan.setText(msg);
						btnDuiHuan.setVisibility(View.GONE);
						btnDuiHuan.setEnabled(false);
						btnDuiHuan.setClickable(false);
					}
				}
			});
		}
		@JavascriptInterface
		public void share(final String content){
			// Each call installs a new click listener, so the content of the latest call is what
			// gets shared.
			runOnUiThread(new Runnable() {
				public void run() {
					((TextView) findViewById(R.id.share)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.share)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							ShareTo shareto = new ShareTo(MemberShopShowActivity.this);
							shareto.simpleShare(content);
						}
					}); 
				}
			});
			
		}
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity at once instead of stepping back through the WebView's
	    // history; a held key's repeats are ignored.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
	            && event.getRepeatCount() == 0) {
	        this.finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}


}
