/*
 * Runs the app-management screen: a grid of six tools, an update bar with up to four upgradable
 * apps, a badge count, and a score panel. Tapping the score panel kills the running non-system
 * apps. onCreate finds the views, fills the grid, binds the listeners and shows a first score
 * based on memory use, then asks for upgrade info; onStart asks for statistics, whose answer
 * refreshes the storage text. The tap runs CleanTask twice, scan then kill, then raises the score
 * and counts it up with ScoreTimerTask on a Timer. The callbacks and listeners are static classes
 * that write back into the activity's fields, such as badgeCount and score.
 */
package com.miritia.market.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.commonlib.bean.RunningAppInfo;
import com.commonlib.bean.StorageInfo;
import com.commonlib.utils.FormatUtils;
import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.ProcessUtils;
import com.obmevan.metroloading.MetroLoadingView;
import com.miritia.market.R;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.adapter.baseAdapter.BasePagerAdapter;
import com.miritia.market.io.net.api.StatisticsApi;
import com.miritia.market.io.api.request.UpdateInfoApi;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.UpgradeInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;
import com.miritia.market.fragment.ManagerSettingFragment;
import com.miritia.market.fragment.ManagerUninstallFragment;
import com.miritia.market.fragment.ManagerUpdateFragment;
import com.miritia.market.manager.download.DownloadCountManager;
import com.miritia.market.util.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 说明：应用管理中心
 */

public class ManagerActivity extends BaseActivity implements View.OnClickListener {

    /** 更新栏上的图标数 */
    private static final int ICON_COUNT = 4;
    View moreButton;
    private GridView gridView;
    private GridAdapter gridAdapter;
    /** 下载数控件 */
    private TextView downloadCountView;
    /** 徽章数控件 */
    private TextView badgeView;
    private TextView scoreView;
    private ImageView bgView;
    private TextView descView;
    TextView oneKeyText;

    private MetroLoadingView loadingView;
    /** 图片 */
    ImageView[] iconViews = new ImageView[ICON_COUNT];
    /** 标签 */
    TextView[] labelViews = new TextView[ICON_COUNT];
    /** 搜索按钮控件 */
    private ImageView searchButton;
    /**
     * Created anew for each count-up; ScoreTimerTask cancels it once the shown number reaches
     * score.
     */
    Timer timer;
    /** 下载管理 */
    private DownloadCountManager downloadManager = DownloadCountManager.getInstance();
    /** 徽章数 */
    int badgeCount;

    /**
     * The score last set, kept within 0 to 100; startProgress never lowers it.
     */
    int score = 0;

    private boolean isCleaning = false;

    /**
     * Reads badgeCount when the upgrade cell is tapped.
     */
    AdapterView.OnItemClickListener onItemClickListener = new ManagerGridItemClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so the flag is already false while BaseActivity's
        // onCreate runs.
        statusBarTint = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_manager);

        // initViews must come first: the later steps use the views it finds, and bindListeners
        // also sets the first score through startProgress(true).
        initViews();
        setupGrid();
        bindListeners();
        loadUpdateInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so the storage text is refreshed each time
        // the screen comes back.
        loadStatistics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released once and then nulled, so a second destroy does not release it again.
        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }
    }

    private void initViews() {
        moreButton = findViewById(R.id.manager_recommendmore);
        gridView = (GridView)findViewById(R.id.manager_gridView);

        // Four slots, matching ICON_COUNT, which UpdateInfoCallback fills by index.
        iconViews[0] = (ImageView) findViewById(R.id.fragmet_manager_updatebar_ic1);
        iconViews[1] = (ImageView) findViewById(R.id.fragmet_manager_updatebar_ic2);
        iconViews[2] = (ImageView) findViewById(R.id.fragmet_manager_updatebar_ic3);
        iconViews[3] = (ImageView) findViewById(R.id.fragmet_manager_updatebar_ic4);

        labelViews[0] = (TextView) findViewById(R.id.fragmet_manager_updatebar_tv1);
        labelViews[1] = (TextView) findViewById(R.id.fragmet_manager_updatebar_tv2);
        labelViews[2] = (TextView) findViewById(R.id.fragmet_manager_updatebar_tv3);
        labelViews[3] = (TextView) findViewById(R.id.fragmet_manager_updatebar_tv4);

        oneKeyText = (TextView) findViewById(R.id.one_key_text);
        loadingView = (MetroLoadingView) findViewById(R.id.running_progress);
        searchButton = (ImageView) findViewById(R.id.manager_search);
        scoreView = (TextView) findViewById(R.id.run_score);
        bgView = (ImageView) findViewById(R.id.run_bg);
        descView = (TextView) findViewById(R.id.run_desc);
    }

    private void setupGrid() {
        setupHeader();
        populateGrid();
    }

    private void bindListeners() {
        moreButton.setOnClickListener(this);

        gridView.setOnItemClickListener(onItemClickListener);

        searchButton.setOnClickListener(this);
        bgView.setOnClickListener(this);
        startProgress(true);
    }

    private void populateGrid() {
        // Titles and icons are parallel arrays: index i of each makes cell i. The order must match
        // the positions in ManagerGridItemClickListener and the 0 and 1 cases in GridAdapter.
        final String[] itemTitles = {
            "应用升级","下载管理","应用卸载","助手设置","分享助手","关于助手"};
        final int[] icons = {
            R.mipmap.ic_upgrade,R.mipmap.ic_download,R.mipmap.ic_uninstall, R.mipmap.ic_intercalate, R.mipmap.ic_share,R.mipmap.ic_about
        };
        gridAdapter = new GridAdapter(this);
        gridView.setAdapter(gridAdapter);
        List<GridItem> items = new ArrayList<>();
        for (int i = 0; i < itemTitles.length; i++) {
            GridItem item = new GridItem();
            item.title = itemTitles[i];
            item.iconRes = icons[i];
            items.add(item);
        }

        gridAdapter.setData(items);
    }

    private void setupHeader() {

    }

    private void loadUpdateInfo() {
        UpdateInfoApi.getInstance().request(new UpdateInfoCallback(this));
    }

    private void loadStatistics() {
        StatisticsApi.getInstance().request(new StatisticsCallback(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.run_bg:
                // Starts the scan pass; its onPostExecute chains the kill pass.
                new CleanTask(this, CleanTask.MODE_SCAN).execute();
                EventLogger.onEvent(this,"管理_一键优化");
                break;
            case R.id.manager_search:
                SearchActivity.launch(this);
                break;

            case R.id.manager_recommendmore:
                SimpleAppListActivity.startRecommend(this,"热门推荐");
                EventLogger.onEvent(this,"管理_热门推荐");
                break;
        }
    }



    class GridAdapter extends BaseListAdapter<GridItem> {
        public GridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when one is given, inflating only when there is none.
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_manager_gridview_item, null);
            }
            ImageView imageView = (ImageView)view.findViewById(R.id.manager_item_imageView);
            TextView label = (TextView)view.findViewById(R.id.manager_item_title);

            GridItem item = getItem(position);
            imageView.setImageResource(item.iconRes);
            label.setText(item.title);
            // Cell 1 (downloads) and cell 0 (upgrade) both carry a count label with the same id.
            // The first view made for each is kept: the download one is bound to
            // DownloadCountManager, the upgrade one is shown through updateBadge.
            if (position == 1 && downloadCountView == null) {
                downloadCountView = (TextView) view.findViewById(R.id.tv_down_number);
                downloadManager.bindCountView(downloadCountView);
            } else if (position == 0 && badgeView == null) {
                badgeView = (TextView) view.findViewById(R.id.tv_down_number);
                updateBadge();
            }

            return view;
        }
    }

    class TabPagerAdapter extends BasePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    /** 更新徽章 */
    final void updateBadge() {
        if (badgeView != null) {
            // A count of 0 hides the badge instead of showing "0".
            if (badgeCount == 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText("" + badgeCount);
            }
        }
    }

    private void startProgress(boolean initial) {

        Random random = new Random();
        int initialScore;
        // The first score comes from the share of memory in use; after cleaning, it is drawn from
        // 95 to 100.
        if (initial) {
            long current = AppLauncher.getAvailableMemory(this);
            long max = AppLauncher.getTotalMemory(this);
            // Used memory as a percentage, e.g. total 4000 and available 1000 give (4000 - 1000) /
            // 4000 * 100 = 75.
            double percent = (double) (max - current) / (double) max * 100;
            // Below 50 % used, the score is drawn from 98 to 100.
            if (percent < 50) {
                initialScore = 98 + random.nextInt(3);
            } else {
                // From 50 % up, the score falls linearly: 50 % gives 100, 75 % gives 50, 90 %
                // gives 20.
                initialScore = (int) ((100 - percent) / 50 * 100);
            }
        } else {
            initialScore = 95 + random.nextInt(6);
        }

        // The score only rises and is capped at 100, e.g. a score of 98 followed by a draw of 95
        // stays 98.
        score = Math.min(100, Math.max(initialScore, score));

        // The first score is shown at once; after cleaning, the score counts up from 1 every 20
        // ms, starting 50 ms after the call.
        if (initial) {
            setScore(score);
        } else {
            timer = new Timer();
            timer.schedule(new ScoreTimerTask(this, initial), 50, 20);
        }
    }

    private void setScore(int score) {
        // Below 50 red, 50 to 79 yellow, 80 and up white.
        if (score < 50) {
            scoreView.setTextColor(0xffff0000);
        } else if (score < 80) {
            scoreView.setTextColor(0xffffff00);
        } else {
            scoreView.setTextColor(0xffffffff);
        }
        scoreView.setText("" + score);
    }

    private void setOptimizing(boolean optimizing) {
        // While optimizing, the score, description and panel are hidden behind the running loading
        // animation; afterwards they come back and the label says the work is done.
        if (optimizing) {
            descView.setVisibility(View.INVISIBLE);
            scoreView.setVisibility(View.INVISIBLE);
            bgView.setVisibility(View.INVISIBLE);
            loadingView.start();
            oneKeyText.setText("加速中...");
            oneKeyText.setTextColor(getResources().getColor(R.color.new_btn_finish));
        } else {
            descView.setVisibility(View.VISIBLE);
            scoreView.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.VISIBLE);
            loadingView.stop();
            oneKeyText.setText("优化完毕");
            oneKeyText.setTextColor(getResources().getColor(R.color.white));
        }
    }


    class CleanTask extends AsyncTask<Void, Void, Void> {

        /**
         * MODE_SCAN collects the running non-system apps; MODE_KILL kills the processes of the
         * apps it was handed.
         */
        public static final int MODE_SCAN = 1;
        public static final int MODE_KILL = 2;

        private Context context;
        private int mode;
        /**
         * Filled on the background thread in scan mode and read in onPostExecute on the UI thread,
         * which runs after doInBackground has finished.
         */
        private List<RunningAppInfo> apps = new ArrayList<>();

        public CleanTask(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs for both passes, so the loading view stays on from the scan until the kill pass
            // ends.
            setOptimizing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mode == MODE_SCAN) {
                // Only non-system apps are kept for killing.
                List<RunningAppInfo> runningAppInfos = ProcessUtils.getRunningApps(context.getApplicationContext(), false);
                for (RunningAppInfo info : runningAppInfos) {
                    if (!info.isSystemApp) {
                        apps.add(info);
                    }
                }
                return null;
            } else if (mode == MODE_KILL) {
                ActivityManager am = ((ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
                // Each app is killed by its process name, through the activity manager.
                for (RunningAppInfo app : apps) {
                    ProcessUtils.killProcess(am, app.processName);
                }

                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mode == MODE_SCAN) {
                // A new task is needed because an AsyncTask instance runs only once.
                CleanTask killTask = new CleanTask(context, MODE_KILL);
                // hand the scanned apps over to the kill pass
                killTask.apps.addAll(apps);
                killTask.execute();
            } else if (mode == MODE_KILL) {
                // Ends the loading view and counts the score up to the new value.
                setOptimizing(false);
                startProgress(false);
            }
        }
    }

    /**
     * One grid cell: its title and icon resource.
     */
    class GridItem {
        String title;
        int iconRes;
    }

    /**
     * Opens the tool of the grid cell, in the order of populateGrid: upgrade, downloads,
     * uninstall, settings, share, about.
     */
    static class ManagerGridItemClickListener implements AdapterView.OnItemClickListener {
        private final ManagerActivity activity;

        ManagerGridItemClickListener(ManagerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    Bundle params = new Bundle();
                    // The upgrade screen gets the current badge count under UPDATE_KEY.
                    params.putInt(ManagerUpdateFragment.UPDATE_KEY, activity.badgeCount);
                    FragmentContainerActivity.start(activity, ManagerUpdateFragment.class.getName(), params);
                    EventLogger.onEvent(activity, "管理_应用升级");
                    break;
                case 1:
                    ManagerDLActivity.start(activity);
                    EventLogger.onEvent(activity, "管理_下载管理");
                    break;
                case 2:
                    FragmentContainerActivity.start(activity, ManagerUninstallFragment.class.getName(), null);
                    EventLogger.onEvent(activity, "管理_应用卸载");
                    break;
                case 3:
                    FragmentContainerActivity.start(activity, ManagerSettingFragment.class.getName(), null);
                    EventLogger.onEvent(activity, "管理_助手设置");
                    break;
                case 4:
                    ShareActivity.start(activity);
                    break;
                case 5:
                    AboutActivity.launch(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts the shown score up to the new score, one point a tick on the UI thread, then stops
     * the timer.
     */
    static class ScoreTimerTask extends TimerTask {
        private final ManagerActivity activity;
        private final boolean initial;
        private int shown;

        ScoreTimerTask(ManagerActivity activity, boolean initial) {
            this.activity = activity;
            this.initial = initial;
        }

        @Override
        public void run() {
            // Runs on the Timer thread; once shown reaches score, both this task and its Timer are
            // cancelled. For a score of 97, that means 97 updates, with the 98th run cancelling.
            if (shown >= activity.score) {
                cancel();
                activity.timer.cancel();
                return;
            }
            shown++;
            // Copied into a final local so each posted Runnable shows its own number, not a later
            // value of shown.
            final int value = shown;
            // Views may only be touched on the UI thread, so the update is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setScore(value);
                }
            });
        }
    }

    /**
     * The installed apps with a newer version on the market: their count on the upgrade tool's
     * badge, the first ones in the update bar.
     */
    static class UpdateInfoCallback extends BaseDataSourceCallback<Void, UpgradeInfo> {
        private final ManagerActivity activity;

        UpdateInfoCallback(ManagerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, UpgradeInfo result) {
            // Skips all view updates once the screen is finishing; a null result changes nothing.
            if (activity.isFinishing() || result == null) {
                return;
            }
            // A null list counts as no upgrades, which hides the badge and all four slots.
            List<AppInfo> apps = result.getUpgradeInfos() == null ? new ArrayList<AppInfo>() : result.getUpgradeInfos();
            activity.badgeCount = apps.size();
            activity.updateBadge();
            // Slots below the app count show that app's icon and title; the rest are hidden. With
            // 2 apps, slots 0 and 1 show, 2 and 3 are gone.
            for (int i = 0; i < ICON_COUNT; i++) {
                if (i < apps.size()) {
                    activity.iconViews[i].setVisibility(View.VISIBLE);
                    activity.labelViews[i].setVisibility(View.VISIBLE);
                    Glide.with(activity).load(apps.get(i).getThumb()).placeholder(R.mipmap.def_special_icon).into(activity.iconViews[i]);
                    activity.labelViews[i].setText(apps.get(i).getTitle());
                } else {
                    activity.iconViews[i].setVisibility(View.GONE);
                    activity.labelViews[i].setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            // A failed request hides the badge.
            activity.badgeCount = 0;
            activity.updateBadge();
        }
    }

    /**
     * Once the statistics request is answered (or failed), the text under the score tells the
     * phone's storage use.
     */
    static class StatisticsCallback extends BaseDataSourceCallback<Void, List<AppInfo>> {
        private final ManagerActivity activity;

        StatisticsCallback(ManagerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Void param, List<AppInfo> result) {
            // The returned apps are not used; only the storage text is refreshed.
            showStorage();
        }

        @Override
        public void onFailure(Void param, Throwable throwable) {
            showStorage();
        }

        private void showStorage() {
            if (activity.isFinishing()) {
                return;
            }
            StorageInfo in = FormatUtils.getInternalStorageInfo();
            // Without storage info both sizes are 0, so the text shows a zero size for used and
            // total.
            long total = in == null ? 0 : in.totalSize;
            long free = in == null ? 0 : in.availableSize;
            // Used storage is total minus available, shown as used/total.
            activity.descView.setText("存储已用" + FormatUtils.formatFileSize(total - free)
                    + "/" + FormatUtils.formatFileSize(total));
        }
    }
}
