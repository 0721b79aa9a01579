/*
 * Tip second-level page: opens a HotFragment for a URL and a title passed in the launch intent.
 * launch stores both as extras. onCreate inflates the layout and hands off to initData, which adds
 * the fragment only while the container is empty, then sets the title and the back button.
 */
package com.miritia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.fragment.HotFragment;

/**
 * Tip 的二级页面
 */
public class HeadViewTip2Activity extends BaseActivity {

    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";

    /**
     * 跳转
     */
    public static void launch(Activity from, String title, String url) {
        Intent intent = new Intent();
        intent.setClass(from, HeadViewTip2Activity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head_view_tip2);
        initData();
    }

    private void initData() {
        String title = getIntent().getStringExtra(TITLE_KEY);
        String headurl = getIntent().getStringExtra(URL_KEY);
        // On recreation the fragment manager has already put the old HotFragment back in this
        // container, so the lookup is non-null and no second copy is added.
        if (getSupportFragmentManager().findFragmentById(R.id.headviewtip2_fragmentlayout) == null) {
            HotFragment fragment = HotFragment.newInstance(headurl,
                    true, false);
            loadFragment(fragment);
        }
        initTitle(title);
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    void loadFragment(BaseFragment frag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag is an empty string, so initData finds the fragment by container id instead.
        ft.add(R.id.headviewtip2_fragmentlayout, frag, "");
        ft.commitAllowingStateLoss();
    }

}
