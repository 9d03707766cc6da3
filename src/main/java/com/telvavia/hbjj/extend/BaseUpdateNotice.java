/*
 * Handles the result of BaseUpdate's version check without asking the user, driven by two public
 * flags and an optional badge view.
 */
package com.telvavia.hbjj.extend;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telvavia.hbjj.base.BaseUpdate;

import org.json.JSONObject;

/**
 * The version check without the question: a newer version shows the badge (if given) and, with
 * forceUpdate, is downloaded and installed at once.
 */
public class BaseUpdateNotice extends BaseUpdate {

	//没有新版本时提示
	public boolean showToast = true;
	//有新版本时直接下载安装
	public boolean forceUpdate = false;

	private ImageView dot;

	public BaseUpdateNotice(Context context) {
		this(context, null);
	}

	public BaseUpdateNotice(Context context, ImageView dot) {
		super(context);
		this.dot = dot;
	}

	@Override
	protected void checkComplete(String status, JSONObject jsonObject) throws Exception {
		// Status "1" marks a newer version and "0" the current one; any other status does nothing.
		if (status.equals("1")) {
			if (dot != null) {
				dot.setVisibility(View.VISIBLE);
			}
			if (forceUpdate) {
				// A missing "url" makes getString throw, and the exception leaves this method.
				download(jsonObject.getString("url"));
			}
		} else if (status.equals("0")) {
			if (showToast) {
				toast("已是最新版本");
			}
		}
	}

}
