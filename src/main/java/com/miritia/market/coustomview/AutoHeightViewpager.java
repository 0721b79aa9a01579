/*
 * Sizes a ViewPager to the height of its current page. The child at the current item's index is
 * measured with no height limit, and that measured height is then passed to the normal pager
 * measurement as an exact size.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class AutoHeightViewpager extends ViewPager {

    public AutoHeightViewpager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AutoHeightViewpager(Context context) {
        super(context);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.EXACTLY;
        View view = getChildAt(getCurrentItem());
        // With no child at that index, the pager falls back to its usual measurement. This
        // happens, for example, before any pages have been added.
        if (view == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        view.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measuredHeight = view.getMeasuredHeight();
        // Example: a page that measures 480 px tall yields an EXACTLY 480 spec, so the pager wraps
        // that page instead of filling its parent.
        int makeMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, mode);
        super.onMeasure(widthMeasureSpec, makeMeasureSpec);

    }

}
