/*
 * Shows a paged list of items fetched with typeid 188. onCreate reads the city arrays and the
 * optional "menu" title, checks login through MemberModel, then activity_kuailechufa builds the
 * screen and asks for page 1. Dragging the ScrollView to its bottom adds a loading footer, raises
 * page and asks for the next page. While that load runs, footFlag stays true so the same drag
 * cannot send a second request. doTaskComplete parses each JSON reply, drops the footer and
 * appends one tappable row per item, each opening ContentTypeShowActivity.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.model.MemberModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class KuaiLeChuFaActivity extends BaseUi implements OnClickListener {
	private static final int LISTS = 1;
	private View view;
	private PopupWindow popupWindow;
	String menu = "";// 由上一级传过来的标题
	String[] BottomList = null;
	String[] imgThumb = null;
	String[] arrCity;
	String[] arrCityID;
	private SensorManager mSensorManager = null;
	private Vibrator mVibrator = null;
	private boolean sensorControl = false;
	private MyListView contentLists;
	private RelativeLayout mImgUp;
	private RelativeLayout mImgDn;
	Bundle bundle;
	private String cityid = "130";
	private SimpleAdapter cityAdapter = null;
	private Boolean yaoyaoLayout = false;
	/**
	 * Page number last requested; reset to 1 whenever the list screen is built and raised by one
	 * per bottom load.
	 */
	private int page = 1;
	/**
	 * True from the start of a bottom load until a status 1 reply clears it; the touch listener
	 * checks it so one drag sends one request.
	 */
	Boolean footFlag = false;
	/**
	 * Footer inflated for a bottom load and removed from listbox when a reply arrives.
	 */
	View footView;
	String mid = null;
	String authcode = null;
	MemberModel memberModel = new MemberModel(this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		Resources res = getResources(); // 资源
		arrCity = res.getStringArray(R.array.hebei_city);
		arrCityID = res.getStringArray(R.array.hebei_city_id);
		Bundle bundle = this.getIntent().getExtras();
		// Only the "menu" key is read; without it the title stays the empty string.
		if (bundle.containsKey("menu")) {
			menu = bundle.getString("menu");
		}
		// 用户信息管理
		memberModel.checkLogin();
		activity_kuailechufa();
	}

	protected void onResume() {
		super.onResume();

		// 用户信息管理
		memberModel.checkLogin();

	}

	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
	}

	public void setMenu() {
		setTopTitle(menu);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	// 快乐出发
	public void activity_kuailechufa() {
		this.setContentView(R.layout.activity_kuailechufa);
		this.setMenu();

		// Resetting page and footFlag lets a rebuilt screen start again from page 1 with bottom
		// loading enabled.
		page = 1;
		footFlag = false;
		// The first page is requested without a page parameter; later pages add &page=N to the
		// same query.
		doTaskAsync(LISTS, L.url.product + "?typeid=188");

		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Bottom test: the view has scrolled and the content height is no more than
					// the visible height plus the offset, e.g. content 2000, view 800, scrollY
					// 1200 gives 2000 <= 2000.
					if (view.getScrollY() > 0 && scrollView.getChildAt(0).getMeasuredHeight() <= view.getHeight() + view.getScrollY()) {
						// Move events arrive many times per drag; this check lets only the first
						// one at the bottom start a load.
						if(footFlag == false) {
							// 已经滑动到底部了，加载下一页
							footFlag = true;
							LinearLayout listbox = (LinearLayout) findViewById(R.id.listbox);
							footView = View.inflate(KuaiLeChuFaActivity.this, R.layout.foot, null);
							listbox.addView(footView);
							((TextView) footView.findViewById(R.id.head_tipsTextView)).setText("正在加载");
							// page moves before the request so the URL carries the next number,
							// e.g. 1 becomes 2.
							page++;
							setStopLoadDialog = false;
							doTaskAsync(LISTS, L.url.product + "?typeid=188&page=" + page);
						}
					}

					break;
				}
				// Returning false leaves the event to the ScrollView so scrolling itself still
				// works.
				return false;
			}
		});
	}

	@Override
	public void doTaskComplete(int taskid, String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			switch (taskid) {
			case LISTS:
				if (status.equals("1")) {
					final LinearLayout listbox = (LinearLayout) findViewById(R.id.listbox);
					listbox.removeView(footView);
					footFlag = false;
					JSONArray jsonArray = jsonObject.getJSONArray("xx");
					int num = jsonArray.length();
					// Rows are added after those from earlier pages, so pages pile up in listbox
					// rather than replacing it.
					for(int i = 0; i < num; i++) {
						final JSONObject listObject = jsonArray.getJSONObject(i);
						View itemView = View.inflate(this, R.layout.tag_yaoyao_jiangpin, null);
						listbox.addView(itemView);
						((TextView) itemView.findViewById(R.id.jiangpin)).setText(listObject.getString("product"));
						TextPaint jiangpinPaint = ((TextView) itemView.findViewById(R.id.jiangpin)).getPaint();
						jiangpinPaint.setFakeBoldText(true);
						RemoteImageView webimg = (RemoteImageView) itemView.findViewById(R.id.webimg);
						webimg.setImageUrl(listObject.getString("thumb"));
						TextView desc = (TextView) itemView.findViewById(R.id.desc);
						desc.setText(listObject.getString("inputtime") + " | " + listObject.getString("city"));
						// Title and id are copied into finals so each row's listener keeps its own
						// item.
						final String tit = listObject.getString("product");
						final int tid = listObject.getInt("id");
						LinearLayout box = (LinearLayout) itemView.findViewById(R.id.box);
						box.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(KuaiLeChuFaActivity.this, ContentTypeShowActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("menu", tit);
								bundle.putString("id", String.valueOf(tid));
								// The detail screen gets the title, the id as a string and the
								// fixed atype kuailechufa.
								bundle.putString("atype", "kuailechufa");
								intent.putExtras(bundle);
								KuaiLeChuFaActivity.this.startActivity(intent);
							}
						});
					}
				} else if (status.equals("0")) {
					final LinearLayout listbox = (LinearLayout) findViewById(R.id.listbox);
					listbox.removeView(footView);
					// An empty first page shows a notice; an empty later page only loses its
					// footer.
					if(page == 1) toast("暂未找到任何信息"); 
				}
				break;
			}
		} catch (Exception e) {
			// Malformed JSON or a missing field stops the loop here, and rows already added stay
			// on screen.
			e.printStackTrace();
		}
	}
}
