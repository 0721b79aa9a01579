/*
 * Base for the market's fragments. It keeps the host activity as context from onCreate and reports
 * page start and page end to Umeng analytics, under the class's simple name, in onResume and
 * onPause. It also shows one loading dialog at a time and wires a state layout whose retry calls
 * reload. Subclasses call attachStateLayout once their views exist, then call setState as loads
 * start, finish or fail; before that, setState does nothing.
 */
package com.miritia.market.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;

/**
 * Fragment的基类
 */
public abstract class BaseFragment extends Fragment {

    String tag = this.getClass().toString();
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the activity as it was at onCreate. Subclasses use it for inflating views,
        // building adapters and starting loaders.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A subclass can return null from getPageName to leave the page out of analytics.
        if (getPageName() != null) {
            com.umeng.analytics.MobclickAgent.onPageStart(getPageName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getPageName() != null) {
            com.umeng.analytics.MobclickAgent.onPageEnd(getPageName());
        }
    }

    ProgressDialogFragment progressDialog = null;

    /**
     * Any previous dialog is dismissed first, so repeated calls keep at most one open, and
     * showLoading(false) only dismisses. Exceptions from dismiss are swallowed.
     */
    public void showLoading(boolean show) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // 忽略关闭对话框时的异常
            }
        }
        if (show) {

            progressDialog = ProgressDialogFragment.newInstance("努力加载中");
            progressDialog.show(getFragmentManager(), "dialog");
        }
    }


    private StateViewController stateHelper = null;

    public void attachStateLayout(ViewGroup container, View stateView) {
        // The empty layout is inflated without a parent and appended to container as an extra
        // child. The controller is then given the container and stateView.
        View emptyLayout = LayoutInflater.from(context).inflate(R.layout.empty_layout, null);
        container.addView(emptyLayout);
        // Calling this again replaces the controller and adds another empty layout to the
        // container.
        stateHelper = new StateViewController(container, stateView);
        stateHelper.setOnRetryListener(new StateViewController.OnRetry() {
            @Override
            public void onReload() {
                reload();
            }
        });
    }

    protected void setState(int state) {
        if (stateHelper != null) {
            stateHelper.setState(state);
        }
    }

    protected void setStateWithMessage(int state, String msg) {
        if (stateHelper != null) {
            stateHelper.setState(state, msg);
        }
    }

    /**
     * 状态切换中,数据加载失败的重新加载
     */
    public void reload() {

    }

    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

}
