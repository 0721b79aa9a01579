/*
 * Shows one list of apps in one of two modes chosen by the starting intent: startRecommend asks
 * UpdateInfoApi for recommendations, and startWithType asks AppListLoader for a type id and server
 * id. onCreate reads the intent first, since the toolbar title and the request depend on it. It
 * then sets up the views and the adapter before loadList sends the request. Both callbacks share
 * ListCallback, which replaces the adapter's rows and picks the complete, empty or retry state.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.api.request.AppListLoader;
import com.miritia.market.io.api.request.UpdateInfoApi;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.List;

public class SimpleAppListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MarketToolBar toolBar;

    private String title;
    BaseItemAdapter adapter;
    private int typeId, serverId;
    /**
     * Stays false unless the intent carries "recommend". It decides both which request is sent and
     * whether typeId and serverId are read.
     */
    private boolean recommend = false;

    public static void startWithType(Context c, String title, int typeId, int serverId) {
        Intent intent = new Intent(c, SimpleAppListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("typeid", typeId);
        intent.putExtra("serverid", serverId);
        c.startActivity(intent);
    }

    public static void startRecommend(Context c, String title) {
        Intent intent = new Intent(c, SimpleAppListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("recommend", true);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        readIntent();
        initViews();
        initAdapter();
        loadList();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceivers call in initAdapter.
        adapter.unregisterReceivers();
        toolBar.release();
        super.onDestroy();
    }

    private void readIntent() {
        title = getIntent().getStringExtra("title");
        recommend = getIntent().getBooleanExtra("recommend", false);
        // In recommend mode typeId and serverId are not read and stay 0.
        if (!recommend) {
            typeId = getIntent().getIntExtra("typeid", 0);
            serverId = getIntent().getIntExtra("serverid", 0);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.app_list);
        toolBar = (MarketToolBar) findViewById(R.id.tool_bar);
        toolBar.setTitle(title);
        setStateContainer((ViewGroup) findViewById(android.R.id.content), recyclerView);
    }

    private void initAdapter() {
        ListViewUtils.setupList(this, recyclerView);
        adapter = new BaseItemAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.registerReceivers();
    }

    private void loadList() {
        // Shown on every call, even when rows are already displayed.
        showState(LoadState.LOAD_STATE_LOADING);
        if (recommend) {
            UpdateInfoApi.create().enqueue(new RecommendListCallback(this));
        } else {
            AppListLoader.create(typeId, serverId).enqueue(new TypeListCallback(this));
        }
    }

    @Override
    public void loadData() {
        // Re-sends the request for the same mode, using the values read at creation.
        loadList();
    }

    /**
     * The apps of one answer: shown in the adapter, or the empty / retry state.
     */
    abstract static class ListCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final SimpleAppListActivity activity;

        ListCallback(SimpleAppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // Each answer replaces the rows rather than adding to them. An empty list clears them
            // and shows the empty state.
            activity.adapter.setAppList(result);
            activity.showState(result.isEmpty() ? LoadState.LOAD_STATE_EMPTY : LoadState.LOAD_STATE_COMPLETE);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The adapter's rows are not touched on failure.
            activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /** Recommend mode: the hot recommendations. */
    static class RecommendListCallback extends ListCallback {
        /**
         * Passes the activity straight to ListCallback, which does all the handling.
         */
        RecommendListCallback(SimpleAppListActivity activity) {
            super(activity);
        }
    }

    /** Type mode: the apps of the category. */
    static class TypeListCallback extends ListCallback {
        /**
         * Like RecommendListCallback, this adds nothing to ListCallback; it only marks which
         * request the answer comes from.
         */
        TypeListCallback(SimpleAppListActivity activity) {
            super(activity);
        }
    }
}
