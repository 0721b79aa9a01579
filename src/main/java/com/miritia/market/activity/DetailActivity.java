/*
 * Shows the details screen for one app. launch passes an AppInfo and an optional key in the
 * Intent, and onCreate reads them and calls requestData. requestData fetches the app's detail
 * JSON, merges it into mAppInfo and reads the comment id, title and url. It hands all of these to
 * a new DetailFragment, which loadFragment places in the layout. EmptyViewManager shows loading
 * while the request runs and a retry view on failure; retry calls requestData again. A key of 1
 * selects a POST to URL_DATA_DETAIL_9669, and any other value a GET on URL_DATA_DETAIL.
 */
package com.miritia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.DetailFragment;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.member.AppInfo;

import java.util.ArrayList;

/**
 * <h3>应用详细信息</h3>
 */
public class DetailActivity extends BaseActivity {
    /**
     * The Intent extra name for the parcelable AppInfo; the key extra uses the literal "key".
     */
    public static String EXTRA_INFO = "EXTRA_INFO";

    /**
     * The key is passed through to requestData; 1 selects the URL_DATA_DETAIL_9669 endpoint.
     */
    public static void launch(Activity context, AppInfo aInfo, int key) {
        Intent intent = new Intent();
        intent.setClass(context, DetailActivity.class);
        intent.putExtra(EXTRA_INFO, aInfo);
        intent.putExtra("key", key);
        context.startActivity(intent);
    }

    /**
     * No key extra is added, so onCreate reads the default 0 and the GET branch is taken.
     */
    public static void launch(Activity context, AppInfo aInfo) {
        Intent intent = new Intent();
        intent.setClass(context, DetailActivity.class);
        intent.putExtra(EXTRA_INFO, aInfo);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailactivity);
        initTitle("详情");
        initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
            @Override
            public void onClick() {
                finish();
            }
        });

        Intent intent = getIntent();
        mAppInfo = intent.getParcelableExtra(EXTRA_INFO);
        // The key is 0 when the screen was launched without one.
        key = intent.getIntExtra("key", 0);
        mPhotoProgressBar = (ProgressBar) findViewById(R.id.phto_imageloading);
        // Retry repeats the same detail request from the start.
        mEmptyViewManager = new EmptyViewManager(this, null);
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
            @Override
            public void doRetry() {
                requestData();
            }
        });
        requestData();
    }

    /**
     * Requests the detail for mAppInfo.serverId. On success, either branch replaces mAppInfo with
     * the merged result and loads a new DetailFragment. On failure, it shows retry and leaves any
     * fragment already loaded in place.
     */
    void requestData() {
        mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);

        if (key == 1) {
            // For key 1, this is a form POST with softid and act "softinfo", using a 20-second
            // timeout.
            Ion.with(mActivity, UrlGet.URL_DATA_DETAIL_9669).setTimeout(20 * 1000)
                    .setBodyParameter("softid", mAppInfo.serverId + "").setBodyParameter("act", "softinfo")
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                // The search action appears only after a successful load. It
                                // opens the search screen, then closes this screen. The count of
                                // updatable apps is still read but no longer passed on.
                                initRightAction(R.drawable.ic_title_seach2, new BtnOnClickListen() {
                                    @Override
                                    public void onClick() {
                                        DbFun dbFun = new DbFun(mActivity);
                                        ArrayList<AppInfo> nInfos = dbFun.getUpdataAppInfos();
                                        SearchActivity.launch(mActivity);
                                        finish();
                                    }
                                });

                                // The merged AppInfo returned here replaces the field, so later
                                // retries request the serverId it carries.
                                mAppInfo = AppInfo.getAppDetailByJsonObject(mAppInfo, result);
                                // Records key 1 on the AppInfo itself, in addition to passing key
                                // to newInstance below.
                                mAppInfo.key = 1;
                                // The comment id, title and url are read as strings from the top
                                // level of the response.
                                mCommentIdString = result.get("commentid").getAsString();
                                mCommentTitleString = result.get("commenttitle").getAsString();
                                mCommentUrlString = result.get("commenturl").getAsString();

                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                                // setCommentData is called before loadFragment commits the
                                // fragment, since the comment data is not part of what newInstance
                                // stores.
                                DetailFragment detailFragment = DetailFragment.newInstance(mAppInfo, key);
                                detailFragment.setCommentData(mCommentTitleString, mCommentUrlString,
                                        mCommentIdString);
                                loadFragment(detailFragment);
                            } else {
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                            }
                        }
                    });

        } else {
            // For other keys, the app's serverId is appended to URL_DATA_DETAIL and fetched
            // without the cache.
            String urlString = UrlGet.URL_DATA_DETAIL + mAppInfo.serverId;

            Ion.with(mActivity).load(urlString).noCache().asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {

                                initRightAction(R.drawable.ic_title_seach2, new BtnOnClickListen() {
                                    @Override
                                    public void onClick() {
                                        DbFun dbFun = new DbFun(mActivity);
                                        ArrayList<AppInfo> nInfos = dbFun.getUpdataAppInfos();
                                        SearchActivity.launch(mActivity);
                                        finish();
                                    }
                                });

                                mAppInfo = AppInfo.getAppDetailByJsonObject(mAppInfo, result);

                                mCommentIdString = result.get("commentid").getAsString();
                                mCommentTitleString = result.get("commenttitle").getAsString();
                                mCommentUrlString = result.get("commenturl").getAsString();

                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                                // This uses the one-argument newInstance, so no key is passed to
                                // the fragment in this branch.
                                DetailFragment detailFragment = DetailFragment.newInstance(mAppInfo);
                                detailFragment.setCommentData(mCommentTitleString, mCommentUrlString,
                                        mCommentIdString);
                                loadFragment(detailFragment);

                            } else {
                                mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                            }
                        }
                    });
        }
    }

    /**
     * replace, not add, so a successful requestData swaps out any fragment already in detail_fragment
     * (including one restored after recreation, which lacks the comment data set by hand).
     * commitAllowingStateLoss lets the commit run from a network callback after
     * onSaveInstanceState, where commit() would throw IllegalStateException.
     */
    void loadFragment(BaseFragment baseFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.detail_fragment, baseFragment, "");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Replaced on each successful requestData by the merged detail.
     */
    AppInfo mAppInfo = null;
    ProgressBar mPhotoProgressBar;
    LinearLayout mThumbContainer;

    /**
     * The comment id, title and url from the last successful response, passed on to
     * DetailFragment.
     */
    String mCommentIdString;
    String mCommentTitleString;
    String mCommentUrlString;

    EmptyViewManager mEmptyViewManager;

    /**
     * Set from the Intent in onCreate; 1 selects URL_DATA_DETAIL_9669.
     */
    int key = 0;
    /**
     * Holds 1, the value requestData compares key against; requestData compares against the
     * literal rather than this field.
     */
    public static int DATA_DETAIL_9669 = 1;
}
