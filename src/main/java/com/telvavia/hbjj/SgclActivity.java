/*
 * Collects three photos for an accident report, after making sure a phone number is stored.
 * Without a stored number it first shows a phone form; the number goes into the "data"
 * preferences, which SettingActivity also reads. list() then shows the photo screen: each slot
 * opens the camera and has it write a fixed file, image_1, image_2 or image_3.jpg, under external
 * storage szjj/sgcl. UpdateType records which slot is being shot, so onActivityResult can show the
 * picture in the right place and build its upload fields. doTaskComplete handles server replies
 * for task ids 1 to 3.
 */
package com.telvavia.hbjj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.PictureUtil;
import com.telvavia.hbjj.extend.Regular;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class SgclActivity extends BaseUi {

	/**
	 * The number sent with every photo. It comes from the "data" preferences or from the phone
	 * form.
	 */
	String phone;	
	
	Button takePicture_pzc;
	Button takePicture_xsz;
	Button takePicture_qjt;
	ImageView imagerst;
	
	//保存路径  
    String imagePath;
    
    Boolean hasShootPic;
    
    /**
     * Each flag turns true once a photo for that slot has come back from the camera with
     * RESULT_OK.
     */
    Boolean pzc = false;
    Boolean qjt = false;
    Boolean xsz = false;
    
    /**
     * Holds "pzc", "qjt" or "xsz". It is set just before the camera starts and read when its
     * result or a server reply comes back.
     */
    String UpdateType;
    /**
     * Filled from the "url" field of a successful task-2 reply, for the slot named by UpdateType
     * when that reply arrives.
     */
    String url_pzc;
    String url_qjt;
    String url_xsz;
    /**
     * The time set in list(), in yyyyMMddHHmmss form. It is sent with each photo so that all three
     * share one value.
     */
    String sgsj;
    String n;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slot of a photo being taken, when the screen was recreated while the camera was open.
        if(savedInstanceState != null) {
        	UpdateType = savedInstanceState.getString("UpdateType");
        }
        
        SharedPreferences sharedata = getSharedPreferences("data", 0);
    	phone = sharedata.getString("phone", null);
    	// An empty stored string counts as missing, the same as null.
    	if(phone != null && phone.length() > 0) {
    		this.list();
    	}else {
	    	setContentView(R.layout.activity_sgcl_phone);
			setTopTitle("事故取证");
			
			Button submit = (Button)findViewById(R.id.submit);
			submit.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					EditText editPhone = (EditText)findViewById(R.id.edit_phone);
			        String v_editPhone = editPhone.getText().toString();
			        // The number is saved only if Regular.checkPhone accepts it; otherwise the
			        // form stays up with a toast.
			        if(!Regular.checkPhone(v_editPhone)) {
						toast("手机号格式错误");
					}else {
						phone = v_editPhone;
						SharedPreferences.Editor sharedata = getSharedPreferences("data", 0).edit();
						sharedata.putString("phone", phone);
						// commit writes synchronously, so the number is in storage before list()
						// replaces the form.
						sharedata.commit();
				    	
				    	list();
					}
				}
				
			});
		}
    }
    
    /**
     * Replaces whatever layout is showing with the photo screen. It sets up the photo folder and
     * the time value, gives all six images the screen's aspect ratio and wires the camera buttons.
     */
    @SuppressLint("SimpleDateFormat")
	public void list() {
    	setContentView(R.layout.activity_sgcl);
		setTopTitle("事故取证");
		
        // 创建SD卡目录szjj/sgcl  
		String root = Environment.getExternalStorageDirectory().getPath();
		
        // createSDCardDir is given a path relative to external storage; imagePath below points to
        // the same folder as an absolute path.
        createSDCardDir("szjj/sgcl");  
          
        imagePath = root+"/szjj/sgcl";
        
        // 记录事故时间
	    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    // Taken once per list() call, so all three photos share one time value; "HH" is the
	    // 24-hour clock, so 14:05:09 gives 140509.
	    sgsj = sDateFormat.format(new java.util.Date());
	    
	    //拍照，获取图片，事故选项及拍照、获取图片
		ImageView pho_pzc = (ImageView)findViewById(R.id.img_pzc);
		ImageView pho_xsz = (ImageView)findViewById(R.id.img_xsz);
		ImageView pho_qjt = (ImageView)findViewById(R.id.img_qjt);

		
		ImageView pho_pzc_example = (ImageView)findViewById(R.id.img_pzc_example);
		ImageView img_qjt_example = (ImageView)findViewById(R.id.img_qjt_example);
		ImageView img_xsz_example = (ImageView)findViewById(R.id.img_xsz_example);
		
		//保证插入图片后所有图片高度一致
		android.util.DisplayMetrics metric = new android.util.DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric); 
        int metricWidth = metric.widthPixels;
        // Fifteen pixels are taken off the screen height before the ratio is used.
        int metricHeight = metric.heightPixels-15;
        
        android.view.ViewGroup.LayoutParams para;  
        para = pho_pzc.getLayoutParams();
        // Height = width × screen height ÷ screen width, in integer arithmetic. On a 1080 × 1920
        // screen metricHeight is 1905, so a 300 px wide view becomes 300 × 1905 / 1080 = 529 px
        // tall. The layout must give the width in pixels, because the match_parent and
        // wrap_content constants are negative.
        para.height = para.width*metricHeight/metricWidth;
        pho_pzc.setLayoutParams(para);
        
        para = pho_qjt.getLayoutParams();  
        para.height = para.width*metricHeight/metricWidth;
        pho_qjt.setLayoutParams(para);
        
        para = pho_xsz.getLayoutParams();  
        para.height = para.width*metricHeight/metricWidth;
        pho_xsz.setLayoutParams(para);
        
        para = pho_pzc_example.getLayoutParams();  
        para.height = para.width*metricHeight/metricWidth;
        pho_pzc_example.setLayoutParams(para);
        
        para = img_qjt_example.getLayoutParams();  
        para.height = para.width*metricHeight/metricWidth;
        img_qjt_example.setLayoutParams(para);
        
        para = img_xsz_example.getLayoutParams();  
        para.height = para.width*metricHeight/metricWidth;
        img_xsz_example.setLayoutParams(para);
        
        //执行事故车辆事故拍照功能
		takePicture_pzc = (Button)findViewById(R.id.takePicture_pzc);
		takePicture_pzc.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(View view) {
				//上传类型
				UpdateType = "pzc";
				
				//启动相机系统组件  
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
					     
				// EXTRA_OUTPUT makes the camera write the full image to this file instead of
				// returning a thumbnail; a new shot replaces the file's earlier contents.
				Uri imageUri = Uri.fromFile(new File(imagePath, "image_1.jpg")); 
					    
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
				// All three slots use request code 1, so the slot can only be told apart by
				// UpdateType, which is set before this call.
				startActivityForResult(intent, 1);
			}  
		});
		
		// Only the pzc slot's image also opens the camera; the other two slots respond to their
		// buttons alone.
		pho_pzc.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(View view) {
				//上传类型
				UpdateType = "pzc";
				
				//启动相机系统组件  
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
					     
				Uri imageUri = Uri.fromFile(new File(imagePath, "image_1.jpg")); 
					    
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
				startActivityForResult(intent, 1);
			}  
		});
		
		takePicture_qjt = (Button)findViewById(R.id.takePicture_qjt);
		takePicture_qjt.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(View view) {
				//上传类型
				UpdateType = "qjt";
				
				//启动相机系统组件  
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
				Uri imageUri = Uri.fromFile(new File(imagePath, "image_2.jpg")); 
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
				startActivityForResult(intent, 1);
			}  
		});
        
		takePicture_xsz = (Button)findViewById(R.id.takePicture_xsz);
		takePicture_xsz.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(View view) {
				//上传类型
				UpdateType = "xsz";
				
				//启动相机系统组件  
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
				Uri imageUri = Uri.fromFile(new File(imagePath, "image_3.jpg")); 
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
				startActivityForResult(intent, 1);
			}  
		});
    }
    
    /**
     * Reads "status" from the JSON reply and treats "1" as success. Task 1 saves the phone and
     * opens the photo screen, task 2 stores an upload's url and task 3 confirms that all three
     * photos are on the server.
     */
    @Override
	public void doTaskComplete(int taskid,String result) {
		super.doTaskComplete(taskid, result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			switch(taskid) {
			case 1:
				if(jsonObject.getString("status").equals("1")) {
					//保存手机号
					SharedPreferences.Editor sharedata = getSharedPreferences("data", 0).edit();
					sharedata.putString("phone", phone);
					sharedata.commit();
					
					list();
				}else {
					toast("手机号格式错误");
				}
				break;
			case 2:
				if(jsonObject.getString("status").equals("1")) {
					String url = jsonObject.getString("url");
					
					// An UpdateType that matches none of the three values leaves every url
					// unchanged, but the success toast is still shown.
					if(UpdateType.equals("pzc")) {
						url_pzc = url;
					}else if(UpdateType.equals("qjt")) {
						url_qjt = url;
					}else if(UpdateType.equals("xsz")) {
						url_xsz = url;
					}
					toast("已成功上传到服务器");
				}else {
					toast("参数有错，请重新上传");
				}
				break;
			case 3:
				if(jsonObject.getString("status").equals("1")) {
					// The OK button has no action of its own; the dialog is only dismissed.
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("系统提示：").setMessage("您已成功上传了3张图片");  
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
					  
				        	public void onClick(DialogInterface dialog, int which) {
				            }  
				        })  
					.create();  			//创建AlertDialog对象  
				        builder.show();									//显示对话框
				}else {
					toast("有未上传的图片");
				}
				break;
			}
		} catch (Exception e) {
			// A reply that is not JSON or has no "status" ends up here with no toast, so the user
			// gets no message.
			e.printStackTrace();
		}
	}
    
	/**
	 * Keeps the active slot when the activity is destroyed and recreated while the camera is open;
	 * onCreate reads it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("UpdateType", UpdateType);
	}
	
	/**
	 * Handles a returned photo only when resultCode is RESULT_OK. A cancelled shot leaves the
	 * slot's image, button text and flag as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch(resultCode) {
		case Activity.RESULT_OK:
			super.onActivityResult(requestCode,resultCode,data);
        	
        	//获得拍的照片    
        	String root = Environment.getExternalStorageDirectory().getPath();
        	// This local path is rebuilt from the storage root and the slot. It hides the
        	// imagePath field but names the same file the camera was told to write.
        	String imagePath = "";
			if(UpdateType.equals("pzc")) {
				imagePath = root+"/szjj/sgcl/image_1.jpg";
			}else if(UpdateType.equals("qjt")) {
				imagePath = root+"/szjj/sgcl/image_2.jpg";
			}else if(UpdateType.equals("xsz")) {
				imagePath = root+"/szjj/sgcl/image_3.jpg";
			}

			// 保存图片到系统相册中  
            PictureUtil.galleryAddPic(this, imagePath);
            
            //压缩图片    
            Bitmap bitmap = PictureUtil.getSmallBitmap(imagePath);
            // The shown image's height is scaled from these dimensions, not from the camera file's
            // size.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            
            // Inserts the bitmap into the device's image store with an empty title and
            // description.
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
            hasShootPic = true;
            
            // Upload fields for this photo: the phone number, the shared time value, the image as
            // a string from PictureUtil.bitmapToString and the slot type added below.
            HashMap<String,String> urlParams = new HashMap<String,String>();
            urlParams.put("phone", phone);
            urlParams.put("sgsj", sgsj);
            urlParams.put("data", PictureUtil.bitmapToString(imagePath));

			if(UpdateType.equals("pzc")) {
				ImageView imgPzc = (ImageView)findViewById(R.id.img_pzc);
				imgPzc.setImageBitmap(bitmap);
				
				android.view.ViewGroup.LayoutParams para = imgPzc.getLayoutParams();
				// Height = view width × bitmap height ÷ bitmap width. For a 480 × 640 bitmap in a
				// 300 px wide view this gives 300 × 640 / 480 = 400 px.
				para.height = para.width * h / w;
				imgPzc.setLayoutParams(para);
				
				urlParams.put("type", "pzc");
				takePicture_pzc.setText("已拍摄");
				pzc = true;
			}else if(UpdateType.equals("qjt")) {
				ImageView imgQjt = (ImageView)findViewById(R.id.img_qjt);
				imgQjt.setImageBitmap(bitmap);
				
				android.view.ViewGroup.LayoutParams para = imgQjt.getLayoutParams();
				para.height = para.width * h / w;
				imgQjt.setLayoutParams(para);
				
				urlParams.put("type", "qjt");
				takePicture_qjt.setText("已拍摄");
				qjt = true;
			}else if(UpdateType.equals("xsz")) {
				ImageView imgXsz = (ImageView)findViewById(R.id.img_xsz);
				imgXsz.setImageBitmap(bitmap);
				
				android.view.ViewGroup.LayoutParams para = imgXsz.getLayoutParams();
				para.height = para.width * h / w;
				imgXsz.setLayoutParams(para);
				
				urlParams.put("type", "xsz");
				takePicture_xsz.setText("已拍摄");
				xsz = true;
			}
			break;
		default:
			break;
		}
	}
}
