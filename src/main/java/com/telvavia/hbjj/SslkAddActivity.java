/*
 * Lets a user write and publish a road-condition post with up to four photos and an optional
 * location. A single list of maps backs the photo grid: a placeholder entry opens a camera/gallery
 * dialog, and onActivityResult saves the returned picture plus a 60x60 thumbnail into the
 * uploadfile folder and inserts a new entry where the placeholder was. For logged-in users, the
 * location client runs until its first callback with an address, then stops. onResume, onPause,
 * onStop and onDestroy restart or stop it. On publish, the text, the joined image names and any
 * location reach ContentImage.initNotice, and the activity finishes.
 */
package com.telvavia.hbjj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.PictureUtil;
import com.telvavia.hbjj.extend.SlidingDrawerGridView;
import com.telvavia.hbjj.model.MemberModel;
import com.telvavia.hbjj.notice.ContentImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class SslkAddActivity extends BaseUi implements OnClickListener  {
	final private int VERSION=1;
	SlidingDrawerGridView addimages;
	/**
	 * Request codes that link each startActivityForResult call in the photo dialog to its branch
	 * of the onActivityResult switch.
	 */
	private static final int TAKE_PICTURE=3;
	private static final int CHOOSE_PICTURE=4;
	Bundle bundle;
	SslkAddAdapter sslkAddAdapter=null;
	/**
	 * Backs the photo grid. An entry with type "0" is the add-photo placeholder; entries with type
	 * "1" hold imageRealPath (the compressed picture's file name) and imagePath (its 60x60
	 * thumbnail's name), both inside the uploadfile folder.
	 */
	LinkedList<HashMap<String, Object>> datas=null;
	PhotoDialogAnimation photoDialog=null;
	/**
	 * Starts as the placeholder entry and is reassigned to each newly added image entry, so it
	 * does not stay a reference to the placeholder.
	 */
	HashMap<String, Object> maps=new HashMap<String, Object>();
	/**
	 * The placeholder hides itself once the list has more entries than this, which means four
	 * images plus the placeholder.
	 */
	int maxImageNum=4;
	/**
	 * Index of the placeholder that opened the photo dialog; the picture's new entry is inserted
	 * at this index.
	 */
	int photonum=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		//开启后台地图定位信息
		mLocationClient = new LocationClient(getApplicationContext());
		if(memberModel.checkLogin()){
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setProdName("示例应用");// 设置产品线名称
			// Asks for a fix every 10000 ms; the listener stops the client after the first usable
			// address.
			option.setScanSpan(10000);
			option.setCoorType("bd09ll");// 设置坐标类型
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
			option.setIsNeedAddress(true);
			mLocationClient.setLocOption(option);
			mLocationClient.registerLocationListener(NextByListener);
			mLocationClient.start();
		}else{
			isLocation=true;
		}
		setContentView(R.layout.activity_sslk_add);
		setTopTitle("发布路况");
		final EditText addtext=(EditText) findViewById(R.id.addtext);
		addtext.setText("#实时路况#");
		datas=new LinkedList<HashMap<String,Object>>();
		// Seeds the list with only the placeholder, so the grid first shows one add button.
		maps.put("type", "0");
		datas.add(maps);
		addimages=(SlidingDrawerGridView)this.findViewById(R.id.addimages);
		sslkAddAdapter=new SslkAddAdapter(this,datas);
		addimages.setAdapter(sslkAddAdapter);
		final ContentImage contentImage=new ContentImage(this);
		((TextView)findViewById(R.id.add)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(memberModel.checkLogin()){
					String addContent=addtext.getText().toString();
	                // The prefilled tag does not count toward the minimum: "#实时路况#abc" leaves
	                // "abc", length 3, which is under 5, so a toast is shown and nothing is sent.
	                String checkcontent=addContent.replace("#实时路况#", "");
	                if(checkcontent!=null&&checkcontent.length()<5){
	                	toast("内容添加最少5个字");
	                	}else{
	                HashMap<String, String> infoMap=new HashMap<String, String>();
					((TextView)findViewById(R.id.add)).setVisibility(View.GONE);
					String imagespath="";
					if(datas.size()>0){
						HashMap<String, Object> map=new HashMap<String, Object>();
						for(int i=0;i<datas.size();i++){
							map=datas.get(i);
							// Skips the placeholder, which has no imageRealPath.
							if(map.get("imageRealPath")==null || map.get("imageRealPath").equals("null")) continue;
							// Joins names with "|": entries "a.jpg" and "b.jpg" give
							// "a.jpg|b.jpg"; with no photos the field stays an empty string.
							if(imagespath.equals("")){
								imagespath=String.valueOf(map.get("imageRealPath"));
							}else{
								imagespath=imagespath+"|"+String.valueOf(map.get("imageRealPath"));
							}
						}
					}
					infoMap.put("content", addContent);
					infoMap.put("images", imagespath);
					// address, lat and lng remain null when no address-bearing location arrived or
					// the user is logged out.
					infoMap.put("address", address);     
					infoMap.put("lat", lat);      //纬度
					infoMap.put("lng", lng);      //经度
					// Sending is left to ContentImage; the activity finishes right after the call
					// without waiting for any result.
					contentImage.initNotice(L.url.interact_add, infoMap);
					finish();
	                }
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
	}
	public class SslkAddAdapter extends BaseAdapter{
	    Context mContext;
		LinkedList<HashMap<String, Object>> mdatas=null;
	    class ViewHolder{
	    	TextView delete;
	        ImageView image;
	    }
	    ViewHolder holder;
	    public SslkAddAdapter(Context context,LinkedList<HashMap<String, Object>> datas){
	        mContext=context;
	        mdatas=datas;
	    }
	    
		@Override
		public int getCount() {
			// Counts the placeholder too, so the grid always shows images plus the add cell until
			// that cell is hidden.
			return mdatas.size();
		}
	
		@Override
		public Object getItem(int arg0) {
			return arg0;
		}
	
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
	        // Reuses a recycled cell's holder through its tag; the holder field is simply the one
	        // for the current call.
	        if(arg1==null){
	        	holder=new ViewHolder();
	            arg1=LayoutInflater.from(mContext).inflate(R.layout.adapter_sslkadd, null);
	            holder.image=(ImageView) arg1.findViewById(R.id.image);
	            holder.delete=(TextView) arg1.findViewById(R.id.delete);
	            arg1.setTag(holder);
	        }else{
	            holder=(ViewHolder)arg1.getTag();
	        }
			HashMap<String, Object> map=mdatas.get(arg0);
			final int currentNum=arg0;
			if(String.valueOf(map.get("type")).equals("0")){
				holder.delete.setVisibility(View.INVISIBLE);
				// Example: four photos plus the placeholder make size 5, which is over 4, so the
				// add cell turns invisible and no fifth photo can be started.
				if(mdatas.size()>maxImageNum){
					holder.image.setVisibility(View.INVISIBLE);
				}
				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						photoDialog=new PhotoDialogAnimation(mContext);
						photoDialog.showDialog(R.layout.dialog_photo, 0, 0);
						((Button)photoDialog.findViewById(R.id.takephoto)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
								// The camera writes to a fixed temp file; the TAKE_PICTURE branch
								// of onActivityResult reads that exact path back.
								cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageTools.rootPath()+"/uploadfile", "temp_takephoto.jpg")));
								photonum=currentNum;
								startActivityForResult(cameraintent, TAKE_PICTURE);
								photoDialog.dismiss();
							}
						});
						((Button)photoDialog.findViewById(R.id.photos)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
							    intent.setType("image/*");
							    photonum=currentNum;
							    startActivityForResult(intent, CHOOSE_PICTURE);
								photoDialog.dismiss();
							}
						});
						((Button)photoDialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								photoDialog.dismiss();
							}
						});
					}
				});
			}else{
				// String.valueOf turns a missing key into "null", never null; image entries always
				// set both keys, so the thumbnail name is real here.
				final String imagePath=String.valueOf(map.get("imagePath"));
				final String imageRealPath=String.valueOf(map.get("imageRealPath"));
				if(imagePath!=null&&imagePath.length()>0){
					// Shows the thumbnail, while a tap opens the full compressed image by its real
					// name in DragImageActivity.
					Bitmap bitmap=ImageTools.getPhotoFromSDCard("uploadfile", imagePath);
					holder.image.setImageBitmap(bitmap);
					holder.image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SslkAddActivity.this,DragImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("imageFolder", "uploadfile");
							bundle.putString("imagePath", imageRealPath);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
			}
			holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the entry at this cell's position, then rebuilds the adapter so
					// every cell's captured position matches the shortened list.
					datas.remove(currentNum);
					sslkAddAdapter=new SslkAddAdapter(SslkAddActivity.this,datas);
					addimages.setAdapter(sslkAddAdapter);
				}
			});
			return arg1;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker leaves the list untouched.
		if (resultCode==Activity.RESULT_OK){ 
			Bitmap bitmap,bitmap2,bitmap3;
			String newfilename="";
			switch(requestCode){ 
			case TAKE_PICTURE://拍摄照片
				if(photoDialog!=null) photoDialog.dismiss();
	            boolean sdCardExist = ImageTools.checkSDCardAvailable();   
	            if(sdCardExist){
					// The current time in milliseconds names both files, e.g. "1700000000000.jpg"
					// and "1700000000000_60_60.jpg".
					newfilename=String.valueOf(System.currentTimeMillis());
					// The camera output is downscaled, saved under the new name, and the temp file
					// is deleted. The 60x60 thumbnail is then made from the saved copy, so it must
					// run after that save.
					bitmap=PictureUtil.getSmallBitmap(ImageTools.rootPath()+"/uploadfile/temp_takephoto.jpg");
					ImageTools.savePhotoToSDCard(bitmap, "uploadfile", newfilename+".jpg");
					bitmap.recycle();
					ImageTools.deletePhotoAtPathAndName("uploadfile", "temp_takephoto");
					bitmap2=PictureUtil.getSmallSizeBitmap(ImageTools.rootPath()+"/uploadfile/"+newfilename+".jpg",60,60);
					ImageTools.savePhotoToSDCard(bitmap2, "uploadfile", newfilename+"_60_60.jpg");
					bitmap2.recycle();
					maps=new HashMap<String, Object>();
					maps.put("type", "1");
					maps.put("imageRealPath", newfilename+".jpg");
					maps.put("imagePath", newfilename+"_60_60.jpg");
					// Inserting at the placeholder's index pushes the placeholder one step back:
					// with the placeholder at 0, the photo lands at 0 and the placeholder moves to
					// 1.
					datas.add(photonum, maps);
					sslkAddAdapter=new SslkAddAdapter(this,datas);
					addimages.setAdapter(sslkAddAdapter);
	            }else{
	            	toast("未找到存储设备无法存储图片");
	            }
				break;
			case CHOOSE_PICTURE://选择本地图片
				if(photoDialog!=null) photoDialog.dismiss();
				Uri uri=data.getData();
				ContentResolver cr = this.getContentResolver();
			    try {
					// The chosen image is first saved full size, then read back scaled down and
					// saved again over the same name. If the stream cannot be opened, nothing is
					// added and a toast says so.
					InputStream in = cr.openInputStream(uri);
					bitmap3 = BitmapFactory.decodeStream(in);
					in.close();
					newfilename=String.valueOf(System.currentTimeMillis());
					ImageTools.savePhotoToSDCard(bitmap3, "uploadfile", newfilename+".jpg");
					bitmap3.recycle();
					bitmap=PictureUtil.getSmallBitmap(ImageTools.rootPath()+"/uploadfile/"+newfilename+".jpg");
					// Overwrites the full-size copy written just above with the downscaled version
					// under the same name.
					ImageTools.savePhotoToSDCard(bitmap, "uploadfile", newfilename+".jpg");
					bitmap.recycle();
					bitmap2=PictureUtil.getSmallSizeBitmap(ImageTools.rootPath()+"/uploadfile/"+newfilename+".jpg",60,60);
					ImageTools.savePhotoToSDCard(bitmap2, "uploadfile", newfilename+"_60_60.jpg");
					bitmap2.recycle();
					maps=new HashMap<String, Object>();
					maps.put("type", "1");
					maps.put("imageRealPath", newfilename+".jpg");
					maps.put("imagePath", newfilename+"_60_60.jpg");
					datas.add(photonum, maps);
					sslkAddAdapter=new SslkAddAdapter(this,datas);
					addimages.setAdapter(sslkAddAdapter);
				} catch (IOException e) {
					toast("无法读取所选图片");
				}
			    break;
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no key repeat finishes the activity, and the event still goes on to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	* 底部dialog
	*/
	public class PhotoDialogAnimation extends Dialog{
	    private Window window = null;
	    public PhotoDialogAnimation(Context context) {
	        super(context);
	    }
	    /**
	     * Sets the content before windowDeploy and show, so the window attributes apply to the
	     * laid-out dialog; called here with a zero x/y offset.
	     */
	    public void showDialog(int layout, int x, int y) {
	        setContentView(layout);
	        windowDeploy(x,y);
	        setCanceledOnTouchOutside(true);
	        show();
	    }
	    public void closeDialog() {
	        dismiss();
	    }
	    //设置窗口显示
	    public void windowDeploy(int x, int y) {
	        window = getWindow();
	        window.setWindowAnimations(R.style.bottom_dialog);
	        window.setBackgroundDrawableResource(R.color.vifrification);
	        DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
	        WindowManager.LayoutParams wl = window.getAttributes();
	        wl.x = x; 
	        wl.y = y;
	        wl.width = metric.widthPixels;
	        wl.gravity = Gravity.BOTTOM;
	        window.setAttributes(wl);
	    }
	 
	}
    /**
	 * 百度地图实现定位的定位监听
	 */
	public LocationClient mLocationClient=null;
	public MapLocationListenner NextByListener = new MapLocationListenner();
	HashMap<String,Object> locations=new HashMap<String,Object>();
	/**
	 * Becomes true after the first address is taken, or at once when logged out. After that, later
	 * fixes are ignored and onResume no longer restarts the client.
	 */
	private Boolean isLocation=false;   //定位成功
	public class MapLocationListenner implements BDLocationListener{
		/**
		 * Every non-null fix stores its coordinates in locations; only network fixes also store
		 * the address string and city.
		 */
		public void onReceiveLocation(BDLocation location){
			if( location != null){
				locations.put("latitude",location.getLatitude());
				locations.put("longitude", location.getLongitude());
				if (location.getLocType() == BDLocation.TypeGpsLocation){       // GPS定位结果
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){   // 网络定位结果
					locations.put("addrstr",location.getAddrStr());    //获取地址信息
					locations.put("city",location.getCity());
				}
				// A fix without an address gives the string "null", which is rejected, so the
				// client keeps polling until an address arrives.
				String  addr=String.valueOf(location.getAddrStr());
				if(addr!=null&&!addr.equals("null")&&!isLocation){
					address=addr;
					lng=String.valueOf(location.getLongitude());
					lat=String.valueOf(location.getLatitude());
					((TextView) findViewById(R.id.weizhi)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.weizhi)).setText("位置:"+addr);
					isLocation=true;
					// Stops after the first accepted address, so address, lat and lng keep that
					// first value.
					mLocationClient.stop();
				}
			}
		}
		/**
		 * Point-of-interest results only update the coordinates in locations; they never set
		 * address or isLocation.
		 */
		public void onReceivePoi(BDLocation poiLocation){
			if( poiLocation != null){
				locations.put("latitude",poiLocation.getLatitude());
				locations.put("longitude", poiLocation.getLongitude());
			}
		}
	}
	private String address=null;
	private String lng=null;
	private String lat=null;
	MemberModel memberModel=new MemberModel(this);
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts polling on return only while no address has been taken yet.
		if(!isLocation){
			if(mLocationClient!=null&&!mLocationClient.isStarted()){
				mLocationClient.start();
			}
		}
	}
	@Override
	protected void onPause() {
		// Stops the client while the activity is off screen; onResume starts it again if still
		// needed.
		if(mLocationClient!=null&&mLocationClient.isStarted()){
			mLocationClient.stop();
		}
		super.onPause();
	}
	@Override
	protected void onStop() {
		if(mLocationClient!=null&&mLocationClient.isStarted()){
			mLocationClient.stop();
		}
		super.onStop();
	}
	protected void onDestroy() {
		super.onDestroy();
		if(mLocationClient!=null&&mLocationClient.isStarted()){
			mLocationClient.stop();
		}
	}
}
