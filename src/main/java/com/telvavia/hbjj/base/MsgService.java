/*
 * Runs a background poller for news notices. A single MyThread wakes about every 2,000,000 ms
 * while isRun holds and requests the notice endpoint between 06:00 and 22:59; each request runs on
 * its own short thread. The response body travels back through vHandler to the thread that created
 * the service, where doTaskComplete parses the JSON and posts a notification. The "notice"
 * preferences link the rounds: a positive "tag" from a response is saved as "main_num" and sent as
 * the tag parameter of the next request.
 */
package com.telvavia.hbjj.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telvavia.hbjj.ContentShowActivity;
import com.telvavia.hbjj.MainActivity;
import com.telvavia.hbjj.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")  
public class MsgService extends Service {

	
	public static final String ACTION_MYSERVICE = "com.telvavia.hbjj.NewsNotice";
	
	
	MyThread mth;
	
	//发送最新消息,采用notification发送
	private static final int NOTICEMSG = 3;//新闻公告
	/**
	 * Loop condition for MyThread. It is set true on every start and false in onDestroy, and the
	 * thread only sees the change after its current sleep ends.
	 */
	public boolean isRun = true;
	
	
	String remb_notice_date = "";  
    /**
     * Holds the last saved "main_num"; it stays 0 until one is stored, so the first request sends
     * tag=0.
     */
    int remb_notice_num = 0;  
	
	/**
	 * Updated only when a response carries "tag". It serves as both the notification id and the
	 * PendingIntent request code, so a notice with the same tag replaces the earlier one.
	 */
	int tag=0;
	
	 /**
	  * Created when the service is constructed, so it is bound to that thread's looper and
	  * handleMessage runs there, not on the request thread.
	  */
	 @SuppressLint("HandlerLeak") 
	 private Handler vHandler = new Handler() {  		 
	        @Override  
	        public void handleMessage(Message msg) {
	            // After a non-200 reply the message carries no data: taskid reads as 0 and content
	            // as null, so either parsing throws or no case matches, and nothing is posted.
	            int taskid=msg.getData().getInt("taskid"); 
	            String content=msg.getData().getString("content");
	            
	            doTaskComplete(taskid,content);
	        }
	    };
	    
	    public void doTaskComplete(int taskid,String result){  
	        try {  
	            JSONObject jsonObject = new JSONObject(result);  
	            switch(taskid){
		            case NOTICEMSG://发消息
		            	// A missing field throws JSONException, which is caught below; only status
		            	// "1" leads to a notification.
		            	String status = jsonObject.getString("status");
		            	if(status.equals("1")){
		            		String title = jsonObject.getString("title");
		            		String desc = jsonObject.getString("desc");
		            		
		            		if(jsonObject.has("tag")){
		            			tag = jsonObject.getInt("tag");
		            			// Only positive tags are saved. Example: a reply with tag 12
		            			// stores main_num 12, so the next poll ends with tag=12, while a
		            			// tag of 0 leaves the old value.
		            			if(tag>0){
		            				SharedPreferences.Editor sharedata = getSharedPreferences("notice", Context.MODE_PRIVATE).edit();
            	    				sharedata.putInt("main_num", tag);
            	    				sharedata.commit();
		            			}
            	    			
		            		}
		            		
		            		NotificationManager mNotificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		                  
			                int icon = R.drawable.ic_launcher;
			                CharSequence tickerText = title;
			                long when = System.currentTimeMillis();
			                Notification notification = new Notification(icon, tickerText, when);
			  
			                Context context = getApplicationContext();
			                CharSequence contentTitle = title;
			                CharSequence contentText = desc;
			                // Adds the default sound and removes the notification once it is
			                // tapped.
			                notification.defaults |= Notification.DEFAULT_SOUND;
			                notification.flags |= Notification.FLAG_AUTO_CANCEL;
			                
			                Intent notificationIntent = new Intent();
			                // Picks the destination in this order: an explicit "url", then a
			                // catid, id and siteid triple (all three must be present), else
			                // MainActivity. noticeFlag "1" is passed in both ContentShowActivity
			                // cases.
			                if (jsonObject.has("url")){
				                String url = jsonObject.getString("url");
				                notificationIntent = new Intent(context, ContentShowActivity.class);
				                Bundle bundle = new Bundle();
		                        bundle.putString("url", url);	
		                        bundle.putString("noticeFlag", "1");
		                        notificationIntent.putExtras(bundle);
			            	} else if(jsonObject.has("catid") && jsonObject.has("id") &&jsonObject.has("siteid")){
			            		String catid = jsonObject.getString("catid");
			            		String id = jsonObject.getString("id");
			            		String siteid = jsonObject.getString("siteid");
			            		
			            		notificationIntent = new Intent(context, ContentShowActivity.class);
				                Bundle bundle = new Bundle();
		                        bundle.putString("catid", catid);
		                        bundle.putString("id", id);	
		                        bundle.putString("siteid", siteid);	
		                        bundle.putString("noticeFlag", "1");
		                        notificationIntent.putExtras(bundle);
			            	} else {
			            		notificationIntent = new Intent(context, MainActivity.class);
			            	}
			                // FLAG_UPDATE_CURRENT with request code tag makes a later notice with
			                // the same tag overwrite the extras of the earlier pending intent.
			                PendingIntent contentIntent = PendingIntent.getActivity(context, tag, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			                notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
			  
			                mNotificationManager.notify(tag, notification);
		                    
		            	}
			            
		            break;
	            }
               
	        
	        } catch (Exception e) {  
	            // Any parse, missing-field or notification error is printed and dropped; the next
	            // poll still runs.
	            e.printStackTrace();  
	        }  
	            
	    }  
	    
	  
	  /**
	   * Creates a fresh thread and DefaultHttpClient on every call and shuts the client's
	   * connections down after the response is read.
	   */
	  public void doTaskAsync(final int taskid, final String url){  
	        new  Thread(){         
	            @Override
	            public void run() {  
	                Message message=new Message();   
	                try {
	                    
	                    HttpGet   httpGet=new HttpGet(url);  
	                    DefaultHttpClient   httpClient=new   DefaultHttpClient();
	                    HttpResponse   httpResponse=httpClient.execute(httpGet);  
	                    
	                    // Only a 200 response fills the bundle; other statuses still send the
	                    // empty message.
	                    if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){  
	                        String strResult = EntityUtils.toString(httpResponse.getEntity());
	                        Bundle bundle = new Bundle();
	                        bundle.putString("content", strResult);
	                        bundle.putInt("taskid", taskid);
	                        
	                        message.what = taskid;
	                        message.setData(bundle);
	                    }
	                    httpClient.getConnectionManager().shutdown();
	                    super.run();
	                    // Skipped when execute or reading the body throws, so the handler never
	                    // hears of network failures.
	                    vHandler.sendMessage(message);  
	                } catch (Exception e) {  
	                    e.printStackTrace();  
	                }  
	            }  
	        }.start();   
	  }  
	
	    
	    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		mth = new MyThread();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRun = true;
		// 服务可能被多次启动,轮询线程只能启动一次
		if (mth.getState() == Thread.State.NEW) {
			mth.start();
		}
		super.onStartCommand(intent, flags, startId);
		// Asks the system to recreate the service after it is killed; the intent is never read
		// here, so a null intent on recreation goes unread.
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		// The polling thread is not interrupted; it leaves its loop at the next check after its
		// sleep ends, and requests already in flight may still post a notification.
		isRun = false;
		super.onDestroy();
	}
	
	
	class MyThread extends Thread{  
        @Override  
        public void run() {
        	SharedPreferences sharedata = getSharedPreferences("notice", Context.MODE_PRIVATE);  
            while(isRun){  
                if(sharedata.contains("main")){  
                      
                   remb_notice_date = sharedata.getString("main", null);
                   
                   // A nonempty "main" entry is cleared by writing null, which removes the key
                   // from the preferences.
                   if(remb_notice_date != null && !"".equals(remb_notice_date)){
	                   SharedPreferences.Editor putSharedata = getSharedPreferences("notice", Context.MODE_PRIVATE).edit();  
	                   putSharedata.putString("main", null);  
	                   putSharedata.commit(); 
                   }
                }
                
                if(sharedata.contains("main_num")){  
                    
                	remb_notice_num = sharedata.getInt("main_num", 0);
                }
                //获取当前时间
        	    Date nowDate = new Date();
        	    // "HH" gives the 24-hour hour in the default time zone, which is then parsed to a
        	    // number for the window check.
        	    SimpleDateFormat sDateFormat   =   new   SimpleDateFormat("HH");    
      	        String cHour = sDateFormat.format(nowDate);
      	        
      	        Long hour = Long.valueOf(cHour);
      	        
      	        // Example: at 05:59 the hour is 5 and no request goes out; at 22:30 it is 22 and
      	        // one does; at 23:00 none does.
      	        if( hour>=6L && hour <23L){
      	        	String httpUrl = "http://www.traffic-info.example/phone/szjj_service/contentNotice?tag="+remb_notice_num;  
                    doTaskAsync(NOTICEMSG, httpUrl);
      	        }
   	        
                
                
                try {  
                    // About 33 minutes 20 seconds between rounds, so a check skipped just before
                    // 06:00 means the first poll can come as late as 06:33.
                    sleep(2000000);  
                } catch (InterruptedException e) {  
                    e.printStackTrace();  
                }  
            }
        }  
    }  

}
