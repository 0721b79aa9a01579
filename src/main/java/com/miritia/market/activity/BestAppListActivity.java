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
import com.miritia.market.util.RecyclerViewUtil;

/**
 * Paged list: the first page loads on create, and later pages load through loadNextPage.
 */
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
        setStateContainer((ViewGroup) parentView, recyclerView);
    }

    private void initList() {
        RecyclerViewUtil.initWithListener(this, recyclerView, new BestAppListLoadingListener(this));
        adapter = new BestAppListAdapter(this);
        recyclerView.setAdapter(adapter);
        loadFirstPage();
    }

    private BestAppListRequest dataSource;

    /**
     * The loading state shows only while the list is empty. dataSource is created once and reused,
     * so later page requests go through the same request object.
     */
    private void loadFirstPage() {
        if (adapter.getDataSize() == 0) showState(2);
        if (dataSource == null) dataSource = BestAppListRequest.create();
        dataSource.requestFirstPage(new BestAppListCallback(this));
    }


    final void loadNextPage() {
        Log.e("getNextPagerData", "getNextPagerData: ");
        // Created here as well, so a next-page call still works if the first-page load has not
        // run.
        if (dataSource == null) dataSource = BestAppListRequest.create();
        dataSource.requestNextPage( new BestAppListNextPageCallback(this));
    }

}
