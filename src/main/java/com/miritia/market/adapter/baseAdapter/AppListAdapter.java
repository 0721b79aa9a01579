/*
 * Binds a list of AppInfo items to a ListView and keeps each row's download button, progress area
 * and rank badge in step with download and install events. getView builds or recycles a row, tags
 * its progress area with the apk URL and fills it from the item. Button taps go through
 * onDownloadButtonClick to DownloadManager or the installer. Two receivers, added and removed as a
 * pair by registerReceivers and unregisterReceivers, copy download state into the shared item list
 * and redraw the visible row found by that URL tag. Install outcomes arrive through the
 * ApkInstallChecker listener and the package broadcast, and change the item's status before the
 * list is refreshed.
 */
package com.miritia.market.adapter.baseAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.commonlib.utils.ToastUtils;
import com.lib.download.DownloadDirectory;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.DownloadManager;
import com.miritia.market.base.MyApplication;
import com.miritia.market.R;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.model.BaseListAdapter;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.List;

public class AppListAdapter extends BaseListAdapter<AppInfo> implements View.OnClickListener, ApkInstallChecker.SilentInstallListener {
    /**
     * Captured from the parent on the first getView call. Until then MyBroadcastReceiver ignores
     * every broadcast; afterwards it is used to find on-screen rows by their apk URL tag.
     */
    ListView listView = null;
    public Context context;
    protected BroadcastReceiver receiver = new MyBroadcastReceiver();
    public ApkInstallChecker installManager;
    private boolean showRank;//是否显示排序名次
    /**
     * Added to a row's position to give its zero-based rank, so a page whose first row is rank 20
     * passes 20.
     */
    private int rankOffset;//应用的在列表中基准名次
    /**
     * Holds this adapter so it can reset the item of an installed package; it is registered on the
     * app's local broadcast manager, separately from receiver.
     */
    private BroadcastReceiver downloadReceiver = new AppStateReceiver(this);

    public AppListAdapter(Context context) {
        super(context);
        this.context = context;
        installManager = new ApkInstallChecker(context);
        // Both constructors make this adapter the installer's listener, so silent-install failures
        // come back to onSilentInstallFailed.
        installManager.setListener(this);
        showRank = false;
    }

    public AppListAdapter(Context context, boolean showRank, int rankOffset) {
        super(context);
        this.context = context;
        this.showRank = showRank;
        this.rankOffset = rankOffset;
        installManager = new ApkInstallChecker(context);
        installManager.setListener(this);
    }

    /**
     * Inflates and looks up child views only when no recycled row is passed in, and otherwise
     * reuses the holder stored as the row's tag. Every field is then rebound, because a recycled
     * row may have shown another item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (listView == null) {
            listView = (ListView) parent;
        }
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_applist_item, null);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.applist_progressBar);
            holder.icon = (ImageView) convertView.findViewById(R.id.applist_icon);
            holder.downloadButton = (Button) convertView.findViewById(R.id.applist_downloadbtn);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.applist_ratingBar);
            holder.title = (TextView) convertView.findViewById(R.id.applist_title);
            holder.desc = (TextView) convertView.findViewById(R.id.applist_des);
            holder.hotCount = (TextView) convertView.findViewById(R.id.applist_hotcount);
            holder.size = (TextView) convertView.findViewById(R.id.applist_size);
            holder.loadSize = (TextView) convertView.findViewById(R.id.applist_loadsize);
            holder.downloadSpeed = (TextView) convertView.findViewById(R.id.applist_downloadspeed);
            holder.rankNum = (TextView) convertView.findViewById(R.id.rank_num);
            holder.dividerLine = convertView.findViewById(R.id.layout_applist_item_line);
            holder.hotCountLayout = convertView.findViewById(R.id.applist_hotcount_layot);
            holder.progressLayout = convertView.findViewById(R.id.applist_progress_layot);

            // The holder is stored under a keyed tag so the plain tag on this view stays free for
            // the apk URL. The receiver finds this view by URL and then reads the holder back
            // through this key.
            holder.progressLayout.setTag(R.id.tag_viewholder, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The first row hides its divider with INVISIBLE, which still reserves the divider's
        // space.
        if (position == 0) {
            holder.dividerLine.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerLine.setVisibility(View.VISIBLE);
        }
        final AppInfo item = getItem(position);
        // Reset on every bind, because otherwise a recycled row would still match findViewWithTag
        // for the URL of the item it showed before.
        holder.progressLayout.setTag(item.getApkUrl());
        // updateProgressLayout must run first, since updateProgress only writes when the progress
        // area has been made visible.
        updateProgressLayout(holder, item);
        updateProgress(holder, item);
        Glide.with(context).load(item.getThumb()).asBitmap().placeholder(R.mipmap.def_special_icon).centerCrop().into(holder.icon);
        holder.title.setText(item.getTitle());
        holder.size.setText(item.getApkSize());
        holder.ratingBar.setRating(item.getRate());
        holder.hotCount.setText(FormatUtils.formatCount(item.getHotcount()) + "人安装");
        holder.desc.setText(item.getDesc());
        holder.downloadButton.setText(DownloadStatusFormatter.getStatusText(item.getDownloadStatus()));
        // 检测应用状态
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadButtonClick(v, item);
            }
        });
        // When showRank is false, nothing here touches the badge.
        if (showRank) {
            holder.rankNum.setVisibility(View.VISIBLE);
            setRankBadge(holder.rankNum, position);
        }
        // Status 8 is the value onInstallSuccess sets and the one a tap turns into launching the
        // app. It gets the orange button, and every other status gets the blue one.
        if (item.getDownloadStatus() == 8) {
            holder.downloadButton.setBackgroundResource(R.drawable.shape_btn_orange);
        } else {
            holder.downloadButton.setBackgroundResource(R.drawable.shape_btn_blue);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public class ViewHolder {
        public LinearLayout container;
        public ImageView icon;
        public ImageView arrowIcon;
        public ImageButton moreButton;
        public TextView title;
        public TextView size;
        public TextView downloadSpeed;
        public TextView loadSize;
        public RatingBar ratingBar;
        public TextView desc;
        public TextView versionText;
        public TextView hotCount;
        public ProgressBar progressBar;
        public Button downloadButton;
        public TextView rankNum;

        public View detailLayout;
        public View starLayout;
        public View infoLayout;
        public View bottomLayout;
        public View progressLayout;
        public View dividerLine;
        public View hotCountLayout;

        protected ViewHolder() {
        }
    }

    /**
     * Statuses 7, 2 and 3 show the progress area in place of the install count. Both views switch
     * between VISIBLE and INVISIBLE rather than GONE, so the row's layout does not shift when they
     * swap.
     */
    protected void updateProgressLayout(ViewHolder holder, AppInfo item) {
        if (item.getDownloadStatus() == 7 || item.getDownloadStatus() == 2 || item.getDownloadStatus() == 3) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.hotCountLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.hotCountLayout.setVisibility(View.VISIBLE);
            holder.progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The percent is computed in long before the int cast. For example, 512 loaded of 2048 total
     * gives 51200 / 2048 = 25. A zero or negative total shows zero progress instead of dividing by
     * zero. Status 3 then overwrites the speed text with the paused label.
     */
    protected void updateProgress(ViewHolder holder, AppInfo appInfo) {
        if (holder.progressLayout.getVisibility() == View.VISIBLE) {
            long loadSize = appInfo.getLoadedSize();
            long totalSize = appInfo.getTotalSize();
            if (appInfo.getTotalSize() > 0) {
                holder.progressBar.setProgress((int) (appInfo.getLoadedSize() * 100 / appInfo.getTotalSize()));
                holder.loadSize.setText(FormatUtils.formatSize(loadSize) + "/" + FormatUtils.formatSize(totalSize));
                holder.downloadSpeed.setText(FormatUtils.formatSpeed(appInfo.getDownloadSpeed()) + "/S");
            } else {
                holder.progressBar.setProgress(0);
                holder.loadSize.setText("0B/0B");
                holder.downloadSpeed.setText("0B/S");
            }
            if (appInfo.getDownloadStatus() == 3) {
                holder.downloadSpeed.setText("已暂停");
            }
        }
    }

    /**
     * Sets the first item with this package to status 5, the status whose tap calls tryInstallApk,
     * so the user can retry by hand. It then shows a toast and refreshes the list; a package not
     * in the list changes nothing.
     */
    @Override
    public void onSilentInstallFailed(String packageName) {
        List<AppInfo> data = getList();
        for (int i = 0; i < data.size(); i++) {
            AppInfo appInfo = data.get(i);
            if (appInfo.getPackageName().equals(packageName)) {
                appInfo.setDownloadStatus(5);
                ToastUtils.showToast(context, appInfo.getTitle() + "快速安装失败，请尝试手动安装");
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Sets the button text before the outcome is known and lets the callbacks restore it when
     * DownloadManager reports that the download cannot proceed. Statuses 0 and 4 start a download,
     * 2 pauses, 3 resumes, 5 installs, 8 launches the package, and any other status is ignored.
     */
    public void onDownloadButtonClick(final View v, final AppInfo appInfo) {
        switch (appInfo.getDownloadStatus()) {
            case 0:
            case 4:
                ((Button) v).setText(DownloadStatusFormatter.getStatusText(1));
                DownloadManager.getInstance().startDownload(context, appInfo, new StartDownloadCallback(this, v));
                break;
            case 2:
                ((Button) v).setText(DownloadStatusFormatter.getStatusText(3));
                DownloadManager.getInstance().pauseDownload(appInfo);
                break;
            case 3:
                ((Button) v).setText(DownloadStatusFormatter.getStatusText(1));
                DownloadManager.getInstance().startDownload(context, appInfo, new ResumeDownloadCallback(this, v));
                break;
            case 5:
                // The status 9 text is shown only when the installer reports that it accepted the
                // install.
                if (tryInstallApk(appInfo)) {
                    ((Button) v).setText(DownloadStatusFormatter.getStatusText(9));
                }
                break;

            case 8:
                AppLauncher.launchApp(context, appInfo.getPackageName());
                break;
            default:
                break;
        }
    }

    private boolean tryInstallApk(AppInfo appInfo) {
        // The package name and .apk are appended directly to the directory string with no
        // separator inserted. For example, com.example.app becomes the directory string followed
        // by com.example.app.apk.
        String path = DownloadDirectory.getDownloadDir() + appInfo.getPackageName() + ".apk";
        return installManager.installApk(appInfo, path);
    }

    /**
     * Registers receiver through DownloadManager and downloadReceiver on the local broadcast
     * manager with the download intent filter; unregisterReceivers removes the same two objects.
     */
    public void registerReceivers() {
        DownloadManager.registerReceiver(receiver);
        MyApplication.localBroadcastManager.registerReceiver(downloadReceiver, DownloadIntentFilters.getIntentFilter());
    }

    public void unregisterReceivers() {
        DownloadManager.unregisterReceiver(receiver);
        MyApplication.localBroadcastManager.unregisterReceiver(downloadReceiver);
    }

    /**
     * Delete broadcasts clear an item's progress, silent-install failures go to
     * onSilentInstallFailed, and every other action carries the updated AppInfo list under the obj
     * extra.
     */
    protected class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || listView == null) {
                return;
            }
            final String action = intent.getAction();
            if (action.equals("com.miritia.market.DOWNLOAD_DELETE")) {
                int appId = intent.getIntExtra("appid", 9999);
                // An id that is not in the list, including the 9999 fallback for a missing extra,
                // yields null and changes nothing.
                AppInfo appInfo = findAppById(appId);
                if (appInfo != null) {
                    appInfo.setDownloadStatus(0);
                    appInfo.setTotalSize(0);
                    appInfo.setLoadedSize(0);
                    appInfo.setDownloadSpeed(0);
                    notifyDataSetChanged();
                }
            } else if (action.equals("com.miritia.market.SILENT_FAIL")) {
                String packageName = intent.getStringExtra("package");
                onSilentInstallFailed(packageName);
            } else {
                // Only the first element of the list is used, and an empty list ends handling.
                List<AppInfo> list = intent.getParcelableArrayListExtra("obj");
                if (list.isEmpty()) {
                    return;
                }
                final AppInfo appInfo = list.get(0);
                // The URL matches the plain tag that getView sets on each row's progress area, so
                // findViewWithTag returns that view, or null when the row is off screen.
                String key = appInfo.getApkUrl();
                // Model fields are always copied; the row itself is redrawn only when it is on
                // screen.
                View view = listView.findViewWithTag(key);
                final AppInfo currentInfo = findAppById(appInfo.getAppId());// 列表中对应的应用
                if (currentInfo != null) {
                    currentInfo.setDownloadStatus(appInfo.getDownloadStatus());
                    currentInfo.setTotalSize(appInfo.getTotalSize());
                    currentInfo.setLoadedSize(appInfo.getLoadedSize());
                    currentInfo.setDownloadSpeed(appInfo.getDownloadSpeed());
                }
                // No notifyDataSetChanged runs on this path. Only the visible row is written
                // directly, and off-screen rows pick up the copied fields the next time getView
                // binds them.
                if (view != null) {
                    ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_viewholder);
                    if (currentInfo != null) {
                        // Start and complete events redraw the button text and progress area from
                        // the broadcast copy. A completed download with auto-install on is marked
                        // status 9 on the list item, and its button shows that status.
                        if (action.equals("com.miritia.market.DOWNLOAD_START") || action.equals("com.miritia.market.DOWNLOAD_COMPLETE")) {
                            holder.downloadButton.setText(DownloadStatusFormatter.getStatusText(appInfo.getDownloadStatus()));
                            updateProgressLayout(holder, appInfo);
                            if (appInfo.getDownloadStatus() == 3) {
                                holder.downloadSpeed.setText("已暂停");
                            } else if (appInfo.getDownloadStatus() == 5) {
                                ToastUtils.showToast(context, currentInfo.getTitle() + "下载完成");
                                if (AutoInstallConfig.getInstance().isAutoInstall()) {
                                    currentInfo.setDownloadStatus(9);
                                    holder.downloadButton.setText(DownloadStatusFormatter.getStatusText(9));
                                }
                            } else if (appInfo.getDownloadStatus() == 4) {
                                ToastUtils.showToast(context, appInfo.getTitle() + "下载失败");
                            }
                        } else if (action.equals("com.miritia.market.DOWNLOAD_RUNNING")) {
                            updateProgress(holder, appInfo);
                        }

                    }
                }
            }

        }
    }

    /**
     * Scans the list in order and returns the first item with this id, or null when none matches.
     */
    private AppInfo findAppById(int appId) {
        List<AppInfo> list = getList();
        for (AppInfo app : list) {
            if (app.getAppId() == appId) {
                return app;
            }
        }
        return null;
    }

    /**
     * rank = rankOffset + position. Ranks 0 to 2 get image badges with empty text; any other rank
     * gets a white background and a one-based number, with a leading space for single digits. For
     * example, rank 4 shows " 5" and rank 9 shows "10".
     */
    private void setRankBadge(TextView textView, int position) {
        int number = rankOffset + position;
        //根据名次，设置不同的样式
        switch (number) {
            case 0:
                textView.setText("");
                textView.setBackgroundResource(R.drawable.ic_gold);
                break;
            case 1:
                textView.setText("");
                textView.setBackgroundResource(R.drawable.ic_sliver);
                break;
            case 2:
                textView.setText("");
                textView.setBackgroundResource(R.drawable.ic_copper);
                break;
            default:
                textView.setBackgroundColor(Color.WHITE);
                if (number >= 9) {
                    textView.setText("" + (number + 1));
                } else {
                    textView.setText(" " + (number + 1));
                }

                break;
        }
    }

    /**
     * Status 8 makes the row's button orange and turns a tap into launching the app; the list is
     * then refreshed and a success toast is shown.
     */
    protected void onInstallSuccess(AppInfo appInfo) {
        appInfo.setDownloadStatus(8);
        notifyDataSetChanged();
        ToastUtils.showToast(context, appInfo.getTitle() + "安装成功");
    }

    /**
     * Depending on AutoInstallConfig, the item goes back to status 0, which a tap starts
     * downloading, or to status 8, which a tap launches.
     */
    protected void resetDownloadStatus(AppInfo appInfo) {
        if (AutoInstallConfig.getInstance().isResetEnabled()) {
            appInfo.setDownloadStatus(0);
        } else {
            appInfo.setDownloadStatus(8);
        }
        notifyDataSetChanged();
    }

    /**
     * An app was installed: its row is reset (resetDownloadStatus).
     */
    static class AppStateReceiver extends BroadcastReceiver {
        private final AppListAdapter adapter;

        AppStateReceiver(AppListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a missing package extra is ignored; otherwise only the first item
            // with that package is reset.
            String packageName = intent == null ? null : intent.getStringExtra("package");
            if (packageName == null) {
                return;
            }
            for (AppInfo appInfo : adapter.getList()) {
                if (packageName.equals(appInfo.getPackageName())) {
                    adapter.resetDownloadStatus(appInfo);
                    break;
                }
            }
        }
    }

    /**
     * A download that could not start puts the button back to "下载".
     */
    static class StartDownloadCallback implements DownloadManager.OnCheckDownloadListener {
        private final AppListAdapter adapter;
        private final View button;

        StartDownloadCallback(AppListAdapter adapter, View button) {
            this.adapter = adapter;
            this.button = button;
        }

        @Override
        public void onCheck(boolean canDownload) {
            // Restores the status 0 text that onDownloadButtonClick replaced before starting;
            // nothing changes when the download may go ahead.
            if (!canDownload) {
                ((Button) button).setText(DownloadStatusFormatter.getStatusText(0));
            }
        }
    }

    /**
     * A paused download that could not resume puts the button back to "继续".
     */
    static class ResumeDownloadCallback implements DownloadManager.OnCheckDownloadListener {
        private final AppListAdapter adapter;
        private final View button;

        ResumeDownloadCallback(AppListAdapter adapter, View button) {
            this.adapter = adapter;
            this.button = button;
        }

        @Override
        public void onCheck(boolean canDownload) {
            // Restores the status 3 text that onDownloadButtonClick replaced before resuming;
            // nothing changes when the download may go ahead.
            if (!canDownload) {
                ((Button) button).setText(DownloadStatusFormatter.getStatusText(3));
            }
        }
    }
}
