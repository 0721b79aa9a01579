/*
 * One pager page that lists apps for the data type passed to newInstance. They are shown in a
 * pinned-header list wrapped by a loading, complete or retry state. onCreate reads the type,
 * onCreateView attaches the state layout to the list, and onActivityCreated builds the adapter and
 * starts loadData, whose callback fills the adapter. Rows that are AppInfo open the detail screen
 * and log an event; other rows do nothing.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.NecessaryDataSource;
import com.miritia.market.util.EventLogger;
import com.miritia.market.view.PinnedListview.PinnedHeaderListView;
import com.miritia.market.view.pinned.PinnedHeaderAdapter;

import java.util.List;

/**
 * viewpage item 页面
 *
 */
public class NecessaryAppPagerItemFragment extends BaseFragment {
	
	/**
	 * Bundle key shared by newInstance and readArguments.
	 */
	private static final String DATA_TYPE_KEY = "EXTRA_DATATYPE";
	PinnedHeaderListView listView;
	PinnedHeaderAdapter adapter;
	List<AppInfo> appList;
	
	/**
	 * Stays -1 until onCreate reads the argument. It selects the NecessaryDataSource and is the
	 * suffix of the page name.
	 */
	int dataType = -1;
	
	public static NecessaryAppPagerItemFragment newInstance(int dataType) {
		Bundle arg = new Bundle();
		arg.putInt(DATA_TYPE_KEY, dataType);
		NecessaryAppPagerItemFragment f = new NecessaryAppPagerItemFragment();
		f.setArguments(arg);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_neceapppageritem, null);
		listView = (PinnedHeaderListView) root.findViewById(R.id.neceapppageritem_listview);
		attachStateLayout((ViewGroup)root, listView);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
		loadData();
	}
	
	private void readArguments() {
		// Arguments are read without a null check, so the fragment must be built through
		// newInstance.
		Bundle arg = getArguments();
		dataType = arg.getInt(DATA_TYPE_KEY);
	}
	
	private void initAdapter() {
		// A previous adapter is unregistered before it is replaced, so it does not stay registered
		// once dropped.
		if(adapter != null) {
			adapter.unregister();
		}
		adapter = new PinnedHeaderAdapter(getContext());
		// Paired with unregister in the next initAdapter or in onDestroy.
		adapter.register();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter mixes AppInfo rows with other item kinds, so only AppInfo rows
				// launch the detail screen.
				if(adapter.getItem(position) != null) {
					if(adapter.getItem(position) instanceof AppInfo) {
						AppInfo info = (AppInfo) adapter.getItem(position);
						AppDetailTestActivity.launch(getContext(), info);
						EventLogger.onEvent(getActivity(), "厂商装机必备_app");
					}
				}
			}
		});
	}
	
	private void loadData() {
		// The loading state is shown only on an empty list. A reload after a successful load
		// therefore keeps the old rows visible until the new result replaces them.
		if(adapter.getCount() == 0) {
			// 列表为空时显示加载状态
			setState(LoadState.LOAD_STATE_LOADING);
		}
		NecessaryDataSource.create(dataType).load(new BaseDataSourceCallback<Void, List<ItemAdapterInfo>>() {
			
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
	public void reload() {
		// Runs loadData again with the same dataType; each call creates a new NecessaryDataSource.
		loadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.unregister();
	}

	@Override
	protected String getPageName() {
		// Yields names such as "NecessaryAppPagerItemFragment_3" for dataType 3, so each pager
		// page is logged separately.
		return this.getClass().getSimpleName()+"_"+dataType;
	}
}
