package com.miritia.market.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, for a grid inside a row of a list.
 */
public class RankGridView extends GridView {

    public RankGridView(Context context) {
        super(context);
    }

    public RankGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
