/*
 * Shows one web page in a WebView. onCreate sets the top-bar title and the address, either built
 * on L.url.content or taken from the url extra, and showWebView then configures the view and loads
 * it. A loading dialog opens as each page starts and closes when it finishes. A load error sends
 * message 1 to handler1, which swaps in an error layout; tapping it calls on() to rebuild the
 * WebView and load the same address again. Page script can call share through the object
 * registered as "interface".
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.ShareTo;

public class ContentShowActivity extends BaseUi {
	WebView webView;
	ProgressDialog mDialog;
	/**
	 * Only "1" makes leaving by the back key open MainActivity first; any other value just
	 * finishes.
	 */
	String noticeFlag = "";
	/**
	 * Stays "" when neither catid nor url is among the extras.
	 */
	String httpUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_content_show);
		Bundle bundle = this.getIntent().getExtras();

		if (bundle.containsKey("noticeFlag")) {
			noticeFlag = bundle.getString("noticeFlag");
		}

		String title = null;
		if (bundle.containsKey("menu")) {
			title = bundle.getString("menu");
		}

		if (title != null && title.length() > 0) {
			this.setTopTitle(title);
		} else {
			this.setTopTitle("河北交警");
		}

		// 有catid时拼接内容地址，否则使用传入的url
		if (bundle.containsKey("catid")) {
			String id = bundle.getString("id");
			String catid = bundle.getString("catid");
			String siteid = bundle.getString("siteid");
			// catid takes precedence over url; catid "5", id "12", siteid "1" give L.url.content +
			// "?catid=5&id=12&siteid=1".
			httpUrl = L.url.content + "?catid=" + catid + "&id=" + id + "&siteid=" + siteid;
		} else {
			if (bundle.containsKey("url")) {
				httpUrl = bundle.getString("url");
			}
		}

		this.showWebView();
	}

	private void showWebView() {
		webView = (WebView) this.findViewById(R.id.webView);
		this.initWebView();

		// 设置webChromeClient
		webView.setWebChromeClient(new WebChromeClient() {
			// Replaces the title set in onCreate with the page's own title once it arrives.
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				TextView tv = (TextView) ContentShowActivity.this.findViewById(R.id.label_top_title);
				tv.setText(title);
			}
		});

		// 设置webViewClient
		webView.setWebViewClient(new WebViewClient() {

			// Every link is loaded in this same WebView, so page history grows and the back key
			// can step through it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ContentShowActivity.this.loaddialog();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ContentShowActivity.this.p_dialog.dismiss();
			}

			// Stopping and clearing come before the message, so the failed page is no longer drawn
			// when handler1 swaps in the error layout.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				ContentShowActivity.this.p_dialog.dismiss();
				view.stopLoading();
				view.clearView();
				// 发送加载失败的消息
				Message msg = handler1.obtainMessage();
				msg.what = 1;
				handler1.sendMessage(msg);
			}

		});

		this.checkNetwork();
		webView.loadUrl(httpUrl);
		// Page script reaches this object as window.interface; share is its only callable method.
		webView.addJavascriptInterface(new JavaScriptInterface(), "interface");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// One directory under the app's private files folder holds both the WebView database and
		// its application cache.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/" + "com.telvavia.hbjj";
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAppCacheEnabled(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void on() {
		this.setContentView(R.layout.activity_content_show);
		webView = (WebView) this.findViewById(R.id.webView);
		this.initWebView();

		// 设置webViewClient
		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ContentShowActivity.this.loaddialog();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ContentShowActivity.this.p_dialog.dismiss(); // 关闭加载对话框
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				ContentShowActivity.this.p_dialog.dismiss();
				view.stopLoading(); // 停止
				view.clearView(); // 这里要加一句，清除当前页面
				// 发送加载失败的消息
				Message msg = handler1.obtainMessage();
				msg.what = 1;
				handler1.sendMessage(msg);
			}

		});
		this.checkNetwork();
		webView.loadUrl(httpUrl);
		webView.addJavascriptInterface(new JavaScriptInterface(), "interface");
	}

	// 监听物理返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// With page history, back steps one page back and the event is consumed; otherwise a first
		// back press leaves the activity and the event still reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (this.noticeFlag.equals("1")) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					finish();
				}
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 加载失败背景界面
	@SuppressLint("HandlerLeak")
	protected Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mDialog.show();
				break;
			case 1:
				// The whole content view is swapped, so the WebView disappears until the page
				// container is tapped.
				ContentShowActivity.this.setContentView(R.layout.activity_content_error);
				// 获取点击页面
				final LinearLayout page = (LinearLayout) findViewById(R.id.page);
				page.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ContentShowActivity.this.on();
					}
				});
				break;
			case 2:
				mDialog.dismiss();
				break;
			}
		}
	};

	// html与android java 交互
	private class JavaScriptInterface {
		@JavascriptInterface
		public void share(final String content) {
			// The page's script calls in on a thread of its own; the views change on the main thread.
			ContentShowActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Each call binds a new listener, so the most recently passed content is what
					// gets shared.
					TextView tv = (TextView) ContentShowActivity.this.findViewById(R.id.share);
					tv.setVisibility(View.VISIBLE);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ShareTo shareto = new ShareTo(ContentShowActivity.this);
							shareto.simpleShare(content);
						}
					});
				}
			});
		}
	}

}
