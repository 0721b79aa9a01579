/*
 * Shows one list of apps in a ListView under a toolbar titled 网游超市. onCreate finds the views and
 * sets up the adapter before loadData3 sends the single request. The request's static callback
 * either fills the adapter or shows the retry state. Tapping a row opens its detail screen and
 * logs the tap, but only for apps of type 3.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritia.market.R;
import com.miritia.market.adapter.baseAdapter.AppListAdapter;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.api.request.SoftDataRequest;
import com.miritia.market.util.EventLogger;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.List;

//网游超市
public class OnlineGameMarketActivity extends BaseActivity {

    private ListView listView;
    AppListAdapter adapter;
    private MarketToolBar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_game_market);
        initViews();
        // Must follow initViews, which creates the adapter this method reads.
        loadData3();
    }

    @Override
    protected void onDestroy() {
        toolBar.release();
        // Pairs with the registerReceivers call in initViews.
        adapter.unregisterReceivers();
        super.onDestroy();
    }

    private void initViews() {
        toolBar = (MarketToolBar) findViewById(R.id.tool_bar);
        toolBar.setTitle("网游超市");
        listView = (ListView) findViewById(R.id.app_list);
        adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);
        // the rows follow their downloads (progress, pause, done) through the adapter's receivers
        adapter.registerReceivers();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows whose type is not 3 do nothing when tapped.
                if(adapter.getItem(position).getType()==3){
                    AppDetailTestActivity.launch(view.getContext(),adapter.getItem(position));
                    EventLogger.onEvent(view.getContext(), "应用_网游超市_" + adapter.getItem(position).getType() + "id_list.position," + adapter.getItem(position).getTitle());
                }
            }
        });

    }


    private void loadData3(){
        // On the first load the adapter is new and empty, so the loading state is always shown
        // from onCreate.
        if (adapter.getCount() == 0) {
            showState(LoadState.LOAD_STATE_LOADING);
        }
        SoftDataRequest.create(3).enqueue(new OnlineGameListCallback(this));
    }


    /**
     * The online games arrive: they fill the list.
     */
    static class OnlineGameListCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final OnlineGameMarketActivity activity;

        OnlineGameListCallback(OnlineGameMarketActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // The complete state is shown even for an empty answer; this callback has no empty
            // state.
            activity.showState(LoadState.LOAD_STATE_COMPLETE);
            activity.adapter.setList(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The adapter's rows are left unchanged.
            activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }
}
