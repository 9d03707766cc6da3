/*
 * Lets a logged-in member change the password: the button handler checks all three fields locally
 * and only then posts the old and new passwords, passed through MemberModel.getLoginParams, under
 * EDITPASSWD. doTaskComplete closes the screen on status 1 and otherwise shows the server's msg if
 * one was sent.
 */
package com.telvavia.hbjj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.extend.Regular;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;

import org.json.JSONObject;

public class MemberEditPasswdActivity extends BaseUi implements OnClickListener{
	private final int EDITPASSWD = 1;
	MemberModel memberModel = new MemberModel(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_member_editpasswd);
		this.setTopTitle("修改会员密码");
		final Button checkedit = (Button) findViewById(R.id.checkedit);
		checkedit.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				final String oldpasswd = ((EditText)findViewById(R.id.edit_oldpasswd)).getText().toString();
				final String newpasswd = ((EditText)findViewById(R.id.edit_newpasswd)).getText().toString();
				final String againpasswd = ((EditText)findViewById(R.id.edit_againpasswd)).getText().toString();
				// Checks run in order and stop at the first failure, so only one toast shows; the
				// old password is only checked against Regular.checkPasswd here, and nothing local
				// compares it with a stored value.
				if(!Regular.checkPasswd(oldpasswd)) {
					toast("旧密码错误");
				} else if(!Regular.checkPasswd(newpasswd)) {
					toast("新密码格式为6-20位");
				} else if(!againpasswd.equals(newpasswd)) {
					toast("两次输入的密码不一致");
				} else {
					//首先应该与服务器进行同步 
					HashMap<String, String> urlParams = memberModel.getLoginParams("p1=" + oldpasswd + "&p2=" + newpasswd);
					doPostTaskAsync(EDITPASSWD, L.url.membereditpasswd, urlParams);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case EDITPASSWD:
				if(status.equals("1")) {
					toast("修改成功");
					this.finish();
				} else {
					// A failure reply without msg ends with no message at all.
					if(jsonObject.has("msg")) {
						toast(jsonObject.getString("msg"));
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 ignores auto-repeat from a held back key; the super call still
		// runs afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
