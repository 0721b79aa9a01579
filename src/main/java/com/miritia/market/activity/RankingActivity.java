/*
 * Shows a ranking: three header cards for the top three apps, four category tabs, and a paged list
 * below them. refreshData sends two independent requests: RankTopCallback fills the cards and
 * tabs, and RankListCallback fills the first page, so either answer can arrive first. onLoadMore
 * adds further pages through RankMoreCallback. appList, customInfo and the three DownloadTask
 * fields stay null until the top answer arrives, which is why onClick and onDestroy check them.
 * The destroyed flag stops tasks from being created after onDestroy has released the old ones. A
 * search hint in the title bar shows a random saved word.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.DAO.InputWordDao;
import com.miritia.market.io.api.paging.RankListLoader;
import com.miritia.market.io.api.request.AppListCallback;
import com.miritia.market.io.element.AppData.AppCustomInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.CustomTypeInfo;
import com.miritia.market.io.element.AppData.InputWordInfo;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.manager.download.DownloadTask;
import com.miritia.market.util.EventLogger;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.SearchHintView;
import com.miritia.market.view.button.AnimDownloadProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RankingActivity extends BaseActivity implements View.OnClickListener {

    XRecyclerView recyclerView;
    BaseItemAdapter adapter;
    RankListLoader dataManager;
    List<AppInfo> appList;
    AppCustomInfo customInfo;
    SearchHintView tipView;
    View titleBar;
    TextView[] rankTextViews = new TextView[4];
    View otherView;
    private DownloadTask firstDownloader, secondDownloader, thirdDownloader;
    private boolean destroyed;
    private ImageView secondImage, firstImage, thirdImage;
    private TextView secondTitle;
    private AnimDownloadProgressButton secondDownload;
    private TextView firstTitle;
    private AnimDownloadProgressButton firstDownload;
    private TextView thirdTitle;
    private AnimDownloadProgressButton thirdDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the value is already in place while BaseActivity's
        // onCreate runs.
        statusBarTint = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        // initHeader must run first: it finds recyclerView, which initRecyclerView then
        // configures.
        initHeader(findViewById(android.R.id.content));
        initRecyclerView();
        loadData();
    }

    private void initHeader(View new_content) {
        recyclerView = (XRecyclerView) findViewById(R.id.rank_list);
        otherView = findViewById(R.id.rank_other);

        titleBar = findViewById(R.id.ranking_titlebar);
        rankTextViews[0] = (TextView) findViewById(R.id.rank_view_one);
        rankTextViews[1] = (TextView) findViewById(R.id.rank_view_two);
        rankTextViews[2] = (TextView) findViewById(R.id.rank_view_three);
        rankTextViews[3] = (TextView) findViewById(R.id.rank_view_four);
        rankTextViews[0].setOnClickListener(this);
        rankTextViews[1].setOnClickListener(this);
        rankTextViews[2].setOnClickListener(this);
        rankTextViews[3].setOnClickListener(this);
        // Inflated without a parent and attached as the recycler's header, so it scrolls with the
        // list.
        View headerView = LayoutInflater.from(this).inflate(R.layout.rank_header_view, null);

        secondImage = (ImageView) headerView.findViewById(R.id.rank_second);
        firstImage = (ImageView) headerView.findViewById(R.id.rank_first);
        thirdImage = (ImageView) headerView.findViewById(R.id.rank_thrid);
        secondTitle = (TextView) headerView.findViewById(R.id.second_title);
        secondDownload = (AnimDownloadProgressButton) headerView.findViewById(R.id.second_download);
        firstTitle = (TextView) headerView.findViewById(R.id.first_title);
        firstDownload = (AnimDownloadProgressButton) headerView.findViewById(R.id.first_download);
        thirdTitle = (TextView) headerView.findViewById(R.id.thrid_title);
        thirdDownload = (AnimDownloadProgressButton) headerView.findViewById(R.id.thrid_download);
        recyclerView.addHeaderView(headerView);

        secondImage.setOnClickListener(this);
        firstImage.setOnClickListener(this);
        thirdImage.setOnClickListener(this);
        secondDownload.setOnClickListener(this);
        firstDownload.setOnClickListener(this);
        thirdDownload.setOnClickListener(this);

        setStateContainer((ViewGroup) new_content, recyclerView);
        tipView = new SearchHintView(this, titleBar);
        // Picks the first word at creation; onResume picks a new one each time.
        showRandomWord(tipView);
    }

    private void initRecyclerView() {
        ListViewUtils.setupList(this, recyclerView);
        adapter = new BaseItemAdapter(this, true, 3);
        recyclerView.setAdapter(adapter);
        adapter.registerReceivers();
        // Only paging by scrolling is enabled, so the empty onRefresh is never reached.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // 下拉刷新已关闭
            }

            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
    }

    private void loadRankData() {
        AppListCallback.create(5, 10).enqueue(new RankTopCallback(this));

    }

    private void refreshData() {
        // The loading state appears only when no rows exist, so a reload over shown rows keeps
        // them visible.
        if (adapter.getItemCount() == 0) {
            showState(LoadState.LOAD_STATE_LOADING);
        }
        // Created on the first call of either refreshData or loadMoreData and reused after that,
        // so both page callbacks read hasMore from the same loader.
        if (dataManager == null) {
            dataManager = RankListLoader.create();
        }
        dataManager.load(new RankListCallback(this));
        loadRankData();
    }

    private void loadMoreData() {

        if (dataManager == null) {
            dataManager = RankListLoader.create();
        }
        dataManager.loadMore(new RankMoreCallback(this));
    }

    /**
     * Precondition: appList holds at least three apps. RankTopCallback calls this only in that
     * case, since indexes 0 to 2 are read without checks.
     */
    final void bindRankHeader() {

        // Glide is not started for a finishing activity. The titles below are still set, and the
        // download tasks too unless the activity is already destroyed.
        if (!isFinishing()) {
            Glide.with(this).load(appList.get(0).getThumb()).asBitmap().placeholder(R.mipmap.def_special_icon).centerCrop().into(firstImage);
            Glide.with(this).load(appList.get(1).getThumb()).asBitmap().placeholder(R.mipmap.def_special_icon).centerCrop().into(secondImage);
            Glide.with(this).load(appList.get(2).getThumb()).asBitmap().placeholder(R.mipmap.def_special_icon).centerCrop().into(thirdImage);
        }

        firstTitle.setText(appList.get(0).getTitle());
        secondTitle.setText(appList.get(1).getTitle());
        thirdTitle.setText(appList.get(2).getTitle());

        // onDestroy has already run its releases, so a task made now would never be released; none
        // are made.
        if (destroyed) return;
        // Earlier tasks are released before new ones are bound to the same three buttons, so a
        // second top answer leaves no old task attached to them.
        if (firstDownloader != null) firstDownloader.release();
        if (secondDownloader != null) secondDownloader.release();
        if (thirdDownloader != null) thirdDownloader.release();
        // Each task ties one card's download button to its app. The card buttons forward their
        // clicks to handleClick through onClick.
        firstDownloader=new DownloadTask(RankingActivity.this,firstDownload,appList.get(0));
        secondDownloader=new DownloadTask(RankingActivity.this,secondDownload,appList.get(1));
        thirdDownloader=new DownloadTask(RankingActivity.this,thirdDownload,appList.get(2));
    }

    private void openCustomType(String typeValue) {
        int typeId = -1;
        // Linear search by name: the first type whose name matches wins, and -1 means no match.
        for (CustomTypeInfo customType : customInfo.getTypeList()) {
            if (customType.getTypeName().equals(typeValue)) {
                typeId = customType.getTypeId();
                break;
            }
        }

        if (typeId != -1)
            AppListActivity.start3(this, customInfo.getId(),
                    typeId, typeValue, true);
    }

    /**
     * Re-runs both requests; the loader made earlier is reused.
     */
    @Override
    public void loadData() {
        refreshData();
    }

    @Override
    protected void onDestroy() {
        if (tipView != null) {
            tipView.release();
        }

        // Set before the releases below, so a top answer arriving later still sets the card texts
        // but makes no new tasks.
        destroyed = true;
        // 数据未加载完成时下载任务尚未创建
        if (firstDownloader != null) {
            firstDownloader.release();
        }
        if (secondDownloader != null) {
            secondDownloader.release();
        }
        if (thirdDownloader != null) {
            thirdDownloader.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rank_view_one:
                // Tabs one to four open types 0 to 3 of customInfo's list. Until RankTopCallback
                // sets customInfo, the tabs do nothing.
                if (customInfo == null) break;
                AppListActivity.start3(this, customInfo.getId(),
                        customInfo.getTypeList().get(0).getTypeId(), customInfo.getTypeList().get(0)
                                .getTypeName(), true);
                EventLogger.onEvent(this, "应用_各种排行");
                break;
            case R.id.rank_view_two:
                if (customInfo == null) break;
                AppListActivity.start3(this, customInfo.getId(),
                        customInfo.getTypeList().get(1).getTypeId(), customInfo.getTypeList().get(1)
                                .getTypeName(), true);
                EventLogger.onEvent(this, "应用_各种排行");
                break;
            case R.id.rank_view_three:
                if (customInfo == null) break;
                AppListActivity.start3(this, customInfo.getId(),
                        customInfo.getTypeList().get(2).getTypeId(), customInfo.getTypeList().get(2)
                                .getTypeName(), true);
                EventLogger.onEvent(this, "应用_各种排行");
                break;
            case R.id.rank_view_four:
                if (customInfo == null) break;
                AppListActivity.start3(this, customInfo.getId(),
                        customInfo.getTypeList().get(3).getTypeId(), customInfo.getTypeList().get(3)
                                .getTypeName(), true);
                EventLogger.onEvent(this, "应用_各种排行");
                break;
            case R.id.rank_second:
                // The cards open appList entries 1, 0 and 2, matching their positions (second,
                // first, third). Before three apps are known, a tap does nothing.
                if (appList == null || appList.size() < 3) break;
                AppDetailTestActivity.launch(this, appList.get(1));
                EventLogger.onEvent(this, "应用_综合排行_前三名_rank_second");
                break;
            case R.id.second_download:
                // The task exists only after bindRankHeader has run.
                if (secondDownloader != null) secondDownloader.handleClick();
                break;
            case R.id.rank_first:
                if (appList == null || appList.size() < 3) break;
                AppDetailTestActivity.launch(this, appList.get(0));
                EventLogger.onEvent(this, "应用_综合排行_前三名_rank_first");
                break;
            case R.id.first_download:
                if (firstDownloader != null) firstDownloader.handleClick();
                break;
            case R.id.rank_thrid:
                if (appList == null || appList.size() < 3) break;
                AppDetailTestActivity.launch(this, appList.get(2));
                EventLogger.onEvent(this, "应用_综合排行_前三名_rank_thrid");
                break;
            case R.id.thrid_download:
                if (thirdDownloader != null) thirdDownloader.handleClick();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // tipView is set in initHeader, so it is already non-null after onCreate, and each resume
        // shows a new random word.
        if (tipView != null) {
            showRandomWord(tipView);
        }
    }

    /**
     * 随机显示一个搜索关键词
     */
    private void showRandomWord(SearchHintView searchHintView) {
        List<InputWordInfo> lists = InputWordDao.getWords();
        if (lists != null && lists.size() > 0) {
            // Example: with five saved words, nextInt(5) picks an index from 0 to 4. With no words
            // the hint stays as it was.
            int index = new Random().nextInt(lists.size());
            searchHintView.showWord(lists.get(index).getInputword());
        }
    }

    /**
     * The top of the ranking (AppListCallback column 5): the first three apps fill the cards, and
     * the categories of the top apps, in rank order, are the custom list of the four rank tabs
     * (custom id 4: apps of both types, as the catalogue's fltype=4 asks).
     */
    static class RankTopCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final RankingActivity activity;

        RankTopCallback(RankingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // appList is stored even when it is short, because the card click handlers check its
            // size themselves.
            activity.appList = result;
            // Fewer than three apps leave the cards as they were.
            if (result.size() >= 3) {
                activity.bindRankHeader();
            }
            AppCustomInfo custom = new AppCustomInfo();
            custom.setCustomId(4);
            custom.setTitle("各种排行");
            List<Integer> seen = new ArrayList<>();
            for (AppInfo app : result) {
                // Each server id is taken once, in rank order, skipping ids not above 0, until
                // there is one per tab. Example with ids 7, 7, 0, 9, 3, 5, 8: the types become 7,
                // 9, 3, 5, and 8 is left out because all four tabs are full.
                if (app.getServerId() > 0 && !seen.contains(app.getServerId())
                        && seen.size() < activity.rankTextViews.length) {
                    seen.add(app.getServerId());
                    custom.getTypeList().add(new CustomTypeInfo().setTypeId(app.getServerId())
                            .setTypeName(app.getFltitle()));
                }
            }
            activity.customInfo = custom;
            // a tab stays hidden without a type behind it
            for (int i = 0; i < activity.rankTextViews.length; i++) {
                // Example: with two types, tabs 0 and 1 show their names and tabs 2 and 3 are
                // hidden.
                if (i < custom.getTypeList().size()) {
                    activity.rankTextViews[i].setText(custom.getTypeList().get(i).getTypeName());
                    activity.rankTextViews[i].setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the tab's space in the layout.
                    activity.rankTextViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // the list's own answer decides the screen's state
        }
    }

    /**
     * The first page of the ranking. Its first three apps are on the cards above, so the list
     * starts with the fourth (the adapter numbers its rows from 4).
     */
    static class RankListCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final RankingActivity activity;

        RankListCallback(RankingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // Example: a first page of 10 apps shows its last 7. A page of 3 or fewer shows no
            // rows, yet the state is complete unless the page itself was empty.
            List<AppInfo> rest = new ArrayList<>();
            if (result.size() > 3) {
                rest.addAll(result.subList(3, result.size()));
            }
            activity.adapter.setAppList(rest);
            // The no-more footer follows the loader's hasMore, not the size of the page.
            activity.recyclerView.setNoMore(!activity.dataManager.hasMore());
            activity.showState(result.isEmpty() ? LoadState.LOAD_STATE_EMPTY : LoadState.LOAD_STATE_COMPLETE);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // A failed reload over rows already shown leaves them in place without the retry
            // state.
            if (activity.adapter.getItemCount() == 0) {
                activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        }
    }

    /**
     * The next page of the ranking, added below the rows shown; an empty page ends the list.
     */
    static class RankMoreCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final RankingActivity activity;

        RankMoreCallback(RankingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            activity.adapter.addApps(result);
            activity.adapter.notifyDataSetChanged();
            // Ends the footer's loading. This also runs on failure, so the next scroll can ask
            // again.
            activity.recyclerView.loadMoreComplete();
            // Paging ends on either an empty page or the loader's own hasMore.
            if (result.isEmpty() || !activity.dataManager.hasMore()) {
                activity.recyclerView.setNoMore(true);
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            activity.recyclerView.loadMoreComplete();
        }
    }

}
