/*
 * Downloads one image, given as a "url" string extra, and shows it full screen. The bytes arrive
 * in doImageTaskComplete as task 1 and are decoded there.
 */
package com.telvavia.hbjj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.telvavia.hbjj.base.BaseUi;

public class SgclShowImageActivity extends BaseUi {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sgcl_showimage);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The starting intent must carry extras with a "url" string.
		String url = bundle.getString("url");
		
    	doImageTaskAsync(1, url);
	}

	@Override
	public void doImageTaskComplete(int taskid, byte[] result) {
		super.doImageTaskComplete(taskid, result);
		switch(taskid){
		case 1:
			try{
				ImageView showimage = (ImageView)findViewById(R.id.showimage); 
				// Bytes that cannot be decoded give a null bitmap, which clears the view; a null
				// result throws and is caught below.
				Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				showimage.setImageBitmap(bitmap);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
			default:
		}
		
	}
	
}
