/*
 * Lets a ViewPager nested inside another scrollable parent decide, on each move event, whether the
 * parent may take over the gesture, and reports taps through a listener. The pager never
 * intercepts touch events itself. onTouchEvent saves the down point, then each move compares the
 * horizontal and vertical distance from it. requestDisallowInterceptTouchEvent hands the gesture
 * to the parent when the drag is mostly vertical or runs past the first or last page. An up event
 * close to the down point calls the registered OnSingleTouchListener and is not passed on to the
 * pager.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.miritia.market.ctrl.Debugs;

public class ChildViewPager extends ViewPager {

    public ChildViewPager(Context context) {
        super(context);
        initData(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    void initData(Context context) {

        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Returning false means this pager never takes events away from its own children. It only acts
     * on events that reach onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return false;

    }

    private float mLastMotionX;
    private float mLastMotionY;
    private int mTouchSlop;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private int mTouchState = TOUCH_STATE_REST;
    private Scroller mScroller;

    boolean mbIngnoreHorizon = false;

    PointF downP = new PointF();
    PointF curP = new PointF();

    /**
     * Optional; onSingleTouch does nothing while this is null.
     */
    OnSingleTouchListener onSingleTouchListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean rest = false;
        curP.x = event.getX();
        curP.y = event.getY();
        float x = event.getX();
        float y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mbIngnoreHorizon = false;
            mLastMotionX = x;
            mLastMotionY = y;
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                    : TOUCH_STATE_SCROLLING;
            downP.x = event.getX();
            downP.y = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 横竖滑动的距离
            final int xDiff = (int) Math.abs(mLastMotionX - x);
            final int yDiff = (int) Math.abs(y - mLastMotionY);
            // Ties count as horizontal: a drag of 20 px on both axes sets xMoved.
            boolean xMoved = xDiff >= yDiff;
            boolean yMoved = yDiff > mTouchSlop;

            if (yMoved && !xMoved) {// 准备完全忽略水平事件
                mbIngnoreHorizon = true;
            }

            if (xMoved) {
                Debugs.e("star", getCurrentItem() + "   "
                        + (getAdapter().getCount() - 1));
                // Example: a press at x=100 on item 0 that moves to x=140 gives mLastMotionX - x =
                // -40. That is a drag toward a page before the first one, so the parent may
                // intercept. A leftward drag on the last item is handled the same way. Every other
                // horizontal drag stays with this pager.
                if ((mLastMotionX - x) < 0 && getCurrentItem() == 0
                        || ((mLastMotionX - x) > 0 && getCurrentItem() == getAdapter()
                                .getCount() - 1)) {
                    // 让父类接管
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    // 自己处理
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else {
                // 让父类接管
                getParent().requestDisallowInterceptTouchEvent(false);
            }

        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mbIngnoreHorizon = false;

            // A release within 3 px of the down point on both axes counts as a tap. Returning
            // false here means super.onTouchEvent never receives this up event.
            if (Math.abs(downP.x - curP.x) < 3
                    && Math.abs(downP.y - curP.y) < 3) {
                onSingleTouch();
                // 做了单击操作，父类就不用了管了
                return rest;
            }
        }
        return super.onTouchEvent(event);
    }

    public void onSingleTouch() {
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch();
        }
    }

    public interface OnSingleTouchListener {
        public void onSingleTouch();

    }

    public void setOnSingleTouchListener(
            OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

}
