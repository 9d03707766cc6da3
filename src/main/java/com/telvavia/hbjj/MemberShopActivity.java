/*
 * Runs the points-mall screen: an ad banner, the member's current points and a list of featured
 * items, with taps leading to city item lists or web pages. onCreate first shows the banner cached
 * in the "adv" preferences, or a bundled drawable, then posts one request with the login params.
 * doTaskComplete updates the banner from the reply and stores it back to preferences, renders the
 * points as HTML and fills the list. Every city LinearLayout shares onClick, which opens
 * MemberShopListActivity for that city. Two text links open ContentShowActivity with a fixed page.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvavia.hbjj.adapter.MemberShopListAdapter;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.RemoteImageSaveFileView;
import com.telvavia.hbjj.extend.NoScrollListView;
import com.telvavia.hbjj.model.MemberModel;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberShopActivity extends BaseUi implements View.OnClickListener {

	/**
	 * The one task id this screen sends and checks in doTaskComplete.
	 */
	final private static int SHOPLIST_POSID = 1;

	MemberModel memberModel = new MemberModel(this);
	HashMap<String, Object> map;
	/**
	 * Items from the reply, with string values under thumb, title, point, catid and id, the same
	 * keys the list screen passes to MemberShopListAdapter.
	 */
	LinkedList<HashMap<String, Object>> listdatas = new LinkedList<HashMap<String, Object>>();
	/**
	 * Becomes true after a successful reply has filled the list and scrolled back to the top.
	 */
	private Boolean Scrollvflag = false;
	/**
	 * Banner image URL cached from an earlier reply; read in onCreate and checked again in
	 * doTaskComplete before the cache is rewritten.
	 */
	private String adv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_shop);
		// 设置页面标题
		setTopTitle("积分商城");
		// Mode 0 is MODE_PRIVATE. Reading the cache here lets the banner appear before the network
		// reply arrives.
		SharedPreferences sharedata = getSharedPreferences("adv", 0);
		adv = sharedata.getString("mshop", null);
		final String adv_url = sharedata.getString("mshop_url", null);
		// 广告推荐
		RemoteImageSaveFileView mshop_adv = (RemoteImageSaveFileView) findViewById(R.id.mshop_adv);
		// A missing or empty cached URL falls back to the bundled drawable, with no click handler;
		// a cached image without a cached link URL shows but does nothing on tap.
		if (adv != null && adv.length() > 0) {
			mshop_adv.setDefaultPath("adv");
			mshop_adv.setImageUrl(adv);
			if (adv_url != null && adv_url.length() > 0) {
				mshop_adv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 跳转代码
						Intent intent = new Intent(MemberShopActivity.this,
								ContentShowActivity.class);
						Bundle bundle = new Bundle();
						// 网页
						bundle.putString("url", adv_url);
						intent.putExtras(bundle);
						MemberShopActivity.this.startActivity(intent);
					}
				});
			}
		}else{
			mshop_adv.setImageResource(R.drawable.myshop_ads);
		}
		HashMap<String, String> urlParams = memberModel.getLoginParams(null);
		// Sent with type=posid added to the login params; when there are no login params, nothing
		// is requested and the points and list stay blank.
		if (urlParams != null) {
			urlParams.put("type", "posid");
			doPostTaskAsync(SHOPLIST_POSID, L.url.member_shoplist,
					urlParams);
		}

		// 点击区域跳转
		((LinearLayout) findViewById(R.id.shop_sjz)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_xt)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_lf)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_cd)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_hd)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_qhd)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_ts)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_cz)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_bd)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.shop_zjk)).setOnClickListener(this);

		((TextView) findViewById(R.id.jifenmingxi))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 跳转代码
						Intent intent = new Intent(MemberShopActivity.this,
								ContentShowActivity.class);
						Bundle bundle = new Bundle();
						// 网页
						bundle.putString("menu", "积分明细");
						// Passes a menu label along with a fixed page URL, whereas the banner
						// listeners pass only a url.
						bundle.putString("url",
								"http://www.traffic-portal.example/phone/szjj/show?catid=95&id=23983");
						intent.putExtras(bundle);
						MemberShopActivity.this.startActivity(intent);
					}
				});
		((TextView) findViewById(R.id.huoqujifen))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 跳转代码
						Intent intent = new Intent(MemberShopActivity.this,
								ContentShowActivity.class);
						Bundle bundle = new Bundle();
						// 网页
						bundle.putString("menu", "如何获取积分");
						bundle.putString("url",
								"http://www.traffic-portal.example/phone/szjj/show?catid=95&id=23984");
						intent.putExtras(bundle);
						MemberShopActivity.this.startActivity(intent);
					}
				});
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(MemberShopActivity.this,
				MemberShopListActivity.class);
		Bundle bundle = new Bundle();
		// An id not listed here falls to default and starts the list screen with an empty bundle,
		// so that screen keeps its default empty cityid.
		switch (view.getId()) {
		case R.id.shop_sjz:
			bundle.putString("cityid", "130");
			bundle.putString("cityname", "石家庄");
			break;
		case R.id.shop_xt:
			bundle.putString("cityid", "134");
			bundle.putString("cityname", "邢台");
			break;
		case R.id.shop_lf:
			bundle.putString("cityid", "139");
			bundle.putString("cityname", "廊坊");
			break;
		case R.id.shop_cd:
			bundle.putString("cityid", "137");
			bundle.putString("cityname", "承德");
			break;
		case R.id.shop_hd:
			bundle.putString("cityid", "133");
			bundle.putString("cityname", "邯郸");
			break;
		case R.id.shop_qhd:
			bundle.putString("cityid", "132");
			bundle.putString("cityname", "秦皇岛");
			break;
		case R.id.shop_ts:
			bundle.putString("cityid", "131");
			bundle.putString("cityname", "唐山");
			break;
		case R.id.shop_cz:
			bundle.putString("cityid", "138");
			bundle.putString("cityname", "沧州");
			break;
		case R.id.shop_bd:
			bundle.putString("cityid", "135");
			bundle.putString("cityname", "保定");
			break;
		case R.id.shop_zjk:
			bundle.putString("cityid", "136");
			bundle.putString("cityname", "张家口");
			break;
		default:
			break;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		if (Scrollvflag) {

		}
		super.onResume();
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case SHOPLIST_POSID:
				if (status.equals("1")) {
					String point = jsonObject.getString("point");
					TextView mypoint = (TextView) findViewById(R.id.mypoint);
					// The banner is only replaced when the reply has "adv". In that case a missing
					// "adv_url" throws, which jumps to the catch block and skips the points text
					// and the list.
					if (jsonObject.has("adv")) {
						// 广告推荐
						RemoteImageSaveFileView mshop_adv = (RemoteImageSaveFileView) findViewById(R.id.mshop_adv);
						mshop_adv.setDefaultPath("adv");
						String advpath = jsonObject.getString("adv");
						final String adv_url = jsonObject.getString("adv_url");
						mshop_adv.setImageUrl(jsonObject.getString("adv"));
						// When this branch runs, both banner values are written back so the next
						// onCreate shows them at once. A click handler is attached only when the
						// link URL is not empty.
						if (adv == null || adv != advpath) {
							SharedPreferences.Editor sharedata = getSharedPreferences(
									"adv", 0).edit();
							sharedata.putString("mshop", advpath);
							sharedata.putString("mshop_url", adv_url);
							// commit writes synchronously on the UI thread before the listener is
							// attached.
							sharedata.commit();
							if (adv_url != null && adv_url.length() > 0) {
								mshop_adv
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												// 跳转代码
												Intent intent = new Intent(MemberShopActivity.this,
														ContentShowActivity.class);
												Bundle bundle = new Bundle();
												// 网页
												bundle.putString("url",
														adv_url);
												intent.putExtras(bundle);
												MemberShopActivity.this
														.startActivity(intent);
											}
										});
							}
						}
					}
					StringBuilder builder = new StringBuilder();
					builder.append("当前积分");
					// Html.fromHtml renders these tags, so a point of "120" shows as 当前积分 followed
					// by a large, bold, orange 120 and then 分.
					builder.append("<font color=\"#ff7802\"><strong><big><big>");
					builder.append(point);
					builder.append("</big></big></strong></font>");
					builder.append("分");
					mypoint.setText(Html.fromHtml(builder.toString()));

					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					for (int i = 0; i < num; i++) {
						JSONObject oj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("thumb", oj.getString("thumb"));
						map.put("title", oj.getString("title"));
						map.put("point", oj.getString("point"));
						map.put("catid", oj.getString("catid"));
						map.put("id", oj.getString("id"));
						listdatas.addLast(map);
					}

					NoScrollListView shoplist = (NoScrollListView) findViewById(R.id.shoplist);
					// A new adapter is built on each successful reply; since the request is sent
					// only from onCreate, this happens once per screen.
					shoplist.setAdapter(new MemberShopListAdapter(
							MemberShopActivity.this, listdatas));
					// scrollView 回到顶部
					ScrollView scrollv = (ScrollView) findViewById(R.id.scrollv);
					// Brings the ScrollView back to its top after the list has been filled.
					scrollv.smoothScrollTo(0, 0);
					Scrollvflag = true;
				} else if (status.equals("-1")) {
					memberModel.tologin(MemberShopActivity.this);
				} else if (status.equals("0")) {
					// Status "0" shows the server's msg as a toast, and the screen keeps its
					// cached banner.
					toast(jsonObject.getString("msg"));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
