/*
 * Full-screen image viewer. launch passes a list of image strings and a start index; onCreate
 * builds a ViewPager whose adapter turns each list entry into an ImageFragment, then jumps to that
 * index. The adapter reads the activity's mImageArrayList directly, so the list must be set before
 * the adapter is attached.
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
import com.miritia.market.fragment.ImageFragment;

import java.util.ArrayList;

public class ImageDetailActivity extends FragmentActivity {
    public static final String EXTRA_INDEX = "EXTRA_INDEX";
    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    ArrayList<String> mImageArrayList;

    /* 图片详细 */
    public static void launch(Activity from, ArrayList<String> imageList,
                              int index) {
        Intent intent = new Intent();
        intent.setClass(from, ImageDetailActivity.class);
        intent.putExtra(EXTRA_IMAGES, imageList);
        intent.putExtra(EXTRA_INDEX, index);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent or extras there is nothing to page through, so the activity closes
        // before inflating its layout.
        if (intent == null) {
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        mImageArrayList = extras.getStringArrayList(EXTRA_IMAGES);
        // getInt gives 0 when the index is absent, so the pager then starts on the first image.
        int index = extras.getInt(EXTRA_INDEX);
        setContentView(R.layout.imagedetailactivity);

        ViewPager pager = (ViewPager) findViewById(R.id.pagertab_pager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(index);

    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets the same fixed title, whatever its position.
            return "11";
        }

        @Override
        public int getCount() {
            // A missing image list gives zero pages, so getItem is never asked for an entry.
            return mImageArrayList == null ? 0 : mImageArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(mImageArrayList.get(position));
        }
    }
}
