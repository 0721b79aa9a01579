/*
 * Shows a paged list of recommended apps; each row's button offers download, pause, resume,
 * install or open, chosen from its download state and whether the package is installed.
 * loadFirstPage and loadNextPage request pages of five. readPage parses each answer and merges
 * stored download state from AppDatabase. The page callbacks then replace or extend appList,
 * recompute the category headers in positionTitles and hand the list to the adapter. Installed
 * packages load once in the background through NavAppLoadTask. After that, a listener on the
 * application's shared broadcast receiver keeps them and the download progress current. Load-more
 * is enabled only while pages remain.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.miritia.market.R;
import com.miritia.market.base.BaseActivity;
import com.miritia.market.base.MyApplication;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.coustomview.XListView;
import com.miritia.market.ctrl.SizeFormatter;
import com.miritia.market.db.AppDatabase;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.model.EmptyStateView;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.SpecialInfo;
import com.miritia.market.util.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class GuessLikeActivity extends BaseActivity implements XListView.XListViewListener {

    XListView listView;

    GuessListAdapter adapter;

    EmptyStateView stateView;

    /**
     * Reused for every request: cleared, then refilled with query fragments that UrlBuilder.build
     * joins into the URL.
     */
    private ArrayList<String> requestParams;
    /**
     * Next page number to request: set to 2 after a first page loads and incremented after each
     * further page.
     */
    int page = 1;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuessLikeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guesslike);

        setTitleText("猜你喜欢");

        setLeftButton(R.drawable.ic_title_back, new BackClickListener(this));
        // initData must run first because the callbacks write into appList and getView reads
        // installedPackages. initListView must run before initAdapter, which attaches the adapter
        // and retry listener to the views it creates.
        initData();
        initListView();
        initAdapter();
        loadFirstPage();
        initReceiver();
        // Loads the installed packages off the main thread; until it finishes, every row is drawn
        // as not installed.
        new NavAppLoadTask().reset("");
    }

    /**
     * Keys are package names, and a row whose package is a key shows the open button. Replaced
     * wholesale when NavAppLoadTask finishes, then updated per install or removal by the download
     * listener.
     */
    HashMap<String, NavAppInfo> installedPackages;

    private void initData() {
        appList = new ArrayList<AppInfo>();
        requestParams = new ArrayList<String>();
        installedPackages = new HashMap<String, NavAppInfo>();
        channelId = MyApplication.getInstance().channelId;
    }

    private void initListView() {
        listView = (XListView) findViewById(R.id.guesslike_listview);

        // 设置空白图片与文字
        stateView = new EmptyStateView(GuessLikeActivity.this, listView);

    }

    private void initAdapter() {
        adapter = new GuessListAdapter(mContext);
        listView.setAdapter(adapter);

        // Both pull gestures start off; load-more is switched on only after a first page shows
        // that more pages remain.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);

        listView.setXListViewListener(this);

        // 设置重试选项
        stateView.setRetryListener(new GuessLikeRetryCallback(this));

    }

    /**
     * Ends the refresh and load-more indicators and stamps the refresh time. Load-more is turned
     * off when allLoaded is true, but never turned back on here; only the first-page callback does
     * that.
     */
    private void onRefreshDone(boolean allLoaded) {

        listView.stopRefresh();

        listView.stopLoadMore();

        String timeString = SizeFormatter.formatTime(System.currentTimeMillis());
        listView.setRefreshTime(timeString);

        if (allLoaded) {
            listView.setPullLoadEnable(false);
        }

    }

    /**
     * Binds AppInfo rows: the state label and its click action depend on installedPackages and
     * each app's nDownloadStatus, and a category header shows above rows listed in positionTitles.
     */
    class GuessListAdapter extends BaseListAdapter<AppInfo> {

        private DisplayImageOptions defaultIconOptions = SizeFormatter.getDisplayOptions(GuessLikeActivity.this.mContext, true, R.drawable.ic_default);

        private DisplayImageOptions specialIconOptions = SizeFormatter.getDisplayOptions(GuessLikeActivity.this.mContext, false, R.drawable.special_defualt);

        ArrayList<SpecialInfo> specialList;

        public GuessListAdapter(Context c) {
            super(c);
        }

        public void setSpecialList(ArrayList<SpecialInfo> list) {
            this.specialList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // The holder caches the view lookups on first inflate, so a recycled row skips
            // findViewById and only rebinds data.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.guesslike_list_item, null);

                holder.categoryTitle = (TextView) convertView.findViewById(R.id.guesslike_item_guesstype_title);

                holder.appIcon = (ImageView) convertView.findViewById(R.id.home_app_icon);
                holder.speedText = (TextView) convertView.findViewById(R.id.download_speed_tv);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.home_description_tv);

                holder.ratingLayout = convertView.findViewById(R.id.home_rating_layout);

                holder.appName = (TextView) convertView.findViewById(R.id.home_app_name);
                holder.hotTag = (TextView) convertView.findViewById(R.id.home_item_hot);
                holder.govTag = (TextView) convertView.findViewById(R.id.home_item_gov);
                holder.firstTag = (ImageView) convertView.findViewById(R.id.home_item_fir);
                holder.actionButton = convertView.findViewById(R.id.item_button);
                holder.actionButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                holder.progressText = (TextView) convertView.findViewById(R.id.home_progresstxt);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.home_download_progressBar);
                holder.hotCountText = (TextView) convertView.findViewById(R.id.home_hotcount);
                holder.sizeText = (TextView) convertView.findViewById(R.id.home_size);
                holder.downloadLayout = convertView.findViewById(R.id.home_donwload_layout);
                holder.stateText = (TextView) convertView.findViewById(R.id.home_download_state_text);
                holder.downloadingLayout = convertView.findViewById(R.id.home_fragment_downinglayout);
                holder.contentLayout = convertView.findViewById(R.id.home_app_content);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo info = getItem(position);
            holder.descriptionText.setText(info.description);
            holder.actionButton.setTag(info.apkurlString);
            holder.downloadLayout.setTag(info.serverId);
            holder.appName.setText(info.titleString);
            holder.sizeText.setText(info.sizeString);

            if (info.hot == 1) {
                holder.hotTag.setVisibility(View.VISIBLE);
            } else {
                holder.hotTag.setVisibility(View.GONE);
            }
            if (info.official == 1) {
                holder.govTag.setVisibility(View.VISIBLE);
            } else {
                holder.govTag.setVisibility(View.GONE);
            }

            // Counts above 9999 show in units of 10,000 with two decimals, truncated rather than
            // rounded. For example, 123456 gives 12 and a remainder padded to "3456", whose first
            // half "34" yields "12.34万人安装". Likewise, 10050 gives "1.00" from "0050".
            int hotcount = info.hotCount;
            if (hotcount > 9999) {
                int hotintval = hotcount / 10000;
                String remainder = String.format(java.util.Locale.US, "%04d", info.hotCount % 10000);
                holder.hotCountText.setText(hotintval + "." + remainder.substring(0, remainder.length() / 2) + "万人安装");
            } else {
                holder.hotCountText.setText(String.valueOf(hotcount) + "人安装");
            }

            SizeFormatter.displayImage(GuessLikeActivity.this.mContext, holder.appIcon, info.thumbUrlString, defaultIconOptions);

            holder.actionButton.setOnClickListener(new ItemClickListener(this, info));

            // An installed package takes precedence over any download state, so an installed app
            // shows the open button whatever its download record says.
            if (installedPackages.containsKey(info.packageString)) {
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("启动");
                holder.stateText.setTextColor(0xff59ab0c);
                holder.stateText.setBackgroundResource(R.drawable.bg_download_open);
                holder.downloadLayout.setOnClickListener(new OpenAppClickListener(this, info));
                // download finished, not installed yet
            } else if (info.nDownloadStatus == 101) {
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("安装");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                holder.downloadLayout.setOnClickListener(new InstallClickListener(this, info));

                // downloading or waiting
            } else if (info.nDownloadStatus == 100 || info.nDownloadStatus == 98) {
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.ratingLayout.setVisibility(View.GONE);
                holder.stateText.setText("暂停");
                holder.speedText.setText("");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                // Progress is loadedSize over size, as a percentage, and stays at 0 when size is 0
                // to avoid dividing by zero. For example, 3 MB of 12 MB gives 0.25 and a bar at
                // 25.
                float dd = 0f;
                if (info.size != 0)
                    dd = (1.0f * info.loadedSize / info.size);

                holder.progressBar.setProgress((int) (dd * 100f));
                holder.progressText.setText(SizeFormatter.formatSize(info.loadedSize) + "/" + info.sizeString);

                holder.downloadLayout.setOnClickListener(new PauseClickListener(this, info));

                // With a size of 0 the label reads 等待下载 instead of 暂停, while a click still pauses.
                if (info.size == 0) {
                    holder.stateText.setText("等待下载");
                }

                // paused
            } else if (info.nDownloadStatus == 103 || info.nDownloadStatus == 99) {
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.ratingLayout.setVisibility(View.GONE);
                float dd = 0f;
                if (info.size != 0)
                    dd = (1.0f * info.loadedSize / info.size);

                holder.progressBar.setProgress((int) (dd * 100f));
                holder.progressText.setText(SizeFormatter.formatSize(info.loadedSize) + "/" + info.sizeString);
                holder.stateText.setText("继续");
                holder.stateText.setTextColor(0xfff88b16);
                holder.stateText.setBackgroundResource(R.drawable.bg_download_pause);
                holder.speedText.setText("暂停中");
                holder.downloadLayout.setOnClickListener(new ResumeClickListener(this, info));

                // not downloaded yet
            } else if (info.nDownloadStatus == 0) {
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.VISIBLE);
                holder.stateText.setText("下载");
                holder.stateText.setTextColor(0xff1bbee1);
                holder.stateText.setBackgroundResource(R.drawable.download_state_text);
                holder.downloadLayout.setOnClickListener(new DownloadClickListener(this, info));
            }

            // positionTitles holds a header only where the category changes, so consecutive rows
            // of one category share a single header.
            if (positionTitles.containsKey(position)) {
                String title = positionTitles.get(position);
                holder.categoryTitle.setText(title);
                holder.categoryTitle.setVisibility(View.VISIBLE);
            } else {
                holder.categoryTitle.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView appName;
            ImageView appIcon;
            TextView descriptionText;
            TextView speedText;
            View downloadLayout;
            TextView stateText;
            ProgressBar progressBar;
            TextView progressText;
            TextView sizeText;
            TextView hotTag;
            TextView govTag;
            TextView hotCountText;
            ImageView firstTag;
            View downloadingLayout;
            View contentLayout;
            View actionButton;
            View ratingLayout;
            TextView categoryTitle;
        }

    }

    private int channelId;

    /**
     * Requests page 1 for GuessLikeFirstPageCallback to replace the list. The loading style shows
     * only when nothing is listed yet, so a reload keeps the current rows on screen.
     */
    final void loadFirstPage() {
        if (adapter.getCount() == 0)
            stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_LOADING);

        page = 1;

        requestParams.clear();

        // Each entry is a query fragment starting with &, in the order action, page, then a page
        // size of 5.
        requestParams.add("&a=" + "indexpos");
        requestParams.add("&page=" + page);
        requestParams.add("&pagesize=" + 5);

        String url = UrlBuilder.build(requestParams);

        Ion.with(mContext).load(url).asJsonObject().setCallback(new GuessLikeFirstPageCallback(this));

    }

    /**
     * Requests the page held in page without changing it. GuessLikeNextPageCallback advances page
     * only after a successful answer, so after a failure the next load-more asks for the same page
     * again.
     */
    private void loadNextPage() {

        requestParams.clear();

        requestParams.add("&a=" + "indexpos");
        requestParams.add("&page=" + page);
        requestParams.add("&pagesize=" + 5);

        String url = UrlBuilder.build(requestParams);

        Ion.with(mContext).load(url).asJsonObject().setCallback(new GuessLikeNextPageCallback(this));

    }

    /**
     * Builds one AppInfo per element, and elements must be JSON objects. When the local database
     * has a record with the same serverId, its download status, loaded and total size and package
     * name are copied in. That way rows reflect downloads already under way. getAppInfos is called
     * once per element.
     */
    public ArrayList<AppInfo> parseAppInfos(JsonArray array) {
        int size = array.size();
        ArrayList<AppInfo> list = new ArrayList<AppInfo>();

        for (int i = 0; i < size; i++) {
            JsonObject o = array.get(i).getAsJsonObject();
            AppInfo info = AppInfo.getAppInfoByJsonObject(o);

            ArrayList<AppInfo> infos = AppDatabase.getInstance(mContext).getAppInfos();

            for (int j = 0; j < infos.size(); j++) {

                AppInfo aa = infos.get(j);

                // Only the first record with a matching serverId is used; break ends the scan.
                if (aa.serverId != info.serverId)
                    continue;

                info.nDownloadStatus = aa.nDownloadStatus;

                info.loadedSize = aa.loadedSize;

                info.size = aa.size;

                info.packageString = aa.packageString;

                break;

            }

            list.add(info);

        }

        return list;

    }

    private MainBroadcastReceiver mainReceiver;

    /**
     * 初始化广播接收者
     */
    void initReceiver() {
        // Takes the receiver from MyApplication rather than registering one, and gives it a
        // listener that updates this list.
        mainReceiver = MyApplication.getInstance().getMainReceiver();
        mainReceiver.setListener(new GuessLikeDownloadListener(this));

    }

    /**
     * Maps a row position to the category header drawn above it; addPositionTitles rebuilds it as
     * pages arrive.
     */
    HashMap<Integer, String> positionTitles = new HashMap<Integer, String>();

    int lastRequestId = 0;

    /**
     * The list the adapter shows: the page callbacks fill it, and the download listener updates
     * its items in place.
     */
    ArrayList<AppInfo> appList;

    /**
     * Fetches the installed packages from MyApplication on a background thread, then stores the
     * result and redraws the rows on the UI thread.
     */
    class NavAppLoadTask extends AsyncTask<Void, Void, HashMap<String, NavAppInfo>> {

        @Override
        protected HashMap<String, NavAppInfo> doInBackground(Void... params) {

            return loadNavApps(params);
        }


        protected HashMap<String, NavAppInfo> loadNavApps(Void... params) {

            return MyApplication.getInstance().getNavApps();
        }

        @Override
        protected void onPostExecute(HashMap<String, NavAppInfo> result) {

            onNavAppsLoaded(result);
        }


        protected void onNavAppsLoaded(HashMap<String, NavAppInfo> result) {
            super.onPostExecute(result);
            installedPackages = result;
            adapter.notifyDataSetChanged();
        }

        /**
         * Starts the task; an AsyncTask may be executed only once, so every load needs a new
         * instance.
         */
        public void reset(String packageName) {
            execute();
        }
    }

    @Override
    public void onRefresh() {

        loadFirstPage();

    }

    @Override
    public void onLoadMore() {

        loadNextPage();
    }

    @Override
    public void onLoadFinished() {
        listView.stopLoading();
    }

    /** Pages the server has for the list (pagecount of the last answer). */
    int pageCount = 1;

    /**
     * Puts a row's category above it where the category changes from the row before (from the
     * row at position on).
     */
    void addPositionTitles(int from) {
        // A start of 0 drops every earlier header. An append passes the old size and keeps the
        // earlier headers.
        if (from == 0) {
            positionTitles.clear();
        }
        for (int i = from; i < appList.size(); i++) {
            String type = appList.get(i).typeString;
            // The row at from is compared with the last row already listed, so a page that
            // continues the same category adds no header. Example: types A, A, B give headers at 0
            // (A) and 2 (B); a null or empty type never gets one.
            String before = i > 0 ? appList.get(i - 1).typeString : null;
            if (type != null && type.length() > 0 && !type.equals(before)) {
                positionTitles.put(i, type);
            }
        }
    }

    /** Reads one page of the answer {data: [app], pagecount}; null if it has none. */
    ArrayList<AppInfo> readPage(Exception e, JsonObject result) {
        // Null for a network error, a missing result, or a data field that is absent or not an
        // array; both callbacks treat null as a failed load.
        if (e != null || result == null || !result.has("data") || !result.get("data").isJsonArray()) {
            return null;
        }
        // pagecount is optional; without it, the last known count stays in force.
        if (result.has("pagecount")) {
            pageCount = result.get("pagecount").getAsInt();
        }
        return parseAppInfos(result.getAsJsonArray("data"));
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener(GuessLikeActivity activity) {
        }

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class GuessLikeRetryCallback implements EmptyStateView.EmptyInterface {
        GuessLikeRetryCallback(GuessLikeActivity activity) {
        }

        @Override
        public void doRetry() {
            loadFirstPage();
        }
    }

    /** The first page replaces the list; a failure on an empty list offers a retry. */
    class GuessLikeFirstPageCallback implements com.koushikdutta.async.future.FutureCallback<JsonObject> {
        GuessLikeFirstPageCallback(GuessLikeActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, JsonObject result) {
            ArrayList<AppInfo> list = readPage(e, result);
            if (list == null) {
                onRefreshDone(false);
                // The retry view shows only when nothing is listed, so a failed reload keeps the
                // rows already shown.
                if (adapter.getCount() == 0) {
                    stateView.setStyle(EmptyStateView.EmptyStyle.EmptyStyle_RETRY);
                }
                return;
            }
            appList.clear();
            appList.addAll(list);
            addPositionTitles(0);
            adapter.setList(appList);
            stateView.setStyle(list.isEmpty() ? EmptyStateView.EmptyStyle.EmptyStyle_NODATA
                    : EmptyStateView.EmptyStyle.EmptyStyle_NORMAL);
            // Page 1 is in, so the next request is page 2, and load-more stays on only while 2 is
            // within pageCount. For example, pagecount 1 turns it off and marks the list fully
            // loaded, while pagecount 3 leaves it on.
            page = 2;
            listView.setPullLoadEnable(page <= pageCount);
            onRefreshDone(page > pageCount);
        }
    }

    /** A next page is appended to the list. */
    class GuessLikeNextPageCallback implements com.koushikdutta.async.future.FutureCallback<JsonObject> {
        GuessLikeNextPageCallback(GuessLikeActivity activity) {
        }

        @Override
        public void onCompleted(Exception e, JsonObject result) {
            ArrayList<AppInfo> list = readPage(e, result);
            if (list == null) {
                onRefreshDone(false);
                return;
            }
            // Headers are recomputed only from the first appended row, which is compared with the
            // last existing row.
            int from = appList.size();
            appList.addAll(list);
            addPositionTitles(from);
            adapter.setList(appList);
            // Advances only after success. With pageCount 3, loading page 3 sets page to 4, and
            // onRefreshDone then turns load-more off.
            page++;
            onRefreshDone(page > pageCount);
        }
    }

    /** A tap on a row opens the app's detail page. */
    class ItemClickListener implements View.OnClickListener {
        private final AppInfo info;

        ItemClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            DetailActivity.launch(GuessLikeActivity.this, info);
        }
    }

    class OpenAppClickListener implements View.OnClickListener {
        private final AppInfo info;

        OpenAppClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            com.miritia.market.ctrl.UrlGet.openApp(mContext, info.packageString);
        }
    }

    class InstallClickListener implements View.OnClickListener {
        private final AppInfo info;

        InstallClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            com.miritia.market.ctrl.DownloadService.installApk(mContext, info);
        }
    }

    class PauseClickListener implements View.OnClickListener {
        private final AppInfo info;

        PauseClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Pausing is keyed by the download URL, while resume and a fresh download pass the
            // whole AppInfo.
            com.miritia.market.ctrl.DownloadService.stopDownload(info.apkurlString);
        }
    }

    class ResumeClickListener implements View.OnClickListener {
        private final AppInfo info;

        ResumeClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Resume and a first download both call startDownload; only the row's status decides
            // which label is shown.
            com.miritia.market.ctrl.DownloadService.startDownload(mContext, info);
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        private final AppInfo info;

        DownloadClickListener(GuessListAdapter adapter, AppInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            com.miritia.market.ctrl.DownloadService.startDownload(mContext, info);
        }
    }

    /** Download states and installs change the rows' buttons. */
    class GuessLikeDownloadListener implements com.miritia.market.model.interfaceholder.OnBroadcastReviceListener {
        GuessLikeDownloadListener(GuessLikeActivity activity) {
        }

        /** The listed app of that download, with its state taken over; null if not listed. */
        private AppInfo update(AppInfo info) {
            if (info == null) {
                return null;
            }
            // Matches by serverId and stops at the first hit. The object in appList itself is
            // changed, so notifyDataSetChanged redraws it with the new state.
            for (AppInfo item : appList) {
                if (item.serverId == info.serverId) {
                    item.nDownloadStatus = info.nDownloadStatus;
                    item.loadedSize = info.loadedSize;
                    // A zero size or empty package name in the event does not overwrite values
                    // already known for the row.
                    if (info.size != 0) {
                        item.size = info.size;
                    }
                    if (!android.text.TextUtils.isEmpty(info.packageString)) {
                        item.packageString = info.packageString;
                    }
                    return item;
                }
            }
            return null;
        }

        @Override
        public void downloadProgress(AppInfo info) {
            // Redraws only when the event concerns a listed app.
            if (update(info) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void downRefesh(AppInfo info) {
            if (update(info) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void addApp(NavAppInfo info) {
            // Install and removal events update installedPackages, which getView checks before any
            // download state.
            installedPackages.put(info.packageString, info);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void removeApp(String packageString) {
            installedPackages.remove(packageString);
            adapter.notifyDataSetChanged();
        }

        /**
         * The remaining events do not concern this list and are left empty.
         */
        @Override
        public void downlistnum(ArrayList<AppInfo> infos) {
        }

        @Override
        public void AppUpgradeNum(ArrayList<AppInfo> infos) {
        }

        @Override
        public void netchange(ArrayList<AppInfo> infos) {
        }

        @Override
        public void deletAPK(AppInfo appInfo) {
        }

        @Override
        public void loginOK(com.miritia.market.model.member.UserBaseInfo info) {
        }

        @Override
        public void modif(String string, com.miritia.market.model.member.UserBaseInfo info) {
        }

        @Override
        public void unlogin() {
        }
    }
}
