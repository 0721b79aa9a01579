/*
 * Shows the single-player games list under a header of four menu items. loadData, run from
 * onActivityCreated and from the state layout's retry, starts a new AppListLoader for the first
 * page and a separate request for the categories that name the menu items. Pull-to-refresh goes
 * through reloadData, which replaces the loader and reloads the first page with a callback that
 * also ends the refresh. Load-more only stops its indicator, so the list holds a single page. A
 * menu tap opens the category held by the tapped MenuItemHolder.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.commonlib.utils.TextUtil;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.activity.SimpleAppListActivity;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.api.request.AppListCallback;
import com.miritia.market.io.api.request.AppListLoader;
import com.miritia.market.io.element.AppData.AppCustomInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.util.ListViewUtils;

import java.util.List;

public class GameOffLineFragment extends BaseFragment {

    XRecyclerView recyclerView;
    BaseItemAdapter adapter;
    AppListLoader dataLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_offline, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
        loadData();
    }

    private void initViews(View rootView) {
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.game_offline_listview);
        addHeader(recyclerView);
        // The header and the state layout are set up while the view is created; the adapter
        // follows later, in setupAdapter.
        attachStateLayout((ViewGroup) rootView, recyclerView);
    }

    private void setupAdapter() {

        ListViewUtils.setup(context, recyclerView, new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls reloadData, which loads the list again from the start;
                // before loadData has run it does nothing.
                reloadData();
            }

            @Override
            public void onLoadMore() {
                // Load-more is answered at once, with no request, so the list never grows past the
                // first page.
                recyclerView.loadMoreComplete();
            }
        });
        // Any adapter from an earlier view is released before a new one is prepared.
        if (adapter != null) {
            adapter.release();
        }
        adapter = new BaseItemAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.prepare();
    }

    /**
     * 添加头部的菜单视图
     */
    private void addHeader(XRecyclerView recyclerView) {
        View headerView = createMenuHeader();
        recyclerView.addHeaderView(headerView);
    }

    /**
     * Four holders, filled in header order by createMenuHeader. GameOffLineMenuCallback binds at
     * most this many categories.
     */
    MenuItemHolder[] menuItems = new MenuItemHolder[4];

    private View createMenuHeader() {
        View menuLayout = LayoutInflater.from(context).inflate(R.layout.layout_game_offline_header, null);
        TextView tv1 = (TextView) menuLayout.findViewById(R.id.textView35);
        menuItems[0] = new MenuItemHolder(tv1);
        TextView tv2 = (TextView) menuLayout.findViewById(R.id.textView36);
        menuItems[1] = new MenuItemHolder(tv2);
        TextView tv3 = (TextView) menuLayout.findViewById(R.id.textView37);
        menuItems[2] = new MenuItemHolder(tv3);
        TextView tv4 = (TextView) menuLayout.findViewById(R.id.textView38);
        menuItems[3] = new MenuItemHolder(tv4);
        // Each menu position has its own background, set here, before any category title arrives.
        tv1.setBackgroundResource(R.drawable.ic_bg_danji_menu1);
        tv2.setBackgroundResource(R.drawable.ic_bg_danji_menu2);
        tv3.setBackgroundResource(R.drawable.ic_bg_danji_menu3);
        tv4.setBackgroundResource(R.drawable.ic_bg_danji_menu4);
        return menuLayout;
    }

    final void reloadData() {
        if (dataLoader != null) {
            // The loader is replaced rather than reused, so each refresh starts again from the
            // first page.
            dataLoader = AppListLoader.create(2);
            dataLoader.load(new GameOffLineLoadMoreCallback(this));
        }
    }

    private View createHeaderItem() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_game_offline_headeritem, null);
        // Each call builds a separate header item view with this background.
        view.setBackgroundResource(R.drawable.shape_game_offline_hearitem_bigblue);
        return view;
    }

    class MenuItemHolder {

        int position;
        public AppCustomInfo info = null;
        TextView textView;

        public MenuItemHolder(TextView textView) {
            this.textView = textView;
            // The listener reads holder.info at tap time. A tap before bind therefore does
            // nothing, and later taps follow the latest bind.
            this.textView.setOnClickListener(new GameOffLineMenuClickListener(this, GameOffLineFragment.this));
        }

        public void bind(AppCustomInfo menuInfo, int position) {
            this.info = menuInfo;
            this.position = position;
            // menuInfo must be non-null here, since its title is read straight away.
            textView.setText(TextUtil.format(info.getTitle()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // adapter is set only in setupAdapter, so this assumes onActivityCreated has run.
        adapter.release();
        super.onDestroy();
    }

    private void loadData() {
        setState(LoadState.LOAD_STATE_LOADING);
        // Each full load creates a new loader that replaces the old one.
        dataLoader = AppListLoader.create(2);
        dataLoader.load(new GameOffLineLoadCallback(this));
        //获取单机的菜单:
        AppListCallback.create(3, 4)
                .load(new GameOffLineMenuCallback(this));
    }

    @Override
    public void reload() {
        loadData();
    }

    /**
     * The first page of single-player games arrives: it replaces the rows.
     */
    static class GameOffLineLoadCallback extends BaseDataSourceCallback<Void, List<ItemAdapterInfo>> {
        private final GameOffLineFragment fragment;

        GameOffLineLoadCallback(GameOffLineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<ItemAdapterInfo> result) {
            // Success clears the state layout and replaces every row with the first page. A
            // failure keeps the rows and offers a retry.
            fragment.setState(LoadState.LOAD_STATE_COMPLETE);
            fragment.adapter.setData(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            fragment.setState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /**
     * The first page arrives again (from a pull-to-refresh): it replaces the rows and the refresh ends.
     */
    static class GameOffLineLoadMoreCallback extends BaseDataSourceCallback<Void, List<ItemAdapterInfo>> {
        private final GameOffLineFragment fragment;

        GameOffLineLoadMoreCallback(GameOffLineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<ItemAdapterInfo> result) {
            // A refresh answer leaves the state layout alone. On failure the old rows stay and
            // only the indicator ends.
            fragment.recyclerView.refreshComplete();
            fragment.adapter.setData(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            fragment.recyclerView.refreshComplete();
        }
    }

    /**
     * The game categories arrive: the first four name the menu items.
     */
    static class GameOffLineMenuCallback extends BaseDataSourceCallback<Void, List<AppCustomInfo>> {
        private final GameOffLineFragment fragment;

        GameOffLineMenuCallback(GameOffLineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<AppCustomInfo> result) {
            // Binds result[i] to menu item i while i is below both sizes. Five categories fill all
            // four items, while two fill only the first two and leave the other two doing nothing
            // on tap.
            for (int i = 0; i < result.size() && i < fragment.menuItems.length; i++) {
                fragment.menuItems[i].bind(result.get(i), i);
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
        }
    }

    /**
     * A tap on a menu item opens the games of its category; before the menu is bound it does nothing.
     */
    static class GameOffLineMenuClickListener implements View.OnClickListener {
        private final MenuItemHolder holder;
        private final GameOffLineFragment fragment;

        GameOffLineMenuClickListener(MenuItemHolder holder, GameOffLineFragment fragment) {
            this.holder = holder;
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            AppCustomInfo info = holder.info;
            // A category with no type infos opens nothing. Otherwise its title and custom id are
            // passed along with the id of its first type.
            if (info == null || info.getTypeInfos().isEmpty()) {
                return;
            }
            SimpleAppListActivity.startWithType(fragment.context, info.getTitle(), info.getCustomId(),
                    info.getTypeInfos().get(0).getTypeId());
        }
    }
}
