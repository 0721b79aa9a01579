/*
 * Shows a paged list of online games under a header that holds three ranking cards. onCreateView
 * inflates the layout and builds the header with its cards. onActivityCreated then creates the
 * adapter and starts the first load, so the adapter exists before any callback writes to it. The
 * first page's callback binds its first three app rows to the cards and replaces the list;
 * pull-to-refresh starts again with a new loader, and load-more asks the current loader for its
 * next page. Each card owns a DownloadTask tied to its button, released whenever the card is
 * rebuilt, rebound or the fragment is destroyed.
 */
package com.miritia.market.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonlib.utils.DensityUtils;
import com.commonlib.utils.FormatUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.activity.OnlineGameMarketActivity;
import com.miritia.market.adapter.RecyclerViewAdapter.BaseItemAdapter;
import com.miritia.market.io.api.request.AppListLoader;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.manager.download.DownloadTask;
import com.miritia.market.util.ListViewUtils;
import com.miritia.market.view.button.AnimDownloadProgressButton;

import java.util.List;

public class GameOnlineFragment extends BaseFragment {


    /**
     * Replaced by every loadData call, so a refresh also resets paging; it stays null until the
     * first load, which makes load-more do nothing before then.
     */
    AppListLoader appListLoader;
    XRecyclerView recyclerView;
    BaseItemAdapter adapter;
    /**
     * Exactly three slots; createHeader fills every one, and the first-page callback binds them in
     * order, so the array length caps how many app rows become cards.
     */
    RankingCardHolder[] rankingCards = new RankingCardHolder[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_game_online, null);
        initViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before loadData: the load callback calls adapter.setData, so the adapter has
        // to exist first.
        setupList();
        loadData();
    }

    private void initViews(View v) {
        recyclerView = (XRecyclerView) v.findViewById(R.id.game_online_listView);
        addHeader(recyclerView);
        attachStateLayout((ViewGroup) v, recyclerView);
    }

    private void setupList() {
        // Any earlier adapter is released before it is replaced, and prepare runs only after the
        // new adapter is attached to the list.
        ListViewUtils.setupXRecyclerView(context, recyclerView, new GameOnlineLoadingListener(this));
        if (adapter != null) {
            adapter.release();
        }
        adapter = new BaseItemAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.prepare();
    }

    private void addHeader(XRecyclerView recyclerView) {
        View header = createHeader(R.layout.layout_game_online_header);
        recyclerView.addHeaderView(header);
    }

    private View createHeader(int layoutRes) {
        // All three cards share one params object: equal weight 1.0 and a 12-pixel margin on each
        // side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(12, 12, 12, 12);
        View header = LayoutInflater.from(context).inflate(layoutRes, null);
        LinearLayout cardlayout = (LinearLayout) header.findViewById(R.id.game_online_header_rankingcardlayout);

        // Releases the download task of a card from an earlier header build before the slot is
        // replaced, so no task stays tied to a button that is no longer shown.
        for (int i = 0; i < 3; i++) {
            if (rankingCards[i] != null) {
                rankingCards[i].cancelDownload();
            }
            rankingCards[i] = new RankingCardHolder();
        }
        cardlayout.addView(rankingCards[0].getView(), params);
        cardlayout.addView(rankingCards[1].getView(), params);
        cardlayout.addView(rankingCards[2].getView(), params);
        header.findViewById(R.id.listheader).setOnClickListener(new GameOnlineHeaderClickListener(this));
        ((TextView) header.findViewById(R.id.textView34)).setOnClickListener(new GameOnlineHeaderTextClickListener(this));
        return header;
    }

    /**
     * Reached from load-more. It hands the current loader a fresh GameOnlineNextCallback, which
     * captures the list and adapter as they are at that moment.
     */
    final void bindData() {
        if (appListLoader != null) {
            appListLoader.loadNext(new GameOnlineNextCallback(this));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and every card's task; the loop relies on createHeader having
        // filled every slot.
        adapter.release();
        for (RankingCardHolder holder : rankingCards) {
            holder.cancelDownload();
        }
        super.onDestroy();
    }


    private void loadData() {
        // The loading state shows first; GameOnlineLoadCallback later switches it to complete or
        // to retry.
        setState(LoadState.LOAD_STATE_LOADING);
        appListLoader = AppListLoader.create(3);
        appListLoader.load(new GameOnlineLoadCallback(this));
    }

    @Override
    public void reload() {
        // Restarts from the first page with a new loader, as pull-to-refresh does.
        loadData();
    }

    /**
     * One header card: it shows the app bound last and drives that app's download through its own
     * DownloadTask.
     */
    class RankingCardHolder {


        View root;
        ImageView icon;
        TextView titleText, hotCountText;
        public AnimDownloadProgressButton downloadButton;
        AppInfo appInfo;
        /**
         * Null until bind runs; the button listener checks for this.
         */
        DownloadTask downloadTask;

        RankingCardHolder() {
            initView();
        }

        private void initView() {
            root = LayoutInflater.from(context).inflate(R.layout.layout_game_online_rankingcard, null);
            icon = (ImageView) root.findViewById(R.id.imageView5);
            titleText = (TextView) root.findViewById(R.id.textView28);
            hotCountText = (TextView) root.findViewById(R.id.textView29);
            downloadButton = (AnimDownloadProgressButton) root.findViewById(R.id.textView31);
            // The 15.5 dp radius is converted to pixels for the device's density.
            downloadButton.setButtonRadius(DensityUtils.dp2px(context, 15.5f));
            downloadButton.setTextColor(getResources().getColor(R.color.white));
            downloadButton.setTextCoverColor(getResources().getColor(R.color.white));
            // Both listeners keep the holder rather than an app, so a tap acts on whatever app is
            // bound at that moment.
            downloadButton.setOnClickListener(new RankingDownloadClickListener(this));
            root.setOnClickListener(new RankingCardClickListener(this));

        }

        public View getView() {
            return root;
        }

        public AppInfo getAppInfo() {
            return appInfo;
        }

        /**
         * Creates a new DownloadTask for the button without releasing the previous one, so callers
         * cancel first, as the load callback does.
         */
        public void bind(AppInfo app) {
            this.appInfo = app;
            downloadTask = new DownloadTask(context, downloadButton, appInfo);
            com.bumptech.glide.Glide.with(context)
                    .load(app.getThumb()).centerCrop()
                    .placeholder(R.mipmap.def_special_icon)
                    .crossFade()
                    .into(icon);
            titleText.setText(app.getTitle());
            // The formatted count is followed by a downloads suffix.
            hotCountText.setText(FormatUtils.formatCount(app.getHotcount()) + "人下载");
        }

        public void cancelDownload() {
            if (downloadTask != null) {
                downloadTask.release();
            }
        }

    }



    /**
     * Pull-to-refresh starts the list over; reaching the end asks for the next page.
     */
    static class GameOnlineLoadingListener implements XRecyclerView.LoadingListener {
        private final GameOnlineFragment fragment;

        GameOnlineLoadingListener(GameOnlineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            fragment.reload();
        }

        @Override
        public void onLoadMore() {
            fragment.bindData();
        }
    }

    /**
     * The first page of online games arrives: its first three fill the ranking cards and all of it
     * replaces the rows.
     */
    static class GameOnlineLoadCallback extends BaseDataSourceCallback<Void, List<ItemAdapterInfo>> {
        private final GameOnlineFragment fragment;

        GameOnlineLoadCallback(GameOnlineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<ItemAdapterInfo> result) {
            // Once the fragment has left its activity the result is dropped and no view is
            // touched.
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.recyclerView.refreshComplete();
            fragment.setState(LoadState.LOAD_STATE_COMPLETE);
            // Example: rows [app A, other, app B, app C, app D] bind A, B and C to cards 0, 1 and
            // 2; D is skipped because card has reached 3, and rows that are not apps never take a
            // card.
            int card = 0;
            for (ItemAdapterInfo item : result) {
                if (card < fragment.rankingCards.length && item.getType() == ItemAdapterInfo.TYPE_APP) {
                    fragment.rankingCards[card].cancelDownload();
                    fragment.rankingCards[card++].bind(item.getAppInfo());
                }
            }
            // Every row, including those shown on cards, goes to the adapter and replaces its
            // earlier data.
            fragment.adapter.setData(result);
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // The refresh indicator is stopped on failure as well, and the retry state lets the
            // user load again.
            fragment.recyclerView.refreshComplete();
            fragment.setState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }

    /**
     * The next page arrives: its rows are appended; an empty page means there are no more.
     */
    static class GameOnlineNextCallback extends GameBestFragment.GameBestLoadMoreCallback {
        GameOnlineNextCallback(GameOnlineFragment fragment) {
            // Uses the list and the adapter that exist when bindData creates this callback.
            super(fragment.recyclerView, fragment.adapter);
        }
    }

    /**
     * The header's title row opens the online game market.
     */
    static class GameOnlineHeaderClickListener implements View.OnClickListener {
        private final GameOnlineFragment fragment;

        GameOnlineHeaderClickListener(GameOnlineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.startActivity(new Intent(fragment.context, OnlineGameMarketActivity.class));
        }
    }

    /**
     * The header's "more" text opens the online game market too.
     */
    static class GameOnlineHeaderTextClickListener extends GameOnlineHeaderClickListener {
        /**
         * Inherits onClick, so the text opens the same screen as the title row.
         */
        GameOnlineHeaderTextClickListener(GameOnlineFragment fragment) {
            super(fragment);
        }
    }

    /**
     * A card's button downloads, pauses, installs or opens its app through the card's DownloadTask.
     */
    static class RankingDownloadClickListener implements View.OnClickListener {
        private final RankingCardHolder holder;

        RankingDownloadClickListener(RankingCardHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Taps before the first page arrives do nothing, because no task exists yet.
            if (holder.downloadTask != null) {
                holder.downloadTask.handleClick();
            }
        }
    }

    /**
     * A tap on a bound card opens its app's detail.
     */
    static class RankingCardClickListener implements View.OnClickListener {
        private final RankingCardHolder holder;

        RankingCardClickListener(RankingCardHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // A card with no app bound ignores taps.
            if (holder.getAppInfo() != null) {
                AppDetailTestActivity.launch(v.getContext(), holder.getAppInfo());
            }
        }
    }
}
