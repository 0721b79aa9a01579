package com.miritia.market;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lib.download.DownloadCallback;
import com.lib.download.DownloadDirectory;
import com.lib.download.contact.FileInfo;
import com.lib.download.service.DownloadServer;
import com.miritia.market.base.MyApplication;
import com.miritia.market.broadcast.BCDownloadCounter;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.manager.install.ApkInstallChecker;
import com.miritia.market.manager.setting.AutoInstallConfig;
import com.miritia.market.util.BaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads apps (io.element AppInfo) through DownloadServer and keeps each one's download record:
 * its status (1 waiting, 2 loading, 3 paused, 4 failed, 5 done), sizes and speed. Every change is
 * saved and broadcast locally to the receivers given to registerReceiver: DOWNLOAD_START when the
 * bytes start coming, DOWNLOAD_RUNNING as they come, DOWNLOAD_COMPLETE when the download stops (the
 * status says paused, failed or done), with the record in the "obj" list; DOWNLOAD_DELETE ("appid")
 * when a download is deleted; SILENT_FAIL ("package") when an automatic fast install failed. A
 * finished apk is NAME.apk in DownloadDirectory.getApkDir(), NAME being the app's package name.
 */
public class DownloadManager {

    public static final String ACTION_DOWNLOAD_START = "com.miritia.market.DOWNLOAD_START";
    public static final String ACTION_DOWNLOAD_RUNNING = "com.miritia.market.DOWNLOAD_RUNNING";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.miritia.market.DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_DELETE = "com.miritia.market.DOWNLOAD_DELETE";
    public static final String ACTION_SILENT_FAIL = "com.miritia.market.SILENT_FAIL";

    private static final String NOTIFY_CHANNEL = "download";

    /** Tells whether a download could start (network up, an apk to fetch). */
    public interface OnCheckDownloadListener {
        void onCheck(boolean canDownload);
    }

    private static DownloadManager instance;

    /** Download records by apk URL. */
    private final Map<String, AppInfo> records = new HashMap<String, AppInfo>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private static Context appContext() {
        return MyApplication.getInstance();
    }

    private static LocalBroadcastManager broadcasts() {
        return LocalBroadcastManager.getInstance(appContext());
    }

    public static void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_START);
        filter.addAction(ACTION_DOWNLOAD_RUNNING);
        filter.addAction(ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(ACTION_DOWNLOAD_DELETE);
        filter.addAction(ACTION_SILENT_FAIL);
        broadcasts().registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        broadcasts().unregisterReceiver(receiver);
    }

    /** The download's file name (without .tmp/.apk): the package name, or the app id when there is none. */
    public static String fileName(AppInfo app) {
        return TextUtils.isEmpty(app.getPackageName()) ? "app" + app.getAppId() : app.getPackageName();
    }

    /** Where the app's finished apk is. */
    public static File apkFile(AppInfo app) {
        return new File(DownloadDirectory.getApkDir(), fileName(app) + ".apk");
    }

    /** The app's download record (a copy), or null when it has none. */
    public synchronized AppInfo getRecord(AppInfo app) {
        AppInfo record = records.get(app.getApkUrl());
        return record == null ? null : (AppInfo) record.clone();
    }

    /**
     * Starts the app's download, or resumes it from the bytes already written. The listener (may be
     * null) hears at once whether it could start.
     */
    public void startDownload(Context context, AppInfo app, OnCheckDownloadListener listener) {
        boolean online = BaseUtil.checkNetworkInfo(context);
        boolean canDownload = online && !TextUtils.isEmpty(app.getApkUrl());
        if (!canDownload && online) {
            Toast.makeText(context, "没有可下载的安装包", Toast.LENGTH_SHORT).show();
        } else if (!canDownload) {
            Toast.makeText(context, "无网络连接", Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            listener.onCheck(canDownload);
        }
        if (!canDownload) {
            return;
        }
        AppInfo record;
        synchronized (this) {
            record = records.get(app.getApkUrl());
            if (record == null) {
                // an earlier run's record keeps its sizes: the download resumes from them
                record = AppDownloadDao.getInstance().find(app);
                if (record == null || !app.getApkUrl().equals(record.getApkUrl())) {
                    record = (AppInfo) app.clone();
                }
                records.put(app.getApkUrl(), record);
            }
            record.setDownloadStatus(FileInfo.STATUS_WAIT);
            record.setDownloadSpeed(0);
        }
        save(record);
        FileInfo fileInfo = new FileInfo(app.getApkUrl(), fileName(app));
        fileInfo.setLength(record.getTotalSize());
        DownloadDirectory.getInstance().setCallback(app.getApkUrl(), new RecordCallback(record));
        Intent intent = new Intent(context, DownloadServer.class);
        intent.setAction("ActionStart");
        intent.putExtra("FileInfoKey", fileInfo);
        context.startService(intent);
        BCDownloadCounter.sendDownloadBroadcast();
    }

    public void startTask(Context context, AppInfo app, OnCheckDownloadListener listener) {
        startDownload(context, app, listener);
    }

    /** Pauses the app's download; the bytes written stay for the next start. */
    public void pauseDownload(AppInfo app) {
        AppInfo record;
        synchronized (this) {
            record = records.get(app.getApkUrl());
        }
        sendAction("ActionPause", app);
        if (record != null && !DownloadDirectory.getInstance().isRunning(app.getApkUrl())
                && record.getDownloadStatus() != FileInfo.STATUS_COMPLETE) {
            // nothing is loading (yet): the record is paused here, the server stops it if it starts
            record.setDownloadStatus(FileInfo.STATUS_PAUSE);
            record.setDownloadSpeed(0);
            save(record);
            broadcast(ACTION_DOWNLOAD_COMPLETE, record);
            BCDownloadCounter.sendDownloadBroadcast();
        }
    }

    public void pauseTask(AppInfo app) {
        pauseDownload(app);
    }

    /** Stops the app's download and deletes it: its files, its record and its progress in the lists. */
    public void deleteTask(AppInfo app) {
        AppInfo record;
        synchronized (this) {
            record = records.remove(app.getApkUrl());
        }
        sendAction("ActionCancle", app);
        if (!DownloadDirectory.getInstance().isRunning(app.getApkUrl())) {
            DownloadDirectory.getInstance().cancel(app.getApkUrl());
        }
        apkFile(app).delete();
        forget(record != null ? record : app);
        Intent intent = new Intent(ACTION_DOWNLOAD_DELETE);
        intent.putExtra("appid", app.getAppId());
        broadcasts().sendBroadcast(intent);
        BCDownloadCounter.sendDownloadBroadcast();
    }

    /** Tells DownloadServer (through the actions it registered) to pause or cancel the app's download. */
    private void sendAction(String action, AppInfo app) {
        Context context = appContext();
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("FileInfoKey", new FileInfo(app.getApkUrl(), fileName(app)));
        context.sendBroadcast(intent);
    }

    private void broadcast(String action, AppInfo record) {
        ArrayList<AppInfo> list = new ArrayList<AppInfo>();
        synchronized (record) {
            list.add((AppInfo) record.clone());
        }
        Intent intent = new Intent(action);
        intent.putParcelableArrayListExtra("obj", list);
        broadcasts().sendBroadcast(intent);
    }

    /** Keeps the record in the download table, where the download screens read it. */
    private void save(AppInfo record) {
        synchronized (record) {
            AppDownloadDao.getInstance().save(record);
        }
    }

    private void forget(AppInfo record) {
        synchronized (record) {
            AppDownloadDao.getInstance().delete(record);
        }
    }

    /** A finished download: a notification if wanted, then the install if wanted. */
    private void completed(final AppInfo record) {
        final Context context = appContext();
        AutoInstallConfig config = AutoInstallConfig.getInstance();
        if (config.isNotifyAfterDownload()) {
            notifyComplete(context, record);
        }
        if (config.isAutoInstall()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ApkInstallChecker installer = new ApkInstallChecker(context);
                    installer.setListener(new SilentFailBroadcaster());
                    installer.install(record, apkFile(record).getAbsolutePath());
                }
            });
        }
    }

    private void notifyComplete(Context context, AppInfo record) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, "下载",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFY_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(record.getTitle())
                .setContentText("下载完成")
                .setTicker(record.getTitle() + "下载完成")
                .setAutoCancel(true);
        manager.notify(record.getApkUrl().hashCode(), builder.build());
    }

    /** Tells the lists that an automatic fast install failed, so they offer the install again. */
    private static class SilentFailBroadcaster implements ApkInstallChecker.SilentInstallListener {
        @Override
        public void onSilentInstallFailed(String packageName) {
            Intent intent = new Intent(ACTION_SILENT_FAIL);
            intent.putExtra("package", packageName);
            broadcasts().sendBroadcast(intent);
        }
    }

    /** Copies what the downloader reports into the app's record, saves and broadcasts it. */
    private class RecordCallback implements DownloadCallback {
        private final AppInfo record;

        RecordCallback(AppInfo record) {
            this.record = record;
        }

        @Override
        public void onStatusChanged(FileInfo fileInfo) {
            int before;
            synchronized (record) {
                before = record.getDownloadStatus();
                record.setTotalSize(fileInfo.getLength());
                record.setLoadedSize(fileInfo.getFinished());
                record.setDownloadSpeed(fileInfo.getSpeed());
                record.setDownloadStatus(fileInfo.getStatus());
            }
            synchronized (DownloadManager.this) {
                if (records.get(record.getApkUrl()) != record) {
                    return; // deleted meanwhile
                }
            }
            save(record);
            int status = fileInfo.getStatus();
            if (status == FileInfo.STATUS_RUNNING) {
                broadcast(before == FileInfo.STATUS_RUNNING ? ACTION_DOWNLOAD_RUNNING : ACTION_DOWNLOAD_START, record);
            } else if (status == FileInfo.STATUS_WAIT) {
                broadcast(ACTION_DOWNLOAD_START, record);
            } else {
                broadcast(ACTION_DOWNLOAD_COMPLETE, record);
            }
            if (status != before && status != FileInfo.STATUS_RUNNING) {
                BCDownloadCounter.sendDownloadBroadcast();
            }
            if (status == FileInfo.STATUS_COMPLETE && before != FileInfo.STATUS_COMPLETE) {
                completed(record);
            }
        }
    }
}
