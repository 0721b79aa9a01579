/*
 * Runs the home screen: a pull-to-refresh list of apps. The list's header holds a turning banner
 * and four entry tiles, and the title bar shows a search hint. onCreate finds the views, adds the
 * header, wires the list and adapter, then loads the first page through the shared
 * HomeDataManager. Pages arrive in HomeLoadCallback, which on the first one also fills the banner
 * and asks for the specials; pull-down refresh goes through HomeRefreshCallback instead. The
 * callbacks and listeners are static classes that reach back into the activity's fields, and
 * firstLoad and position are the state they share with it.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.fragment.SoftRecommendFragment;
import com.miritia.market.fragment.TopTenFragment;
import com.miritia.market.io.DAO.InputWordDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.AppWithHeadInfo;
import com.miritia.market.io.element.AppData.InputWordInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.io.remote.source.CategoryDataSource;
import com.miritia.market.io.net.api.HomeDataManager;
import com.miritia.market.util.EventLogger;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.SearchHintView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 首页
 */

public class HometestActivity extends BaseActivity implements View.OnClickListener {
    XRecyclerView recyclerView;

    BaseItemAdapter adapter;

    View headerView;  //头
    /**
     * Banner of head apps; it turns every 4000 ms between onResume and onPause, and
     * HomeScrollListener also stops it while the header is scrolled away.
     */
    ConvenientBanner<AppInfo> banner;
    View titleBar;  // 标题
    SearchHintView searchHint;  //输入框

    /**
     * Fetched lazily by loadData2 or refreshData, whichever runs first.
     */
    HomeDataManager homeDataManager = null;

    /**
     * Last first-visible position seen by HomeScrollListener; it starts at 0, when the header is
     * on show.
     */
    private int position = 0;
    /**
     * True until the first page succeeds. While true, loadData2 calls refresh instead of load, and
     * HomeLoadCallback fills the banner and asks for the specials.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so the flag is already false while BaseActivity's
        // onCreate runs.
        statusBarTint = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_test2);
        // Order matters: initViews finds the list that setupList wires, and loadData2 reads the
        // adapter that setupList creates.
        initViews();
        setupList();
        loadData2();
    }

    @Override
    protected void onDestroy() {
        // Undoes registerReceivers from setupList; the null checks cover a destroy that comes
        // before setupList has run.
        if (adapter != null) adapter.unregisterReceivers();
        if (searchHint != null) searchHint.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            // Resumes the banner that onPause stopped.
            banner.startTurning(4000L);
        }
        if (searchHint != null) {
            // Each return to the screen may show a different hint word.
            showRandomWord(searchHint);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (banner != null) {
            banner.stopTurning();
        }
    }

    private void initViews() {
        recyclerView = (XRecyclerView) findViewById(R.id.home_test2_listview);
        titleBar = findViewById(R.id.home_titlebar);
        View root = findViewById(R.id.home_test2_root);
        // initHeader adds the header to recyclerView, so the list must be found before it runs.
        initHeader();
        setStateContainer((ViewGroup) root, recyclerView);
    }

    private void setupList() {
        // Pull-down and load-more events of the list go to HomeRefreshListener.
        ListViewUtils.setupRefreshList(this, recyclerView, new HomeRefreshListener(this));
        searchHint = new SearchHintView(this, titleBar);
        showRandomWord(searchHint);

        adapter = new BaseItemAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.registerReceivers();

        // The cast needs the list to hold a LinearLayoutManager at this point; HomeScrollListener
        // reads first visible positions from it.
        LinearLayoutManager layoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new HomeScrollListener(this,layoutManager));
    }

    private void showRandomWord(SearchHintView searchHint)  {

        List<InputWordInfo>  words = InputWordDao.getInputWords();

        // A null or empty word list leaves the hint as it was; otherwise one word is picked at
        // random, e.g. with 3 words index 0, 1 or 2.
        if(words != null && words.size() > 0)   {
            searchHint.setHintText(words.get(new Random().nextInt(words.size())).getInputword());
        }
    }
    @Override
    protected void loadData() {
        // Runs the base class's loadData, then the same page load that onCreate starts.
        super.loadData();
        loadData2();
    }

    private void loadData2() {
        if (homeDataManager == null) {
            homeDataManager = HomeDataManager.getInstance();
        }
        // The full-screen loading state covers only an empty list, so loading a later page keeps
        // the rows in view.
        if (adapter.getItemCount() == 0) {
            showState(LoadState.LOAD_STATE_LOADING);
        }
        // The list manager is shared: a new screen starts it over, later calls load its next page.
        if (firstLoad) {
            homeDataManager.refresh(new HomeLoadCallback(this));
        } else {
            homeDataManager.load(new HomeLoadCallback(this));
        }
    }
    /**
     * Always starts the list over, whatever firstLoad holds, and hands the answer to
     * HomeRefreshCallback, which replaces rows instead of appending them.
     */
    final void refreshData() {
        if (homeDataManager == null) {
            homeDataManager = HomeDataManager.getInstance();
        }
        homeDataManager.refresh(new HomeRefreshCallback(this));
    }

    /**
     * Called from HomeLoadCallback while the first page is handled; the answer goes to
     * RecommendAppsCallback.
     */
    final void loadRecommendApps() {
        CategoryDataSource.forType(3).load(new RecommendAppsCallback(this));
    }

    private void initHeader() {
        // Inflated without a parent, since the list adds it as a header view.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_home_listviewheader, null);
        banner = (ConvenientBanner<AppInfo>) (headerView.findViewById(R.id.home_header_banner));
        View bestApp = headerView.findViewById(R.id.home_header_bestapp);
        View special = headerView.findViewById(R.id.home_header_necessary);
        View topten = headerView.findViewById(R.id.home_header_rank);
        View spec = headerView.findViewById(R.id.home_header_special);
        // All four tiles share onClick, which tells them apart by view id.
        bestApp.setOnClickListener(this);
        special.setOnClickListener(this);
        topten.setOnClickListener(this);
        spec.setOnClickListener(this);
        recyclerView.addHeaderView(headerView);
    }

    private void showBannerApps(List<AppInfo> apps) {

        // The click listener gets the same list as the pages, so a clicked page's position indexes
        // the app that page shows.
        banner.setPages(new BannerHolderCreator(this), apps)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setOnItemClickListener(new BannerClickListener(apps));
    }

    @Override
    public void onClick(View view) {
        // Each tile opens its screen and logs an event named after the tile.
        switch (view.getId()) {
            case R.id.home_header_rank:
                FragmentContainerActivity.start(this, TopTenFragment.class.getName(), new Bundle());
                EventLogger.onEvent(this, "主页_十大排行");
                break;
            case R.id.home_header_special:
                SpecialCenterActivity.start(this);
                EventLogger.onEvent(this, "主页_专题中心");
                break;

            case R.id.home_header_bestapp:
                BestAppListActivity.start(this);
                EventLogger.onEvent(this, "主页_最美应用");
                break;
            case R.id.home_header_necessary:
                NeceAppActivity.launch(this);
                EventLogger.onEvent(this, "主页_装机必备");
                break;
        }
    }


    class BannerClickListener implements com.bigkoo.convenientbanner.listener.OnItemClickListener {
        List<AppInfo> apps = null;

        BannerClickListener(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public void onItemClick(int position) {
            // position counts the banner pages, in the order of the list passed in.
            final AppInfo app = apps.get(position);
            // Htype 0 opens the app's detail; any other value treats the entry as a special,
            // taking its title as the title and its app id as the special id.
            if (app.getHtype() == 0) {
                AppDetailTestActivity.launch(HometestActivity.this, app);
            } else {
                SpecialInfo special = new SpecialInfo();
                special.setTitle(app.getTitle());
                special.setSpecialId(app.getAppId());

                SpecialActivity.launch(HometestActivity.this, special.getTitle(), String.valueOf(special.getSpecialId()));
            }
        }
    }

    /**
     * Pull-down refresh starts the list over; reaching the end loads the next page.
     */
    static class HomeRefreshListener implements XRecyclerView.LoadingListener {
        private final HometestActivity activity;

        HomeRefreshListener(HometestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.refreshData();
        }

        @Override
        public void onLoadMore() {
            activity.loadData2();
        }
    }

    /**
     * Keeps the first row on show in position; the banner turns only while the header is on
     * show (position 0 is the refresh header, 1 the list header).
     */
    static class HomeScrollListener extends RecyclerView.OnScrollListener {
        private final HometestActivity activity;
        private final LinearLayoutManager layoutManager;

        HomeScrollListener(HometestActivity activity, LinearLayoutManager layoutManager) {
            this.activity = activity;
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int first = layoutManager.findFirstVisibleItemPosition();
            // Nothing to do while the first visible row stays the same, or before the banner
            // exists.
            if (first == activity.position || activity.banner == null) {
                return;
            }
            // Positions 0 and 1 count as the header being on show.
            boolean headerShown = first <= 1;
            // The banner is started or stopped only when the header crosses into or out of view.
            // Example: position is 4, then first becomes 1, so it starts; a later first of 0 does
            // nothing, as position is then 1.
            if (headerShown && activity.position > 1) {
                activity.banner.startTurning(4000L);
            } else if (!headerShown && activity.position <= 1) {
                activity.banner.stopTurning();
            }
            // Remembered for the next scroll event.
            activity.position = first;
        }
    }

    /**
     * A page of the home list: the first one also fills the banner and asks for the specials
     * shown between the apps; past the last page the list says there is no more.
     */
    static class HomeLoadCallback extends BaseDataSourceCallback<Void, AppWithHeadInfo> {
        private final HometestActivity activity;

        HomeLoadCallback(HometestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, AppWithHeadInfo result) {
            activity.showState(LoadState.LOAD_STATE_COMPLETE);
            // firstLoad is cleared only on success, so a failed first page is asked for again with
            // refresh.
            if (activity.firstLoad) {
                activity.firstLoad = false;
                activity.showBannerApps(result.getAppHeadInfos());
                activity.loadRecommendApps();
            }
            // An empty page ends paging: the footer says there is no more, and if the list has no
            // rows either, the empty state replaces it.
            if (result.getAppDataInfos().isEmpty()) {
                activity.recyclerView.setNoMore(true);
                if (activity.adapter.getItemCount() == 0) {
                    activity.showState(LoadState.LOAD_STATE_EMPTY);
                }
                return;
            }
            // Rows are appended after the earlier pages; loadMoreComplete then ends the footer's
            // loading.
            activity.adapter.addApps(result.getAppDataInfos());
            activity.adapter.notifyDataSetChanged();
            activity.recyclerView.loadMoreComplete();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The footer stops loading either way; the retry state replaces the list only when it
            // has no rows.
            activity.recyclerView.loadMoreComplete();
            if (activity.adapter.getItemCount() == 0) {
                activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        }
    }

    /**
     * The first page again: it replaces the list and the banner.
     */
    static class HomeRefreshCallback extends BaseDataSourceCallback<Void, AppWithHeadInfo> {
        private final HometestActivity activity;

        HomeRefreshCallback(HometestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, AppWithHeadInfo result) {
            activity.showState(LoadState.LOAD_STATE_COMPLETE);
            // An empty head list keeps the banner already on show.
            if (!result.getAppHeadInfos().isEmpty()) {
                activity.showBannerApps(result.getAppHeadInfos());
            }
            // The rows are copied into a new list, which then replaces the adapter's rows.
            activity.adapter.setAppList(new ArrayList<AppInfo>(result.getAppDataInfos()));
            activity.recyclerView.refreshComplete();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // Only the refresh header is stopped; the rows already shown stay as they were.
            activity.recyclerView.refreshComplete();
        }
    }

    /**
     * The mixed specials, shown one after every five apps.
     */
    static class RecommendAppsCallback extends BaseDataSourceCallback<Void, List<SpecialInfo>> {
        private final HometestActivity activity;

        RecommendAppsCallback(HometestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<SpecialInfo> result) {
            // A null or empty answer leaves the list as it was.
            if (result != null && !result.isEmpty()) {
                activity.adapter.setSpecialList(result);
                activity.adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The list stays without specials.
        }
    }

    /**
     * Makes the banner's pages: each the picture of its app or special.
     */
    static class BannerHolderCreator implements CBViewHolderCreator<SoftRecommendFragment.BannerHolder> {
        BannerHolderCreator(HometestActivity activity) {
        }

        @Override
        public SoftRecommendFragment.BannerHolder createHolder() {
            // A new holder for each page the banner asks for.
            return new SoftRecommendFragment.BannerHolder();
        }
    }

}
