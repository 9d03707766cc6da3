/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
 * A small working replacement with the members the app calls: attachToActivity moves the activity's
 * content into this FrameLayout, setMenu inflates the menu into the same view tree (so
 * Activity.findViewById finds its views), toggle() and horizontal swipes show and hide the menu on the
 * LEFT or RIGHT side, and swipes that start on an ignored view are left to that view.
 * No shadow and no fade are drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	private FrameLayout menuFrame;
	private FrameLayout contentFrame;
	private List<View> ignoredViews = new ArrayList<View>();
	private int mode = LEFT;
	private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private boolean showing = false;
	private int touchSlop;
	private float downX, downY;
	private boolean ignoring;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuFrame = new FrameLayout(context);
		menuFrame.setVisibility(View.GONE);
		contentFrame = new FrameLayout(context);
		addView(menuFrame);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateMenuLayout();
	}

	// Swipes are taken anywhere on the content, the only mode the app uses.
	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	// The menu is the screen width less the offset, until setBehindWidth says otherwise.
	public void setBehindOffsetRes(int resId) {
		setBehindWidth(getResources().getDisplayMetrics().widthPixels
				- getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		updateMenuLayout();
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateMenuLayout();
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			contentFrame.addView(child, child.getLayoutParams());
		}
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
	}

	public void addIgnoredView(View v) {
		ignoredViews.add(v);
	}

	public void toggle() {
		setShowing(!showing);
	}

	private void setShowing(boolean show) {
		showing = show;
		menuFrame.setVisibility(show ? View.VISIBLE : View.GONE);
		int shift = behindWidth > 0 ? behindWidth : getWidth();
		// The content jumps to its place at once, whereas the SlidingMenu library scrolls it there
		// with an animation.
		contentFrame.setTranslationX(show ? (mode == RIGHT ? -shift : shift) : 0);
	}

	private void updateMenuLayout() {
		menuFrame.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT,
				mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
	}

	private boolean onIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : ignoredViews) {
			if (v.isShown() && v.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			ignoring = onIgnoredView(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			return !ignoring && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ignoring) {
			return false;
		}
		// The menu opens or closes only when the finger is lifted, whereas the SlidingMenu library
		// drags the content along with the finger during the swipe.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// A swipe away from the menu's side opens it, a swipe towards that side closes it.
				boolean open = mode == RIGHT ? dx < 0 : dx > 0;
				if (open != showing) {
					setShowing(open);
				}
			}
		}
		return true;
	}
}
