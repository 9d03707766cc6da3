/*
 * Shows a set of pictures, each with a title and description, in a swipeable pager with one dot
 * per picture. onCreate marks the opening picture nid as loaded, builds the dots and requests that
 * picture. The first reply builds one view per picture, the real page for nid and a loading
 * placeholder for the rest, then shows the pager on the opening picture. Each selection moves the
 * focused dot and, if the picture is not loaded, requests it with the page index packed into the
 * task id. The reply then swaps the real view in at that index.
 */
package com.telvavia.hbjj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.sqllite.ContentSqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Pager over "total" pictures that loops without end when there are three or more (the pager holds
 * the pages either side of the current one, and each picture has one view). Only the opening
 * picture is fetched at first; each other page is fetched when it is first selected.
 */
public class ContentPicActivity extends BaseUi {
	
	/**
	 * Only the low byte of a task id picks the case in doTaskComplete; for GET_INFO_2 the bits
	 * above hold the page index.
	 */
	private static final int GET_INFO = 1;
	private static final int GET_INFO_2 = 2;
    
    // sqlite
    ContentSqlite dbContent = new ContentSqlite(this);
    
    String id;
    
    String catid;
    
    /**
     * Index of the current picture as a decimal string; it starts from the extra and is then
     * updated by onPageSelected.
     */
    String nid;
    
    ArrayList<View> dots;
    ArrayList<ArrayList<String>> infos;
    LinkedList<HashMap<String, Object>> list;
    
    private ViewPager pager;
    private LinkedList<View> views = new LinkedList<View>();
    
    /**
     * One entry per picture, "1" once its real view is in views (the opening one is marked before
     * its reply). Otherwise "0".
     */
    String flag[];
    
    /**
     * Number of pictures from the "total" extra; flag, dots and views are all indexed 0..count-1,
     * and the adapter takes positions modulo it, so count must be at least 1 and nid below it.
     */
    int count = 0;
    
    String[] arrCity;
    String[] arrCityID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        String menu = bundle.getString("menu");
        catid = bundle.getString("catid");
        id = bundle.getString("id");
        nid = bundle.getString("nid");
        count = bundle.getInt("total");
        
        setContentView(R.layout.activity_content_pic);
        
        setTopTitle(menu);
        
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flag = new String[count];
        for (int i = 0; i < count; i++) {
        	flag[i] = "0";
        };
        flag[Integer.valueOf(nid)] = "1";
        
        // The pager stays hidden until the first reply supplies its views.
        views.clear();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setVisibility(View.GONE);
        
        dots = new ArrayList<View>();
        LinearLayout dot = (LinearLayout)findViewById(R.id.dot);
        LayoutInflater mInflater = getLayoutInflater();
        View itemview, v;

        // One dot per picture, added in order so dots.get(i) belongs to picture i.
        for (int i = 0; i < count; i++) {
        	itemview = mInflater.inflate(R.layout.tag_dot, null);
        	v = itemview.findViewById(R.id.singledot);
        	dot.addView(itemview);
        	dots.add(v);
        }
        
        doTaskAsync(GET_INFO, "http://www.pics.example/phone/szjj/getPic?catid=" + catid + "&id=" + id + "&nid=" + nid);

    }
    
    @Override
	public void doTaskComplete(int taskid,String result)
	{
		super.doTaskComplete(taskid,result);
		
		try
		{
			
			JSONObject data = new JSONObject(result);
			
			String status = data.getString("status");
			
			// Strips the page index, so 770 selects case 2; the index is recovered as taskid >> 8.
			switch (taskid & 0xff)
			{
			
			case GET_INFO:
				
				if (status.equals("1")) {
                	
                	// 使用DisplayMetrics获取分辨率
					DisplayMetrics metric = new DisplayMetrics();  
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    int m_width = metric.widthPixels;
                    
                    int h = data.getInt("h");
                    int w = data.getInt("w");
                	
                	String data_title = data.getString("title");
        			byte[] byte_image = Base64.decode(data.getString("image"), Base64.DEFAULT);
        			Bitmap data_image = BitmapFactory.decodeByteArray(byte_image, 0, byte_image.length);
        			String data_desc = data.getString("desc");
        			
        			int thisid = 0;
        	        
        			// Builds views in index order, so views.get(i) is picture i.
        			for (int i = 0; i < count; i++) {
        				LayoutInflater mInflater = getLayoutInflater();
        				View itemview;
        				
        				if (nid.equals(String.valueOf(i))) {
        					
        					thisid = i;
        					
        					itemview = mInflater.inflate(R.layout.tag_content_pic, null);
        					
        					TextView itemTitle = (TextView)itemview.findViewById(R.id.itemTitle);
    	        			itemTitle.setText(data_title);
    	        			
    	        			ImageView itemImage1 = (ImageView)itemview.findViewById(R.id.itemImage1);
    	        			TextView itemDesc = (TextView)itemview.findViewById(R.id.itemDesc);
    	        			
    	        			ViewGroup.LayoutParams para = itemImage1.getLayoutParams();
    	        			// Keeps the image's aspect ratio at full screen width: 1080 wide with
    	        			// an 800x600 image gives 1080*600/800 = 810. A width of 0 throws and
    	        			// lands in the catch below.
    	        			para.height = m_width * h / w;
    	        			para.width = m_width;
    			            itemImage1.setLayoutParams(para);
    	        			
    	        			itemImage1.setImageBitmap(data_image);
    	        			
    	        			itemDesc.setText("\t\t" + data_desc);
    	        			
        				} else {
        					
        					itemview = mInflater.inflate(R.layout.tag_content_pic_loading, null);
        					
        				}
    	        		
    	        		views.add(itemview);
    	        		
        	        }
        			
        	        pager.setVisibility(View.VISIBLE);
        			pager.setOnPageChangeListener(listener);
        	        pager.setAdapter(adapter);
        	        // With count > 2 the pager has Integer.MAX_VALUE pages, so the start page is a
        	        // multiple of count plus thisid, far from position 0, which leaves room to
        	        // swipe both ways. For count 5 and thisid 2: 32767 - 2 + 2 = 32767, and 32767
        	        // % 5 = 2.
        	        int pos = count > 2 ? 32767-32767%count+thisid : thisid;
        	        pager.setCurrentItem(pos);
                	
                }
				
				break;
				
            case GET_INFO_2:
				
				if (status.equals("1")) {
                	
                	// 使用DisplayMetrics获取分辨率
					DisplayMetrics metric = new DisplayMetrics();  
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    int m_width = metric.widthPixels;
                    
                    int h = data.getInt("h");
                    int w = data.getInt("w");
                	
                	String data_title = data.getString("title");
        			byte[] byte_image = Base64.decode(data.getString("image"), Base64.DEFAULT);
        			Bitmap data_image = BitmapFactory.decodeByteArray(byte_image, 0, byte_image.length);
        			String data_desc = data.getString("desc");
        			
        			LayoutInflater mInflater = getLayoutInflater();
        			View itemview = mInflater.inflate(R.layout.tag_content_pic, null);
    				
    				TextView itemTitle = (TextView)itemview.findViewById(R.id.itemTitle);
    				itemTitle.setText(data_title);
    				
    				// The top bar takes the title of the newly loaded picture.
    				TextView topTitle = (TextView) findViewById(R.id.label_top_title);
    				topTitle.setText(data_title);
    				
    				ImageView itemImage1 = (ImageView)itemview.findViewById(R.id.itemImage1);
    				TextView itemDesc = (TextView)itemview.findViewById(R.id.itemDesc);
    				
    				ViewGroup.LayoutParams para = itemImage1.getLayoutParams();
    				para.height = m_width * h / w;
    				para.width = m_width;
    			    itemImage1.setLayoutParams(para);
    				
    				itemImage1.setImageBitmap(data_image);
    				
    				itemDesc.setText("\t\t" + data_desc);
    				
    				// The page asked for rides in the task id (see onPageSelected).
    				int thisid = taskid >> 8;
    				
    				// Replaces the placeholder in place, so views keeps exactly count entries; the
    				// placeholder leaves the pager too, as destroyItem finds only the new view.
    				pager.removeView(views.remove(thisid));
                	views.add(thisid, itemview);
                	
                	// Marked loaded so that selecting this page again does not request it again.
                	flag[thisid] = "1";
                	
                	// Because getItemPosition returns POSITION_NONE, this makes the pager drop and
                	// re-create its live pages, which puts the new view on screen.
                	pager.getAdapter().notifyDataSetChanged();
    	        	
                }
				
				break;
				
			default:
				
				break;
			
			}
			
		} catch (Exception e) {
			// Any parse failure or missing key ends here; for GET_INFO the pager then stays
			// hidden.
			e.printStackTrace();
			toast("没有获取到任何信息");
		}

	}

    /**
     * The page keys are the Integer positions themselves; each position shows views.get(position %
     * count).
     */
    PagerAdapter adapter = new PagerAdapter() {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	
        	// getCount is 1 only for a single picture, whose one page stays.
        	if(getCount()>1){//大于1是为了实现轮播
            	
           	 	int pos = position%count;
           	 	View view = views.get(pos);
           	 	((ViewPager)container).removeView(view);

           	 }
    			
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every picture has one view, so neighbouring positions must map to distinct indices:
            // with count 5, positions 32766, 32767 and 32768 give 1, 2 and 3.
            int pos = position%count;
            View view = views.get(pos);
            container.addView(view);
            return position;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
        	// Matches by turning the key back into an index the same way instantiateItem does.
        	int pos = ((Integer)object).intValue()%count;
        	return view == views.get(pos);
        	
        }

        @Override
        public int getCount()
        {
        	return count > 2 ? Integer.MAX_VALUE : count;
        }
        
        @Override
    	public int getItemPosition(Object object) {
    		// Every page counts as changed, so notifyDataSetChanged rebuilds them all.
    		return POSITION_NONE;
    	}

        @Override
        public void startUpdate(View container) {
        	
        }
    };

    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        // Index of the focused dot; starting at 0, the first selection clears dot 0.
        private int oldPosition = 0;

        @Override
        public void onPageSelected(int position)
        {
        	// The position taken modulo count gives the picture index, e.g. 32768 % 5 = 3.
        	int i = position%count;
        	
        	dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
        	dots.get(i).setBackgroundResource(R.drawable.dot_focused);
        	oldPosition = i;
        	
        	nid = String.valueOf(i);
        	
        	if (!flag[i].equals("1")) {
        		
        		// << binds tighter than |, so the index sits above the low byte: i = 3 gives 2 |
        		// 768 = 770.
        		doTaskAsync(GET_INFO_2 | i << 8, "http://www.pics.example/phone/szjj/getPic?catid=" + catid + "&id=" + id + "&nid=" + i);
        		
        	}
            
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
            
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the viewer only on the first key event, not on repeats.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
