/*
 * Callback contract for handing a loaded Bitmap back together with the ImageView it was requested
 * for.
 */
package com.telvavia.hbjj.base;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {
	
	// 图片加载回调处理
	public void resultImgCall(ImageView imageView,Bitmap imageBitmap);

}
