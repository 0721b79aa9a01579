/*
 * Downloads an APK from a URL in the start intent to a temporary file on external storage, shows
 * progress in a notification and toasts, then renames the file and opens the system installer. A
 * request to sendUpgradeAction reaches onStartCommand, which starts a worker thread running
 * down_file. The worker posts status codes through sendMsg to a Handler on the service's main
 * thread, and handleMessage updates the state, notification and file, calling stopSelf on error or
 * completion. The worker writes downLoadFileSize and fileSize, and the handler reads them to
 * compute a percentage. Tapping the notification either restarts the download with the saved URL
 * or runs the install action.
 */
package com.miritia.market.behindservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miritia.market.R;
import com.miritia.market.activity.MainActivity;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.UrlGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TestService extends Service {
    static final String EXTRA_URL = "download_url";
    static final String ACTION_INSTALL = "action_install_youba";
    static final String ACTION_UPGRADE = "action_upgrade_youba";

    String mdownloadString;
    boolean mbFirstIn = true;
    /**
     * Base path without an extension: the download is written to FILE_PATH + ".tmp" and renamed to
     * FILE_PATH + ".apk" once complete.
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "youba";
    /**
     * Written by the download thread and read by the handler to compute the percentage; fileSize
     * stays positive once a download has started, because down_file stops earlier otherwise.
     */
    int downLoadFileSize;
    int fileSize;

    TextView tv;
    ProgressBar pb;
    Context mContext;

    /**
     * Set when the download starts and passed to setWhen so every progress notification shows the
     * same time.
     */
    long mStartTime;

    /**
     * Values for Message.what, sent by sendMsg and switched on in handleMessage.
     */
    final int DOWNLOAD_ERROR = -1;
    final int DOWNLOAD_START = 0;
    final int DOWNLOAD_ING = 1;
    final int DOWNLOAD_DONE = 2;

    /**
     * 后台线程正在下载。
     */
    boolean mbDownloading = false;

    /**
     * 使用 startService(intent) 方式进行开启
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TestService.class);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debugs.e("star", "onCreate");
    }

    /**
     * The URL is carried as an extra and read later on the worker thread.
     */
    public static void sendUpgradeAction(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, TestService.class);
        intent.setAction(ACTION_UPGRADE);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    /**
     * Installs a file already at FILE_PATH + ".apk" without downloading.
     */
    public static void sendInstallAction(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TestService.class);
        intent.setAction(ACTION_INSTALL);
        context.startService(intent);
    }

    /**
     * Returns the first non-loopback address over all interfaces, IPv4 or IPv6, or null when there
     * is none or enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Debugs.e("welcome", ex.toString());
        }
        return null;
    }

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Debugs.e("star", "onStartCommand");
        // A null intent means a restart without a redelivered intent; the service stops instead of
        // doing anything.
        if (intent == null) {
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        String action = intent.getAction();
        Debugs.e("star", "action" + action);
        if (ACTION_UPGRADE.equals(action)) {
            // Only the first upgrade request on a service instance starts a download; nothing in
            // this class sets mbFirstIn back to true.
            if (!mbFirstIn) {
                Debugs.e("star", "arleay downloadin");
                return START_STICKY_COMPATIBILITY;
            }
            mbFirstIn = false;
            Debugs.e("star", "start downloding");
            mContext = getApplicationContext();
            // A non-empty local address is required before any request is made; otherwise the
            // error path runs at once and stops the service.
            if (!TextUtils.isEmpty(UrlGet.getLocalIpAddress())) {
                new Thread() {
                    public void run() {
                        Debugs.e("dyst", "aaaaaaaaaadddddaaaaaaaaaaaaaaaaaaaaaa");
                        // Read inside the thread; an empty URL means no download and no message,
                        // and the service keeps running.
                        mdownloadString = intent.getStringExtra(EXTRA_URL);
                        if (!TextUtils.isEmpty(mdownloadString)) {
                            down_file(mdownloadString, FILE_PATH + ".tmp");
                        }
                    }
                }.start();
            } else {
                sendMsg(DOWNLOAD_ERROR);
            }
        } else if (ACTION_INSTALL.equals(action)) {
            String saveFileName = FILE_PATH + ".apk";
            installDownload(getApplicationContext(), saveFileName);
            stopSelf();
        }
        // Asks the system to recreate the service and redeliver the last intent if its process is
        // killed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Blocks on network and file I/O, so it runs on the worker thread; connect and read each time
     * out after 5 seconds. A 0% notification appears before the request is sent.
     */
    public void down_file(String url, String path) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
        HttpClient mHttpClient = new DefaultHttpClient(httpParams);
        showNotification(0, false, System.currentTimeMillis());
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse httpResponse = mHttpClient.execute(get);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = httpResponse.getEntity().getContent();
                // The content length is cast to int; an unknown length (-1) or zero is treated as
                // an error.
                fileSize = (int) httpResponse.getEntity().getContentLength();
                if (fileSize <= 0) {
                    sendMsg(DOWNLOAD_ERROR);
                    return;
                }
                if (is == null) {
                    sendMsg(DOWNLOAD_ERROR);
                    return;
                }

                // Overwrites any earlier temporary file at this path.
                FileOutputStream fos = new FileOutputStream(path);
                try {
                byte[] buf = new byte[1024];
                downLoadFileSize = 0;
                sendMsg(DOWNLOAD_START);
                int countIndex = 0;
                while (true) {
                    int numread = is.read(buf);

                    // End of stream sends DONE; the streams are then closed in the finally block.
                    if (numread == -1) {
                        sendMsg(DOWNLOAD_DONE);
                        break;
                    }
                    fos.write(buf, 0, numread);
                    downLoadFileSize += numread;
                    countIndex++;
                    // report progress every 9 chunks
                    if (countIndex > 8) {
                        countIndex = 0;
                        sendMsg(DOWNLOAD_ING);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                } finally {
                // Both streams are closed whether the loop ends normally or throws.
                try {
                    fos.close();
                    is.close();
                } catch (Exception ex) {
                    Debugs.e("tag", "error: " + ex.getMessage());
                }
                }
            } else {
                sendMsg(DOWNLOAD_ERROR);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            sendMsg(DOWNLOAD_ERROR);
        } catch (IOException e) {
            sendMsg(DOWNLOAD_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * The Handler was created on the service's main thread, so each message is handled there even
     * when sent from the worker.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String appnameString = getString(R.string.app_name);
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case DOWNLOAD_START:
                        mbDownloading = true;
                        mStartTime = System.currentTimeMillis();
                        Toast.makeText(mContext, appnameString + "正在后台下载更新...", Toast.LENGTH_SHORT).show();
                        // Multiplies in long so large files cannot overflow: 512000 of 2048000
                        // bytes gives 51200000 / 2048000 = 25 percent, and 30000000 * 100 would
                        // exceed the int range.
                        int result = (int) ((long) downLoadFileSize * 100 / fileSize);
                        showNotification(result, false, mStartTime);
                        break;

                    case DOWNLOAD_ERROR:
                        mbDownloading = false;
                        String errorString = appnameString + "下载失败";
                        Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
                        // The error notification's tap action restarts the download with the saved
                        // URL.
                        showNotification(0, true, mStartTime);
                        stopSelf();
                        break;

                    case DOWNLOAD_DONE:
                        mbDownloading = false;
                        Toast.makeText(mContext, appnameString + "下载完成", Toast.LENGTH_SHORT).show();
                        showNotification(100, false, mStartTime);
                        // The temporary file is renamed before the installer opens, so the install
                        // step always looks for the .apk name.
                        File tmp = new File(FILE_PATH + ".tmp");
                        String saveFileName = FILE_PATH + ".apk";
                        tmp.renameTo(new File(saveFileName));
                        installDownload(mContext, saveFileName);
                        stopSelf();
                        break;

                    case DOWNLOAD_ING:
                        result = (int) ((long) downLoadFileSize * 100 / fileSize);

                        showNotification(result, false, mStartTime);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Static so the install action and the handler can share it. A missing file shows a toast and
     * returns; the installer is opened through a file Uri.
     */
    public static void installDownload(Context context, String name) {
        String apkFileString = name;
        if (!isFileExist(apkFileString)) {
            Toast.makeText(context, "安装文件不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(new File(apkFileString));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because callers pass a service or application context, which is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "安装文件解析失败", Toast.LENGTH_SHORT).show();
        }

    }

    public static Boolean isFileExist(String name) {
        return new File(name).exists();
    }

    /**
     * The state picks the tap action: an error restarts ACTION_UPGRADE with the saved URL, 100
     * runs ACTION_INSTALL, and any other value sends a broadcast. Each call posts under the same
     * fixed id, so it replaces the previous notification rather than adding one.
     */
    void showNotification(int progress, boolean bError, long startTime) {
        Notification notification;

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent backoutIntent = new Intent();
        PendingIntent pendingIntent = null;
        String ticketString = "";
        String contentString = "";

        String titleString = getString(R.string.app_name);
        if (bError) {// 下载失败
            ticketString = titleString + "下载失败";
            contentString = "下载失败，点击重试。";
            Intent updateIntent = new Intent(ACTION_UPGRADE);
            updateIntent.setClass(mContext, TestService.class);
            updateIntent.putExtra(EXTRA_URL, mdownloadString);
            pendingIntent = PendingIntent.getService(mContext, 0, updateIntent, 0);
        } else if (progress == 100) {// 下载完成
            ticketString = titleString + "下载完成";
            contentString = "下载完成，点击安装程序。";
            Intent installIntent = new Intent(ACTION_INSTALL);
            installIntent.setClass(mContext, TestService.class);
            pendingIntent = PendingIntent.getService(mContext, 0, installIntent, 0);
        } else {// 还在进行下载
            ticketString = titleString + "正在更新";
            contentString = "正在更新中..." + progress + "%";
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("3533"), 0);
        }
        backoutIntent.setClass(mContext, MainActivity.class);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
        notification = notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(
                        BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.stat_sys_download))
                .setTicker(ticketString).setWhen(startTime).setAutoCancel(true).setContentTitle(titleString)
                .setContentText(contentString).build();

        // The fixed id 5645 keeps one notification that each progress step updates in place.
        notificationManager.notify(5645, notification);
    }
}
