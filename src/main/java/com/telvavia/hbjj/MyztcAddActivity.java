/*
 * Runs a screen for posting a question: text, up to four attached pictures and the first address
 * the Baidu location SDK reports. onCreate starts location updates and builds the shared datas
 * list, which begins with one placeholder entry whose "type" is "0". The adapter draws that
 * placeholder as an add button that opens a camera/gallery dialog. It records the placeholder's
 * position in photonum before starting the picker. onActivityResult saves the picture under
 * "uploadfile" and inserts a "type" "1" entry at photonum. Submitting joins the saved file names
 * with "|" and hands them, with the text and coordinates, to ContentImage.initNotice.
 */
package com.telvavia.hbjj;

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

/********************************************************************************************************
 * 发布问题
 */
public class MyztcAddActivity extends BaseUi implements OnClickListener  {
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TAKE_PICTURE = 3; //拍照获取图片
    private static final int CHOOSE_PICTURE = 4; //打开相册获取图片
    private final int VERSION = 1;
    
    /**************************************组件相关****************************************************************/
    SslkAddAdapter sslkAddAdapter = null;
    /**
     * The grid shows the same datas list that SslkAddAdapter holds, so removing or inserting
     * entries in datas changes what the grid shows once an adapter is set again.
     */
    SlidingDrawerGridView addimages;
    LinkedList<HashMap<String, Object>> datas = null;
    /** 自定义dialog */
    PhotoDialogAnimation photoDialog = null;
    Bundle bundle;
    /**
     * Starts as the placeholder entry. onActivityResult later points it at each newly built
     * picture entry.
     */
    HashMap<String, Object> maps = new HashMap<String, Object>();
    /**
     * The add button is hidden once the list holds more than this many entries. With the
     * placeholder counted, four pictures plus the placeholder is five entries, and 5 > 4 hides it.
     */
    int maxImageNum = 4; //最多四张图
    /**
     * Set to the tapped placeholder's position just before the camera or gallery starts. The
     * result is inserted there, so the picture lands before the placeholder, which shifts one
     * place right.
     */
    int photonum = 0; //当前增加一张图功能所对应的图片序号
    
    /**************************************定位相关****************************************************************/
    //声明LocationClient类
    public LocationClient mLocationClient = null;
    
    //声明监听函数
    public MapLocationListenner NextByListener = new MapLocationListenner();
    HashMap<String, Object> locations = new HashMap<String, Object>();
    /**
     * Becomes true after the first usable address. From then on, later fixes are ignored and
     * onResume no longer restarts the client.
     */
    private Boolean isLocation = false;
    /**
     * address, lng and lat stay null until a fix arrives and are sent as they are if the user
     * submits first.
     */
    private String address = null;
    private String lng = null;
    private String lat = null;
    
    /**************************************数据相关****************************************************************/
    MemberModel memberModel = new MemberModel(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks the orientation before the activity is built, so it is not torn down and recreated
        // by rotation while pickers are open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        super.onCreate(savedInstanceState);
        //定位
        mLocationClient = new LocationClient(getApplicationContext());
        //定位setting
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setProdName("\u8d39\u65af\u7279\u751f\u6d3b");
        // Asks for a fix every 15000 ms until the listener or a lifecycle method stops the client.
        option.setScanSpan(15000);
        // Coordinates come back in the bd09ll system, so lat and lng are sent in that system.
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        // Without address data, getAddrStr would give nothing for the listener to display or
        // store.
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        //注册监听函数
        mLocationClient.registerLocationListener( NextByListener );  
        // Starts updates at once, so a fix can arrive while the layout below is still being set
        // up.
        mLocationClient.start();
        //开始定位
        setContentView(R.layout.activity_sslk_add);
        setTopTitle("发布问题");
        final EditText addtext = (EditText) findViewById(R.id.addtext);
        
        /**
         * 图片组件相关
         */
        datas = new LinkedList<HashMap<String,Object>>();
        // Type "0" marks the add-button placeholder. It carries no imageRealPath, so the submit
        // loop skips it.
        maps.put("type", "0");
        datas.add(maps);
        addimages = (SlidingDrawerGridView) findViewById(R.id.addimages);
        sslkAddAdapter = new SslkAddAdapter(MyztcAddActivity.this, datas);
        addimages.setAdapter(sslkAddAdapter);
        
        final ContentImage contentImage = new ContentImage(this);
        //发布问题
        ((TextView)findViewById(R.id.add)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //加载数据————验证登录状态
                if(!memberModel.checkLogin()) return;
                String addContent = addtext.getText().toString();
                String checkcontent = addContent.replace("", ""); //转换后的检查字符传
                //对字符串做判断
                if(checkcontent!=null && checkcontent.length()<10){
                    toast("内容添加最少10个字");
                }else{
                    //加载数据
                    HashMap<String, String> infoMap = new HashMap<String, String>();
                    ((TextView)findViewById(R.id.add)).setVisibility(8);//防止多次点击
                    //处理图片数据
                    String imagespath = "";
                    // Joins every entry's imageRealPath with "|", skipping the placeholder. Two
                    // pictures give for example "1700000000001.jpg|1700000000002.jpg", and no
                    // pictures give "".
                    if(datas.size()>0){
                        HashMap<String, Object> maps = new HashMap<String,Object>();
                        for(int s=0; s<datas.size(); s++){
                            maps = datas.get(s);
                            if(maps.get("imageRealPath")!=null && !maps.get("imageRealPath").equals("null")){
                                if(imagespath.equals("")){
                                    imagespath = String.valueOf(maps.get("imageRealPath"));
                                }else{
                                    imagespath = imagespath + "|" + String.valueOf(maps.get("imageRealPath"));
                                }
                            }
                        }
                    }
                    // The map is handed to ContentImage.initNotice together with L.url.guest_add,
                    // and the screen closes right after that call without waiting for a result.
                    infoMap.put("content", addContent);
                    infoMap.put("images", imagespath);
                    infoMap.put("address", address);
                    infoMap.put("lat", lat);
                    infoMap.put("lng", lng);
                    contentImage.initNotice(L.url.guest_add, infoMap);
                    finish();
                }
            }
        });
    }
    
    //监听函数，有新位置的时候，把地址显示到屏幕中
  	public class MapLocationListenner implements BDLocationListener {  
  		@Override  
  		public void onReceiveLocation(BDLocation location){  
  			if (location != null){
                locations.put("latitude", location.getLatitude());
                locations.put("longitude", location.getLongitude());
                // Only network-based fixes record the address string and city into locations. GPS
                // fixes store just the coordinates there.
                if (location.getLocType() != BDLocation.TypeGpsLocation && location.getLocType() == BDLocation.TypeNetWorkLocation)
                {// 网络定位结果
                    locations.put("addrstr", location.getAddrStr());
                    locations.put("city", location.getCity());
                }
                // String.valueOf turns a null address into the text "null", which is why the check
                // below compares against "null".
                String addr = String.valueOf(location.getAddrStr());
                // Only the first fix with an address is used. It fills address, lng and lat, shows
                // the address, sets isLocation and stops the client, so no further fixes arrive.
                if(addr!=null && !addr.equals("null") && isLocation==false){
                	address = addr;
                	lng = String.valueOf(location.getLongitude());
                	lat = String.valueOf(location.getLatitude());
                	((TextView)findViewById(R.id.weizhi)).setVisibility(View.VISIBLE);
                	((TextView)findViewById(R.id.weizhi)).setText("位置:" + addr);
                	isLocation = true;
                	mLocationClient.stop();
                }
            }
  		}
  		
  		/**
  		 * Records only the coordinates of a POI result in locations; it does not touch address,
  		 * lat or lng.
  		 */
  		public void onReceivePoi(BDLocation poiLocation)
  		{
  			if (poiLocation != null)
  			{
                locations.put("latitude", poiLocation.getLatitude());
                locations.put("longitude", poiLocation.getLongitude());
  			}
  		}
  	}
  	
  	@Override
  	protected void onResume() {
        super.onResume();
        // Restarts updates after a pause only while no address has been taken yet and the client
        // is not already running.
        if(isLocation==false && mLocationClient!=null && !mLocationClient.isStarted()){
        	mLocationClient.start();
        }
    }
  	
    @Override
    protected void onPause(){
    	 // Stops updates whenever the screen leaves the foreground. onResume restarts them if
    	 // still needed.
    	 if (mLocationClient !=null && mLocationClient.isStarted()) {
    		 mLocationClient.stop();		
         }
    	 super.onPause();
    }
    
    @Override
    protected void onStop(){
    	if (mLocationClient !=null && mLocationClient.isStarted()) {
    		mLocationClient.stop();
        }  
       super.onStop();
    } 

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The isStarted check means a client already stopped by the listener or onStop is not
        // stopped again.
        if (mLocationClient !=null && mLocationClient.isStarted()) {
        	mLocationClient.stop();
        }  
    }
    
    /**
     * 获取相机返回的图片信息,并显示到页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled pickers (any result other than RESULT_OK) leave datas unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // 如果返回数据
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case CHOOSE_PICTURE: //相册返回处理
                    if(photoDialog!=null)
                        photoDialog.dismiss();
                    // The gallery result is read through the ContentResolver from the returned
                    // content Uri. A read failure only shows a toast and adds nothing.
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    try {
                        InputStream in = cr.openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        //存图，jpg和thumbnail版
                        String newfilename = String.valueOf(System.currentTimeMillis());
                        //原图
                        ImageTools.savePhotoToSDCard(bitmap, "uploadfile", newfilename + ".jpg");
                        bitmap.recycle();
                        //压缩图
                        Bitmap bbitmap = PictureUtil.getSmallBitmap( ImageTools.rootPath() + "/uploadfile/" + newfilename + ".jpg" );
                        ImageTools.savePhotoToSDCard(bbitmap, "uploadfile", newfilename + ".jpg");
                        bbitmap.recycle(); 
                        //缩略图
                        Bitmap bitmapthumbnail = PictureUtil.getSmallSizeBitmap( ImageTools.rootPath() + "/uploadfile/" + newfilename + ".jpg", 60, 60 );
                        ImageTools.savePhotoToSDCard(bitmapthumbnail, "uploadfile", newfilename + "_60_60.jpg");
                        bitmapthumbnail.recycle();
                        
                        //存储list缓存数据
                        maps = new HashMap<String, Object>();
                        maps.put("type", "1"); //0默认图标显示，1添加图片显示
                        maps.put("imageRealPath", newfilename + ".jpg");
                        maps.put("imagePath", newfilename + "_60_60.jpg");
                        // Inserting at photonum (the placeholder's index) keeps pictures in the
                        // order they were added, ahead of the placeholder.
                        datas.add(photonum, maps);
                        // A fresh adapter is set on the grid each time, so it rebuilds every cell
                        // from datas.
                        sslkAddAdapter = new SslkAddAdapter(MyztcAddActivity.this, datas);
                        addimages.setAdapter(sslkAddAdapter);
                    } catch (IOException e) {
                        toast("无法读取所选图片");
                    }
                    break;
                case TAKE_PICTURE: //拍照返回处理
                    if(photoDialog!=null)
                        photoDialog.dismiss();
                    // The camera wrote its picture to temp_takephoto.jpg because the intent's
                    // EXTRA_OUTPUT pointed there. That file is reduced, saved under a new
                    // timestamp name and then deleted.
                    if (ImageTools.checkSDCardAvailable()) {
                        //原图
                        String newfilename = String.valueOf(System.currentTimeMillis());
                        Bitmap bitmap = PictureUtil.getSmallBitmap(ImageTools.rootPath() + "/uploadfile/temp_takephoto.jpg");
                        ImageTools.savePhotoToSDCard(bitmap, "uploadfile", newfilename + ".jpg");
                        bitmap.recycle();
                        //删除临时照片
                        ImageTools.deletePhotoAtPathAndName("uploadfile", "temp_takephoto");
                        //缩略图
                        Bitmap bitmapthumbnail = PictureUtil.getSmallSizeBitmap(ImageTools.rootPath() + "/uploadfile/" + newfilename + ".jpg", 60, 60);
                        ImageTools.savePhotoToSDCard(bitmapthumbnail, "uploadfile", newfilename + "_60_60.jpg");
                        bitmapthumbnail.recycle();
                        
                        //存储list缓存数据
                        maps = new HashMap<String, Object>();
                        maps.put("type", "1"); //0默认图标显示，1添加图片显示
                        maps.put("imageRealPath", newfilename + ".jpg");
                        maps.put("imagePath", newfilename + "_60_60.jpg");
                        datas.add(photonum, maps);
                        sslkAddAdapter = new SslkAddAdapter(MyztcAddActivity.this, datas);
                        addimages.setAdapter(sslkAddAdapter);
                    }else{
                    	toast("未找到存储设备无法存储图片");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 重写此方法<br>
     * 在键盘被按下时触发
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // A first press of back finishes the activity, and the event is still passed on to the
        // base class afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Renders datas as grid cells. A type "0" entry becomes the add button and every other entry
     * becomes a thumbnail that opens a preview.
     */
    public class SslkAddAdapter extends BaseAdapter{
        Context mContext;
        ViewHolder holder;
        LinkedList<HashMap<String, Object>> mdatas;
        
        public SslkAddAdapter(Context mcontext, LinkedList<HashMap<String, Object>> mdatas){
            mContext = mcontext;
            this.mdatas = mdatas;
        }
        public int getCount() {
            return mdatas.size();
        }
        public Object getItem(int position) {
            // Returns the position itself rather than the entry; the cells read from mdatas
            // directly.
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int currentNum = position;
            // Reuses a recycled cell's ViewHolder when one is given, so views are looked up only
            // when a cell is first inflated.
            if(convertView==null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_sslkadd, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.delete = (TextView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();  
            }
            HashMap<String, Object> maps = mdatas.get(position);
            if(String.valueOf(maps.get("type")).equals("0")){
                // 4 is View.INVISIBLE, so the placeholder keeps its grid slot but shows no delete
                // button.
                holder.delete.setVisibility(4); //默认加上按钮不显示删除按钮
                if(mdatas.size()>maxImageNum) //超过数量隐藏加上按钮
                    holder.image.setVisibility(4);
                //添加图片按钮处理
                holder.image.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Each tap builds a new dialog and stores it in the activity's
                        // photoDialog, which onActivityResult dismisses again.
                        photoDialog = new PhotoDialogAnimation(mContext);
                        photoDialog.showDialog(R.layout.dialog_photo, 0, 0);
                        //拍照监听设置
                        ((Button) photoDialog.findViewById(R.id.takephoto)).setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                //启动android内自带照相程序
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                // Tells the camera to write the photo to
                                // uploadfile/temp_takephoto.jpg, the file the TAKE_PICTURE branch
                                // reads back.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageTools.rootPath()+"/uploadfile","temp_takephoto.jpg")));
                                //指定存储图片的位置
                                photonum = currentNum;
                                startActivityForResult(intent, TAKE_PICTURE);
                                photoDialog.dismiss();
                            }
                        });
                        //相册监听设置
                        ((Button) photoDialog.findViewById( R.id.photos)).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //启动android内自带相册程序
                                Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                                getImage.setType("image/*");
                                photonum = currentNum;
                                startActivityForResult(getImage, CHOOSE_PICTURE);
                                photoDialog.dismiss();
                            }
                        });
                        //取消监听设置
                        ((Button) photoDialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v){
                                photoDialog.dismiss();
                            }
                        });
                    }
                });
            }else{
                // imagePath holds the thumbnail file name, loaded from the "uploadfile" folder for
                // the cell.
                String imagePath = String.valueOf(maps.get("imagePath")); //thumbnail图片路径
                final String imageRealPath = String.valueOf(maps.get("imageRealPath")); //原图路径
                if(imagePath!=null && imagePath.length()>0){
                    Bitmap bitmap = ImageTools.getPhotoFromSDCard("uploadfile", imagePath);
                    holder.image.setImageBitmap( bitmap );
                    holder.image.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            //显示图片
                            Intent intent = new Intent(MyztcAddActivity.this, DragImageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("imageFolder", "uploadfile");
                            bundle.putString("imagePath", imageRealPath);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }
            //该位置所对应的delete按钮
            holder.delete.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    // Removes the entry at this cell's position from the shared list and rebuilds
                    // the adapter. The placeholder's delete button is invisible, so in practice
                    // picture entries are the ones removed.
                    datas.remove(currentNum);
                    sslkAddAdapter = new SslkAddAdapter(MyztcAddActivity.this, datas);
                    addimages.setAdapter(sslkAddAdapter);
                }
            });
            return convertView;
        }
        class ViewHolder{
            ImageView image;
            TextView delete;
        }
    }
    @Override
    public void onClick(View v) {
        
        
    }
    
    /**
     * 自定义PhotoDialog样式
     */
    public class PhotoDialogAnimation extends Dialog {
        private Window window = null;
        public PhotoDialogAnimation(Context context){
            super(context);
        }
        /**
         * Sets the layout first and then adjusts the window, so the size and position apply to the
         * dialog as it is shown. Tapping outside closes it.
         */
        public void showDialog(int layout, int x, int y){
            setContentView(layout);
            windowDeploy(x, y);
            // 设置触摸对话框以外的地方取消对话框
            setCanceledOnTouchOutside(true);
            show();
        }
        public void closeDialog(){
            dismiss();
        }
        public void windowDeploy(int x, int y){
            window = getWindow(); // 得到对话框
            window.setWindowAnimations(R.style.bottom_dialog); // 设置窗口弹出动画
            window.setBackgroundDrawableResource(R.color.vifrification); // 设置对话框背景
            WindowManager.LayoutParams wl = window.getAttributes();
            DisplayMetrics metric = new DisplayMetrics();  
            MyztcAddActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metric); 
            // x and y offset the window from its gravity edge. The caller passes 0 and 0, so the
            // dialog sits flush at the bottom, spanning the screen's pixel width.
            wl.x = x;
            wl.y = y;
            wl.width = metric.widthPixels; // 宽度为全屏
            wl.gravity = Gravity.BOTTOM; // 设置重力
            window.setAttributes(wl);
        }
    }
}
