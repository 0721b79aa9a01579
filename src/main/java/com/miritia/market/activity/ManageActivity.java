/*
 * Shows three pages in a view pager: a HotFragment list, an UpgradeFragment and an
 * UnInstalledFragment. A radio-button tab bar is kept in step with the pager in both directions.
 * The launch extra "msg" picks the starting page. A delete menu item drives an edit mode on the
 * page 0 fragment: the first tap enters edit mode, and the second tap leaves it at once if nothing
 * is selected or asks for confirmation before calling confirmDelete.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.coustomview.CtrlDialog;
import com.miritia.market.coustomview.MyViewpager;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.fragment.HotFragment;
import com.miritia.market.fragment.UnInstalledFragment;
import com.miritia.market.fragment.UpgradeFragment;

public class ManageActivity extends BaseActivity {
    /**
     * msg should be UPDATE_MSG or UNINTALL_MSG to open page 1 or page 2; any other value, or null,
     * opens page 0.
     */
    public static void launch(Context context, String msg) {
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        intent.setClass(context, ManageActivity.class);
        context.startActivity(intent);
    }

    ManagerPagerAdapter mAdapter;
    MyViewpager mViewPager;
    RadioGroup mRadioGroup;
    /**
     * Mirrors both the delete item's title and the page 0 fragment's mode; only changeMenuText
     * changes it.
     */
    boolean mbEditMode = false;
    /**
     * Page 0's fragment. It is set in getItem when the adapter creates the fragment, and in
     * instantiateItem when a restored instance is returned, so menu actions reach the fragment
     * actually on screen.
     */
    HotFragment mDownloadManagerFragment;
    Menu mMenu;
    public static final String UPDATE_MSG = "UPDATE_MSG";
    public static final String UNINTALL_MSG = "UNINTALL_MSG";
    public static final String OTHER_MSG = "OTHER_MSG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manageactivity);
        initTitle("管理");
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                ManageActivity.this.finish();
            }
        });
        setTitleBackgroup(R.color.manage_title);
        findView();
    }

    void findView() {
        mViewPager = (MyViewpager) findViewById(R.id.mypager);
        mRadioGroup = (RadioGroup) findViewById(R.id.manage_group);
        bindView();
    }

    void bindView() {
        mAdapter = new ManagerPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // A limit equal to the page count (3) keeps every page alive, so the page 0 fragment held
        // above is not destroyed while the user is on page 2.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Page to tab. A check on an already-checked button and a setCurrentItem to the
                // current page are both no-ops, so this listener and the radio listener do not
                // call each other back and forth.
                switch (arg0) {
                    case 0:
                        mRadioGroup.check(R.id.tab_manage);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.tab_update);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.tab_uninstall);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab to page, the mirror of onPageSelected above.
                if (checkedId == R.id.tab_manage) {
                    mViewPager.setCurrentItem(0);
                } else if (checkedId == R.id.tab_update) {
                    mViewPager.setCurrentItem(1);
                } else if (checkedId == R.id.tab_uninstall) {
                    mViewPager.setCurrentItem(2);
                }
            }
        });

        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
            // OTHER_MSG and any unknown value fall through to page 0.
            if (msg.equals(UPDATE_MSG)) {
                mViewPager.setCurrentItem(1);
            } else if (msg.equals(UNINTALL_MSG)) {
                mViewPager.setCurrentItem(2);
            } else {
                mViewPager.setCurrentItem(0);
            }
        } else {
            mViewPager.setCurrentItem(0);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage, menu);
        // Kept for changeMenuText, which needs the delete item; the item is made visible here.
        mMenu = menu;
        MenuItem delete = mMenu.findItem(R.id.action_manager_delete);
        if (delete != null)
            delete.setVisible(true);
        return true;
    }

    /**
     * Sets the edit flag and swaps the delete item's title between its edit and normal labels. It
     * passes the mode to the page 0 fragment and returns to page 0 so the selection is visible. It
     * needs both mMenu and mDownloadManagerFragment to be set already.
     */
    void changeMenuText(boolean edit) {
        mbEditMode = edit;
        mMenu.findItem(R.id.action_manager_delete).setTitle(edit ? "确认删除" : "批量删除");
        mDownloadManagerFragment.setEditMode(edit);
        mViewPager.setCurrentItem(0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_manager_delete:
                // In edit mode with nothing selected, for example a count of 0, edit mode is left
                // without a dialog. Otherwise a confirmation dialog decides.
                if (mbEditMode) {
                    int count = mDownloadManagerFragment.getSelectedCount();
                    if (count == 0) {
                        changeMenuText(false);
                        break;
                    }

                    CtrlDialog.Builder customBuilder = new CtrlDialog.Builder(this);
                    // Cancel only leaves edit mode, while confirm deletes the selected entries
                    // first. Both dismiss the dialog.
                    customBuilder.setTitle("提示").setMessage("确定删除安装包？").setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    changeMenuText(false);
                                }
                            }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDownloadManagerFragment.confirmDelete();
                            changeMenuText(false);
                        }
                    });
                    customBuilder.create().show();

                } else {
                    changeMenuText(true);
                }
                break;
            default:
                break;
        }
        // Returns the superclass result even after the delete item has been handled.
        return super.onOptionsItemSelected(item);
    }

    public class ManagerPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The length of this array sets the page count, and also the offscreen limit in bindView.
         */
        private final String[] TITLES = { "下载管理", "应用升级", "应用卸载" };

        public ManagerPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * FragmentStatePagerAdapter can return a fragment restored from saved state without
         * calling getItem, so the page 0 reference is refreshed here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (position == 0) {
                mDownloadManagerFragment = (HotFragment) obj;
            }
            return obj;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Each call builds a new fragment; page 0 loads the hot app list from UrlGet.URL_BASE
            // plus URL_HOT_APP.
            BaseFragment frag = null;
            if (position == 0) {
                frag = HotFragment.newInstance(UrlGet.URL_BASE + UrlGet.URL_HOT_APP, false, true);
                mDownloadManagerFragment = (HotFragment) frag;
            } else if (position == 1) {
                frag = UpgradeFragment.newInstance();
            } else if (position == 2) {
                frag = UnInstalledFragment.newInstance();
            }

            return frag;

        }
    }
}
