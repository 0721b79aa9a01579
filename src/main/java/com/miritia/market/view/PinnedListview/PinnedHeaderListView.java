/*
 * The view registers itself as its own scroll listener and keeps any caller's listener in
 * userScrollListener, passing events on to it. On each scroll, updatePinned finds the nearest
 * header row at or above the first visible row, builds and measures a view for it from the
 * adapter, and works out how far the next visible header pushes it up. dispatchDraw then paints
 * that view over the rows. A new adapter clears the pinned state, and an adapter that is not a
 * PinnedSectionAdapter turns pinning off.
 */
package com.miritia.market.view.PinnedListview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section header stays on top while the rows of its section scroll under it, and
 * is pushed up by the next header. The adapter tells which rows are headers (PinnedSectionAdapter).
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /** An adapter with header rows. */
    public interface PinnedSectionAdapter extends ListAdapter {
        boolean isSectionHeader(int position);
    }

    private PinnedSectionAdapter sectionAdapter;
    private OnScrollListener userScrollListener;
    private View pinnedView;
    /**
     * -1 means no header has been built yet.
     */
    private int pinnedPosition = -1;
    /**
     * Zero or negative; e.g. a 40px header with the next header's top at 25 gives -15, moving it
     * up 15px.
     */
    private int pinnedOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
        // Going through super registers this view; the override below would only store it.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sectionAdapter = adapter instanceof PinnedSectionAdapter ? (PinnedSectionAdapter) adapter : null;
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The caller's listener is stored instead of replacing this view, which must stay
        // registered for pinning to work.
        userScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinned(firstVisibleItem, visibleItemCount);
    }

    /** The header of the section the first visible row is in, pushed up by a header below it. */
    private void updatePinned(int first, int visibleCount) {
        if (sectionAdapter == null || visibleCount == 0 || sectionAdapter.getCount() == 0) {
            pinnedView = null;
            return;
        }
        // Header views added to the list come before adapter positions; while one is at the top,
        // adapterFirst is negative and nothing is pinned.
        int adapterFirst = first - getHeaderViewsCount();
        int header = -1;
        // Clamped to the last adapter position for when footer views are on screen; e.g. with
        // headers at 0 and 5 and first row 7, header becomes 5.
        for (int i = Math.min(adapterFirst, sectionAdapter.getCount() - 1); i >= 0; i--) {
            if (sectionAdapter.isSectionHeader(i)) {
                header = i;
                break;
            }
        }
        if (header < 0) {
            pinnedView = null;
            return;
        }
        // A new view is built only when the header changes or none exists; otherwise the measured
        // one is kept.
        if (header != pinnedPosition || pinnedView == null) {
            pinnedView = sectionAdapter.getView(header, header == pinnedPosition ? pinnedView : null, this);
            pinnedPosition = header;
            // Measured at the list's inner width with unspecified height, so it takes its natural
            // height; it is placed at draw time by the canvas translation.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
        pinnedOffset = 0;
        // the next header pushes the pinned one up
        for (int i = 1; i < visibleCount; i++) {
            // Child i of the list is the row at adapterFirst + i; only the first header below the
            // top row counts.
            int pos = adapterFirst + i;
            if (pos >= 0 && pos < sectionAdapter.getCount() && sectionAdapter.isSectionHeader(pos)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedView.getMeasuredHeight()) {
                    pinnedOffset = next.getTop() - pinnedView.getMeasuredHeight();
                }
                break;
            }
        }
        // Repaints so dispatchDraw uses the new offset.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View firstChild = getChildAt(0);
        // the header row itself is on show at the very top: nothing to pin
        if (pinnedView != null && !(getFirstVisiblePosition() - getHeaderViewsCount() == pinnedPosition
                && firstChild != null && firstChild.getTop() >= 0)) {
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            // Undoes the translation and clip for the rest of the drawing.
            canvas.restoreToCount(save);
        }
    }
}
