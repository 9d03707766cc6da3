/*
 * Acts as the launch screen and sets up the app's storage folders, deleting any images left in
 * uploadfile. When the "welcome" preference does not match the current versionName, a four-page
 * welcome pager runs, and leaving its last page records the version and opens MainActivity.
 * Otherwise a splash layout shows and a one-shot scheduled task opens MainActivity after one
 * second. Back and onStop shut the scheduler down so a pending task does not run.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 程序启动页
 */
public class StartActivity extends BaseUi {
    int currentItem;
	private ViewPager pager;
	private LinkedList<ImageView> views = new LinkedList<ImageView>();
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Number of welcome pages; the pager reads L.welcome[0] to L.welcome[3] and treats index
	 * hdpCount-1 as the last page.
	 */
	int hdpCount=4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onStart() {
		createSDCardDir(L.base.savefolder);
		createSDCardDir(L.base.savefolder+"/sgallery");
		createSDCardDir(L.base.savefolder+"/thumbface");
		createSDCardDir(L.base.savefolder+"/uploadfile");
		createSDCardDir(L.base.savefolder+"/adv");
		// Clears pictures that earlier posts left in uploadfile, so each launch starts with an
		// empty upload folder.
		ImageTools.deleteAllPhoto("uploadfile");
		//检测新版本引导欢迎页面
		SharedPreferences sharedata=getSharedPreferences("version", 0);
		// Example: a stored "welcome" equal to L.base.versionName goes to the splash; a missing
		// key or an older version shows the welcome pages again.
		if(sharedata.contains("welcome")){
			String welcome=sharedata.getString("welcome",null);
			if(welcome==null||!welcome.equals(L.base.versionName)){
				initWelcome();
			}else{
				initStart();
			}
		}else{
			initWelcome();
		}
		super.onStart();
	}
	/**
	 * 初始引导欢迎页面
	 */
	private void initWelcome(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_welcome);
		views.clear();
		pager = (ViewPager)findViewById(R.id.pager); 
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public void startUpdate(View arg0) { }
			private int mChildCount = 0;
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				if(getCount()>1){
					// Maps a pager position onto one of the four prebuilt image views; with
					// getCount equal to hdpCount this is the position itself.
					int pos=position%hdpCount; 
					View view = views.get(pos);
					((ViewPager) container).removeView(view);
				}
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				int pos=position%hdpCount; 
				View view = views.get(pos);
				container.addView(view);
				// Only the last page gets a click handler, which stores the version so the pages
				// are skipped next time and then opens the main screen.
				if(pos==hdpCount-1){
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences sharedata=getSharedPreferences("version", 0);
							Editor editor=sharedata.edit();
							editor.putString("welcome", L.base.versionName);
							editor.commit();
							gotoMain();
				       }
					});
				}
				// The boxed position is the page key, and isViewFromObject turns it back into the
				// view with the same modulo.
				return position; 
			}  
			@Override
			public boolean isViewFromObject(View view, Object object) { 
				int pos=(Integer)object%hdpCount; 
				return view == views.get(pos);
			}
			@Override
			public int getCount() {
				return hdpCount;
			}
			@Override
			public int getItemPosition(Object object) {
		    	// After notifyDataSetChanged, the next getCount() calls return POSITION_NONE, so
		    	// the pager rebuilds every page instead of keeping stale ones.
		    	if (mChildCount > 0) {
		    		mChildCount--;
		    		return POSITION_NONE;
		    	}
		    	return super.getItemPosition(object);
		    }
		    @Override
		    public void notifyDataSetChanged() {
		    	mChildCount = getCount();
		    	super.notifyDataSetChanged();
		    }
		};
		ViewGroup.LayoutParams sizeParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		ImageView view;
		for(int num=0;num<hdpCount;num++){
			view=new ImageView(this);
			view.setLayoutParams(sizeParams);
			view.setBackgroundResource(L.welcome[num]);
			views.add(view);
		}
		pager.setOnPageChangeListener(listener); 
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
	}
	/**
	 * 初始启动页面
	 */
	private void initStart(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_start);
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();//创建定时线程 
		// Runs after a one-second delay; run shuts the executor down, so the two-second period
		// never repeats.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),1,2,TimeUnit.SECONDS);//使用了Excutors工厂来创建一个简单的定时器 
	}
	private class ScrollTask implements Runnable {		
		public void run() {
			scheduledExecutorService.shutdown();//关闭此线程池，不再重新启动定时器
			gotoMain();
		}
	}
	
	private void gotoMain(){
		Intent intent = new Intent(StartActivity.this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private OnPageChangeListener listener = new OnPageChangeListener(){
        private int oldPosition;
		private Boolean flag = false;  
		public void onPageSelected(int position) { 
			currentItem=position;
			// Remembers the last selected page so the scroll callbacks can tell when the user is
			// on the final page.
			oldPosition=position%hdpCount;
		} 
		public void onPageScrollStateChanged(int state) {
			// State 1 is the drag state, so the flag is set only while the user drags on the last
			// page.
			if(oldPosition==hdpCount-1 && state==1){
				flag = true;  
			}else{
				flag = false;
			}
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Example: on page 3 the user drags toward a page 4 that does not exist, so the offset
			// stays 0. The flag is cleared first, so the version is saved and the main screen
			// opens only once.
			if(oldPosition==hdpCount-1 && flag==true && arg1==0){
				flag=false;
				SharedPreferences sharedata=getSharedPreferences("version", 0);
				Editor editor=sharedata.edit();
				editor.putString("welcome", L.base.versionName);
				editor.commit();
				gotoMain();
			}
		} 
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Cancels a pending splash task so it cannot open the main screen after the user
			// leaves.
			if(scheduledExecutorService!=null){
				scheduledExecutorService.shutdownNow();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onStop() {
		// Leaving the splash cancels its pending start; onStart schedules it again on return.
		if(scheduledExecutorService!=null){
			scheduledExecutorService.shutdownNow();
		}
		super.onStop();
	}
}
