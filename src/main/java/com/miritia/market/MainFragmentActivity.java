/*
 * Hosts one content fragment, chosen by an int extra, and handles the back key. onCreate stores
 * the fragment manager in a static field. The extra under key "123" then picks the home, section,
 * gift or search fragment; any other value, including the default of -1, adds no fragment. The
 * static changeFragment and initFragment methods let other classes swap the fragment in the
 * container, but they work only after onCreate has set fm.
 */
package com.miritia.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;

public class MainFragmentActivity extends BaseActivity{
    
    private static FragmentManager fm;
    
    /**
     * Time in ms of the last back press that showed the exit hint; zero means there has been none
     * yet.
     */
    long mLastTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        DbFun mDbFun = DbFun.instance(mActivity);
        fm = getSupportFragmentManager();
        
        /** 栏目点击之后转向的页 的代码 */
        final int id = getIntent().getIntExtra("123", -1);
        
        switch (id) {
            case 1:
                initFragment(new HomeFragment());
                break;
            case 2:
                changeFragment(SectionFragement.newInstance(
                        UrlGet.URL_DATA_NEWEST_WEB,
                        UrlGet.URL_DATA_HOT_WEB, 3));
                break;
            case 3:
                changeFragment(SectionFragement.newInstance(
                        UrlGet.URL_DATA_NEWEST_APP,
                        UrlGet.URL_DATA_HOT_APP, 1));
                break;
            case 4:
                changeFragment(new GiftFragment());
                break;
            case 5:
                // The search fragment receives the number of records from getUpdataAppInfos as a
                // string.
                changeFragment(SearchFragment.newInstance(mDbFun.getUpdataAppInfos().size()+""));
                break;
        }
    }
    
    /**
     * Fragment切换，替换容器中的当前Fragment
     * 
     * @param f
     */
    public static void changeFragment(Fragment f) {
        changeFragment(f, false);
    }
    
    /**
     * 初始化Fragment
     * 
     * @param f
     */
    public static void initFragment(Fragment f) {
        changeFragment(f, true);
    }
    
    private static void changeFragment(Fragment f, boolean init) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, f);
        // commitAllowingStateLoss lets a swap go through even after the activity has saved its
        // state, though that change may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the sliding menu when MainActivity reports it showing; only a
                // press with the menu closed counts toward exiting.
                if (MainActivity.isMenuShowing()) {
                    MainActivity.mSlidingMenu.toggle();
                } else {
                    long currenttime = System.currentTimeMillis();
                    // Two presses less than 3000 ms apart exit. A press at 10000 ms stores that
                    // time and shows the hint; a second at 12000 ms gives 2000 < 3000 and
                    // finishes. A second press at 14000 ms instead stores the new time and shows
                    // the hint again.
                    if(currenttime-mLastTime<3000){
                        finish();
                    }else{
                        mLastTime = currenttime;
                        Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Keys other than back keep the default handling and its result.
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

}
