/*
 * Runs the version check on a background thread and passes the reply to checkComplete on the main
 * thread through handler. When status is "1", a dialog offers the update. Accepting calls
 * download, which writes the package into rootPath on another thread and then posts install back
 * to the main thread. A failed request leaves the reply null, it cannot be parsed, and nothing is
 * shown.
 */
package com.telvavia.hbjj.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the server for a newer version ({status, newversion, url}); when there is one, asks the
 * user, downloads the package and hands it to the installer.
 */
public class BaseUpdate {

	protected Context mContext;
	protected String rootPath;
	/**
	 * Main-looper handler that moves results from the worker threads onto the UI thread, where
	 * dialogs, toasts and activity starts run.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public BaseUpdate(Context context) {
		mContext = context;
		// Ends with a slash, so folder and file names can be appended directly.
		rootPath = Environment.getExternalStorageDirectory() + "/" + L.base.savefolder + "/";
	}

	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				String result = null;
				try {
					// The current version goes in the query string for the server to compare.
					HttpGet httpGet = new HttpGet(L.url.checkVersion + "?version=" + L.base.versionName);
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						result = EntityUtils.toString(httpResponse.getEntity(), L.base.charset);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String reply = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A null or malformed reply, or a missing key, throws here, and the
							// catch swallows it, so the check fails silently.
							JSONObject jsonObject = new JSONObject(reply);
							checkComplete(jsonObject.getString("status"), jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The server's reply, on the main thread: status "1" means a newer version, "0" the latest.
	 */
	protected void checkComplete(String status, JSONObject jsonObject) throws Exception {
		// Any status other than "1" or "0" does nothing.
		if (status.equals("1")) {
			final String url = jsonObject.getString("url");
			new AlertDialog.Builder(mContext)
					.setTitle("版本更新")
					.setMessage("检测到新版本: " + jsonObject.getString("newversion") + "，是否更新？")
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The download starts only after the user accepts; the negative button
							// has no listener and only closes the dialog.
							download(url);
						}
					})
					.setNegativeButton("以后再说", null)
					.show();
		} else if (status.equals("0")) {
			toast("已是最新版本");
		}
	}

	/**
	 * Downloads the package into rootPath, then starts the installer on the main thread.
	 */
	protected void download(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(url));
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						File dir = new File(rootPath);
						dir.mkdirs();
						// A fixed file name, so each download replaces the previous package.
						final File apk = new File(dir, "hbjj.apk");
						FileOutputStream out = new FileOutputStream(apk);
						// writeTo streams the body straight into the file instead of holding it in
						// memory.
						httpResponse.getEntity().writeTo(out);
						out.close();
						// install starts an activity, so it is posted to the main thread; only a
						// 200 response gets this far.
						handler.post(new Runnable() {
							@Override
							public void run() {
								install(apk);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	protected void toast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

}
