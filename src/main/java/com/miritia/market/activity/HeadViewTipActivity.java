/*
 * Hosts either the "必备" or the "火爆" list, chosen by an integer key from the launch intent. For the
 * first it shows a three-page ViewPager with a radio-group tab strip and one underline per tab,
 * and each page is a NeceFragment for a URL built from query parameters. For the second it hides
 * the pager and tabs and puts a ranking fragment in a plain frame. onCreate sets the title and
 * buttons, then findView looks up the views and calls bindView, which wires whichever layout the
 * key selects. The pager and the radio group drive each other through their listeners, so the
 * page, the checked tab and the underline stay in step.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.home.HOMERankingFragement;
import com.miritia.market.fragment.home.NeceFragment;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

/**
 * 必备或者火爆二级页面页面
 */
public class HeadViewTipActivity extends BaseActivity implements
        View.OnClickListener {
    private View nece_tab_line1;
    private View nece_tab_line2;
    private View nece_tab_line3;
    private View nece_tab_layout;
    private RadioGroup mRadioGroup;
    private ViewPager necessary_pager;
    private FrameLayout fragment_layout;

    static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String FRAGMENT_NAME = "FRAGMENT_NAME";
    public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
    public static final String FRAGMENT_NAME_NECESSY = "必备";
    public static final String FRAGMENT_NAME_HOTRAKING = "火爆";
    /**
     * Only these two keys do anything. Any other value, including the -1 default read in onCreate,
     * skips initTitle and makes bindView do nothing.
     */
    public static final int FRAGMENT_KEY_NECE = 1;
    public static final int FRAGMENT_KEY_HOTRAKING = 2;

    private MyPagerAdapter mAdapter;
    /**
     * Shared with MyPagerAdapter, which clears and refills it on each getItem call, so it only
     * describes the page built most recently.
     */
    ArrayList<String> params = new ArrayList<String>();

    /**
     * The fragment key is read once in onCreate and reused by bindView to choose the layout.
     */
    private int intExtra;

    /**
     * 跳转
     */
    public static void launch(Context from, int fragment_key) {

        Intent intent = new Intent();
        intent.putExtra(FRAGMENT_KEY, fragment_key);
        intent.setClass(from, HeadViewTipActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head_view_tip);
        intExtra = getIntent().getIntExtra(FRAGMENT_KEY, -1);
        switch (intExtra) {
            case FRAGMENT_KEY_NECE:
                initTitle("必备");
                break;
            case FRAGMENT_KEY_HOTRAKING:
                initTitle("火爆");
                break;
        }
        setTitleBackgroup(R.drawable.bg_nece_title);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });

        initRightAction(R.drawable.ic_title_search, new BtnOnClickListen() {
            @Override
            public void onClick() {
                SearchActivity.launch(mActivity);
                // The search action also finishes this page, so going back from search does not
                // return here.
                finish();
            }
        });

        findView();
    }

    void findView() {
        mRadioGroup = (RadioGroup) findViewById(R.id.manage_group);
        necessary_pager = (ViewPager) findViewById(R.id.mypager);
        nece_tab_layout = findViewById(R.id.nece_tab);
        fragment_layout = (FrameLayout) findViewById(R.id.fragment_layout);
        nece_tab_line1 = findViewById(R.id.nece_tab_line1);
        nece_tab_line2 = findViewById(R.id.nece_tab_line2);
        nece_tab_line3 = findViewById(R.id.nece_tab_line3);
        // bindView uses the fields set above, so it must run after these lookups.
        bindView();
    }

    void bindView() {
        switch (intExtra) {
            case FRAGMENT_KEY_NECE:
                fragment_layout.setVisibility(View.GONE);
                necessary_pager.setVisibility(View.VISIBLE);
                nece_tab_layout.setVisibility(View.VISIBLE);
                mAdapter = new MyPagerAdapter(getSupportFragmentManager());
                necessary_pager.setAdapter(mAdapter);
                // The limit equals the page count (3), so all three NeceFragments stay alive while
                // the user swipes instead of being destroyed off screen.
                necessary_pager.setOffscreenPageLimit(mAdapter.getCount());
                necessary_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageSelected(int pagernum) {
                        // Swiping checks the matching radio button, which fires onCheckedChanged
                        // below. That sets the pager to the page it already shows and moves the
                        // underline, so swipes and tab taps share one path.
                        switch (pagernum) {
                            case 0:
                                mRadioGroup.check(R.id.nece_acti_all_tab);
                                break;
                            case 1:
                                mRadioGroup.check(R.id.nece_acti_app_tab);
                                break;
                            case 2:
                                mRadioGroup.check(R.id.nece_acti_game_tab);
                                break;
                        }
                    }
                });
                mRadioGroup
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                if (checkedId == R.id.nece_acti_all_tab) {
                                    necessary_pager.setCurrentItem(0);
                                    changeTabIcon(0);
                                } else if (checkedId == R.id.nece_acti_app_tab) {
                                    necessary_pager.setCurrentItem(1);
                                    changeTabIcon(1);
                                } else if (checkedId == R.id.nece_acti_game_tab) {
                                    necessary_pager.setCurrentItem(2);
                                    changeTabIcon(2);
                                }
                            }
                        });
                // Starts with the first tab's underline, matching page 0, which the pager shows
                // first.
                changeTabIcon(0);
                break;
            case FRAGMENT_KEY_HOTRAKING:
                fragment_layout.setVisibility(View.VISIBLE);
                necessary_pager.setVisibility(View.GONE);
                nece_tab_layout.setVisibility(View.GONE);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager
                        .beginTransaction();
                // Uses replace rather than add, so a fragment already in fragment_layout, such as
                // one restored after recreation, is swapped out instead of a second one stacked on
                // top.
                transaction.replace(R.id.fragment_layout,
                        HOMERankingFragement.newInstance());
                transaction.commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Hides all three underlines first and then shows one, so exactly one is visible for items 0
     * to 2 and none for any other value.
     */
    private void changeTabIcon(int item) {
        nece_tab_line1.setVisibility(View.INVISIBLE);
        nece_tab_line2.setVisibility(View.INVISIBLE);
        nece_tab_line3.setVisibility(View.INVISIBLE);
        switch (item) {
            case 0:
                nece_tab_line1.setVisibility(View.VISIBLE);
                break;
            case 1:
                nece_tab_line2.setVisibility(View.VISIBLE);
                break;
            case 2:
                nece_tab_line3.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each tab id to its underline only; unlike the radio-group listener, it does not
        // move the pager.
        switch (v.getId()) {
            case R.id.nece_acti_all_tab:
                changeTabIcon(0);
                break;
            case R.id.nece_acti_app_tab:
                changeTabIcon(1);
                break;
            case R.id.nece_acti_game_tab:
                changeTabIcon(2);
                break;
            default:
                break;
        }
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private String urlString;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay in step with getItem, which builds fragments only for indexes 0 to 2 and
            // returns null for any other, and with the three tabs handled by the listeners.
            return 3;
        }

        @Override
        public Fragment getItem(int index) {
            // Example: for index 1, params becomes "&a=necessary" then "&types=1", and
            // BaseUtil.getURLString turns that list into the URL handed to NeceFragment. Index 0
            // carries no types parameter.
            BaseFragment fragment = null;
            if (index == 0) {
                params.clear();
                params.add("&a=necessary");
                urlString = BaseUtil.getURLString(params);
                fragment = NeceFragment.newInstance(urlString);
            } else if (index == 1) {
                params.clear();
                params.add("&a=necessary");
                params.add("&types=1");
                urlString = BaseUtil.getURLString(params);
                fragment = NeceFragment.newInstance(urlString);
            } else if (index == 2) {
                params.clear();
                params.add("&a=necessary");
                params.add("&types=2");
                urlString = BaseUtil.getURLString(params);
                fragment = NeceFragment.newInstance(urlString);
            }
            return fragment;
        }
    }

}
