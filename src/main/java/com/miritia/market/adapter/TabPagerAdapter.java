package com.miritia.market.adapter;

import android.support.v4.app.FragmentManager;

import com.miritia.market.adapter.baseAdapter.BasePagerAdapter;

/**
 * Pager of the 标签页: the fragments and their tab titles set by the screen.
 */
public class TabPagerAdapter extends BasePagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
