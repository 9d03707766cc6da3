/*
 * Edits one member setting per launch, chosen by the int extra "n": 1 edits the phone, 2 the city
 * and 3 the nickname; any other value leaves the plain settings layout. Each editor swaps in its
 * own layout, prefills the current value and, on submit, posts the new value together with mid and
 * authcode from the "member" preferences. The value that was sent is kept in a field until
 * doTaskComplete sees status "1". Only then is it saved locally: the phone and city id go to the
 * "data" preferences, and the nickname goes to the MemberSqlite row matching mid.
 */
package com.telvavia.hbjj;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.util.HashMap;

import org.json.JSONObject;

public class SetDefaultActivity extends BaseUi implements View.OnClickListener{
	/**
	 * Parallel resource arrays: the city name at index i has the id at the same index in
	 * arrCityID.
	 */
	String[] arrCity,arrCityID;
	Bundle bundle;
	Resources res;
	private String mid;
	/**
	 * Hold the submitted value until the server confirms it, so that only accepted values are
	 * saved locally.
	 */
	String newPhone,newCity;
	private String nickname;
	/**
	 * Task ids that link each submit to its branch in doTaskComplete.
	 */
	private final int SETNICKNAME = 1;
	private final int SETPHONE=2;
	private final int SETCITY=3;
	private MemberSqlite dbMember = new MemberSqlite(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* 不随传感器旋转屏幕 */
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		bundle = this.getIntent().getExtras();
		int n = 0;
		if(bundle.containsKey("n")) n = bundle.getInt("n");
		// Each case calls setContentView again, replacing the activity_setting layout set above.
		switch(n){
			case 1:
				setDefaultPhone();
				break;
			case 2:
				setDefaultHBCity();
				break;
			case 3:
				setNickname();
				break;
		}	
	}
	
	public void setDefaultPhone(){
		setContentView(R.layout.activity_phone);
		setTopTitle("设置手机号");
		SharedPreferences memberdata = getSharedPreferences("data", MODE_PRIVATE);
		String phone = memberdata.getString("phone", null);
		// A stored phone prefills the field only if it passes Regular.checkPhone; the submit
		// applies the same check.
		if(phone != null){
			if(Regular.checkPhone(phone)){
				EditText editPhone = (EditText)findViewById(R.id.edit_phone);
				editPhone.setText(phone);	
			}
		}
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editPhone =(EditText)findViewById(R.id.edit_phone);
				String v_editPhone = editPhone.getText().toString();
				if(!Regular.checkPhone(v_editPhone)){
					toast("手机号格式错误");
				}else{
					newPhone = v_editPhone;
					editPhone.setText(v_editPhone);
					// Credentials are reread on every submit; mid is also kept in the field for
					// the nickname database update.
					SharedPreferences sharedata = getSharedPreferences("member", MODE_PRIVATE);
					mid = sharedata.getString("mid", null);
					String authpasswd = sharedata.getString("authcode", null);
					HashMap<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("mid",mid);
					urlParams.put("authcode",authpasswd);
					urlParams.put("phone",v_editPhone);
					doPostTaskAsync(SETPHONE,L.url.memberSetPhone,urlParams);
				}
			}
		});
	}
	
	public void setDefaultHBCity(){
		setContentView(R.layout.activity_hbcity);
		setTopTitle("设置城市");
		res = this.getResources();
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		SharedPreferences memberdata = getSharedPreferences("data", MODE_PRIVATE);
		String hbcityid = memberdata.getString("hbcityid", null);
		if(hbcityid != null && hbcityid.length()>0){
			// Preselects the spinner on the stored city id; the loop does not break, so with
			// duplicate ids the last match wins.
			for(int i =0;i<arrCityID.length;i++){
				if(arrCityID[i].equals(hbcityid)){
					Spinner hbcity = (Spinner) findViewById(R.id.hbcity);
					hbcity.setSelection(i);
				}
			}
		}
		
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner edit_hbcity =(Spinner)findViewById(R.id.hbcity);
				String hbcity = edit_hbcity.getSelectedItem().toString();
			
				if(!hbcity.equals("")){
					String hbcityid="";
					// Maps the selected label back to its id; if no name matches, hbcityid stays
					// empty and a failure toast is shown.
					for(int i =0;i<arrCity.length;i++){
						if(arrCity[i].equals(hbcity)){
							hbcityid=arrCityID[i];
						}
					}
					if(hbcityid.equals("")){
						toast("设置失败");
					}else{
						newCity = hbcityid;
					
						SharedPreferences sharedata = getSharedPreferences("member", MODE_PRIVATE);
						mid = sharedata.getString("mid", null);
						String authpasswd = sharedata.getString("authcode", null);
						HashMap<String, String> urlParams = new HashMap<String, String>();
						urlParams.put("mid",mid);
						urlParams.put("authcode",authpasswd);
						urlParams.put("city",hbcityid);
						doPostTaskAsync(SETCITY,L.url.memberSetCity,urlParams);
					}
				}else{
					toast("城市选择错误");
				}
			}
		});
	}
	
	public void setNickname(){
		setContentView(R.layout.activity_nickname);
		setTopTitle("设置用户昵称");
		// The nickname passed in as extra "v" both prefills the field and is used to reject an
		// unchanged submit.
		final String value = bundle.getString("v");
		EditText edit_nickname = (EditText)findViewById(R.id.edit_nickname);
		edit_nickname.setText(value);
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edit_nickname = (EditText) findViewById(R.id.edit_nickname);
				nickname = edit_nickname.getText().toString(); 
				if(nickname == null || nickname.length()<=0){
					toast("昵称不能为空");
				}else{
					if(nickname.equals(value)){
						toast("昵称没有变化");
					}else{
						SharedPreferences sharedata = getSharedPreferences("member", MODE_PRIVATE);
						mid = sharedata.getString("mid", null);
						String authpasswd = sharedata.getString("authcode", null);
						HashMap<String, String> urlParams = new HashMap<String, String>();
						urlParams.put("mid",mid);
						urlParams.put("authcode",authpasswd);
						urlParams.put("nickname",nickname);
						doPostTaskAsync(SETNICKNAME,L.url.memberSetNickname,urlParams);
					}				
				}
			}
		});
	}
	
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
	    try{	
	    	JSONObject jsonObject = new JSONObject(result);
	    	String status = jsonObject.getString("status");
			switch(taskid) {
				case SETNICKNAME :
					if(status.equals("1")){
						// The new nickname is written to the local member row whose mid matches
						// the one that was sent.
						ContentValues dbValues = new ContentValues();
						dbValues.put("nickname", nickname);
						String[] params = new String[]{mid};
						dbMember.updateSql(dbValues, "mid=?", params);
						toast("新昵称设置成功");
					} else {
						// On any status other than "1", a server message is shown only if the
						// response includes msg.
						if(jsonObject.has("msg")){
							String msg = jsonObject.getString("msg");
							toast(msg);
						}
					}
					break;
				case SETPHONE :
					if(status.equals("1")){
						// commit writes the phone to the "data" preferences that setDefaultPhone
						// reads to prefill the field.
						SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
						sharedata.putString("phone", newPhone);
						sharedata.commit();
						toast("已设置成功");
					} else {
						if(jsonObject.has("msg")){
							String msg = jsonObject.getString("msg");
							toast(msg);
						}
					}
					break;
				case SETCITY :
					if(status.equals("1")){
						SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
						// The city id is saved under the same "data" key that setDefaultHBCity
						// uses to preselect the spinner.
						sharedata.putString("hbcityid", newCity);
						sharedata.commit();
						toast("已设置成功");
					} else {
						if(jsonObject.has("msg")){
							String msg = jsonObject.getString("msg");
							toast(msg);
						}
					}
					break;
			}	    	    
	    }catch(Exception e) { e.printStackTrace();}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; repeated key events fall through to the
		// default handling.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0) {
			finish();	    		 
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public void onClick(View v) {
	}
}
