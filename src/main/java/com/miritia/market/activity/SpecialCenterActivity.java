/*
 * Shows three topic lists in a tabbed pager under a toolbar titled for the topic center. onCreate
 * inflates the layout, tints the status bar, looks up the views and then builds the tabs, so the
 * views must be found before setupTabs uses them. Each page is a SpecialCenterItem built with type
 * 1, 2 or 3, in the same order as the tab titles.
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
import android.support.v7.app.AppCompatActivity;

import com.commonlib.utils.AppLauncher;
import com.miritia.market.R;
import com.miritia.market.fragment.SpecialCenterItem;
import com.miritia.market.view.toolbar.MarketToolBar;

import java.util.ArrayList;
import java.util.List;

public class SpecialCenterActivity extends AppCompatActivity {
    ViewPager viewPager;
    TabLayout tabLayout;

    MarketToolBar toolBar;

    /**
     * Launches this screen from any Context, with no extras in the intent.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, SpecialCenterActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_special_center);
        AppLauncher.setStatusBarColor(this, getResources().getColor(R.color.colorSystemBar));
        findViews();
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        // Relies on findViews having assigned toolBar during onCreate.
        toolBar.release();

        super.onDestroy();
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.specialcenter_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.specialcenter_tabstrip);

        toolBar = (MarketToolBar) findViewById(R.id.specialcenter_toolbar);
    }

    private void setupTabs() {
        toolBar.setTitle("专题中心");

        SpecialCenterPagerAdapter adapter = new SpecialCenterPagerAdapter(getSupportFragmentManager(),
                createFragments());
        viewPager.setAdapter(adapter);
        tabLayout.addTab(tabLayout.newTab().setText("游戏专题"));
        tabLayout.addTab(tabLayout.newTab().setText("应用专题"));
        tabLayout.addTab(tabLayout.newTab().setText("综合专题"));

        // setupWithViewPager rebuilds the tabs from the adapter's getPageTitle, so the adapter's
        // titles array decides the labels that are shown.
        tabLayout.setupWithViewPager(viewPager);
        // Three pages with a limit of three keeps all of them alive.
        viewPager.setOffscreenPageLimit(3);
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(SpecialCenterItem.newInstance(1));
        fragments.add(SpecialCenterItem.newInstance(2));
        fragments.add(SpecialCenterItem.newInstance(3));
        return fragments;
    }

    private class SpecialCenterPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * getPageTitle indexes this array by position, so it needs an entry for every fragment; a
         * fourth fragment would make that lookup throw ArrayIndexOutOfBoundsException.
         */
        private String[] titles = {"游戏专题", "应用专题", "综合专题"};
        private List<Fragment> fragments;

        public SpecialCenterPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
