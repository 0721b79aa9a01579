/*
 * One tab of the special-topics page: a RecyclerView of SpecialItemAdapter items loaded from
 * CategoryDataSource for the tab's type. onCreate reads the type from the arguments and
 * onCreateView sets up the list. onActivityCreated attaches the adapter and the state layout and
 * then loads. reload repeats the load after the base class's reload.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.SpecialItemAdapter;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.CategoryDataSource;

import java.util.List;

/**
 * 专题首页tab页面
 */
public class SpecialCenterItem extends BaseFragment {

    public static final int TYPE_FIRST = 41410;
    public static final int TYPE_SECOND = 41411;
    public static final int TYPE_THIRD = 41412;
    private static final String EXTRA_TYPE_KEY = "EXTRA_TYPE";
    View rootView;
    /**
     * -1 until onCreate; loadData then rewrites it to 1, 2, 3 or -1.
     */
    int type = -1;
    private RecyclerView recyclerView;
    SpecialItemAdapter adapter;

    /**
     * The int parameter is stored as the type under EXTRA_TYPE.
     */
    public static SpecialCenterItem newInstance(int title) {
        Bundle arg = new Bundle();
        arg.putInt(EXTRA_TYPE_KEY, title);
        SpecialCenterItem f = new SpecialCenterItem();
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt(EXTRA_TYPE_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_specialcenter_item, null);
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
        loadData();
    }

    private void initViews(View root) {
        rootView = root.findViewById(R.id.root);
        recyclerView = (RecyclerView) root.findViewById(R.id.specialcenteritem_rv);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void initAdapter() {
        adapter = new SpecialItemAdapter(context);
        recyclerView.setAdapter(adapter);
        // The state layout wraps the inner view with id root rather than the whole inflated
        // layout.
        attachStateLayout((ViewGroup) rootView, recyclerView);
    }

    @Override
    public void reload() {
        super.reload();
        loadData();
    }

    private void loadData() {
        // Keeps 1, 2 and 3 and turns any other value into -1, so 2 stays 2 while 7 becomes -1. The
        // field itself is overwritten, so getPageName reports the normalized value.
        switch (type) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 3;
                break;
            default:
                type = -1;
                break;
        }
        // The loading state appears only when the list is empty, so a reload keeps the current
        // rows until new ones arrive.
        if (adapter.getItemCount() == 0) {
            // 列表为空时显示加载状态
            setState(LoadState.LOAD_STATE_LOADING);
        }
        CategoryDataSource.create(type).load(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {
            @Override
            public void onSuccess(Void param, List<ItemAdapterInfo> result) {
                setState(LoadState.LOAD_STATE_COMPLETE);
                adapter.setData(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
    }

    @Override
    protected String getPageName() {
        // Gives names such as "SpecialCenterItem_2", or "SpecialCenterItem_-1" when the type was
        // not 1, 2 or 3.
        return this.getClass().getSimpleName() + "_" + type;
    }
}
