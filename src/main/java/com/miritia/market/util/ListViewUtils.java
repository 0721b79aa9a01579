package com.miritia.market.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

/**
 * Sets up the newer screens' vertical lists: a plain list, or a pull-to-refresh list that loads the
 * next page when it is scrolled to its end.
 */
public class ListViewUtils {

    /** Told when a list that has no pull-to-refresh is scrolled to its end. */
    public interface LoadMoreListener {
        void onLoadMore(boolean isTheEnd);
    }

    /** A vertical list of rows. */
    public static void setupRecyclerView(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    public static void setupList(Context context, RecyclerView recyclerView) {
        setupRecyclerView(context, recyclerView);
    }

    /** A vertical list that is pulled to refresh and loads more at its end. */
    public static void setupXRecyclerView(Context context, XRecyclerView recyclerView,
                                          XRecyclerView.LoadingListener listener) {
        setupRecyclerView(context, recyclerView);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingListener(listener);
    }

    public static void setupRefreshList(Context context, XRecyclerView recyclerView,
                                        XRecyclerView.LoadingListener listener) {
        setupXRecyclerView(context, recyclerView, listener);
    }

    public static void setup(Context context, XRecyclerView recyclerView, XRecyclerView.LoadingListener listener) {
        setupXRecyclerView(context, recyclerView, listener);
    }

    /** A list without pull-to-refresh that loads more at its end. */
    public static void setup(Context context, XRecyclerView recyclerView, final LoadMoreListener listener) {
        setupRecyclerView(context, recyclerView);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                listener.onLoadMore(true);
            }
        });
    }
}
