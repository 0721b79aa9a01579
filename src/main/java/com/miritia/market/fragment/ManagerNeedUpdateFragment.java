/*
 * Shows the apps with pending updates in one list, with download status visible. setupList creates
 * the adapter in onActivityCreated and loadData then fills it from AppInfoDao. loadData is public,
 * so a caller can refill the list later, but only once the adapter exists.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.UpdateItemAdapter;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.util.ListViewUtils;

public class ManagerNeedUpdateFragment extends BaseFragment {


    private RecyclerView recyclerView;
    private UpdateItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manager_needupdate, null);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        // The adapter created in setupList is released here.
        adapter.release();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
        loadData();
    }

    private void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_manager_update_listview);
    }


    private void setupList() {
        ListViewUtils.setupRecyclerView(context, recyclerView);
        adapter = new UpdateItemAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.prepare();
        // Download status is always shown in this list.
        adapter.setShowDownloadStatus(true);
    }

    public void loadData(){

        // Needs setupList to have run, since the adapter is created there.
        adapter.setItems(AppInfoDao.getUpdateApps());
    }

}
