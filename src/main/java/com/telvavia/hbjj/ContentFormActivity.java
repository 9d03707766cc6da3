/*
 * Runs a sign-up flow chosen by the "atype" extra, in three screens that each replace the whole
 * content view. The first screen shows terms fetched from the server. The second is a form whose
 * photo comes from the camera or the gallery through onActivityResult into facePhoto. The third is
 * a success page. Server replies come back through doTaskComplete, keyed by task id, which either
 * fills the terms text or moves to the success screen. Every handler looks up views in whichever
 * layout is current, so each one depends on the screen that was set before it.
 */
package com.telvavia.hbjj;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavia.hbjj.base.BaseUi;
import com.telvavia.hbjj.base.ImageTools;
import com.telvavia.hbjj.base.L;
import com.telvavia.hbjj.base.PictureUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class ContentFormActivity extends BaseUi {
	
	/**
	 * Intent extras, read in onCreate and again by setMenu; onCreate calls containsKey on it
	 * directly, so the launching intent must carry at least one extra.
	 */
	Bundle bundle;
	
	/**
	 * Starts empty so the back-key check can call equals without a null test; only "1" changes
	 * back-key behaviour.
	 */
	String noticeFlag = "";
	
	/**
	 * Task ids for the server calls, matched again in doTaskComplete.
	 */
	private static final int QZYYBM_CLAUSE = 1;
	private static final int QZYYBM = 4;
	
	ProgressDialog mDialog;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they travel a
	 * separate path from the task ids above.
	 */
	private static final int TAKE_PICTURE = 2;
	private static final int CHOOSE_PICTURE = 3;
	
	Dialog viewDialog;
	
	WebView webView;
	
	/**
	 * The photo to submit; null means none has been chosen yet, and that blocks the submit check.
	 * It is set in onActivityResult and cleared by the success screen's button.
	 */
	Bitmap facePhoto = null;
	
	/**
	 * The most recently opened picker sheet; a new one is created on every tap of the add-photo
	 * image, and onActivityResult dismisses it once a photo arrives.
	 */
	PhotoDialogAnimation photoDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bundle = getIntent().getExtras();
		
		if (bundle.containsKey("noticeFlag")) {
			
			noticeFlag = bundle.getString("noticeFlag");
			
		}
		
		// Only this atype builds a screen; with any other value, or none, no content view is ever
		// set.
		if (bundle.containsKey("atype") && bundle.getString("atype").equals("qunzhongbaoming")) {
			
			qunzhongbaoming();
			
	    }
	}
	
	/**
	 * Sets the title from the "menu" extra, falling back to the app name when that extra is absent
	 * or empty.
	 */
	public void setMenu()
	{
		String title = null;
		if (bundle.containsKey("menu")) {
			
			title = bundle.getString("menu");
			
	    }
		
		if (title != null && title.length() > 0) {
			
			setTopTitle(title);
			
		} else {
			
			setTopTitle(getResources().getString(R.string.app_name));
			
		}
	}
	
	/**
	 * First screen: accept goes to the form and decline finishes the activity. The terms reply
	 * fills R.id.clause in doTaskComplete, which works only while this layout is still shown.
	 */
	public void qunzhongbaoming() {
		
		setContentView(R.layout.form_qunzhongbaoming_1);
		
		setMenu();
		
		TextView object_yes = (TextView)findViewById(R.id.yes);
		object_yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	qunzhongbaoming_1();
            }
        });
		
		TextView object_no = (TextView)findViewById(R.id.no);
		object_no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	finish();
            }
        });
		
		doTaskAsync(QZYYBM_CLAUSE, L.url.qzyybm_clause);
		
	}
	
	public void qunzhongbaoming_1() {
		
		setContentView(R.layout.form_qunzhongbaoming_2);
		setTopTitle("报名表单");
		
		ImageView object_addphoto = (ImageView)findViewById(R.id.addphoto);
		object_addphoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The buttons are looked up after showDialog, because the dialog's views exist
				// only once showDialog has set its content view.
				photoDialog = new PhotoDialogAnimation(ContentFormActivity.this);
				photoDialog.showDialog(R.layout.dialog_photo,0,0);
				
				Button object_takephoto = (Button)photoDialog.findViewById(R.id.takephoto);
				Button object_photos = (Button)photoDialog.findViewById(R.id.photos);
				Button object_cancel = (Button)photoDialog.findViewById(R.id.cancel);
				
				object_cancel.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v)
		            {
		            	photoDialog.closeDialog();
		            }
		        });
				
				object_takephoto.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v)
		            {
		            	// With no output URI given, the camera app returns only a small thumbnail
		            	// in the "data" extra, which is what onActivityResult reads.
		            	Intent picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            	startActivityForResult(picture, TAKE_PICTURE);
		            }
		        });
				
				object_photos.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v)
		            {
		            	// The gallery result carries a content URI in getData, which is decoded in
		            	// the CHOOSE_PICTURE branch.
		            	Intent picture = new Intent(Intent.ACTION_GET_CONTENT);
                		picture.setType("image/*");
                		startActivityForResult(picture, CHOOSE_PICTURE);
		            }
		        });
			}
			
		});
		
		Button object_submit = (Button)findViewById(R.id.submit);
		object_submit.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	        	// Fields are read at click time, so whatever is typed up to the moment of submit
	        	// counts.
	        	String val_xingming = ((EditText)findViewById(R.id.xingming)).getText().toString();
	        	String val_xingbie = ((EditText)findViewById(R.id.xingbie)).getText().toString();
	        	String val_nianling = ((EditText)findViewById(R.id.nianling)).getText().toString();
	        	String val_shengao = ((EditText)findViewById(R.id.shengao)).getText().toString();
	        	String val_tizhong = ((EditText)findViewById(R.id.tizhong)).getText().toString();
	        	String val_dianhua = ((EditText)findViewById(R.id.dianhua)).getText().toString();
	        	String val_chengshi = ((EditText)findViewById(R.id.chengshi)).getText().toString();
	        	String val_dizhi = ((EditText)findViewById(R.id.dizhi)).getText().toString();
	        	String val_beizhu = ((EditText)findViewById(R.id.beizhu)).getText().toString();
	        	
	        	// Checks run in order and stop at the first failure, with one toast each. Lengths
	        	// count characters, so a one-character or eleven-character name fails. There is no
	        	// check on the remarks field (beizhu), which may be empty.
	        	if (val_xingming.equals("") || val_xingming.length() < 2 || val_xingming.length() > 10) {
	        		
	        		toast("姓名长度为2-4个汉字");
	        		
	        	} else if (val_xingbie.equals("")) {
	        		
	        		toast("性别不能为空");
	        		
	        	} else if (val_nianling.equals("") || val_nianling.length() > 10) {
	        		
	        		toast("年龄信息不正确");
	        		
	        	} else if (val_shengao.equals("") || val_shengao.length() > 15) {
	        		
	        		toast("身高信息不正确");
	        		
	        	} else if (val_tizhong.equals("") || val_tizhong.length() > 7) {
	        		
	        		toast("体重信息不正确");
	        		
	        	} else if (val_dianhua.equals("") || val_dianhua.length() < 11) {
	        		
	        		toast("电话信息不正确");
	        		
	        	} else if (val_chengshi.length() < 2) {
	        		
	        		toast("城市信息不正确");
	        		
	        	} else if (val_dizhi.length() < 5) {
	        		
	        		toast("地址信息不正确");
	        		
	        	} else if (facePhoto == null) {
	        		
	        		toast("请上传照片");
	        		
	        	} else {
	        		
	        		// Keys are the server's form field names; values are sent exactly as typed,
	        		// with no trimming.
	        		HashMap<String,String> urlParams = new HashMap<String, String>(); 
		        	urlParams.put("xingming", val_xingming);
		        	urlParams.put("xingbie", val_xingbie);
		        	urlParams.put("nianling", val_nianling);
		        	urlParams.put("shengao", val_shengao);
		        	urlParams.put("tizhong", val_tizhong);
		        	urlParams.put("dianhua", val_dianhua);
		        	urlParams.put("chengshi", val_chengshi);
		        	urlParams.put("dizhi", val_dizhi);
		        	urlParams.put("beizhu", val_beizhu);
		        	
		        	urlParams.put("shengao", val_shengao);
		        	
		        	// The photo goes out as a string made by PictureUtil.bitmapToString, together
		        	// with the text fields.
		        	urlParams.put("zhaopian", PictureUtil.bitmapToString(facePhoto));
		        	
		        	doPostTaskAsync(QZYYBM, L.url.qzyybm, urlParams);
		        	
	        	}
	        }
	    });
	}
	
	// 回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        ImageView object_addphoto = (ImageView)findViewById(R.id.addphoto);
        
        // Any result other than RESULT_OK, such as a cancel, changes nothing and leaves the picker
        // sheet open.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
	            case TAKE_PICTURE: // 拍摄照片
	            	
	            	if (photoDialog != null) {
	            		
	            		photoDialog.dismiss();
	            		
	            	}
	            	
	            	// A camera photo is used at thumbnail size, unscaled.
	            	Bitmap b = (Bitmap)data.getExtras().get("data");
	            	facePhoto = b;
	            	object_addphoto.setImageBitmap(b);
	            	
	            	break;
	            	
	            case CHOOSE_PICTURE: // 选择照片
	            	
	            	if (photoDialog != null) {
	            		
	            		photoDialog.dismiss();
	            		
	            	}
	            	
	            	ContentResolver resolver = getContentResolver();
	            	
	            	// 照片的原始资源地址
	            	Uri originalUri = data.getData();
		        	
	            	try {
	            		// 使用ContentProvider通过URI获取原始图片
	            		Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
	            				originalUri);
	            		if (photo != null) {
	            			
	            			// Each side is cut to a sixth, so 3000x2400 becomes 500x400. The
	            			// original is recycled once the scaled copy exists, and only the copy
	            			// is kept and shown.
	            			Bitmap smallBitmap = ImageTools.zoomBitmap(photo, photo.getWidth() / 6, photo.getHeight() / 6);
	            			photo.recycle();
	            			
	            			facePhoto = smallBitmap;
	            			
	            			object_addphoto.setImageBitmap(smallBitmap);
	            			
	            		}
	
	            	} catch (FileNotFoundException e) {
	            		// On a read failure the toast shows, and any earlier facePhoto stays in
	            		// place.
	            		e.printStackTrace();
	            		toast("照片读取失败");
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            		toast("照片读取失败");
	            	}

		            break;

		            default:
		            	break;
            }
            
        }

    }
	
	/**
	 * Step 3 is the success page. Its button clears facePhoto and reopens the form, so a new
	 * entry needs its own photo.
	 */
	public void qunzhongbaoming_2() {
		
		setContentView(R.layout.form_qunzhongbaoming_3);
		setTopTitle("报名成功");
		
		TextView object_msg = (TextView)findViewById(R.id.msg);
    	object_msg.setText("感谢您对交通安全宣传事业的支持\n如果有适合您的角色我们将尽快与您联系");
		
    	Button object_baoming = (Button)findViewById(R.id.baoming);
    	object_baoming.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	facePhoto = null;
            	qunzhongbaoming_1();
            }
        });
    	
	}
	
	@Override
	public void doTaskComplete(int taskid,String result)
	{
		
		// The base class sees the reply first.
		super.doTaskComplete(taskid,result);
		
		try
		{
			
			// The reply must be JSON with a "status" key. Any parse error, missing key or null
			// view is caught and logged, and the screen stays as it was; a failed submission
			// says so.
			JSONObject jsonObject = new JSONObject(result);
			
			String status = jsonObject.getString("status");

			switch (taskid)
			{
				case QZYYBM_CLAUSE:
					
					// Any status other than "1" leaves the terms view as it is.
					if (status.equals("1")) {
						
						String json_clause = jsonObject.getString("clause");
						TextView object_clause = (TextView)findViewById(R.id.clause);
						
						object_clause.setText(json_clause);
						
					}
					
					break;
					
				case QZYYBM:
					
					// Any status other than "1" ends silently; the form stays filled in so it can
					// be submitted again.
					if (status.equals("1")) {
						
						qunzhongbaoming_2();
						
					}
					
				default:
					
					break;
					
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			if (taskid == QZYYBM) {
				toast("服务器正在维护，请稍后操作");
			}
			
		}

	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reacts only to the first back event, not to key repeats. With noticeFlag "1" the main
        // screen is opened before finishing, so back lands somewhere instead of closing the app.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
        	if (noticeFlag.equals("1")) {
        		
        		Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
        		
        	} else {
        		
        		finish();
        		
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Dialog
	 */
	public class PhotoDialogAnimation extends Dialog
	{
	    /**
	     * Cached by windowDeploy.
	     */
	    private Window window = null;

	    public PhotoDialogAnimation(Context context)
	    {
	        super(context);
	    }

	    /**
	     * Sets the content, positions the window, then shows it; a tap outside the sheet dismisses
	     * it. The only caller passes 0,0.
	     */
	    public void showDialog(int layoutResID, int x, int y)
	    {
	        setContentView(layoutResID);
	        windowDeploy(x, y);
	        // 设置点击Dialog外部任意区域关闭Dialog
	        setCanceledOnTouchOutside(true);
	        show();
	    }

	    public void closeDialog()
	    {
	        dismiss();
	    }

	    /**
	     * 设置窗口显示
	     */
	    public void windowDeploy(int x, int y)
	    {
	        // The dialog has no getWindowManager of its own, so the call below resolves to the
	        // enclosing activity's. Width is the full screen width in pixels, and with bottom
	        // gravity x and y act as offsets from the bottom edge.
	        window = getWindow(); // 得到dialog对应的窗口
	        window.setWindowAnimations(R.style.bottom_dialog); // 设置窗口弹出动画
	        window.setBackgroundDrawableResource(R.color.vifrification); // 设置对话框背景
	        WindowManager.LayoutParams wl = window.getAttributes();
	        // 根据x，y坐标设置窗口需要显示的位置
	        
	        DisplayMetrics metric = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            
	        wl.x = x;
	        wl.y = y;
	        wl.width = metric.widthPixels;
	        wl.gravity = Gravity.BOTTOM; // 设置重力
	        window.setAttributes(wl);
	    }
	}

}
