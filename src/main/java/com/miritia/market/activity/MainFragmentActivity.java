/*
 * Hosts one fragment, chosen by the integer extra "123": home, game list, topic list, gifts or
 * search. The fragment manager is kept in a static field, so the static changeFragment and
 * initFragment can swap the content from anywhere, each replacing whatever the container holds.
 * The back key either closes MainActivity's sliding menu or asks for confirmation before
 * finishing.
 */
package com.miritia.market.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.GiftFragment;
import com.miritia.market.fragment.SearchFragment;
import com.miritia.market.fragment.game.GameFragement;
import com.miritia.market.fragment.home.HomeFragment;
import com.miritia.market.fragment.section.SectionFragement;
import com.miritia.market.util.BaseUtil;

import java.util.ArrayList;

public class MainFragmentActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still belongs to this instance, so
     * destroying an older instance does not wipe a newer one's manager. While it is null,
     * changeFragment does nothing.
     */
    private static FragmentManager fm;
    private Dialog backDialog;
    private String mUrlString;
    /**
     * Shared buffer of query fragments; each case clears it before adding, so earlier values never
     * leak in.
     */
    ArrayList<String> params = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        backDialog = new Dialog(mActivity, R.style.MyDialog);
        backDialog.setContentView(R.layout.back_dialog);
        DbFun dbFun = DbFun.instance(mActivity);
        fm = getSupportFragmentManager();
        // Any other value, including the default -1 when the extra is missing, leaves the
        // container empty.
        int key = getIntent().getIntExtra("123", -1);
        switch (key) {
            case 1: // 首页
                initFragment(new HomeFragment());
                break;
            case 2: // 游戏
                params.clear();
                // BaseUtil.getURLString turns these four fragments into the list URL. The game
                // case differs from the topic case below only in type=2 versus type=1, with page 1
                // and a page size of 30.
                params.add("&a=type_all");
                params.add("&type=2");
                params.add("&page=1");
                params.add("&pagesize=30");
                mUrlString = BaseUtil.getURLString(params);
                changeFragment(GameFragement.newInstance(mUrlString, false, true));
                break;
            case 3: // 专题
                params.clear();
                params.add("&a=type_all");
                params.add("&type=1");
                params.add("&page=1");
                params.add("&pagesize=30");
                mUrlString = BaseUtil.getURLString(params);
                changeFragment(SectionFragement.newInstanceSection(mUrlString, false, true, true));
                break;
            case 4: // 礼包
                changeFragment(new GiftFragment());
                break;
            case 5: // 搜索
                // Search receives the size of the list from getUpdataAppInfos, converted to a
                // string.
                changeFragment(SearchFragment.newInstance("" + dbFun.getUpdataAppInfos().size()));
                break;
        }
    }

    /**
     * 切换fragment
     * 
     * @param newFragment
     */
    public static void changeFragment(Fragment newFragment) {
        changeFragment(newFragment, false);
    }

    /**
     * 初始化fragment
     * 
     * @param newFragment
     */
    public static void initFragment(Fragment newFragment) {
        changeFragment(newFragment, true);
    }

    /**
     * Replaces the container's content. commitAllowingStateLoss means a call made after state was
     * saved does not throw, but the change may be lost if the activity is restored.
     */
    private static void changeFragment(Fragment newFragment, boolean initial) {
        if (fm == null) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container, newFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared manager only if it is this activity's own.
        if (fm == getSupportFragmentManager()) {
            fm = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so the activity is not closed by default
        // handling.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 拦截按键
            if (MainActivity.isMenuShowing()) {
                MainActivity.mSlidingMenu.toggle();
            } else {
                // The dialog's buttons get new listeners every time it is shown: confirm dismisses
                // the dialog and finishes the activity, cancel only closes the dialog.
                backDialog.show();
                Window window = backDialog.getWindow();
                TextView confirm_determine = (TextView) window.findViewById(R.id.confirm_determine);
                TextView confirm_cancel = (TextView) window.findViewById(R.id.confirm_cancel);
                confirm_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backDialog.dismiss();
                        finish();
                    }
                });
                confirm_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backDialog.cancel();
                    }
                });
            }
        } else {
            // Keys other than back get the superclass handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
