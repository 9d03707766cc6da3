/*
 * Exchange-record list that adds nothing to MemberPointListAdapter, so its rows read the same
 * "title", "type" and "point" keys.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Lists exchange records. Their rows (title, point, type) are the same as the point records', so
 * they are drawn the same way.
 */
public class MemberRecordListAdapter extends MemberPointListAdapter {

	public MemberRecordListAdapter(Context context,
			LinkedList<HashMap<String, Object>> datas) {
		super(context, datas);
	}

}
