/*
 * Hosts a two-tab screen where a radio-group tab bar and a swipe pager stay in sync. initViews
 * binds the views and wires the pager, setListeners attaches the back and tab handlers, and
 * updateTabs(0) then paints the first tab as selected. A swipe calls updateTabs, which checks the
 * matching radio button; the resulting check event only moves the pager when it shows a different
 * page, so the two handlers do not call each other endlessly.
 */
package com.miritia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.moving.CallPhoneFragement;
import com.miritia.market.fragment.moving.SdcardFragement;

public class MovingActivity extends BaseActivity {

    RadioGroup tabGroup;
    RadioButton cellphoneTab, sdTab;
    TextView cellphoneLine, sdLine;
    private ImageView backButton;

    public static void launch(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, MovingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moving);
        // initViews must run before setListeners and updateTabs, which use the views it binds.
        initViews();
        setListeners();
        updateTabs(0);
    }

    ViewPager pager;

    void initViews() {
        backButton = (ImageView) findViewById(R.id.moving_back);
        tabGroup = (RadioGroup) findViewById(R.id.moving_radiogroup);
        cellphoneTab = (RadioButton) findViewById(R.id.moving_tab_cellphone);
        sdTab = (RadioButton) findViewById(R.id.moving_tab_sd);
        cellphoneLine = (TextView) findViewById(R.id.moving_subline0);
        sdLine = (TextView) findViewById(R.id.moving_subline1);
        pager = (ViewPager) findViewById(R.id.moving_pager);
        TabPagerAdapter pageradapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pageradapter);
        // The offscreen limit equals the page count (2), so both fragments stay alive and keep
        // their state while the user switches tabs.
        pager.setOffscreenPageLimit(pageradapter.getCount());
        pager.setOnPageChangeListener(new MovingPageChangeListener(this));
    }


    void setListeners() {
        backButton.setOnClickListener(new BackClickListener2(this));
        tabGroup.setOnCheckedChangeListener(new TabCheckedChangeListener(this));
    }

    /**
     * Resets both tabs to a gray line and gray text, then highlights the line, text and radio
     * check of the selected tab; an index other than 0 or 1 leaves both gray and checks nothing
     * new.
     */
    void updateTabs(int index) {
        int gray = 0xffdadada;
        cellphoneLine.setBackgroundColor(gray);
        sdLine.setBackgroundColor(gray);
        cellphoneTab.setTextColor(0xff6e6e6e);
        sdTab.setTextColor(0xff6e6e6e);
        if (index == 0) {
            cellphoneLine.setBackgroundColor(0xff1bbee1);
            cellphoneTab.setTextColor(0xff1bbee1);
            // Checking the radio button fires onCheckedChanged, which leaves the pager alone
            // because it already shows this page.
            tabGroup.check(R.id.moving_tab_cellphone);
        } else if (index == 1) {
            sdLine.setBackgroundColor(0xff1bbee1);
            sdTab.setTextColor(0xff1bbee1);
            tabGroup.check(R.id.moving_tab_sd);
        }
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Only its length is read, setting the page count to 2; the titles themselves are never
         * shown by this adapter.
         */
        private final String[] titles = new String[]{"手机", "推荐"};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment f = null;
            if (position == 0) {
                f = CallPhoneFragement.newInstance();
            } else if (position == 1) {
                f = SdcardFragement.newInstance();
            }
            // Positions outside 0 and 1 would yield null, but getCount keeps the pager within
            // them.
            return f;

        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }

    /** A swipe to another page highlights its tab. */
    class MovingPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        MovingPageChangeListener(MovingActivity activity) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
        }
    }

    class BackClickListener2 implements android.view.View.OnClickListener {
        BackClickListener2(MovingActivity activity) {
        }

        @Override
        public void onClick(android.view.View v) {
            finish();
        }
    }

    /** A tapped tab shows its page. */
    class TabCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        TabCheckedChangeListener(MovingActivity activity) {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than the SD tab maps to page 0.
            int page = checkedId == R.id.moving_tab_sd ? 1 : 0;
            // This guard stops the loop with onPageSelected: setting the page the pager already
            // shows is skipped.
            if (pager.getCurrentItem() != page) {
                pager.setCurrentItem(page);
            }
        }
    }
}
