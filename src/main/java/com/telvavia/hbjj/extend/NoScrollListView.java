/*
 * Gives its rows unlimited height at measure time, so the list never scrolls itself.
 */
package com.telvavia.hbjj.extend;

import android.content.Context;
import android.util.AttributeSet;

import com.telvavia.hbjj.base.MyListView;

/**
 * A MyListView as tall as all its rows, for use inside a ScrollView that does the scrolling and
 * paging.
 */
public class NoScrollListView extends MyListView {

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, and AT_MOST lets the list
		// measure every row.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
