/*
 * Shows a list of image URLs as full pages that can be swiped, starting at a chosen index. launch
 * packs the list and start index into the Intent. onCreate reads them back and closes the screen
 * when there is no Intent or no extras. Otherwise it gives the list to an inner
 * FragmentStatePagerAdapter, which builds one ImageFragment per URL on demand. The adapter reads
 * the activity's mImageArrayList field, so that field must be set before the pager gets its
 * adapter.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * 图片浏览页，按下标左右翻看图片
 */
public class ImageDetailActivity extends FragmentActivity {
    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";
    
    /**
     * Set once in onCreate from the extras and may be null when the list extra is missing; the
     * adapter then reports zero pages.
     */
    ArrayList<String>      mImageArrayList;
    
    public static void launch(Activity context,ArrayList<String> imgs,int index) {
        Intent intent = new Intent();
        intent.setClass(context, ImageDetailActivity.class);
        intent.putExtra(EXTRA_IMAGES, imgs);
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                finish();
            } else {
                mImageArrayList = bundle.getStringArrayList(EXTRA_IMAGES);
                int index = bundle.getInt(EXTRA_INDEX);
                
                setContentView(R.layout.imagedetailactivity);
                ViewPager mViewPager = (ViewPager) findViewById(R.id.pagertab_pager);
                mViewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
                // Jumps to the requested page after the adapter is attached; ViewPager clamps the
                // index to the page range, so index 5 with three images opens the last one.
                mViewPager.setCurrentItem(index);
            }
        }

    }
    
    /**
     * FragmentStatePagerAdapter creates pages as they are needed and may drop off-screen ones, so
     * getItem must rebuild any page from its position alone.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(mImageArrayList.get(position));
        }
        
        @Override
        public int getCount() {
            return mImageArrayList == null?0:mImageArrayList.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return "11";
        }
    }
    
   
}
