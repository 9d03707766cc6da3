/*
 * Base activity for the app's screens. doTaskAsync, doPostTaskAsync and doImageTaskAsync all go
 * through runTask, which may show the loading dialog, makes the HTTP request on a new thread and
 * posts the result to taskHandler on the main looper. taskHandler then calls doTaskComplete or
 * doImageTaskComplete, which subclasses override to use the body and which here only dismiss the
 * dialog. The task id passes through unchanged, so a screen can tell its requests apart. The other
 * methods are small view, network, storage and clipboard helpers.
 */
package com.telvavia.hbjj.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvavia.hbjj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Superclass of every screen: background requests whose replies come back on the main thread,
 * the loading dialog and a few small helpers.
 */
public class BaseUi extends Activity {

	/**
	 * Message what values: they choose which callback handleMessage calls and whether the body is
	 * read as text or as bytes.
	 */
	private static final int TEXT = 0;
	private static final int IMAGE = 1;

	/**
	 * Created by the first loaddialog call and reused after that.
	 */
	public ProgressDialog p_dialog = null;
	//true: 请求时显示加载对话框, false: 静默请求
	public boolean setStopLoadDialog = true;

	@SuppressLint("HandlerLeak")
	private Handler taskHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int taskid = msg.getData().getInt("taskid");
			// A missing "content" key reaches the callback as null, which is how a failed request
			// arrives.
			if (msg.what == IMAGE) {
				doImageTaskComplete(taskid, msg.getData().getByteArray("content"));
			} else {
				doTaskComplete(taskid, msg.getData().getString("content"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//每个布局都有自己的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void doTaskAsync(int taskid, String url) {
		runTask(TEXT, taskid, new HttpGet(url));
	}

	public void doPostTaskAsync(int taskid, String url, HashMap<String, String> urlParams) {
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		if (urlParams != null) {
			Iterator<Map.Entry<String, String>> iter = urlParams.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String value = entry.getValue();
				// Null values are sent as empty strings instead of being dropped.
				postParams.add(new BasicNameValuePair(entry.getKey(), value == null ? "" : value));
			}
		}
		try {
			// The form is encoded as UTF-8; if encoding fails, the request is still sent without a
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		runTask(TEXT, taskid, httpPost);
	}

	public void doImageTaskAsync(int taskid, String url) {
		runTask(IMAGE, taskid, new HttpGet(url));
	}

	/**
	 * Sends the request on a new thread. The body (null unless the status is 200) goes to
	 * doTaskComplete or doImageTaskComplete on the main thread with the given task id.
	 */
	private void runTask(final int kind, final int taskid, final HttpUriRequest request) {
		// Subclasses clear setStopLoadDialog for quiet requests that show no dialog.
		if (setStopLoadDialog) {
			loaddialog();
		}
		new Thread() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				b.putInt("taskid", taskid);
				try {
					// A new client for each request; its connections are shut down once the body
					// has been read.
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(request);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						if (kind == IMAGE) {
							b.putByteArray("content", EntityUtils.toByteArray(httpResponse.getEntity()));
						} else {
							b.putString("content", EntityUtils.toString(httpResponse.getEntity(), L.base.charset));
						}
					}
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after every attempt, successful or not, so each task gets one completion
				// call.
				Message m = taskHandler.obtainMessage(kind);
				m.setData(b);
				taskHandler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * Overrides should call super so the loading dialog closes.
	 */
	public void doTaskComplete(int taskid, String result) {
		if (p_dialog != null) {
			p_dialog.dismiss();
		}
	}

	public void doImageTaskComplete(int taskid, byte[] result) {
		if (p_dialog != null) {
			p_dialog.dismiss();
		}
	}

	/**
	 * Shows the loading dialog. The same dialog is reused, so one dismiss() closes it.
	 */
	public void loaddialog() {
		if (p_dialog == null) {
			p_dialog = new ProgressDialog(this);
			p_dialog.setMessage("正在加载...");
		}
		// The isShowing check keeps overlapping requests from showing the dialog twice; the first
		// completion dismisses it even while other requests are still running.
		if (!p_dialog.isShowing()) {
			p_dialog.show();
		}
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void setTopTitle(String title) {
		// Needs a layout containing label_top_title, set through setContentView before this call.
		TextView topTitle = (TextView) findViewById(R.id.label_top_title);
		topTitle.setText(title);
	}

	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		if (info == null || !info.isConnected()) {
			toast("网络连接失败，请检查网络设置");
			return false;
		}
		return true;
	}

	public void createSDCardDir(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs also creates missing parent folders; its result is ignored, including when the
		// folder already exists.
		dir.mkdirs();
	}

	/**
	 * Adds brightness to the red, green and blue of the image (negative values darken it).
	 */
	public void changeLight(ImageView imageView, int brightness) {
		// A 4x5 colour matrix: each colour channel keeps its own value and gains brightness on the
		// 0 to 255 scale, and alpha is unchanged. A brightness of 40 turns red 100 into 140, and
		// results are clamped at 255.
		ColorMatrix matrix = new ColorMatrix(new float[] {
				1, 0, 0, 0, brightness,
				0, 1, 0, 0, brightness,
				0, 0, 1, 0, brightness,
				0, 0, 0, 1, 0
		});
		imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	public Bitmap stringtoBitmap(String string) {
		byte[] bytes = Base64.decode(string, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public void copy(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText(null, content));
	}

}
