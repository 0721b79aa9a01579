/*
 * Feeds a RecyclerView with app rows and, when specials are present, one special row after every
 * five apps. It keeps each app row's button, progress bar and status in step with download and
 * install broadcasts. getItemCount, getItemViewType and onBindViewHolder share the interval of six
 * to turn an adapter position into an index in appList or specialList. Taps go through
 * handleAction to DownloadManager or ApkInstallChecker, and their answers come back through the
 * nested callbacks, which change the AppInfo entries in appList and refresh. Broadcasts reach the
 * rows only after registerReceivers (or register/prepare), and download updates only once a view
 * holder has been created.
 */
package com.miritia.market.adapter.RecyclerViewAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.miritia.market.activity.SpecialActivity;
import com.miritia.market.broadcast.BCDownloadCounter;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.element.AppData.SpecialInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * 应用列表adapter，每5条应用后可插入一条专题
 */
public class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating, image loading, toasts and launching screens; package-private so the
     * static nested listeners can read it.
     */
    Context context;
    /**
     * Package-private so the static nested listeners and receivers can read and change it. The
     * constructors keep this empty list when given null, but setAppList can replace it with any
     * list, including null, which getItemCount and getDataSize treat as empty.
     */
    List<AppInfo> appList = new ArrayList<>(); //应用列表
    /**
     * Stays null until setSpecialList, setData or addData; addData creates it when it is null.
     */
    private List<SpecialInfo> specialList = null;  //专题列表
    /**
     * The RecyclerView passed to the first onCreateViewHolder call; MyBroadcastReceiver searches
     * it for a download's row and ignores every broadcast while this is still null.
     */
    private View parentView;

    /**
     * Registered through DownloadManager in registerReceivers; handles delete, silent-install
     * failure and download progress broadcasts.
     */
    private BroadcastReceiver localReceiver; //本地广播接收器
    /**
     * Registered with the application's LocalBroadcastManager under the status filter; resets an
     * app's row by package name.
     */
    private BroadcastReceiver statusReceiver; //服务返回的下载状态接收器
    private LayoutInflater inflater;
    private ApkInstallChecker apkChecker;

    /**
     * Read only in onBindViewHolder, so a change shows once rows are bound again; the setter does
     * not notify.
     */
    private boolean showDelete = false; //显示下载任务列表删除按钮
    /**
     * When true, positions are mapped around specials, and the position code then reads
     * specialList, so that list must be set as well. setHasSpecial, setSpecialList and addData all
     * change it.
     */
    private boolean hasSpecial = false; //是否有专题

    private boolean showRank; //显示排名
    /**
     * Added to the adapter position before the badge is chosen: with offset 20, position 0 shows
     * rank 21.
     */
    private int rankOffset; //排名偏移，

    //每5条应用后插入一条专题，即每第6个位置为专题
    private static final int TYPE_APP = 1;
    private static final int TYPE_SPECIAL = 2;
    /**
     * A row is a special when (position + 1) is a multiple of six, that is positions 5, 11, 17 and
     * so on.
     */
    private static final int TYPES_INTERVAL = 6;

    /**
     * Passing null keeps the default empty appList.
     */
    public BaseItemAdapter(Context context) {
        this(context, null);
    }

    public BaseItemAdapter(Context cxt, boolean showRank, int rankOffset) {
        this(cxt);
        this.showRank = showRank;
        this.rankOffset = rankOffset;
    }

    /**
     * Both receivers are created here but receive nothing until registerReceivers is called.
     */
    public BaseItemAdapter(Context cxt, List<AppInfo> appList) {
        this.statusReceiver = new StatusReceiver(this);
        this.context = cxt;
        if (appList != null) {
            this.appList = appList;
        }
        this.inflater = LayoutInflater.from(cxt);
        this.apkChecker = new ApkInstallChecker(cxt);
        this.apkChecker.setCallback(new ApkInstallCallback(this));
        this.localReceiver = new MyBroadcastReceiver();
    }

    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView; the caller must refresh after adding.
     */
    public void addApp(AppInfo app) {
        this.appList.add(app);
    }

    /**
     * Also does not notify; setData and addData do the refresh for page loads.
     */
    public void addApps(List<AppInfo> appsToAdd) {
        this.appList.addAll(appsToAdd);
    }

    /**
     * The position is used both as the appList index and as the adapter position for
     * notifyItemRemoved, and these agree only when no special row precedes it, which is why
     * DeleteClickListener calls this only without specials.
     */
    public void removeItem(int position) {
        appList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Matches on getId, not getAppId as findAppById does, removes only the first match and does
     * not notify. Breaking right after the removal keeps the loop from stepping over the changed
     * list.
     */
    public void removeApp(AppInfo app) {
        for (AppInfo appInfo : appList) {
            if (app.getId() == appInfo.getId()) {
                appList.remove(appInfo);
                break;
            }
        }
    }

    public void clearApps() {
        this.appList.clear();
        notifyDataSetChanged();
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public void setHasSpecial(boolean hasSpecial) {
        this.hasSpecial = hasSpecial;
    }

    /**
     * Sets hasSpecial even for an empty or null list, and does not notify.
     */
    public void setSpecialList(List<SpecialInfo> list) {
        this.specialList = list;
        this.hasSpecial = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the first parent is kept; the receiver searches it for rows.
        if (null == this.parentView) {
            this.parentView = parent;
        }

        if (viewType == TYPE_APP) {//应用
            View itemView = inflater.inflate(R.layout.list_app_item, parent, false);
            AppViewHolder vh = new AppViewHolder(itemView);
            holder = vh;
            // This keyed tag holds the holder, while the plain tag set in onBindViewHolder holds
            // the APK URL. The two do not overwrite each other, so the receiver finds
            // progressLayout by URL and then reads the holder from the key.
            vh.progressLayout.setTag(R.id.tag_viewholder, holder);
        } else if (viewType == TYPE_SPECIAL) { //专题
            View specialView = inflater.inflate(R.layout.list_app_special_item, parent, false);
            holder = new SpecialViewHolder(specialView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            AppViewHolder vh = (AppViewHolder) holder;

            //排列：5应用+1专题，换算出应用在列表中的索引
            int appCurrent;
            if (hasSpecial) {
                // Past the last special (specials times six), every special lies before this row.
                // With 2 specials, position 13 gives app 13 - 2 = 11. Otherwise one special
                // precedes each full block of six: position 7 gives 7 - 1 = 6, and position 12
                // gives 12 - 2 = 10.
                if (position > specialList.size() * TYPES_INTERVAL) { //过了专题
                    appCurrent = position - specialList.size();  //减去全部专题数
                } else {  //在专题中
                    appCurrent = position - position / TYPES_INTERVAL; //减去之前的专题数
                }
            } else { //无专题
                appCurrent = position;
            }

            AppInfo appInfo = appList.get(appCurrent);

            //显示和隐藏下载任务的删除按钮
            if (showDelete) {
                vh.deleteButton.setVisibility(View.VISIBLE);
            } else {
                vh.deleteButton.setVisibility(View.GONE);
            }

            // findViewWithTag in MyBroadcastReceiver matches this URL, so a recycled row is found
            // only under the app it shows now.
            vh.progressLayout.setTag(appInfo.getApkUrl()); //防止重用

            //状态和进度
            updateButtonState(vh, appInfo);
            // updateProgress fills the bar only when progressLayout is visible, and
            // updateButtonState decides that, so the order matters.
            updateProgress(vh, appInfo);

            com.bumptech.glide.Glide.with(context).load(appInfo.getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).crossFade().into(vh.iconView);
            vh.titleView.setText(appInfo.getTitle());
            vh.sizeView.setText(appInfo.getApkSize());
            vh.hotView.setText(FormatUtils.formatCount(appInfo.getHotcount()) + "人安装");
            vh.descView.setText(appInfo.getDesc());

            //根据下载器中文件下载状态更新
            vh.actionButton.setText(DownloadStatusFormatter.getStatusText(appInfo.getDownloadStatus()));

            //设置安装和删除监听
            vh.actionButton.setOnClickListener(new InstallClickListener(this, appInfo));
            vh.deleteButton.setOnClickListener(new DeleteClickListener(this, appInfo, appCurrent));

            //设置应用的监听
            vh.itemView.setOnClickListener(new RootClickListener(this, appInfo));

            //设置排名
            if (showRank) {
                vh.rankNumView.setVisibility(View.VISIBLE);
                // The adapter position is used, so special rows above this row count toward its
                // rank.
                setRankBadge(vh.rankNumView, position);
            }
        } else if (holder instanceof SpecialViewHolder) {
            SpecialViewHolder vh = (SpecialViewHolder) holder;
            int specialCurrent = (position + 1) / TYPES_INTERVAL - 1;  // (5+1)/6-1=0 ,(11+1)/6-1=1;得到当前的专题索引
            SpecialInfo specialInfo = specialList.get(specialCurrent);

            vh.titleView.setText(specialInfo.getTitle());
            com.bumptech.glide.Glide.with(context).load(specialInfo.getPicUrl()).centerCrop().placeholder(R.mipmap.def_special_advertisement).thumbnail(0.1f).crossFade().into(vh.picView);

            vh.picView.setOnClickListener(new SpecialClickListener(this, specialInfo));
        }
    }

    @Override
    public int getItemCount() {
        // The specials shown count as rows too: one after every five apps.
        return appList == null ? 0 : appList.size() + shownSpecialCount();
    }

    /**
     * Counts a special only once five apps are there to precede it: 12 apps and 3 specials give
     * min(3, 12 / 5 = 2) = 2 special rows, so 14 rows in all.
     */
    private int shownSpecialCount() {
        if (!hasSpecial || specialList == null) {
            return 0;
        }
        return Math.min(specialList.size(), appList.size() / (TYPES_INTERVAL - 1));
    }

    /**
     * Shows the rows of a data source: its apps, and its specials one after every five apps.
     */
    public void setData(List<ItemAdapterInfo> items) {
        // Fresh lists drop the previous pages, and any list handed in earlier through setAppList
        // is left unchanged.
        appList = new ArrayList<>();
        specialList = new ArrayList<>();
        addData(items);
    }

    /**
     * Appends the rows of a data source's next page.
     */
    public void addData(List<ItemAdapterInfo> items) {
        // The list-based constructors leave specialList null, so it is created here before the
        // first append.
        if (specialList == null) {
            specialList = new ArrayList<>();
        }
        if (items != null) {
            for (ItemAdapterInfo item : items) {
                // Items of other types are skipped. Each list keeps the source order, but where a
                // special appears comes from the interval of six, not from its place among the
                // items.
                if (item.getType() == ItemAdapterInfo.TYPE_APP) {
                    appList.add(item.getAppInfo());
                } else if (item.getType() == ItemAdapterInfo.TYPE_SPECIAL) {
                    specialList.add(item.getSpecialInfo());
                }
            }
        }
        // Follows whether any special has arrived, overriding any earlier setHasSpecial.
        hasSpecial = !specialList.isEmpty();
        notifyDataSetChanged();
    }

    /**
     * Number of apps in the list (specials not counted).
     */
    public int getDataSize() {
        return appList == null ? 0 : appList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int result = TYPE_APP;

        // Position 5 gives 6 / 6 = 1, which is within one special, and 6 % 6 == 0, so it is a
        // special. With only one special, position 11 gives 2 > 1 and stays an app.
        if (hasSpecial && (position + 1) / TYPES_INTERVAL <= specialList.size()
                && (position + 1) % TYPES_INTERVAL == 0) {
            result = TYPE_SPECIAL;
        }

        return result;
    }

    /**
     * Chooses between the normal layout and the progress layout and sets the button background by
     * status. When status 2 finds the progress and speed views already shown, it returns early, so
     * repeated running broadcasts skip the background and drawable reset.
     */
    private void updateButtonState(AppViewHolder vh, AppInfo appInfo) {
        int status = appInfo.getDownloadStatus();
        switch (status) {
            // Covers every status not listed below, such as 0, 1, 4 and 9, and shows the normal
            // layout with the default background.
            default:
                if (vh.normalLayout.getVisibility() == View.GONE) {
                    vh.progressLayout.setVisibility(View.GONE);
                    vh.normalLayout.setVisibility(View.VISIBLE);
                }
                //恢复下载按钮
                vh.actionButton.setBackgroundResource(R.drawable.new_shape_btn_normal);
                break;
            case 5: //已下载
            case 8: //已安装
                if (vh.normalLayout.getVisibility() == View.GONE) {
                    vh.progressLayout.setVisibility(View.GONE);
                    vh.normalLayout.setVisibility(View.VISIBLE);
                }
                //完成按钮
                vh.actionButton.setBackgroundResource(R.drawable.new_shape_btn_finish);
                break;
            case 2: //下载中
                //进度和速度都已显示时不再重设
                if (vh.progressLayout.getVisibility() != View.GONE && vh.speedView.getVisibility() != View.GONE) {
                    break;
                }
                vh.progressLayout.setVisibility(View.VISIBLE);
                vh.normalLayout.setVisibility(View.GONE);
                vh.speedView.setVisibility(View.VISIBLE);
                vh.pauseDescView.setVisibility(View.GONE);
                //下载按钮
                vh.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
                applyProgressDrawable(vh, appInfo);
                break;
            // Unlike status 2, this case always sets the speed view, background and progress
            // drawable.
            case 7:
                if (vh.progressLayout.getVisibility() == View.GONE) {
                    vh.progressLayout.setVisibility(View.VISIBLE);
                    vh.normalLayout.setVisibility(View.GONE);
                }
                vh.speedView.setVisibility(View.VISIBLE);
                vh.pauseDescView.setVisibility(View.GONE);
                //下载按钮
                vh.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
                applyProgressDrawable(vh, appInfo);
                break;
            // A paused row hides the speed and shows the pause text, and the drawable takes the
            // pause tint.
            case 3: //暂停
                if (vh.progressLayout.getVisibility() == View.GONE) {
                    vh.progressLayout.setVisibility(View.VISIBLE);
                    vh.normalLayout.setVisibility(View.GONE);
                }
                vh.speedView.setVisibility(View.GONE);
                vh.pauseDescView.setVisibility(View.VISIBLE);
                //暂停按钮
                vh.actionButton.setBackgroundResource(R.drawable.new_shape_btn_pause);
                applyProgressDrawable(vh, appInfo);
                break;
        }
    }

    private void updateProgress(AppViewHolder vh, AppInfo appInfo) {
        // Does nothing while the normal layout is shown.
        if (vh.progressLayout.getVisibility() == View.VISIBLE) {
            long loadSize = appInfo.getLoadedSize();
            long totalSize = appInfo.getTotalSize();
            if (appInfo.getTotalSize() > 0) {
                // The multiplication is done in long before the cast, so large sizes do not
                // overflow: 512 KB loaded of 2048 KB gives 25.
                vh.progressBar.setProgress((int) (appInfo.getLoadedSize() * 100 / appInfo.getTotalSize()));
                vh.loadSizeView.setText(FormatUtils.formatSize(loadSize) + "/" + FormatUtils.formatSize(totalSize));
                vh.speedView.setText(FormatUtils.formatSpeed(appInfo.getDownloadSpeed()) + "/S");
            } else {
                vh.progressBar.setProgress(0);
                vh.loadSizeView.setText("0B/0B");
                vh.speedView.setText("0B/S");
            }
        }
    }

    private void applyProgressDrawable(AppViewHolder vh, AppInfo info) {
        // A new drawable is made on each call, tinted with the pause color only for status 3.
        me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable progressDrawable = new me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable(context);
        if (info.getDownloadStatus() == 3) {
            progressDrawable.setTint(context.getResources().getColor(R.color.new_btn_pause));
        } else {
            progressDrawable.setTint(context.getResources().getColor(R.color.new_btn_normal));
        }
        vh.progressBar.setProgressDrawable(progressDrawable);
    }

    /**
     * 根据列表项的状态处理点击事件
     */
    public void handleAction(View buttonView, AppInfo info) {
        // The button text changes at once, before DownloadManager answers; the start and resume
        // callbacks put the text back if the download cannot go ahead. The AppInfo status itself
        // changes only through later broadcasts.
        int status = info.getDownloadStatus();
        switch (status) {
            // Status 0 and failure 4 both start a download; DownloadStartCallback restores the
            // text of status 0 if it cannot start.
            case 0:
            case 4: //下载失败
                //开始
                ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(1));
                //开始服务
                DownloadManager.getInstance().startDownload(context, info, new DownloadStartCallback(BaseItemAdapter.this, buttonView));
                break;
            case 5: //已下载
                //是否存在已下载的普通安装文件
                if (tryInstallApk(info)) {
                    ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(9));
                }
                break;
            case 2: //下载中
                //暂停下载
                ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(3));
                DownloadManager.getInstance().pauseDownload(info);
                break;
            case 3: //暂停
                ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(1));
                // ResumeDownloadCallback restores the text of status 3 if the download cannot
                // resume.
                DownloadManager.getInstance().startDownload(context, info, new ResumeDownloadCallback(this, buttonView));
                break;
            case 8: //已安装
                //打开应用
                AppLauncher.launchApp(context, info.getPackageName());
                break;
            default:
                break;
        }
    }

    /**
     * The path is built by plain concatenation of the download directory, the package name and
     * ".apk"; the checker decides whether the file is usable.
     */
    private boolean tryInstallApk(AppInfo app) {
        //apk文件是否存在
        String path = DownloadDirectory.getDownloadPath() + app.getPackageName() + ".apk";
        return apkChecker.check(app, path);
    }

    /**
     * Until this runs, the adapter gets no download, delete or install broadcasts.
     */
    public void registerReceivers() {
        DownloadManager.registerReceiver(localReceiver);
        MyApplication.localBroadcastManager.registerReceiver(statusReceiver, DownloadIntentFilters.getStatusFilter());
    }

    /**
     * Removes both receivers that registerReceivers added.
     */
    public void unregisterReceivers() {
        DownloadManager.unregisterReceiver(localReceiver);
        MyApplication.localBroadcastManager.unregisterReceiver(statusReceiver);
    }

    /**
     * Same as registerReceivers; prepare does the same.
     */
    public void register() {
        registerReceivers();
    }

    /**
     * Same as unregisterReceivers; release does the same.
     */
    public void unregister() {
        unregisterReceivers();
    }

    public void prepare() {
        registerReceivers();
    }

    public void release() {
        unregisterReceivers();
    }

    /**
     * Matches on getAppId and returns the first match, or null when no app in the list has that
     * id.
     */
    private AppInfo findAppById(int appid) {
        AppInfo result = null;
        for (AppInfo appInfo : appList) {
            if (appInfo.getAppId() == appid) {
                result = appInfo;
                break;
            }
        }

        return result;
    }

    /**
     * Putting the first matching app back to status 5 lets the next button click go through the
     * install path of handleAction again.
     */
    private void onSilentInstallFail(String packageName) {
        for (AppInfo appInfo : appList) {
            if (appInfo.getPackageName().equals(packageName)) {
                appInfo.setDownloadStatus(5);
                //提示用户点击按钮来手动安装
                ToastUtils.show(context,  appInfo.getTitle() + "快速安装失败，请尝试手动安装");
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 安装成功
     */
    protected void onInstallSuccess(AppInfo info) {
        // Status 8 makes the button open the app on the next click.
        info.setDownloadStatus(8);
        notifyDataSetChanged();
        ToastUtils.show(context,  info.getTitle() + "安装成功");
    }

    /**
     * 按钮状态切换
     */
    protected void onDownloadReset(AppInfo info) {
        // With auto-delete on, the row returns to status 0 and can be downloaded again; otherwise
        // it shows status 8.
        if (AutoInstallConfig.getInstance().isAutoDeleteApk()) {
            info.setDownloadStatus(0);
        } else {
            info.setDownloadStatus(8);
        }
        notifyDataSetChanged();
    }

    /**
     * Called by the receiver only for an on-screen row whose broadcast status is 5, with the
     * broadcast's copy and not the list entry; protected so a subclass can act on it.
     */
    protected void onDownloadComplete(AppInfo app) {

    }

    private void setRankBadge(TextView numView, int position) {
        position += rankOffset;

        // Ranks 0 to 2 (after the offset) show a medal image with no text.
        switch (position) {
            case 0:
                numView.setText("");
                numView.setBackgroundResource(R.drawable.ic_gold);
                break;
            case 1:
                numView.setText("");
                numView.setBackgroundResource(R.drawable.ic_sliver);
                break;
            case 2:
                numView.setText("");
                numView.setBackgroundResource(R.drawable.ic_copper);
                break;
            default:
                numView.setBackgroundColor(Color.WHITE);
                // Ranks from 10 on show the plain number; ranks 4 to 9 are padded with a leading
                // space, so position 4 shows " 5" and position 9 shows "10".
                if (position >= 9) {//第10名开始
                    numView.setText(position + 1 + "");
                } else {//1-9名
                    numView.setText(" " + (position + 1));
                }
                break;
        }
    }

    protected class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped until the first view holder has set parentView.
            if (intent != null && parentView != null) {
                String action = intent.getAction();
                if (action.equals("com.miritia.market.DOWNLOAD_DELETE")) { //删除下载任务需要重置下载进度
                    // If the extra is missing, 9999 is used, and findAppById then returns null
                    // unless an app has that id.
                    int appId = intent.getIntExtra("appid", 9999);
                    AppInfo appInfo = findAppById(appId);
                    if (appInfo != null) {
                        // Clearing status and sizes makes the next bind show the normal layout
                        // with no progress.
                        appInfo.setDownloadStatus(0);
                        appInfo.setTotalSize(0);
                        appInfo.setLoadedSize(0);
                        appInfo.setDownloadSpeed(0);
                        notifyDataSetChanged();
                    }
                } else if (action.equals("com.miritia.market.SILENT_FAIL")) { //快速安装失败
                    String packageName = intent.getStringExtra("package");
                    onSilentInstallFail(packageName);
                } else {//下载状态传递
                    // Any other action is treated as a status broadcast carrying a list under
                    // "obj"; only its first element is used.
                    ArrayList<AppInfo> changedApps = intent.getParcelableArrayListExtra("obj");
                    if (!changedApps.isEmpty()) {
                        AppInfo appInfoCallback = changedApps.get(0);

                        //更新前端显示
                        View view = parentView.findViewWithTag(appInfoCallback.getApkUrl());
                        AppInfo appInfo = findAppById(appInfoCallback.getAppId());
                        if (null != appInfo) {
                            // The cached AppInfo is updated, on screen or not, so the next bind
                            // shows the same state as this in-place update.
                            appInfo.setDownloadStatus(appInfoCallback.getDownloadStatus());
                            appInfo.setTotalSize(appInfoCallback.getTotalSize());
                            appInfo.setLoadedSize(appInfoCallback.getLoadedSize());
                            appInfo.setDownloadSpeed(appInfoCallback.getDownloadSpeed());
                        }
                        if (null != view) {
                            // The holder comes from the keyed tag set in onCreateViewHolder.
                            AppViewHolder vh = (AppViewHolder) view.getTag(R.id.tag_viewholder);

                            if (null != appInfo) {
                                if (action.equals("com.miritia.market.DOWNLOAD_START")
                                        || action.equals("com.miritia.market.DOWNLOAD_COMPLETE")) {
                                    //更新按钮
                                    vh.actionButton.setText(DownloadStatusFormatter.getStatusText(appInfoCallback.getDownloadStatus()));
                                    // The row is redrawn from the broadcast's copy; the list entry
                                    // was already updated above.
                                    updateButtonState(vh, appInfoCallback);

                                    //下载完成
                                    if (appInfoCallback.getDownloadStatus() == 5) {
                                        onDownloadComplete(appInfoCallback);
                                        //提示下载完成
                                        ToastUtils.show(context,  appInfo.getTitle() + "下载完成");

                                        //判断是否自动安装
                                        if (AutoInstallConfig.getInstance().isAutoInstall()) {
                                            // Only the list entry and the button text take status
                                            // 9; the broadcast's copy still holds 5.
                                            appInfo.setDownloadStatus(9);
                                            vh.actionButton.setText(DownloadStatusFormatter.getStatusText(appInfo.getDownloadStatus()));
                                        }
                                    } else if (appInfoCallback.getDownloadStatus() == 4) {//下载失败
                                        ToastUtils.show(context,  appInfoCallback.getTitle() + "下载失败");
                                    }
                                } else if (action.equals("com.miritia.market.DOWNLOAD_RUNNING")) { //更新下载的进度
                                    // Same order as in onBindViewHolder: state first, so
                                    // updateProgress sees the right layout.
                                    updateButtonState(vh, appInfoCallback);
                                    updateProgress(vh, appInfoCallback);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //列表项ViewHolder
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView, deleteButton;
        private RelativeLayout normalLayout, progressLayout;
        private TextView titleView, hotView, sizeView, loadSizeView, speedView, descView, pauseDescView, rankNumView;
        private MaterialProgressBar progressBar;
        private Button actionButton;

        public AppViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.item_icon);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            normalLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout_normal);
            hotView = (TextView) itemView.findViewById(R.id.item_hot);
            sizeView = (TextView) itemView.findViewById(R.id.item_size);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout_progress);
            loadSizeView = (TextView) itemView.findViewById(R.id.item_loadsize);
            progressBar = (MaterialProgressBar) itemView.findViewById(R.id.item_progress);
            speedView = (TextView) itemView.findViewById(R.id.item_speed);
            descView = (TextView) itemView.findViewById(R.id.item_desc);
            actionButton = (Button) itemView.findViewById(R.id.item_button);
            deleteButton = (ImageView) itemView.findViewById(R.id.item_delete);
            pauseDescView = (TextView) itemView.findViewById(R.id.item_pause_desc);
            rankNumView = (TextView) itemView.findViewById(R.id.item_rank_num);
        }
    }

    //专题ViewHolder
    public static class SpecialViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView picView;
        private LinearLayout unusedIcon;

        public SpecialViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.item_special_title);
            picView = (ImageView) itemView.findViewById(R.id.item_special_pic);
        }
    }

    /**
     * An app was installed: the row of that package is reset (onDownloadReset).
     */
    static class StatusReceiver extends BroadcastReceiver {
        private final BaseItemAdapter adapter;

        StatusReceiver(BaseItemAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a missing "package" extra is ignored.
            String packageName = intent == null ? null : intent.getStringExtra("package");
            if (packageName == null || adapter.appList == null) {
                return;
            }
            for (AppInfo appInfo : adapter.appList) {
                if (packageName.equals(appInfo.getPackageName())) {
                    // Only the first app with that package is reset.
                    adapter.onDownloadReset(appInfo);
                    break;
                }
            }
        }
    }

    /**
     * Result of an install started from a row.
     */
    static class ApkInstallCallback implements ApkInstallChecker.OnInstallResultListener {
        private final BaseItemAdapter adapter;

        ApkInstallCallback(BaseItemAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onInstallResult(String packageName, boolean success) {
            // A success updates the first app with that package; a failure goes through
            // onSilentInstallFail, which also matches by package.
            if (success) {
                for (AppInfo appInfo : adapter.appList) {
                    if (appInfo.getPackageName().equals(packageName)) {
                        adapter.onInstallSuccess(appInfo);
                        break;
                    }
                }
            } else {
                adapter.onSilentInstallFail(packageName);
            }
        }
    }

    /**
     * A download that could not start puts the button back to "下载".
     */
    static class DownloadStartCallback implements DownloadManager.OnCheckDownloadListener {
        private final BaseItemAdapter adapter;
        private final View buttonView;

        DownloadStartCallback(BaseItemAdapter adapter, View buttonView) {
            this.adapter = adapter;
            this.buttonView = buttonView;
        }

        @Override
        public void onCheck(boolean canDownload) {
            // Only the text is put back; the AppInfo status is not changed.
            if (!canDownload) {
                ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(0));
            }
        }
    }

    /**
     * A paused download that could not resume puts the button back to "继续".
     */
    static class ResumeDownloadCallback implements DownloadManager.OnCheckDownloadListener {
        private final BaseItemAdapter adapter;
        private final View buttonView;

        ResumeDownloadCallback(BaseItemAdapter adapter, View buttonView) {
            this.adapter = adapter;
            this.buttonView = buttonView;
        }

        @Override
        public void onCheck(boolean canDownload) {
            // Only the text is put back, to that of status 3; the status stays as it was.
            if (!canDownload) {
                ((Button) buttonView).setText(DownloadStatusFormatter.getStatusText(3));
            }
        }
    }

    /**
     * The row's action button: download, pause, resume, install or open, by its status.
     */
    static class InstallClickListener implements View.OnClickListener {
        private final BaseItemAdapter adapter;
        private final AppInfo appInfo;

        InstallClickListener(BaseItemAdapter adapter, AppInfo appInfo) {
            this.adapter = adapter;
            this.appInfo = appInfo;
        }

        @Override
        public void onClick(View v) {
            // The AppInfo captured at bind time is handled, so the click follows that object's
            // current status.
            adapter.handleAction(v, appInfo);
        }
    }

    /**
     * The row's delete button (download lists): deletes the download and drops the row.
     */
    static class DeleteClickListener implements View.OnClickListener {
        private final BaseItemAdapter adapter;
        private final AppInfo appInfo;
        private final int position;

        DeleteClickListener(BaseItemAdapter adapter, AppInfo appInfo, int position) {
            this.adapter = adapter;
            this.appInfo = appInfo;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The task is deleted first; the counter broadcast below is sent even when the app is
            // no longer in the list.
            DownloadManager.getInstance().deleteTask(appInfo);
            // The row is found again at click time, since earlier removals may have shifted the
            // index captured at bind.
            int index = adapter.appList.indexOf(appInfo);
            if (index >= 0) {
                // With specials, removing an app moves which rows are specials, so the whole list
                // is refreshed; without them the index equals the adapter position, so a single
                // removal is enough.
                if (adapter.hasSpecial) {
                    adapter.appList.remove(index);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.removeItem(index);
                }
            }
            BCDownloadCounter.sendDownloadBroadcast();
        }
    }

    /**
     * A tap on the row opens the app's detail screen.
     */
    static class RootClickListener implements View.OnClickListener {
        private final BaseItemAdapter adapter;
        private final AppInfo appInfo;

        RootClickListener(BaseItemAdapter adapter, AppInfo appInfo) {
            this.adapter = adapter;
            this.appInfo = appInfo;
        }

        @Override
        public void onClick(View v) {
            // The detail screen gets the same AppInfo object that is shown in this row.
            AppDetailTestActivity.launch(adapter.context, appInfo);
        }
    }

    /**
     * A tap on a special's picture opens the special.
     */
    static class SpecialClickListener implements View.OnClickListener {
        private final BaseItemAdapter adapter;
        private final SpecialInfo specialInfo;

        SpecialClickListener(BaseItemAdapter adapter, SpecialInfo specialInfo) {
            this.adapter = adapter;
            this.specialInfo = specialInfo;
        }

        @Override
        public void onClick(View v) {
            // The special's id is passed as a string together with its title.
            SpecialActivity.launch(adapter.context, specialInfo.getTitle(), String.valueOf(specialInfo.getSpecialId()));
        }
    }

}
