/*
 * Tracks installs by package name from their start to the system's package-added broadcast.
 * install() checks the file, resolves the package name and records it as pending before starting
 * the install. A receiver is registered with the first pending install and dropped when none
 * remain. Completion runs installed() and a failed silent install runs silentInstallFailed(); both
 * remove the entry before calling the listeners. The two maps change only under this object's
 * lock.
 */
package com.miritia.market.manager.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.miritia.market.DownloadManager;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.setting.AutoInstallConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs a downloaded apk when it is there: silently (pm install as root) when fast install is on,
 * otherwise through the system installer. Hears the install complete (the package is added), then
 * deletes the apk and its download when delete-after-install is on, and tells its listener.
 */
public class ApkInstallChecker {

    public interface OnInstallResultListener {
        void onInstallResult(String packageName, boolean success);
    }

    public interface SilentInstallListener {
        void onSilentInstallFailed(String packageName);
    }

    private final Context context;
    /**
     * Main-looper handler: the silent install's result is computed on a worker thread and handled
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnInstallResultListener resultListener;
    private SilentInstallListener silentListener;
    /** Installs started and not yet seen complete, by package name. */
    private final Map<String, AppInfo> pending = new HashMap<String, AppInfo>();
    /**
     * The apk for each package, kept in step with pending: filled in watch() and emptied in
     * unwatch() and release().
     */
    private final Map<String, File> pendingApks = new HashMap<String, File>();
    /**
     * Non-null exactly while registered with the system.
     */
    private BroadcastReceiver addedReceiver;

    public ApkInstallChecker(Context context) {
        // The application context both registers and unregisters the receiver, so it outlives the
        // screen that made this checker.
        this.context = context.getApplicationContext();
    }

    public void setCallback(OnInstallResultListener callback) {
        this.resultListener = callback;
    }

    /**
     * Sets the same field as setCallback; whichever is called last wins.
     */
    public void setOnInstallResultListener(OnInstallResultListener listener) {
        this.resultListener = listener;
    }

    public void setListener(SilentInstallListener listener) {
        this.silentListener = listener;
    }

    public boolean check(AppInfo app, String path) {
        return install(app, path);
    }

    public boolean installApk(AppInfo app, String path) {
        return install(app, path);
    }

    /** Starts installing the apk at path; false (nothing started) when the file is not there. */
    public boolean install(AppInfo app, final String path) {
        final File apk = new File(path);
        if (!apk.isFile()) {
            Toast.makeText(context, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Taken from the AppInfo, else read from the apk itself; an unreadable apk yields an empty
        // name, under which it is still watched.
        final String packageName = packageOf(app, apk);
        watch(packageName, app, apk);
        if (AutoInstallConfig.getInstance().isFastInstall()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Exit code 0 counts as done, but only failure is reported here; success
                    // arrives with the package-added broadcast.
                    final boolean done = DownloadService.execRootCmdSilent("pm install -r \"" + path + "\"") == 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!done) {
                                silentInstallFailed(packageName);
                            }
                        }
                    });
                }
            }).start();
        } else {
            // The system installer reports nothing back here: completion is seen only through the
            // broadcast, and a cancelled install stays pending until release().
            DownloadService.installDownload(context, apk.getAbsolutePath());
        }
        return true;
    }

    private String packageOf(AppInfo app, File apk) {
        if (app.getPackageName() != null && app.getPackageName().length() > 0) {
            return app.getPackageName();
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return info != null ? info.packageName : "";
    }

    private synchronized void watch(String packageName, AppInfo app, File apk) {
        pending.put(packageName, app);
        pendingApks.put(packageName, apk);
        if (addedReceiver == null) {
            addedReceiver = new PackageAddedReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package-added intents carry a package: URI, so the filter needs that scheme to match
            // them.
            filter.addDataScheme("package");
            context.registerReceiver(addedReceiver, filter);
        }
    }

    private synchronized AppInfo unwatch(String packageName) {
        AppInfo app = pending.remove(packageName);
        pendingApks.remove(packageName);
        // The receiver is dropped once nothing is pending; a later install() registers a fresh
        // one.
        if (pending.isEmpty() && addedReceiver != null) {
            context.unregisterReceiver(addedReceiver);
            addedReceiver = null;
        }
        return app;
    }

    /** Stops hearing the installs started here; the screen that made this checker is gone. */
    public synchronized void release() {
        // Clears without calling any listener, so the installs pending here are never reported.
        pending.clear();
        pendingApks.clear();
        if (addedReceiver != null) {
            context.unregisterReceiver(addedReceiver);
            addedReceiver = null;
        }
    }

    private void silentInstallFailed(String packageName) {
        unwatch(packageName);
        if (resultListener != null) {
            resultListener.onInstallResult(packageName, false);
        }
        if (silentListener != null) {
            silentListener.onSilentInstallFailed(packageName);
        }
    }

    private void installed(String packageName) {
        File apk;
        synchronized (this) {
            // Read under the lock before unwatch() drops the entry.
            apk = pendingApks.get(packageName);
        }
        AppInfo app = unwatch(packageName);
        // Installs not started through this checker, or started before release(), are ignored.
        if (app == null) {
            return;
        }
        if (AutoInstallConfig.getInstance().isDeleteAfterInstall()) {
            // the apk, its download record and the lists' progress go
            apk.delete();
            DownloadManager.getInstance().deleteTask(app);
        }
        if (resultListener != null) {
            resultListener.onInstallResult(packageName, true);
        }
    }

    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                // The scheme-specific part is what follows package:, the package name.
                installed(intent.getData().getSchemeSpecificPart());
            }
        }
    }
}
