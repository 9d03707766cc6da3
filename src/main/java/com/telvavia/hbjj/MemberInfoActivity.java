/*
 * Shows the member centre. onCreate reads mid and authcode from the "member" preferences and posts
 * them to the login URL under MEMBERINFO. On status 1, doTaskComplete keeps the returned profile
 * fields, writes phone and city to the "data" preferences and the returned mid and authcode back
 * to "member", then userinfo fills the views and wires the nickname and logout controls. Status 0
 * clears the stored credentials and closes the screen; any other status or a parse failure shows a
 * retry toast.
 */
package com.telvavia.hbjj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.sqllite.MemberSqlite;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 
 * 会员管理主页面
 */
public class MemberInfoActivity extends BaseUi implements OnClickListener {
	private final int MEMBERINFO = 1;
	LinkedList<HashMap<String, Object>> list;
	HashMap<String, Object> map;
	private MemberSqlite dbMember = new MemberSqlite(this);
	/**
	 * Starts at 0 and is replaced by the reply's jifen before anything shows it.
	 */
	private Integer jifen = 0;
	private String email = "";
	/**
	 * username and nickname stay null until a status 1 reply; userinfo runs only after that.
	 */
	private String username;
	private String phone = "";
	private String nickname;
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_member);
		this.setTopTitle("用户中心");
		
		// 认证用户
		SharedPreferences sharedata = getSharedPreferences("member", 0);
		// Either value is null when nothing was stored, and the request is still sent with it.
		String mid = sharedata.getString("mid", null);
		String authpasswd = sharedata.getString("authcode", null);

		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("mid", mid);
		urlParams.put("authcode", authpasswd);
		doPostTaskAsync(MEMBERINFO, L.url.memberLogin, urlParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Must run after the fields are set from a reply; it is called only from doTaskComplete.
	 */
	public void userinfo() {
		TextView reg_username = (TextView) findViewById(R.id.reg_username);
		reg_username.setText(username);

		TextView reg_email = (TextView) findViewById(R.id.reg_email);
		reg_email.setText(email);

		TextView user_jifen = (TextView) findViewById(R.id.jifen);
		// String.valueOf is needed because setText(int) would treat the number as a resource id.
		user_jifen.setText(String.valueOf(jifen));
		
		TextView user_nickname = (TextView) findViewById(R.id.nickname);
		user_nickname.setText(nickname);
		
		LinearLayout nicknamebox = (LinearLayout) findViewById(R.id.nicknamebox);
		nicknamebox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberInfoActivity.this, SetDefaultActivity.class);
				Bundle bundle = new Bundle();
				// SetDefaultActivity gets n=3 and the nickname; the listener reads nickname when
				// tapped, so it passes the value from the latest reply.
				bundle.putInt("n", 3);
				bundle.putString("v", nickname);
				intent.putExtras(bundle);
				MemberInfoActivity.this.startActivity(intent);
			}
		});
		Button loginout = (Button) findViewById(R.id.loginout);
		loginout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginout();
			}
		});
	}

	public void loginout() {
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to pick one of the two buttons.
		alertBuilder.setTitle("星河服务提示您：").setCancelable(false).setMessage("确定要退出当前用户登录？")
				.setNegativeButton("继续操作", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences.Editor sharedata = getSharedPreferences("member", 0).edit();
						// Logout writes empty strings into both keys rather than removing them,
						// then closes only this screen.
						sharedata.putString("mid", "");
						sharedata.putString("authcode", "");
						sharedata.commit();
						MemberInfoActivity.this.finish();
					}
				});
		final Dialog dialog = alertBuilder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			MemberInfoActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case MEMBERINFO:
				if(status.equals("1")) {
					// mid arrives as a number and is stored back as its decimal string, e.g. 42
					// becomes "42".
					final int mid = jsonObject.getInt("mid");
					final String authcode = jsonObject.getString("authcode");
					email = jsonObject.getString("email");
					jifen = jsonObject.getInt("jifen");
					username = jsonObject.getString("username");
					nickname = jsonObject.getString("nickname");
					// phone and city are optional; when absent, the values already in "data" stay;
					// city is saved under hbcityid.
					if(jsonObject.has("phone")) {
						phone = jsonObject.getString("phone");
						SharedPreferences.Editor sharedata = getSharedPreferences("data", 0).edit();
						sharedata.putString("phone", phone);
						sharedata.commit();
					}
					if(jsonObject.has("city")) {
						city = jsonObject.getString("city");
						SharedPreferences.Editor sharedata = getSharedPreferences("data", 0).edit();
						sharedata.putString("hbcityid", city);
						sharedata.commit();
					}
					// Stores the mid and authcode from this reply so the next launch sends them.
					SharedPreferences.Editor sharedata = getSharedPreferences("member", 0).edit();
					sharedata.putString("mid", String.valueOf(mid));
					sharedata.putString("authcode", authcode);
					sharedata.commit();
					String[] params = {String.valueOf(mid)};
					dbMember.getAllContent("mid=?", params, "", "0,1");
					userinfo();
				} else if(status.equals("0")) {
					// Clears the same two keys as logout before closing.
					SharedPreferences.Editor sharedata = getSharedPreferences("member", 0).edit();
					sharedata.putString("mid", "");
					sharedata.putString("authcode", "");
					sharedata.commit();
					finish();
				} else {
					toast("服务器延时，请重新操作");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse error also asks the user to retry, like an unknown status.
			toast("服务器延时，请重新操作");
		}
	}
}
