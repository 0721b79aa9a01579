// Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview), written from this project's callers:
// a RecyclerView (linear by default) with header views, pull-down refresh and load-more at the end,
// reported to its LoadingListener; refreshComplete / loadMoreComplete / setNoMore end them.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_REFRESH_HEADER = -5;
    private static final int TYPE_FOOTER = -3;
    private static final int HEADER_TYPE_BASE = -1000;
    private static final float DRAG_RATE = 2f;

    private final List<View> headerViews = new ArrayList<View>();
    private TextView refreshHeader;
    private TextView footerView;
    private WrapAdapter wrapAdapter;
    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean isRefreshing;
    private boolean isLoadingData;
    private boolean isNoMore;
    private float lastY = -1;
    private int pulled;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (wrapAdapter != null) {
                wrapAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeInserted(positionStart + wrapAdapter.offset(), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeChanged(positionStart + wrapAdapter.offset(), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            wrapAdapter.notifyItemRangeChanged(positionStart + wrapAdapter.offset(), itemCount, payload);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeRemoved(positionStart + wrapAdapter.offset(), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            wrapAdapter.notifyItemMoved(fromPosition + wrapAdapter.offset(), toPosition + wrapAdapter.offset());
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In this stub the refresh header is a plain text label that is only shown or hidden and
        // whose text changes. In XRecyclerView, the header's height follows the finger while the
        // list is pulled, and it shows an arrow and a progress indicator.
        refreshHeader = makeLabel(context, "正在刷新…");
        refreshHeader.setVisibility(GONE);
        footerView = makeLabel(context, "正在加载…");
        footerView.setVisibility(GONE);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    private static TextView makeLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        label.setPadding(pad, pad, pad, pad);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.parseColor("#888888"));
        label.setText(text);
        return label;
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        if (wrapAdapter != null) {
            wrapAdapter.notifyDataSetChanged();
        }
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (!enabled) {
            footerView.setVisibility(GONE);
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public boolean isLoadingMore() {
        return isLoadingData;
    }

    /** Starts a refresh as if the list had been pulled down. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && pullRefreshEnabled && loadingListener != null && !isRefreshing) {
            isRefreshing = true;
            refreshHeader.setVisibility(VISIBLE);
            loadingListener.onRefresh();
        } else if (!refreshing) {
            refreshComplete();
        }
    }

    public void refreshComplete() {
        isRefreshing = false;
        refreshHeader.setVisibility(GONE);
        setNoMore(false);
    }

    public void loadMoreComplete() {
        isLoadingData = false;
        footerView.setVisibility(GONE);
    }

    /** No more pages: the footer says so and load-more is no longer asked for. */
    public void setNoMore(boolean noMore) {
        isLoadingData = false;
        isNoMore = noMore;
        if (noMore) {
            footerView.setText("没有更多了");
            footerView.setVisibility(VISIBLE);
        } else {
            footerView.setText("正在加载…");
            footerView.setVisibility(GONE);
        }
    }

    public void reset() {
        setNoMore(false);
        loadMoreComplete();
        refreshComplete();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.inner.unregisterAdapterDataObserver(dataObserver);
        }
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy > 0) {
            checkLoadMore();
        }
    }

    /** Asks for the next page when the last row is on show. */
    private void checkLoadMore() {
        if (loadingListener == null || !loadingMoreEnabled || isLoadingData || isRefreshing || isNoMore
                || wrapAdapter == null || wrapAdapter.inner.getItemCount() == 0) {
            return;
        }
        LayoutManager lm = getLayoutManager();
        int last;
        if (lm instanceof GridLayoutManager) {
            last = ((GridLayoutManager) lm).findLastVisibleItemPosition();
        } else if (lm instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        } else {
            // In this stub, any layout manager that is not a LinearLayoutManager or a
            // GridLayoutManager, such as a StaggeredGridLayoutManager, never triggers load-more.
            // XRecyclerView also reads the last visible positions of a StaggeredGridLayoutManager
            // to decide when to load more.
            return;
        }
        if (last >= wrapAdapter.getItemCount() - 2) {
            isLoadingData = true;
            footerView.setText("正在加载…");
            footerView.setVisibility(VISIBLE);
            loadingListener.onLoadMore();
        }
    }

    private boolean isOnTop() {
        LayoutManager lm = getLayoutManager();
        return !(lm instanceof LinearLayoutManager)
                || ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition() <= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                pulled = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = e.getRawY();
                }
                float delta = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (pullRefreshEnabled && !isRefreshing && isOnTop() && (delta > 0 || pulled > 0)) {
                    pulled = Math.max(0, pulled + (int) (delta / DRAG_RATE));
                    refreshHeader.setText(pulled > refreshThreshold() ? "松开刷新" : "下拉刷新");
                    refreshHeader.setVisibility(pulled > 0 ? VISIBLE : GONE);
                }
                break;
            default:
                lastY = -1;
                if (pullRefreshEnabled && !isRefreshing && pulled > refreshThreshold()) {
                    pulled = 0;
                    refreshHeader.setText("正在刷新…");
                    isRefreshing = true;
                    if (loadingListener != null) {
                        loadingListener.onRefresh();
                    }
                } else if (!isRefreshing) {
                    refreshHeader.setVisibility(GONE);
                }
                pulled = 0;
                break;
        }
        return super.onTouchEvent(e);
    }

    private int refreshThreshold() {
        return (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** The given adapter with the refresh header and header views before it and the footer after. */
    private class WrapAdapter extends Adapter<ViewHolder> {

        final Adapter inner;

        WrapAdapter(Adapter inner) {
            this.inner = inner;
        }

        int offset() {
            return 1 + headerViews.size();
        }

        @Override
        public int getItemCount() {
            return offset() + inner.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            }
            if (position < offset()) {
                return HEADER_TYPE_BASE - (position - 1);
            }
            int inside = position - offset();
            if (inside < inner.getItemCount()) {
                return inner.getItemViewType(inside);
            }
            return TYPE_FOOTER;
        }

        @Override
        public long getItemId(int position) {
            int inside = position - offset();
            if (position >= offset() && inside < inner.getItemCount()) {
                return inner.getItemId(inside);
            }
            return NO_ID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new FixedHolder(detach(refreshHeader));
            }
            if (viewType == TYPE_FOOTER) {
                return new FixedHolder(detach(footerView));
            }
            if (viewType <= HEADER_TYPE_BASE && HEADER_TYPE_BASE - viewType < headerViews.size()) {
                View header = detach(headerViews.get(HEADER_TYPE_BASE - viewType));
                if (header.getLayoutParams() == null) {
                    header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return new FixedHolder(header);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int inside = position - offset();
            if (position >= offset() && inside < inner.getItemCount()) {
                inner.onBindViewHolder(holder, inside);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) lm;
                final GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int inside = position - offset();
                        if (position < offset() || inside >= inner.getItemCount()) {
                            return grid.getSpanCount();
                        }
                        return old == null ? 1 : old.getSpanSize(inside);
                    }
                });
            }
        }

        private View detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }
    }

    private static class FixedHolder extends ViewHolder {
        FixedHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
        }
    }
}
