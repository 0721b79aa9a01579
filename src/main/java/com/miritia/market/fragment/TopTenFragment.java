/*
 * Shows a ranking screen: a left menu of ranking names, with the RankFragment of the chosen
 * ranking beside it. Once the activity exists, the fragment requests the rank list.
 * RankDataCallback stores the result in rankInfos, sets the load state and calls setupRankList,
 * which builds the menu rows and one RankFragment per ranking in the same order. Menu taps, the
 * posted RankSwitchTask and handler messages all end in showRank, which swaps the visible fragment
 * and highlights the chosen row. The index of a menu row is its index into rankFragments, so the
 * two lists must always be rebuilt together.
 */
package com.miritia.market.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonlib.utils.AppLauncher;
import com.miritia.market.R;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.io.element.AppData.AppRankInfo;
import com.miritia.market.io.http.request.RankListRequest;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行
 */
public class TopTenFragment extends BaseFragment {

    /**
     * Left menu; row i holds the name of ranking i.
     */
    ListView listView;
    /**
     * One RankFragment per ranking, in rankInfos order; it stays null until the first successful
     * load, which the handler checks.
     */
    private List<Fragment> rankFragments;

    @SuppressLint("HandlerLeak")
    private Handler handler = new RankMessageHandler(this);
    /**
     * Last loaded rankings; while this is null or empty, loading and failure show the full-screen
     * state instead of the list.
     */
    List<AppRankInfo> rankInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLauncher.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorSystemBar));
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topten, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so listView already exists when the data arrives.
        loadRankData();
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.topten_left_listview);

        //state
        View contentLayout = view.findViewById(R.id.topten_layout);
        attachStateLayout((ViewGroup)view, contentLayout);
    }

    final void setupRankList() {
        List<String> leftItem = new ArrayList<>();
        rankFragments = new ArrayList<>();
        for (AppRankInfo appRankInfo : rankInfos) {
            leftItem.add(appRankInfo.getName());
            Fragment fragment = RankFragment.newInstance(appRankInfo);
            rankFragments.add(fragment);
        }
        TopTenLeftAdapter leftAdapter = new TopTenLeftAdapter(context);
        listView.setAdapter(leftAdapter);
        leftAdapter.setData(leftItem);

        listView.setOnItemClickListener(new RankItemClickListener(this));

        // Posted rather than called, so the first ranking is shown later on the main thread,
        // giving the list a chance to lay out its rows before row 0 is highlighted.
        handler.post(new RankSwitchTask(this));
    }

    final void showRank(int position) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        for (int i = 0; i < rankFragments.size(); i++) {
            ft.hide(rankFragments.get(i));
        }

        ft.replace(R.id.fragment_rank, rankFragments.get(position));
        ft.show(rankFragments.get(position));
        ft.commit();

        // Every visible row is reset to the grey background, then the chosen one is marked white.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View childView = listView.getChildAt(i);
            childView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        }
        // getChildAt counts only visible rows, so the adapter position is shifted: position 5 with
        // first visible position 3 is child 2. A row scrolled off screen gives null and is
        // skipped.
        View childView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (childView != null) {
            childView.setBackgroundColor(Color.WHITE);
        }
    }

    private void loadRankData() {
        // The loading state appears only on a first load; a refresh keeps the list already on
        // screen.
        if (rankInfos == null || rankInfos.size() == 0 ) {
            setState(LoadState.LOAD_STATE_LOADING);
        }
        RankListRequest.getInstance().loadRankList(new RankDataCallback(this));
    }

    @Override
    public void reload() {
        loadRankData();
    }

    class TopTenLeftAdapter extends BaseListAdapter<String> {
        private Context context;

        public TopTenLeftAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = inflater.inflate(R.layout.layout_topten_leftlis_item,null);
            TextView titleTV = (TextView)view.findViewById(R.id.topten_leftlist_item_title);
            titleTV.setText(getItem(position));
            return view;
        }
    }

    /**
     * The main thread's handler of this screen; a message shows the rank of its what.
     */
    static class RankMessageHandler extends Handler {
        private final TopTenFragment fragment;

        RankMessageHandler(TopTenFragment fragment) {
            super(Looper.getMainLooper());
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores messages that arrive before the list is built or whose what falls outside
            // it, e.g. what 3 with three rankings.
            if (fragment.rankFragments != null && msg.what >= 0 && msg.what < fragment.rankFragments.size()) {
                fragment.showRank(msg.what);
            }
        }
    }

    /**
     * Shows the first ranking once the menu is laid out.
     */
    static class RankSwitchTask implements Runnable {
        private final TopTenFragment fragment;

        RankSwitchTask(TopTenFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The post may run after the fragment is detached, and an empty result has no first
            // ranking to show.
            if (fragment.isAdded() && !fragment.rankFragments.isEmpty()) {
                fragment.showRank(0);
            }
        }
    }

    /**
     * A tap on a ranking of the menu shows it.
     */
    static class RankItemClickListener implements AdapterView.OnItemClickListener {
        private final TopTenFragment fragment;

        RankItemClickListener(TopTenFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position equals the index into rankFragments, since both lists come from the
            // same loop in setupRankList.
            fragment.showRank(position);
        }
    }

    /**
     * The rankings: the menu and one RankFragment each, or the empty / retry state.
     */
    static class RankDataCallback extends BaseDataSourceCallback<Void, List<AppRankInfo>> {
        private final TopTenFragment fragment;

        RankDataCallback(TopTenFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void param, List<AppRankInfo> result) {
            // A reply that arrives after the fragment has left its activity is dropped, since
            // showing a ranking needs the fragment manager.
            if (!fragment.isAdded()) {
                return;
            }
            // Stored before setupRankList, which reads it; an empty result still runs
            // setupRankList and leaves an empty menu under the empty state.
            fragment.rankInfos = result;
            fragment.setState(result.isEmpty() ? LoadState.LOAD_STATE_EMPTY : LoadState.LOAD_STATE_COMPLETE);
            fragment.setupRankList();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // When rankings are already shown, a failed refresh leaves them in place instead of
            // switching to the retry state.
            if (fragment.rankInfos == null || fragment.rankInfos.isEmpty()) {
                fragment.setState(LoadState.LOAD_STATE_RETRYLOADNING);
            }
        }
    }
}
