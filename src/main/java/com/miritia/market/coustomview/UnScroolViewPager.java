/*
 * A ViewPager whose swipe paging stays off until setPagingEnabled(true). While it is off, both
 * touch handlers return false, so drags neither change the page nor are taken from child views.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UnScroolViewPager extends ViewPager {

    private boolean isPagingEnabled = false;

    public UnScroolViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {
            return super.onTouchEvent(event);
        }

        // Returning false leaves the touch unconsumed.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {

            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

}
