/*
 * Shows AppInfo search results passed to newInstance through a ListItemAdapter. The adapter is
 * registered and filled in onCreate and unregistered in onDestroy; getAdapter lets the host reach
 * it.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;

import com.miritia.market.adapter.RecyclerViewAdapter.ListItemAdapter;
import com.miritia.market.io.element.AppData.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchListFragment extends ListFragment {
    //参数中数据列表的键
    private static final String LIST_KEY = "ListKey";
    private ListItemAdapter adapter;

    public static SearchListFragment newInstance(List<AppInfo> datas) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        // The cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException here.
        args.putParcelableArrayList(LIST_KEY, (ArrayList<? extends Parcelable>) datas);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListItemAdapter(getContext());
        // Registered as soon as it is made; onDestroy unregisters it before calling super.
        adapter.register();
        setListAdapter(adapter);
        Bundle args = getArguments();
        // Without arguments the adapter stays empty.
        if (args != null) {
            ArrayList<AppInfo> datas = args.getParcelableArrayList(LIST_KEY);
            adapter.setData(datas);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregister();
        }
        super.onDestroy();
    }

    public ListItemAdapter getAdapter() {
        return adapter;
    }
}
