/*
 * Shows a bitmap fetched by its own AsyncImageLoader and remembers in imageUrl the URL most
 * recently asked for.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telvavia.hbjj.tools.AsyncImageLoader;

/**
 * An ImageView that shows a picture downloaded from a URL. The last image set wins: a download
 * still running for an earlier setImageUrl, or one overtaken by setImageResource or
 * setImageBitmap, is not shown.
 */
public class RemoteImageView extends ImageView {
	protected AsyncImageLoader imageLoader;
	/**
	 * Cleared by setImageResource and setImageDrawable; a finished download is shown only if its
	 * URL still matches.
	 */
	private String imageUrl;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageLoader = new AsyncImageLoader(context);
	}

	public void setImageUrl(final String url) {
		imageUrl = url;
		Bitmap bitmap = imageLoader.loadImage(this, url,
				new AsyncImageLoader.ImageDownloadCallBack() {
					@Override
					public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
						// Compares against the url captured for this call, so an older download
						// that finishes late is dropped.
						if (url.equals(imageUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
		// A bitmap already in memory is shown at once; otherwise the callback above shows it
		// later.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	@Override
	public void setImageResource(int resId) {
		imageUrl = null;
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		imageUrl = null;
		super.setImageDrawable(drawable);
	}
}
