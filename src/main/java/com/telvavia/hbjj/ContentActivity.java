/*
 * Shows a paged list of articles for one site, filtered by category, position or city, first from
 * cached rows and then from the server. onCreate reads the intent extras and picks a layout.
 * initNewList then fills the shared list from the ContentSqlite cache and starts task 1, either
 * for items newer than the cache or for a first batch when the cache is empty. doTaskComplete
 * merges the replies: task 1 puts items at the top and caches them, and task 2 appends older ones.
 * The fields cid and lid hold the listorder of the top and bottom items and set the range of each
 * next request, while flag blocks a second page request while one is pending.
 */
package com.telvavia.hbjj;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.MyListView;
import com.telvavia.hbjj.sqllite.ContentSqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentActivity extends BaseUi {

	/**
	 * Never set on the list view; it shares list with gridAdapter, and item clicks read rows
	 * through it.
	 */
	private SimpleAdapter simpleAdapter = null;
	private GridAdapter gridAdapter = null;
	/**
	 * Each map holds title, desc (prefixed with two tabs), inputtime, id and catid; gridAdapter
	 * reads it directly.
	 */
	LinkedList<HashMap<String, Object>> list;
	HashMap<String, Object> map;
	private MyListView contentLists;

	String menu="";
	private String catid="";
	private String siteid="";
	private String posid="";
	private String cityid="";
	/**
	 * cid is the listorder of the top item and is sent to fetch newer rows; lid is the listorder
	 * of the bottom item and is sent to page down. "0" in lid means no batch has set it yet.
	 */
	private String cid="0";
	private String lid="0";
	/**
	 * 1 while a task-2 request is pending; doTaskComplete sets it back to 0, on failure too.
	 */
	private int flag=0;
	private PopupWindow popupWindow;
	private View cityView;
	private SimpleAdapter cityAdapter;
	ArrayList<ArrayList<String>> infos;
	ContentSqlite dbContent = new ContentSqlite(this);
	/**
	 * Parallel arrays: arrCity[i] is the display name for the id arrCityID[i].
	 */
	String arrCity[];
	String arrCityID[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentLists = (MyListView) findViewById(R.id.contentLists);
		Bundle bundle=this.getIntent().getExtras(); 
		siteid=bundle.getString("siteid");
		menu=bundle.getString("menu");
		if(bundle.containsKey("catid")) catid=bundle.getString("catid");
		if(bundle.containsKey("posid")) posid=bundle.getString("posid");
		// template defaults to 0. A non-zero template outside the city case sets no layout and
		// loads no list.
		int template=0;
		if(bundle.containsKey("template")) template=bundle.getInt("template");
		// Only catid "65" on siteid "1" gets the layout with the city picker.
		if(catid.equals("65") && siteid.equals("1")){
			setContentView(R.layout.activity_content_city);
			setTopTitle(menu);
			TextView selectCity=(TextView)findViewById(R.id.sCity);
			Resources res = getResources();
			arrCity= res.getStringArray(R.array.hebei_city);
			arrCityID= res.getStringArray(R.array.hebei_city_id);
			// OnItemClickListenerImp2 passes cityid when it reopens this activity, and the
			// matching name is shown in sCity.
			if(bundle.containsKey("cityid")){
				cityid=bundle.getString("cityid");
				for(int i=0;i<arrCityID.length-1;i++){
					if(arrCityID[i].equals(cityid)){
						selectCity.setText(arrCity[i]);
					}
				}
			}
			Button back = (Button) findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			selectCity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCityWindow(v);
				}
			});
			initNewList();
		}else if(template==0){
			setContentView(R.layout.activity_content);
			setTopTitle(menu);
			Button back = (Button) findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			initNewList();
		}
	}
	private void initNewList() {
		list = new LinkedList<HashMap<String, Object>>();
		String[] value;
		// With a posid the cache is filtered by position and site. Otherwise it is filtered by
		// category, site and city, and cityid stays empty when none was passed.
		String condition="";
		if(posid!=null && posid.length()>0){
			value= new String[] { posid,siteid};
			condition="posid=? AND siteid=?";
		}else if(cityid!=null && cityid.length()>0){
			value= new String[] { catid,siteid,cityid};
			condition="catid=? AND siteid=? AND city=?";
		}else{
			value= new String[] { catid,siteid,cityid};
			condition="catid=? AND siteid=? AND city=?";
		}
		//在这里读取缓存数据
		infos = dbContent.getAllContent(condition, value, "listorder DESC", "0,10");
		int infosCount = infos.size();
		if(infosCount!=0){
			for (int i = 0; i < infosCount; i++) {
				ArrayList<String> rRow = infos.get(i);
				// Index 10 holds the value compared against listorder in the delete below.
				// Example: cached rows 50 down to 41 give cid 50 and lid 41.
				if(i==0) cid=rRow.get(10);
				if(i==infosCount-1) lid=rRow.get(10);
				map = new HashMap<String, Object>();
				map.put("title", rRow.get(4));
				String desc="\t\t"+rRow.get(5);
				map.put("desc", desc);
				map.put("inputtime", rRow.get(6));
				map.put("id", rRow.get(1));
				map.put("catid", rRow.get(2));
				list.add(i, map);
			}
			updateList();
	        contentLists.onClick();
			//更新数据
			setStopLoadDialog=false;
			String httpUrl="http://www.traffic-news.example/phone/szjj/content?catid=" + catid + "&siteid=" +siteid+ "&city=" + cityid+ "&posid=" + posid+ "&cid=" + cid;
			// cid rides along so that doTaskComplete can place the reply above the cached rows.
			doTaskAsync(1,httpUrl);
			//删除所有数据小于制定ID的数据
			String[] delvalue;
			String condition2="";
			if(posid!=null && posid.length()>0){
				delvalue= new String[] { posid,siteid,lid};
				condition2="posid=? AND siteid=? AND listorder<?";
				dbContent.delete( condition2, delvalue);
			}
			else if(cityid!=null && cityid.length()>0){
				delvalue= new String[] { catid,siteid,cityid,lid};
				condition2="catid=? AND siteid=? AND city=? AND listorder<?";
				dbContent.delete( condition2, delvalue);
			}else if(catid!=null && catid.length()>0){
				// "" for city matches the empty cityid used in the cache query above.
				delvalue= new String[] { catid,siteid,"",lid};
				condition2="catid=? AND siteid=? AND city=? AND listorder<?";
				dbContent.delete( condition2, delvalue);
			}
		}else{
			//执行正常流程
			String httpUrl="http://www.traffic-news.example/phone/szjj/content?catid=" + catid + "&siteid=" +siteid+ "&city=" + cityid+ "&posid=" + posid;
			// No cache: lid is still "0", so this first reply sets both cid and lid.
			doTaskAsync(1,httpUrl);
		}
	}
	/**
	 * Builds the popup on the first call only and reuses it; later calls only reposition it and
	 * show it.
	 */
	public void showCityWindow(View v){
		if(popupWindow==null){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			cityView=inflater.inflate(R.layout.activity_sslk_citylist, null);
			ListView cityLists=(ListView)cityView.findViewById(R.id.lvGroup);
			cityLists.setDivider(null);//去除条目分隔线
			LinkedList<Map<String, Object>> citylist = new LinkedList<Map<String, Object>>();
			new HashMap<String, Object>();
			for (int i = 0; i < arrCity.length-1; i++) {
				// Only the name is displayed; cityid is read back from the same map on click.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("city", arrCity[i]);
				map.put("cityid", arrCityID[i]);
				citylist.add(map);
			}
			cityAdapter = new SimpleAdapter(this, citylist,
					R.layout.tag_sslk_city_lists, new String[] { "city" },
					new int[] { R.id.itemName });
			cityLists.setAdapter(cityAdapter);
			cityLists.setOnItemClickListener(new OnItemClickListenerImp2());
			popupWindow = new PopupWindow(cityView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			//定义popupWindow 进入或者退出的动画
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		}
		popupWindow.update();
		popupWindow.setContentView(cityView);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 获取v在整个屏幕内的绝对坐标
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		 // Half the anchor's x position minus half the popup width from getWidth; with the anchor
		 // at x 400 and a width of 200, xpos is -100+200=100.
		 int xpos = -popupWindow.getWidth() /2
		 		+ location[0]/2 ;                    
		// 让popupWindow显示在v的下面,且向在v的向左偏移xpos,向下偏移4px
		popupWindow.showAsDropDown(v, xpos,4);
	}
	/**
	 * 异步任务完成后的回调
	 * @param taskid
	 *            任务编号
	 * @param result
	 *            请求结果
	 * 1--获取内容列表
	 * 2--获取更多
	 */
	@Override
	public void doTaskComplete(int taskid,String result){
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A reply with no status throws here and goes to the catch, which still ends the
			// request.
			String status=jsonObject.getString("status");
			switch(taskid){
			// Items are inserted at indexes 0..num-1, so the batch keeps server order above the
			// old rows: [A,B] plus the reply [X,Y] gives [X,Y,A,B].
			case 1:
				if(status.equals("1")){
					JSONArray news=jsonObject.getJSONArray("news");
					int num=news.length();
					for(int i=0;i<num;i++){
						JSONObject newInfo=news.getJSONObject(i);
			    		map = new HashMap<String, Object>();
						map.put("title", newInfo.getString("title"));
						String desc="\t\t"+newInfo.getString("desc");
						map.put("desc", desc);
						map.put("catid", newInfo.getString("catid"));
						map.put("inputtime", newInfo.getString("inputtime"));
						map.put("id", newInfo.getString("id"));
						list.add(i, map);
						if(i==0) cid=newInfo.getString("listorder");
						// A refresh batch lies above the rows shown, so only the first batch sets lid.
						if(i==num-1 && lid.equals("0")) lid=newInfo.getString("listorder");
						//缓存数据
						ContentValues dbValues=new ContentValues();
						// A non-numeric id or catid throws here. The outer catch then skips the
						// rest of the batch and resets the pull-to-refresh header.
						dbValues.put("cid", Integer.valueOf(newInfo.getString("id")));
						dbValues.put("catid", Integer.valueOf(newInfo.getString("catid")));
						dbValues.put("siteid", siteid);
						dbValues.put("title", newInfo.getString("title"));
						dbValues.put("desc", newInfo.getString("desc"));
						dbValues.put("inputtime", newInfo.getString("inputtime"));
						dbValues.put("thumb", "");
						dbValues.put("city", cityid);
						dbValues.put("posid", posid);
						dbValues.put("listorder", newInfo.getString("listorder"));
						dbContent.create(dbValues);
					}
					// Rebuilds both adapters and their listeners rather than notifying the old
					// ones.
					updateList();
				}
				// The header is reset for any status, not only on success.
				contentLists.onRefreshComplete();
				break;
			// Appends in server order and moves lid to the last item, so the next page starts
			// below it.
			case 2:
				if(status.equals("1")){
					JSONArray news=jsonObject.getJSONArray("news");
					int num=news.length();
					for(int i=0;i<num;i++){
						JSONObject newInfo=news.getJSONObject(i);
			    		map = new HashMap<String, Object>();
						map.put("title", newInfo.getString("title"));
						String desc="\t\t"+newInfo.getString("desc");
						map.put("desc", desc);
						map.put("inputtime", newInfo.getString("inputtime"));
						map.put("catid", newInfo.getString("catid"));
						map.put("id", newInfo.getString("id"));
						list.addLast(map);
						if(i==num-1) lid=newInfo.getString("listorder");
					}
					// simpleAdapter is notified only to keep it in step; the visible list belongs
					// to gridAdapter.
					simpleAdapter.notifyDataSetChanged();
					//列表显示的是gridAdapter，需通知其数据已变化
					gridAdapter.notifyDataSetChanged();
					contentLists.onFootRefreshComplete();
				}else{
					// Any status other than "1" drops the footer. flag is still cleared below, so
					// a later scroll to the bottom sends another request.
					contentLists.removeFootView();
				}
				flag=0;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed or unreadable reply still ends its request, so the header resets and the
			// next scroll to the bottom can page again.
			if(taskid==1) contentLists.onRefreshComplete();
			else flag=0;
		}
	}
		private void updateList() {
		// Looked up again now that a layout is set; the lookup in onCreate runs before
		// setContentView.
		contentLists = (MyListView) findViewById(R.id.contentLists);
		contentLists.initFootView();
		contentLists.setDivider(null);//去除条目分隔线
		simpleAdapter = new SimpleAdapter(this, list,
				R.layout.tag_content_lists, new String[] { "title", "desc" },
				new int[] { R.id.itemTitle, R.id.itemDesc });
		gridAdapter = new GridAdapter();
		contentLists.setAdapter(gridAdapter);
		contentLists.setOnItemClickListener(new OnItemClickListenerImpl());
		// Pull-to-refresh repeats task 1 with the current cid.
		contentLists.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh( ) {
				setStopLoadDialog=false;
				String httpUrl="http://www.traffic-news.example/phone/szjj/content?catid=" + catid + "&siteid=" +siteid+ "&city=" + cityid+ "&posid=" + posid+ "&cid=" + cid;
				doTaskAsync(1,httpUrl);
			}
		});
		
		contentLists.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				contentLists.onScrollStateChanged(arg0, arg1);
				// Triggers only when scrolling stops with the last row visible.
				if(arg1==SCROLL_STATE_IDLE && arg0.getLastVisiblePosition()==arg0.getCount()-1){
					setStopLoadDialog=false;
					// The flag check means one page request at a time; repeated idle events at the
					// bottom send nothing until the reply resets flag.
					if(flag==0){
						flag=1;
						String httpUrl="http://www.traffic-news.example/phone/szjj/content?catid=" + catid + "&siteid=" +siteid+ "&city=" + cityid+ "&posid=" + posid+ "&lid=" + lid;
						doTaskAsync(2,httpUrl);
					}
        }
       }
   });
	}
	/**
	 * 重新定义BaseAdapter 显示列表 并实现viewHolder
	 */
	class GridAdapter extends BaseAdapter {
		/**
		 * Set on every getView call to the holder of the row being bound.
		 */
		private ViewHolder holder;

		private int selectedPosition = -1;

		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item id is simply the position.
			return arg0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public View getView(int arg0, View view, ViewGroup arg2) {
			// A new row is inflated only when there is no view to recycle; a recycled view brings
			// its ViewHolder in its tag, so findViewById runs once per inflated row.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(ContentActivity.this).inflate(
						R.layout.tag_content_lists, null);
				holder.title = (TextView) view.findViewById(R.id.itemTitle);
				holder.desc = (TextView) view.findViewById(R.id.itemDesc);
				holder.date = (TextView) view.findViewById(R.id.itemDate);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Map<String, Object> map = list.get(arg0);
			holder.title.setText((String) map.get("title"));
			holder.desc.setText((String) map.get("desc"));
			holder.date.setText((String) map.get("inputtime"));
			return view;
		}

		class ViewHolder {
			TextView title;
			TextView desc;
			TextView date;
		}
	}
	/**
	 * OnItemCLickListener 内部类
	 */
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position p in the list view is read as item p-1 of list.
			Map<String, String> map = (Map<String, String>) simpleAdapter
					.getItem(position-1);
			gridAdapter.setSelectedPosition(position);
			gridAdapter.notifyDataSetInvalidated();
			String tid = map.get("id");
			// ContentShowActivity gets the item's catid and id and this screen's siteid.
			Intent intent = new Intent(ContentActivity.this, ContentShowActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("catid", map.get("catid"));
			bundle.putString("id", tid);
			bundle.putString("siteid", siteid);
			intent.putExtras(bundle); 
			startActivity(intent);
		}

	}
	private class OnItemClickListenerImp2 implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// No offset here: the popup's positions match citylist one to one.
			Map<String, String> map = (Map<String, String>) cityAdapter
					.getItem(position);
			popupWindow.dismiss();
			String ctid=map.get("cityid");
			// Restarting with the new cityid and finishing this instance gives fresh list, cid and
			// lid values. posid is not passed, so the cache is filtered by city.
			Intent intent = new Intent(ContentActivity.this, ContentActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("catid", catid);
			bundle.putString("siteid", siteid);
			bundle.putString("cityid", ctid);
			bundle.putString("menu", menu);
			intent.putExtras(bundle); 
			startActivity(intent);
			finish();
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As in the other screens, only the first back key-down finishes; super still receives the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
