/*
 * Looks up a traffic violation code. Submit reads the typed code, URL-encodes it and starts an
 * async request. doTaskComplete then shows either the not-found panel ubox or the result panel
 * cbox, filled with one row per entry in "xx". The two panels are switched together, so only one
 * is visible after a reply with status "0" or "1".
 */
package com.telvavia.hbjj;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;

import org.json.JSONArray;
import org.json.JSONObject;

public class WfdmActivity extends BaseUi {

	private static final int GET_WFDM = 1;
	/**
	 * Last submitted code, kept so that the not-found message can name it.
	 */
	private String code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wfdm);
		setTopTitle("交通违法计分查询");
		
		Button jdcsubmit = (Button) findViewById(R.id.submit);
		jdcsubmit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edit_wfdm = (EditText) findViewById(R.id.wfdm);
				code = edit_wfdm.getText().toString();
				setStopLoadDialog=true;
				// Uri.encode percent-escapes the input, so "a b" becomes "a%20b" and spaces or
				// non-ASCII text survive in the query.
				String httpUrl = L.url.wfdm+"?key="+Uri.encode(code);
				doTaskAsync(GET_WFDM, httpUrl);
			}
		});

	}
	
	
	@Override
	public void doTaskComplete(int taskid,String result){
	    super.doTaskComplete(taskid, result);
	    try{
	    	
	        JSONObject jsonObject = new JSONObject(result);
	        
	        switch(taskid){
	        case GET_WFDM:
	            String status = jsonObject.getString("status");
	            LinearLayout cbox = (LinearLayout) findViewById(R.id.cbox);
	            LinearLayout ubox = (LinearLayout) findViewById(R.id.ubox);
	    		// Any status other than "0" or "1" leaves both panels as they were.
	    		if(status.equals("0")){
	    			ubox.setVisibility(View.VISIBLE);
	    			cbox.setVisibility(View.GONE);
		    		TextView text_error = (TextView) findViewById(R.id.error);
		    		text_error.setText("没有查询到"+"  "+code+" "+"的信息");
	            }else if(status.equals("1")){
	    			cbox.setVisibility(View.VISIBLE);
	    			ubox.setVisibility(View.GONE);
	    			// Cleared first, so a new search replaces the earlier results instead of
	    			// appending to them.
	    			cbox.removeAllViews();
	                JSONArray wfJsonArray = jsonObject.getJSONArray("xx");
	                
			    	int num = wfJsonArray.length();
			    	for(int i=0;i<num;i++) {
						View itemview = View.inflate(this, R.layout.tag_sev_wfdm, null);
						// Rows get ids 0 to n-1 in the order of the reply.
						itemview.setId(i);
						cbox.addView(itemview);
						
						//通过 itemId 取到JSONObject 里面的数据 填充到模板上
						final JSONObject oj =wfJsonArray.getJSONObject(i);
						
						// This local TextView named code hides the field inside the loop, and the
						// field still holds the searched text.
						TextView code = (TextView) itemview.findViewById(R.id.code);
						code.setText(oj.getString("code"));
						
						TextView wfxw = (TextView) itemview.findViewById(R.id.wfxw);
						wfxw.setText(oj.getString("wfxw"));
						
						TextView kffs = (TextView) itemview.findViewById(R.id.kffs);
						kffs.setText(oj.getString("kffs"));
						
						TextView fkje = (TextView) itemview.findViewById(R.id.fkje);
						// The fine amount gets the yuan suffix, so "200" is shown as 200元.
						fkje.setText(oj.getString("fkje")+"元");

						// Each optional row is made visible only when the entry has its key.
						// Otherwise it stays as the layout defines it.
						if (oj.has("xzcf")) {
							TableRow label_xzcf = (TableRow) itemview.findViewById(R.id.label_xzcf);
							label_xzcf.setVisibility(View.VISIBLE);
							TextView text_xzcf = (TextView) itemview.findViewById(R.id.xzcf);
							text_xzcf.setText(oj.getString("xzcf"));
						}
						
						if (oj.has("cfcs")) {
							TableRow label_cfcs = (TableRow) itemview.findViewById(R.id.label_cfcs);
							label_cfcs.setVisibility(View.VISIBLE);
							TextView cfcs = (TextView) itemview.findViewById(R.id.cfcs);
							cfcs.setText(oj.getString("cfcs"));
						}
						
						if (oj.has("fkbz")) {
							TableRow label_fkbz = (TableRow) itemview.findViewById(R.id.label_fkbz);
							label_fkbz.setVisibility(View.VISIBLE);
							TextView fkbz = (TextView) itemview.findViewById(R.id.fkbz);
							fkbz.setText(oj.getString("fkbz"));
						}
						
					}
		    	}
	            
	            
				break;
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	        // Every failure, including bad JSON or a missing key, shows this same load-timeout
	        // message. Rows added before the failure stay on screen.
	        toast("加载超时，请稍后重新加载");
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
