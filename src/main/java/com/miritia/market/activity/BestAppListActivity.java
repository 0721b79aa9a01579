/*
 * Shows a paged list of featured apps in a pull-to-refresh XRecyclerView. One BestAppListRequest,
 * created on first use, serves both first-page and next-page requests. Pull-down and retry ask for
 * the first page, and reaching the end of the list asks for the next one. A first page replaces
 * the adapter's data and chooses the state; a next page is appended, or marks the end when empty.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.BestAppListAdapter;
import com.miritia.market.io.net.request.BestAppListRequest;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.List;

public class BestAppListActivity extends BaseActivity {
    XRecyclerView recyclerView;

    public static void start(Context context) {
        Intent intent = new Intent(context, BestAppListActivity.class);
        context.startActivity(intent);
    }

    BestAppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_app);
        setupRecyclerView(findViewById(android.R.id.content));
        initList();
    }

    private void setupRecyclerView(View parentView) {
        recyclerView = (XRecyclerView) findViewById(R.id.beauty_app_list);
        // The state layout covers the recycler view inside the activity's content view.
        setStateContainer((ViewGroup) parentView, recyclerView);
    }

    private void initList() {
        // The loading listener is attached before the adapter is set and before the first request
        // is made.
        ListViewUtils.setupXRecyclerView(this, recyclerView, new BestAppListLoadingListener(this));
        adapter = new BestAppListAdapter(this);
        recyclerView.setAdapter(adapter);
        loadFirstPage();
    }

    /**
     * Created on first use by either loader, so first-page and next-page requests go through the
     * same request object.
     */
    private BestAppListRequest dataSource;

    private void loadFirstPage() {
        // The loading state appears only while the list is empty, so a pull-down refresh keeps the
        // rows visible.
        if (adapter.getDataSize() == 0) showState(LoadState.LOAD_STATE_LOADING);
        if (dataSource == null) dataSource = BestAppListRequest.create();
        dataSource.requestFirstPage(new BestAppListCallback(this));
    }


    /** Retry from the state layout loads the first page again. */
    @Override
    protected void loadData() {
        loadFirstPage();
    }

    final void loadNextPage() {
        Log.e("getNextPagerData", "getNextPagerData: ");
        if (dataSource == null) dataSource = BestAppListRequest.create();
        dataSource.requestNextPage( new BestAppListNextPageCallback(this));
    }

    /** Pull-down starts over from the first page; the end of the list asks for the next one. */
    static class BestAppListLoadingListener implements XRecyclerView.LoadingListener {
        private final BestAppListActivity activity;

        BestAppListLoadingListener(BestAppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.loadFirstPage();
        }

        @Override
        public void onLoadMore() {
            activity.loadNextPage();
        }
    }

    /** The first page replaces the list; an empty answer shows the empty state, a failure the retry. */
    static class BestAppListCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final BestAppListActivity activity;

        BestAppListCallback(BestAppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // refreshComplete runs on success and on failure alike, so the pull-down header always
            // stops.
            activity.recyclerView.refreshComplete();
            activity.adapter.setData(result);
            // The state is chosen from the adapter's size after setData, not from the result
            // itself.
            activity.showState(activity.adapter.getDataSize() == 0 ? LoadState.LOAD_STATE_EMPTY : LoadState.LOAD_STATE_COMPLETE);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            activity.recyclerView.refreshComplete();
            // A failed refresh leaves existing rows in place and shows the retry state only over
            // an empty list.
            if (activity.adapter.getDataSize() == 0) activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /** A next page is appended; an empty one means there are no more. */
    static class BestAppListNextPageCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final BestAppListActivity activity;

        BestAppListNextPageCallback(BestAppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // loadMoreComplete is called on every outcome, so the footer never stays in its
            // loading state.
            activity.recyclerView.loadMoreComplete();
            if (result == null || result.isEmpty()) {
                // A null or empty page stops further load-more requests.
                activity.recyclerView.setNoMore(true);
            } else {
                activity.adapter.addData(result);
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            activity.recyclerView.loadMoreComplete();
        }
    }
}
