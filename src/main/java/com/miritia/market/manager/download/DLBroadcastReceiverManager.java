/*
 * Keeps a caller's list of AppInfo in step with download and package broadcasts, then tells a
 * DownloadListener what changed. MyBroadcastReceiver gets download progress, delete and
 * silent-install-failure events through DownloadManager. ManagerReceiver gets package install and
 * removal events through the application's local broadcast manager. Both look up the affected app
 * in appList by id or package name, change that element in place, and only then call the listener,
 * so callbacks see the updated values. Events arrive only between register and unregister, and
 * while no list is set they are ignored.
 */
package com.miritia.market.manager.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.commonlib.utils.ToastUtils;
import com.miritia.market.DownloadManager;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.DownloadIntentFilters;

import java.util.List;

/**
 * 下载广播接收管理
 */
public class DLBroadcastReceiverManager {

    /**
     * Each receiver is created once per manager, so unregister hands DownloadManager and the local
     * broadcast manager the same objects that register added.
     */
    protected BroadcastReceiver receiver = new MyBroadcastReceiver();
    /**
     * Held by reference: matching elements are changed in place, so a caller that shares the list
     * sees the new statuses directly. While this is null, every lookup fails and no callback
     * fires.
     */
    protected List<AppInfo> appList = null;
    protected DownloadListener listener = null;
    private BroadcastReceiver downloadReceiver = new ManagerReceiver(this);

    public DLBroadcastReceiverManager() {
    }

    /**
     * Leaves appList null, so nothing is reported until setAppList is called.
     */
    public DLBroadcastReceiverManager(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener, statuses in the list still change but no callback is made.
     */
    public DLBroadcastReceiverManager(List<AppInfo> appList) {
        setAppList(appList);
    }

    /**
     * Installs a ToastListener that shows its messages in the given context.
     */
    public DLBroadcastReceiverManager(Context context, RecyclerView.Adapter adapter) {
        listener = new ToastListener(context, adapter);
    }

    public DLBroadcastReceiverManager(Context context, RecyclerView.Adapter adapter, List<AppInfo> appList) {
        setAppList(appList);
        listener = new ToastListener(context, adapter);
    }


    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void register() {
        DownloadManager.registerReceiver(receiver);
        MyApplication.localBroadcastManager.registerReceiver(downloadReceiver, DownloadIntentFilters.getPackageFilter());
    }

    public void unregister() {
        DownloadManager.unregisterReceiver(receiver);
        MyApplication.localBroadcastManager.unregisterReceiver(downloadReceiver);
    }

    /**
     * If appList has not been set, null is returned. Returns the first app with a matching id, or
     * null if there is none.
     */
    private AppInfo findAppById(int appId) {
        if (appList == null) {
            return null;
        }
        for (AppInfo app : appList) {
            if (app.getAppId() == appId) {
                return app;
            }
        }
        return null;
    }

    /**
     * Same first-match and null-list rule as findAppById, comparing each app's package name with
     * equals.
     */
    private AppInfo findAppByPackage(String packageName) {
        if (appList == null) {
            return null;
        }
        for (AppInfo app : appList) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Packages not in the list are ignored. A match gets status 5, the same value that triggers
     * onDownloadComplete below, before onQuickInstallFailed runs.
     */
    private void onSilentInstallFailed(String packageName) {
        AppInfo app = findAppByPackage(packageName);
        if (app != null) {
            app.setDownloadStatus(5);
            if (listener != null) {
                listener.onQuickInstallFailed(app);
            }
        }
    }

    protected void onInstalled(AppInfo appInfo) {
        appInfo.setDownloadStatus(8);
        if (listener != null) {
            listener.onInstalled(appInfo);
        }
    }

    /**
     * The config chooses between 0, the value also set when a download is deleted, and 8, the
     * value onInstalled sets.
     */
    protected void onUninstalled(AppInfo appInfo) {
        if (AutoInstallConfig.getInstance().shouldResetOnUninstall()) {
            appInfo.setDownloadStatus(0);
        } else {
            appInfo.setDownloadStatus(8);
        }
        if (listener != null) {
            listener.onUninstalled(appInfo);
        }
    }

    protected class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // The id defaults to 9999 when the appid extra is absent, so such a broadcast
                // matches only an app whose id is 9999. A matching app has its status, sizes and
                // speed set to zero.
                if (action.equals("com.miritia.market.DOWNLOAD_DELETE")) {
                    AppInfo appInfo = findAppById(intent.getIntExtra("appid", 9999));
                    if (appInfo != null) {
                        appInfo.setDownloadStatus(0);
                        appInfo.setTotalSize(0L);
                        appInfo.setLoadedSize(0L);
                        appInfo.setDownloadSpeed(0L);
                        if (listener != null) {
                            listener.onDownloadDelete(appInfo);
                        }
                    }
                } else if (action.equals("com.miritia.market.SILENT_FAIL")) {
                    String packageName = intent.getStringExtra("package");
                    onSilentInstallFailed(packageName);
                } else {
                    // Every other action carries a list under "obj", and only its first element
                    // counts. For example, a DOWNLOAD_RUNNING broadcast holding an app with id 7,
                    // loaded 500 and total 1000 copies those values onto the list's app with id 7,
                    // then calls onDownloadRunning.
                    List<AppInfo> list = intent.getParcelableArrayListExtra("obj");
                    if (!list.isEmpty()) {
                        AppInfo info = list.get(0);
                        AppInfo appInfo = findAppById(info.getAppId());
                        // An id that is not in the list drops the event without any callback.
                        if (appInfo != null) {
                            appInfo.setDownloadStatus(info.getDownloadStatus());
                            appInfo.setTotalSize(info.getTotalSize());
                            appInfo.setLoadedSize(info.getLoadedSize());
                            appInfo.setDownloadSpeed(info.getDownloadSpeed());
                            // For DOWNLOAD_COMPLETE, the copied status picks the callback: 3 gives
                            // onDownloadPause, 5 onDownloadComplete and 4 onDownloadFailed. Any
                            // other status only updates the fields.
                            if (action.equals("com.miritia.market.DOWNLOAD_COMPLETE")) {
                                if (info.getDownloadStatus() == 3) {
                                    if (listener != null) {
                                        listener.onDownloadPause(appInfo);
                                    }
                                } else if (info.getDownloadStatus() == 5) {
                                    if (listener != null) {
                                        listener.onDownloadComplete(appInfo);
                                    }
                                    // automatic install right after the download finished
                                    if (AutoInstallConfig.getInstance().isAutoInstall()) {
                                        // Set after onDownloadComplete has run, so that callback
                                        // sees 5 while onAutoInstall sees 9.
                                        appInfo.setDownloadStatus(9);
                                        if (listener != null) {
                                            listener.onAutoInstall(appInfo);
                                        }
                                    }
                                } else if (info.getDownloadStatus() == 4) {
                                    if (listener != null) {
                                        listener.onDownloadFailed(appInfo);
                                    }
                                }
                            } else if (action.equals("com.miritia.market.DOWNLOAD_RUNNING")) {
                                if (listener != null) {
                                    listener.onDownloadRunning(appInfo);
                                }
                            } else if (action.equals("com.miritia.market.DOWNLOAD_START")) {
                                if (listener != null) {
                                    listener.onDownloadStart(appInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Hears the package broadcasts (DownloadIntentFilters.getPackageFilter): an app of the list that
     * was installed or removed gets onInstalled or onUninstalled.
     */
    private static class ManagerReceiver extends BroadcastReceiver {
        private final DLBroadcastReceiverManager manager;

        ManagerReceiver(DLBroadcastReceiverManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when the package extra is missing, when no list is set, or when the
            // package is not in the list.
            String packageName = intent.getStringExtra("package");
            if (packageName == null || manager.appList == null) {
                return;
            }
            AppInfo appInfo = manager.findAppByPackage(packageName);
            if (appInfo == null) {
                return;
            }
            // Any other action is ignored after the lookup.
            if (DownloadIntentFilters.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                manager.onInstalled(appInfo);
            } else if (DownloadIntentFilters.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                manager.onUninstalled(appInfo);
            }
        }
    }


    /**
     * Keeps the given context and adapter. It shows a toast with the app title for a failure, a
     * completion, a quick-install failure, an install or an uninstall, and does nothing for the
     * other callbacks.
     */
    public static class ToastListener implements DownloadListener {

        Context context;
        RecyclerView.Adapter adapter;

        public ToastListener(Context context, RecyclerView.Adapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        public void onDownloadStart(AppInfo appInfo) {

        }

        @Override
        public void onDownloadPause(AppInfo appInfo) {

        }

        @Override
        public void onDownloadDelete(AppInfo appInfo) {

        }

        @Override
        public void onDownloadFailed(AppInfo appInfo) {
            ToastUtils.show(context, appInfo.getTitle() + "下载失败");
        }

        @Override
        public void onDownloadComplete(AppInfo appInfo) {
            ToastUtils.show(context, appInfo.getTitle() + "下载完成");
        }

        @Override
        public void onDownloadRunning(AppInfo appInfo) {
        }

        @Override
        public void onAutoInstall(AppInfo appInfo) {
        }

        @Override
        public void onQuickInstallFailed(AppInfo appInfo) {
            ToastUtils.show(context, appInfo.getTitle() + "快速安装失败，请尝试手动安装");
        }

        @Override
        public void onInstalled(AppInfo appInfo) {
            ToastUtils.show(context, appInfo.getTitle() + "安装成功");
        }

        @Override
        public void onUninstalled(AppInfo appInfo) {
            ToastUtils.show(context, appInfo.getTitle() + "卸载成功");
        }
    }


    /**
     * Each method receives the list's own AppInfo after its fields have been updated, so the
     * object passed in is the same one the caller's list holds.
     */
    public interface DownloadListener {
        void onDownloadStart(AppInfo appInfo);

        void onDownloadDelete(AppInfo appInfo);

        void onDownloadPause(AppInfo appInfo);

        void onDownloadFailed(AppInfo appInfo);

        void onDownloadComplete(AppInfo appInfo);

        void onDownloadRunning(AppInfo appInfo);

        void onAutoInstall(AppInfo appInfo);

        void onQuickInstallFailed(AppInfo appInfo);

        void onInstalled(AppInfo appInfo);

        void onUninstalled(AppInfo appInfo);
    }
}
