/*
 * Shows three fixed welcome images as swipeable pages: onCreate fills the drawable id list, and
 * the pager adapter builds one image fragment per list entry, so that list sets both the page
 * count and each page's image.
 */
package com.miritia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.miritia.market.R;
import com.miritia.market.fragment.WelcomePagesImageFragment;

import java.util.ArrayList;

public class ImageWelcomePagesActivity extends FragmentActivity {
    /**
     * Drawable ids in page order; the adapter reads this list directly, so it must be filled
     * before the adapter is set on the pager.
     */
    ArrayList<Integer> pageIds;

    public static void launch(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, ImageWelcomePagesActivity.class);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.imagedetailactivity);


        pageIds = new ArrayList<Integer>();
        pageIds.add(R.drawable.welcome_page1);
        pageIds.add(R.drawable.welcome_page2);
        pageIds.add(R.drawable.welcome_page3);


        ViewPager viewpager = (ViewPager) findViewById(R.id.pagertab_pager);
        viewpager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        viewpager.setCurrentItem(0);
    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page reports the same fixed title, whatever its position.
            return "11";
        }

        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position maps straight to a list index, e.g. position 2 gives welcome_page3; the
            // state adapter may destroy and later ask again for a page, so each call builds a new
            // fragment.
            return WelcomePagesImageFragment.newInstance(
                    pageIds.get(position));
        }

    }

}
