/*
 * Touch events pass through a GestureDetector. A drag adds to mPendingDx and a fling starts the
 * Scroller; both then request a layout. onLayout applies that distance to mFirstLeft and recycles
 * children that left either edge. It then fills new ones from the adapter on both sides, clamps
 * the content at the first and last item, and places the children. While a fling runs, each layout
 * posts the next one. Adapter changes set mDataChanged, so the next layout rebuilds all children
 * from mFirstPosition.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its items out in one row and scrolls sideways (drag and fling). Only the
 * items on screen exist as child views; views scrolled out are handed back to the adapter as
 * convertView. A tap on an item calls the OnItemClickListener, a long press the
 * OnItemLongClickListener. With a wrap_content height it is as high as its first item.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * The data-set observer is registered on this adapter and moved when setAdapter swaps it.
	 */
	private ListAdapter mAdapter;
	/** adapter position of the first child */
	private int mFirstPosition;
	/** left edge of the first child, relative to the left padding (<= 0 once laid out) */
	private int mFirstLeft;
	/** scroll distance asked for by a drag since the last layout (positive = move content left) */
	private int mPendingDx;
	/**
	 * Set by the observer, setAdapter and setSelection. The next onLayout then recycles every
	 * child and clamps mFirstPosition to the new count.
	 */
	private boolean mDataChanged;

	private final Scroller mScroller;
	/**
	 * The Scroller's x at the previous layout. A fling starts at 0, so each frame's movement is
	 * the current x minus this.
	 */
	private int mLastFlingX;
	private final GestureDetector mGestureDetector;
	/**
	 * Views taken out of the list. They are offered back to the adapter as convertView only when
	 * it has a single view type.
	 */
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();
	private final Rect mHitRect = new Rect();

	/**
	 * onChanged keeps the scroll position, while onInvalidated returns to the first item.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mFirstPosition = 0;
			mFirstLeft = 0;
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Kept as one instance so that each fling frame posts the same Runnable.
	 */
	private final Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// A new adapter starts at its first item with no fling. The old adapter's pooled views are
		// dropped.
		mScroller.forceFinished(true);
		mFirstPosition = 0;
		mFirstLeft = 0;
		mPendingDx = 0;
		mRecycledViews.clear();
		removeAllViewsInLayout();
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position is the first one shown. */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		// Negative positions become 0. A position past the end is clamped to the last item in
		// onLayout.
		mFirstPosition = Math.max(0, position);
		mFirstLeft = 0;
		mPendingDx = 0;
		mDataChanged = true;
		requestLayout();
	}

	// ---------------------------------------------------------------- measure / layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Unless the width is unspecified, the list takes the full size the parent offers,
		// whatever its content.
		int width = widthMode == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth() : widthSize;
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			int itemHeight = 0;
			if (getChildCount() > 0) {
				itemHeight = getChildAt(0).getMeasuredHeight();
			} else if (mAdapter != null && mAdapter.getCount() > 0) {
				// Measures the first item with no height limit and then keeps it in the pool, so
				// the first layout can reuse it.
				View child = mAdapter.getView(0,
						mAdapter.getViewTypeCount() == 1 ? mRecycledViews.poll() : null, this);
				ensureLayoutParams(child);
				measureItem(child, 0);
				itemHeight = child.getMeasuredHeight();
				mRecycledViews.add(child);
			}
			height = Math.max(getSuggestedMinimumHeight(),
					itemHeight + getPaddingTop() + getPaddingBottom());
			// For example, a 120px item with 8px padding top and bottom gives 136, which an
			// AT_MOST of 100 cuts to 100.
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		int count = mAdapter.getCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		// After a data change, every child goes to the pool and is rebuilt. A first position past
		// the new count moves to the last item.
		if (mDataChanged) {
			recycleAllChildren();
			if (count == 0) {
				mFirstPosition = 0;
				mFirstLeft = 0;
			} else if (mFirstPosition >= count) {
				mFirstPosition = count - 1;
				mFirstLeft = 0;
			}
			mDataChanged = false;
		}
		if (count == 0 || width <= 0) {
			mScroller.forceFinished(true);
			return;
		}
		// When the list's size changes, existing children are re-measured against the new height.
		if (changed) {
			for (int i = 0; i < getChildCount(); i++) {
				measureItem(getChildAt(i), height);
			}
		}

		// Drag and fling distances are added together. A positive dx moves the content left, so
		// mFirstLeft drops; for example, -10 with a 30px drag becomes -40.
		int dx = mPendingDx;
		mPendingDx = 0;
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			dx += x - mLastFlingX;
			mLastFlingX = x;
		}
		mFirstLeft -= dx;

		// drop the views that left the screen
		while (getChildCount() > 0) {
			View child = getChildAt(0);
			int w = child.getMeasuredWidth();
			if (mFirstLeft + w > 0) {
				break;
			}
			recycle(child);
			mFirstLeft += w;
			mFirstPosition++;
		}
		// The right end of the remaining children, measured from the left padding.
		int rightEdge = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			rightEdge += getChildAt(i).getMeasuredWidth();
		}
		// Trailing children that now start at or past the right edge are recycled, which happens
		// when the content moved right.
		while (getChildCount() > 0) {
			View child = getChildAt(getChildCount() - 1);
			int w = child.getMeasuredWidth();
			if (rightEdge - w < width) {
				break;
			}
			recycle(child);
			rightEdge -= w;
		}
		if (getChildCount() == 0 && mFirstPosition >= count) {
			// scrolled past the end in one step: start again from the last item
			mFirstPosition = count - 1;
			mFirstLeft = 0;
			rightEdge = 0;
		}

		// fillRight appends items until the right edge is reached. fillLeft prepends items while a
		// gap shows on the left.
		rightEdge = fillRight(rightEdge, width, count, height);
		fillLeft(height);

		boolean hitEdge = false;
		// At the first item with a gap on the left, the content shifts left by the gap, and more
		// items may then fit on the right.
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			rightEdge -= mFirstLeft;
			mFirstLeft = 0;
			hitEdge = true;
			rightEdge = fillRight(rightEdge, width, count, height);
		}
		// Only when the last item is shown and the content is scrolled is it shifted right so that
		// the last item meets the right edge. For example, width 300, rightEdge 250 and mFirstLeft
		// -80 give mFirstLeft -30.
		if (mFirstPosition + getChildCount() >= count && rightEdge < width
				&& (mFirstPosition > 0 || mFirstLeft < 0)) {
			mFirstLeft += width - rightEdge;
			rightEdge = width;
			hitEdge = true;
			fillLeft(height);
			if (mFirstPosition == 0 && mFirstLeft > 0) {
				// all items fit on screen
				mFirstLeft = 0;
			}
		}
		// Reaching either end stops a fling.
		if (hitEdge) {
			mScroller.forceFinished(true);
		}

		int x = getPaddingLeft() + mFirstLeft;
		int paddingTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Children are centred vertically. One taller than the list starts at the top padding.
			int childTop = paddingTop + Math.max(0, (height - h) / 2);
			child.layout(x, childTop, x + w, childTop + h);
			x += w;
		}

		// The fling continues by posting another layout each pass until the scroller finishes or
		// hits an end.
		if (!mScroller.isFinished()) {
			post(mRequestLayout);
		}
	}

	private int fillRight(int rightEdge, int width, int count, int height) {
		// The adapter position just after the last child.
		int next = mFirstPosition + getChildCount();
		while (rightEdge < width && next < count) {
			View child = obtainView(next, -1, height);
			rightEdge += child.getMeasuredWidth();
			next++;
		}
		return rightEdge;
	}

	private void fillLeft(int height) {
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			// Index 0 inserts the new view before the current children.
			View child = obtainView(mFirstPosition, 0, height);
			mFirstLeft -= child.getMeasuredWidth();
		}
	}

	private View obtainView(int position, int index, int height) {
		// When no pooled view is taken, whether because the pool is empty or the adapter has
		// several view types, the pool is emptied. With several view types, views are therefore
		// not reused.
		View convertView = mAdapter.getViewTypeCount() == 1 ? mRecycledViews.poll() : null;
		if (convertView == null) {
			mRecycledViews.clear();
		}
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = ensureLayoutParams(child);
		addViewInLayout(child, index, params, true);
		measureItem(child, height);
		return child;
	}

	private ViewGroup.LayoutParams ensureLayoutParams(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Items without params get wrap_content width and match_parent height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}
		return params;
	}

	/** Measures an item: its own width, the list's height (0 = not known yet). */
	private void measureItem(View child, int height) {
		ViewGroup.LayoutParams params = ensureLayoutParams(child);
		// A fixed width is used exactly. Otherwise the item picks its own width.
		int widthSpec = params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		// A fixed height is used exactly. match_parent takes the list height exactly, wrap_content
		// takes at most that height, and a height of 0 leaves it unconstrained.
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(height,
					params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY
							: MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void recycle(View child) {
		removeViewInLayout(child);
		mRecycledViews.add(child);
	}

	/**
	 * The children are collected before removeAllViewsInLayout, because getChildAt reads the
	 * current children.
	 */
	private void recycleAllChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			mRecycledViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the children do. Its result is combined with
		// theirs, so the list keeps getting the gesture even when no child consumes it.
		boolean handled = mGestureDetector.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			ViewParent parent = getParent();
			if (parent != null) {
				// At the end of a gesture, the parent is allowed to intercept the next one again.
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
		return super.dispatchTouchEvent(ev) || handled;
	}

	/**
	 * Returns the child index, not the adapter position. It returns -1 when the point is on no
	 * child.
	 */
	private int positionAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(mHitRect);
			if (mHitRect.contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Any touch down stops a running fling.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// A mostly horizontal drag keeps the parent, such as a vertical ScrollView, from
			// intercepting the gesture.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			// distanceX is positive when the finger moves left. It builds up until the next
			// layout, and the int cast drops fractions.
			mPendingDx += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLastFlingX = 0;
			// The velocity is negated, so a leftward fling (negative velocity) scrolls forward.
			// The wide bounds leave stopping to the end checks in onLayout.
			mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2,
					Integer.MAX_VALUE / 2, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = positionAt(e.getX(), e.getY());
			if (index < 0 || mAdapter == null) {
				return false;
			}
			// The adapter position is the first position plus the child index.
			int position = mFirstPosition + index;
			return performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = positionAt(e.getX(), e.getY());
			if (index < 0 || mAdapter == null || getOnItemLongClickListener() == null) {
				return;
			}
			int position = mFirstPosition + index;
			getOnItemLongClickListener().onItemLongClick(HorizontalListView.this,
					getChildAt(index), position, mAdapter.getItemId(position));
		}
	}
}
