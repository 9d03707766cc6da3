/*
 * Adds a pull-to-refresh header and a load-more footer to ListView. onTouchEvent records where a
 * pull starts at the top of the list, moves the header's top padding with the finger, and steps
 * through DONE, PULL and RELEASE via setHeadState. Lifting the finger in RELEASE switches to
 * REFRESHING and calls the listener. The header then stays open and ignores pulls until
 * onRefreshComplete is called. initFootView must run before the footer methods, which only change
 * what the footer shows.
 */
package com.telvavia.hbjj.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvavia.hbjj.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-to-refresh header (one header row, so row positions are one higher than
 * list indexes) and a "load more" footer. The pull is followed in onTouchEvent, because the
 * screens replace the OnScrollListener and only forward onScrollStateChanged.
 */
public class MyListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	/** Kept for the screens: set while their bottom page request runs. */
	public boolean isScrollBottomFlag = false;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headHeight;
	private int state = DONE;
	// Finger position where the pull started, -1 while none is followed
	private float startY = -1;
	private OnRefreshListener refreshListener;

	private View footView;
	private ProgressBar footProgressBar;
	private TextView footTipsTextView;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified specs because nothing is laid out yet; the height is needed at
		// once to hide the header behind an equal negative top padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING) {
				break;
			}
			// A pull starts only while the header row is the first visible one, and that first
			// event just records the start position.
			if (startY < 0) {
				if (getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				break;
			}
			// The header follows half the finger's way down; past its own height it refreshes.
			int pull = (int) (ev.getY() - startY) / 2;
			// The distance is cut to int before halving: a start of 100 and a finger at 161.5 give
			// 61 / 2 = 30. In DONE with no downward pull nothing changes, so plain scrolling is
			// untouched.
			if (pull > 0 || state != DONE) {
				setHeadState(pull >= headHeight ? RELEASE : pull > 0 ? PULL : DONE);
				// setHeadState sets padding only for DONE and REFRESHING, so this line places the
				// header for PULL and RELEASE: a pull of 30 on a 120 px header leaves a top
				// padding of -90.
				headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset on every UP or CANCEL, so each gesture must start again at the top of the
			// list.
			startY = -1;
			if (state == RELEASE) {
				setHeadState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL) {
				setHeadState(DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** Shows the header refreshing without calling the listener; the caller sends the request. */
	public void onClick() {
		setHeadState(REFRESHING);
	}

	public void onRefreshComplete() {
		setHeadState(DONE);
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	private void setHeadState(int newState) {
		// Returning early on the same state keeps MOVE events from rewriting the views on every
		// step.
		if (newState == state) {
			return;
		}
		state = newState;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrowImageView.setRotation(state == RELEASE ? 180 : 0);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE) {
			tipsTextView.setText("松开刷新");
		} else if (state == REFRESHING) {
			tipsTextView.setText("正在刷新...");
		} else {
			tipsTextView.setText("下拉刷新");
		}
		if (state == REFRESHING) {
			headView.setPadding(0, 0, 0, 0);
		} else if (state == DONE) {
			headView.setPadding(0, -headHeight, 0, 0);
		}
	}

	/** Adds the footer unless it is already there, in its idle state. */
	public void initFootView() {
		if (footView == null) {
			footView = LayoutInflater.from(getContext()).inflate(R.layout.foot, null);
			footProgressBar = (ProgressBar) footView.findViewById(R.id.head_progressBar);
			footTipsTextView = (TextView) footView.findViewById(R.id.head_tipsTextView);
		}
		// Adds the footer only when the list has no footer at all, so repeated calls do not stack
		// copies.
		if (getFooterViewsCount() == 0) {
			addFooterView(footView, null, false);
		}
		onFootRefreshComplete();
	}

	public void onFootRefreshComplete() {
		footProgressBar.setVisibility(View.GONE);
		footTipsTextView.setText("上拉加载更多");
	}

	public void removeFootView() {
		if (footView != null) {
			removeFooterView(footView);
		}
	}

	/** Forwarded by the screens' scroll listeners: idle at the bottom shows the footer loading. */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this holds only while the footer row is on
		// screen; it changes the footer's look and sends no request.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getFooterViewsCount() > 0
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			footProgressBar.setVisibility(View.VISIBLE);
			footTipsTextView.setText("正在加载...");
		}
	}
}
