/*
 * Shows a three-page introduction pager: the activity sets an adapter that builds one image
 * fragment per position, passing each page its drawable, a flag and its own index.
 */
package com.miritia.market.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.fragment.IntrodPagerFragment;

public class IntrodActivity extends BaseActivity {

    private MyPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introd);
        ViewPager mPager = (ViewPager) findViewById(R.id.introd_headpager);

        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        // The pager requests fragments from the adapter only as pages near the current one are
        // needed.
        mPager.setAdapter(pagerAdapter);


    }


    public class MyPagerAdapter extends FragmentStatePagerAdapter implements
            IconPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // Fixed at three to match the three branches in getItem; any position past 2 would get
            // a null fragment.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = IntrodPagerFragment.newInstance(R.drawable.welcome_page1, false, position);
            } else if (position == 1) {
                fragment = IntrodPagerFragment.newInstance(R.drawable.welcome_page2, false, position);
            } else if (position == 2) {
                // Only the third page gets true for the flag argument.
                fragment = IntrodPagerFragment.newInstance(R.drawable.welcome_page3, true, position);
            }
            return fragment;
        }

        @Override
        public int getIconResId(int position) {
            // No page has an icon; every position reports 0.
            return 0;
        }

    }
}
