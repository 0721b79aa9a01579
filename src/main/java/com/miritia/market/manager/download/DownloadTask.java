/*
 * Mirrors one AppInfo's download and install state on a button. The constructor seeds the state
 * from the best record it finds. Three listeners then keep it current: the install checker's
 * result, DownloadManager's status broadcasts and the local package added or removed broadcasts.
 * Each listener writes the new status or sizes into app and calls show(), which alone turns the
 * status into the button's state, progress and text. handleClick acts on the same status, and
 * release() undoes the registrations made in the constructor.
 */
package com.miritia.market.manager.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.commonlib.utils.AppLauncher;
import com.lib.download.contact.DownloadStatusFormatter;
import com.miritia.market.DownloadManager;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.service.DownloadIntentFilters;
import com.miritia.market.view.button.AnimDownloadProgressButton;

import java.util.ArrayList;

/**
 * Drives one app's download button (the detail and ranking screens): shows what a tap does next
 * (download, the progress while loading, continue, install, open) and does it on handleClick,
 * following DownloadManager's broadcasts. release() when the screen goes.
 */
public class DownloadTask {

    private final Context context;
    private final AnimDownloadProgressButton button;
    /**
     * Changed in place: its status and sizes are overwritten from records and broadcasts, so the
     * caller's object follows the button.
     */
    private final AppInfo app;
    private final ApkInstallChecker installer;
    private final BroadcastReceiver receiver = new StatusReceiver();
    private final BroadcastReceiver packageReceiver = new PackageReceiver();

    public DownloadTask(Context context, AnimDownloadProgressButton button, AppInfo app) {
        this.context = context;
        this.button = button;
        this.app = app;
        // DownloadManager's live record is preferred, and the database row is used only when there
        // is none; only status and sizes are copied.
        AppInfo record = DownloadManager.getInstance().getRecord(app);
        if (record == null) {
            record = AppDownloadDao.getInstance().find(app);
        }
        if (record != null) {
            copy(record);
        }
        // When nothing is downloaded but the package is present, the status becomes 8, so a tap
        // opens the app instead of downloading it.
        if (app.getDownloadStatus() == 0 && isInstalled()) {
            app.setDownloadStatus(8);
        }
        installer = new ApkInstallChecker(context);
        installer.setOnInstallResultListener(new ApkInstallChecker.OnInstallResultListener() {
            @Override
            public void onInstallResult(String packageName, boolean success) {
                if (packageName.equals(DownloadTask.this.app.getPackageName())) {
                    // Success gives 8 (open); failure gives 5, which a tap sends to the installer
                    // again.
                    DownloadTask.this.app.setDownloadStatus(success ? 8 : 5);
                    show();
                }
            }
        });
        DownloadManager.registerReceiver(receiver);
        MyApplication.localBroadcastManager.registerReceiver(packageReceiver, DownloadIntentFilters.getPackageFilter());
        show();
    }

    public void handleClick() {
        switch (app.getDownloadStatus()) {
            case 0:
            case 3:
            case 4:
                // The status-1 text shows at once, before any broadcast; if the check refuses the
                // download, show() puts back the text of the unchanged status.
                button.setCurrentText(DownloadStatusFormatter.getStatusText(1));
                DownloadManager.getInstance().startDownload(context, app, new DownloadManager.OnCheckDownloadListener() {
                    @Override
                    public void onCheck(boolean canDownload) {
                        if (!canDownload) {
                            show();
                        }
                    }
                });
                break;
            case 1:
            case 2:
                DownloadManager.getInstance().pauseDownload(app);
                break;
            case 5:
            case 9: // the user may have left the installer: a tap opens it again
                // install() returns false when the apk file is gone, and status 0 then lets the
                // next tap download it again.
                if (installer.install(app, DownloadManager.apkFile(app).getAbsolutePath())) {
                    app.setDownloadStatus(9);
                } else {
                    app.setDownloadStatus(0);
                }
                show();
                break;
            case 8:
                AppLauncher.launchApp(context, app.getPackageName());
                break;
            default:
                break;
        }
    }

    public void release() {
        DownloadManager.unregisterReceiver(receiver);
        MyApplication.localBroadcastManager.unregisterReceiver(packageReceiver);
        installer.release();
    }

    private boolean isInstalled() {
        try {
            return app.getPackageName() != null
                    && context.getPackageManager().getPackageInfo(app.getPackageName(), 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void copy(AppInfo from) {
        app.setDownloadStatus(from.getDownloadStatus());
        app.setTotalSize(from.getTotalSize());
        app.setLoadedSize(from.getLoadedSize());
        app.setDownloadSpeed(from.getDownloadSpeed());
    }

    private float percent() {
        // Example: 5,000,000 loaded of a total 20,000,000 gives 25.0; a total of 0 gives 0 rather
        // than the NaN of 0 * 100f / 0.
        return app.getTotalSize() > 0 ? app.getLoadedSize() * 100f / app.getTotalSize() : 0;
    }

    private void show() {
        int status = app.getDownloadStatus();
        // Status 2 only moves the progress and its text and leaves the button's state as it is, so
        // progress updates do not reset it.
        if (status == 2) {
            button.setProgressText("", percent());
        } else if (status == 3) {
            button.setState(AnimDownloadProgressButton.DOWNLOADING);
            button.setProgress(percent());
            button.setCurrentText(DownloadStatusFormatter.getStatusText(3));
        } else {
            // Status 9 shows the installing state; every status but 2, 3 and 9 shows the normal
            // state with that status's text.
            button.setState(status == 9 ? AnimDownloadProgressButton.INSTALLING : AnimDownloadProgressButton.NORMAL);
            button.setCurrentText(DownloadStatusFormatter.getStatusText(status));
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_DELETE.equals(action)) {
                // A deleted download goes back to 8 if the package is still installed, otherwise
                // to 0, and its sizes are cleared so percent() reads 0.
                if (intent.getIntExtra("appid", -1) == app.getAppId()) {
                    app.setDownloadStatus(isInstalled() ? 8 : 0);
                    app.setLoadedSize(0);
                    app.setTotalSize(0);
                    show();
                }
            } else if (DownloadManager.ACTION_SILENT_FAIL.equals(action)) {
                // A failed silent install is matched by package name and offers installing again
                // (5); a null package name never matches.
                if (app.getPackageName() != null && app.getPackageName().equals(intent.getStringExtra("package"))) {
                    app.setDownloadStatus(5);
                    show();
                }
            } else {
                ArrayList<AppInfo> list = intent.getParcelableArrayListExtra("obj");
                // Other actions carry a list of AppInfo; only its first entry is looked at, and it
                // must match this app by apk URL.
                if (list == null || list.isEmpty() || !list.get(0).getApkUrl().equals(app.getApkUrl())) {
                    return;
                }
                copy(list.get(0));
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && app.getDownloadStatus() == 5
                        && AutoInstallConfig.getInstance().isAutoInstall()) {
                    app.setDownloadStatus(9); // DownloadManager is installing it
                }
                show();
            }
        }
    }

    /** The app installed (open it now) or removed (its apk, if still there, can be installed again). */
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app.getPackageName() == null || !app.getPackageName().equals(intent.getStringExtra("package"))) {
                return;
            }
            if (DownloadIntentFilters.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                app.setDownloadStatus(8);
            } else {
                // Removed: status 5 if the apk file is still on disk, so a tap installs it,
                // otherwise 0.
                app.setDownloadStatus(DownloadManager.apkFile(app).isFile() ? 5 : 0);
            }
            show();
        }
    }
}
