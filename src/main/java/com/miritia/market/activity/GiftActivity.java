/*
 * Opens one of four content screens in a single container, picked by an integer key sent in the
 * launch intent. launch and launchAddType put the key, a title and a color name into extras.
 * onCreate reads them back, maps the color name to a title-bar color, sets up the back and search
 * buttons, and adds the matching fragment on a fresh start only. The color and the optional show
 * type reach only the special-topic fragment.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.GiftCenterFragment;
import com.miritia.market.fragment.MakePointfragment;
import com.miritia.market.fragment.PopularityFragment;
import com.miritia.market.fragment.SpecialCenterFragment;

/**
 * 可以分发四个fragement的跳转：
 * 	- 礼包中心
 *  - 专题中心
 *  - 在线赚金币
 *  - 人气排行榜
 */
public class GiftActivity extends BaseActivity {

    // BEGIN STATIC FINAL FIELD

    public static final String APP_COLOR = "APP_COLOR";
    /**
     * These fragment keys are matched by the switch in onCreate. Any other value, including the 0
     * default used when the extra is missing, shows an error toast and closes the activity.
     */
    public static final int FRAGMENT_NUM_GIFTCENTER = 1;
    public static final int FRAGMENT_NUM_SPECIALCENTER = 2;
    public static final int FRAGMENT_NUM_HOTTOP = 4;
    public static final String SHOW_TYPE = "SHOW_TYPE";
    public static final int FRAGMENT_NUM_MAKEPOINT = 3;
    public static final String FRAGMENT_KEY = "FRAGMENT_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String TITLE_SPECIALCENTER = "专题中心";
    public static final String TITLE_GIFTCENTER = "礼包中心";
    public static final String TITLE_MAKEPOINT = "在线赚金币";
    public static final String TITLE_HOTTOP = "人气排行榜";
    /**
     * Extra key that carries one of the three color names below; onCreate compares its string
     * against APP_COLOR, GIFT_COLOR and COMPRE_COLOR.
     */
    public static final String INTO_COLOR = "INTO_COLOR";
    public static final String GIFT_COLOR = "GIFT_COLOR";
    public static final String COMPRE_COLOR = "COMPRE_COLOR";

    // END STATIC FINAL FIELD

    int showcolor; // 标题栏颜色

    // BEGIN INTENT METHOD

    /**
     * Static Intent
     */
    public static void launch(Context from, int fragmentKey, String title, String color) {
        Intent intent = new Intent();
        intent.putExtra(FRAGMENT_KEY, fragmentKey);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(INTO_COLOR, color);
        intent.setClass(from, GiftActivity.class);
        from.startActivity(intent);
    }

    /**
     * 多出一个 SHOW_TYPE
     */
    public static void launchAddType(Context from, int fragmentKey, String title, String color, int show_type) {
        Intent intent = new Intent();
        intent.putExtra(FRAGMENT_KEY, fragmentKey);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(INTO_COLOR, color);
        // Only this launcher sets SHOW_TYPE; intents built by launch leave it out, so onCreate
        // reads -1.
        intent.putExtra(SHOW_TYPE, show_type);
        intent.setClass(from, GiftActivity.class);
        from.startActivity(intent);
    }
    // END INTENT METHOD

    // BEGIN OVERRIDE METHOD

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        Intent intent = getIntent();
        String title = intent.getStringExtra(TITLE_KEY);

        String typecolor = intent.getStringExtra(INTO_COLOR);
        int showtype = intent.getIntExtra(SHOW_TYPE, -1);
        // COMPRE_COLOR and GIFT_COLOR give the same ARGB value. A color name matching none of the
        // three leaves showcolor at its field default of 0, which then goes to setTitleBackcolor
        // and SpecialCenterFragment.
        if (typecolor.equals(COMPRE_COLOR)) {
            showcolor = 0xff21B4DF;
        } else if (typecolor.equals(GIFT_COLOR)) {
            showcolor = 0xff21B4DF;
        } else if (typecolor.equals(APP_COLOR)) {
            showcolor = 0xffFEA93C;
        }
        // 获取fragment的相关参数
        int fragment_key = intent.getIntExtra(FRAGMENT_KEY, 0);

        initTitle(title);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });
        // Runs after the color chain so the title bar gets the value just chosen.
        setTitleBackcolor(showcolor);

        initRightAction(R.drawable.ic_title_search, new BtnOnClickListen() {
            @Override
            public void onClick() {
                SearchActivity.launch(mActivity);
            }
        });

        // After recreation the fragment manager has already restored the fragment.
        if (savedInstanceState != null) {
            return;
        }
        // Example: launch(ctx, FRAGMENT_NUM_SPECIALCENTER, TITLE_SPECIALCENTER, APP_COLOR) reaches
        // case 2 and builds SpecialCenterFragment with the APP_COLOR value and show type -1.
        switch (fragment_key) {
            case FRAGMENT_NUM_GIFTCENTER:
                loadFragment(GiftCenterFragment.newInstance());
                break;
            case FRAGMENT_NUM_SPECIALCENTER:
                loadFragment(SpecialCenterFragment.newInstance(showcolor, showtype));
                break;
            case FRAGMENT_NUM_MAKEPOINT:
                loadFragment(MakePointfragment.newInstance());
                break;
            case FRAGMENT_NUM_HOTTOP:
                loadFragment(PopularityFragment.newInstance());
                break;
            default:
                Toast.makeText(mActivity, "加载数据失败，fragment_key==0", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }

    }

    // END OVERRIDE METHOD

    void loadFragment(BaseFragment frag) {
        // Adds rather than replaces, so each call stacks another fragment in
        // giftactivity_container; onCreate calls it at most once per fresh start.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.giftactivity_container, frag);
        // commitAllowingStateLoss lets the add go through even after state has been saved, but
        // such a transaction is then not part of any later restore.
        ft.commitAllowingStateLoss();
    }

}
