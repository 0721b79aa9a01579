/*
 * Shows a toolbar titled 装机必备 over a TabLayout and a ViewPager holding two
 * NecessaryAppPagerItemFragment pages. onCreate runs three steps in order: initFragments creates
 * the empty list, initViews finds the three views, and setupViewPager fills the list, builds the
 * adapter and ties the tabs to the pager. The adapter reads the same list the activity filled, so
 * pages and tab titles line up by index.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.miritia.market.R;
import com.miritia.market.fragment.NecessaryAppPagerItemFragment;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 装机必备Activity
 */
public class NeceAppActivity extends BaseActivity {

    TabLayout tabLayout;
    MarketToolBar toolBar;
    ViewPager viewPager;
    //游戏和应用的fragment
    List<Fragment> fragments;



    public static void launch(Context context){
        context.startActivity(new Intent(context,NeceAppActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nece_app);
        initFragments();
        initViews();
        setupViewPager();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toolBar.release();
    }

    private void initFragments(){
        fragments  = new ArrayList<>();
    }

    private void initViews(){
        tabLayout = (TabLayout) findViewById(R.id.necessary_tabstrip);
        toolBar = (MarketToolBar) findViewById(R.id.necessary_toolbar);
        viewPager = (ViewPager) findViewById(R.id.necessary_viewpager);
    }

    private void setupViewPager(){
        toolBar.setTitle("装机必备");
        // Index 0 is the fragment made with 2 and takes the title 游戏; index 1, made with 1, takes
        // 应用. Swapping these two calls swaps which page sits under each title.
        fragments.add(NecessaryAppPagerItemFragment.newInstance(2));
        fragments.add(NecessaryAppPagerItemFragment.newInstance(1));
        NecessaryAppPagerAdapter adapter = new NecessaryAppPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(adapter);
        // Called after setAdapter, so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        // With only two pages, a limit of 2 keeps both created while either is shown.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     *Fragment的适配器
     */
    private class NecessaryAppPagerAdapter extends FragmentStatePagerAdapter{

        //存储两个Fragment
        private List<Fragment> fragments = null;
        /**
         * getPageTitle indexes this array by position, so it needs an entry for every fragment in
         * the list.
         */
        String[] titles = new String[]{"游戏","应用"};

        public NecessaryAppPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
