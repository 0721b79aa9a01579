/*
 * Lists the apps of one category, given by a type id and a server id, in an XRecyclerView that
 * pages when the end is reached. onActivityCreated sets up the list and adapter, then loadData
 * fetches the first page through an AppListLoader. Reaching the end calls loadMore on that same
 * loader, which appends. The adapter is registered along with the view and unregistered in
 * onDestroyView.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.api.request.AppListLoader;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.util.ListViewUtils;

import java.util.List;

/**
 * 软件分类
 */
public class SoftClassificationFragment extends BaseFragment {

    XRecyclerView recyclerView;
    BaseItemAdapter adapter;
    /**
     * Created lazily by whichever of loadData or loadMore runs first, then shared by both, so the
     * first load and later pages go through one loader.
     */
    AppListLoader dataSource;
    private static final String TYPE_ID_KEY = "TypeIdKey";
    private static final String SERVER_ID_KEY = "ServerIdKey";
    private int typeId;
    private int serverId;

    public static SoftClassificationFragment newInstance(int typeId, int serverId) {
        Bundle arg = new Bundle();
        arg.putInt(TYPE_ID_KEY, typeId);
        arg.putInt(SERVER_ID_KEY, serverId);
        SoftClassificationFragment f = new SoftClassificationFragment();
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids come from newInstance; the arguments are read without a null check.
        typeId = getArguments().getInt(TYPE_ID_KEY);
        serverId = getArguments().getInt(SERVER_ID_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_softclassification, null);
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with register in initAdapter, so both follow the view's lifetime and a recreated
        // view registers a new adapter.
        adapter.unregister();
    }

    private void initViews(View root) {
        recyclerView = (XRecyclerView) root.findViewById(R.id.soft_classification_listView);
        attachStateLayout((ViewGroup) root, recyclerView);
    }

    private void initAdapter() {
        // Reaching the end of the list triggers loadMore regardless of the isTheEnd flag.
        ListViewUtils.setup(context, recyclerView, (isTheEnd) -> loadMore());
        adapter = new BaseItemAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.register();
    }

    private void loadData() {
        if (dataSource == null) {
            dataSource = AppListLoader.create(typeId, serverId);
        }
        // The loading state appears only when nothing is shown, so refreshing over existing rows
        // keeps them visible.
        if (adapter.getItemCount() == 0) {
            // 列表为空时显示加载状态
            setState(LoadState.LOAD_STATE_LOADING);
        }
        dataSource.load(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {

            @Override
            public void onSuccess(Void param, List<ItemAdapterInfo> result) {
                setState(LoadState.LOAD_STATE_COMPLETE);
                // setData replaces the rows, whereas loadMore appends with addData.
                adapter.setData(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
    }

    final void loadMore() {
        if (dataSource == null) {
            dataSource = AppListLoader.create(typeId, serverId);
        }
        dataSource.loadMore(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {
            @Override
            public void onSuccess(Void param, List<ItemAdapterInfo> result) {
                adapter.addData(result);
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                // A failed page switches the whole page to the retry state, even though earlier
                // rows were loaded.
                setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        });
    }

    @Override
    protected String getPageName() {
        // Returns null, so this page reports no name.
        return null;
    }

}
