/*
 * Shows a tabbed screen of software categories. onCreate builds the views and requests the
 * category list, and the callback stores the result, marks loading complete and builds the pager.
 * The pager always starts with a recommend page, followed by up to three category pages taken in
 * list order. A failed request shows the retry state, and loadData sends the same request again. A
 * search hint view is created each time the pager is built, and on every resume it gets a random
 * stored input word.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;
import com.miritia.market.adapter.SoftPagerAdapter;
import com.miritia.market.fragment.SoftClassificationFragment;
import com.miritia.market.fragment.LoadState;
import com.miritia.market.fragment.SoftRecommendFragment;
import com.miritia.market.io.DAO.InputWordDao;
import com.miritia.market.io.api.request.SoftDataRequest;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.InputWordInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.view.SearchHintView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SoftActivity extends BaseActivity {

    View titleBar;
    ViewPager viewPager;
    TabLayout tabLayout;
    SearchHintView searchHintView;
    SoftPagerAdapter pagerAdapter;

    List<AppInfo> appList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        statusBarTint = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft);
        initViews(findViewById(android.R.id.content));
        requestSoftList();
    }

    private void initViews(View view) {
        titleBar = findViewById(R.id.soft_titlebar);

        viewPager = (ViewPager) findViewById(R.id.soft_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.soft_viewpagertitle);

        setStateContainer((ViewGroup) view, findViewById(R.id.root_container));
    }

    final void setupPager() {
        pagerAdapter = new SoftPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        setupFragments();

        tabLayout.setupWithViewPager(viewPager);
        // There are at most four pages (recommend plus three categories), so a limit of four keeps
        // every page alive once it has been created.
        viewPager.setOffscreenPageLimit(4);

        // setupPager runs on every successful response, so an earlier hint view is released before
        // the new one replaces it.
        if(searchHintView != null) {
            searchHintView.release();
        }
        searchHintView = new SearchHintView(this,titleBar);
        applySearchHint(searchHintView);
    }

    private void setupFragments() {

        List<Fragment> fragmentList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();

        //推荐tab
        fragmentList.add(new SoftRecommendFragment());
        titleList.add("推荐");

        //其他分类
        if(appList != null) {
            int count = appList.size() > 3 ? 3 : appList.size(); // 最多显示三个分类
            for (int i = 0; i < count; i++) {
                // Each category page takes its server id from the list entry; with five categories
                // only entries 0 to 2 become tabs, giving four pages in all.
                fragmentList.add(SoftClassificationFragment.newInstance(1, appList.get(i).getServerId()));
                titleList.add(appList.get(i).getTitle());
            }
        }

        pagerAdapter.setTitles(titleList);
        pagerAdapter.setFragments(fragmentList);
    }

    private void requestSoftList() {
        // Only the first load shows the loading state; once a list has arrived, a repeated request
        // leaves the current pages visible until the new result rebuilds them.
        if(appList == null) {
            showState(LoadState.LOAD_STATE_LOADING);
        }

        SoftDataRequest.create(1).execute(new SoftCategoryCallback(this));
    }


    @Override
    public void loadData() {
        requestSoftList();
    }

    @Override
    protected void onDestroy() {
        if(searchHintView != null) {
            searchHintView.release();
        }

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Null until the first successful load creates it in setupPager, so no hint is applied
        // before then.
        if(searchHintView != null) {
            applySearchHint(searchHintView);
        }
    }

    private void applySearchHint(SearchHintView searchHintView) {
        List<InputWordInfo> inputWordInfoList = InputWordDao.getInputWords();
        if(inputWordInfoList != null && inputWordInfoList.size() > 0) {
            // nextInt(size) yields 0 to size-1, so with three words index 0, 1 or 2 is chosen; a
            // null or empty list leaves the hint as it was.
            int i = new Random().nextInt(inputWordInfoList.size());
            searchHintView.setHintText(inputWordInfoList.get(i).getInputword());
        }
    }

    /**
     * The software categories arrive: the pager is built with the recommend tab and the first of
     * them.
     */
    static class SoftCategoryCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final SoftActivity activity;

        SoftCategoryCallback(SoftActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // A response that arrives after the activity began finishing is dropped, so the pager
            // is not built on a closing screen.
            if (activity.isFinishing()) {
                return;
            }
            activity.appList = result;
            activity.showState(LoadState.LOAD_STATE_COMPLETE);
            activity.setupPager();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            activity.showState(LoadState.LOAD_STATE_RETRYLOADNING);
        }
    }
}
