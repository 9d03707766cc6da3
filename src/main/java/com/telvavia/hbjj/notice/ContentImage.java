/*
 * Uploads a post and its optional images in the background, and reports progress in one status-bar
 * notification with id 0. initNotice splits the image names on '|', and image_upload then posts
 * one image at a time. Each response comes back through vHandler to doTaskComplete, which adds the
 * returned URL and starts the next image. After the last image, or at once when there are none,
 * data_upload posts the content, the joined image URLs and any location to the given URL. Success
 * cancels the notification and any failure shows "上传失败". The counters and imagesUrl are never
 * reset, so one instance serves one upload.
 */
package com.telvavia.hbjj.notice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.telvavia.hbjj.MainActivity;
import com.telvavia.hbjj.R;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.PictureUtil;
import com.telvavia.hbjj.model.MemberModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ContentImage {

   
    Context mContext = null;


    /**
     * Every image goes here, and the final submit goes to dataUrl.
     */
    String imageUploadUrl = L.url.imageupdatepath;

    String dataUrl=null;
    int imagesNum=0;
    /**
     * Index of the next image in imagearr. It rises only after a response with status "1", so no
     * image is skipped.
     */
    int imagesUploadNum=0;
    String mContent=null;
    String mImages=null;
    String[] imagearr=null;
    
    /**
     * Server URLs in upload order, joined by '|', for example "u1|u2".
     */
    String imagesUrl=null;
    

    private Notification mNotification;
	private NotificationManager mNotificationManager = null;
	
	MemberModel memberModel=null;

	/**
	 * SUBMIT and IMAGEUPLOAD tag each request so that doTaskComplete knows which step answered.
	 */
	public static final int SUBMIT= 0x00000063;	//数据提交
	public static final int IMAGEUPLOAD= 0x00000001;	//图片上传

	HashMap<String, String> dataMap=new HashMap<String, String>();
	
   
    /**
     * Bound to the looper of the thread that builds this object, so that thread needs a looper. An
     * empty message gives taskid 0 and null content, and that ends in the failure notification.
     */
    @SuppressLint("HandlerLeak")
	private Handler vHandler = new Handler() {	
        @Override
        public void handleMessage(Message msg) { 
            Bundle b = msg.getData();
            final int taskid=b.getInt("taskid");
            final String content = b.getString("content");
            doTaskComplete(taskid,content);
        }
    };

	public ContentImage(Context context){
    	mContext = context;
    	memberModel=new MemberModel(mContext);
    }
    
    /**
     * Keeps dataMap for the address and location fields. It does nothing when content and images
     * are both null, and an empty images string goes straight to the data upload.
     */
    public void initNotice(String url,HashMap<String,String> dataMap){
    	this.dataMap=dataMap;
    	String content=dataMap.get("content");
    	String images=dataMap.get("images");
    	if(content!=null || images!=null){
    		dataUrl=url;
    		mContent=content;
    		if(images!=null && images.length()>0){
    			notificationInit();
    			// "a.jpg|b.jpg" gives two names, each read from "uploadfile".
    			imagearr=images.split("\\|");
    			imagesNum=imagearr.length;
    			image_upload();
    		}else{
    			notificationInit();
    			data_upload(url,mContent,null);
    		}
    	}
    }
    
    /**
     * Leaves dataMap as it was. With the default empty map, no location is sent.
     */
    public void initNotice(String url, String content,String images) {
    	if(content!=null || images!=null){
    		dataUrl=url;
    		mContent=content;
    		if(images!=null && images.length()>0){
    			notificationInit();
    			imagearr=images.split("\\|");
    			imagesNum=imagearr.length;
    			image_upload();
    		}else{
    			notificationInit();
    			data_upload(url,mContent,null);
    		}
    	}
    }
    
	/**
	 * Tapping the notification opens MainActivity and clears it. Every later update reuses id 0.
	 */
	private void notificationInit(){

		Intent intent = new Intent(mContext, MainActivity.class);
		
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification=new Notification();
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "开始上传";
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.sys_upload);
		mNotification.contentIntent = pIntent;
		mNotificationManager.notify(0, mNotification);
		
	}
	
	/**
	 * imageSeq counts from zero and is shown plus one, so 1 shows "正在上传第2张图片".
	 */
	private void notificationImage(int imageSeq){//更新通知显示内容
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
        mNotification.icon = R.drawable.ic_launcher;
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.sys_upload);
        mNotification.contentView.setTextViewText(R.id.content_view_text, "正在上传第"+(imageSeq+1)+"张图片");
        mNotificationManager.notify(0,mNotification);
	}
	
	private void notificationContent(){
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
        mNotification.icon = R.drawable.ic_launcher;
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.sys_upload);
        mNotification.contentView.setTextViewText(R.id.content_view_text, "正在提交数据");
        mNotificationManager.notify(0,mNotification);
	}
	
	private void upload_failure(){
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
        mNotification.icon = R.drawable.ic_launcher;
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.sys_upload);
        mNotification.contentView.setTextViewText(R.id.content_view_text, "上传失败");
        mNotificationManager.notify(0,mNotification);
	}

    /**
     * Runs once from initNotice and again after each successful image. With two images: index 0
     * uploads, then index 1 with a "第2张" notice, then index 2 equals imagesNum and the data upload
     * starts. The first image keeps the initial layout text.
     */
    private void image_upload(){
    	
    	if(imagesUploadNum<imagesNum){
    		if(imagesUploadNum>0){
        		notificationImage(imagesUploadNum);    			
    		}
    		String imageString = PictureUtil.bitmapToString(ImageTools.getPhotoFromSDCard("uploadfile", imagearr[imagesUploadNum]));					
    		// Each request gets new login parameters with a fresh serial.
    		HashMap<String,String> urlParams=memberModel.getLoginParams(null);							
    		// Logged out: getLoginParams has shown the login dialog.
    		if(urlParams==null){
    			upload_failure();
    			return;
    		}
    		// The image goes as the "i" field, encoded as a string.
    		urlParams.put("i", imageString);
        	doPostTaskAsync(IMAGEUPLOAD,imageUploadUrl,urlParams); 
    	}else{
    		notificationContent();
    		data_upload(dataUrl,mContent,imagesUrl);   		
    	}
    	
    }
    
    
    /**
     * Location fields go only when address is non-empty, and lat and lng are then sent with it.
     */
    private void data_upload(String dataUrl,String mContent,String imagesUrl){
		HashMap<String,String> urlParams=memberModel.getLoginParams(null);							
		// Logged out: getLoginParams has shown the login dialog.
		if(urlParams==null){
			upload_failure();
			return;
		}
		if(mContent!=null) urlParams.put("content", mContent);
		if(imagesUrl!=null) urlParams.put("images", imagesUrl);
		String address=dataMap.get("address");
		String lat=dataMap.get("lat");
		String lng=dataMap.get("lng");
		
		if(address!=null && address.length()>0){
			urlParams.put("address", address);
			urlParams.put("lat", lat);
			urlParams.put("lng", lng);
		}
    	doPostTaskAsync(SUBMIT,dataUrl,urlParams);   		

    }

	/**
	 * Runs on the handler's thread. Status "1" counts as success for both tasks.
	 */
	public void doTaskComplete(int taskid,String result) {
		try {
			// With a non-200 response or a failed request the message carries no data, so result
			// is null. The exception this raises ends in the failure notification.
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
		   
			switch(taskid){
			case IMAGEUPLOAD:
				if(status.equals("1")){
			        // The first URL starts the list and later ones are added after '|'.
			        if(imagesUrl==null){
			        	imagesUrl=jsonObject.getString("url");
			        }else{
			        	imagesUrl+="|"+jsonObject.getString("url");
			        }
			        imagesUploadNum++;
            		image_upload();
            	}else{
            		upload_failure();
            	}
			break;
			case SUBMIT:
				if(status.equals("1")){
	            	// Clears the progress notification, which ends the upload.
	            	mNotificationManager.cancel(0); 
            	}else{
            		upload_failure();
            	}
			break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			upload_failure();
		}

    }

    /**
     * Each call starts a new thread and a new DefaultHttpClient, and posts the parameters as a
     * UTF-8 form. The message goes out once on each path.
     */
    public void doPostTaskAsync(final int taskid,final String url,final HashMap<String, String> urlParams) {
   	 new Thread(){
   		    @Override
   	        public void run() {
   		    	// Made before the try so the catch can still send it.
   		    	Message m = new Message();
   		    	try{ 
				        HttpPost httpPost = new HttpPost(url);
						
						List<NameValuePair> postParams = new ArrayList<NameValuePair>();
						Iterator<Map.Entry<String, String>> iter = urlParams.entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry entry = iter.next();
							// Every value must be non-null. A null value throws here, and the
							// empty message is sent from the catch below.
							postParams.add(new BasicNameValuePair(entry.getKey().toString(),entry.getValue().toString()));
						}
						
						httpPost.setEntity(new UrlEncodedFormEntity(postParams,"UTF-8"));  
			            HttpClient httpClient = new DefaultHttpClient();  
			            HttpResponse httpResponse = httpClient.execute(httpPost); 
						
			            // Only a 200 response fills the bundle.
			            if (httpResponse.getStatusLine().getStatusCode() == 200) {  
	                        String result = EntityUtils.toString(httpResponse.getEntity()); 
	 
	                        Bundle b = new Bundle();
	        		    	b.putString("content", result);
	        		    	b.putInt("taskid",taskid);
	                        m.what=taskid;
	                        m.setData(b);  
			            }  
			            httpClient.getConnectionManager().shutdown();
			            // The thread was made with no Runnable, so Thread.run does nothing here.
			            super.run();  
		                // Reached even for non-200 responses, with an empty message. If anything
		                // above throws, the catch sends the empty message.
		                vHandler.sendMessage(m);  

	            }catch(Exception e){
	               e.printStackTrace( );
	               vHandler.sendMessage(m);
	           }			
   	     }
   	 }.start();
   }
    
    
    
   

}
