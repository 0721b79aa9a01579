package com.miritia.market.adapter;

import android.support.v4.app.FragmentManager;

import com.miritia.market.adapter.baseAdapter.BasePagerAdapter;

/**
 * Pager of the 软件页的分类: the fragments and their tab titles set by the screen.
 */
public class SoftPagerAdapter extends BasePagerAdapter {

    public SoftPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
