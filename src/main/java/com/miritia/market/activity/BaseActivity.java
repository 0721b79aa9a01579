/*
 * Base class for the market screens. It locks portrait orientation, tints the status bar, reports
 * page start, page end, resume and pause to the analytics agent, and clears Glide's memory cache
 * on destroy. A subclass that calls setStateContainer gets a state layout over one content view.
 * showState switches that layout, and its retry button calls the subclass's loadData. Back closes
 * the screen and, when it was the task's root and is not MainActivity, opens MainActivity.
 */
package com.miritia.market.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.commonlib.utils.LogUtil;
import com.commonlib.utils.NetworkUtil;
import com.commonlib.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.miritia.market.R;
import com.miritia.market.fragment.StateViewController;

public class BaseActivity extends AppCompatActivity {

    private StateViewController stateView = null;

    /**
     * onCreate reads this flag, so a subclass must set it to false before super.onCreate runs (for
     * example in a field initialiser) to skip the tint.
     */
    protected boolean statusBarTint = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (statusBarTint)
            StatusBarUtil.setColor(this, getResources().getColor(R.color.colorSystemBar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is named by the simple class name, so each subclass reports under its own name.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The cache is cleared before super.onDestroy, while this activity is still a usable Glide
        // context.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    protected boolean isNetworkConnected() {
        return NetworkUtil.isConnected(this);
    }

    public void setStateContainer(ViewGroup decorView, View showView) {
        // Adds the inflated empty_layout to the given group. The controller then switches between
        // that layout and showView.
        decorView.addView(LayoutInflater.from(this).inflate(R.layout.empty_layout, null));
        stateView = new StateViewController(decorView, showView);
        stateView.setOnRetryListener(new StateRetryListener(this));
    }

    protected void showState(int state) {
        // Before setStateContainer has run, stateView is null and the call does nothing.
        if (stateView != null) stateView.setState(state);
    }

    /**
     * The default is empty, so retry does nothing unless a subclass overrides this method.
     */
    protected void loadData() {
    }

    @Override
    public void onBackPressed() {
        finishActivity();
        // Return to the home screen when leaving the last activity of the task
        if (isTaskRoot() && !getComponentName().getClassName().equals(MainActivity.class.getName())) {
            // finish only takes effect after this method returns, so isTaskRoot still describes
            // this activity.
            startActivity(new Intent(this, MainActivity.class));
            LogUtil.d("自动跳转到首页");
        }
    }

    /**
     * Subclasses can override this to change what back does. The home-screen check in
     * onBackPressed runs after it either way.
     */
    protected void finishActivity() {
        finish();
    }

    /**
     * Retry from the state layout reloads the screen through loadData.
     */
    static class StateRetryListener implements StateViewController.OnRetry {
        private final BaseActivity activity;

        StateRetryListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReload() {
            activity.loadData();
        }
    }
}
