/*
 * Shows the user settings screen, built from code instead of a fixed layout. setMember fills the
 * "setMember" container with one row, which greets the stored member by name or asks for a login.
 * setDefault and about fill their own containers with rows for the phone, the city and the about
 * page. Each row is inflated from the same item layout, and tapping it opens another activity.
 * State comes from the "member" and "data" preference files and from a member table in a local
 * SQLite database.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class SettingActivity extends BaseUi implements OnClickListener {

	private static final int MEMBERLOGIN = 1;
	
	/**
	 * Member table helper created with this activity. setMember uses it to look up the stored
	 * member id.
	 */
	private MemberSqlite dbMember = new MemberSqlite(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so that the orientation request is in place before the window
    	// is set up; NOSENSOR ignores the device's physical rotation.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTopTitle("用户");
        // onResume also calls setMember, so on first launch the row is built twice in a row; the
        // removeAllViews at its start keeps that from leaving two rows.
        setMember();
    }
    
    public void onResume() {
	    super.onResume();
        setMember();
     }
    
    public void setMember() {		
		LinearLayout clists = (LinearLayout)findViewById(R.id.setMember);
		// Clearing first means each rebuild shows the latest login state, such as after returning
		// from MemberActivity, instead of adding rows.
		clists.removeAllViews();
		
		// Preference file "member" holds the logged-in id under "mid" and a code under "authcode".
		// The code is sent to the server as the authpasswd parameter.
		SharedPreferences sharedata = getSharedPreferences("member", 0);
		String mid = sharedata.getString("mid",null);
		String authpasswd = sharedata.getString("authcode",null);
			  
		LinkedList<HashMap<String,Object>> list =new LinkedList<HashMap<String,Object>>();	  
		
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("name","设置用户");
		list.addLast(map);
		
		int num = list.size();
		for(int i = 0;i < num;i++) {
			final View itemview = View.inflate(this,R.layout.tag_category_lists_1,null);
    		clists.addView(itemview);
    		
    		HashMap<String,Object> map1 = new HashMap<String,Object>();
    		map1 = list.get(i);

			TextView itemTitle = (TextView)itemview.findViewById(R.id.itemTitle);
			itemTitle.setText((String)map1.get("name"));

			View hline = (View)itemview.findViewById(R.id.hline);
			// The divider is shown under every row but the last; with the single row here num is
			// 1, so row 0 keeps the layout's own divider state.
			if(i != num -1) {
				hline.setVisibility(View.VISIBLE);
			}
			
			ImageView itemIcon = (ImageView)itemview.findViewById(R.id.itemIcon);
			
			//登录判断
			if(mid != null && mid.length() > 0) {
				String[] params = {mid};
				// Looks up the stored id in the local member table and reads only the first row
				// returned.
				ArrayList<ArrayList<String>> minfos = dbMember.getAllContent("mid=?", params, "mid ASC", "0,1");
			   	int minfototal = minfos.size();
			   	if(minfototal > 0) {
		    		// Column 4 of that row is used as the display name; when it is null or empty,
		    		// column 1 is used instead.
		    		String nickname = minfos.get(0).get(4);
		    		if(nickname != null && nickname.length() > 0) {
		    			itemTitle.setText("您好，"+nickname);
					}else {
						itemTitle.setText("您好，"+minfos.get(0).get(1));
					}
					itemIcon.setVisibility(View.GONE);
		    	}else {
		    		// The id is stored but no local row matched, so a login request carrying mid
		    		// and authpasswd as query parameters is sent; its reply arrives in
		    		// doTaskComplete with task id MEMBERLOGIN.
		    		doTaskAsync(MEMBERLOGIN,L.url.memberLogin+"?mid="+mid+"&authpasswd="+authpasswd);
		    	}
			}else {
				// No stored id, so the row keeps its default title and shows the error icon
				// instead of being hidden.
				itemIcon.setBackgroundResource(R.drawable.loaderror);
			}
			
			// The loop index is copied into a final local so the click listener can tell which row
			// was tapped; only row 0 has an action.
			final int tid = i;
			itemview.setOnClickListener(new OnClickListener(){
    			@Override
				public void onClick(View v) {
    				switch(tid) {
					case 0:
						Intent intent = new Intent(SettingActivity.this,MemberActivity.class);
						startActivity(intent);
						break;
    				}
		    	}
    		});
		}
	}
    
    /**
     * Builds two rows in the "setDefault" container, one for the phone and one for the city. Each
     * row carries a code n of 1 or 2, and that code picks what the row opens.
     */
    public void setDefault() {
		LinearLayout clists = (LinearLayout)findViewById(R.id.setDefault);
		clists.removeAllViews();
		
		// SgclActivity writes "phone" into this same "data" file, so a number entered there shows
		// here as set.
		SharedPreferences sharedata = getSharedPreferences("data", 0);
		String phone = sharedata.getString("phone",null);
		String hbcityid = sharedata.getString("hbcityid", null);
			  
		LinkedList<HashMap<String,Object>> list =new LinkedList<HashMap<String,Object>>();
		
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("name","设置手机号");
		map.put("n",1);
		list.addLast(map);
		
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("name","设置城市");
		map1.put("n",2);
		list.addLast(map1);
		
		int num = list.size();
		for(int i = 0;i < num;i++) {
			final View itemview = View.inflate(this,R.layout.tag_category_lists_1,null);
    		clists.addView(itemview);
    		
    		HashMap<String,Object> map2 = new HashMap<String,Object>();
    		map2 = list.get(i);

			TextView itemTitle = (TextView)itemview.findViewById(R.id.itemTitle);
			itemTitle.setText((String)map2.get("name"));

			View hline = (View)itemview.findViewById(R.id.hline);
			if(i != num -1) {
				hline.setVisibility(View.VISIBLE);
			}
				
			ImageView itemIcon = (ImageView)itemview.findViewById(R.id.itemIcon);
			if(i == 0) {
				// The phone counts as set only if Regular.checkPhone accepts it. A stored number
				// that fails the check shows the error icon and the default title.
				if(phone != null && Regular.checkPhone(phone)) {
					itemIcon.setBackgroundResource(R.drawable.loadok);
					itemTitle.setText("已设置手机号");
				}else {
					itemIcon.setBackgroundResource(R.drawable.loaderror);
				}
			}else if(i == 1) {
    			// The city counts as set whenever any value is stored, with no format check.
    			if(hbcityid == null) {
					itemIcon.setBackgroundResource(R.drawable.loaderror);
				}else {
					itemIcon.setBackgroundResource(R.drawable.loadok);
					itemTitle.setText("已设置城市");
				}
			}
			
			final int tid = i;
			itemview.setOnClickListener(new OnClickListener(){
    			@Override
				public void onClick(View v) {
    				// The code is read from the row's map when the row is tapped and passed on as
    				// the int extra "n". Rows could be reordered without changing which page each
    				// one opens.
    				int k = (Integer)list.get(tid).get("n");
    				switch(k) {
    				case 1:
    					Intent intent = new Intent(SettingActivity.this,SetDefaultActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("n", 1);
						intent.putExtras(bundle);
						startActivity(intent);
    	            	break; 
    				case 2:
    					Intent intent2 = new Intent(SettingActivity.this,SetDefaultActivity.class);
						Bundle bundle2 = new Bundle();
						bundle2.putInt("n", 2);
						intent2.putExtras(bundle2);
						startActivity(intent2);
    					break;
    				}
		    	}
    		});
		}
	}
    
    /**
     * Adds a single row to the "about" container; tapping it opens AboutActivity with extra n = 1.
     */
    public void about() {
		// This container is not cleared first, so each call appends another row.
		LinearLayout clists = (LinearLayout)findViewById(R.id.about);
			  
		LinkedList<HashMap<String,Object>> list =new LinkedList<HashMap<String,Object>>();
		
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("name","关于");
		map.put("n",1);
		list.addLast(map);
		
		int num = list.size();
		for(int i = 0;i < num;i++) {
			final View itemview = View.inflate(this,R.layout.tag_category_lists_1,null);
    		clists.addView(itemview);
    		
    		HashMap<String,Object> map1 = new HashMap<String,Object>();
    		map1 = list.get(i);

			TextView itemTitle = (TextView)itemview.findViewById(R.id.itemTitle);
			itemTitle.setText((String)map1.get("name"));
			
			ImageView itemIcon = (ImageView)itemview.findViewById(R.id.itemIcon);
			// The about row never shows a status icon.
			itemIcon.setVisibility(View.GONE);
			
			final int tid = i;
			itemview.setOnClickListener(new OnClickListener(){
    			@Override
				public void onClick(View v) {
    				int k = (Integer)list.get(tid).get("n");
    				switch(k) {
    				case 1:
    					Intent intent = new Intent(SettingActivity.this,AboutActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("n", 1);
						intent.putExtras(bundle);
						startActivity(intent);
    	            	break;
    				}
		    	}
    		});
		}
	}
    
    @Override
	public void doTaskComplete(int taskid,String result) {
		super.doTaskComplete(taskid, result);
		try {
			new JSONObject(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // Only the first back-key event (repeat count 0) calls finish here. The event is still
        // passed to super in every case.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
        	finish();
		}
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View view) {
		
	}
}
