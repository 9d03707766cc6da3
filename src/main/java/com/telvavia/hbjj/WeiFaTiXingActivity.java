/*
 * Manages the member's registered plates on a violation reminder screen. On open it reads the
 * member id and authcode from the "member" preferences and posts a request for the saved plates.
 * The submit button adds a plate, and each row's delete link removes one after a confirmation
 * dialog. The add, load and delete replies all arrive in doTaskComplete. When a reply carries an
 * "xx" array, showCarinfos redraws the whole list from it.
 */
package com.telvavia.hbjj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiFaTiXingActivity extends BaseUi implements View.OnClickListener{
	
	private final int SETWFTX = 0x1;
	private final int GETWFTX = 0x2;
	private final int DELWFTX = 0x3;
	
	String mid;
	String authpasswd;
	Bundle bundle;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weifatixing);
        
//		资料判断
		SharedPreferences sharedata = getSharedPreferences("member", 0);
        // Both values default to null when missing, and they are sent as read with every request
        // below.
        mid = sharedata.getString("mid", null);
        authpasswd = sharedata.getString("authcode", null);

		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("mid", mid);
		urlParams.put("authcode", authpasswd);
		// Loads the saved plates on open, and the reply is handled by the GETWFTX branch.
		this.doPostTaskAsync(GETWFTX, L.url.getmemberWeiFaTiXing, urlParams);
			
		Button object_submit = (Button) findViewById(R.id.submit);
		object_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
//				车牌号码
				EditText object_hphm = (EditText) findViewById(R.id.hphm);
				String val_hphm = object_hphm.getText().toString();
//				车牌种类
				Spinner object_hpzl = (Spinner) findViewById(R.id.hpzl);
				// The text of the selected spinner item is sent as the plate type, so the spinner
				// labels are exactly what the server receives.
				String val_hpzl = object_hpzl.getSelectedItem().toString();
				
				// An empty plate number stops here with a toast and no request. Only exactly empty
				// text is caught, so a value of spaces still goes out.
				if (val_hphm.equals("")) {
					toast("请输入车牌号");
				}else {
					HashMap<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("mid", mid);
					urlParams.put("authcode", authpasswd);
					urlParams.put("hphm", val_hphm);
					urlParams.put("hpzl", val_hpzl);
					WeiFaTiXingActivity.this.doPostTaskAsync(SETWFTX, L.url.setmemberWeiFaTiXing, urlParams);
				}
			}
		});
    }
	
	/**
	 * Required by the View.OnClickListener interface. The buttons here use their own anonymous
	 * listeners instead.
	 */
	@Override
	public void onClick(View view) {
		
	}
	
	/**
	 * Rebuilds the plate list from objects with id, hphm and hpzl. The container is emptied first,
	 * so each call replaces the list rather than appending to it. Each row's delete link captures
	 * that row's id and plate number. A bad entry or missing key ends the loop in the catch, and
	 * the rows built before it stay on screen.
	 */
	public void showCarinfos(JSONArray jsonArray) {
		try {
			int num = jsonArray.length();
			LinearLayout object_jdclists = (LinearLayout) findViewById(R.id.jdclists);
			object_jdclists.removeAllViews();
			for(int i=0;i<num;i++) {
				JSONObject listObject = jsonArray.getJSONObject(i);
			    
				View itemView = View.inflate(WeiFaTiXingActivity.this, R.layout.tag_srhjdc_wftx_list, null);
				object_jdclists.addView(itemView);
				
//				车牌号码
				TextView name = (TextView) itemView.findViewById(R.id.name);
				name.setText(listObject.getString("hphm"));
//				车牌种类
				TextView value = (TextView) itemView.findViewById(R.id.value);
				value.setText(listObject.getString("hpzl"));
				
				// Final copies, so the delete listener, which runs later, still sees this row's
				// values.
				final String nid = listObject.getString("id");
				final String nhphm = listObject.getString("hphm");
				
				TextView object_del = (TextView) itemView.findViewById(R.id.del);
				object_del.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WeiFaTiXingActivity.this);
						// The dialog can't be cancelled with back or by an outside touch. The
						// negative button (删除) sends the delete, and the positive one (放弃) only
						// dismisses.
						alertBuilder.setTitle("河北交警提示您：")
									.setMessage("您确定删除："+nhphm+"吗？")
									.setCancelable(false)
									.setNegativeButton("删除", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											HashMap<String, String> urlParams = new HashMap<String, String>();
											urlParams.put("mid", mid);
											urlParams.put("authcode", authpasswd);
											urlParams.put("id", nid);
											// The reply is handled by the DELWFTX branch, which
											// redraws the list from the array it returns.
											WeiFaTiXingActivity.this.doPostTaskAsync(DELWFTX, L.url.delmemberWeiFaTiXing, urlParams);
										}
									}).setPositiveButton("放弃", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						 Dialog dialog = alertBuilder.create();
						 dialog.show();
					}
				});
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void doTaskComplete(int taskid,String result){
	    super.doTaskComplete(taskid, result);
	    
	    try{
	    	
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
			
			// All three tasks follow one pattern. Status "1" redraws from "xx" when present, and
			// status "0" toasts "msg" when present. Any other status leaves the screen unchanged.
			switch(taskid){
			case SETWFTX:
				if (status.equals("1")) {
					// A successful add can carry a message, so msg is also shown on success.
					if (jsonObject.has("msg")) {
		                toast(jsonObject.getString("msg"));
					}
					
					if (jsonObject.has("xx")) {
						JSONArray jsonArray = jsonObject.getJSONArray("xx");
						showCarinfos(jsonArray);
					}

				}else {
					if (status.equals("0")) {
						if (jsonObject.has("msg")) {
			                toast(jsonObject.getString("msg"));
						}
					}
				}
				break;
			case GETWFTX:
				if (status.equals("1")) {
					if (jsonObject.has("xx")) {
						JSONArray jsonArray = jsonObject.getJSONArray("xx");
						showCarinfos(jsonArray);
					}
				}else {
					if (status.equals("0")) {
						if (jsonObject.has("msg")) {
			                toast(jsonObject.getString("msg"));
						}
					}
				}
				break;
			case DELWFTX:
				if (status.equals("1")) {
					if (jsonObject.has("xx")) {
						JSONArray jsonArray = jsonObject.getJSONArray("xx");
						showCarinfos(jsonArray);
					}else {
						LinearLayout object_jdclists = (LinearLayout) findViewById(R.id.jdclists);
						object_jdclists.removeAllViews();
					}
				}else {
					if (status.equals("0")) {
						if (jsonObject.has("msg")) {
			                toast(jsonObject.getString("msg"));
						}
					}
				}
				break;
			}
			
	    }catch(Exception e){
	        // Unparseable replies are only logged, with no toast to the user.
	        e.printStackTrace();
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    //如果按下的是返回键
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	// Finishes only on the first press, not on held-key repeats, and the event still goes
	    	// on to the superclass.
	    	this.finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
