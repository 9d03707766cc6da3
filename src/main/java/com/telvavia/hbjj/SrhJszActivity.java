/*
 * Driving-licence query form keyed by archive number (dabh) or ID number (sfzh). onCreate fills
 * both fields from the "data_srhJsz" preferences and wires the submit button. The button notes
 * which value to remember, builds a GET URL carrying both values, and runs task 2 through
 * doTaskAsync. When task 2 completes, doTaskComplete saves the noted value and opens
 * SrhJszShowActivity with the raw reply under "wfinfos". A task 1 reply opens SrhJdcShowActivity
 * unless its status is "2".
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.telvavia.hbjj.base.BaseUi;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 驾驶证查询Activity
 * 
 */

public class SrhJszActivity extends BaseUi {
	//暂存档案编号和身份证号码的变量
	private String remb_dabh = "";
	/**
	 * Set on submit and read when the reply arrives. If both fields are empty, the values from the
	 * previous submit stay.
	 */
	private String remb_sfzh = "";
	public HashMap<String, String> userinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srhjsz); 
		this.setTopTitle("驾驶证查询");
		
		//读取存储的记录  档案编号和身份证号码
		SharedPreferences sharedata = getSharedPreferences("data_srhJsz", 0);
		String dabh  =  sharedata.getString("dabh",null);
		String sfzh  =  sharedata.getString("sfzh",null);
		
		if(dabh!=null&&dabh.length()>0){
			EditText et_dabh = (EditText) SrhJszActivity.this.findViewById(R.id.dabh);
			et_dabh.setText(dabh);
		}
		if(sfzh!=null&&sfzh.length()>0){
			EditText et_sfzh = (EditText) SrhJszActivity.this.findViewById(R.id.sfzh);
			et_sfzh.setText(sfzh);
		}
		
		//查询按钮点击事件
		Button jszsubmit = (Button)findViewById(R.id.jsz_submit);
		jszsubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText et_dabh = (EditText) findViewById(R.id.dabh);
				String dabh = et_dabh.getText().toString();

				EditText et_sfzh = (EditText) findViewById(R.id.sfzh);
				String sfzh = et_sfzh.getText().toString();

				// When both fields are filled, the ID number is the one remembered.
				if (sfzh.length() > 0) {
					remb_sfzh = sfzh;
					remb_dabh = "";
				} else if (dabh.length() > 0) {
					remb_dabh = dabh;
					remb_sfzh = "";
				}

				// Both parameters are always sent, even when empty; Uri.encode escapes each value.
				String httpUrl = "http://www.traffic-query.example/phone/szjj/srhJsz?dabh="
						+ Uri.encode(dabh) + "&sfzh=" + Uri.encode(sfzh);
				doTaskAsync(2, httpUrl);
			}
		});
	}

	// 异步任务完成时回调 taskid:任务ID，result：获得的结果
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		switch (taskid) {
		case 1:
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				if (status.equals("2")) {
					toast("验证码输入错误");
				} else {
					Intent intent2 = new Intent();
					intent2.setClass(SrhJszActivity.this,
							SrhJdcShowActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putString("wfinfos", result);
					intent2.putExtras(bundle2);
					startActivity(intent2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				SharedPreferences.Editor sharedata = getSharedPreferences(
						"data_srhJsz", 0).edit();
				// Stores one value and blanks the other so the next prefill shows only the last
				// one used. This happens for any reply, and with nothing noted, commit still runs
				// with no changes.
				if (!remb_sfzh.equals("")) {
					sharedata.putString("sfzh", remb_sfzh);
					sharedata.putString("dabh", "");
				} else if (!remb_dabh.equals("")) {
					sharedata.putString("dabh", remb_dabh);
					sharedata.putString("sfzh", "");
				}
				sharedata.commit();

				Intent intent = new Intent();
				intent.setClass(SrhJszActivity.this, SrhJszShowActivity.class);
				Bundle bundle = new Bundle();
				// The whole reply is handed over unparsed; SrhJszShowActivity checks its status.
				bundle.putString("wfinfos", result.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	// 直接读取菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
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
}
