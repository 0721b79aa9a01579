/*
 * Shows the games best-picks list under a rotating banner header, fed by two independent requests.
 * loadSpecials puts the state layout into loading and starts a RecommendDataSource whose first
 * page replaces the adapter's rows; it also asks CategoryDataSource for the banner items.
 * loadMoreSpecials pages that same data source, so it does nothing until a first load has run. The
 * root view is inflated once and reused when the view is recreated, while the adapter is rebuilt
 * on each onActivityCreated.
 */
package com.miritia.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.CategoryDataSource;
import com.miritia.market.io.remote.source.RecommendDataSource;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;
import com.miritia.market.util.EventLogger;
import com.miritia.market.util.ListViewUtils;

import java.util.List;

/**
 * 游戏的最佳选择列表界面
 */
public class GameBestFragment extends BaseFragment {

    XRecyclerView recyclerView;
    ConvenientBanner banner;
    BaseItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView outlives the view's destruction, so a recreated view reuses it, and its banner
        // header and state layout are added only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_game_best, null);
            initViews(rootView);
        }
        // A reused rootView may still belong to its old container. It has to be detached before
        // being returned, or adding it again throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every onActivityCreated, so a recreated view gets a fresh adapter and a fresh
        // load.
        initRecyclerView();
        loadSpecials();
    }


    private void initViews(final View container) {
        recyclerView = (XRecyclerView) container.findViewById(R.id.game_item_best_listView);
        addBannerHeader(recyclerView);
        attachStateLayout((ViewGroup) container, recyclerView);
    }

    private void initRecyclerView() {
        ListViewUtils.setup(getContext(), recyclerView, new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                loadSpecials();
            }

            @Override
            public void onLoadMore() {
                loadMoreSpecials();
            }
        });
        // The previous adapter is released before it is replaced, so only the current one stays
        // prepared.
        if (adapter != null) {
            adapter.release();
        }
        adapter = new BaseItemAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.prepare();
    }

    /**
     * 将banner视图添加到recyclerView中
     */
    private void addBannerHeader(XRecyclerView recyclerView) {
        View header = LayoutInflater.from(context).inflate(R.layout.layout_game_best_header, null);
        banner = (ConvenientBanner) header.findViewById(R.id.game_best_banner);
        recyclerView.addHeaderView(header);
    }

    /**
     * 游戏精选-添加列表数据
     */
    public void loadAppList() {
        CategoryDataSource.create(1)
                .load(new GameBestCategoryCallback(this));
    }

    RecommendDataSource specialLoader;

    private void loadSpecials() {
        setState(LoadState.LOAD_STATE_LOADING);
        // A new data source replaces the old one at each load, so later loadMore calls page on
        // from this fresh start.
        specialLoader = RecommendDataSource.create(2);
        specialLoader.load(new GameBestLoadCallback(this));
        // The banner is requested with the list, so a refresh renews both.
        loadAppList();

    }

    final void loadMoreSpecials() {
        if (specialLoader != null) {
            // The answer goes to the list and adapter that exist now, as captured by the
            // callback's constructor.
            specialLoader.loadMore(new GameBestLoadMoreCallback(this));
        }
    }

    /**
     * Each call replaces the pages and the click listener with the new list. Positions passed to
     * the listener index into that same list.
     */
    private void setupBanner(List<AppInfo> infoList) {
        banner.setPages(new GameBestBannerHolderCreator(this), infoList)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setOnItemClickListener(new BannerClickListener(infoList));
    }


    class BannerClickListener implements com.bigkoo.convenientbanner.listener.OnItemClickListener {

        List<AppInfo> bannerItems = null;

        BannerClickListener(List<AppInfo> bannerItems) {
            this.bannerItems = bannerItems;
        }

        @Override
        public void onItemClick(int position) {
            AppInfo info = bannerItems.get(position);
            // htype 0 opens the app's detail screen. Any other value opens a special titled by the
            // item, using the item's appId as the special id.
            if (info.getHtype() == 0) {

                AppDetailTestActivity.launch(context, info);
            } else {
                // The SpecialInfo only carries the title and the id into the launch call.
                final SpecialInfo sinfo = new SpecialInfo();
                sinfo.setTitle(info.getTitle());
                sinfo.setSpecialId(info.getAppId());
                SpecialActivity.launch(context, sinfo.getTitle(), String.valueOf(sinfo.getSpecialId()));
            }
            // The event is logged after either kind of launch.
            EventLogger.onEvent(context, "游戏_banner广告");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (banner != null) {
            // The banner turns every four seconds, and only while the fragment is resumed; onPause
            // stops it.
            banner.startTurning(4000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            banner.stopTurning();
        }
    }


    @Override
    public void onDestroy() {
        // adapter is null when the view was never created, hence the check.
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void reload() {
        // A retry from the state layout reloads both the list and the banner.
        loadSpecials();
    }

    /**
     * The game specials arrive as banner items (htype 1, appId = the special's id): they fill the
     * banner.
     */
    static class GameBestCategoryCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final GameBestFragment fragment;

        GameBestCategoryCallback(GameBestFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // Skipped once the fragment has no activity. A failure leaves the banner as it was.
            if (fragment.getActivity() != null) {
                fragment.setupBanner(result);
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
        }
    }

    /**
     * The first page of the list arrives: it replaces the rows and ends the refresh.
     */
    static class GameBestLoadCallback extends BaseDataSourceCallback<Void, List<ItemAdapterInfo>> {
        private final GameBestFragment fragment;

        GameBestLoadCallback(GameBestFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<ItemAdapterInfo> result) {
            // Both outcomes end the pull-to-refresh indicator. Success also clears the state
            // layout and replaces every row with the first page.
            fragment.recyclerView.refreshComplete();
            fragment.setState(LoadState.LOAD_STATE_COMPLETE);
            fragment.adapter.setData(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // On failure the rows are kept and the state layout offers a retry.
            fragment.recyclerView.refreshComplete();
            fragment.setState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /**
     * The next page arrives: its rows are appended; an empty page means there are no more.
     */
    static class GameBestLoadMoreCallback extends BaseDataSourceCallback<Void, List<ItemAdapterInfo>> {
        private final XRecyclerView recyclerView;
        private final BaseItemAdapter adapter;

        GameBestLoadMoreCallback(GameBestFragment fragment) {
            // Captures the recyclerView and adapter current at request time, so a page that
            // arrives after the adapter was rebuilt still goes to the one that requested it.
            this(fragment.recyclerView, fragment.adapter);
        }

        /** For another games list of the same rows (the online games page). */
        GameBestLoadMoreCallback(XRecyclerView recyclerView, BaseItemAdapter adapter) {
            this.recyclerView = recyclerView;
            this.adapter = adapter;
        }

        @Override
        public void onSuccess(Void param, List<ItemAdapterInfo> result) {
            // A null or empty page marks the list as having no more and adds nothing. For example,
            // a third page with no rows stops further load-more.
            if (result == null || result.isEmpty()) {
                recyclerView.setNoMore(true);
                return;
            }
            recyclerView.loadMoreComplete();
            adapter.addData(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // A failed page ends the loading indicator and keeps the rows already shown.
            recyclerView.loadMoreComplete();
        }
    }

    /**
     * Makes the banner's pages: one picture per banner item.
     */
    static class GameBestBannerHolderCreator implements CBViewHolderCreator<SoftRecommendFragment.BannerHolder> {
        /**
         * The fragment argument is not stored, and every page gets a fresh BannerHolder.
         */
        GameBestBannerHolderCreator(GameBestFragment fragment) {
        }

        @Override
        public SoftRecommendFragment.BannerHolder createHolder() {
            // the same banner page as the software recommendations: the item's big picture
            return new SoftRecommendFragment.BannerHolder();
        }
    }
}
