/*
 * Binds a list of maps to rows of the tag_member_shoplist layout, showing a thumbnail, a title and
 * a point value for each entry. Rows are recycled through a ViewHolder kept in the view's tag, and
 * thumbnails come from one AsyncImageLoader shared by all rows. Tapping a row's box opens
 * MemberShopShowActivity for that entry.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavia.hbjj.MemberShopShowActivity;
import com.telvavia.hbjj.R;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.tools.AsyncImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

public class MemberShopListAdapter extends BaseAdapter {
	LinkedList<HashMap<String, Object>> mdatas;
	Context mContext;
	/**
	 * Reassigned on every getView call and only valid for the row being bound.
	 */
	ViewHolder holder;
	AsyncImageLoader imageLoader;

	public MemberShopListAdapter(Context context,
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
		// Returns the position itself rather than the map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.tag_member_shoplist, null);
			holder.itemImg = (RemoteImageView) view.findViewById(R.id.itemImg);
			holder.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
			holder.itemPoint = (TextView) view.findViewById(R.id.itemPoint);
			holder.itemBox = (RelativeLayout) view.findViewById(R.id.itemBox);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final HashMap<String, Object> map = mdatas.get(position);
		final String thumb = String.valueOf(map.get("thumb"));
		// Tagging with the thumbnail URL lets the download callback skip views that were recycled
		// for another row in the meantime.
		holder.itemImg.setTag(thumb);
		// The default icon is set before loading so a reused row does not briefly show the old
		// thumbnail.
		holder.itemImg.setImageResource(R.drawable.ic_launcher1);
		if (thumb != null && !thumb.equals("")) {
			// A bitmap returned directly is shown at once; otherwise the callback sets it later
			// only if the tag still matches.
			Bitmap bitmap = imageLoader.loadImage(holder.itemImg, thumb,
					new AsyncImageLoader.ImageDownloadCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							if (imageView.getTag() != null
									&& imageView.getTag().equals(thumb)) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				holder.itemImg.setImageBitmap(bitmap);
			}
		}
		holder.itemTitle.setText(String.valueOf(map.get("title")));
		// The point value is wrapped in bold coloured HTML, followed by a fixed suffix, and
		// rendered through Html.fromHtml.
		holder.itemPoint.setText(Html.fromHtml("<font color=\"#ff7802\"><strong>"
				+ map.get("point") + "</strong></font>积分"));
		// The listener is replaced on each bind and reads the final map, so a recycled row opens
		// the entry it now shows.
		holder.itemBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						MemberShopShowActivity.class);
				Bundle bundle = new Bundle();
				// The title is passed under the key "menu"; catid and id are passed as strings.
				bundle.putString("menu", String.valueOf(map.get("title")));
				bundle.putString("catid", String.valueOf(map.get("catid")));
				bundle.putString("id", String.valueOf(map.get("id")));
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return view;
	}

	class ViewHolder {
		RemoteImageView itemImg;
		TextView itemTitle;
		TextView itemDetail;
		TextView itemPoint;
		RelativeLayout itemBox;
		String imgTag;

	}

}
