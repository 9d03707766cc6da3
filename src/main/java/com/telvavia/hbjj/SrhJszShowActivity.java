/*
 * Shows a driving-licence query result from the JSON in the "wfinfos" extra. Status "0" brings up
 * a dialog that cannot be cancelled and closes the activity. Any other status fills seven text
 * fields from the keys of the same names. A JSON error shows a toast, and fields set before the
 * failing key keep their values.
 */
package com.telvavia.hbjj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 驾驶证查询结果
 * 
 */
public class SrhJszShowActivity extends BaseUi {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 忽略传感器方向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srhjszshow);
		this.setTopTitle("驾驶证查询结果");

		TextView mTextLZRQ = (TextView) findViewById(R.id.LZRQ);
		TextView mTextZJCX = (TextView) findViewById(R.id.ZJCX);
		TextView mTextTJRQ = (TextView) findViewById(R.id.TJRQ);
		TextView mTextZJZT = (TextView) findViewById(R.id.ZJZT);
		TextView mTextHZRQ = (TextView) findViewById(R.id.HZRQ);
		TextView mTextLJJF = (TextView) findViewById(R.id.LJJF);
		TextView mTextJFZQ = (TextView) findViewById(R.id.JFZQ);

		Bundle bundle = getIntent().getExtras();
		String sinfos = bundle.getString("wfinfos");

		try {
			JSONObject jsonObject = new JSONObject(sinfos);
			String status = jsonObject.getString("status");
			// Any status other than "0", including unexpected ones, goes to the field display
			// below.
			if (status.equals("0")) {
				AlertDialog.Builder b = new AlertDialog.Builder(this)
						.setTitle("很抱歉").setMessage("身份证号或档案编号有误")
						.setCancelable(false);
				b.setPositiveButton("点击返回",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).create();
				b.show();
			} else {
				mTextLZRQ.setText(jsonObject.getString("LZRQ"));
				mTextZJCX.setText(jsonObject.getString("ZJCX"));
				mTextTJRQ.setText(jsonObject.getString("TJRQ"));
				mTextZJZT.setText(jsonObject.getString("ZJZT"));
				mTextHZRQ.setText(jsonObject.getString("HZRQ"));
				mTextLJJF.setText(jsonObject.getString("LJJF"));
				mTextJFZQ.setText(jsonObject.getString("JFZQ"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparsable text and a missing status or field key all end here with the same timeout
			// message.
			toast("加载超时，请稍后重新加载");
		}
	}

	// 点击返回键关闭当前窗体
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 直接读取菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
