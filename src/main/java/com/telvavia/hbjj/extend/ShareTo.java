/*
 * Builds a plain-text ACTION_SEND intent with the app name as subject and opens the system chooser
 * from the given context.
 */
package com.telvavia.hbjj.extend;

import android.content.Context;
import android.content.Intent;

import com.telvavia.hbjj.base.L;

/**
 * Shares a text through the system chooser. Without a text it shares the app itself.
 */
public class ShareTo {

	private Context mContext;

	public ShareTo(Context context) {
		this.mContext = context;
	}

	public void simpleShare(String content) {
		if (content == null) {
			// A null content becomes an invitation to download the app, naming L.base.appName.
			content = "您好，我正在使用" + L.base.appName + "，欢迎大家下载客户端和我一起使用，下载地址为：http://app.example/8n";
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, L.base.appName);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		mContext.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
