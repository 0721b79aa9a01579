/*
 * Shows a pageable list of apps from a JSON service and lets the user download, pause, resume,
 * install or open each one. Other modes show local download records, available upgrades, or a
 * "necessary" list of apps grouped four to a category. The creation arguments pick the mode;
 * onCreate reads them and registers a broadcast receiver, then bindView either loads saved
 * download records from the database or calls refreshData, which fills HotAdapter and resets the
 * page counters that goNextPage advances. The receiver patches the adapter's AppInfo objects and
 * visible rows as download, install and removal broadcasts arrive. getView turns each item's
 * download status and the installed-package map into the row's button text and click action, and
 * onDestroy unregisters the receiver.
 */
package com.miritia.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.PackageBroadcastReceiver;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.CtrlDialog;
import com.miritia.market.coustomview.HorizontalListView;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.EmptyViewManager;
import com.miritia.market.model.EmptyViewManager.EmptyInterface;
import com.miritia.market.model.EmptyViewManager.EmptyStyle;
import com.miritia.market.model.HorizontalListViewAdapter;
import com.miritia.market.model.TypedListAdapter;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.Md5Factory;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// 热门
public class HotFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Source item set by the AppInfo overload of newInstance; when key is 1 its serverId and
     * fltype become form parameters of the detail list request, so it must be non-null in that
     * case.
     */
    AppInfo appInfo;
    private DbFun dbFun;
    private Timer timer;
    private TimerTask task;
    View mHeadView;
    TextView mHeadTitleTextView;
    TextView mHeadTagTextView;
    ChildViewPager mHeadViewPager;
    IconPageIndicator mIconPageIndicator;
    XListView mListView;
    HotAdapter mAdapter;
    HeadAdapter headAdapter;
    String mUrlString;
    boolean mbCanRefresh;
    /**
     * Items ticked in edit mode, keyed by serverId so ticking the same app twice removes it again;
     * confirmDelete deletes every value held here.
     */
    HashMap<Long, AppInfo> mCheckedHashSet;
    /**
     * Argument keys for the Bundle built by newInstance and read back in onCreate.
     */
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_CANREFRESH = "EXTRA_CANREFRESH";
    public static String EXTRA_ISDOWNLOADMODE = "EXTRA_ISDOWNLOADMODE";
    public static String EXTRA_UPGRADEMODE = "EXTRA_UPGRADEMODE";
    public static String EXTRA_HASHEAD = "EXTRA_HASHEAD";
    public static String EXTRA_WHITEBG = "EXTRA_WHITEBG";
    public static String EXTRA_ISNECESSARY = "EXTRA_ISNECESSARY";
    /**
     * Cache key under which a Boolean setting for the update header is stored; initdata copies it
     * into isnotifupdata.
     */
    private static String ISNOTIF = "ISNOTIF";
    private static String EXTRA_ISCOLLECITIONMODE = "EXTRA_ISCOLLECITIONMODE";
    boolean mbDownloadMode;
    boolean mbUpgradeMode;
    boolean mbWhiteBg;
    boolean isnecessarry;
    /**
     * Read from the "key" argument, 0 when absent; the value 1 switches list requests to the form
     * POST variant and tags parsed items with key 1.
     */
    int key;
    /**
     * Static, so one value is shared by every instance; it defaults to true and gates
     * showUpdataApp.
     */
    public static boolean isnotifupdata = true;
    private final String MULTIPLE_URL = "http://www.appmarket.example/shouji/index.php?m=catlist&c=index&a=getspecial&sptypeid=3&pagesize=30";
    /**
     * Installed apps keyed by package name; getView shows "启动" for any package found here unless
     * the fragment is in upgrade mode.
     */
    HashMap<String, NavAppInfo> mInstalledHashMap;
    UpgradeInterface mUpgradeInterface;
    EmptyViewManager mEmptyViewManager;
    ProgressBroadcastReceiver mBroadcastReceiver;
    /**
     * Category groups and titles filled from the necessary-mode response; nece_gameInfos and
     * nece_gamestrings are the two lists handed to the adapter.
     */
    ArrayList<ArrayList<AppInfo>> nece_arrayList = new ArrayList<ArrayList<AppInfo>>();
    ArrayList<String> nece_strings = new ArrayList<String>();
    ArrayList<AppInfo> nece_allappInfos = new ArrayList<AppInfo>();
    ArrayList<String> nece_appstrings = new ArrayList<String>();
    ArrayList<String> nece_gamestrings = new ArrayList<String>();
    ArrayList<AppInfo> nece_appInfos = new ArrayList<AppInfo>();
    ArrayList<AppInfo> nece_gameInfos = new ArrayList<AppInfo>();
    /**
     * Positions whose row showed the waiting label because the item's size was still 0.
     */
    HashMap<Integer, Boolean> isShowExtra = new HashMap<Integer, Boolean>();
    /**
     * Last snapshot of all database download records, reloaded for each parsed item in
     * getAppInfosByJsonArray.
     */
    ArrayList<AppInfo> mDbAppInfos;
    public HorizontalListView headview_horizontalListView;
    public View headview_updata_layout;
    public TextView headview_updatanum_tv;
    public HorizontalListViewAdapter horizontalListViewAdapter = null;
    /**
     * Display width in pixels, measured in onCreateView; upgrade-mode rows use it as the fixed
     * width of their left part.
     */
    private int width;
    /**
     * Current page and total page count from the last response; load-more is turned off once the
     * two are equal. Example: with a pagecount of 3 the index is 1 after a refresh, then 2 and 3
     * after two successful goNextPage calls, at which point pull-load is disabled.
     */
    int mPageIndex = 1;
    int mPageCount = 1;


    /**
     * Shorthand that leaves upgrade mode, the header and necessary mode off.
     */
    public static HotFragment newInstance(String urlString, boolean canRefresh, boolean bDownloadMode) {
        return newInstance(urlString, canRefresh, bDownloadMode, false, false, false);
    }

    /**
     * Stores every flag in the arguments Bundle so the system can rebuild the fragment with the
     * same settings; onCreate reads them back.
     */
    public static HotFragment newInstance(String urlString, boolean canRefresh, boolean bDownloadMode, boolean bUpgradMode, boolean hasHead, boolean isnecessarry) {
        HotFragment fragment = new HotFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_URL, urlString);
        args.putBoolean(EXTRA_CANREFRESH, canRefresh);
        args.putBoolean(EXTRA_ISDOWNLOADMODE, bDownloadMode);
        args.putBoolean(EXTRA_UPGRADEMODE, bUpgradMode);
        args.putBoolean(EXTRA_HASHEAD, hasHead);
        args.putBoolean(EXTRA_ISNECESSARY, isnecessarry);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant that stores the source AppInfo and key instead of a URL, so mUrlString stays null.
     * With key 1 the list is loaded by a form POST that needs no URL.
     */
    public static HotFragment newInstance(AppInfo appInfo, boolean canRefresh, boolean bDownloadMode, boolean bUpgradMode, boolean hasHead, boolean isnecessarry, int key) {
        HotFragment fragment = new HotFragment();
        final Bundle args = new Bundle();
        args.putParcelable("appInfo", appInfo);
        args.putBoolean(EXTRA_CANREFRESH, canRefresh);
        args.putBoolean(EXTRA_ISDOWNLOADMODE, bDownloadMode);
        args.putBoolean(EXTRA_UPGRADEMODE, bUpgradMode);
        args.putBoolean(EXTRA_HASHEAD, hasHead);
        args.putBoolean(EXTRA_ISNECESSARY, isnecessarry);
        args.putInt("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    boolean mbEditMode = false;

    /**
     * Entering edit mode starts with an empty selection, while leaving it keeps the old map. The
     * adapter is notified so rows show or hide their check boxes; mAdapter must already exist,
     * which findView ensures once onCreateView has run.
     */
    public void setEditMode(boolean bEditMode) {
        mbEditMode = bEditMode;
        if (mbEditMode) {
            mCheckedHashSet = new HashMap<Long, AppInfo>();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Number of ticked apps, as tracked in mCheckedHashSet.
     */
    public int getSelectedCount() {
        Debugs.e("star", "xxxxx:" + mCheckedHashSet.size());
        return mCheckedHashSet.size();
    }

    /**
     * Deletes each ticked app through deleteItem; deleteItem never touches mCheckedHashSet, so
     * walking its values while deleting does not change the map being iterated.
     */
    public void confirmDelete() {
        Iterator iter = mCheckedHashSet.values().iterator();
        while (iter.hasNext()) {
            AppInfo appinfo = (AppInfo) iter.next();
            deleteItem(appinfo);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to defaults: refresh on, every mode flag off and key 0.
        mUrlString = getArguments().getString(EXTRA_URL);
        mbCanRefresh = getArguments().getBoolean(EXTRA_CANREFRESH, true);
        mCheckedHashSet = new HashMap<Long, AppInfo>();
        mbDownloadMode = getArguments().getBoolean(EXTRA_ISDOWNLOADMODE, false);
        mbUpgradeMode = getArguments().getBoolean(EXTRA_UPGRADEMODE, false);
        mbWhiteBg = getArguments().getBoolean(EXTRA_WHITEBG, false);
        isnecessarry = getArguments().getBoolean(EXTRA_ISNECESSARY, false);
        appInfo = getArguments().getParcelable("appInfo");
        key = getArguments().getInt("key");
        // The receiver is registered against the activity here and removed in onDestroy;
        // getActivity() is available at this point because onCreate runs after the fragment is
        // attached.
        registerProgressReceiver();
        // Must run before any request callback, since UpgradeAsync and the dismiss button both use
        // myACache and dbFun.
        initdata();
    }

    private MyACache myACache;

    /**
     * Opens the cache named "marketacache" and the shared database helper. A stored ISNOTIF value
     * overrides the static default, while a missing one leaves isnotifupdata as it was.
     */
    private void initdata() {
        myACache = MyACache.get(mContext, "marketacache");
        dbFun = DbFun.instance(mContext);
        Boolean notif = (Boolean) myACache.getAsObject(ISNOTIF);
        if (notif != null) {
            isnotifupdata = notif;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The width is read before inflation so getView can size upgrade rows.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        View view = inflater.inflate(R.layout.hotfragment, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
    }

    /**
     * Takes the application's installed-package map as a first snapshot, creates the adapter and
     * wires the empty view. The empty view's retry action reruns refreshData, so a failed first
     * load can be repeated from the empty screen.
     */
    void findView(View view) {
        mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
        mAdapter = new HotAdapter(mContext);
        mListView = (XListView) view.findViewById(R.id.hot_list);
        mEmptyViewManager = new EmptyViewManager(view, mListView);
        if (mbDownloadMode) {
            mEmptyViewManager.setNoDataDefault("无下载记录");
        } else {
            mEmptyViewManager.setNoDataDefault("暂无相关数据");
        }
        mEmptyViewManager.setEmptyInterface(new EmptyInterface() {
            @Override
            public void doRetry() {
                refreshData();
            }
        });
    }

    /**
     * Runs after the activity exists, so the list and the empty view are ready. Download mode
     * lists local database records once and disables paging; every other mode goes through
     * refreshData.
     */
    void bindView() {
        mListView.setPullRefreshEnable(mbCanRefresh);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);

        if (mbDownloadMode) {
            mListView.setAdapter(mAdapter);
            mListView.setPullLoadEnable(false);
            DownLoadedAsync task = new DownLoadedAsync();
            // From API 11 the task goes through SDK11.executeOnThreadPool; older versions use
            // plain execute().
            if (Build.VERSION.SDK_INT >= 11) {
                SDK11.executeOnThreadPool(task);
            } else {
                task.execute();
            }
        } else {
            refreshData();
        }
    }

    /**
     * Cancels any running download for the item's APK URL, deletes its file and drops it from the
     * adapter. The empty view switches to NODATA when nothing is left and back to NORMAL
     * otherwise.
     */
    void deleteItem(AppInfo info) {
        mAdapter.getElements();
        DownloadService.cancelDownload(info.apkurlString);
        FileDownloadThread.deleteApk(mContext, info);
        mAdapter.removeObject(info);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getElements().size() == 0) {
            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
        } else {
            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
        }
    }

    /**
     * Removes every row whose package matches the installed app, not only the first. After a
     * removal the index steps back so the element that slid into slot i is checked too; for
     * example, removing index 2 of 5 rows checks the new index 2 next.
     */
    void installdeleteItem(AppInfo info) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AppInfo appinfo = mAdapter.getItem(i);
            if (info.packageString.equals(appinfo.packageString)) {
                DownloadService.cancelDownload(appinfo.apkurlString);
                mAdapter.removeObject(appinfo);
                i--;
            }
        }
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getElements().size() == 0) {
            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
        } else {
            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
        }
    }

    public void setUpgradeInterface(UpgradeInterface upgradeInterface) {
        mUpgradeInterface = upgradeInterface;
    }

    /**
     * Turns each JSON item into an AppInfo. When the database holds a record with the same
     * serverId, its download status, loaded size, size and package name are copied so rows show
     * local progress, and only the first matching record is used. Example: an item with serverId
     * 42 and a stored record 42 in status 101 is shown with the "安装" button. With key 1 each item
     * is also tagged key 1, which getView passes on when opening the detail screen.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
        int count = datas.size();
        ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
        if (key == 1) {
            for (int i = 0; i < count; i++) {
                JsonObject itemJsonObject = datas.get(i).getAsJsonObject();

                AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);

                // The whole record list is read again for every JSON item, so each match sees the
                // database as it is at that moment.
                mDbAppInfos = DbFun.instance(mContext).getAllAppInfos();

                info.key = 1;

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


        } else {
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
        }
        return arrayList;

    }

    /**
     * The page-1 URL is mUrlString followed by UrlGet.URL_DATA_PAGE formatted with 1. Upgrade mode
     * starts UpgradeAsync, and necessary mode fetches category groups. Otherwise the first page is
     * fetched, by form POST when key is 1 or by GET in other cases. Each network path shows the
     * loading state only when the adapter is empty, so a pull refresh keeps the current rows
     * visible.
     */
    public void refreshData() {
        String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
        String urlString = mUrlString + pageString;
        if (mbUpgradeMode) {
            mListView.setAdapter(mAdapter);
            UpgradeAsync task = new UpgradeAsync();
            if (Build.VERSION.SDK_INT >= 11) {
                SDK11.executeOnThreadPool(task);
            } else {
                task.execute();
            }
        } else if (isnecessarry) {
            mListView.setAdapter(mAdapter);
            mListView.setPullLoadEnable(false);
            if (mAdapter.getCount() == 0) {
                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
            }
            Ion.with(mContext, mUrlString).noCache().setTimeout(15000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                private JsonObject listJsonObject;

                @Override
                public void onCompleted(Exception exception, JsonObject json) {
                    // The empty view is reset before parsing; it is set to NODATA or RETRY again
                    // below only if the adapter ends up empty.
                    mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
                    if (exception == null) {
                        JsonArray asJsonArray = json.getAsJsonArray("data");
                        nece_gameInfos.clear();
                        nece_gamestrings.clear();
                        nece_arrayList.clear();
                        nece_strings.clear();
                        for (int i = 0; i < asJsonArray.size(); i++) {
                            ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
                            JsonObject asJsonObject = asJsonArray.get(i).getAsJsonObject();
                            JsonArray list = asJsonObject.getAsJsonArray("list");
                            // A category is used only if it has at least four apps, and exactly
                            // its first four are taken, so the adapter list holds four apps per
                            // title and getView can map position p to title p / 4. Categories with
                            // fewer apps add neither apps nor a title, which keeps the two lists
                            // aligned.
                            if (list.size() >= 4) {
                                for (int j = 0; j < 4; j++) {
                                    listJsonObject = list.get(j).getAsJsonObject();
                                    AppInfo appInfoByJsonObject = AppInfo
                                            .getAppInfoByJsonObject(listJsonObject);
                                    infos.add(appInfoByJsonObject);
                                    nece_gameInfos.add(appInfoByJsonObject);
                                }
                                nece_arrayList.add(infos);
                                JsonObject asJsonObject2 = asJsonObject.getAsJsonObject("cattitle");
                                String catname = asJsonObject2.get("catname").getAsString();
                                nece_strings.add(catname);
                                nece_gamestrings.add(catname);
                            }
                        }
                        // Titles are set before elements because the adapter reads the titles
                        // while binding rows.
                        mAdapter.setStrings(nece_gamestrings);
                        mAdapter.setElements(nece_gameInfos);
                        if (mAdapter.getCount() == 0) {
                            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
                        }
                    } else {
                        if (mAdapter.getCount() == 0) {
                            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                        }
                    }
                }
            });
        } else {
            if (mAdapter.getCount() == 0) {
                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
            }
            // Key 1 posts the source app's serverId and fltype with page 1 and a page size of 10
            // to the detail list endpoint.
            if (key == 1) {
                Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setBodyParameter("act", "mobilepost")
                        .setBodyParameter("softid", appInfo.serverId + "")
                        .setBodyParameter("Serverid", appInfo.fltype + "")
                        .setBodyParameter("page", "1")
                        .setBodyParameter("pagesize", "10")
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception exception,
                                                    JsonObject json) {
                                mEmptyViewManager
                                        .setType(EmptyStyle.EmptyStyle_NORMAL);
                                if (exception == null) {
                                    JsonElement jsonElement = json.get("data");
                                    // A missing or JSON-null "data" field leaves the current
                                    // elements and page counters untouched.
                                    if ((jsonElement != null) && (!jsonElement.isJsonNull())) {
                                        JsonArray datas = json.get("data").getAsJsonArray();
                                        ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                                        mAdapter.setElements(arrayList);
                                        mPageIndex = 1;
                                        mPageCount = json.get("pagecount").getAsInt();
                                        mListView.setAdapter(mAdapter);
                                    }
                                    if (mAdapter.getCount() == 0) {
                                        mEmptyViewManager
                                                .setType(EmptyStyle.EmptyStyle_NODATA);
                                    }
                                } else {
                                    if (mAdapter.getCount() == 0) {
                                        mEmptyViewManager
                                                .setType(EmptyStyle.EmptyStyle_RETRY);
                                    }
                                }
                                // Disables load-more when the first page is also the last.
                                onLoad(mPageIndex == mPageCount ? true : false);
                            }
                        });
            } else {
                // The GET uses a 15-second timeout and bypasses Ion's cache, so a pull refresh
                // always reaches the server.
                Ion.with(mContext).load(urlString).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject json) {
                        mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
                        if (exception == null) {
                            JsonElement jsonElement = json.get("data");
                            if ((jsonElement!= null) && (!jsonElement.isJsonNull())) {

                                JsonArray datas = json.get("data").getAsJsonArray();
                                // Parsed items are merged with the database's download state
                                // before they replace the adapter's elements.
                                ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                                mAdapter.setElements(arrayList);
                                mPageIndex = 1;
                                mPageCount = json.get("pagecount").getAsInt();
                                // When the response includes a "specialdata" object, a header with
                                // its banner image and description is placed above the list. Any
                                // existing header is removed first, so repeated refreshes keep a
                                // single one.
                                JsonElement spelement = json.get("specialdata");
                                if ((spelement != null)) {
                                    if (mSpecialdata != null) {
                                        mListView.removeHeaderView(mSpecialdata);
                                    }
                                    mSpecialdata = LayoutInflater.from(mContext).inflate(R.layout.special_headview, null);
                                    mListView.addHeaderView(mSpecialdata);
                                    JsonObject specialdata = json.get("specialdata").getAsJsonObject();
                                    String description = specialdata.get("description").getAsString();
                                    String banner = specialdata.get("banner").getAsString();

                                    mSpecialtv = (TextView) mSpecialdata.findViewById(R.id.specialdata_tv);
                                    mSpecialimg = (ImageView) mSpecialdata.findViewById(R.id.specialdata_img);

                                    DisplayImageOptions displayImageOptions = UrlGet.getDisplayImageOptions(mContext, false, R.drawable.ic_default);
                                    UrlGet.loadImage(mContext, mSpecialimg, banner, displayImageOptions);
                                    mSpecialtv.setText(description);
                                }

                                // Pull-load is set in both directions here, because a refresh may
                                // follow pages that had turned it off.
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                } else {
                                    mListView.setPullLoadEnable(true);
                                }
                                mListView.setAdapter(mAdapter);
                            }
                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
                            }
                        } else {
                            if (mAdapter.getCount() == 0) {
                                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                            }
                        }
                        // Stops the pull indicators and records the refresh time.
                        onLoad(mPageIndex == mPageCount ? true : false);
                    }
                });
            }
        }
    }

    private ArrayList<SpecialInfo> specialInfos_multiple;
    View mSpecialdata;
    ImageView mSpecialimg;
    TextView mSpecialtv;

    /**
     * Requests page mPageIndex + 1 from the same endpoint that refreshData uses, and appends the
     * new items instead of replacing them. mPageIndex advances only when the response carries a
     * "data" array, so after a failure the next pull asks for the same page again.
     */
    public void goNextPage() {
        final int nextpage = mPageIndex + 1;
        String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);
        String urlString = mUrlString + pageString;
        if (key == 1) {
            Ion.with(mContext, UrlGet.URL_DATA_DETAIL_9669).setTimeout(15000).noCache().setBodyParameter("act", "mobilepost")
                    .setBodyParameter("softid", appInfo.serverId + "")
                    .setBodyParameter("Serverid", appInfo.fltype + "")
                    .setBodyParameter("page", nextpage + "")
                    .setBodyParameter("pagesize", "10")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception exception,
                                                JsonObject json) {
                            if (exception == null && json.get("data") != null && json.get("data").isJsonArray()) {
                                JsonArray datas = json.getAsJsonArray("data");
                                ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                                mAdapter.addElements(arrayList);
                                mPageIndex = nextpage;
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                }
                            }
                            // Passes false so load-more stays as set above; only the page check
                            // can disable it.
                            onLoad(false);
                        }
                    });
        } else {
            Ion.with(mContext).load(urlString).setTimeout(15000).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception exception, JsonObject json) {
                    if (exception == null && json.get("data") != null && json.get("data").isJsonArray()) {
                        JsonArray datas = json.getAsJsonArray("data");
                        ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);
                        mAdapter.addElements(arrayList);
                        mPageIndex = nextpage;
                        if (mPageIndex == mPageCount) {
                            mListView.setPullLoadEnable(false);
                        }
                    }
                    onLoad(false);
                }
            });
        }

    }

    /**
     * Ends both the refresh and load-more animations and shows the current time as the last
     * refresh. When bLast is true it also disables pull-load.
     */
    private void onLoad(boolean bLast) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(UrlGet.formatTime(System.currentTimeMillis()));
        if (bLast) {
            mListView.setPullLoadEnable(false);
        }
    }

    /**
     * Shows the app's title in the header and hides the tag label; the header views must be
     * assigned before this is called.
     */
    void changeHeaderStatus(AppInfo info) {
        mHeadTitleTextView.setText(info.titleString);
        mHeadTagTextView.setVisibility(View.GONE);
    }

    /**
     * A pull-down refresh reloads page 1 through refreshData.
     */
    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * A pull-up load fetches the next page.
     */
    @Override
    public void onLoadMore() {
        goNextPage();
    }

    @Override
    public void onStartPullDown() {
        mListView.calculateTime();
    }

    public void manualRefresh() {
        mListView.manualRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The installed map is reloaded in the background only in normal list mode and only while
        // it is empty; download and upgrade modes skip it.
        if (mbDownloadMode || mbUpgradeMode || mInstalledHashMap.size() != 0) {
            ;
        } else {
            InstallAsync task = new InstallAsync();
            if (Build.VERSION.SDK_INT >= 11) {
                SDK11.executeOnThreadPool(task);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the timer if one was created, then unregisters the receiver; clearing the field
        // keeps a second call from unregistering it twice.
        if (timer != null) {
            timer.cancel();
        }
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Fetches the application's installed-package map off the main thread, then stores it and
     * rebinds the rows so installed apps show "启动".
     */
    class InstallAsync extends AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
            return MyApplication.getInstance().getInstalledHashMap();
        }

        @Override
        protected void onPostExecute(HashMap<String, NavAppInfo> result) {
            super.onPostExecute(result);
            mInstalledHashMap = result;
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Collects installed packages in the background and posts them to the upgrade service, which
     * returns the apps that have newer versions. In every mode the result replaces the database's
     * update table and a count broadcast is sent; only in upgrade mode is the list itself shown.
     */
    class UpgradeAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mbUpgradeMode) {
                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds "package:versionCode;" for each installed app, for example "a.b:3;c.d:7;" for
            // two apps. An empty string, meaning no installed apps, makes onPostExecute skip the
            // request.
            String resultString = "";
            ArrayList<NavAppInfo> cnavAppInfos = MyApplication.getInstance().getInstalledAppInfos();// 检索数据
            for (int i = 0; i < cnavAppInfos.size(); i++) {
                NavAppInfo info = cnavAppInfos.get(i);
                resultString += info.packageString + ":" + info.versionCode + ";";
            }
            return resultString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!TextUtils.isEmpty(result)) {
                // The request carries "apimd", an MD5 value derived from the current time, along
                // with the installed-package string, and has a 20-second timeout.
                Ion.with(mContext, "https://s.appupdate.example/index.php?").noCache().setTimeout(20000).setBodyParameter("apimd", Md5Factory.getCurrentTimeMD5())
                        .setBodyParameter("a", "upgrade")
                        .setBodyParameter("m", "openbox")
                        .setBodyParameter("c", "index")
                        .setBodyParameter("upinfo", result)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject json) {
                        if (mbUpgradeMode) {
                            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
                        }
                        if (exception == null) {
                            JsonArray datas = json.getAsJsonArray("data");
                            ArrayList<AppInfo> arrayList = getAppInfosByJsonArray(datas);

                            // "dis" holds comma-separated package names dismissed with the row
                            // button, for example "a.b,c.d,"; apps listed there are removed from
                            // the upgrade list before it is stored or shown.
                            String disString = myACache.getAsString("dis");
                            if (disString != null && disString.split(",").length > 0) {
                                String[] split = disString.split(",");
                                for (int i = 0; i < split.length; i++) {
                                    for (int j = 0; j < arrayList.size(); j++) {
                                        if (split[i].equals(arrayList.get(j).packageString)) {
                                            arrayList.remove(j);
                                        }
                                    }
                                }
                            }

                            // The update table is cleared and refilled so it matches this response
                            // exactly.
                            dbFun.deleteAllUpdataAppinfo();
                            for (int i = 0; i < arrayList.size(); i++) {
                                dbFun.addUpdataAppData(arrayList.get(i));
                            }

                            // Tells other components that the number of available updates may have
                            // changed.
                            PackageBroadcastReceiver.sendUpdateSumBroadCast(mContext);

                            if (mbUpgradeMode) {
                                mAdapter.setElements(arrayList);
                                // The listener receives the filtered list, the same one the
                                // adapter shows.
                                if (mUpgradeInterface != null) {
                                    mUpgradeInterface.onReceiverData(arrayList);
                                }
                                // Upgrade results arrive as a single page, so load-more is turned
                                // off.
                                mPageIndex = 1;
                                mPageCount = 1;
                                if (mPageIndex == mPageCount) {
                                    mListView.setPullLoadEnable(false);
                                }
                                mListView.setAdapter(mAdapter);
                                if (mAdapter.getCount() == 0) {
                                    mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
                                }
                            }
                        } else {
                            if (mbUpgradeMode) {
                                if (mAdapter.getCount() == 0) {
                                    mEmptyViewManager.setType(EmptyStyle.EmptyStyle_RETRY);
                                }
                            }
                        }
                        onLoad(false);
                    }
                });
            }
        }
    }

    /**
     * Keeps the list in step with download, install and upgrade broadcasts. It is registered in
     * onCreate and unregistered in onDestroy, so it acts only between those two calls.
     */
    public class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String actionString = intent.getAction();
                if (null == actionString || TextUtils.isEmpty(actionString)) {
                    return;
                } else if (actionString.equals("ACTION_PROGRESS")) {
                    AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
                    // Progress is applied only once both sizes are positive.
                    if (info.loadedSize > 0 && info.size > 0) {

                        // Rows are found by the APK URL that getView stores as the tag of each
                        // row's left layout. Off-screen rows have no view and are skipped, and the
                        // status views below must sit inside that tagged layout to be found.
                        View convertView = mListView.findViewWithTag(info.apkurlString);
                        if (convertView != null) {
                            ProgressBar progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
                            TextView statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
                            TextView hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
                            TextView download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);

                            // The cached AppInfo is updated first, so the row shows the same
                            // values when it is next rebound.
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                AppInfo cacheAppInfo = mAdapter.getItem(i);
                                if (cacheAppInfo.serverId == info.serverId) {
                                    cacheAppInfo.loadedSize = info.loadedSize;
                                    cacheAppInfo.size = info.size;
                                    cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
                                    break;
                                }
                            }

                            // For status 100 the visible row is updated directly instead of
                            // notifying the adapter. Example: a loadedSize of 512 and a size of
                            // 2048 give 0.25, so the bar is set to 25.
                            if (info.nDownloadStatus == 100) {
                                if (info.size != 0) {
                                    float progres = (1.0f * info.loadedSize / info.size);
                                    progressView.setProgress((int) (100 * progres));
                                    hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
                                    statusTextView.setText("暂停");
                                    statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);

                                    // Speeds above 1024 are divided by 1024 and shown with "M/S";
                                    // a value of exactly 1024 still shows as "1024K/S".
                                    if (info.downloadSpeed > 1024) {
                                        download_speed_tv.setText(info.downloadSpeed / 1024 + "M/S");
                                    } else {
                                        download_speed_tv.setText(info.downloadSpeed + "K/S");
                                    }

                                } else {
                                    hotfragment_item_progresstxt.setText("0M");
                                    statusTextView.setText("暂停");
                                    statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
                                    progressView.setProgress(0);
                                }
                            }
                        }
                    }
                } else if (actionString.equals("ACTION_DELETAPK_AFTERINSTALL")) {
                    // Removes every row for the package of the app whose APK was deleted after
                    // install.
                    AppInfo appInfo = intent.getParcelableExtra("EXTRA_NAME");
                    if (appInfo != null) {
                        installdeleteItem(appInfo);
                    }
                } else if (actionString.equals("ACTION_REFRESH")) {

                    // Sizes and, when present, the package name are copied only if the broadcast's
                    // size is non-zero, so a zero-size update does not wipe known progress; the
                    // status is always copied. The adapter is notified only when a matching row
                    // exists.
                    boolean hasStatus = false;
                    AppInfo info = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        AppInfo cacheAppInfo = mAdapter.getItem(i);
                        if (cacheAppInfo.serverId == info.serverId) {
                            if (info.size != 0) {
                                cacheAppInfo.loadedSize = info.loadedSize;
                                cacheAppInfo.size = info.size;
                                if (!TextUtils.isEmpty(info.packageString)) {
                                    cacheAppInfo.packageString = info.packageString;
                                }

                            }
                            hasStatus = true;
                            cacheAppInfo.nDownloadStatus = info.nDownloadStatus;
                            break;
                        }

                    }

                    if (hasStatus)
                        mAdapter.notifyDataSetChanged();
                    return;

                } else if (actionString.equals("ACTION_NAVAPP_ADD")) {
                    // In upgrade mode a newly added package removes the first row with the same
                    // package name. Otherwise the package is added to the installed map, so its
                    // row switches to "启动".
                    if (mbUpgradeMode) {
                        NavAppInfo navinfo = intent.getParcelableExtra("EXTRA_NAME");
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            AppInfo info = mAdapter.getItem(i);
                            if (info.packageString.equals(navinfo.packageString)) {
                                mAdapter.removeElement(i);
                                return;
                            }
                        }
                    } else {
                        NavAppInfo info = intent.getParcelableExtra("EXTRA_NAME");

                        mInstalledHashMap = MyApplication.getInstance().getInstalledHashMap();
                        mInstalledHashMap.put(info.packageString, info);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (actionString.equals("ACTION_NAVAPP_REMOVE")) {
                    // The name is removed both from this fragment's map and from the application's
                    // map.
                    String name = intent.getStringExtra("EXTRA_NAME");
                    mInstalledHashMap.remove(name);
                    MyApplication.getInstance().getInstalledHashMap().remove(name);
                    mAdapter.notifyDataSetChanged();
                } else if (actionString.equals("ACTION_UPGRADENUMBER")) {
                    // Reloads the update list from the database and feeds it to the header views.
                    ArrayList<AppInfo> updataAppInfos = dbFun.getUpdataAppInfos();
                    showUpdataApp(updataAppInfos);
                }
            }
        }
    }

    /**
     * Receives the filtered upgrade list after each successful upgrade request made in upgrade
     * mode.
     */
    public interface UpgradeInterface {
        public void onReceiverData(ArrayList<AppInfo> datas);
    }

    /**
     * List adapter over AppInfo rows; each row's layout depends on the fragment's mode flags and
     * on the item's download status.
     */
    class HotAdapter extends TypedListAdapter<AppInfo> {

        private DisplayImageOptions displayImageOptions;
        List<String> necetypeStrings;
        ArrayList<SpecialInfo> specialInfos;

        /**
         * Category titles used in necessary mode, one per group of four rows.
         */
        public void setStrings(List<String> necetypeStrings) {
            this.necetypeStrings = necetypeStrings;
            notifyDataSetChanged();
        }


        /**
         * Stores the special-topic list and rebinds.
         */
        public void setSpecilaData(ArrayList<SpecialInfo> specialInfos) {
            this.specialInfos = specialInfos;
            notifyDataSetChanged();
        }

        public HotAdapter(Context context) {
            super(context);
            // Image options are built once and reused for every row icon.
            displayImageOptions = UrlGet.getDisplayImageOptions(mContext, true, R.drawable.ic_default);

        }

        /**
         * Holds the row's child views in the row's tag, so recycled rows skip the findViewById
         * calls.
         */
        class ViewHolder {
            TextView home_description_tv;//home 下 描述
            TextView download_speed_tv;//下载速度
            ImageView thumbImageView;
            TextView titleTextView;
            TextView sizeTextView;
            View app_hot_layout;
            TextView statusTextView;
            TextView hotTextView;
            TextView app_version;
            ProgressBar progressView;
            CheckBox selectBox;
            LinearLayout leftContainLayout;
            RelativeLayout rightContainLayout, deleteRelativeLayout;
            ImageView hotfg_item_fir;
            ImageView hotfg_item_gov;
            ImageView hotfg_item_hot;
            View hotfragment_downinglayout;
            TextView hotfragment_item_progresstxt;
            HorizontalScrollView hotfragment_hScrollView;
            TextView nece_lv_titleitem_typetitle;
            View nece_lv_title_layout, nece_linetop, nece_lineleft, nece_lineright;
            Button dismiss;
            RatingBar hotfragment_rating;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Column inside a group of four; in necessary mode only column 0 shows the category
            // title bar. Example: position 5 is column 1 of group 1, so its title text is
            // necetypeStrings.get(1) and its title bar is hidden.
            final int column = position % 4;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = cInflater.inflate(R.layout.hotfragment_item, parent, false);
                viewHolder.home_description_tv = (TextView) convertView.findViewById(R.id.home_description_tv);
                viewHolder.download_speed_tv = (TextView) convertView.findViewById(R.id.download_speed_tv);
                viewHolder.nece_lv_title_layout = convertView.findViewById(R.id.nece_lv_title_layout);
                viewHolder.nece_linetop = convertView.findViewById(R.id.nece_linetop);
                viewHolder.nece_lineleft = convertView.findViewById(R.id.nece_lineleft);
                viewHolder.nece_lineright = convertView.findViewById(R.id.nece_lineright);
                viewHolder.nece_lv_titleitem_typetitle = (TextView) convertView.findViewById(R.id.nece_lv_titleitem_typetitle);
                viewHolder.hotfragment_hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hotfragment_hScrollView);
                viewHolder.dismiss = (Button) convertView.findViewById(R.id.update_dismiss_btn);
                viewHolder.hotfragment_item_progresstxt = (TextView) convertView.findViewById(R.id.hotfragment_item_progresstxt);
                viewHolder.hotfragment_downinglayout = convertView.findViewById(R.id.hotfragment_downinglayout);
                viewHolder.hotTextView = (TextView) convertView.findViewById(R.id.app_hot);
                viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.app_selected);
                viewHolder.leftContainLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
                viewHolder.hotfg_item_fir = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
                viewHolder.hotfg_item_gov = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
                viewHolder.hotfg_item_hot = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
                viewHolder.app_version = (TextView) convertView.findViewById(R.id.app_version);
                // The width is chosen only when a row is inflated, so recycled rows keep whatever
                // width they were created with.
                if (mbUpgradeMode) {
                    viewHolder.leftContainLayout.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
                } else {
                    viewHolder.leftContainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.sizeTextView = (TextView) convertView.findViewById(R.id.app_size);
                viewHolder.rightContainLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_button);
                viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.download_state_text);
                viewHolder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.donwload_delete);
                viewHolder.app_hot_layout = convertView.findViewById(R.id.app_hot_layout);
                viewHolder.hotfragment_rating = (RatingBar) convertView.findViewById(R.id.hotfragment_rating);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final AppInfo info = getItem(position);
            if (isnecessarry) {
                viewHolder.nece_lineleft.setVisibility(View.VISIBLE);
                viewHolder.nece_lineright.setVisibility(View.VISIBLE);
                viewHolder.nece_linetop.setVisibility(View.GONE);
                viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.VISIBLE);
                viewHolder.nece_lv_titleitem_typetitle.setText(necetypeStrings.get(position / 4));
                if (column == 0) {
                    viewHolder.nece_lv_title_layout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.nece_lv_title_layout.setVisibility(View.GONE);
                }
            } else {
                viewHolder.nece_lv_titleitem_typetitle.setVisibility(View.GONE);
                viewHolder.nece_lv_title_layout.setVisibility(View.GONE);
                viewHolder.nece_lineleft.setVisibility(View.GONE);
                viewHolder.nece_lineright.setVisibility(View.GONE);
                viewHolder.nece_linetop.setVisibility(View.VISIBLE);
            }
            if (mbUpgradeMode) {
                viewHolder.dismiss.setVisibility(View.VISIBLE);
                // The dismiss button appends the package name and a comma to "dis", which
                // UpgradeAsync filters by. It then deletes the update record, removes the row and
                // broadcasts the new count, reading the item at the position captured when the row
                // was bound.
                viewHolder.dismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (myACache != null) {
                            if (myACache.getAsString("dis") == null) {
                                myACache.put("dis", getElements().get(position).packageString + ",");
                            } else {
                                myACache.put("dis", myACache.getAsString("dis") + getElements().get(position).packageString + ",");
                            }
                            AppInfo appInfo = getElements().get(position);
                            dbFun.deleteUpdataAppinfo(appInfo);
                            removeElement(position);
                            PackageBroadcastReceiver.sendUpdateSumBroadCast(mContext);
                        }
                    }
                });
                // Recycled rows keep their horizontal scroll offset, so it is reset to the start
                // before reuse.
                if (viewHolder.hotfragment_hScrollView.getScrollX() != 0) {
                    viewHolder.hotfragment_hScrollView.scrollTo(0, 0);
                }
                viewHolder.hotfragment_rating.setVisibility(View.GONE);
                viewHolder.app_version.setVisibility(View.VISIBLE);
                viewHolder.app_version.setText(" V" + info.versionString);
                viewHolder.hotTextView.setText("新版大小：");
                viewHolder.sizeTextView.setGravity(Gravity.LEFT);
                viewHolder.sizeTextView.setTextColor(Color.parseColor("#099e1b"));
                viewHolder.hotTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            } else {
                viewHolder.hotfragment_rating.setRating(info.nRate);
                int hotCount = info.hotCount;

                // Counts above 9999 are shown in units of 10,000 with two decimal digits,
                // truncated rather than rounded. Example: 123456 gives wan 12 and remainder 3456,
                // so "12.34万人安装"; 10050 gives a remainder of 50, padded to "0050", so "1.00万人安装".
                if (hotCount > 9999) {
                    int wan = hotCount / 10000;
                    int remainder = info.hotCount % 10000;
                    String valueOf = String.format("%04d", remainder);
                    String substring = valueOf.substring(0, valueOf.length() / 2);
                    viewHolder.hotTextView.setText(wan + "." + substring + "万人安装");
                } else {
                    viewHolder.hotTextView.setText(hotCount + "人安装");
                }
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
            // The delete button appears only in download mode and asks for confirmation before
            // deleteItem runs.
            viewHolder.deleteRelativeLayout.setVisibility(mbDownloadMode ? View.VISIBLE : View.GONE);
            viewHolder.deleteRelativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CtrlDialog.Builder customBuilder = new CtrlDialog.Builder(mContext);
                    customBuilder
                            .setTitle("提示")
                            .setMessage("确定删除安装包？")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            deleteItem(info);
                                        }

                                    });
                    customBuilder.create().show();
                }
            });

            viewHolder.titleTextView.setText(info.titleString);
            viewHolder.sizeTextView.setText(info.sizeString);
            viewHolder.home_description_tv.setText(info.typeString);
            UrlGet.loadImage(mContext, viewHolder.thumbImageView, info.thumbUrlString,
                    displayImageOptions);
            // In edit mode a click toggles the app's serverId in mCheckedHashSet and rebinds so
            // the check box follows. Otherwise a click opens the detail screen, passing key only
            // for items tagged key 1.
            if (mbEditMode) {
                viewHolder.selectBox.setVisibility(View.VISIBLE);
                viewHolder.selectBox.setChecked(mCheckedHashSet
                        .containsKey(info.serverId));
                viewHolder.leftContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCheckedHashSet.containsKey(info.serverId)) {
                            mCheckedHashSet.remove(info.serverId);
                        } else {
                            mCheckedHashSet.put(info.serverId, info);
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                viewHolder.selectBox.setVisibility(View.GONE);
                viewHolder.leftContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (info.key == 1) {
                            DetailActivity.launch(getActivity(), info, info.key);
                        } else {
                            DetailActivity.launch(getActivity(), info);
                        }
                    }
                });
            }

            // ProgressBroadcastReceiver finds the row for a download through this tag.
            viewHolder.leftContainLayout.setTag(info.apkurlString);
            // Branch order matters: an installed package shows "启动" whatever its download status,
            // except in upgrade mode.
            if (mInstalledHashMap.containsKey(info.packageString) && !mbUpgradeMode) {
                viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                viewHolder.statusTextView.setText("启动");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
                viewHolder.rightContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UrlGet.openApp(mContext, info.packageString);
                    }
                });
            } else if (info.nDownloadStatus == 101) {
                viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                viewHolder.statusTextView.setText("安装");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
                viewHolder.rightContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The installer is given the download path plus ".apk". If the file is
                        // gone, the item is put back to status 0, shown as "下载", and the new
                        // status is saved to the database.
                        String filePath = FileDownloadThread.getDownloadedApkPrePath(info)
                                + ".apk";

                        File file = new File(filePath);
                        if (file.exists()) {
                            DownloadService.installDownload(mContext,filePath);
                        } else {
                            Toast.makeText(mContext, "安装包已丢失，请重新下载", Toast.LENGTH_SHORT).show();
                            info.nDownloadStatus = 0;
                            notifyDataSetChanged();
                            DbFun.instance(mContext).updateDownloadData(info);
                        }

                    }
                });

            } else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98) {
                viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
                viewHolder.download_speed_tv.setText("");
                viewHolder.app_hot_layout.setVisibility(View.GONE);
                viewHolder.statusTextView.setText("暂停");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
                float nProgress;
                // A zero size gives zero progress instead of dividing by zero.
                if (info.size == 0) {
                    nProgress = 0.0f;
                } else {
                    nProgress = (1.0f * info.loadedSize / info.size);
                }
                viewHolder.progressView.setProgress((int) (100 * nProgress));
                viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
                // Pausing also removes the download's notification.
                viewHolder.rightContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.pauseDownload(info.apkurlString);
                        DownloadService.cancelNotification(mContext, info);
                    }
                });
                // Until the size is known, the button reads "等待下载" instead of "暂停" and the
                // position is recorded in isShowExtra.
                if (info.size == 0) {
                    viewHolder.statusTextView.setText("等待下载");
                    isShowExtra.put(position, true);
                }
            } else if (info.nDownloadStatus == 103 || info.nDownloadStatus == 99) {
                // Statuses 103 and 99 show the saved progress with "继续"; a click sends a new
                // download command for the same item.
                viewHolder.hotfragment_downinglayout.setVisibility(View.VISIBLE);
                viewHolder.app_hot_layout.setVisibility(View.GONE);
                float nProgress;
                if (info.size == 0) {
                    nProgress = 0.0f;
                } else {
                    nProgress = (1.0f * info.loadedSize / info.size);
                }
                viewHolder.progressView.setProgress((int) (100 * nProgress));
                viewHolder.hotfragment_item_progresstxt.setText(UrlGet.FormatFileSize(info.loadedSize) + "/" + info.sizeString);
                viewHolder.statusTextView.setText("继续");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_download_pause);
                viewHolder.download_speed_tv.setText("暂停中");
                viewHolder.rightContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.sendDownloadCommond(mContext, info, true);
                    }
                });
            } else if (info.nDownloadStatus == 0) {
                // Status 0 offers a fresh download, labelled "升级" in upgrade mode.
                viewHolder.hotfragment_downinglayout.setVisibility(View.GONE);
                viewHolder.app_hot_layout.setVisibility(View.VISIBLE);
                viewHolder.statusTextView.setText("下载");
                viewHolder.statusTextView.setBackgroundResource(R.drawable.bg_dowloadbutton);
                if (mbUpgradeMode){
                    viewHolder.statusTextView.setText("升级");
                }
                viewHolder.rightContainLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.sendDownloadCommond(mContext, info, true);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Loads every stored download record in the background for download mode; an empty result
     * shows NODATA and any rows switch the empty view back to NORMAL.
     */
    class DownLoadedAsync extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mEmptyViewManager.setType(EmptyStyle.EmptyStyle_LOADING);
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            return DbFun.instance(mContext).getAllAppInfos();
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result) {
            super.onPostExecute(result);
            mAdapter.setElements(result);
            if (result.size() == 0) {
                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NODATA);
            } else {
                mEmptyViewManager.setType(EmptyStyle.EmptyStyle_NORMAL);
            }
        }

    }

    /**
     * 注册下载进度广播接收器
     */
    void registerProgressReceiver() {
        // The action names are plain strings, so senders must use exactly these values.
        mBroadcastReceiver = new ProgressBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PROGRESS");
        filter.addAction("ACTION_REFRESH");
        filter.addAction("ACTION_NAVAPP_ADD");
        filter.addAction("ACTION_NAVAPP_REMOVE");
        filter.addAction("ACTION_UPGRADENUMBER");
        filter.addAction("ACTION_DELETAPK_AFTERINSTALL");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }


    /**
     * Does nothing when isnotifupdata is false. The header views may be null and each is checked
     * before use; the horizontal adapter is created on the first call and given new data on later
     * calls.
     */
    private void showUpdataApp(ArrayList<AppInfo> updataAppInfos) {

        if (isnotifupdata) {
            int size = updataAppInfos.size();
            if (updataAppInfos == null || size == 0) {
                if (headview_updata_layout != null) {
                    headview_updata_layout.setVisibility(View.GONE);
                }
            } else {
                if (headview_updatanum_tv != null) {
                    headview_updatanum_tv.setText("共" + size + "款可更新");
                }
                if (headview_horizontalListView != null) {
                    if (horizontalListViewAdapter == null) {
                        horizontalListViewAdapter = new HorizontalListViewAdapter(mContext, updataAppInfos);
                        headview_horizontalListView.setAdapter(horizontalListViewAdapter);
                    } else {
                        horizontalListViewAdapter.setdata(updataAppInfos);
                    }
                }
            }
        }
    }

    /**
     * Fetches special topics with a 5-second timeout and hands the adapter a fresh list of id,
     * thumbnail and title entries. An empty "data" array leaves the adapter unchanged.
     */
    private void getspecialdata_multiple() {
        specialInfos_multiple = new ArrayList<SpecialInfo>();
        Ion.with(mContext, MULTIPLE_URL).setTimeout(5 * 1000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception exception, JsonObject json) {

                if (exception == null) {
                    JsonArray asJsonArray = json.get("data").getAsJsonArray();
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
     * Pager adapter that builds one HeadFragement page per AppInfo.
     */
    class HeadAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

        ArrayList<AppInfo> dataList;

        public HeadAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setDatas(ArrayList<AppInfo> datas) {
            dataList = datas;
        }

        @Override
        public int getItemPosition(Object object) {

            // Returning POSITION_NONE makes the pager drop and rebuild every page when
            // notifyDataSetChanged is called, so new data replaces the old pages.
            return POSITION_NONE;

        }

        @Override
        public Fragment getItem(int position) {
            AppInfo info = dataList.get(position);
            return HeadFragement.newInstance(info);
        }

        @Override
        public int getCount() {
            // Reports 0 pages until setDatas is called and 3 after that, so the list given to
            // setDatas needs at least three entries for getItem to succeed.
            return dataList == null ? 0 : 3;
        }

        @Override
        public int getIconResId(int index) {
            // Every page indicator uses the same icon.
            return R.drawable.perm_group_calendar;
        }

    }
}
