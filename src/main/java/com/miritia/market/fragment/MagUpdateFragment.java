/*
 * Lists either apps with available updates or ignored apps, chosen by the type argument stored by
 * newInstance. Two instances are paired as partners: when the adapter reports an item removed, the
 * listener puts that app at the top of the partner's list, so an app moves from one tab to the
 * other. The partner may be set before or after the list exists: setPartner binds the listener at
 * once if the adapter is ready, and otherwise setupList binds it.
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
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.util.ListViewUtils;

public class MagUpdateFragment extends BaseFragment {


    /**
     * TYPE_UPDATE shows download status and loads update apps; TYPE_IGNORE hides status and loads
     * ignored apps. Any other value hides status and loads nothing.
     */
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_IGNORE = 2;
    private static final String UPDATE_KEY = "UpdateKey";
    private RecyclerView recyclerView;
    private UpdateItemAdapter adapter;
    private int type;
    MagUpdateFragment partner;

    public static MagUpdateFragment newInstance(int type){
        Bundle b = new Bundle();
        // Stored in the arguments so the type comes back when the system re-creates the fragment.
        b.putInt(UPDATE_KEY, type);
        MagUpdateFragment fragment = new MagUpdateFragment();
        fragment.setArguments(b);
        return fragment;
    }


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
        // Read here, before onActivityCreated uses it in setupList and loadData.
        type = getArguments().getInt(UPDATE_KEY);
        return v;
    }

    @Override
    public void onDestroy() {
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

        if(type == TYPE_UPDATE){
            adapter.setShowDownloadStatus(true);
        }else{
            adapter.setShowDownloadStatus(false);
        }

        // Covers a partner that was set before the adapter existed.
        if(partner != null){
            bindListener();
        }
    }

    private void loadData(){

        if(type == TYPE_UPDATE){
            adapter.appendItems(AppInfoDao.getUpdateApps());
        }else if(type==TYPE_IGNORE){
            adapter.appendItems(AppInfoDao.getIgnoredApps());
        }
    }


    public void addItem(AppInfo item){
        // Needs the adapter, so callers check that it exists first.
        adapter.addItemToTop(item);
    }

    public void setPartner(MagUpdateFragment partner) {
        this.partner = partner;
        if(adapter!=null){
            bindListener();
        }
    }

    private void bindListener(){
        adapter.setRemoveListener(new UpdateItemRemoveListener(this));
    }

    /** An app leaving this list (ignored, or no longer ignored) goes to the top of the partner's. */
    static class UpdateItemRemoveListener implements UpdateItemAdapter.OnItemRemovedListener {
        private final MagUpdateFragment fragment;

        UpdateItemRemoveListener(MagUpdateFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemRemoved(AppInfo appInfo) {
            // If the partner's list has not been built yet, the app is not added there.
            if (fragment.partner != null && fragment.partner.adapter != null) {
                fragment.partner.addItem(appInfo);
            }
        }
    }
}
