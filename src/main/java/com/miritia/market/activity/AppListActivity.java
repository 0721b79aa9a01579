/*
 * Shows a list of apps for a custom id and a type id taken from the launching intent, with a
 * toolbar title and a rank flag that is passed on to the adapter. onCreate reads the extras,
 * builds the views and the adapter, then starts a thread that posts the first load back to the
 * main thread through loadData. The state layout's retry button in BaseActivity also calls
 * loadData. Each load enqueues a request whose callback either fills the adapter or shows the
 * empty or retry state. The adapter is registered in setupAdapter and unregistered in onDestroy,
 * where the toolbar is released too.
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
import com.miritia.market.io.net.request.AppListRequest;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.List;

public class AppListActivity extends BaseActivity {

    /**
     * start writes these intent extra keys and onCreate reads them back, so both sides must use
     * the same constants.
     */
    private static final String CUSTOM_ID_KEY = "CustomIdKey";
    private static final String TYPE_ID_KEY = "TypeIdKey";
    private static final String TITLE_KEY = "TitleKey";
    private static final String RANK_KEY = "RankKey";

    private RecyclerView recyclerView;
    private MarketToolBar toolBar;
    /**
     * Holds -1 when the intent has no such extra, which is the default given in onCreate. The
     * value is passed to the request unchanged.
     */
    int customId;
    int typeId;
    BaseItemAdapter adapter;
    private boolean rank;

    /**
     * Packs the four arguments into the intent as extras and starts the screen from the given
     * context.
     */
    public static void start(final Context context, final int customId, final int typeId, final String title, boolean rank) {
        Intent starter = new Intent(context, AppListActivity.class);
        starter.putExtra(CUSTOM_ID_KEY, customId);
        starter.putExtra(TYPE_ID_KEY, typeId);
        starter.putExtra(TITLE_KEY, title);
        starter.putExtra(RANK_KEY, rank);
        context.startActivity(starter);
    }

    /**
     * The form the ranking screen calls: the same as start.
     */
    public static void start3(final Context context, final int customId, final int typeId, final String title, boolean rank) {
        start(context, customId, typeId, title, rank);
    }

    /**
     * Set to this in onCreate before setupAdapter runs, because setupAdapter passes it to the
     * adapter's constructor. It is null until then.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        context=this;
        Intent intent = getIntent();
        customId = intent.getIntExtra(CUSTOM_ID_KEY, -1);
        typeId = intent.getIntExtra(TYPE_ID_KEY, -1);
        String title = intent.getStringExtra(TITLE_KEY);
        rank = intent.getBooleanExtra(RANK_KEY, false);
        // setupViews must run before setupAdapter, which uses the recyclerView it finds. It must
        // also run before any load, because showState does nothing until the state container
        // exists.
        setupViews(title);
        setupAdapter();
        // The thread only posts the load back to the main thread, so the first request is enqueued
        // after onCreate returns rather than during it.
        final Thread thread = new Thread(new AppListInitRunnable(this));
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before setupAdapter has assigned the
        // adapter.
        if (adapter != null) adapter.unregister();
        toolBar.release();
    }

    void setupViews(String title) {
        recyclerView = (RecyclerView) findViewById(R.id.app_list);
        toolBar = (MarketToolBar) findViewById(R.id.tool_bar);
        toolBar.setTitle(title);
        setStateContainer(((ViewGroup) findViewById(android.R.id.content)), recyclerView);
    }

    void setupAdapter() {
        ListViewUtils.setupRecyclerView(this, recyclerView);
        // The rank flag read from the intent goes to the adapter. The third argument is passed as
        // 0.
        adapter = new BaseItemAdapter(context, rank, 0);
        recyclerView.setAdapter(adapter);
        adapter.register();
    }

    private void loadAppList(int customId, int typeId) {
        // The loading state covers the list only when the adapter is empty. A reload over existing
        // rows keeps them visible.
        if (adapter.getDataSize() == 0) showState(LoadState.LOAD_STATE_LOADING);
        AppListRequest.create(customId, typeId).enqueue(new AppListCallback(this));
    }

    @Override
    protected void loadData() {
        loadAppList(customId, typeId);
    }

    /**
     * Runs off the main thread at start-up and hands the first load to the main thread, where the
     * list and its state views live.
     */
    static class AppListInitRunnable implements Runnable {
        private final AppListActivity activity;

        AppListInitRunnable(AppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after the user has already closed the screen. In
                    // that case no request is made.
                    if (!activity.isFinishing()) {
                        activity.loadData();
                    }
                }
            });
        }
    }

    /**
     * The apps of the list: shown in the adapter, or the empty / retry state.
     */
    static class AppListCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final AppListActivity activity;

        AppListCallback(AppListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // The state is chosen from the result's own size. An empty list shows the empty state;
            // any other list shows the complete state.
            activity.adapter.setAppList(result);
            activity.showState(result.isEmpty() ? LoadState.LOAD_STATE_EMPTY : LoadState.LOAD_STATE_COMPLETE);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The retry state replaces the list only when nothing is shown yet, so a failed reload
            // leaves earlier rows on screen.
            if (activity.adapter.getDataSize() == 0) {
                activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        }
    }
}
