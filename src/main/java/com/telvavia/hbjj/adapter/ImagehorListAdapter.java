/*
 * Supplies one thumbnail view for each map in the caller's list and loads each picture through
 * AsyncImageLoader. A bitmap returned at once is shown directly. Otherwise the callback fills the
 * view later, but only if the view still carries the same URL tag, because by then the list may
 * have reused it for another row.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telvavia.hbjj.R;
import com.telvavia.hbjj.tools.AsyncImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The picture thumbnails of one list row; each map holds one picture's "url".
 */
public class ImagehorListAdapter extends BaseAdapter {
	LinkedList<HashMap<String, Object>> mdatas;
	Context mContext;
	AsyncImageLoader imageLoader;

	public ImagehorListAdapter(Context context,
			LinkedList<HashMap<String, Object>> datas) {
		mContext = context;
		mdatas = datas;
		imageLoader = new AsyncImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return mdatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_image,
					parent, false);
		}
		ImageView img = (ImageView) view.findViewById(R.id.img);

		final String url = String.valueOf(mdatas.get(position).get("url"));
		// Tag with this picture's URL and clear the old picture, so a reused view shows only its own.
		img.setTag(url);
		img.setImageDrawable(null);
		// An empty URL leaves the view blank and starts no load.
		if (url.length() > 0) {
			Bitmap bitmap = imageLoader.loadImage(img, url,
					new AsyncImageLoader.ImageDownloadCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			// A non-null return is shown now; a null one leaves the view empty until the callback
			// runs.
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}
		}
		return view;
	}

}
