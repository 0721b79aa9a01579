/*
 * Lists the installed apps that have a newer version on the server, with download, pause, resume
 * and install controls on each row, an upgrade-all dialog, a footer counting ignored upgrades and
 * a strip of four recommended apps. onCreate reads the arguments and registers a broadcast
 * receiver. onActivityCreated then calls loadData, whose UpgradeSubmitTask builds a
 * "package:versionCode;" string from the installed apps and posts it. UpgradeResultCallback
 * rewrites the upgrade table, splitting it into "original" and "Ignore" rows, and puts only the
 * "original" ones into the adapter. Broadcasts from the download side then update rows in place or
 * start the whole check again. checkedPositions must hold one entry per row before getView runs,
 * which resetCheckedPositions ensures after each list change.
 */
package com.miritia.market.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.viewpagerindicator.IconPageIndicator;
import com.miritia.market.R;
import com.miritia.market.base.BaseFragment;
import com.miritia.market.base.MyApplication;
import com.miritia.market.coustomview.ChildViewPager;
import com.miritia.market.coustomview.HorizontalListView;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.AppActionHelper;
import com.miritia.market.ctrl.AppLog;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.ctrl.TaskExecutor;
import com.miritia.market.db.AppDatabase;
import com.miritia.market.model.AppCollection;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.EmptyStateView;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.ApiParamUtil;
import com.miritia.market.util.MyACache;
import com.miritia.market.util.UrlBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 升级详情Fragment
 *
 */

public class UpgradeSecondFragment extends BaseFragment {
    /**
     * Bundle keys shared by the newInstance factories and onCreate. Both sides must use the same
     * key for a value, or it falls back to the default given in onCreate.
     */
    public static String ARG_URL = "EXTRA_URL";
    public static String ARG_CAN_REFRESH = "EXTRA_CANREFRESH";
    public static String ARG_DOWNLOAD_MODE = "EXTRA_ISDOWNLOADMODE";
    public static String ARG_UPGRADE_MODE = "EXTRA_UPGRADEMODE";
    public static String ARG_HAS_HEAD = "EXTRA_HASHEAD";
    public static String ARG_WHITE_BG = "EXTRA_WHITEBG";
    public static String ARG_NECESSARY = "EXTRA_ISNECESSARY";
    // 参数
    String url;
    /**
     * Read from ARG_CAN_REFRESH with a default of true; initListeners passes it to the list's
     * pull-to-refresh switch.
     */
    boolean canRefresh;
    /**
     * Read from ARG_DOWNLOAD_MODE in onCreate, defaulting to false.
     */
    boolean isDownloadMode;
    boolean whiteBg;
    ArrayList<ArrayList<AppInfo>> groupedLists = new ArrayList<ArrayList<AppInfo>>();
    ArrayList<String> stringListA = new ArrayList<String>();
    /**
     * Recommended apps stored by RecommendCallback. NextGroupClickListener draws a new random
     * group of four from it, so until that request succeeds it is an empty list and the next-group
     * button changes nothing.
     */
    ArrayList<AppInfo> appListCache = new ArrayList<AppInfo>();
    ArrayList<String> stringListB = new ArrayList<String>();
    ArrayList<String> stringListC = new ArrayList<String>();
    ArrayList<AppInfo> appListD = new ArrayList<AppInfo>();
    ArrayList<AppInfo> appListE = new ArrayList<AppInfo>();
    /**
     * Maps a package name to its installed-app record. It is taken from the application object in
     * initViews and kept in step by the ACTION_NAVAPP_ADD and ACTION_NAVAPP_REMOVE broadcasts.
     */
    HashMap<String, NavAppInfo> navAppMap;
    /**
     * Set to true for a row position when getView draws a queued download whose total size is
     * still zero.
     */
    HashMap<Integer, Boolean> expandedMap = new HashMap<Integer, Boolean>();
    View dialogView;
    public AppCollection appConfig = null;
    /**
     * 空状态view
     */
    EmptyStateView stateView;
    View emptyView;
    private ImageView guessImage1;
    private ImageView guessImage2;
    private ImageView guessImage3;
    private ImageView guessImage4;
    private TextView guessTitle1;
    private TextView guessTitle2;
    private TextView guessTitle3;
    private TextView guessTitle4;
    /**
     * The four recommended apps now on screen, a view into appListCache; GuessAppClickListener
     * maps each image to its index in this list.
     */
    List<AppInfo> guessList;
    /**
     * 头上的title
     */
    TextView headerTitleView;
    ImageView headerImageView;
    AppInfo appInfo;
    TextView appTitleView;
    TextView appStatusView;
    /**
     * Taken from the "key" argument of the AppInfo factory; the value 1 makes parseAppList set key
     * to 1 on every parsed app.
     */
    int sourceType;
    RelativeLayout noDataLayout;
    /**
     * 是否必须为true
     */
    boolean isNecessary;
    // 控件
    XListView listView;
    UpgradeAdapter adapter;
    private MyACache cache;
    private DisplayImageOptions imageOptions;
    ArrayList<AppInfo> pendingList;
    /**
     * 自定义HorizontalListview
     */
    public HorizontalListView horizontalList;
    /**
     * Reads the upgrade table by type: "original" rows feed the upgrade-all header and "Ignore"
     * rows feed the footer count.
     */
    AppDatabase appDatabase;
    private TextView upgradeAllView;
    RelativeLayout upgradeLayout;
    TextView ignoreView;
    /**
     * Maps a row position to whether its action drawer is open. getView unboxes the entry for
     * every row it draws, so the map must be refilled through resetCheckedPositions whenever the
     * list changes.
     */
    HashMap<Integer, Boolean> checkedPositions;
    /**
     * 是否为编辑状态
     */
    boolean isEditMode;
    /**
     * Apps picked in edit mode, keyed by serverId. It is replaced by an empty map on every switch
     * into edit mode.
     */
    HashMap<Long, AppInfo> selectedApps;
    ArrayList<AppInfo> selectedList = new ArrayList<AppInfo>();
    private TextView nextGroupView;
    int pageNo = 1;
    int pageSize = 1;
    ArrayList<AppInfo> localApps;
    ChildViewPager bannerPager;
    IconPageIndicator pageIndicator;
    Dialog upgradeAllDialog;
    /**
     * Screen width in pixels, read in onCreateView; each newly inflated row forces its button
     * layout to this width.
     */
    private int screenWidth;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment and
     * not only while its view exists.
     */
    ProgressBroadcastReceiver progressReceiver;

    /**
     * Shorthand for a URL-based fragment with upgrade mode, header and necessary all set to false.
     */
    public static UpgradeSecondFragment newInstance(String url, boolean canRefresh,
            boolean isDownloadMode) {
        return newInstance(url, canRefresh, isDownloadMode, false, false, false);
    }

    /**
     * Packs every value into the argument Bundle rather than into fields, so the values come back
     * when the system recreates the fragment; onCreate unpacks them.
     */
    public static UpgradeSecondFragment newInstance(String url, boolean canRefresh,
            boolean isDownloadMode, boolean isUpgradeMode, boolean hasHead, boolean isNecessary) {
        UpgradeSecondFragment f = new UpgradeSecondFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_CAN_REFRESH, canRefresh);
        args.putBoolean(ARG_DOWNLOAD_MODE, isDownloadMode);
        args.putBoolean(ARG_UPGRADE_MODE, isUpgradeMode);
        args.putBoolean(ARG_HAS_HEAD, hasHead);
        args.putBoolean(ARG_NECESSARY, isNecessary);
        f.setArguments(args);

        return f;
    }

    /**
     * Variant that passes an AppInfo parcel and an int type instead of a URL. url then reads as
     * null in onCreate, and the type lands in sourceType, where 1 changes what parseAppList does.
     */
    public static UpgradeSecondFragment newInstance(AppInfo appInfo, boolean canRefresh,
            boolean isDownloadMode, boolean isUpgradeMode, boolean hasHead, boolean isNecessary, int type) {
        UpgradeSecondFragment f = new UpgradeSecondFragment();
        Bundle args = new Bundle();
        args.putParcelable("appInfo", appInfo);
        args.putBoolean(ARG_CAN_REFRESH, canRefresh);
        args.putBoolean(ARG_DOWNLOAD_MODE, isDownloadMode);
        args.putBoolean(ARG_UPGRADE_MODE, isUpgradeMode);
        args.putBoolean(ARG_HAS_HEAD, hasHead);
        args.putBoolean(ARG_NECESSARY, isNecessary);
        args.putInt("key", type);
        f.setArguments(args);
        return f;
    }

    /**
     * 设置编辑状态.
     */
    public void setEditMode(boolean editMode) {
        // Entering edit mode drops any earlier selection by replacing the map, while leaving it
        // keeps the map. The redraw makes getView swap every row's tap handler between
        // SelectItemClickListener and ItemClickListener.
        this.isEditMode = editMode;
        if (editMode) {
            selectedApps = new HashMap<Long, AppInfo>();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts the apps toggled by SelectItemClickListener since edit mode was last entered, or
     * since onCreate if it never was.
     */
    public int getSelectedCount() {
        AppLog.log("star", "xxxxx:" + selectedApps.size());
        return selectedApps.size();
    }

    /**
     * 删除选中项.
     */
    public void deleteSelected() {
        // Walks the selection map and removes each app from downloads, storage and the list
        // through removeApp. The map is cleared only after the loop, because removeApp does not
        // touch it.
        Iterator<AppInfo> iter = selectedApps.values().iterator();
        while (iter.hasNext()) {
            AppInfo appInfo = iter.next();
            removeApp(appInfo);
        }
        selectedApps.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the AppInfo factory was used, since that factory never sets ARG_URL.
        url = getArguments().getString(ARG_URL);// 升级url
        canRefresh = getArguments().getBoolean(ARG_CAN_REFRESH, true);
        checkedPositions = new HashMap<Integer, Boolean>();
        selectedApps = new HashMap<Long, AppInfo>();
        isDownloadMode = getArguments().getBoolean(ARG_DOWNLOAD_MODE, false);// 应用下载管理
        whiteBg = getArguments().getBoolean(ARG_WHITE_BG, false);
        isNecessary = getArguments().getBoolean(ARG_NECESSARY, false);// 是否为必用应用
        appInfo = getArguments().getParcelable("appInfo");// 传入的一个应用
        sourceType = getArguments().getInt("key");// 升级管理应用类型

        // Registered here and unregistered in onDestroy, which pairs the two calls over the
        // fragment's life.
        registerReceivers();// 开启广播
        // Must run before onCreateView, because addIgnoreFooter, called from initViews, reads
        // appDatabase.
        initData();// 缓存对象

    }

    /**
     * 缓存初始化
     */
    private void initData() {
        pendingList = new ArrayList<AppInfo>();
        cache = MyACache.get(context, "marketacache");
        appDatabase = AppDatabase.getInstance(context);
        imageOptions = SizeFormatter.getImageOptions(context, false, R.drawable.ic_default);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Measured before inflation so that the adapter, created in initViews, can size each row's
        // button layout to the full screen width.
        screenWidth = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        View root = inflater.inflate(R.layout.upgrade_secondfragment, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners and loading wait until the activity exists. Both loadData's task and the
        // recommend request post their results onto views that initViews has already set.
        initListeners();// 监听触发事件初始化
        loadData();// 加载数据
        requestRecommend();// 请求推荐应用
    };

    /**
     * 布局初始化
     *
     * @param root
     */
    void initViews(View root) {
        upgradeAllView = (TextView) root.findViewById(R.id.upgrade_all);
        upgradeLayout = (RelativeLayout) root.findViewById(R.id.upgrade_layout);
        // 空数据提示
        noDataLayout = (RelativeLayout) root.findViewById(R.id.upgrade_nodata);
        nextGroupView = (TextView) root.findViewById(R.id.upgrade_gesslike_nextgroup);
        /** 4个横向图标的初始化 */
        guessImage1 = (ImageView) root.findViewById(R.id.upgrade_gesslike_img1);
        guessImage2 = (ImageView) root.findViewById(R.id.upgrade_gesslike_img2);
        guessImage3 = (ImageView) root.findViewById(R.id.upgrade_gesslike_img3);
        guessImage4 = (ImageView) root.findViewById(R.id.upgrade_gesslike_img4);
        guessTitle1 = (TextView) root.findViewById(R.id.upgrade_gesslike_tv1);
        guessTitle2 = (TextView) root.findViewById(R.id.upgrade_gesslike_tv2);
        guessTitle3 = (TextView) root.findViewById(R.id.upgrade_gesslike_tv3);
        guessTitle4 = (TextView) root.findViewById(R.id.upgrade_gesslike_tv4);
        // The upgrade-all confirm dialog is built once here and reused; showUpgradeDialog only
        // shows it and rebinds its two buttons.
        upgradeAllDialog = new Dialog(context, R.style.MyDialog);
        upgradeAllDialog.setContentView(R.layout.upgrade_all);
        navAppMap = MyApplication.getInstance().getNavAppMap();
        // The adapter is created here but attached to the list later by loadData. By then
        // addIgnoreFooter has added the footer, which older platform versions need to happen
        // before setAdapter.
        adapter = new UpgradeAdapter(context);
        listView = (XListView) root.findViewById(R.id.hot_list);
        // Wraps the list to switch between loading, retry and normal states; its retry action runs
        // loadData again.
        stateView = new EmptyStateView(root, listView);
        stateView.setEmptyText("暂无相关数据");
        stateView.setOnRetryListener(new EmptyRetryListener(this));

        upgradeAllView.setOnClickListener(new UpgradeAllClickListener(this));
        // Adds the ignored-upgrades footer once. Later updates go through updateIgnoreFooter or
        // the NAVAPP_REMOVE branch, both of which edit ignoreView instead of adding another
        // footer.
        addIgnoreFooter(0);
    }

    /**
     * 监听器监听
     */
    void initListeners() {
        // All four recommended images share one listener, which tells them apart by view identity.
        nextGroupView.setOnClickListener(new NextGroupClickListener(this));
        guessImage1.setOnClickListener(clickListener);
        guessImage2.setOnClickListener(clickListener);
        guessImage3.setOnClickListener(clickListener);
        guessImage4.setOnClickListener(clickListener);
        // Pull-to-refresh follows the argument, while paging stays off, matching the
        // finishRefresh(true) call in the result callback.
        listView.setPullRefreshEnable(canRefresh);// 是否可刷新
        listView.setPullLoadEnable(false);// 是否分页加载
    }

    /**
     * The field initializer runs while the fragment is constructed, well before initListeners
     * attaches this listener to the images.
     */
    View.OnClickListener clickListener = new GuessAppClickListener(this);

    /**
     * 显示更新的dialog
     */
    public void showUpgradeDialog() {
        // The listeners are created anew each time the dialog opens: cancel only dismisses it, and
        // sure starts downloads for the listed apps.
        upgradeAllDialog.show();
        Window window = upgradeAllDialog.getWindow();
        TextView cancel = (TextView) window.findViewById(R.id.cancel);
        TextView sure = (TextView) window.findViewById(R.id.sure);
        cancel.setOnClickListener(new DialogCancelClickListener(this));
        sure.setOnClickListener(new DialogSureClickListener(this));
    }

    /**
     * BaseAdapter的泛类直接为了操作集合的方便.
     *
     */
    class UpgradeAdapter extends BaseListAdapter<AppInfo> {

        List<String> titles;
        ArrayList<SpecialInfo> specialList;

        public void setTitles(List<String> titles) {
            this.titles = titles;
            notifyDataSetChanged();
        }

        public void setSpecialList(ArrayList<SpecialInfo> specialList) {
            this.specialList = specialList;
            notifyDataSetChanged();
        }

        /**
         * Row icons use their own options, built with the true flag, separate from the fragment's
         * imageOptions used for the recommended images.
         */
        private DisplayImageOptions imageOptions = SizeFormatter.getImageOptions(UpgradeSecondFragment.this.context, true,
                R.drawable.ic_default);

        public UpgradeAdapter(Context context) {
            super(context);
        }

        /**
         * Holds one row's child views so that getView looks them up only when it inflates a new
         * row.
         */
        class ViewHolder {
            ImageView appIcon;
            TextView nameView;
            TextView sizeView;
            RelativeLayout downloadButton;
            ProgressBar progressBar;
            TextView stateText;
            LinearLayout unInstalledLayout;
            LinearLayout dropLayout;
            LinearLayout buttonLayout;
            LinearLayout dismissLayout;
            RelativeLayout manageDownLayout;
            ImageView manageImage;
            TextView progressText;
            View downloadingLayout;
            TextView speedView;
            TextView hotView;
            ImageView firstIcon;
            ImageView hotIcon;
            ImageView govIcon;
            TextView versionView;
            View hotLayout;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep whatever the last bound item left behind, so each status branch
            // below sets the visibility, text and listeners it relies on.
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.upgrade_fragment_item, parent, false);
                holder.speedView = (TextView) convertView.findViewById(R.id.download_speed_tv);
                holder.progressText = (TextView) convertView
                        .findViewById(R.id.hotfragment_item_progresstxt);
                holder.downloadingLayout = convertView
                        .findViewById(R.id.hotfragment_downinglayout);
                holder.hotView = (TextView) convertView.findViewById(R.id.app_hot);
                holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.item_button);
                holder.firstIcon = (ImageView) convertView.findViewById(R.id.hotfg_item_fir);
                holder.govIcon = (ImageView) convertView.findViewById(R.id.hotfg_item_gov);
                holder.hotIcon = (ImageView) convertView.findViewById(R.id.hotfg_item_hot);
                holder.versionView = (TextView) convertView.findViewById(R.id.app_version);
                // Set only when a row is inflated; recycled rows keep the width they already have.
                holder.buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.app_size);
                holder.downloadButton = (RelativeLayout) convertView
                        .findViewById(R.id.donwload_button);
                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_progressBar);
                holder.stateText = (TextView) convertView.findViewById(R.id.download_state_text);
                holder.unInstalledLayout = (LinearLayout) convertView
                        .findViewById(R.id.unInstalled);
                holder.dropLayout = (LinearLayout) convertView.findViewById(R.id.drop_layout);
                holder.dismissLayout = (LinearLayout) convertView.findViewById(R.id.update_dismiss);
                holder.manageDownLayout = (RelativeLayout) convertView
                        .findViewById(R.id.manage_download_down);
                holder.manageImage = (ImageView) convertView.findViewById(R.id.manage_downup_image);
                holder.hotLayout = convertView.findViewById(R.id.app_hot_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AppInfo item = getItem(position);
            // Every row is drawn as an upgrade: a version label, a new-size caption and the size
            // in green, aligned left.
            holder.versionView.setVisibility(View.VISIBLE);
            holder.versionView.setText(" V" + item.versionString);
            holder.hotView.setText("新版大小：");
            holder.sizeView.setGravity(Gravity.LEFT);// 设置左对齐
            holder.sizeView.setTextColor(Color.parseColor("#099e1b"));// 设置颜色
            holder.hotView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each badge flag shows its icon only when it equals 1; any other value hides it.
            if (item.first == 1) {
                holder.firstIcon.setVisibility(View.VISIBLE);
            } else {
                holder.firstIcon.setVisibility(View.GONE);
            }
            if (item.hot == 1) {
                holder.hotIcon.setVisibility(View.VISIBLE);
            } else {
                holder.hotIcon.setVisibility(View.GONE);
            }
            if (item.official == 1) {
                holder.govIcon.setVisibility(View.VISIBLE);
            } else {
                holder.govIcon.setVisibility(View.GONE);
            }

            // Unboxes the Boolean stored for this position. An absent entry would throw, which is
            // why resetCheckedPositions fills one entry per row after each list change.
            if (checkedPositions.get(position)) {
                holder.dropLayout.setVisibility(View.VISIBLE);
                holder.manageImage.setImageResource(R.drawable.manage_download_up);
            } else {
                holder.dropLayout.setVisibility(View.GONE);
                holder.manageImage.setImageResource(R.drawable.manage_download_down);
            }
            // 推送管理条目中 向下箭头的监听－－－－－
            holder.manageDownLayout.setOnClickListener(new ExpandClickListener(this, position));
            // 删除mark－－－－－
            holder.dismissLayout.setOnClickListener(new DismissClickListener(this, position));
            // 卸载应用－－－－－－
            holder.unInstalledLayout.setOnClickListener(new UninstallClickListener(this, item));
            // 应用名称－－－－－
            holder.nameView.setText(item.titleString);
            holder.sizeView.setText(item.sizeString);
            SizeFormatter.displayImage(UpgradeSecondFragment.this.context, holder.appIcon, item.thumbUrlString, imageOptions);
            // In edit mode a tap on the row toggles its selection; otherwise the tap opens the
            // detail page.
            if (isEditMode) {// 编辑状态下
                holder.buttonLayout.setOnClickListener(new SelectItemClickListener(this, item));
            } else {
                holder.buttonLayout.setOnClickListener(new ItemClickListener(this, item));
            }
            // status item
            holder.buttonLayout.setTag(item.apkurlString);
            // Status 101 hides the progress area and binds the install action.
            if (item.nDownloadStatus == 101) {// 下载完成，可安装
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.hotLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("安装");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                holder.downloadButton.setOnClickListener(new InstallClickListener(this, item));
            } else if (item.nDownloadStatus == 100 || item.nDownloadStatus == 98) {
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.speedView.setText("");
                holder.hotLayout.setVisibility(View.GONE);
                holder.stateText.setText("暂停");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                // Float division guarded against a zero size. For example, 3 MB loaded of 10 MB
                // gives 0.3, so the bar receives 30.
                float percent = item.size == 0 ? 0 : (item.loadedSize * 1.00f / item.size);
                holder.progressBar.setProgress((int) (percent * 100));
                holder.progressText.setText(new StringBuilder(String.valueOf(
                        SizeFormatter.formatSize(item.loadedSize))).append("/").append(item.sizeString).toString());
                holder.downloadButton.setOnClickListener(new PauseClickListener(this, item));
                // With no total size known yet, the row shows waiting text and its position is
                // recorded in expandedMap.
                if (item.size == 0) {
                    holder.stateText.setText("等待下载");
                    expandedMap.put(position, true);// 初始化索引id对应的下载信息
                }
            } else if (item.nDownloadStatus == 0) {
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.hotLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("下载");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                holder.stateText.setText("升级");
                holder.downloadButton.setOnClickListener(new UpgradeClickListener(this, item));
            } else if (item.nDownloadStatus == 103 || item.nDownloadStatus == 99) {
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.hotLayout.setVisibility(View.GONE);
                float percent = item.size == 0 ? 0 : (item.loadedSize * 1.00f / item.size);
                holder.progressBar.setProgress((int) (percent * 100));
                holder.progressText.setText(new StringBuilder(String.valueOf(
                        SizeFormatter.formatSize(item.loadedSize))).append("/").append(item.sizeString).toString());
                holder.stateText.setText("继续");
                holder.stateText.setTextColor(0xfff88b16);
                holder.stateText.setBackgroundResource(R.drawable.bg_download_pause);
                holder.speedView.setText("暂停中");
                holder.downloadButton.setOnClickListener(new ResumeClickListener(this, item));
            }
            return convertView;
        }
    }

    /**
     * 加载已安装应用
     *
     */
    class NavAppLoadTask extends AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, NavAppInfo> doInBackground(Void... params) {
            return loadNavApps();
        }

        @Override
        protected void onPostExecute(HashMap<String, NavAppInfo> list) {
            super.onPostExecute(list);
            onNavAppsLoaded(list);
        }

        protected HashMap<String, NavAppInfo> loadNavApps() {
            return MyApplication.getInstance().getNavAppMap();
        }

        /**
         * onPostExecute runs on the UI thread, so replacing navAppMap and notifying the adapter
         * happen there.
         */
        protected void onNavAppsLoaded(HashMap<String, NavAppInfo> list) {
            navAppMap = list;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 提交已安装应用的版本信息，检查升级.
     */
    class UpgradeSubmitTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Puts the list into its loading state before the worker thread starts.
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
        }

        @Override
        protected String doInBackground(Void... params) {
            return buildVersionString();
        }

        @Override
        protected void onPostExecute(String versionList) {
            super.onPostExecute(versionList);
            // An empty string, meaning no installed apps, skips the request, so the loading state
            // set in onPreExecute stays on.
            if (!TextUtils.isEmpty(versionList)) {
                submitUpgrade(versionList);
            }
        }

        /**
         * Runs on the worker thread. For example, two installed apps give "a.b:3;c.d:12;", each
         * entry ending in a semicolon.
         */
        protected String buildVersionString() {
            ArrayList<NavAppInfo> navAppList = MyApplication.getInstance().getNavAppList();
            String versionString = "";
            for (int i = 0; i < navAppList.size(); i++) {
                NavAppInfo app = navAppList.get(i);
                versionString += app.packageString + ":" + app.versionCode + ";";
            }
            return versionString;
        }

        /**
         * Posts the version list as form fields, with the cache off and a 5000 ms timeout; the
         * response goes to UpgradeResultCallback.
         */
        protected void submitUpgrade(String versionString) {
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);
            Ion.with(context,"https://api.appmarket.example/index.php?").noCache().setTimeout(5000)
                    .setBodyParameter("apimd", ApiParamUtil.getApiMd())
                    .setBodyParameter("a", "upgrade")
                    .setBodyParameter("m", "openbox")
                    .setBodyParameter("c", "index")
                    .setBodyParameter("upinfo", versionString)
                    .asJsonObject().setCallback(new UpgradeResultCallback(this));
        }

    }

    /**
     * 移除应用.
     *
     * @param appInfo
     */
    void removeApp(AppInfo appInfo) {
        adapter.getList();
        // Cancels the download by its URL, deletes the app through AppActionHelper and then drops
        // the row. When no rows are left, the no-data layout is shown and stateView is not reset.
        DownloadService.removeDownload(appInfo.apkurlString);
        AppActionHelper.deleteApp(context, appInfo);
        adapter.removeItem(appInfo);
        adapter.notifyDataSetChanged();
        if (adapter.getList().size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据包名去删除
     *
     * @param appInfo
     */
    void removeAppByPackage(AppInfo appInfo) {
        // Matches rows by package name rather than by serverId, cancelling each matched download
        // by its URL before dropping the row. Unlike removeApp, it does not call
        // AppActionHelper.deleteApp.
        for (int i = 0; i < adapter.getCount(); i++) {
            AppInfo info = adapter.getItem(i);
            if (appInfo.packageString.equals(info.packageString)) {
                DownloadService.removeDownload(info.apkurlString);
                adapter.removeItem(info);
            }
        }
        adapter.notifyDataSetChanged();
        if (adapter.getList().size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
        }
    }

    /**
     * 刷新全部升级的提示.
     */
    public void updateUpgradeHeader() {
        // Counts and sums every "original" row in the table rather than the adapter's rows. An
        // empty or null list hides the header.
        ArrayList<AppInfo> list = appDatabase.getAppList("original");
        if (list == null || list.size() == 0) {
            upgradeLayout.setVisibility(View.GONE);
            return;
        }
        int allApps = list.size();
        float allFileSize = 0;
        for (int i = 0; i < allApps; i++) {
            AppInfo info = list.get(i);
            try {
                // Strips "M" and parses what remains; values that fail to parse add nothing to the
                // total.
                allFileSize += Float.valueOf(info.sizeString.replace("M", ""));
            } catch (Exception e) {
            }
        }
        // Digits marked # drop a zero fraction: "12.5M" plus "3M" gives "15.5M", while "8.0M"
        // alone gives "8M".
        DecimalFormat decimalFormat = new DecimalFormat("###.#M");
        String fileSize = decimalFormat.format(allFileSize);
        upgradeAllView.setText("全部升级" + allApps + "个应用" + "共：" + fileSize);
        upgradeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each parsed app is merged with the local download record that has the same serverId, copying
     * status, loaded size, size and package, so a row reflects a download already in progress. For
     * example, server app 42 with a local record in status 103 is drawn with the continue button
     * and its progress. Apps without a local record keep the values getAppInfoByJsonObject gave
     * them.
     */
    public ArrayList<AppInfo> parseAppList(JsonArray jsonArray) {
        int count = jsonArray.size();
        ArrayList<AppInfo> parsedList = new ArrayList<AppInfo>();
        if (sourceType == 1) {
            for (int i = 0; i < count; i++) {
                JsonObject itemObj = jsonArray.get(i).getAsJsonObject();
                AppInfo appInfo = AppInfo.getAppInfoByJsonObject(itemObj);
                localApps = AppDatabase.getInstance(context).getDownloadList();
                // Only the sourceType 1 branch marks the parsed apps with key 1; otherwise both
                // loops are the same.
                appInfo.key = 1;
                for (int k = 0; k < localApps.size(); k++) {
                    AppInfo localApp = localApps.get(k);
                    if (localApp.serverId == appInfo.serverId) {
                        appInfo.nDownloadStatus = localApp.nDownloadStatus;
                        appInfo.loadedSize = localApp.loadedSize;
                        appInfo.size = localApp.size;
                        appInfo.packageString = localApp.packageString;
                        break;
                    }
                }
                parsedList.add(appInfo);
            }
        } else {
            for (int i = 0; i < count; i++) {
                JsonObject itemObj = jsonArray.get(i).getAsJsonObject();
                AppInfo appInfo = AppInfo.getAppInfoByJsonObject(itemObj);
                localApps = AppDatabase.getInstance(context).getDownloadList();
                for (int k = 0; k < localApps.size(); k++) {
                    AppInfo localApp = localApps.get(k);
                    if (localApp.serverId == appInfo.serverId) {
                        appInfo.nDownloadStatus = localApp.nDownloadStatus;
                        appInfo.loadedSize = localApp.loadedSize;
                        appInfo.size = localApp.size;
                        appInfo.packageString = localApp.packageString;
                        break;
                    }
                }
                parsedList.add(appInfo);
            }
        }

        return parsedList;
    }

    public void loadData() {
        int firstPage = 1;
        String urlPostFix = String.format(SizeFormatter.pageFormat, firstPage);
        new StringBuilder(String.valueOf(url)).append(urlPostFix).toString();
        // Sets the adapter again on every call, then starts UpgradeSubmitTask: through
        // TaskExecutor from API 11 on, and with plain execute on older versions.
        listView.setAdapter(adapter);
        UpgradeSubmitTask task = new UpgradeSubmitTask();

        if (Build.VERSION.SDK_INT >= 11) {
            TaskExecutor.execute(task, new Void[0]);
        } else {
            task.execute();
        }
    }

    /**
     * 完成刷新
     *
     * @param isLast 是否为最后一页
     */
    private void finishRefresh(boolean isLast) {
        // Stops both pull indicators and stamps the refresh time; passing true also turns off
        // load-more.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(SizeFormatter.formatTime(System.currentTimeMillis()));

        if (isLast) {
            listView.setPullLoadEnable(false);
        }
    }

    /**
     * 设置底部已忽略的升级信息
     */
    public void addIgnoreFooter(int sizeOfIgnoreApps) {
        // Inflates and adds a new footer on each call and rebinds ignoreView to it. The count of
        // "Ignore" rows decides whether it shows, and a nonzero count also resets stateView to
        // normal.
        View header = LayoutInflater.from(context).inflate(
                R.layout.upgrade_feedview, null);
        listView.addFooterView(header);
        ignoreView = (TextView) header.findViewById(R.id.ignore_tv);
        int ignoreSize = appDatabase.getAppList("Ignore").size();
        if (ignoreSize == 0) {
            ignoreView.setVisibility(View.GONE);
        } else {
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
            ignoreView.setVisibility(View.VISIBLE);
            ignoreView.setText("查看被忽略更新的应用 (" + ignoreSize + " )");
        }
        ignoreView.setOnClickListener(new IgnoreListClickListener(this));
    }

    void showAppTitle(AppInfo appInfo) {
        appTitleView.setText(appInfo.titleString);
        appStatusView.setVisibility(View.GONE);
    }

    public void stopRefreshing() {
        listView.finishRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Paired with registerReceivers in onCreate; it goes through getActivity, so the fragment
        // must still be attached at this point.
        getActivity().unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    /**
     * The custom actions are plain strings. From API 33 on the receiver is registered as not
     * exported, so it gets only this app's broadcasts; older versions have no such flag.
     */
    void registerReceivers() {
        progressReceiver = new ProgressBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROGRESS");
        intentFilter.addAction("ACTION_REFRESH");
        intentFilter.addAction("ACTION_NAVAPP_ADD");
        intentFilter.addAction("ACTION_NAVAPP_REMOVE");
        intentFilter.addAction("ACTION_UPGRADENUMBER");
        intentFilter.addAction("ACTION_DELETAPK_AFTERINSTALL");
        // 刷新
        intentFilter.addAction("refresh");
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(progressReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(progressReceiver, intentFilter);
        }
    }

    /**
     * 升级相关受广播.
     *
     */
    public class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so it can touch the list and the adapter directly.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("ACTION_PROGRESS")) {
                AppInfo appInfo = (AppInfo) intent
                        .getParcelableExtra("EXTRA_DOWN_APPINFO");
                // Progress updates with no loaded bytes or no size return before any view work.
                if (appInfo.loadedSize <= 0 || appInfo.size <= 0) {
                    return;
                }
                // Finds the visible row by its URL tag. Rows that are off screen return here,
                // before the adapter item below is updated.
                View childView = listView.findViewWithTag(appInfo.apkurlString);
                if (childView == null) {
                    return;
                }

                ProgressBar downloadProgressView = (ProgressBar) childView
                        .findViewById(R.id.download_progressBar);
                TextView stateTextView = (TextView) childView.findViewById(R.id.download_state_text);
                TextView progressText = (TextView) childView.findViewById(
                        R.id.hotfragment_item_progresstxt);
                TextView speedView = (TextView) childView.findViewById(R.id.download_speed_tv);

                // Copies progress into the matching adapter item so that a later redraw shows the
                // same numbers.
                for (int i = 0; i < adapter.getCount(); i++) {
                    AppInfo listItem = adapter.getItem(i);
                    if (listItem.serverId == appInfo.serverId) {
                        listItem.loadedSize = appInfo.loadedSize;
                        listItem.size = appInfo.size;
                        listItem.nDownloadStatus = appInfo.nDownloadStatus;
                        break;
                    }
                }
                // Only status 100 redraws the row's views here; any other status updates the item
                // and leaves the views as they are.
                if (appInfo.nDownloadStatus == 100) {
                    if (appInfo.size != 0) {
                        float p = appInfo.loadedSize * 1.0f / appInfo.size;
                        downloadProgressView.setProgress((int) (p * 100));
                        progressText.setText(new StringBuilder(String.valueOf(
                                SizeFormatter.formatSize(appInfo.loadedSize))).append("/").append(appInfo.sizeString).toString());
                        stateTextView.setText("暂停");
                        stateTextView.setTextColor(0xff1bbee1);
                        stateTextView
                                .setBackgroundResource(R.drawable.download_state_text);

                        // Speeds above 1024 are shown in M/S after integer division, so 2560 gives
                        // "2M/S"; 1024 or less is shown as it is, with K/S.
                        if (appInfo.downloadSpeed > 1024l) {
                            speedView.setText(new StringBuilder()
                                    .append(appInfo.downloadSpeed / 1024l)
                                    .append("M/S").toString());
                        } else {
                            speedView.setText(new StringBuilder()
                                    .append(appInfo.downloadSpeed).append("K/S")
                                    .toString());
                        }
                    } else {
                        progressText.setText("0M");
                        stateTextView.setText("暂停");
                        stateTextView.setTextColor(0xff1bbee1);
                        stateTextView
                                .setBackgroundResource(R.drawable.download_state_text);
                        downloadProgressView.setProgress(0);
                    }

                }

            } else if (action.equals("ACTION_DELETAPK_AFTERINSTALL")) {
                // After an install, every row with the same package is dropped through
                // removeAppByPackage.
                AppInfo appInfo = intent.getParcelableExtra("EXTRA_NAME");
                if (appInfo != null) {
                    removeAppByPackage(appInfo);
                }
            } else if (action.equals("ACTION_REFRESH")) {
                // Unlike a progress update, a refresh updates the item even when its row is off
                // screen, then redraws the whole list. Sizes and package are copied only when the
                // new size is nonzero, while the status is always copied.
                AppInfo appInfo = intent.getParcelableExtra("EXTRA_DOWN_APPINFO");
                boolean hasItem = false;
                for (int i = 0; i < adapter.getCount(); i++) {
                    AppInfo listItem = adapter.getItem(i);
                    if (listItem.serverId == appInfo.serverId) {
                        if (appInfo .size != 0 ) {
                            listItem.loadedSize = appInfo.loadedSize;
                            listItem.size = appInfo.size;
                            if (!TextUtils.isEmpty(appInfo.packageString)) {
                                listItem.packageString = appInfo.packageString;
                            }
                        }
                        listItem.nDownloadStatus = appInfo.nDownloadStatus;
                        hasItem = true;
                        break;
                    }
                }
                if (hasItem) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("ACTION_NAVAPP_ADD")) {
                // A newly installed package loses its row, the first match only, and is then put
                // into navAppMap after navAppMap is fetched again from the application object.
                NavAppInfo info = intent.getParcelableExtra("EXTRA_NAME");
                for (int i = 0; i < adapter.getCount(); i++) {
            AppInfo listItem = adapter.getItem(i);
                    if (listItem.packageString.equals(info.packageString)) {
                        adapter.removeAt(i);
                        break;
                    }
                }

                NavAppInfo navAppInfo = intent.getParcelableExtra("EXTRA_NAME");
                navAppMap = MyApplication.getInstance().getNavAppMap();
                navAppMap.put(navAppInfo.packageString, navAppInfo);

                adapter.notifyDataSetChanged();
            } else if (action.equals("ACTION_NAVAPP_REMOVE")) {
                // 卸载的时候删除已安装
                String packageString = intent.getStringExtra("EXTRA_NAME");

                // The removed package leaves both maps, then the whole upgrade check runs again
                // and the ignored count is recomputed.
                navAppMap.remove(packageString);
                MyApplication.getInstance().getNavAppMap().remove(packageString);

                adapter.notifyDataSetChanged();
                loadData();// 卸载时也要加载
                int ignoreSize = appDatabase.getAppList("Ignore").size();
                if (ignoreSize == 0) {
                    ignoreView.setVisibility(View.GONE);
                } else {
                    ignoreView.setVisibility(View.VISIBLE);
                    ignoreView.setText("查看被忽略更新的应用 (" + ignoreSize + " )");
                }

            } else if (action.equals("ACTION_UPGRADENUMBER")) {
                // 无需处理
            } else if (action.equals("refresh")) {
                // A plain "refresh" broadcast runs the whole upgrade check again.
                loadData();
            }
        }
    }

    /**
     * 加载推荐应用.
     *
     */
    private void requestRecommend() {
        // Requests page 1 with a page size of 5 under the action indexpos; UrlBuilder turns these
        // fragments into the request URL.
        ArrayList<String> params = new ArrayList<String>();
        params.clear();
        params.add("&a=indexpos");
        params.add("&page=1");
        params.add("&pagesize=5");
        String baseUrl = UrlBuilder.build(params);
        Ion.with(context).load(baseUrl).asJsonObject().setCallback(new RecommendCallback(this));
    }

    /**
     * 显示分组应用
     *
     */
    private void showGuessList(ArrayList<AppInfo> list) {
        if (list == null) {
            return;
        }
        // 不足4个时无法取出一组
        if (list.size() < 4) {
            return;
        }
        // For example, 10 apps give residuelist 6, so start runs from 0 to 5; exactly 4 apps give
        // 0, so start is 0.
        int residuelist = list.size() - 4;
        int start = (int) (Math.random() * residuelist);
        // subList is a view backed by the list and stays valid while that list is not structurally
        // changed; RecommendCallback replaces appListCache with a new list instead of editing it.
        guessList = list.subList(start, start + 4);
        if (guessList.size() >= 4) {
            guessTitle1.setText(guessList.get(0).titleString);
            guessTitle2.setText(guessList.get(1).titleString);
            guessTitle3.setText(guessList.get(2).titleString);
            guessTitle4.setText(guessList.get(3).titleString);
            SizeFormatter.displayImage(context, guessImage1, guessList.get(0).thumbUrlString, imageOptions);
            SizeFormatter.displayImage(context, guessImage2, guessList.get(1).thumbUrlString, imageOptions);
            SizeFormatter.displayImage(context, guessImage3, guessList.get(2).thumbUrlString, imageOptions);
            SizeFormatter.displayImage(context, guessImage4, guessList.get(3).thumbUrlString, imageOptions);
        }
    }

    /** Sets every row's actions closed (one entry per row, as getView reads them). */
    void resetCheckedPositions() {
        // Positions are list indices, so any removal or any new list shifts them and calls for
        // this reset.
        checkedPositions.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            checkedPositions.put(i, false);
        }
    }

    /** Shows how many upgrades are ignored, with the way to their list. */
    void updateIgnoreFooter() {
        // Edits the existing ignoreView with the same count and text that addIgnoreFooter uses,
        // without adding a footer.
        int ignoreSize = appDatabase.getAppList("Ignore").size();
        if (ignoreSize == 0) {
            ignoreView.setVisibility(View.GONE);
        } else {
            ignoreView.setVisibility(View.VISIBLE);
            ignoreView.setText("查看被忽略更新的应用 (" + ignoreSize + " )");
        }
    }

    /** Moves an app of the upgrade table to the given list ("original" or "Ignore"). */
    void storeUpgrade(AppInfo info, String type) {
        // Deletes the row first and then adds it back with the new type, so the table holds the
        // app once, under the new list.
        com.miritia.market.db.DbFun db = com.miritia.market.db.DbFun.instance(context);
        db.deleteUpdataAppinfo(info);
        info.typeString = type;
        db.addUpdataAppData(info);
    }

    void showUpgradeCount() {
        // Called after every list change: it toggles the no-data layout, resets stateView, then
        // recomputes the header and footer from the database.
        if (adapter.getCount() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
        stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
        updateUpgradeHeader();
        updateIgnoreFooter();
    }

    /**
     * The apps with an upgrade {data: [app]}: stored in the upgrade table ("original", or
     * "Ignore" for the ones the user ignored before) and the offered ones listed.
     */
    class UpgradeResultCallback implements com.koushikdutta.async.future.FutureCallback<JsonObject> {
        UpgradeResultCallback(UpgradeSubmitTask task) {
        }

        @Override
        public void onCompleted(Exception e, JsonObject result) {
            // The refresh indicators stop whether the call succeeded or not.
            finishRefresh(true);
            // Any error, or a response without a data array, switches to the retry view, whose
            // retry runs loadData again; the stored upgrade table stays as it was.
            if (e != null || result == null || !result.has("data") || !result.get("data").isJsonArray()) {
                stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_RETRY);
                return;
            }
            ArrayList<AppInfo> upgrades = parseAppList(result.getAsJsonArray("data"));
            // Ignored serverIds are read before the table is wiped, so an app ignored earlier
            // stays ignored when the server offers it again. For example, if 42 was ignored and
            // the server returns 42 and 57, then 42 is stored as Ignore and only 57 is listed.
            HashMap<Long, Boolean> ignored = new HashMap<Long, Boolean>();
            for (AppInfo info : appDatabase.getAppList("Ignore")) {
                ignored.put(info.serverId, true);
            }
            com.miritia.market.db.DbFun db = com.miritia.market.db.DbFun.instance(context);
            db.deleteAllUpdataAppinfo();
            ArrayList<AppInfo> offered = new ArrayList<AppInfo>();
            for (AppInfo info : upgrades) {
                info.typeString = ignored.containsKey(info.serverId) ? "Ignore" : "original";
                db.addUpdataAppData(info);
                if ("original".equals(info.typeString)) {
                    offered.add(info);
                }
            }
            // The list is set before resetCheckedPositions so that the number of entries matches
            // the adapter's new size.
            adapter.setList(offered);
            resetCheckedPositions();
            adapter.notifyDataSetChanged();
            showUpgradeCount();
        }
    }

    class EmptyRetryListener implements EmptyStateView.EmptyInterface {
        EmptyRetryListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void doRetry() {
            // Retry runs the full check again, from building the version string onward.
            loadData();
        }
    }

    class UpgradeAllClickListener implements View.OnClickListener {
        UpgradeAllClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            showUpgradeDialog();
        }
    }

    class DialogCancelClickListener implements View.OnClickListener {
        DialogCancelClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            upgradeAllDialog.dismiss();
        }
    }

    /** Upgrades every listed app that is not downloading or downloaded yet. */
    class DialogSureClickListener implements View.OnClickListener {
        DialogSureClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            // Skips statuses 100, 98 and 101, which getView draws as pause or install; rows in 0,
            // 99 or 103 start a download. The rows are not redrawn here; they follow the
            // broadcasts.
            for (AppInfo info : adapter.getList()) {
                if (info.nDownloadStatus != 100 && info.nDownloadStatus != 98 && info.nDownloadStatus != 101) {
                    DownloadService.startDownload(context, info);
                }
            }
            upgradeAllDialog.dismiss();
        }
    }

    /** Shows another group of four recommended apps. */
    class NextGroupClickListener implements View.OnClickListener {
        NextGroupClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            // Draws from appListCache; while fewer than four apps are cached, showGuessList
            // returns without changing anything.
            showGuessList(appListCache);
        }
    }

    /** A tapped recommended app opens its detail page. */
    class GuessAppClickListener implements View.OnClickListener {
        GuessAppClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            if (guessList == null) {
                return;
            }
            // Any view other than the first three images maps to index 3, which is the fourth
            // image.
            int index = v == guessImage1 ? 0 : v == guessImage2 ? 1 : v == guessImage3 ? 2 : 3;
            // Guards against a group shorter than four apps before opening the detail page.
            if (index < guessList.size()) {
                com.miritia.market.activity.DetailActivity.launch(getActivity(), guessList.get(index));
            }
        }
    }

    /** The recommended apps {data: [app]}, shown four at a time. */
    class RecommendCallback implements com.koushikdutta.async.future.FutureCallback<JsonObject> {
        RecommendCallback(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onCompleted(Exception e, JsonObject result) {
            if (e != null || result == null || !result.has("data") || !result.get("data").isJsonArray()) {
                return;
            }
            // Replaces the cache with a new list, which keeps any earlier subList view in
            // guessList valid.
            appListCache = parseAppList(result.getAsJsonArray("data"));
            showGuessList(appListCache);
        }
    }

    class IgnoreListClickListener implements View.OnClickListener {
        IgnoreListClickListener(UpgradeSecondFragment fragment) {
        }

        @Override
        public void onClick(View v) {
            com.miritia.market.activity.IgnoreUpgradeActivity.start(context);
        }
    }

    /** Opens or closes a row's actions. */
    class ExpandClickListener implements View.OnClickListener {
        private final int position;

        ExpandClickListener(UpgradeAdapter adapter, int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Flips the stored flag, which relies on resetCheckedPositions having filled this
            // position.
            checkedPositions.put(position, !checkedPositions.get(position));
            adapter.notifyDataSetChanged();
        }
    }

    /** Ignores the row's upgrade: it moves to the ignored list. */
    class DismissClickListener implements View.OnClickListener {
        private final int position;

        DismissClickListener(UpgradeAdapter adapter, int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Reads the item at the position captured when the row was drawn.
            AppInfo info = adapter.getItem(position);
            if (info == null) {
                return;
            }
            // Stores the ignore first, removes the row, resets positions because the indices
            // shift, and then recounts the header and footer from the database.
            storeUpgrade(info, "Ignore");
            adapter.removeAt(position);
            resetCheckedPositions();
            adapter.notifyDataSetChanged();
            showUpgradeCount();
        }
    }

    class UninstallClickListener implements View.OnClickListener {
        private final AppInfo item;

        UninstallClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The row is not removed here; the ACTION_NAVAPP_REMOVE branch of the receiver removes
            // the package from the maps and reloads the list.
            com.miritia.market.ctrl.UrlGet.unInstalledApp(context, item.packageString);
        }
    }

    /** In edit mode a tap selects or unselects the row's app. */
    class SelectItemClickListener implements View.OnClickListener {
        private final AppInfo item;

        SelectItemClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The boxed serverId serves as the key, so a second tap on the same app removes it
            // from the selection.
            Long key = Long.valueOf(item.serverId);
            if (selectedApps.get(key) != null) {
                selectedApps.remove(key);
            } else {
                selectedApps.put(key, item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** A tap on a row opens the app's detail page. */
    class ItemClickListener implements View.OnClickListener {
        private final AppInfo item;

        ItemClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Opens the same detail page as a recommended app tap, here for the row's app.
            com.miritia.market.activity.DetailActivity.launch(getActivity(), item);
        }
    }

    class InstallClickListener implements View.OnClickListener {
        private final AppInfo item;

        InstallClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Hands the downloaded package to DownloadService for installing.
            DownloadService.installApk(context, item);
        }
    }

    class PauseClickListener implements View.OnClickListener {
        private final AppInfo item;

        PauseClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Stops the download by its URL, the same key that removeApp uses to cancel downloads.
            DownloadService.stopDownload(item.apkurlString);
        }
    }

    class UpgradeClickListener implements View.OnClickListener {
        private final AppInfo item;

        UpgradeClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Starts the upgrade download; the row changes state only when broadcasts arrive.
            DownloadService.startDownload(context, item);
        }
    }

    class ResumeClickListener implements View.OnClickListener {
        private final AppInfo item;

        ResumeClickListener(UpgradeAdapter adapter, AppInfo item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Resuming calls the same startDownload as the upgrade button; only the row's label
            // and colours differ.
            DownloadService.startDownload(context, item);
        }
    }
}
