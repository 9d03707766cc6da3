/*
 * Splits the stored number text into items for an AlertDialog. Tapping one strips hyphens and
 * spaces and starts ACTION_CALL, which dials straight away rather than opening the dialer.
 */
package com.telvavia.hbjj.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Lists the number(s) in a dialog and calls the one chosen. Several numbers may be given,
 * separated by ",", "、" or "，".
 */
public class Telephone {

	private Context mContext;
	private String number;
	private String title = "请选择电话";

	public Telephone(Context context, String number) {
		this.mContext = context;
		this.number = number;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void items() {
		// Splits on the ASCII comma and the two Chinese separators, and text with none of them
		// gives one item. Spaces after a separator stay in the shown item but are removed before
		// dialling.
		final String[] tels = number.split("[,、，]");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setItems(tels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "0311-1234 567" is dialled as "03111234567"
				String tel = tels[which].replaceAll("-", "").replaceAll(" ", "");
				mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
			}
		});
		builder.show();
	}
}
