/*
 * Shows the detail screen for one gift package by hosting a single fragment built from a GiftInfo
 * passed in the launch intent. launch puts the fragment key, the title and the parcelable GiftInfo
 * into one Bundle. onCreate unpacks the same keys, sets up the title bar with a back button, and
 * adds the fragment only for FRAGMENT_NUM_GETGIFTPACKER on a fresh start.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.GiftPackagefragment;
import com.miritia.market.model.member.GiftInfo;

/**
 * 礼包详细界面
 */
public class GiftPackageDetailActivity extends BaseActivity {

    // BEGIN STATIC FINAL FIELD

    public static final int FRAGMENT_NUM_GETGIFTPACKER = 1;
    public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String TITLE_GETGIFTPACKER = "领号";

    // END STATIC FINAL FIELD

    // BEGIN INTENT METHOD

    /**
     * Static Intent
     */
    public static void launch(Context from, int fragmentKey, String title, GiftInfo info) {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putInt(FRAGMENT_KEY, fragmentKey);
        mBundle.putString(TITLE_KEY, title);
        // The literal "giftInfo" key must match the one read in onCreate; it is not one of the
        // class constants.
        mBundle.putParcelable("giftInfo", info);
        intent.putExtras(mBundle);
        intent.setClass(from, GiftPackageDetailActivity.class);
        from.startActivity(intent);
    }

    // END INTENT METHOD

    // BEGIN OVERRIDE METHOD

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftpackage);

        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        String title = mBundle.getString(TITLE_KEY);
        // 获取fragment的相关参数
        int fragment_key = mBundle.getInt(FRAGMENT_KEY);
        GiftInfo giftInfo = mBundle.getParcelable("giftInfo");
        initTitle(title);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });
        setTitleBackgroup(R.color.manage_title);
        switch (fragment_key) {
            case FRAGMENT_NUM_GETGIFTPACKER:
                // Skipped after recreation, because the fragment manager restores the fragment
                // added earlier.
                if (savedInstanceState == null) {
                    loadFragment(GiftPackagefragment.newInstance(giftInfo));
                }
                break;
            default:
                break;
        }
    }

    // END OVERRIDE METHOD

    void loadFragment(BaseFragment frag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses add together with commitAllowingStateLoss, so the commit goes through even if state
        // was already saved.
        ft.add(R.id.giftpackageactivity_container, frag);
        ft.commitAllowingStateLoss();
    }

}
