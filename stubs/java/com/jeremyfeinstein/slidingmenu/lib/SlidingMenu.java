// Stand-in for the SlidingMenu library's SlidingMenu, written from this project's callers:
// new SlidingMenu(Context), setMode(LEFT), setTouchModeAbove(TOUCHMODE_MARGIN), setBehindOffset,
// setFadeDegree, attachToActivity(Activity, SLIDING_CONTENT), setMenu(View), showMenu, toggle,
// isMenuShowing. A small side menu: it takes over the activity content, and showing the menu slides
// a panel (the menu view, as wide as the screen less the behind offset) in from the left over the
// content, which is dimmed by the fade degree. Tapping the dimmed content, a left swipe, or
// toggle() closes it; a right swipe from the left edge opens it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu is on the left of the content. */
	public static final int LEFT = 0;

	/** The menu can be opened by a swipe that starts at the edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** attachToActivity: the menu takes over the activity's content view (not the title bar). */
	public static final int SLIDING_CONTENT = 1;

	private static final int EDGE_DP = 24;
	private static final int SLIDE_MS = 200;

	private final FrameLayout mAbove;
	private final View mFade;
	private final FrameLayout mBehind;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private float mFadeDegree = 0.33f;
	private boolean mMenuShowing;

	private final int mTouchSlop;
	private final int mEdgeWidth;
	private boolean mTracking;
	private boolean mDragged;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdgeWidth = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);

		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mFade = new View(context);
		mFade.setBackgroundColor(Color.BLACK);
		mFade.setVisibility(View.GONE);
		mFade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
		addView(mFade, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mBehind = new FrameLayout(context);
		mBehind.setBackgroundColor(Color.WHITE);
		mBehind.setClickable(true); // touches on the panel never reach the content below
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMode(int mode) {
		if (mode != LEFT) {
			throw new IllegalArgumentException("only SlidingMenu.LEFT is supported");
		}
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** Width of the content left visible beside the open menu, in pixels. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How much the content is dimmed while the menu shows (0 = not at all, 1 = black). */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("fade degree must be between 0 and 1");
		}
		mFadeDegree = degree;
	}

	/** Moves the activity's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_CONTENT) {
			throw new IllegalArgumentException("only SlidingMenu.SLIDING_CONTENT is supported");
		}
		if (getParent() != null) {
			throw new IllegalStateException("SlidingMenu is already attached");
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			content.removeViewAt(0);
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			}
			mAbove.addView(child, lp);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** The view shown in the menu panel. */
	public void setMenu(View menu) {
		if (menu.getParent() instanceof ViewGroup) {
			((ViewGroup) menu.getParent()).removeView(menu);
		}
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		mFade.setAlpha(mFadeDegree);
		mFade.setVisibility(View.VISIBLE);
		mBehind.setVisibility(View.VISIBLE);
		mBehind.animate().cancel();
		int width = mBehind.getWidth();
		if (width > 0) {
			mBehind.setTranslationX(-width);
			mBehind.animate().translationX(0).setDuration(SLIDE_MS).start();
		} else {
			mBehind.setTranslationX(0);
		}
	}

	public void showContent() {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		mBehind.animate().cancel();
		mBehind.setTranslationX(0);
		mBehind.setVisibility(View.GONE);
		mFade.setVisibility(View.GONE);
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width > 0) {
			mBehind.getLayoutParams().width = Math.max(0, width - mBehindOffset);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragged = false;
			// closed: only a swipe from the left edge may open; open: any swipe may close
			mTracking = mMenuShowing
					|| (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mEdgeWidth);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && isHorizontalSwipe(ev)) {
				mDragged = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragged) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			float dx = ev.getX() - mDownX;
			if (action == MotionEvent.ACTION_UP) {
				if (!mMenuShowing && dx > mTouchSlop) {
					showMenu();
				} else if (mMenuShowing && dx < -mTouchSlop) {
					showContent();
				}
			}
			mDragged = false;
			mTracking = false;
		}
		return true;
	}

	private boolean isHorizontalSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		return mMenuShowing ? dx < 0 : dx > 0;
	}
}
