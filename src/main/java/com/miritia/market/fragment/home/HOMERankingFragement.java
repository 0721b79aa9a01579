/*
 * Shows a pull-to-refresh, paged list of ranked apps loaded as JSON, with an optional
 * auto-rotating header pager and a download, install or launch button on each row. refreshData
 * loads page 1 and merges each app with its stored download state from the local database. It then
 * fills HotAdapter and asks for the special-topic list, and goNextPage appends further pages until
 * the page index reaches the server's page count. A broadcast listener registered in bindView
 * feeds download progress, status changes and package installs or removals into the adapter's
 * items and the installed-package map, and getView reads both to pick each row's button. findView
 * must run before bindView, because bindView's first request uses the list, adapter and empty-view
 * manager that findView creates.
 */
package com.miritia.market.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.miritia.market.R;
import com.miritia.market.activity.DetailActivity;
import com.miritia.market.activity.GameActivity;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.HeadFragement;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.interfaceholder.OnBroadcastReviceListener;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.BaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the list's refresh and load-more listener and as the click handler for the six header
 * shortcut buttons.
 */
public class HOMERankingFragement extends BaseFragment implements
        XListView.IXListViewListener, OnClickListener {
    XListView mListView;
    View mHeadView;
    View mSpecialdata;
    FrameLayout mSectionFrameLayout0;
    ImageView mSpecialimg;
    TextView mSpecialtv;
    HotAdapter mAdapter;
    /**
     * Holds the last snapshot of all stored download records; getAppInfosByJsonArray reloads it
     * for every JSON item it converts.
     */
    ArrayList<AppInfo> mDbAppInfos;
    ChildViewPager mHeadViewPager;
    IconPageIndicator mIconPageIndicator;
    private TextView mHeadTitleTextView;
    private TextView mHeadTagTextView;
    TextView mGame_selected;
    TextView mGame_ranking;
    TextView mGame_new;
    TextView mGame_gifts;
    TextView mGame_online;
    TextView mGame_classify;
    HeadAdapter headAdapter;
    /**
     * Both are created once in createHeadView, and the timer is cancelled in onDestroy; task is
     * not cleared afterwards, so the null check there starts the rotation only once.
     */
    private TimerTask task;
    private Timer timer;
    private String testURl = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=mobiletop&page=1&pagesize=20";
    /**
     * Created with the fragment on its thread, so the timer thread passes the next header page
     * index as Message.what and the pager is moved here instead of on the timer thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mHeadViewPager != null) {
                mHeadViewPager.setCurrentItem(msg.what);
            }
        }
    };
    /**
     * Index of the last page shown; refreshData resets it to 1, and goNextPage advances it only
     * after a next-page request succeeds.
     */
    int mPageIndex = 1;
    /**
     * Total pages from the server's pagecount field; once mPageIndex equals it, pull-to-load is
     * switched off.
     */
    int mPageCount = 100;
    /**
     * When true, a successful refresh also builds or updates the header pager from the head_pic
     * array.
     */
    boolean head;
    /**
     * When true, getView shows rank badges on the first ten rows.
     */
    boolean rankico;
    /**
     * Query fragments shared by refreshData and goNextPage; each request clears and refills the
     * list before building its URL, so the two requests must not interleave their setup.
     */
    ArrayList<String> params = new ArrayList<String>();
    private MainBroadcastReceiver receiver;
    /**
     * Maps package name to installed app record; getView compares the stored version with the list
     * item's version to decide whether to show the launch button.
     */
    HashMap<String, NavAppInfo> mInstalledHashMap;
    EmptyViewManager mEmptyViewManager;

    /**
     * Returns a new fragment with an empty argument bundle.
     */
    public static HOMERankingFragement newInstance() {
        HOMERankingFragement fragment = new HOMERankingFragement();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates and wires the views here; loading waits for onActivityCreated, so the
        // activity context is in place before the first request.
        View view = inflater.inflate(R.layout.gamefragment, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindView starts the first request, so it must run after findView, which createView has
        // already called.
        bindView();
    }

    void findView(View view) {
        // Takes the application-wide installed-package map, which the broadcast callbacks below
        // also update.
        mInstalledHashMap = MyApplication.getInstance()
                .getInstalledHashMap();
        mListView = (XListView) view.findViewById(R.id.game_list);
        mAdapter = new HotAdapter(mContext);
        // The empty-view manager swaps between loading, no-data and retry views over the list; its
        // retry action runs refreshData, the same path as a pull-down.
        mEmptyViewManager = new EmptyViewManager(view, mListView);
        mEmptyViewManager.setNoDataDefault("暂无相关数据");
        mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

            @Override
            public void doRetry() {
                refreshData();

            }
        });
    }

    /**
     * 这个方法会在用户下拉刷新时调用，我们就重新获取一下数据
     */
    public void refreshData() {
        // Builds a page-1 request for 20 items; it uses the same fragments as goNextPage except
        // the page number, so a change to the filter must be made in both.
        params.clear();
        params.add("&a=liststop");
        params.add("&fltype=" + 4);
        params.add("&page=1");
        params.add("&pagesize=20");
        String urlString2 = BaseUtil.getURLString(params);
        // The loading view only replaces an empty list; a pull-down over existing rows keeps them
        // visible while the request runs.
        if (mAdapter.getCount() == 0) {
            mEmptyViewManager
                    .setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
        }
        // Waits at most 15 seconds and skips the HTTP cache, so every refresh asks the server
        // again.
        Ion.with(mContext).load(urlString2).setTimeout(15000)
                .noCache().asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Clears the loading state first; the checks below may then switch to the
                        // no-data or retry view.
                        mEmptyViewManager
                                .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
                        if (e == null) {
                            JsonElement hElement = result.get("data");
                            // A missing or JSON-null data field leaves the current rows and page
                            // count as they were.
                            if (hElement != null && !hElement.isJsonNull()) {
                                JsonArray datas = result.get("data")
                                        .getAsJsonArray();
                                // The new rows replace the old ones entirely, each already merged
                                // with its stored download state.
                                ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                                mAdapter.setElements(arrayList);
                                // Special topics are requested again after every successful
                                // refresh, and they arrive in their own callback.
                                getspecialdata_multiple();
                                mPageIndex = 1;
                                // Resets the page index and reads the server's total, which
                                // goNextPage compares against.
                                mPageCount = result.get("pagecount").getAsInt();
                                if (head) {
                                    JsonArray topdatas = result
                                            .get("head_pic").getAsJsonArray();
                                    ArrayList<AppInfo> headArrayList = getAppInfosByJsonArray(topdatas);

                                    createHeadView(headArrayList);
                                }

                                // Example: a pagecount of 1 turns load-more off at once, while any
                                // larger value turns it back on after an earlier refresh switched
                                // it off.
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                } else {
                                    mListView.setPullLoadEnable(true);
                                }
                                // Attaches the adapter after any header view has been added on
                                // this pass.
                                mListView.setAdapter(mAdapter);
                            }
                            // A successful answer that leaves no rows shows the no-data view; a
                            // failed request over an empty list shows the retry view instead, and
                            // a failure over existing rows keeps them.
                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager
                                        .setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
                            }
                        } else {
                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager
                                        .setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
                            }
                        }
                        // Stops the pull animations and stamps the refresh time; passing true when
                        // already on the last page keeps load-more off.
                        onLoad(mPageIndex == mPageCount);
                    }
                });
    }

    /**
     * Enables both pull gestures, registers the download listener and then loads page 1.
     */
    void bindView() {
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        registerProgressReceiver();
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the header rotation; without this the timer thread would keep posting page changes
        // after the fragment is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    void registerProgressReceiver() {
        // Installs this fragment's listener on the receiver held by the application object, so
        // download and package events reach the rows here.
        receiver = MyApplication.getInstance().getBroadcastReceiver();
        receiver.setOnBroadcastReviceListener(new OnBroadcastReviceListener() {

            @Override
            public void downloadProgress(AppInfo info) {
                // Skips events unless both the loaded size and the total size are positive.
                if (info.loadedSize <= 0 || info.size <= 0) {
                    return;
                }
                // Finds the visible row through the download URL that getView sets as a tag; if no
                // visible row carries it, the event is dropped before the cached item is touched.
                View convertView = mListView.findViewWithTag(info.apkurlString);
                if (convertView == null) {
                    return;
                }
                ProgressBar progressView = (ProgressBar) convertView
                        .findViewById(R.id.game_download_progressBar);
                TextView statusTextView = (TextView) convertView
                        .findViewById(R.id.game_download_state_text);
                TextView hotfragment_item_progresstxt = (TextView) convertView
                        .findViewById(R.id.gamefragment_item_progresstxt);
                TextView download_speed_tv = (TextView) convertView
                        .findViewById(R.id.download_speed_tv);
                // Copies the progress into the adapter's matching item, by serverId, so the next
                // getView of that row draws the same numbers.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    AppInfo cacheAppInfo = mAdapter.getItem(i);
                    if (cacheAppInfo.serverId == info.serverId) {
                        cacheAppInfo.loadedSize = info.loadedSize;
                        cacheAppInfo.size = info.size;
                        cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
                        break;
                    }
                }
                // Only events with status 100 update the widgets directly; the cached item above
                // is updated for every status.
                if (info.nDownloadStatus == 100) {
                    float progres = 0;
                    if (info.size != 0) {
                        // Example: 512 loaded out of 2048 gives 0.25, drawn as 25 on the progress
                        // bar.
                        progres = info.loadedSize * 1.0f / info.size;
                        progressView.setProgress((int) (progres * 100));
                        hotfragment_item_progresstxt.setText(UrlGet
                                .FormatFileSize(info.loadedSize)
                                + "/"
                                + info.sizeString);

                        statusTextView.setText("暂停");
                        statusTextView
                                .setBackgroundResource(R.drawable.bg_dowloadbutton);
                        // Speeds above 1024 are divided by 1024 and shown with an M/S suffix; e.g.
                        // 2048 becomes 2048 / 1024 followed by M/S, while 800 is shown as 800K/S.
                        if (info.downloadSpeed > 1024) {
                            download_speed_tv.setText(info.downloadSpeed / 1024
                                    + "M/S");
                        } else {
                            download_speed_tv.setText(info.downloadSpeed + "K/S");
                        }
                    } else {
                        hotfragment_item_progresstxt.setText("0M");
                        statusTextView.setText("暂停");
                        statusTextView
                                .setBackgroundResource(R.drawable.bg_dowloadbutton);
                        progressView.setProgress(0);
                    }
                }

            }

            @Override
            public void removeApp(String packageString) {
                // Drops the package from the local reference and from the application's map, then
                // redraws so the row falls back to its download-state button.
                mInstalledHashMap.remove(packageString);
                MyApplication.getInstance().getInstalledHashMap()
                        .remove(packageString);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void unlogin() {

            }

            @Override
            public void netchange(ArrayList<AppInfo> dbAppInfos) {

            }

            @Override
            public void modif(String filed, UserBaseInfo userInfo) {

            }

            @Override
            public void loginOK(UserBaseInfo userInfo) {

            }

            @Override
            public void downlistnum(ArrayList<AppInfo> dbAppInfos) {

            }

            @Override
            public void downRefesh(AppInfo info) {
                // bUpdate stops a redraw when the event is for an app that is not in this list.
                boolean bUpdate = false;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    AppInfo cacheAppInfo = mAdapter.getItem(i);
                    if (cacheAppInfo.serverId == info.serverId) {
                        bUpdate = true;
                        Debugs.e("star", "xxxxxx:up in");
                        // Sizes are copied only when the event carries a nonzero size, and the
                        // package only when it is non-empty, so a bare status event keeps the
                        // cached values; the status itself is always copied.
                        if (info.size != 0) {
                            cacheAppInfo.loadedSize = info.loadedSize;
                            cacheAppInfo.size = info.size;
                            if (!TextUtils.isEmpty(info.packageString)) {
                                cacheAppInfo.packageString = info.packageString;
                                Debugs.e("star",
                                        "xxxxxx:update package:"
                                                + info.packageString);
                            }
                        }
                        cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
                        break;
                    }
                }

                if (bUpdate) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void deletAPK(AppInfo appInfo) {

            }

            @Override
            public void addApp(NavAppInfo info) {
                // Re-reads the application's map before adding, so this fragment and getView work
                // with the current instance.
                mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
                mInstalledHashMap.put(info.packageString, info);
                Debugs.e("star", "xxxxxxxx: nav add:" + info.packageString);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void AppUpgradeNum(ArrayList<AppInfo> dbAppInfos) {

            }
        });
    }

    @Override
    public void onRefresh() {
        //下拉刷新
        refreshData();
    }

    @Override
    public void onLoadMore() {
        //加载更多
        goNextPage();
    }

    @Override
    public void onStartPullDown() {
        //下拉刷新开始，记录时间
        mListView.calculateTime();
    }

    public void manualRefresh() {
        mListView.manualRefresh();
    }

    /**
     * Converts each JSON object to an AppInfo, and if a stored record has the same serverId,
     * copies its download status, sizes and package name so rows reflect downloads started
     * earlier. The stored list is read again for each item and the first match wins; an empty
     * array gives an empty list.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
        int count = datas.size();
        ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
        for (int i = 0; i < count; i++) {
            JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
            AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
            mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();
            for (int j = 0; j < mDbAppInfos.size(); j++) {
                AppInfo dbinfo = mDbAppInfos.get(j);
                if (dbinfo.serverId != info.serverId) {
                    continue;
                }
                info.nDownloadStatus = dbinfo.nDownloadStatus;
                info.loadedSize = dbinfo.loadedSize;
                info.size = dbinfo.size;
                info.packageString = dbinfo.packageString;
                break;
            }
            arrayList.add(info);
        }
        return arrayList;

    }

    /**
     * Called after every request, success or failure, so the pull header and load-more footer
     * always stop spinning.
     */
    private void onLoad(boolean bLast) {
        //停止刷新和刷新完毕后设置刷新时间
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // Shows the time of this answer as the last refresh time in the pull header.
        mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
        if (bLast) {
            mListView.setPullLoadEnable(false);
        }
    }

    /**
     * Asks for the page after mPageIndex with the same filters as refreshData; e.g. after two
     * loaded pages it requests page 3.
     */
    public void goNextPage() {

        // Kept final so the callback sets the index to the page that was actually requested.
        final int nextpage = mPageIndex + 1;
        params.clear();
        params.add("&a=liststop");
        params.add("&fltype=" + 4);
        params.add("&page=" + nextpage);
        params.add("&pagesize=20");
        String urlString2 = BaseUtil.getURLString(params);
        Ion.with(mContext).load(urlString2).setTimeout(15000)
                .noCache().asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // An error, or a data field that is missing or not an array, leaves the
                        // list and page index unchanged; onLoad still runs below.
                        if (e == null && result.get("data") != null && result.get("data").isJsonArray()) {
                            JsonArray datas = result.getAsJsonArray("data");
                            int count = datas.size();
                            ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
                            for (int i = 0; i < count; i++) {
                                JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
                                if (itemJsonObject != null) {
                                    AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
                                    // Same merge as getAppInfosByJsonArray: the first stored
                                    // record with the same serverId supplies download status,
                                    // sizes and package name.
                                    for (AppInfo dbinfo : DbFun.instance(mContext).getAllAppInfos()) {
                                        if (dbinfo.serverId == info.serverId) {
                                            info.nDownloadStatus = dbinfo.nDownloadStatus;
                                            info.loadedSize = dbinfo.loadedSize;
                                            info.size = dbinfo.size;
                                            info.packageString = dbinfo.packageString;
                                            break;
                                        }
                                    }
                                    arrayList.add(info);
                                }
                            }
                            // Appends to the rows, keeping the earlier pages in place.
                            mAdapter.addElements(arrayList);
                            mPageIndex = nextpage;
                            // Reaching the server's page count turns load-more off; onLoad(false)
                            // below leaves that setting alone.
                            if (mPageIndex == mPageCount) {
                                mListView.setPullLoadEnable(false);
                            }
                        }
                        onLoad(false);
                    }
                });
    }

    /**
     * Builds the header pager the first time it gets a non-empty list and swaps in new data on
     * later calls; a null or empty list changes nothing.
     */
    @SuppressWarnings("deprecation")
    void createHeadView(final ArrayList<AppInfo> headArrayList) {
        if (headArrayList != null && headArrayList.size() != 0) {
            // The first call inflates the header and adds it to the list; later calls reuse the
            // same views.
            if (null == mHeadView) {
                mHeadView = LayoutInflater.from(mContext).inflate(
                        R.layout.gameheadview, null);
                mListView.addHeaderView(mHeadView);
                mHeadTitleTextView = (TextView) mHeadView
                        .findViewById(R.id.headtitle);
                mHeadTagTextView = (TextView) mHeadView
                        .findViewById(R.id.head_tag);
                // Uses the child fragment manager because each header page is a fragment nested
                // inside this one.
                headAdapter = new HeadAdapter(getChildFragmentManager());
                headAdapter.setDatas(headArrayList);
                mHeadViewPager = (ChildViewPager) mHeadView
                        .findViewById(R.id.headpager);
                mHeadViewPager.setCurrentItem(0);
                // Keeps all header pages alive beside the current one, so automatic rotation does
                // not recreate them.
                mHeadViewPager.setOffscreenPageLimit(headArrayList.size());
                mHeadViewPager.setAdapter(headAdapter);
                mIconPageIndicator = (IconPageIndicator) mHeadView
                        .findViewById(R.id.headindicator);
                // Binds the indicator to the pager so its icons track the current page.
                mIconPageIndicator.setViewPager(mHeadViewPager);
                mGame_selected = (TextView) mHeadView
                        .findViewById(R.id.game_selected);
                mGame_ranking = (TextView) mHeadView
                        .findViewById(R.id.game_ranking);
                mGame_new = (TextView) mHeadView.findViewById(R.id.game_new);
                mGame_gifts = (TextView) mHeadView.findViewById(R.id.game_gifts);
                mGame_online = (TextView) mHeadView
                        .findViewById(R.id.game_online);
                mGame_classify = (TextView) mHeadView
                        .findViewById(R.id.game_classify);
                // Clamps the current page to the last index; e.g. page 4 with three items gives
                // index 2.
                int currentIndex = mHeadViewPager.getCurrentItem() > headArrayList
                        .size() - 1 ? headArrayList.size() - 1 : mHeadViewPager
                        .getCurrentItem();
                changeHeaderStatus(headArrayList.get(currentIndex));

                // Only the first header build starts the timer; it fires right away and then every
                // 6000 ms.
                if (task == null) {

                    task = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread and only works out the next index. Example:
                            // with 3 pages and page 2 showing, 3 is not below 3, so it wraps to 0.
                            int count = headAdapter.getCount();
                            int currentItem = mHeadViewPager.getCurrentItem();
                            int nextItem = ++currentItem;
                            if (nextItem >= count) {
                                handler.sendEmptyMessage(0);
                            } else
                                handler.sendEmptyMessage(nextItem);

                        }
                    };
                    timer = new Timer();
                    timer.schedule(task, 0, 6000);
                }
            } else {
                // Later refreshes swap the data; POSITION_NONE in HeadAdapter makes the pager
                // rebuild its pages, and the indicator redraws its icons.
                headAdapter.setDatas(headArrayList);
                headAdapter.notifyDataSetChanged();
                mIconPageIndicator.notifyDataSetChanged();
                changeHeaderStatus(headArrayList.get(mHeadViewPager
                        .getCurrentItem() > headArrayList.size() - 1 ? headArrayList
                        .size() - 1
                        : mHeadViewPager.getCurrentItem()));
            }
            // The shortcut listeners are set again on every call with this fragment as the
            // handler.
            mGame_classify.setOnClickListener(this);
            mGame_new.setOnClickListener(this);
            mGame_gifts.setOnClickListener(this);
            mGame_online.setOnClickListener(this);
            mGame_ranking.setOnClickListener(this);
            mGame_selected.setOnClickListener(this);
            // Keeps the title in step with the selected page; the listener is set through the
            // indicator, which is bound to the pager, and reads from the list given to the latest
            // call.
            mIconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    AppInfo info = headArrayList.get(position);
                    changeHeaderStatus(info);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        }
    }

    /**
     * Shows the item's title and always hides the tag text.
     */
    void changeHeaderStatus(AppInfo info) {
        mHeadTitleTextView.setText(info.titleString);
        mHeadTagTextView.setVisibility(View.GONE);
    }

    /**
     * Special-topic endpoint, requested with its own 5-second timeout.
     */
    private final String MULTIPLE_URL = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=3&pagesize=30";
    private ArrayList<SpecialInfo> specialInfos_multiple;
    private DisplayImageOptions specialOptions;

    /**
     * Fills a fresh list from the data array, reading specialid, thumb and title from each
     * element, and hands it to the adapter only when the array is non-empty, so an empty answer
     * keeps the adapter's previous specials.
     */
    private void getspecialdata_multiple() {
        specialInfos_multiple = new ArrayList<>();
        Ion.with(mContext, MULTIPLE_URL).setTimeout(5000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    JsonArray asJsonArray = result.get("data").getAsJsonArray();
                    if (asJsonArray.size() > 0) {
                        for (int i = 0; i < asJsonArray.size(); i++) {
                            JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
                            SpecialInfo info = new SpecialInfo();
                            info.specialid = asJsonObject.get("specialid").getAsString();
                            info.thumb = asJsonObject.get("thumb").getAsString();
                            info.title = asJsonObject.get("title").getAsString();
                            specialInfos_multiple.add(info);
                        }
                        mAdapter.setSpecilaData(specialInfos_multiple);
                    }
                }
            }
        });
    }

    /**
     * Each header shortcut opens GameActivity with its section constant and the title shown there;
     * other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game_selected:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_SELECTED, "精选");
                break;
            case R.id.game_ranking:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_RANKING, "排行榜");
                break;
            case R.id.game_new:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_NEW, "单机新品");
                break;
            case R.id.game_gifts:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_GIFTS, "礼包");
                break;
            case R.id.game_online:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_ONLINE, "网游");
                break;
            case R.id.game_classify:
                GameActivity.launch(mContext, GameActivity.FRAGMENT_NUM_CLASSIFY, "分类");
                break;

            default:
                break;
        }
    }

    /**
     * Pager adapter for the header, one HeadFragement per AppInfo, with the same indicator icon
     * for every page.
     */
    class HeadAdapter extends FragmentStatePagerAdapter implements
            IconPagerAdapter {
        ArrayList<AppInfo> datas;

        public HeadAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keeps the caller's list itself; the caller must call notifyDataSetChanged after a
         * change.
         */
        public void setDatas(ArrayList<AppInfo> datas) {
            this.datas = datas;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged rebuilds all pages instead of
            // keeping fragments built from old data.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Copies the thumbnail URL into picString before building the page, which changes the
            // AppInfo shared with the caller's list.
            AppInfo info = datas.get(position);
            info.picString = info.thumbUrlString;
            return HeadFragement.newInstance(info);
        }

        @Override
        public int getCount() {
            // Returns 0 until setDatas has been called.
            return datas == null ? 0 : datas.size();
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.perm_group_calendar;
        }
    }

    /**
     * List adapter that draws each app row and chooses the action button from install and download
     * state.
     */
    class HotAdapter extends TypedListAdapter<AppInfo> {
        ArrayList<SpecialInfo> specialInfos;
        List<String> necetypeStrings;
        /**
         * Image options built once per adapter, with the default icon as the placeholder.
         */
        private DisplayImageOptions displayImageOptions = UrlGet
                .getDisplayImageOptions(mContext, true, R.drawable.ic_default);

        public void setStrings(List<String> necetypeStrings) {
            this.necetypeStrings = necetypeStrings;
            notifyDataSetChanged();
        }

        /**
         * Stores the special topics and redraws; getView hides the special container on every row.
         */
        public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
            this.specialInfos = specialInfos;
            notifyDataSetChanged();
        }

        public HotAdapter(Context context) {

            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // View-holder reuse: the view lookups run only when a row is first inflated, and
            // recycled rows read them back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.gamefragment_item,
                        parent, false);
                viewHolder.hotfragment_item_progresstxt = (TextView) convertView
                        .findViewById(R.id.gamefragment_item_progresstxt);
                viewHolder.hotfragment_downinglayout = convertView
                        .findViewById(R.id.gamefragment_downinglayout);
                viewHolder.hotTextView = (TextView) convertView
                        .findViewById(R.id.game_app_hot);
                viewHolder.leftContainLayout = (LinearLayout) convertView
                        .findViewById(R.id.game_item_button);
                viewHolder.hotfg_item_fir = (ImageView) convertView
                        .findViewById(R.id.game_item_fir);
                viewHolder.hotfg_item_gov = (ImageView) convertView
                        .findViewById(R.id.game_item_gov);
                viewHolder.hotfg_item_hot = (ImageView) convertView
                        .findViewById(R.id.game_item_hot);
                // Sets the left area to full width and wrapped height in code, whatever the layout
                // file says.
                viewHolder.leftContainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                viewHolder.thumbImageView = (ImageView) convertView
                        .findViewById(R.id.game_app_icon);
                viewHolder.titleTextView = (TextView) convertView
                        .findViewById(R.id.game_app_name);
                viewHolder.sizeTextView = (TextView) convertView
                        .findViewById(R.id.game_app_size);
                viewHolder.rightContainLayout = (RelativeLayout) convertView
                        .findViewById(R.id.game_donwload_button);
                viewHolder.progressView = (ProgressBar) convertView
                        .findViewById(R.id.game_download_progressBar);
                viewHolder.statusTextView = (TextView) convertView
                        .findViewById(R.id.game_download_state_text);
                viewHolder.sepcial_contenr = convertView
                        .findViewById(R.id.sepcial_contenr);
                viewHolder.hotfragment_rating = (RatingBar) convertView
                        .findViewById(R.id.gamefragment_rating);
                viewHolder.rankico = (TextView) convertView
                        .findViewById(R.id.game_rankico);
                viewHolder.download_speed_tv = (TextView) convertView
                        .findViewById(R.id.download_speed_tv);
                viewHolder.home_rating_layout = convertView.findViewById(R.id.game_rating_layout);
                viewHolder.game_description_tv = (TextView) convertView.findViewById(R.id.game_description_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.sepcial_contenr.setVisibility(View.GONE);

            // Example: position 0 shows 1 with the first badge, position 5 shows 6 with the shared
            // fourth badge, and position 10 or later hides the badge.
            if (rankico) {
                viewHolder.rankico.setVisibility(View.VISIBLE);
                if (position == 0) {
                    viewHolder.rankico.setText("1");
                    viewHolder.rankico
                            .setBackgroundResource(R.drawable.rankico_01);
                } else if (position == 1) {
                    viewHolder.rankico.setText("2");
                    viewHolder.rankico
                            .setBackgroundResource(R.drawable.rankico_02);
                } else if (position == 2) {
                    viewHolder.rankico.setText("3");
                    viewHolder.rankico
                            .setBackgroundResource(R.drawable.rankico_03);
                } else if (position == 3
                        || (3 < position && position < 10)) {
                    viewHolder.rankico.setText((position + 1) + "");
                    viewHolder.rankico
                            .setBackgroundResource(R.drawable.rankico_04);
                } else
                    viewHolder.rankico.setVisibility(View.GONE);
            } else
                viewHolder.rankico.setVisibility(View.GONE);

            // Kept final because each click handler below reads it.
            final AppInfo info = getItem(position);
            viewHolder.game_description_tv.setText(info.description);
            viewHolder.hotfragment_rating.setRating(info.nRate);

            int hotCount = info.hotCount;
            // Counts of 10000 or more are shown in 万 with two decimals; e.g. 123456 splits into 12
            // and 3456, the first two digits give 12.34万, while 10050 gives 1 and 50, padded to
            // 0050, so 1.00万.
            if (hotCount > 9999) {
                int Count1 = hotCount / 10000;
                int Count2 = info.hotCount % 10000;
                String valueOf = String.format("%04d", Count2);
                viewHolder.hotTextView.setText(Count1 + "." + valueOf.substring(0, valueOf.length() / 2) + "万人安装");
            } else {
                viewHolder.hotTextView.setText(hotCount + "人安装");
            }
            if (info.first == 1) {
                viewHolder.hotfg_item_fir.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_fir.setVisibility(View.GONE);
            }
            if (info.hot == 1) {
                viewHolder.hotfg_item_hot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_hot.setVisibility(View.GONE);
            }
            if (info.official == 1) {
                viewHolder.hotfg_item_gov.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hotfg_item_gov.setVisibility(View.GONE);
            }
            viewHolder.titleTextView.setText(info.titleString);
            viewHolder.sizeTextView.setText(info.sizeString);
            UrlGet.loadImage(mContext, viewHolder.thumbImageView,
                    info.thumbUrlString, displayImageOptions);
            // Tapping the left area opens the detail screen and records the item's adid.
            viewHolder.leftContainLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DetailActivity.launch(getActivity(), info);
                    BaseUtil.adidRecord(mContext, info.adid);
                }
            });
            // 首先检查是否已经安装过了
            NavAppInfo navAppInfo = mInstalledHashMap.get(info.packageString);
            // Lets downloadProgress find this row by download URL; it is set on each bind because
            // rows are recycled.
            viewHolder.leftContainLayout.setTag(info.apkurlString);
            // Installed means the package is in the map with the same version string; the && keeps
            // navAppInfo from being read when the key is absent, and a different version falls
            // through to the download states.
            if (mInstalledHashMap.containsKey(info.packageString)
                    && info.versionString.equals(navAppInfo.versionString)) {
                // 已经安装过了
                viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
                viewHolder.statusTextView.setText("启动");
                viewHolder.statusTextView
                        .setBackgroundResource(R.drawable.bg_dowloadbutton);
                viewHolder.rightContainLayout
                        .setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                UrlGet.openApp(mContext, info.packageString);
                            }
                        });
            } else {
                // Status 101 shows the install button and hides the progress area.
                if (info.nDownloadStatus == 101) {
                    viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                    viewHolder.statusTextView.setText("安装");
                    viewHolder.statusTextView
                            .setBackgroundResource(R.drawable.bg_dowloadbutton);
                    viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
                    viewHolder.rightContainLayout
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rebuilds the APK path from the download prefix; if the file
                                    // is gone the status is reset to 0, the row is redrawn with
                                    // the download button, and the change is saved to the
                                    // database.
                                    String filePath = FileDownloadThread
                                            .getDownloadedApkPrePath(info)
                                            + ".apk";
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        DownloadService.installDownload(mContext,
                                                filePath);
                                    } else {
                                        Toast.makeText(mContext,
                                                "安装包已丢失，请重新下载", Toast.LENGTH_SHORT)
                                                .show();
                                        info.nDownloadStatus = 0;
                                        notifyDataSetChanged();
                                        DbFun.instance(mContext).updateDownloadData(info);
                                    }

                                }
                            });

                } else if (info.nDownloadStatus == 103
                        || info.nDownloadStatus == 99) {
                    // 不是下载完成状态，没有下完或者没下载
                    // 先隐藏安装按钮，显示下载进度
                    viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
                    // Status 103 or 99 shows the stored progress with a resume button that sends
                    // the download command again.
                    viewHolder.home_rating_layout.setVisibility(View.GONE);
                    float progres = 0;
                    if (info.size == 0) {
                        progres = 0;
                    } else {
                        // Same ratio as in downloadProgress; a size of 0 keeps the bar at 0 so
                        // nothing is divided by zero.
                        progres = info.loadedSize * 1.0f / info.size;
                    }
                    viewHolder.progressView.setProgress((int) (progres * 100));
                    viewHolder.hotfragment_item_progresstxt.setText(UrlGet
                            .FormatFileSize(info.loadedSize)
                            + "/"
                            + info.sizeString);
                    viewHolder.statusTextView.setText("继续");
                    viewHolder.statusTextView
                            .setBackgroundResource(R.drawable.bg_download_pause);
                    viewHolder.download_speed_tv.setText("暂停中");
                    viewHolder.rightContainLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DownloadService.sendDownloadCommond(mContext, info, true);
                                }
                            });
                } else if (info.nDownloadStatus == 100
                        || info.nDownloadStatus == 98) {
                    // 按钮中显示下载进度
                    viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
                    viewHolder.home_rating_layout.setVisibility(View.GONE);
                    // Status 100 or 98 shows live progress; the second background call wins, so
                    // the button uses game_download_text.
                    viewHolder.statusTextView
                            .setBackgroundResource(R.drawable.bg_dowloadbutton);
                    viewHolder.statusTextView.setText("暂停");
                    viewHolder.statusTextView
                            .setBackgroundResource(R.drawable.game_download_text);
                    float progres = 0;
                    if (info.size == 0) {
                        progres = 0;
                    } else {
                        progres = info.loadedSize * 1.0f / info.size;
                    }
                    viewHolder.progressView.setProgress((int) (progres * 100));
                    viewHolder.hotfragment_item_progresstxt.setText(UrlGet
                            .FormatFileSize(info.loadedSize)
                            + "/"
                            + info.sizeString);
                    viewHolder.rightContainLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Pausing also cancels the item's notification.
                                    DownloadService.pauseDownload(info.apkurlString);
                                    DownloadService.cancelNotification(mContext, info);
                                }
                            });
                    // With no known size yet, the button text is replaced by a waiting label.
                    if (info.size == 0) {
                        viewHolder.statusTextView.setText("等待下载");
                    }
                } else if (info.nDownloadStatus == 0) {
                    // 没有安装过，没有下载过
                    viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                    // Status 0 shows the plain download button, and a tap starts the download.
                    viewHolder.statusTextView
                            .setBackgroundResource(R.drawable.bg_dowloadbutton);
                    viewHolder.statusTextView.setText("下载");
                    viewHolder.home_rating_layout.setVisibility(View.VISIBLE);
                    viewHolder.rightContainLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DownloadService.sendDownloadCommond(mContext, info, true);
                                }
                            });
                }
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        class ViewHolder {
            TextView game_description_tv;
            TextView hotfragment_item_progresstxt;
            View hotfragment_downinglayout;
            TextView hotTextView;
            LinearLayout leftContainLayout;
            ImageView thumbImageView;
            TextView titleTextView;
            TextView rankico;
            TextView sizeTextView;
            RatingBar hotfragment_rating;
            ProgressBar progressView;
            TextView statusTextView;
            RelativeLayout rightContainLayout;
            View sepcial_contenr;
            View home_rating_layout;
            ImageView hotfg_item_fir;
            ImageView hotfg_item_gov;
            ImageView hotfg_item_hot;
            TextView download_speed_tv;
        }
    }
}
