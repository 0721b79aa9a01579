/*
 * Binds a list of AppInfo records to app rows in a ListView and keeps each row's download button,
 * progress bar and install state in step with download and install events. getView picks the row's
 * look from the adapter's modes and the app's numeric download status, then updateButtonState and
 * updateProgress set the layouts and figures. Button clicks start, pause, install or launch
 * through DownloadManager and ApkInstallChecker. The results come back as broadcasts and install
 * callbacks, which edit the shared appList entries and redraw. registerReceivers must be called
 * before any broadcast updates arrive, and unregisterReceivers must be called to stop them.
 */
package com.miritia.market.adapter.RecyclerViewAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.commonlib.utils.ToastUtils;
import com.lib.download.DownloadDirectory;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.DownloadManager;
import com.miritia.market.base.MyApplication;
import com.miritia.market.R;
import com.miritia.market.activity.AppDetailTestActivity;
import com.miritia.market.broadcast.BCDownloadCounter;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * One instance owns a single appList, which getView, the click handlers and both receivers read
 * and change on the same list.
 */
public class ListItemAdapter extends BaseAdapter {
    private boolean showRank;
    private int rankOffset;
    /**
     * Starts as an empty list, so getCount is 0 until data arrives; setAppList stores the caller's
     * list itself, so later adds and removals here also change that list.
     */
    List<AppInfo> appList = new ArrayList<AppInfo>();
    private boolean downloadMode = false;
    private boolean deleteMode = false;
    Context context;
    private LayoutInflater inflater;
    private ApkInstallChecker appManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * The first ViewGroup passed to getView; the progress receiver searches it for a row by tag,
     * and does nothing until at least one row has been drawn.
     */
    private View parentView;
    /**
     * The adapter that receives apps whose download finishes here (see onDownloadComplete); null
     * means finished apps stay in this list.
     */
    private ListItemAdapter linkedAdapter;
    private DataChangeListener dataChangeListener;

    // 根据广播中的包名重置对应应用的状态
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finds the first app whose package matches the broadcast's "package" extra and resets
            // its status; a missing extra or an unknown package is ignored.
            if (intent == null) {
                return;
            }
            String packageName = intent.getStringExtra("package");
            if (packageName == null) {
                return;
            }
            for (AppInfo appInfo : appList) {
                if (packageName.equals(appInfo.getPackageName())) {
                    onDownloadReset(appInfo);
                    break;
                }
            }
        }
    };

    /**
     * A null list keeps the field's empty ArrayList, so getCount and the loops below never see
     * null.
     */
    public ListItemAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        if (apps != null) {
            appList = apps;
        }

        inflater = LayoutInflater.from(context);
        appManager = new ApkInstallChecker(context);  //app安装状态检查管理器
        // Install results are matched by package name: a success marks that app installed (status
        // 8), and a failure goes to onSilentInstallFail, which restores status 5 so the row offers
        // install again.
        appManager.setOnInstallResultListener(new ApkInstallChecker.OnInstallResultListener() {
            @Override
            public void onInstallResult(String packageName, boolean success) {
                if (success) { //静默安装成功
                    for (AppInfo appInfo : appList) {
                        if (appInfo.getPackageName().equals(packageName)) {
                            onInstallSuccess(appInfo);
                            break;
                        }
                    }
                } else { //静默安装失败
                    onSilentInstallFail(packageName);
                }
            }

        });
        // Created here but not registered; registerReceivers hooks it to DownloadManager.
        broadcastReceiver = new MyBroadcastReceiver();
    }

    public ListItemAdapter(Context context) {
        this(context, null);
    }

    /**
     * rankStartIndex is added to each row position for the rank badge, e.g. with 20 the row at
     * position 0 shows "21" instead of a gold medal.
     */
    public ListItemAdapter(Context context, boolean showRank, int rankStartIndex) {
        this(context,null);
        this.showRank = showRank;
        this.rankOffset = rankStartIndex;
    }
    /**
     * Stores the reference as given, so a null list makes getCount throw; setData replaces null
     * with an empty list.
     */
    public void setAppList(List<AppInfo> list) {
        appList = list;
        notifyDataSetChanged();
    }

    /**
     * Neither add method calls notifyDataSetChanged, so the caller must refresh the view after
     * adding.
     */
    public void addApp(AppInfo app) {
        appList.add(app);
    }

    public void addApps(List<AppInfo> list) {
        appList.addAll(list);
    }

    /**
     * The removal methods go through notifyDataChanged, so both the list view and any
     * DataChangeListener hear about the change.
     */
    public void removeAt(int position) {
        appList.remove(position);
        notifyDataChanged();
    }

    public void removeApp(AppInfo app) {
        for (AppInfo appInfo : appList) {
            // Matches on getId, not on getAppId as findAppById does; the loop stops after the
            // first match, which also keeps the foreach from running on after the list has
            // changed.
            if (app.getId() == appInfo.getId()) {
                appList.remove(appInfo);
                notifyDataChanged();
                break;
            }
        }
    }

    public void clearApps() {
        appList.clear();
        notifyDataChanged();
    }

    /**
     * Does not refresh; the new mode shows only when rows are next bound.
     */
    public void setDownloadMode(boolean canDownload) {
        this.downloadMode = canDownload;
    }

    /**
     * Refreshes only on a real change, so repeated calls with the same value cost nothing.
     */
    public void setDeleteMode(boolean canDelete) {
        if (deleteMode != canDelete) {
            deleteMode = canDelete;
            notifyDataSetChanged();
        }
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setLinkedAdapter(ListItemAdapter adapter) {
        linkedAdapter = adapter;
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public Object getItem(int i) {
        return getAppInfo(i);
    }

    public AppInfo getAppInfo(int i) {
        return appList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when rows are removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Caches the list's ViewGroup for MyBroadcastReceiver, which must find rows by tag outside
        // getView.
        if (parentView == null) {
            parentView = viewGroup;
        }

        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.list_app_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            // The holder is stored under a keyed tag on the progress layout, because that layout's
            // plain tag holds the APK URL (set below); the receiver finds the layout by URL and
            // then reads the holder from this key.
            viewHolder.progressLayout.setTag(R.id.tag_viewholder, viewHolder);//广播中通过进度布局找到ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final AppInfo app = appList.get(position);
        // In download mode the row shows the status text plus a delete icon; in delete mode the
        // button reads "删除" with the delete background; otherwise only the status text is set and
        // updateButtonState chooses the background.
        if (downloadMode && !deleteMode) {//如果在已下载下
            viewHolder.actionButton.setText(DownloadStatusFormatter.getStatusText(app.getDownloadStatus()));//设置按钮文字
            viewHolder.deleteButton.setVisibility(View.VISIBLE); //只要有下载一定有删除
            viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
            if (deleteMode) {
                viewHolder.actionButton.setText("删除");
                viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_del);
            } else {
                viewHolder.actionButton.setText(DownloadStatusFormatter.getStatusText(app.getDownloadStatus())); //文字
            }
        }

        // Reset on every bind, so a recycled row answers findViewWithTag only for the app it now
        // shows.
        viewHolder.progressLayout.setTag(app.getApkUrl());
        // Must run before updateProgress, because updateProgress fills in figures only when this
        // step has left the progress layout visible.
        updateButtonState(viewHolder, app);  //更改按钮的样式
        updateProgress(viewHolder, app);  //下载的进度
        // Loads the icon with a placeholder shown until the image arrives, skipping the memory
        // cache and cross-fading in.
        com.bumptech.glide.Glide.with(context).load(app.getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).skipMemoryCache(true).crossFade().into(viewHolder.icon);
        viewHolder.title.setText(app.getTitle());
        viewHolder.sizeText.setText(app.getApkSize());
        viewHolder.hotText.setText(FormatUtils.formatCount(app.getHotcount()) + "人安装");
        viewHolder.descText.setText(app.getDesc());

        //点击之后文字变化
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view, app);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() { //删除按钮
            @Override
            public void onClick(View view) {
                // Any status above 0 except 8 asks for confirmation, because confirming also
                // deletes the download task; status 0 or 8 removes the row at once, without
                // touching DownloadManager.
                if (app.getDownloadStatus() > 0 && app.getDownloadStatus() != 8) {
                    showDeleteDialog(position, app);
                } else {
                    removeAt(position);
                }
            }
        });

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDetailTestActivity.launch(context,app);

            }
        });

        // rankText is made visible here but never hidden, so the layout's default visibility
        // decides what shows when ranks are off.
        if (showRank) {
            viewHolder.rankText.setVisibility(View.VISIBLE); //显示金钱和序号
            setRankBadge(viewHolder.rankText, position);
        }

        return view;
    }

    //只要点就会显示
    com.flyco.dialog.widget.NormalDialog deleteDialog;

    private void showDeleteDialog(int position, final AppInfo app) {
        // One dialog is built lazily and then reused for every row.
        if (deleteDialog == null) {
            deleteDialog = new com.flyco.dialog.widget.NormalDialog(context);
            deleteDialog.content("是否确定要删除?")
                    .style(1)
                    .titleTextSize(23)
                    .showAnim(new com.flyco.animation.BounceEnter.BounceTopEnter().duration(100L))
                    .dismissAnim(new com.flyco.animation.SlideExit.SlideBottomExit().duration(100L));
        }
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
            // Both button listeners are set again on each show, so confirming acts on the position
            // and app of the latest click, not of the click that built the dialog.
            deleteDialog.setOnBtnClickL(new com.flyco.dialog.listener.OnBtnClickL() { //取消
                @Override
                public void onBtnClick() {
                    deleteDialog.dismiss();
                }
            }, new com.flyco.dialog.listener.OnBtnClickL() { //确定
                @Override
                public void onBtnClick() {
                    // After deleting the task and the row, the listener is called a second time
                    // (removeAt already called it) and the download counter broadcast is sent
                    // before the dialog closes.
                    DownloadManager.getInstance().deleteTask(app);
                    removeAt(position);
                    if (dataChangeListener != null) {
                        dataChangeListener.onDataChanged();
                    }
                    BCDownloadCounter.sendDownloadBroadcast();
                    deleteDialog.dismiss();
                }
            });
        }
    }

    // 根据下载状态切换进度布局、普通布局和按钮样式
    private void updateButtonState(ViewHolder viewHolder, AppInfo app) {
        // In delete mode the layouts and button background are left as getView and earlier binds
        // set them.
        if (deleteMode)
            return; //如果是删除模式 那么返回删除两个字

        // Statuses 2, 3 and 7 show the progress layout, statuses 5 and 8 show the normal layout
        // with the finish background, and any other status shows the normal layout with the normal
        // background.
        switch (app.getDownloadStatus()) {
            case 2://显示下载信息，第二行速度
                // The row is rebuilt only when the progress layout or the speed line is hidden, so
                // repeated DOWNLOAD_RUNNING broadcasts do not create a new progress drawable each
                // time.
                if (viewHolder.progressLayout.getVisibility() == View.GONE || viewHolder.speedText.getVisibility() == View.GONE) {
                    viewHolder.progressLayout.setVisibility(View.VISIBLE);
                    viewHolder.normalLayout.setVisibility(View.GONE);
                    viewHolder.speedText.setVisibility(View.VISIBLE); //显示第二行
                    viewHolder.pauseDescText.setVisibility(View.GONE); //隐藏第二行暂停文字
                    viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
                    updateProgressDrawable(viewHolder, app); //第一行进度条和文字显示
                }

                break;
            case 3: //如果下载暂停
                if (viewHolder.progressLayout.getVisibility() == View.GONE) {
                    viewHolder.progressLayout.setVisibility(View.VISIBLE);
                    viewHolder.normalLayout.setVisibility(View.GONE);
                }

                // Status 3 always swaps the speed line for the pause text and tints the bar, even
                // when the progress layout is already showing.
                viewHolder.speedText.setVisibility(View.GONE);//下载速度隐藏
                viewHolder.pauseDescText.setVisibility(View.VISIBLE); //显示暂停文字
                viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_pause);
                updateProgressDrawable(viewHolder, app); //文字显示不一样
                break;
            case 5:
            case 8:

                // Visibility is swapped only when the normal layout is hidden; the background is
                // set every time.
                if (viewHolder.normalLayout.getVisibility() == View.GONE) {
                    viewHolder.progressLayout.setVisibility(View.GONE);
                    viewHolder.normalLayout.setVisibility(View.VISIBLE);
                }

                viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_finish);
                break;
            // Status 7 has the same layout as status 2, but it is applied on every call rather
            // than only when the row was hidden.
            case 7:
                if (viewHolder.progressLayout.getVisibility() == View.GONE) {
                    viewHolder.progressLayout.setVisibility(View.VISIBLE);
                    viewHolder.normalLayout.setVisibility(View.GONE);
                }
                viewHolder.speedText.setVisibility(View.VISIBLE);
                viewHolder.pauseDescText.setVisibility(View.GONE);
                viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
                updateProgressDrawable(viewHolder, app);
                break;
            default:
                if (viewHolder.normalLayout.getVisibility() == View.GONE) {
                    viewHolder.progressLayout.setVisibility(View.GONE);
                    viewHolder.normalLayout.setVisibility(View.VISIBLE);
                }
                viewHolder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_normal);
                break;
        }

    }

    //显示进度 以及下载速度
    private void updateProgress(ViewHolder viewHolder, AppInfo app) {
        // Skipped when the progress layout is hidden, so rows in the normal layout keep their old
        // progress texts.
        if (viewHolder.progressLayout.getVisibility() == View.VISIBLE) {
            long loadedSize = app.getLoadedSize();
            long totalSize = app.getTotalSize();

            if (app.getTotalSize() > 0) {
                // The multiplication is done in long before the cast, so large byte counts do not
                // overflow; e.g. 25 MB loaded of 100 MB gives 25.
                viewHolder.progressBar.setProgress((int) (app.getLoadedSize() * 100 / app.getTotalSize()));
                viewHolder.loadedSizeText.setText(FormatUtils.formatSize(loadedSize) + "/" + FormatUtils.formatSize(totalSize));
                viewHolder.speedText.setText(FormatUtils.formatSpeed(app.getDownloadSpeed()) + "/S");
            } else {
                viewHolder.progressBar.setProgress(0);
                viewHolder.loadedSizeText.setText("0B/0B");
                viewHolder.speedText.setText("0B/S");
            }

        }
    }


    private void updateProgressDrawable(ViewHolder viewHolder, AppInfo app) { // 按下载状态设置进度条颜色
        // A fresh drawable per call carries the tint: the pause colour for status 3 and the normal
        // colour for every other status.
        me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable progressDrawable = new me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable(context);
        if (app.getDownloadStatus() == 3) { // 如果是下载的暂停状态
            progressDrawable.setTint(context.getResources().getColor(R.color.new_btn_pause));
        } else {
            progressDrawable.setTint(context.getResources().getColor(R.color.new_btn_normal));
        }

        viewHolder.progressBar.setProgressDrawable(progressDrawable);
    }

    //每个list的下载按按钮的点击
    public void onButtonClick(View view, final AppInfo app) {
        // In delete mode a click deletes the download task and removes the row by id, then the
        // counter broadcast is sent; there is no confirmation.
        if (deleteMode) {
            DownloadManager.getInstance().deleteTask(app);
            removeApp(app);
            BCDownloadCounter.sendDownloadBroadcast();
        } else {
            switch (app.getDownloadStatus()) {
                case 5:
                    // The text for status 9 is shown only when install returns true; the stored
                    // status is left as it is and is changed later by the install callback.
                    if (tryInstallSilently(app)) {
                        ((Button) view).setText(DownloadStatusFormatter.getStatusText(9));
                    }
                    break;
                // Each click sets the button text at once to the state it expects next; the real
                // status comes back later through MyBroadcastReceiver.
                case 2:
                    ((Button) view).setText(DownloadStatusFormatter.getStatusText(3));
                    DownloadManager.getInstance().pauseTask(app);
                    break;
                // Resuming shows the text for status 1; if DownloadManager reports that the
                // download can't go ahead, the text goes back to the paused text.
                case 3:
                    ((Button) view).setText(DownloadStatusFormatter.getStatusText(1));
                    DownloadManager.getInstance().startTask(context, app, new DownloadManager.OnCheckDownloadListener() {
                        @Override
                        public void onCheck(boolean canDownload) {
                            if (!canDownload) {
                                ((Button) view).setText(DownloadStatusFormatter.getStatusText(3));
                            }
                        }
                    });
                    break;
                // Status 8 is the status onInstallSuccess sets, so the click opens the installed
                // app by its package name.
                case 8:
                    AppLauncher.launchApp(context, app.getPackageName());
                    break;
                // Statuses 0 and 4 start a download the same way as a resume, but on refusal the
                // text returns to the status 0 text.
                case 0:
                case 4:
                    ((Button) view).setText(DownloadStatusFormatter.getStatusText(1));
                    DownloadManager.getInstance().startTask(context, app, new DownloadManager.OnCheckDownloadListener() {
                        @Override
                        public void onCheck(boolean canDownload) {
                            if (!canDownload) {
                                ((Button) view).setText(DownloadStatusFormatter.getStatusText(0));
                            }
                        }
                    });
                    break;
                default:
                    break;

            }
        }
    }

    // 尝试安装
    private boolean tryInstallSilently(final AppInfo app) {
        // The APK path is the download directory followed by "<packageName>.apk"; the install
        // works only if the download was saved under that name.
        String path = DownloadDirectory.getApkDir() + app.getPackageName() + ".apk";
        return appManager.install(app, path);
    }

    /**
     * Both receivers are needed: broadcastReceiver for download progress from DownloadManager, and
     * downloadReceiver for app-state events on the application's local broadcast manager.
     */
    public void registerReceivers() {
        DownloadManager.registerReceiver(broadcastReceiver);
        MyApplication.localBroadcastManager.registerReceiver(downloadReceiver, DownloadIntentFilters.getAppStateFilter());
    }

    public void unregisterReceivers() {
        DownloadManager.unregisterReceiver(broadcastReceiver);
        MyApplication.localBroadcastManager.unregisterReceiver(downloadReceiver);
    }

    /**
     * register and unregister only forward to the receiver methods.
     */
    public void register() {
        registerReceivers();
    }

    public void unregister() {
        unregisterReceivers();
    }

    /**
     * Shows these apps (the list is kept, as with setAppList; null shows none).
     */
    public void setData(List<AppInfo> list) {
        setAppList(list == null ? new ArrayList<AppInfo>() : list);
    }

    /**
     * Handles three kinds of broadcast: DOWNLOAD_DELETE resets one app's progress, SILENT_FAIL
     * restores the install option, and anything else carries an updated AppInfo in the "obj"
     * extra.
     */
    protected class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early while parentView is still null, so broadcasts that arrive before the
            // first getView change nothing.
            if (intent == null || parentView == null) {
                return;
            }

            String action = intent.getAction();
            // Clears the status, sizes and speed of the app with the given id and redraws the
            // whole list; an unknown id is ignored.
            if (action.equals("com.miritia.market.DOWNLOAD_DELETE")) { //在已下载删除
                int appId = intent.getIntExtra("appid", 9999);
                AppInfo appInfo = findAppById(appId);
                if (appInfo != null) {
                    appInfo.setDownloadStatus(0);
                    appInfo.setTotalSize(0);
                    appInfo.setLoadedSize(0);
                    appInfo.setDownloadSpeed(0);
                    notifyDataSetChanged();
                }
            } else if (action.equals("com.miritia.market.SILENT_FAIL")) {
                String pkg = intent.getStringExtra("package");
                onSilentInstallFail(pkg);
            } else {
                // Only the first parcel is used, and it is located on screen by its APK URL, the
                // same value getView put in the progress layout's tag.
                ArrayList<Parcelable> parcelables = intent.getParcelableArrayListExtra("obj");
                if (!parcelables.isEmpty()) {
                    AppInfo app = (AppInfo) parcelables.get(0);
                    View itemView = parentView.findViewWithTag(app.getApkUrl());

                    // The list's AppInfo is updated, on screen or not; only rows with a bound
                    // view are redrawn.
                    AppInfo existApp = findAppById(app.getAppId());
                    if (existApp != null) {
                        existApp.setDownloadStatus(app.getDownloadStatus());
                        existApp.setTotalSize(app.getTotalSize());
                        existApp.setLoadedSize(app.getLoadedSize());
                        existApp.setDownloadSpeed(app.getDownloadSpeed());
                    }
                    if (itemView != null) {
                        ViewHolder viewHolder = (ViewHolder) itemView.getTag(R.id.tag_viewholder);
                        if (existApp != null) {
                            // Start and complete broadcasts set the text and layout from the
                            // broadcast copy of the app; a status of 3 skips the completion and
                            // failure handling below.
                            if (action.equals("com.miritia.market.DOWNLOAD_START") || action.equals("com.miritia.market.DOWNLOAD_COMPLETE")) {
                                viewHolder.actionButton.setText(DownloadStatusFormatter.getStatusText(app.getDownloadStatus()));
                                updateButtonState(viewHolder, app);
                                // Status 5 moves the app to the linked adapter and shows a toast;
                                // status 4 shows a failure toast; any other status only updates
                                // the text and layout.
                                if (app.getDownloadStatus() != 3) {
                                    if (app.getDownloadStatus() == 5) {
                                        onDownloadComplete(app);
                                        ToastUtils.showToast(context, existApp.getTitle() + "下载完成");
                                        // With auto-install on, the list entry is marked 9 and the
                                        // button shows that text; the install itself is not
                                        // started here.
                                        if (AutoInstallConfig.getInstance().isAutoInstall()) {
                                            existApp.setDownloadStatus(9);
                                            viewHolder.actionButton.setText(DownloadStatusFormatter.getStatusText(9));
                                        }
                                    } else if (app.getDownloadStatus() == 4) {
                                        ToastUtils.showToast(context, app.getTitle() + "下载失败");
                                    }

                                }
                            } else if (action.equals("com.miritia.market.DOWNLOAD_RUNNING")) {
                                // Running updates redraw only this row's layout and figures,
                                // without notifyDataSetChanged, so frequent progress broadcasts do
                                // not rebind the whole list.
                                updateButtonState(viewHolder, app);
                                updateProgress(viewHolder, app);
                            }
                        }
                    }

                }

            }
        }

    }

    /**
     * A linear search that returns the first app with this id, or null when none matches.
     */
    private AppInfo findAppById(int appId) {
        AppInfo appInfo = null;
        for (AppInfo app : appList) {
            if (app.getAppId() == appId) {
                appInfo = app;
                break;
            }
        }

        return appInfo;
    }

    //静默安装失败
    private void onSilentInstallFail(String packageName) {
        for (AppInfo app : appList) {
            if (app.getPackageName().equals(packageName)) {
                // Putting the status back to 5 makes the next click in onButtonClick try the
                // install again; only the first app with the package changes.
                app.setDownloadStatus(5);
                ToastUtils.showToast(context, app.getTitle() + "快速安装失败，请尝试手动安装");
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Status 8 makes the row's button launch the app on the next click.
     */
    protected void onInstallSuccess(AppInfo appInfo) {
        appInfo.setDownloadStatus(8);
        notifyDataSetChanged();
        ToastUtils.showToast(context, appInfo.getTitle() + "安装成功");
    }

    /**
     * AutoInstallConfig decides whether a reset app goes back to status 0 (download again) or to
     * status 8 (installed).
     */
    protected void onDownloadReset(AppInfo appInfo) {
        if (AutoInstallConfig.getInstance().shouldResetStatus()) {
            appInfo.setDownloadStatus(0);
        } else {
            appInfo.setDownloadStatus(8);
        }
        notifyDataSetChanged();
    }

    private void setRankBadge(TextView tv, int index) { //排名奖牌或者序号显示
        // The global rank is offset plus position; ranks 0, 1 and 2 get medal backgrounds with no
        // text.
        final int i = rankOffset + index;
        switch (i) {
            case 0:
                tv.setText("");
                tv.setBackgroundResource(R.drawable.ic_gold);
                break;
            case 1:
                tv.setText("");
                tv.setBackgroundResource(R.drawable.ic_sliver);
                break;
            case 2:
                tv.setText("");
                tv.setBackgroundResource(R.drawable.ic_copper);
                break;
            // Other ranks show rank + 1 on white, and one-digit numbers get a leading space, e.g.
            // rank 4 shows " 5" and rank 12 shows "13"; 9 is the first rank whose shown number has
            // two digits.
            default:
                tv.setBackgroundColor(Color.WHITE);
                if (i >= 9) { //当数字是两位数的排序显示
                    tv.setText((i + 1) + ""); //数字
                } else {
                    tv.setText(" " + (i + 1));
                }
        }
    }

    protected void onDownloadComplete(AppInfo appInfo) { //下载完成 从本列表删除放入到已下载界面
        // The move happens only when a linked adapter is set. addApp does not notify that adapter;
        // it comes first, so the removal's notice already sees the app in the finished list.
        if (linkedAdapter != null) {
            linkedAdapter.addApp(appInfo);
            removeApp(appInfo);
        }
    }

    /**
     * Every removal goes through here, so the list redraws and an outside listener can react (for
     * example to update counts).
     */
    private void notifyDataChanged() {
        notifyDataSetChanged();
        if (dataChangeListener != null) {
            dataChangeListener.onDataChanged();
        }
    }

    public void setDataChangeListener(DataChangeListener listener) {
        dataChangeListener = listener;
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Looks up each row's child views once when the row is inflated; getView and the receiver then
     * reach them through the view tags.
     */
    public class ViewHolder {
        private ImageView icon;
        private TextView title;
        private RelativeLayout normalLayout;
        private TextView hotText;
        private TextView sizeText;
        private RelativeLayout progressLayout;
        private TextView loadedSizeText;
        private MaterialProgressBar progressBar;
        private TextView speedText;
        private TextView descText;
        private Button actionButton;
        private ImageView deleteButton;
        private TextView pauseDescText;
        private TextView rankText;
        private View itemLayout;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.item_icon);
            title = (TextView) view.findViewById(R.id.item_title);
            normalLayout = (RelativeLayout) view.findViewById(R.id.item_layout_normal);
            hotText = (TextView) view.findViewById(R.id.item_hot);
            sizeText = (TextView) view.findViewById(R.id.item_size);
            progressLayout = (RelativeLayout) view.findViewById(R.id.item_layout_progress);
            loadedSizeText = (TextView) view.findViewById(R.id.item_loadsize);
            progressBar = (MaterialProgressBar) view.findViewById(R.id.item_progress);
            speedText = (TextView) view.findViewById(R.id.item_speed);
            descText = (TextView) view.findViewById(R.id.item_desc);
            actionButton = (Button) view.findViewById(R.id.item_button);
            deleteButton = (ImageView) view.findViewById(R.id.item_delete);
            pauseDescText = (TextView) view.findViewById(R.id.item_pause_desc);
            rankText = (TextView) view.findViewById(R.id.item_rank_num);
            itemLayout = view.findViewById(R.id.item_layout);
        }

    }

}
