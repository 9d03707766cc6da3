/*
 * Shows a vehicle query screen where the user picks the hphm_1, hphm_2 and hphm_4 values from
 * spinners, types hphm_3, an sbdm value and, when none is saved, a phone number. Submitting builds
 * a timestamped query string, signs it with BaseAuthCode and posts it as task SRH_JDC.
 * doTaskComplete then saves the inputs to the "data_srhJdc" preferences and opens
 * SrhJdcShowActivity. onResume lists rows from the local JdcSqlite store, where each row can be
 * deleted or tapped to query again. The click handler fills the hphm fields and newphone, and
 * doTaskComplete reads them later, so a response is saved with whatever those fields hold when it
 * arrives.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.sqllite.JdcSqlite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SrhJdcActivity extends BaseUi {
	
	/**
	 * Phone read from preferences; null or empty means none is saved, so the phone field is shown
	 * and must pass validation.
	 */
	private String phone;
	/**
	 * Phone typed on submit when none was saved; it is written to preferences only after a
	 * successful response.
	 */
	private String newphone;
	/**
	 * hphm_1 to hphm_4 are restored from preferences in onCreate, overwritten on each submit, and
	 * saved in doTaskComplete when remember is checked.
	 */
	private String hphm_1;
	private String hphm_2;
	private String hphm_3;
	private String hphm_4;

	/**
	 * Local rows read and deleted in onResume; column 0 is the row id and columns 1 to 3 are shown
	 * or sent.
	 */
	JdcSqlite dbJdc = new JdcSqlite(this);
	
	/**
	 * Task ids go to doTaskAsync or doPostTaskAsync and come back in doTaskComplete, where only
	 * SRH_JDC has a case.
	 */
	private final static int GET_YZM = 1;
	private final static int SRH_JDC = 2;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_srhjdc); 
        setTopTitle("机动车查询");
        
        // Mode 0 is MODE_PRIVATE; the same file name is used in onResume and doTaskComplete.
        SharedPreferences sharedata = getSharedPreferences("data_srhJdc", 0); 
		hphm_1 = sharedata.getString("hphm_1", null);
		phone = sharedata.getString("phone", null);
		if(phone == null){
			EditText et_phone = (EditText)findViewById(R.id.phone);
	    	et_phone.setVisibility(View.VISIBLE);
		}
		
        // Saved selections are restored only when hphm_1 is non-empty; each spinner is matched by
        // exact string equality and stays at its default if no entry matches.
        if(hphm_1 != null && hphm_1.length() > 0){
			hphm_2 = sharedata.getString("hphm_2", null);
			hphm_3 = sharedata.getString("hphm_3", null);
			hphm_4 = sharedata.getString("hphm_4", null);
			Resources res = getResources();
			String[] arrProvince = res.getStringArray(R.array.wfcx_province);
			Spinner provinceSpinner = (Spinner) findViewById(R.id.province);  
			for(int i=0;i<arrProvince.length;i++){
				if(arrProvince[i].equals(hphm_1)){
					provinceSpinner.setSelection(i);
					break;
				}
			}
			String[] arrCity = res.getStringArray(R.array.wfcx_city);
			Spinner citySpinner = (Spinner) findViewById(R.id.city);  
			for(int i=0;i<arrCity.length;i++){
				if(arrCity[i].equals(hphm_2)){
					citySpinner.setSelection(i);
					break;
				}
			}
			EditText qfxh = (EditText)findViewById(R.id.hphm);   
			qfxh.setText(hphm_3);
			String[] arrHpzl = res.getStringArray(R.array.wfcx_hpzl);
			Spinner hpzlSpinner = (Spinner) findViewById(R.id.hpzl);  
			for(int i=0;i<arrHpzl.length;i++){
				if(arrHpzl[i].equals(hphm_4)){
					hpzlSpinner.setSelection(i);
					break;
				}
			}
			// Remember is checked in both branches, so it always starts checked.
			CheckBox cb = (CheckBox)findViewById(R.id.remember);
			cb.setChecked(true);
		}else{
	        CheckBox cb = (CheckBox)findViewById(R.id.remember);
			cb.setChecked(true);
		}
        
        EditText et = (EditText)findViewById(R.id.hphm);  
        // A transformation method changes only how the text is displayed; getText below still
        // returns the characters as typed.
        et.setTransformationMethod(new AllCapTransformationMethod()); 
        
        Button jdcsubmit = (Button)findViewById(R.id.jdc_submit);
        jdcsubmit.setOnClickListener(new Button.OnClickListener(){
        	@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
        		Spinner province = (Spinner)findViewById(R.id.province);    
        		hphm_1 = province.getSelectedItem().toString();

        		Spinner city = (Spinner)findViewById(R.id.city);    
        		hphm_2 = city.getSelectedItem().toString();
        		
        		EditText qfxh = (EditText)findViewById(R.id.hphm);    
        		hphm_3 = qfxh.getText().toString();
        		
        		Spinner hpzl = (Spinner)findViewById(R.id.hpzl);    
        		hphm_4 = hpzl.getSelectedItem().toString();
        		
        		EditText sbdm = (EditText)findViewById(R.id.sbdm);    
        		String sbdm_s = sbdm.getText().toString();
        		
        		EditText text_phone = (EditText)findViewById(R.id.phone);    
        		String n_phone = text_phone.getText().toString();
        		
    			// The phone is validated only when none is saved; a saved phone skips the check
    			// and the field's content is ignored.
    			if(phone == null && !Regular.checkPhone(n_phone)){
    				toast("请输入正确的手机号码");
    			}else{
    				if(phone == null){
    					newphone = n_phone;
    				}
    				Long currtime = System.currentTimeMillis()/1000;
    				// For example, with selections A and B, number 123, type X and sbdm 4567, the
    				// string is T_AB123_X_4567, where T is the current time in seconds.
    				String hphminfo = currtime + "_" + hphm_1 + hphm_2 + hphm_3 + "_" + hphm_4 + "_" + sbdm_s;
    				BaseAuthCode authClass = new BaseAuthCode(SrhJdcActivity.this);
    				// The sign covers the exact hphminfo string, so both must be sent together
    				// unchanged.
    				String sign = authClass.getJdcAuthCode(hphminfo);
    				setStopLoadDialog = true;
    				HashMap<String, String> map = new HashMap<String, String>();
    				map.put("hphminfo", hphminfo);
    				map.put("sign", sign);
    				// The response comes back through doTaskComplete with taskid SRH_JDC.
    				doPostTaskAsync(SRH_JDC, L.url.jdccx, map);
    			}
			}
        });
	}
	
	public void getJdcInfo(){
	}

    @SuppressLint("SimpleDateFormat")
	@Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedata = getSharedPreferences("data_srhJdc", 0);
        phone = sharedata.getString("phone", null);
        EditText et_phone = (EditText)findViewById(R.id.phone);    
    	if(phone != null && phone.length() > 0){
    		et_phone.setVisibility(View.GONE);
    	}else{
    		et_phone.setVisibility(View.VISIBLE);
    	}
    	
    	String[] params = {};
    	// Reads every row with no filter, ordered by id ascending, with limit string 0,100.
    	ArrayList<ArrayList<String>> infos = dbJdc.getAllContent("", params, "id ASC", "0,100");
    	int total = infos.size();
    	LinearLayout jdclists = (LinearLayout)findViewById(R.id.jdclists);
    	// Clearing first keeps repeated onResume calls from adding duplicate rows.
    	jdclists.removeAllViews();
    	if(total > 0){
    		jdclists.setVisibility(View.VISIBLE);
    		View currtag;
    		long nowSeconds = System.currentTimeMillis()/1000;
    		// 90 days in seconds, which is 7,776,000.
    		long thresholdSeconds = 86400*90;
    		Calendar calendar = Calendar.getInstance();
    		for(int i=0;i<total;i++){
    			ArrayList<String> rRow = infos.get(i);
    			currtag = View.inflate(this, R.layout.tag_srhjdc_list, null);
    			jdclists.addView(currtag);
    			
    			final String hphm = rRow.get(1);
    			final String hpzl = rRow.get(2);
    			final String yxqz = rRow.get(3);
    			final String jdcid = rRow.get(0);
    			TextView name = (TextView)currtag.findViewById(R.id.name);
    			name.setText(hphm);
    			
    			TextView value = (TextView)currtag.findViewById(R.id.value);
    			value.setText(yxqz);
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
    			Date date1 = null;
    			// An empty or unparseable date leaves date1 null, so the text keeps its default
    			// color.
    			if(yxqz != null && yxqz.length() > 0){
    				try {
						date1 = simpleDateFormat.parse(yxqz);
					} catch (Exception e) {
						e.printStackTrace();
					} 
    			}
    			if(date1 != null){
    				calendar.setTime(date1);
    				long timestamp = calendar.getTimeInMillis()/1000;
    				// Red when the date is less than 90 days ahead, including past dates; for
    				// example, 30 days ahead gives 2,592,000, which is under the threshold.
    				if((timestamp-nowSeconds) < thresholdSeconds){
    					value.setTextColor(0xFFFF0000);
    				}
    			}
    			
    			View hline = currtag.findViewById(R.id.hline);
    			// Only the last row shows its hline.
    			if(i==(total-1)){
    				hline.setVisibility(View.VISIBLE);
    			}else{
    				hline.setVisibility(View.GONE);
    			}
    			
    			ImageView close = (ImageView)currtag.findViewById(R.id.close);
    			final LinearLayout box = (LinearLayout)currtag.findViewById(R.id.box);
    			
    			close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Dialog alertDialog = new AlertDialog.Builder(SrhJdcActivity.this).
		                        setTitle("温馨提示：").
		                        setMessage("确定要删除"+hphm+"吗？").
		                        setNegativeButton("按错了", new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                                dialog.dismiss();  //关闭对话框
		                            }
		                        }).
		                        setPositiveButton("我要删除", new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                            	String[] params = {jdcid};
		                				// Deletes by row id and hides the row in place instead of
		                				// rebuilding the list, so the hline is not moved to
		                				// another row.
		                				dbJdc.delete("id=?", params);
		                				box.setVisibility(View.GONE);
		                                dialog.dismiss();  //关闭对话框
		                            }
		                        }).
		                        create();  
		                alertDialog.show();
					}
				});
    			
    			FrameLayout hphminfo = (FrameLayout)currtag.findViewById(R.id.hphminfo);
    			hphminfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Long currtime = System.currentTimeMillis()/1000;
	    				// This query uses the stored hphm and hpzl with no sbdm, and it leaves the
	    				// hphm fields unchanged, so a successful response saves whatever those
	    				// fields already hold.
	    				String hphminfo = currtime + "_" + hphm + "_" + hpzl;
	    				BaseAuthCode authClass = new BaseAuthCode(SrhJdcActivity.this);
	    				String sign = authClass.getJdcAuthCode(hphminfo);
	    				setStopLoadDialog = true;
	    				HashMap<String, String> map = new HashMap<String, String>();
	    				map.put("hphminfo", hphminfo);
	    				map.put("sign", sign);
	    				doPostTaskAsync(SRH_JDC, L.url.jdccx, map);
					}
				});
    		}
    	}else{
    		jdclists.setVisibility(View.GONE);
    	}
    }
    
    public void getCodeImage(){
		// The opposite of the submit paths, which set setStopLoadDialog to true before posting.
		setStopLoadDialog = false;
		String httpUrl = L.url.jdccx_yzm;
		doTaskAsync(GET_YZM, httpUrl);
	}
    
    @Override
    public void doTaskComplete(int taskid, String result){
    	super.doTaskComplete(taskid, result);
    	try {
			// A non-JSON result or a missing status throws, is caught below and only printed, so
			// nothing happens.
			JSONObject jsonObject = new JSONObject(result);
			switch(taskid){
				case SRH_JDC:
					// Status "2" leaves the user on this screen; any other status opens the
					// results.
					if(!jsonObject.getString("status").equals("2")){
						CheckBox cb = (CheckBox)findViewById(R.id.remember);
						Intent intent = new Intent(SrhJdcActivity.this, SrhJdcShowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("wfinfos", result);
						SharedPreferences.Editor sharedata = getSharedPreferences("data_srhJdc", 0).edit();
						// The phone is stored only on the first successful query, when none was
						// saved.
						if(phone == null){
							sharedata.putString("phone", newphone);
						}
						if(cb.isChecked()){
		    				bundle.putString("remember", "1");
		    				sharedata.putString("hphm_1", hphm_1);
		    				sharedata.putString("hphm_2", hphm_2);
		    				sharedata.putString("hphm_3", hphm_3);
		    				sharedata.putString("hphm_4", hphm_4);
		    			}else{
		    				bundle.putString("remember", "0");
		    			}
						// commit writes synchronously, so the values are stored before the next
						// activity starts.
						sharedata.commit();
						intent.putExtras(bundle);
						startActivity(intent);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Only the first back press finishes the activity; the event is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK  
	        && event.getRepeatCount() == 0) {
			finish();
		}  
		return super.onKeyDown(keyCode, event);  
	}  
}
