/*
 * A RecyclerView adapter for a list of app updates: each row shows the app's icon, title, size,
 * install count and "installed version -> new version", plus one action button. With
 * showDownloadStatus off, the button removes the entry and saves it; with it on, the button and
 * progress area follow the item's numeric download status (start, pause, resume, install, launch).
 * Two receivers, registered by prepare() and removed by release(), change item state from download
 * and install broadcasts. Visible rows are then redrawn directly, by finding the row whose
 * progress layout is tagged with the apk URL. Items that finish downloading can move to a linked
 * adapter.
 */
package com.miritia.market.adapter.RecyclerViewAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.db.table.NavAppInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class UpdateItemAdapter extends RecyclerView.Adapter<UpdateItemAdapter.ViewHolder> {

  /**
   * 应用列表
   */
  List<AppInfo> items = new ArrayList<AppInfo>();
  /**
   * 应用是否显示当前下载状态
   */
  private boolean showDownloadStatus = false;
  /**
   * LayoutInflater
   */
  private LayoutInflater inflater;
  /**
   * Context
   */
  Context context;
  /**
   * Set from the first onCreateViewHolder call and then kept. MyBroadcastReceiver searches it for
   * tagged rows and drops every broadcast until it is set.
   */
  private View parentView;
  /**
   * Installs downloaded apks for handleButtonAction. Its listener sends silent-install failures to
   * handleSilentInstallFail.
   */
  private ApkInstallChecker apkChecker;
  /**
   * Registered on the application's local broadcast manager. It resets the first item whose
   * package matches the intent's "package" extra.
   */
  private BroadcastReceiver updateReceiver = new UpdateReceiver(this);
  /**
   * Registered and unregistered through DownloadManager. Created in the constructor because it is
   * an inner class that reads this adapter's rows and parentView.
   */
  private BroadcastReceiver downloadReceiver;
  /**
   * Loaded once in the constructor from NavAppDao and never reloaded here, so the installed
   * versions shown are those known when the adapter was built.
   */
  private HashMap<String, NavAppInfo> navAppInfoMap = null;

  private OnItemRemovedListener listener;

  /**
   * Version strings are cut to their first 7 characters. For example, "10.0.1-beta" (11
   * characters) is shown as "10.0.1-".
   */
  private static final int MAX_TEXT_LENGTH = 7;

  /**
   * A non-null list is stored as given, so later changes made by the adapter show in the caller's
   * list too. A null list keeps the empty ArrayList from the field initializer.
   */
  public UpdateItemAdapter(Context context, List<AppInfo> items) {
    this.context = context;
    if (items != null) {
      this.items = items;
    }
    inflater = LayoutInflater.from(context);
    apkChecker = new ApkInstallChecker(context);
    apkChecker.setListener(new ApkCheckListener(this));
    downloadReceiver = new MyBroadcastReceiver();
    // 初始化已安装应用列表
    navAppInfoMap = NavAppDao.getAppMap();
  }

  public UpdateItemAdapter(Context context) {
    this(context, null);
  }

  /**
   * 重置所有列表数据
   */
  public void setItems(List<AppInfo> items) {
    // A null list shows zero rows through getItemCount, but addItemToTop, appendItems and the
    // lookups would then fail on it.
    this.items = items;
    notifyDataSetChanged();
  }

  /**
   * 添加一条到列表头部
   */
  public void addItemToTop(AppInfo item) {
    // Every existing row moves down one position, which notifyItemInserted(0) tells the
    // RecyclerView.
    items.add(0, item);
    notifyItemInserted(0);
  }

  /**
   * 添加多条到列表最后
   */
  public void appendItems(List<AppInfo> items) {
    // No notify call is made here, so the new rows are drawn only after the caller or a later
    // change notifies the RecyclerView.
    this.items.addAll(items);
  }

  /**
   * 删除指定位置item
   */
  public void removeItemAt(int position) {
    // The listener runs before removal, so it still sees the item in the list. The position must
    // be in range, or items.get throws IndexOutOfBoundsException.
    if (listener != null) {
      listener.onItemRemoved(items.get(position));
    }
    items.remove(position);
    notifyItemRemoved(position);
  }

  /**
   * 删除指定应用item
   */
  public void removeItem(AppInfo item) {
    int i = 0;
    Iterator<AppInfo> iter = items.iterator();
    AppInfo item2;
    while (iter.hasNext()) {
      item2 = iter.next();
      // Items are matched on getAppId(). The index is counted by hand so that
      // notifyItemRemoved gets the right position.
      if (item.getAppId() == item2.getAppId()) {
        // The loop breaks right after the removal, so the iterator is never advanced over the
        // changed list. Only the first item with a matching id is removed.
        removeItemAt(i);
        break;
      }
      i++;
    }
  }

  /**
   * 清空列表
   */
  public void clearItems() {
    // A full refresh is used because every row goes at once.
    items.clear();
    notifyDataSetChanged();
  }

  /**
   * 是否显示应用当前下载状态
   */
  public void setShowDownloadStatus(boolean show) {
    showDownloadStatus = show;
  }

  /**
   * 绑定其它Adapter,用于下载完成后加入该列表
   */
  public void setLinkedAdapter(UpdateItemAdapter adapter) {
    this.linkedAdapter = adapter;
  }

  public interface OnItemRemovedListener {

    void onItemRemoved(AppInfo appInfo);
  }

  /**
   * Receives items that this adapter removes once their download completes; see
   * onDownloadComplete.
   */
  private UpdateItemAdapter linkedAdapter;

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (parentView == null) {
      // The parent passed in is the RecyclerView, so it is kept as the root for findViewWithTag
      // lookups.
      parentView = parent;
    }
    View v = inflater.inflate(R.layout.list_update_item, parent, false);
    UpdateItemAdapter.ViewHolder holder = new ViewHolder(v);
    // The holder is stored under the key tag_viewholder, while onBindViewHolder puts the apk URL
    // in the same view's plain tag. A findViewWithTag(url) hit is therefore this progressLayout,
    // and its keyed tag gives back the holder.
    holder.progressLayout.setTag(R.id.tag_viewholder, holder);
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    // Bound in this order: button text, row tag, status layout, progress, then the static fields.
    // updateProgress depends on the visibility that updateButtonState has just set.
    final AppInfo itemInfo = items.get(position);
    // 下载按钮状态
    if (showDownloadStatus) {
      holder.actionButton.setText(DownloadStatusFormatter.getStatusText(itemInfo.getDownloadStatus()));
      holder.ignoreView.setVisibility(View.VISIBLE);
    } else {
      holder.actionButton.setText("忽略取消");
      holder.ignoreView.setVisibility(View.GONE);
      holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_del);
    }
    // 设置tag
    holder.progressLayout.setTag(itemInfo.getApkUrl());
    // 下载状态对应的背景色控制
    updateButtonState(holder, itemInfo);
    // 更新进度
    updateProgress(holder, itemInfo);
    // 版本对比: 已安装版本 -> 新版本
    String cmpVersion = findVersionByPackage(itemInfo.getPackageName());
    String version = itemInfo.getVersion();
    StringBuilder sb = new StringBuilder();
    // A missing installed version or new version is shown as "未知" on that side of the arrow. For
    // example, null and "2.5" give "未知 -> 2.5".
    if (cmpVersion != null) {
      sb.append(cmpVersion.substring(0,
                                     cmpVersion.length() > MAX_TEXT_LENGTH ? MAX_TEXT_LENGTH : cmpVersion.length()));
    } else {
      sb.append("未知");
    }
    sb.append(" -> ");
    if (version != null) {
      sb.append(version.substring(0, version.length() > MAX_TEXT_LENGTH ? MAX_TEXT_LENGTH : version.length()));
    } else {
      sb.append("未知");
    }
    holder.descView.setText(sb.toString());

    // 应用图标
    com.bumptech.glide.Glide.with(context).load(itemInfo.getThumb()).centerCrop().placeholder(R.mipmap.def_special_icon).skipMemoryCache(true).crossFade().into(holder.iconView);
    // 应用名称
    holder.titleView.setText(itemInfo.getTitle());
    // 应用大小
    holder.sizeView.setText(itemInfo.getApkSize());
    // 应用热度
    holder.hotView.setText(FormatUtils.formatCount(itemInfo.getHotcount()) + "人安装");
    // 绑定下载按钮单击事件
    holder.actionButton.setOnClickListener(new ActionClickListener(this, itemInfo));

    // The position is passed on, but the listener finds the item again by id, because positions
    // shift as rows above it are removed.
    holder.ignoreView.setOnClickListener(new IgnoreClickListener(this, position, itemInfo));

    // Tapping anywhere on the row opens the detail screen for this item.
    holder.itemView.setOnClickListener(new ItemClickListener(this, itemInfo));
  }

  /**
   * 根据包名查找已安装应用的版本
   */
  private String findVersionByPackage(String key) {
    // The entries are scanned in order and compared with equals. The result is the version of the
    // matching package, or null when the map is null or has no such key.
    if (navAppInfoMap != null) {
      Iterator<Map.Entry<String, NavAppInfo>> verIter = navAppInfoMap.entrySet().iterator();
      Map.Entry<String, NavAppInfo> secEntry;
      while (verIter.hasNext()) {
        secEntry = verIter.next();
        if (secEntry.getKey().equals(key)) {
          return secEntry.getValue().getVersion();
        }
      }
    }
    return null;
  }

  /**
   * 更新按钮区样式
   */
  private void updateButtonState(ViewHolder holder, AppInfo info) {
    // With status display off, the row keeps whatever layout visibility it already had from
    // inflation or recycling.
    if (!showDownloadStatus) {
      return;
    }
    // 判断当前状态并显示相应布局
    switch (info.getDownloadStatus()) {
      // The row is reconfigured only when the progress area or speed text is hidden. Repeated
      // running broadcasts therefore keep the same progress drawable instead of building a new one
      // each time.
      case 2:
        // 下载中
        if (holder.progressLayout.getVisibility() == View.GONE || holder.speedView.getVisibility() == View.GONE) {
          holder.progressLayout.setVisibility(View.VISIBLE);
          holder.normalLayout.setVisibility(View.GONE);
          holder.speedView.setVisibility(View.VISIBLE);
          holder.pauseDescView.setVisibility(View.GONE);
          holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
          updateProgressDrawable(holder, info);
        }
        break;
      // Paused rows always get the pause button and a pause-tinted drawable, even when the
      // progress area was already showing.
      case 3:
        // 暂停
        if (holder.progressLayout.getVisibility() == View.GONE) {
          holder.progressLayout.setVisibility(View.VISIBLE);
          holder.normalLayout.setVisibility(View.GONE);
        }
        holder.speedView.setVisibility(View.GONE);
        holder.pauseDescView.setVisibility(View.VISIBLE);
        holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_pause);
        updateProgressDrawable(holder, info);
        break;
      // Both statuses show the normal info area with the finish-style button.
      case 5:
      case 8:
        // 下载完成或已安装
        if (holder.normalLayout.getVisibility() == View.GONE) {
          holder.progressLayout.setVisibility(View.GONE);
          holder.normalLayout.setVisibility(View.VISIBLE);
        }
        holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_finish);
        break;
      // Status 7 uses the downloading look, but unlike status 2 it sets the speed, pause text,
      // background and drawable on every call.
      case 7:
        if (holder.progressLayout.getVisibility() == View.GONE) {
          holder.progressLayout.setVisibility(View.VISIBLE);
          holder.normalLayout.setVisibility(View.GONE);
        }
        holder.speedView.setVisibility(View.VISIBLE);
        holder.pauseDescView.setVisibility(View.GONE);
        holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_download);
        updateProgressDrawable(holder, info);
        break;
      // Every other status, including 0, 4 and 9, falls back to the normal info area and normal
      // button.
      default:
        // 普通样式
        if (holder.normalLayout.getVisibility() == View.GONE) {
          holder.progressLayout.setVisibility(View.GONE);
          holder.normalLayout.setVisibility(View.VISIBLE);
        }
        holder.actionButton.setBackgroundResource(R.drawable.new_shape_btn_normal);
        break;
    }
  }

  /**
   * 更新进度任务
   *
   * @param holder holder控件
   * @param info 对应的应用信息
   */
  private void updateProgress(ViewHolder holder, AppInfo info) {
    // Progress is written only while the progress area is visible, so hidden rows keep their old
    // text until they are shown again.
    if (holder.progressLayout.getVisibility() == View.VISIBLE) {
      long loadSize = info.getLoadedSize();
      long totalSize = info.getTotalSize();
      // The product is computed in long before dividing, and the result truncates. For example, 30
      // MB loaded of 120 MB gives 25, and 999 of 1000 bytes gives 99.
      if (info.getTotalSize() > 0) {
        // 进度
        holder.progressBar.setProgress((int) (info.getLoadedSize() * 100 / info.getTotalSize()));
        // 大小
        holder.loadSizeView.setText(FormatUtils.formatSize(loadSize) + "/" + FormatUtils.formatSize(totalSize));
        // 速度
        holder.speedView.setText(FormatUtils.formatSpeed(info.getDownloadSpeed()) + "/S");
      } else {
        // A total of zero or less would make the division invalid, so fixed zero values are shown.
        holder.progressBar.setProgress(0);
        holder.loadSizeView.setText("0B/0B");
        holder.speedView.setText("0B/S");
      }
    }
  }

  /**
   * 根据状态设置不同的颜色
   */
  private void updateProgressDrawable(ViewHolder holder, AppInfo info) {
    // A new drawable is built on each call and tinted with the pause colour for status 3, or the
    // normal colour otherwise.
    me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable newDrawable = new me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable(context);
    if (info.getDownloadStatus() == 3) {
      newDrawable.setTint(context.getResources().getColor(R.color.new_btn_pause));
    } else {
      newDrawable.setTint(context.getResources().getColor(R.color.new_btn_normal));
    }
    holder.progressBar.setProgressDrawable(newDrawable);
  }

  /**
   * 处理点击事件
   */
  public void handleButtonAction(View v, AppInfo info) {
    // In the non-download mode the button removes the entry (notifying the remove listener) and
    // writes the item through AppInfoDao.update.
    if (!showDownloadStatus) {
      removeItem(info);
      // 更新数据库
      AppInfoDao.update(info);
    } else {
      int status = info.getDownloadStatus();
      switch (status) {
        // The button text changes to the status-1 label before the check result comes back.
        // StartDownloadCallback puts back the status-0 label if the download cannot start.
        case 0:
        case 4:
          ((Button) v).setText(DownloadStatusFormatter.getStatusText(1));
          DownloadManager.getInstance().startDownload(context, info, new StartDownloadCallback(this, v));
          break;
        // The status-3 label is shown at once. The item's own status is changed later by download
        // broadcasts.
        case 2:
          ((Button) v).setText(DownloadStatusFormatter.getStatusText(3));
          DownloadManager.getInstance().pauseDownload(info);
          break;
        // Resuming uses PauseDownloadCallback, so a refused resume shows the paused label again.
        case 3:
          ((Button) v).setText(DownloadStatusFormatter.getStatusText(1));
          DownloadManager.getInstance().startDownload(context, info, new PauseDownloadCallback(this, v));
          break;
        // The text changes to the status-9 label only when installApk returns true.
        case 5:
          // 安装apk
          if (tryInstallApk(info)) {
            ((Button) v).setText(DownloadStatusFormatter.getStatusText(9));
          }
          break;
        // For status 8 the button launches the app by its package name.
        case 8:
          // 启动应用
          AppLauncher.launchApp(context, info.getPackageName());
          break;
        // Statuses with no case here, such as 1, 7 and 9, ignore the click.
        default:
          break;
      }
    }
  }

  private boolean tryInstallApk(AppInfo info) {
    // The apk path is the download directory followed by "<packageName>.apk".
    String fileName = DownloadDirectory.getApkDir() + info.getPackageName() + ".apk";
    return apkChecker.installApk(info, fileName);
  }

  /**
   * 注册广播
   */
  public void registerReceivers() {
    // 下载管理器使用的刷新进度广播
    DownloadManager.registerReceiver(downloadReceiver);
    // The update receiver listens only on the in-process local broadcast manager, with the filter
    // from DownloadIntentFilters.
    MyApplication.localBroadcastManager.registerReceiver(updateReceiver, DownloadIntentFilters.createFilter());
  }

  /**
   * 解除注册
   */
  public void unregisterReceivers() {
    // Undoes both registrations from registerReceivers; call it in pairs with registerReceivers.
    DownloadManager.unregisterReceiver(downloadReceiver);
    MyApplication.localBroadcastManager.unregisterReceiver(updateReceiver);
  }

  public void setRemoveListener(OnItemRemovedListener listener) {
    this.listener = listener;
  }

  /**
   * Call before rows need live download updates, and pair it with release().
   */
  public void prepare() {
    registerReceivers();
  }

  public void release() {
    unregisterReceivers();
  }

  /**
   * RecyclerView默认实现
   */
  @Override
  public long getItemId(int position) {
    // Ids equal positions, so an item's id changes whenever rows above it are inserted or removed.
    return position;
  }

  @Override
  public int getItemCount() {
    // A null list, which setItems allows, counts as zero rows.
    return items == null ? 0 : items.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private TextView titleView;
    private RelativeLayout normalLayout;
    private TextView hotView;
    private TextView sizeView;
    private RelativeLayout progressLayout;
    private TextView loadSizeView;
    private MaterialProgressBar progressBar;
    private TextView speedView;
    private TextView descView;
    private Button actionButton;
    private TextView pauseDescView;
    private View ignoreView;

    public ViewHolder(View itemView) {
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
      pauseDescView = (TextView) itemView.findViewById(R.id.item_pause_desc);
      ignoreView = itemView.findViewById(R.id.item_ignore);
    }
  }

  /**
   * 处理广播
   */
  protected class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive before any row has been created are dropped, since there is no view
      // tree to search yet.
      if (intent == null) {
        return;
      }
      if (parentView == null) {
        return;
      }
      String curAction = intent.getAction();

      // A deleted download returns the matching item to status 0 with zeroed sizes and speed, then
      // redraws every row.
      if (curAction.equals("com.miritia.market.DOWNLOAD_DELETE")) {
        int appId = intent.getIntExtra("appid", 9999);
        AppInfo info = findItemByAppId(appId);
        if (info != null) {
          info.setDownloadStatus(0);
          info.setTotalSize(0L);
          info.setLoadedSize(0L);
          info.setDownloadSpeed(0L);
          notifyDataSetChanged();
        }
      } else if (curAction.equals("com.miritia.market.SILENT_FAIL")) {
        // 自动安装失败时提示
        String packageName = intent.getStringExtra("package");
        // This is the same handling that ApkCheckListener uses for failures reported by the
        // installer.
        handleSilentInstallFail(packageName);
      } else {
        // Every other action is expected to carry a list under "obj", and only its first element
        // is used.
        ArrayList<AppInfo> objList = intent.getParcelableArrayListExtra("obj");
        if (!objList.isEmpty()) {
          AppInfo info = objList.get(0);
          AppInfo itemInfo = findItemByAppId(info.getAppId());
          if (itemInfo == null) {
            return;
          }
          // The list item's sizes and status are updated even when its row is not on screen;
          // only rows currently attached under parentView are found and redrawn.
          itemInfo.setDownloadStatus(info.getDownloadStatus());
          itemInfo.setTotalSize(info.getTotalSize());
          itemInfo.setLoadedSize(info.getLoadedSize());
          itemInfo.setDownloadSpeed(info.getDownloadSpeed());
          View itemLayout = parentView.findViewWithTag(info.getApkUrl());
          if (itemLayout == null) {
            return;
          }
          // The holder comes from the keyed tag set in onCreateViewHolder.
          ViewHolder holder = (ViewHolder) itemLayout.getTag(R.id.tag_viewholder);
          // Start and complete broadcasts refresh the button text and layout but not the progress
          // numbers.
          if (curAction.equals("com.miritia.market.DOWNLOAD_START")
              || curAction.equals("com.miritia.market.DOWNLOAD_COMPLETE")) {
            holder.actionButton.setText(DownloadStatusFormatter.getStatusText(info.getDownloadStatus()));
            updateButtonState(holder, info);
            if (info.getDownloadStatus() != 3) {
              if (info.getDownloadStatus() == 5) {
                // The broadcast's own copy is passed, not the list item. removeItem still finds
                // the list entry because it matches by appId, and the linked adapter then receives
                // the broadcast copy.
                onDownloadComplete(info);
                ToastUtils.show(context, itemInfo.getTitle() + "下载完成");
                // 是否需要自动安装
                if (AutoInstallConfig.getInstance().isAutoInstall()) {
                  // Only the list item is set to status 9. The holder may already belong to a row
                  // removed by onDownloadComplete, and its text is still changed.
                  itemInfo.setDownloadStatus(9);
                  holder.actionButton.setText(DownloadStatusFormatter.getStatusText(9));
                }
              } else if (info.getDownloadStatus() == 4) {
                ToastUtils.show(context, info.getTitle() + "下载失败");
              }
            }
          } else if (curAction.equals("com.miritia.market.DOWNLOAD_RUNNING")) {
            updateButtonState(holder, info);
            updateProgress(holder, info);
          }
        }
      }
    }
  }

  /**
   * 根据appId查找列表中的应用
   */
  private AppInfo findItemByAppId(int appId) {
    // The first item with a matching appId is returned; null when none matches.
    for (AppInfo item : items) {
      if (item.getAppId() == appId) {
        return item;
      }
    }
    return null;
  }

  /**
   * Setting status 5 brings back the install action on the button, so the user can retry by hand.
   * Only the first item with the package is changed.
   */
  private void handleSilentInstallFail(String packageName) {
    for (AppInfo item : items) {
      if (item.getPackageName().equals(packageName)) {
        item.setDownloadStatus(5);
        ToastUtils.show(context, item.getTitle() + "快速安装失败，请尝试手动安装");
        notifyDataSetChanged();
        break;
      }
    }
  }

  /**
   * Status 8 makes the next button click launch the app.
   */
  protected void onInstallSuccess(AppInfo info) {
    info.setDownloadStatus(8);
    notifyDataSetChanged();
    ToastUtils.show(context, info.getTitle() + "安装成功");
  }

  /**
   * 下载完成处理
   */
  protected void onDownloadComplete(AppInfo completedInfo) {
    // 判断是否需要转移到绑定的列表
    if (linkedAdapter != null) {
      // 从本列表删除item并添加到另一列表
      removeItem(completedInfo);
      linkedAdapter.addItemToTop(completedInfo);
    }
  }

  /**
   * 下载重置处理
   */
  protected void onDownloadReset(AppInfo info) {
    // AutoInstallConfig decides whether the item goes back to status 0 (download again) or to
    // status 8 (launch).
    if (AutoInstallConfig.getInstance().shouldResetStatus()) {
      info.setDownloadStatus(0);
    } else {
      info.setDownloadStatus(8);
    }
    notifyDataSetChanged();
  }

  /**
   * 应用安装后重置对应项
   */
  static class UpdateReceiver extends BroadcastReceiver {
    /**
     * A static class holding an explicit adapter reference. This is the same pattern the other
     * listener classes below use.
     */
    private final UpdateItemAdapter adapter;

    UpdateReceiver(UpdateItemAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // A null intent, a missing "package" extra or a null list makes the receiver do nothing.
      String packageName = intent == null ? null : intent.getStringExtra("package");
      if (packageName == null || adapter.items == null) {
        return;
      }
      for (AppInfo item : adapter.items) {
        if (packageName.equals(item.getPackageName())) {
          adapter.onDownloadReset(item);
          break;
        }
      }
    }
  }

  /**
   * 快速安装失败
   */
  static class ApkCheckListener implements ApkInstallChecker.SilentInstallListener {
    /**
     * Passes the installer's failure report to the adapter, so the list item goes back to the
     * downloaded state.
     */
    private final UpdateItemAdapter adapter;

    ApkCheckListener(UpdateItemAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onSilentInstallFailed(String packageName) {
      adapter.handleSilentInstallFail(packageName);
    }
  }

  /**
   * 下载按钮
   */
  static class ActionClickListener implements View.OnClickListener {
    private final UpdateItemAdapter adapter;
    private final AppInfo info;

    ActionClickListener(UpdateItemAdapter adapter, AppInfo info) {
      this.adapter = adapter;
      this.info = info;
    }

    @Override
    public void onClick(View v) {
      // The item is the one bound to this row, so a recycled holder gets a new listener on each
      // bind.
      adapter.handleButtonAction(v, info);
    }
  }

  /**
   * 忽略此更新: the item leaves the list and is kept as ignored
   */
  static class IgnoreClickListener implements View.OnClickListener {
    private final UpdateItemAdapter adapter;
    private final int position;
    private final AppInfo info;

    IgnoreClickListener(UpdateItemAdapter adapter, int position, AppInfo info) {
      this.adapter = adapter;
      this.position = position;
      this.info = info;
    }

    @Override
    public void onClick(View v) {
      // found by the item: rows below a removed one keep the position they were bound with
      adapter.removeItem(info);
      // Removing the row and writing the item are done in this order, so the listener sees the
      // item before AppInfoDao.update.
      AppInfoDao.update(info);
    }
  }

  /**
   * 打开应用详情
   */
  static class ItemClickListener implements View.OnClickListener {
    private final UpdateItemAdapter adapter;
    private final AppInfo info;

    ItemClickListener(UpdateItemAdapter adapter, AppInfo info) {
      this.adapter = adapter;
      this.info = info;
    }

    @Override
    public void onClick(View v) {
      // Uses the context the adapter was created with.
      AppDetailTestActivity.launch(adapter.context, info);
    }
  }

  /**
   * 无法开始下载时恢复按钮文字
   */
  static class StartDownloadCallback implements DownloadManager.OnCheckDownloadListener {
    private final UpdateItemAdapter adapter;
    private final View button;

    StartDownloadCallback(UpdateItemAdapter adapter, View button) {
      this.adapter = adapter;
      this.button = button;
    }

    @Override
    public void onCheck(boolean canDownload) {
      // If the download cannot start, the button shows the status-0 label that it had before the
      // click.
      if (!canDownload) {
        ((Button) button).setText(DownloadStatusFormatter.getStatusText(0));
      }
    }
  }

  /**
   * 暂停的下载无法继续时恢复按钮文字
   */
  static class PauseDownloadCallback implements DownloadManager.OnCheckDownloadListener {
    private final UpdateItemAdapter adapter;
    private final View button;

    PauseDownloadCallback(UpdateItemAdapter adapter, View button) {
      this.adapter = adapter;
      this.button = button;
    }

    @Override
    public void onCheck(boolean canDownload) {
      // If the resume is refused, the paused label from before the click is put back.
      if (!canDownload) {
        ((Button) button).setText(DownloadStatusFormatter.getStatusText(3));
      }
    }
  }
}
