/*
 * Turns each map in the caller's list into a row of three text views. Rows reuse recycled views,
 * and their text views are cached in a ViewHolder kept as the view's tag, so findViewById runs
 * only when a row view is first inflated.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Lists point records: title, type and the points. It keeps the caller's list, so pages appended
 * to it show after notifyDataSetChanged.
 */
public class MemberPointListAdapter extends BaseAdapter {
	LinkedList<HashMap<String, Object>> mdatas;
	Context mContext;

	public MemberPointListAdapter(Context context,
			LinkedList<HashMap<String, Object>> datas) {
		mContext = context;
		mdatas = datas;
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
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.tag_member_pointlist, null);
			holder.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
			holder.itemType = (TextView) view.findViewById(R.id.itemType);
			holder.itemPoint = (TextView) view.findViewById(R.id.itemPoint);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		HashMap<String, Object> map = mdatas.get(position);
		// String.valueOf turns a missing key into the text "null" instead of throwing.
		holder.itemTitle.setText(String.valueOf(map.get("title")));
		holder.itemType.setText(String.valueOf(map.get("type")));
		// The point value goes into the HTML as it is and is drawn bold in orange, followed by the
		// fixed unit text.
		holder.itemPoint.setText(Html.fromHtml("<font color=\"#ff7802\"><strong>"
				+ map.get("point") + "</strong></font>积分"));
		return view;
	}

	/**
	 * Holds a row's text views, so a reused row skips the lookups.
	 */
	class ViewHolder {
		TextView itemTitle;
		TextView itemType;
		TextView itemPoint;
	}

}
