/*
 * Shows the phone entries for one category. onCreate reads a category id and title from the intent
 * and starts an async request. doTaskComplete parses the JSON reply into maps in list and then
 * calls phoneTemplate, which builds one row per map. Tapping a row passes that entry's number to
 * Telephone.
 */
package com.telvavia.hbjj;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.Telephone;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelPhoneActivity extends BaseUi{
    
	/**
	 * Task id given to doTaskAsync and matched by the switch in doTaskComplete.
	 */
	private static final int TELPHONE = 0x1; 

	HashMap<String, Object> map; 

	/**
	 * Holds the entries in display order. The rows and their click handlers both index into it, so
	 * it must not be reordered once the rows exist.
	 */
	LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras(); 
		String typeid = bundle.getString("typeid");
		String menu = bundle.getString("menu");
		
		setContentView(R.layout.activity_content_null);
		setTopTitle(menu);
		
		String httpUrl = L.url.telphone+"?typeid="+typeid;
		this.doTaskAsync(TELPHONE,httpUrl);
	}
	
	
	@Override
	public void doTaskComplete(int taskid,String result){
	    super.doTaskComplete(taskid, result);
	    try{
	    	
            // A malformed body or a missing key ends in the catch below, which says so.
            JSONObject data = new JSONObject(result);
            String status = data.getString("status");
	    	
            switch(taskid){
			case TELPHONE:
				if (status.equals("1")) {
	                JSONArray jsonArray = data.getJSONArray("xx");
					int num = jsonArray.length();
					for(int i=0;i<num;i++) {
				
						JSONObject oj =jsonArray.getJSONObject(i);
						
						String desc = oj.getString("desc");
						// An empty description falls back to the phone number. For example, desc
						// "" with phone 12345 is shown as 电话：12345.
						if (desc.equals("")) {
							desc = "电话："+oj.getString("phone");
						}
						
						map = new HashMap<String, Object>();
						map.put("phoneTitle",oj.getString("name"));
						map.put("phoneHour",oj.getString("time"));
						map.put("phoneDesc",desc);
						map.put("phoneNum",oj.getString("phone"));
						// addFirst reverses the server order, so entries A, B, C end up in the
						// list as C, B, A and are shown that way.
						list.addFirst(map);
					}
					phoneTemplate();
					
				}else{
					toast("没有获取到任何信息");
				}
				break;
			}

	    }catch(Exception e){
	        e.printStackTrace();
	        toast("没有获取到任何信息");
	    }
	    
	    
	}


	private void phoneTemplate() {
		LinearLayout lv = (LinearLayout) findViewById(R.id.categoryLists);
		int num = list.size();
		for(int i=0;i<num;i++) {
			View itemview = View.inflate(this, R.layout.tag_phone, null);
			lv.addView(itemview);
			
			HashMap<String, Object> map = list.get(i);
			
			TextView phoneTitle = (TextView) itemview.findViewById(R.id.phoneTitle);
			phoneTitle.setText((CharSequence) map.get("phoneTitle"));
			
			TextView phoneHour = (TextView) itemview.findViewById(R.id.phoneHour);
			phoneHour.setText((CharSequence) map.get("phoneHour"));
			
			TextView phoneDesc = (TextView) itemview.findViewById(R.id.phoneDesc);
			phoneDesc.setText((CharSequence) map.get("phoneDesc"));
			
			LinearLayout cbox = (LinearLayout) itemview.findViewById(R.id.cbox);
			// A final copy, so each click handler keeps its own row index and reads the same map
			// that filled its row.
			final int n = i;
			cbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String haoma = (String) list.get(n).get("phoneNum");
					Telephone telephone = new Telephone(TelPhoneActivity.this,haoma);
					telephone.items();
				}
			});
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
