/*
 * Downloads one app's APK over HTTP into a ".tmp" file on a worker thread, then renames it to
 * ".apk", stores the outcome in the database, refreshes notifications and broadcasts, and requests
 * installation. run() drives the work by calling download2File, which either starts fresh with a
 * plain GET (when the size is not yet known) or resumes with a Range request from the saved
 * offset. Callers stop a running download through two volatile flags, cancel and pause, which the
 * read loop checks on every chunk. Afterwards run() picks the outcome by comparing loadedSize with
 * size, and it records the result in AppInfo.nDownloadStatus: 100 while running, 101 when
 * finished, 103 when paused and 99 otherwise.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadThread implements Runnable {

    AppInfo mAppInfo;
    /**
     * Written by pauseDownload from another thread and read inside the download loop, so it is
     * volatile so that the loop sees the change.
     */
    volatile boolean mbPause = false;
    Context mContext;
    /**
     * Set by stopDownload; like the pause flag, the read loop checks it on each chunk, and run()
     * checks it again to delete the partial file and the database row.
     */
    volatile boolean mbCancel = false;
    final static String TAG = "filedownloadthread";
    int mFileLength;
    int mLoadSize;
    ToastHandler mToastHandler;

    /**
     * Timing scratch values for the speed estimate; usedTime is whole seconds since the loop
     * started and is raised to at least 1.
     */
    private long curTime;

    private int usedTime;

    /**
     * Read buffer of 51200 bytes; each inputStream.read fills at most this much before it is
     * written and counted.
     */
    private final int DOWNLOAD_BLOCK_LENGTH = 1024 * 50;

    /**
     * Called from run() once the transfer ends, whatever the outcome, with the APK URL so the
     * owner can forget this download.
     */
    public interface FileDownloadThreadInterface {
        void removeUrl(String url);

    }

    FileDownloadThreadInterface mFileDownloadThreadInterface;

    public void setDownloadThreadInterface(
            FileDownloadThreadInterface fileDownloadThreadInterface) {
        this.mFileDownloadThreadInterface = fileDownloadThreadInterface;
    }

    /**
     * The ToastHandler is built here and binds to the calling thread's Looper, so the thread that
     * constructs this object must have one for toasts to be shown.
     */
    public FileDownloadThread(Context context, AppInfo appInfo) {
        mAppInfo = appInfo;
        mContext = context;
        mToastHandler = new ToastHandler();
    }

    /**
     * Returns the download path without its extension. The raw title is used only if "<title>.apk"
     * resolves inside the download directory; otherwise separators are replaced, e.g. "a/../../x"
     * becomes "a_.._.._x", which keeps the file in that directory.
     */
    public static String getDownloadedApkPrePath(AppInfo appInfo) {
        String path = DownloadService.FINAL_APKPATH + appInfo.titleString;
        if (isInsideDownloadDir(path + ".apk")) {
            return path;
        }
        return DownloadService.FINAL_APKPATH
                + appInfo.titleString.replace("/", "_").replace(File.separator, "_");
    }

    /**
     * The directory is taken as the parent of FINAL_APKPATH + "a", so it works whether
     * FINAL_APKPATH ends in a separator or is a filename prefix. Adding a trailing separator stops
     * a sibling such as "/apk2" from passing a check against "/apk". Any IOException counts as
     * outside, which falls back to the sanitized name.
     */
    private static boolean isInsideDownloadDir(String path) {
        try {
            String dir = new File(DownloadService.FINAL_APKPATH + "a")
                    .getAbsoluteFile().getParentFile().getCanonicalPath();
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return new File(path).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the finished APK, resets the status and loaded size to zero, and drops the database
     * row before broadcasting, so listeners see the cleared state.
     */
    public static void deleteApk(Context context, AppInfo appInfo) {
        String urlPath = getDownloadedApkPrePath(appInfo);
        File file = new File(urlPath + ".apk");
        file.delete();
        appInfo.nDownloadStatus = 0;
        appInfo.loadedSize = 0;
        DbFun.instance(context).removeDownload(appInfo);

        DownloadService.sendRefreshBroadCast(context, appInfo, true);
        DownloadService.sendDownloadnumRefreshBroadCast(context);

    }

    /**
     * The download interface must be set before this runs, because removeUrl is called on it
     * unconditionally.
     */
    public void run() {
        String urlPath = getDownloadedApkPrePath(mAppInfo);

        download2File(mContext, mAppInfo, urlPath + ".tmp");
        File tmpFile = new File(urlPath + ".tmp");
        mFileDownloadThreadInterface.removeUrl(mAppInfo.apkurlString);

        // A fresh download sets size from Content-Length, so a download of unknown or failed
        // length is never treated as complete here. The byte count must match exactly.
        if (mAppInfo.size > 0 && mAppInfo.loadedSize == mAppInfo.size) {
            File apkFile = new File(urlPath + ".apk");
            // The package name is read from the renamed archive, so the rename must come first; if
            // parsing fails, the previously stored package name is kept.
            tmpFile.renameTo(apkFile);

            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                mAppInfo.packageString = info.packageName;
            }
            mAppInfo.nDownloadStatus = 101;
            DbFun.instance(mContext).updateDownloadData(mAppInfo);
            DownloadService.showDownloadMessageNotification(mContext, mAppInfo,
                    apkFile.getAbsolutePath());
            DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);
            DownloadService.sendInstallCommond(mContext,
                    apkFile.getAbsolutePath());

            BaseUtil.downloadRecord(mContext, mAppInfo, Contact.DOWNLOADRECORDTYPE_COMPLETED);
        } else {
            // Every branch that did not finish starts at 99; pause then overrides it to 103, while
            // cancel removes the record entirely.
            mAppInfo.nDownloadStatus = 99;
            if (mbCancel) {
                DownloadService.cancelNotification(mContext, mAppInfo);
                // A cancelled download discards its partial data, whereas a paused or failed one
                // keeps the .tmp file and loadedSize so the resume branch can continue later.
                tmpFile.delete();
                DbFun.instance(mContext).deleteAppinfo(mAppInfo);
                DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);
            } else {
                if (mbPause) {
                    DownloadService.cancelNotification(mContext, mAppInfo);
                    mAppInfo.nDownloadStatus = 103;
                } else {
                    DownloadService.showDownloadMessageNotification(mContext,
                            mAppInfo, "");
                }
                DbFun.instance(mContext).updateDownloadData(mAppInfo);
                DownloadService.sendRefreshBroadCast(mContext, mAppInfo, false);

            }

        }

    }

    public void stopDownload() {
        mbCancel = true;
    }

    public void pauseDownload() {
        mbPause = true;
    }

    /**
     * Returns true whatever the size, so the branches that return when it is false are not taken.
     */
    private boolean checkAllowDownload(long appsize) {

        return true;

    }

    public void download2File(Context context, AppInfo bean, String savePath) {

        // Marks the download as running and persists it before any network work, so the UI
        // reflects the attempt even if connecting fails.
        bean.nDownloadStatus = 100;

        DbFun.instance(context).updateDownloadData(bean);

        DownloadService.showDownloadMessageNotification(context, bean, "");
        DownloadService.sendRefreshBroadCast(context, bean, false);

        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        byte[] data = new byte[DOWNLOAD_BLOCK_LENGTH];
        String downString = null;
        FileOutputStream fileOut = null;
        RandomAccessFile raFile = null;
        File file = null;
        boolean isOpenRAFile = false;
        boolean isOpenURLConn = false;
        boolean isOpenFos = false;
        boolean isOpenInputStream = false;
        int code = 0;

        file = new File(savePath);
        try {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            if (!file.exists())
                file.createNewFile();
            // Two branches: size <= 0 means nothing is known yet, so a full GET is made; otherwise
            // the saved size and offset drive a ranged resume.
            boolean bret = true;
            
                if (bean.size <= 0) {
                    BaseUtil.downloadRecord(mContext, bean, Contact.DOWNLOADRECORDTYPE_DOWNLOADED);
                    bean.loadedSize = 0;
                    fileOut = new FileOutputStream(file);
                    isOpenFos = true;
                    downString = bean.apkurlString;
                    isOpenURLConn = true;
                    // openUrl returns null on failure; the next setter then throws, and the
                    // generic catch turns that into downloadFailed.
                    httpConn = openUrl(context, downString);
                    httpConn.setConnectTimeout(10 * 1000);
                    httpConn.setReadTimeout(10 * 1000);
                    code = connect(httpConn);
                    DownloadService.showDownloadMessageNotification(context, bean, "");
                    if (code == 200) {
                        // The content length becomes the authoritative size that run() later
                        // compares with loadedSize.
                        bean.size = httpConn.getContentLength();
                        long remainsize = UrlGet.availableSize(context);
                        if (bean.size > remainsize) {
                            mToastHandler.showToast("内容卡已满，" + mAppInfo.titleString
                                    + "下载失败");
                            // Returning inside try still runs the finally block, so the streams
                            // opened so far are closed; run() then records status 99.
                            return;
                        } else {

                            raFile = new RandomAccessFile(file, "rw");
                            isOpenRAFile = true;
                            raFile.setLength(bean.size);
                            bret = checkAllowDownload(bean.size);
                            if (bret) {
                                isOpenInputStream = true;
                                inputStream = httpConn.getInputStream();
                                int times = 0;
                                int length = 0;
                                int speedcount = 0;
                                long startTime = System.currentTimeMillis();
                                while ((length = inputStream.read(data)) != -1
                                        && mbCancel == false) {
                                    if (mbPause) {
                                        break;
                                    }
                                    // This branch writes sequentially through the
                                    // FileOutputStream, starting at byte 0, because loadedSize was
                                    // reset just above.
                                    fileOut.write(data, 0, length);
                                    bean.loadedSize += length;

                                    // 下载速度计算
                                    curTime = System.currentTimeMillis();
                                    usedTime = (int) ((curTime - startTime) / 1000);
                                    if (usedTime == 0) {
                                        usedTime = 1;
                                    }

                                    times++;
                                    // speedcount is 0 on the first pass and afterwards a random
                                    // value from 1 to 10, so the speed is recomputed on the first
                                    // chunk and then only when 10 is drawn. Example: 2,048,000
                                    // bytes after 4 s gives 2048000/4/1024 = 500 KB/s.
                                    if (speedcount > 9 || speedcount == 0) {
                                        long speed = (bean.loadedSize)
                                                / usedTime / 1024;
                                        // Only values up to 1024 KB/s are stored on this path;
                                        // larger estimates leave the previous speed in place.
                                        if (speed <= 1024) {
                                            bean.downloadSpeed = speed;
                                        }
                                    }

                                    speedcount = (int) (1 + Math.random() * 10);
                                    // times reaches 2 on every second chunk, so the database,
                                    // notification and progress broadcast are updated once per two
                                    // reads.
                                    if (times > 1) {
                                        times = 0;
                                        DbFun.instance(mContext)
                                                .updateDownloadData(bean);
                                        DownloadService.showProgressNotification(
                                                context, bean, startTime);
                                        DownloadService.sendProgressBroadCast(
                                                context, bean);
                                    }

                                    // Sleeping 50 ms per chunk caps the rate near one buffer per
                                    // 50 ms, about 1 MB/s, plus network time.
                                    Thread.sleep(50);
                                }
                            } else {
                                return;
                            }
                        }
                    }

                } else {
                    raFile = new RandomAccessFile(file, "rw");
                    isOpenRAFile = true;
                    // Pre-sizes the temporary file to the full length so that writes at the saved
                    // offset land in place.
                    raFile.setLength(bean.size);
                    bret = checkAllowDownload(bean.size);
                    if (bret) {
                        downString = bean.apkurlString;
                        httpConn = openUrl(context, downString);
                        isOpenURLConn = true;
                        httpConn.setConnectTimeout(5 * 1000);
                        httpConn.setReadTimeout(5 * 1000);
                        // Requests only the missing tail; with loadedSize 51200 and size 102400
                        // the header is "bytes=51200-102399".
                        httpConn.setRequestProperty("Range", "bytes="
                                + bean.loadedSize + "-" + (bean.size - 1));
                        code = connect(httpConn);
                        // Only 206 Partial Content is accepted for a resume; any other code skips
                        // the loop, leaving loadedSize short of size, so run() reports the
                        // download as unfinished.
                        if (code == 206) {
                            inputStream = httpConn.getInputStream();
                            isOpenInputStream = true;
                            int times = 0;
                            int length = 0;
                            int speedcount = 0;
                            // Writing starts at the saved offset, matching the first byte the
                            // server returns for the Range request.
                            raFile.seek(bean.loadedSize);
                            long startTime = System.currentTimeMillis();
                            long startLength = bean.loadedSize;
                            while ((length = inputStream.read(data)) != -1
                                    && mbCancel == false) {
                                if (mbPause) {
                                    break;
                                }
                                raFile.write(data, 0, length);
                                bean.loadedSize += length;
                                curTime = System.currentTimeMillis();
                                usedTime = (int) ((curTime - startTime) / 1000);

                                if (usedTime == 0) {
                                    usedTime = 1;
                                }

                                times++;
                                if (speedcount > 9 || speedcount == 0) {
                                    // The speed counts only bytes received in this session,
                                    // because startLength excludes the part already downloaded
                                    // before the resume.
                                    long speed = (bean.loadedSize - startLength)
                                            / usedTime / 1024;
                                    bean.downloadSpeed = speed;
                                }
                                speedcount = (int) (1 + Math.random() * 10);
                                if (times > 1) {
                                    times = 0;
                                    DbFun.instance(mContext).updateDownloadData(
                                            bean);

                                    DownloadService.showProgressNotification(
                                            context, bean, startTime);
                                    DownloadService.sendProgressBroadCast(
                                            context, bean);

                                }

                                Thread.sleep(50);
                            }

                        }
                    } else {
                        return;
                    }
                }

        } catch (SocketTimeoutException e) {
            downloadFailed(bean);
        } catch (IOException e) {
            downloadFailed(bean);
            e.printStackTrace();

        } catch (Exception e) {
            downloadFailed(bean);
            e.printStackTrace();

        } finally {
            try {
                // A 404 is reported here because no exception is thrown for it; each resource is
                // closed only if its open flag was set, so nulls are skipped.
                if (code == 404) {
                	downloadFailed(bean);
                }
                if (isOpenInputStream) {
                    inputStream.close();
                }

                if (isOpenURLConn) {
                    disconnect(httpConn);
                }

                if (isOpenFos) {
                    fileOut.close();
                }
                if (isOpenRAFile) {
                    raFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mbCancel) {
            mToastHandler.showToast(bean.titleString + "取消下载");
        }

    }
    /**
     * Shows a failure toast, persists status 99 and notifies listeners. run() still applies its
     * own outcome handling afterwards.
     */
    void downloadFailed(AppInfo bean) {
    	mToastHandler.showToast(mAppInfo.titleString + "下载失败");

    	bean.nDownloadStatus = 99;

		DownloadService.showDownloadMessageNotification(
				mContext, bean, "");
				
		DbFun.instance(mContext).updateDownloadData(bean);
		DownloadService.sendRefreshBroadCast(mContext,
				bean, false);

    }

    /**
     * Over a mobile connection with a system default proxy host and port, the connection goes
     * through that HTTP proxy; otherwise it connects directly. Errors are printed and null is
     * returned.
     */
    public HttpURLConnection openUrl(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            URL urlURL = new URL(url);
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String proxyHost = android.net.Proxy.getDefaultHost();
                    int proxyPort = android.net.Proxy.getDefaultPort();

                    if (proxyHost != null && proxyPort != -1) {
                        InetSocketAddress addr = new InetSocketAddress(
                                proxyHost, proxyPort);
                        java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
                        conn = (HttpURLConnection) urlURL.openConnection(proxy);
                    } else {
                        conn = (HttpURLConnection) urlURL.openConnection();
                    }
                } else {
                    conn = (HttpURLConnection) urlURL.openConnection();
                }
                conn.setDoInput(true);
            } else
                conn = (HttpURLConnection) urlURL.openConnection();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Returns the HTTP status code, or -1 when the connection is null or connecting fails; -1
     * matches neither 200 nor 206 nor 404.
     */
    public static int connect(HttpURLConnection httpConn) {
        int code = -1;
        if (httpConn != null) {
            try {
                httpConn.connect();
                code = httpConn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return code;
    }

    /**
     * Runs on the Looper of the thread that created it, so a toast requested from the download
     * thread is shown there; only messages with what 100 are shown.
     */
    public class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    Toast.makeText(mContext, "" + msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        public void showToast(String content) {
            Message msg = new Message();
            msg.what = 100;
            msg.obj = content;
            this.sendMessage(msg);
        }
    }

    public void disconnect(HttpURLConnection httpConn) {
        if (httpConn != null)
            httpConn.disconnect();
    }

}
