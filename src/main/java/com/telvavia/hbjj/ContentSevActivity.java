/*
 * Shows text entries fetched from a server for one category. onCreate reads the title, category id
 * and base URL from the intent extras and starts a GET_INFO request. The result comes back in
 * doTaskComplete under the same task id. That method parses it as JSON and fills the cbox
 * container with one inflated row per entry, or with a single notice when status is not "1".
 */
package com.telvavia.hbjj;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.sqllite.ContentSqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSevActivity extends BaseUi {

	private static final int GET_INFO = 1;

	ContentSqlite dbContent;
	LinkedList<HashMap<String, Object>> list;
	String[] arrCity, arrCityID;
	ArrayList<ArrayList<String>> infos;
	HashMap<String, Object> map;

	public ContentSevActivity() {
		dbContent = new ContentSqlite(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras returns null for an intent without extras, and the getString calls below would
		// then throw.
		Bundle bundle = this.getIntent().getExtras();
		String menu = bundle.getString("menu");
		String typeid = bundle.getString("typeid");
		String sUrl = bundle.getString("sUrl");
		this.setContentView(R.layout.activity_content_sev);

		// 操作顶部
		this.setTopTitle(menu);
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The query is appended with "?", so sUrl must not carry its own query; typeid "3" gives
		// sUrl?typeid=3.
		this.doTaskAsync(GET_INFO, sUrl + "?typeid=" + typeid);
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject data = new JSONObject(result);
			String status = data.getString("status");
			switch (taskid) {
			case GET_INFO:
				LinearLayout chexing_cbox = (LinearLayout) this.findViewById(R.id.cbox);
				// Cleared first so a repeated result replaces old rows; if parsing fails midway,
				// rows already added stay alongside the toast.
				chexing_cbox.removeAllViews();
				// 如果数据存在
				if (status.equals("1")) {
					JSONArray jsonArray = data.getJSONArray("xx");
					// 开始循环数据
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						// 读取模板
						View itemview = View.inflate(this, R.layout.tag_sev_chexing, null);
						// Each row's id is its array index, running 0 to num-1.
						itemview.setId(i);

						// 设置模版参数
						chexing_cbox.addView(itemview);
						TextView type = (TextView) itemview.findViewById(R.id.type);
						type.setText(jsonObject1.getString("line"));

						TextView content = (TextView) itemview.findViewById(R.id.content);
						
						// Spaces are dropped and each CRLF doubled to leave a blank line between
						// paragraphs, e.g. "a b\r\nc" becomes "ab\r\n\r\nc".
						String c = jsonObject1.getString("c");
						c = c.replace(" ", "");
						c = c.replace("\r\n", "\r\n\r\n");
						content.setText(c);
					}

				} else {
					// 输出提示内容
					TextView tv = new TextView(this);
					tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv.setText("很抱歉，没有找到任何信息");
					tv.setTextColor(Color.rgb(100, 100, 100));
					tv.setPadding(0, 8, 0, 0);
					tv.setLineSpacing(3f, 1f);
					tv.setTextSize(17f);
					chexing_cbox.addView(tv);
				}

				break;

			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			toast("没有获取到任何信息");
		}
	}

	// 监听物理返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a held key finishes; the event still goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
