/*
 * Shows the result of a vehicle lookup and pages through its unprocessed violation records.
 * onCreate parses the JSON reply passed in the "wfinfos" extra. On any status other than "1" it
 * shows a dialog that closes the activity. Otherwise it fills the vehicle fields, turns an expiry
 * date within 90 days red, can save the plate to the JdcSqlite table, and builds the first page
 * with setWeiFaMsg. The pager buttons call toPage, which posts a signed request; the reply reaches
 * doTaskComplete, which sets thispage from temppage and redraws the list and the buttons. The page
 * counters and the three totals are shared by all of these steps.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseAuthCode;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.sqllite.JdcSqlite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机动车查询结果
 * 
 */
public class SrhJdcShowActivity extends BaseUi implements OnClickListener {
	/**
	 * Task id that toPage passes to doPostTaskAsync and that doTaskComplete matches to recognise a
	 * page reply.
	 */
	private static final int SRH_JDC = 2;
	/**
	 * Plate number and plate type from the first reply; toPage reuses them for every later page
	 * request.
	 */
	String hphm;
	String hpzl;

	JdcSqlite dbJdc = new JdcSqlite(this);
	/**
	 * The default of 3 is replaced by PAGENUM from the reply and is used both for the page count
	 * and for row numbering.
	 */
	int pagenum = 3;//每页显示多少条记录
	int thispage = 1;//当前页码
	/**
	 * The page a button asked for; it becomes thispage only when the reply arrives, so a failed
	 * request leaves the current page unchanged.
	 */
	int temppage = 1;//临时记录一个页码
	int pagetotal = 1;//总页数
	

	/**
	 * Kept as strings from the first reply: wfjltotal is parsed as an int for the page count, and
	 * all three appear in the summary line.
	 */
	String wfjltotal = "0";
	String kffstotal = "0";
	String fkjetotal = "0";

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 忽略传感器方向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srhjdcshow);
		this.setTopTitle("机动车查询结果");

		TextView mTextHphm = (TextView) findViewById(R.id.hphm);
		TextView mTextYxqz = (TextView) findViewById(R.id.yxqz);
		TextView mTextHpzl = (TextView) findViewById(R.id.hpzl);
		TextView mTextCsys = (TextView) findViewById(R.id.csys);
		TextView mTextZt = (TextView) findViewById(R.id.zt);

		// The caller must supply "wfinfos" (the raw JSON reply) and "remember" ("1" saves the
		// plate locally).
		Bundle bundle = getIntent().getExtras();
		String sinfos = bundle.getString("wfinfos");
		String remember = bundle.getString("remember");

		try {
			String status = "";
			JSONObject jsonObject = new JSONObject(sinfos);
			// status stays "" when the key is absent, which falls through to the timeout message
			// below.
			if (jsonObject.has("status")) {
				status = jsonObject.getString("status");
			}
			// "3" shows the server's msg, or a maintenance notice when there is none; "0" means a
			// wrong identification code; any other non-"1" value is treated as a timeout.
			if (!status.equals("1")) {
				String msg = "";
				if(status.equals("3")){
					
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
					}else{
						msg = "远程正在维护，请稍后查询";
					}
					
				}else if(status.equals("0")){
					msg = "识别代码输入错误";
				}else{
					msg = "加载超时，请稍后重新加载";
				}
				// The dialog cannot be cancelled, so its button, which finishes the activity, is
				// the only way out; code after this if/else still runs meanwhile.
				new android.app.AlertDialog.Builder(this)
						.setTitle("很抱歉！")
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton("点击返回",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).create().show();
			} else {
				// getString throws JSONException on any missing key, which jumps to the catch and
				// skips the list; the paging setup after the catch still runs with whatever was
				// parsed so far.
				hphm = jsonObject.getString("HPHM");
				hpzl = jsonObject.getString("HPZL");
				String yxqz = jsonObject.getString("YXQZ");
				String csys = jsonObject.getString("CSYS");
				String zt = jsonObject.getString("ZT");
				kffstotal = jsonObject.getString("KFFSTOTAL");
				fkjetotal = jsonObject.getString("FKJETOTAL");
				wfjltotal = jsonObject.getString("WFJLTOTAL");
				pagenum = jsonObject.getInt("PAGENUM");
				mTextHphm.setText(hphm);
				mTextYxqz.setText(yxqz);
				mTextHpzl.setText(hpzl);
				mTextCsys.setText(csys);
				mTextZt.setText(zt);

				// The banner appears only when both keys exist; its HTML images go through
				// imgGetter, and a tap opens ContentShowActivity, adding "url" only when adsurl is
				// non-empty.
				if (jsonObject.has("ads") && jsonObject.has("adsurl")) {
					String ads = jsonObject.getString("ads");
					final String adsurl = jsonObject.getString("adsurl");
					TextView v_ads = (TextView) findViewById(R.id.ads);
					v_ads.setText(Html.fromHtml(ads, imgGetter, null));
					v_ads.setVisibility(View.VISIBLE);
					v_ads.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setClass(SrhJdcShowActivity.this,
									ContentShowActivity.class);
							Bundle bundle = new Bundle();
							if (adsurl != null && adsurl.length() > 0) {
								bundle.putString("url", adsurl);
							}
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}

				// 判断有效期止，90天内到期时标红提醒
				long time2 = System.currentTimeMillis() / 1000;
				long time3 = 7776000; // 90天
				// 生成日期对象
				Calendar cal0 = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				Date date1 = null;
				// A missing or unparsable date leaves date1 null, so the colour is left unchanged.
				if (yxqz != null && yxqz.length() > 0) {
					try {
						date1 = simpleDateFormat.parse(yxqz);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (date1 != null) {
					cal0.setTime(date1);
					if ((cal0.getTimeInMillis() / 1000 - time2) < time3) {
						mTextYxqz.setTextColor(Color.RED);
					}
				}

				// 把号牌号码、号牌种类和有效期止存入数据库
				if (remember.equals("1")) {
					String[] params = { hphm, hpzl };
					// Looks up rows for this plate and type, ordered by id, with "0,1" as the
					// limit argument; at most the first is used.
					ArrayList<ArrayList<String>> infos = dbJdc.getAllContent(
							"hphm=? AND hpzl=?", params, "id ASC", "0,1");
					int total = infos.size();
					ContentValues dbValues = new ContentValues();
					dbValues.put("yxqz", yxqz);
					// With no match, a row with all three columns is inserted; otherwise only yxqz
					// is updated on the row whose first column is used as its id.
					if (total <= 0) {
						// 创建新的记录
						dbValues.put("hphm", hphm);
						dbValues.put("hpzl", hpzl);
						dbJdc.create(dbValues);
					} else {
						// 更新记录
						ArrayList<String> rRow = infos.get(0);
						String jdcid = rRow.get(0);
						String[] params1 = { jdcid };
						dbJdc.updateSql(dbValues, "id=?", params1);
					}
				}
			}

			// 未处理的违法行为
			LinearLayout mainline = (LinearLayout) findViewById(R.id.label_jdcwf_wf);
			// Runs after both branches above. An empty string means no records: a placeholder text
			// is shown and the pager hidden; otherwise setWeiFaMsg reads the same key as an array.
			String wfxx = jsonObject.getString("WFXX");
			if (wfxx == null || wfxx.equals("") || wfxx.length() <= 0) {
				TextView newTextView = new TextView(this);
				newTextView.setText("没有未处理的违法行为！");
				newTextView.setId(1);
				newTextView.setTextSize((float) 18);
				newTextView.setTextColor(Color.rgb(0, 0, 0));
				newTextView.setGravity(Gravity.CENTER);
				mainline.addView(newTextView);

				LinearLayout bottompage =(LinearLayout)findViewById(R.id.page);
				bottompage.setVisibility(View.GONE);
			} else {
				// The pager is hidden when every record fits on one page, e.g. 3 records with
				// pagenum 3.
				if(Integer.valueOf(wfjltotal)<=pagenum){
					LinearLayout bottompage =(LinearLayout)findViewById(R.id.page);
					bottompage.setVisibility(View.GONE);
				}
				setWeiFaMsg(jsonObject);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Ceiling division: 7 records with pagenum 3 gives 7%3=1, so 7/3+1 = 3 pages; 6 gives 2; 0
		// gives 0 pages.
		if(Integer.valueOf(wfjltotal)%pagenum==0){
			pagetotal = Integer.valueOf(wfjltotal)/pagenum;
		}else{
			pagetotal = (Integer.valueOf(wfjltotal)/pagenum)+1;
		}
		//设置页码显示
		TextView pageStatus = (TextView)findViewById(R.id.pageStatus);
		pageStatus.setText("1/"+pagetotal);

		//下页
		Button nextPage = (Button)findViewById(R.id.nextPage);
		nextPage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Clamped to pagetotal, so pressing next on the last page re-requests that page.
				temppage = (thispage+1)>pagetotal?pagetotal:(thispage+1);
				toPage(temppage);

			}
		});
		//上页
		Button lastPage = (Button)findViewById(R.id.lastPage);
		lastPage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Clamped to 1 in the same way.
				temppage = (thispage-1)>=1?(thispage-1):1;
				toPage(temppage);
			}
		});
		//首页
		Button firstPage = (Button)findViewById(R.id.firstPage);
		firstPage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				temppage = 1;
				toPage(temppage);
			}
		});
		//尾页
		Button finalPage = (Button)findViewById(R.id.finalPage);
		finalPage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				temppage = pagetotal;
				toPage(temppage);
			};
		}); 
		// Sets the initial button state for page 1.
		setPageBtnStatus();
	}
    
	//设置分页按钮状态
	public void setPageBtnStatus(){
		//上页和首页
		Button lastPage = (Button)findViewById(R.id.lastPage);
    	// Redraws the four pager buttons from thispage and pagetotal. Buttons at an end get the
    	// grey drawable and setClickable(false), the rest the normal drawable. It also updates the
    	// "thispage/pagetotal" label. It is called from onCreate and after each page reply.
    	Button firstPage = (Button)findViewById(R.id.firstPage);
    	//下页和尾页
    	Button nextPage = (Button)findViewById(R.id.nextPage);
    	Button finalPage = (Button)findViewById(R.id.finalPage);
    	//设置上页首页按钮显示的状态
    	if(thispage==1){
    		lastPage.setBackgroundResource(R.drawable._bg_srh_btn1);
    		lastPage.setClickable(false);
    		firstPage.setBackgroundResource(R.drawable._bg_srh_btn1);
    		firstPage.setClickable(false);
    	}else{
    		lastPage.setBackgroundResource(R.drawable._bg_srh_btn);
    		lastPage.setClickable(true);
    		firstPage.setBackgroundResource(R.drawable._bg_srh_btn);
    		firstPage.setClickable(true);
    	}
    	//设置下页尾页按钮显示的状态
    	if(thispage==pagetotal||pagetotal<=1){
    		// Next and last are disabled on the last page and whenever there is at most one page,
    		// which covers pagetotal 0 when there are no records.
    		nextPage.setBackgroundResource(R.drawable._bg_srh_btn1);
    		nextPage.setClickable(false);
    		finalPage.setBackgroundResource(R.drawable._bg_srh_btn1);
    		finalPage.setClickable(false);
    	}else{
    		nextPage.setBackgroundResource(R.drawable._bg_srh_btn);
    		nextPage.setClickable(true);
    		finalPage.setBackgroundResource(R.drawable._bg_srh_btn);
    		finalPage.setClickable(true);
    	}
    	//设置页码显示
    	TextView pageStatus = (TextView)findViewById(R.id.pageStatus);
    	pageStatus.setText(thispage+"/"+pagetotal);
	}
	
	
	//未处理的违法信息
	public void setWeiFaMsg(JSONObject jsonObject) throws JSONException {
		// removeAllViews drops the previous page's rows and summary before one
		// tag_show_jdc_wfcx_list row is inflated per element of the WFXX array.
		LinearLayout mainline = (LinearLayout) findViewById(R.id.label_jdcwf_wf);
		mainline.removeAllViews();
		JSONArray wfJsonArray = jsonObject.getJSONArray("WFXX");
		int num = wfJsonArray.length();
		for (int i = 0; i < num; i++) {
			final View itemview = View.inflate(SrhJdcShowActivity.this,
					R.layout.tag_show_jdc_wfcx_list, null);
			itemview.setId(i);
			mainline.addView(itemview);

			JSONObject oj = wfJsonArray.getJSONObject(i);

			TextView xuhao = (TextView) itemview.findViewById(R.id.xuhao);
			// Numbering continues across pages: page 2 with pagenum 3 numbers its rows 4, 5, 6.
			// This relies on doTaskComplete setting thispage before calling this method.
			xuhao.setText(String.valueOf((thispage-1)*pagenum + i + 1));

			TextView kffs = (TextView) itemview.findViewById(R.id.kffs);
			// A missing key throws JSONException out of this method, leaving the rows added so far
			// without the summary line.
			kffs.setText(oj.getString("KFFS"));

			TextView wfsj = (TextView) itemview.findViewById(R.id.wfsj);
			wfsj.setText(oj.getString("WFSJ"));

			TextView fine = (TextView) itemview.findViewById(R.id.fine);
			fine.setText(oj.getString("FINE") + "元");

			TextView cjjg = (TextView) itemview.findViewById(R.id.cjjg);
			cjjg.setText(oj.getString("FXJG"));

			TextView wfdz = (TextView) itemview.findViewById(R.id.wfdz);
			wfdz.setText(oj.getString("WFDZ"));

			TextView wfxw = (TextView) itemview.findViewById(R.id.wfxw);
			wfxw.setText(oj.getString("WFXW"));

			TextView clbj = (TextView) itemview.findViewById(R.id.clbj);
			clbj.setText(oj.getString("CLBJ"));

			// 点击表格时显示隐藏的行
			TableLayout jdcwfcxbox = (TableLayout) itemview
					.findViewById(R.id.jdcwfcxbox);
			// A tap makes the tab_xuhao, tab_cjjg and tab_clbj rows of that item visible; nothing
			// here hides them again.
			jdcwfcxbox.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					TableRow xuhao = (TableRow) itemview
							.findViewById(R.id.tab_xuhao);
					xuhao.setVisibility(View.VISIBLE);

					TableRow cjjg = (TableRow) itemview
							.findViewById(R.id.tab_cjjg);
					cjjg.setVisibility(View.VISIBLE);

					TableRow clbj = (TableRow) itemview
							.findViewById(R.id.tab_clbj);
					clbj.setVisibility(View.VISIBLE);
				}
			});

		}

		// 统计信息
		TextView newTextView = new TextView(this);
		// The totals always come from the first reply, and inserting at index 0 puts this line
		// above the rows.
		newTextView.setText("共 " + wfjltotal + "条违法记录,扣 " + kffstotal + "分,罚 "
				+ fkjetotal + " 元");
		newTextView.setId(1);
		newTextView.setTextSize((float) 15);
		newTextView.setTextColor(Color.rgb(80, 80, 80));
		newTextView.setGravity(Gravity.CENTER);
		newTextView.setPadding(0, 0, 0, 10);
		mainline.addView(newTextView, 0);
	}

	// 点击返回键关闭当前窗体
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated, so the menu stays empty.
		return true;
	}

	/**
	 * The activity is registered as a click listener, but this handler ignores every click.
	 */
	@Override
	public void onClick(View arg0) {
	}

	// 异步任务完成时回调 taskid:任务ID，result：获得的结果
	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		// Only SRH_JDC replies are handled. A reply that fails to parse is only printed, so the
		// previous page and thispage stay as they were.
		try {
			JSONObject jsonObject = new JSONObject(result);
			switch (taskid) {
			case SRH_JDC:
				thispage = temppage;
				setWeiFaMsg(jsonObject);
				setPageBtnStatus();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//通过PAGE获取分页数据
	public void toPage(int page){
       // hphminfo has the form "<seconds>_<hphm>_<hpzl>". It is signed with
       // BaseAuthCode.getJdcAuthCode and posted with the page number to L.url.jdccx.
       Long currtime = System.currentTimeMillis()/1000;
       String hphminfo = currtime+"_"+hphm+"_"+hpzl;
       
       BaseAuthCode authClass = new BaseAuthCode(this);
       String sign = authClass.getJdcAuthCode(hphminfo);
       setStopLoadDialog = true;
       
       HashMap<String, String> map = new HashMap<String, String>();
       map.put("hphminfo", hphminfo);
       map.put("sign", sign);
       map.put("page", String.valueOf(page));
	   doPostTaskAsync(SRH_JDC, L.url.jdccx, map );
	}
	
	
	// 从路径加载图片并按原始宽高设置边界
	// A web address or a missing file gives no drawable; Html then shows its own placeholder.
	Html.ImageGetter imgGetter = new Html.ImageGetter() {
		// Loads from a local file path and sets the bounds to the image's natural size so Html can
		// lay it out; a null drawable is returned unchanged.
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			drawable = Drawable.createFromPath(source);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};
}
