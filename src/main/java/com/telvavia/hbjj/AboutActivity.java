/*
 * Shows the installed version and asks the server whether a newer one exists. onCreate starts task
 * VERSION, and its JSON reply arrives in doTaskComplete, which shows the result text. When the
 * reply's status is "1", doTaskComplete also shows an update button whose click starts a
 * BaseUpdateNotice check.
 */
package com.telvavia.hbjj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.BaseUpdateNotice;

import org.json.JSONObject;

public class AboutActivity extends BaseUi implements View.OnClickListener {
	Bundle bundle;
	private final int VERSION=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//屏幕方向不随传感器改变
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_1);
		setTopTitle("版本更新");
		final TextView version=(TextView)findViewById(R.id.version);
		version.setText("当前版本 v2.4.6.2");
		// The reply comes back in doTaskComplete under the same task id, VERSION, which is how the
		// switch there finds it.
		doTaskAsync(VERSION,L.url.checkVersion+"?version="+L.base.versionName);
	
	}

	@Override
	public void doTaskComplete(int taskid,String result){
		super.doTaskComplete(taskid, result);
		try {
			// A reply that is not JSON or has no status throws here and is only printed, so the
			// screen stays unchanged.
			JSONObject jsonObject = new JSONObject(result);
			String status=jsonObject.getString("status");
			switch(taskid){
			case VERSION:
				// Any status other than "1" or "0" leaves the text as the layout set it.
				if(status.equals("1")){
					TextView newversion=(TextView)findViewById(R.id.newversion);
					newversion.setText("检测到新版本: "+jsonObject.getString("newversion"));
					Button update=(Button)findViewById(R.id.update);
					update.setVisibility(View.VISIBLE);
					update.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Both flags are set before checkUpdate is called, so that call runs
							// with them already in place.
							BaseUpdateNotice baseUpdate= new BaseUpdateNotice(AboutActivity.this);
							//手动检测设置提示信息为false
							baseUpdate.showToast=false;
							//设置强制更新
							baseUpdate.forceUpdate=true;
							//开始检测
							baseUpdate.checkUpdate();
						}
					});
				}else if(status.equals("0")){
					TextView newversion=(TextView)findViewById(R.id.newversion);
					newversion.setText("最新版本");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onClick(View arg0) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press finishes the activity; auto-repeats do not, and
		// super still gets every event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
