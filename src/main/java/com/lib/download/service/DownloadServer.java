/*
 * Starts downloads described by a FileInfo sent under "FileInfoKey", either in a start intent or
 * in one of four broadcasts, and pauses or cancels them by URL through the shared
 * DownloadDirectory. A URL already in TaskRegistry restarts with the maximum thread count. A new
 * one with a known length gets a block count from that length. One without a length first goes to
 * a DownloadTask on a cached pool, which learns the length with a GET, sizes a ".tmp" file and
 * then calls startDownload in the same way. The receiver lives from onCreate to onDestroy, which
 * also stops all downloads.
 */
package com.lib.download.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.lib.download.DownloadCallback;
import com.lib.download.DownloadDirectory;
import com.lib.download.TaskRegistry;
import com.lib.download.contact.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadServer extends Service{
    DownloadDirectory downloader = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients drive the service only through start intents and the
        // broadcasts registered below.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // service创建时调用
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化下载管理器
         downloader = DownloadDirectory.getInstance();

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ActionDownload");
        intentFilter.addAction("ActionPause");
        intentFilter.addAction("ActionCancle");
        intentFilter.addAction("ActionStart");

        // 注册广播接收器
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime receiver must declare whether it is exported; not exported
            // keeps other apps from sending these four actions.
            registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, intentFilter);
        }
    }

    // service启动时调用
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it recreates a sticky service, so nothing is
        // started and the default result is returned.
        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }
        // 根据传递过来的 FileInfo 开始下载任务
        String action = intent.getAction();
        if("ActionStart".equals(action)){
            FileInfo fileInfo = intent.getParcelableExtra("FileInfoKey");

            if(TaskRegistry.getInstance().hasTask(fileInfo.getUrl())){
                // 下载任务已经存在

                downloader.startDownload(this, fileInfo, DownloadDirectory.getMaxThreadCount());

            } else {

                if(fileInfo.getLength() > 0){// 解析到了文件大小


                    // One block per whole block size, plus one, capped at the maximum: with a
                    // block size of 1,000,000 and a maximum of 3, 2,500,000 bytes give 2 + 1 = 3
                    // blocks and 9,000,000 bytes give 10, capped to 3.
                    int blockCount = (int)(fileInfo.getLength() / DownloadDirectory.getBlockSize()) + 1;
                    blockCount = (blockCount > DownloadDirectory.getMaxThreadCount()) ? DownloadDirectory.getMaxThreadCount() : blockCount;

                    downloader.startDownload(this, fileInfo, blockCount);
                }else {
                    // 开始下载时，还未解析到文件大小，还未开始分片
                    ExecutorHolder.executor.execute(new DownloadTask(fileInfo));
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created in the field initializer, so it exists before onCreate registers it; it holds this
     * service to reach downloader.
     */
    private BroadcastReceiver downloadReceiver = new DownloadActionReceiver(this);

    // serivce 销毁时调用
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止所有下载任务
         downloader.stopAll();
        // 移除广播接收器
        unregisterReceiver(downloadReceiver);
    }


    /**
     * Handed to the executor as a Runnable, so run executes on a pool thread and this Thread
     * object is never started itself.
     */
    private class DownloadTask extends Thread{
        private FileInfo fileInfo;
        private DownloadCallback callback;
        public DownloadTask(FileInfo fileInfo){
            this.fileInfo = fileInfo;
            // The callback is looked up once here and may be null; every failure report below
            // checks it first.
            this.callback = downloader.getCallback(fileInfo.getUrl());
        }

        @Override
        public void run() {
            HttpURLConnection httpURLConnection = null;
            RandomAccessFile randomAccessFile = null;
            try {
                // 打开连接，取到URL
                String urlStr = fileInfo.getUrl();
                URL url = new URL(urlStr);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // 设置获取输入数据的时间超时，连接超时

                httpURLConnection.setConnectTimeout(3000);
                // Connecting may take 3 s and each read 2 s; a timeout throws an IOException,
                // which the catch below reports as STATUS_FAILED.
                httpURLConnection.setReadTimeout(2000);

                // 指定为GET类型
                httpURLConnection.setRequestMethod("GET");

                // 响应状态码
                int responseCode = httpURLConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // 文件长度
                    int contentLength = httpURLConnection.getContentLength();
                    // getContentLength returns -1 when the header is missing or the length exceeds
                    // Integer.MAX_VALUE, so such responses fail here too.
                    if (contentLength <= 0) {//找不到资源或文件为空
                        if(callback != null){
                            fileInfo.setStatus(FileInfo.STATUS_FAILED);
                            callback.onStatusChanged(fileInfo);
                        }
                        return;
                    }

                    // 本地创建新文件，与服务器上相同名字的文件
                    File fileDir = new File(DownloadDirectory.getDownloadDir());
                    if(!fileDir.exists()){
                        // mkdir creates only the last directory level; if a parent is missing,
                        // createNewFile below throws and the task fails.
                        fileDir.mkdir();
                    }
                    File file = new File(DownloadDirectory.getDownloadDir(), fileInfo.getName()+".tmp");
                    // Rejects a name that resolves outside the download directory: a name of
                    // "../x" gives a canonical path one level up, which fails the prefix check.
                    if(!isInsideDir(fileDir, file)){
                        throw new IOException("Invalid file name: " + fileInfo.getName());
                    }
                    if(!file.exists()) {
                        file.createNewFile();
                    }

                    randomAccessFile = new RandomAccessFile(file,"rw");
                    randomAccessFile.setLength(contentLength);

                    // The length is stored on the shared FileInfo before startDownload, with the
                    // same capped block count that onStartCommand computes.
                    fileInfo.setLength(contentLength);
                    int blockCount = (int)(contentLength / DownloadDirectory.getBlockSize()) + 1;
                    blockCount = (blockCount > DownloadDirectory.getMaxThreadCount()) ? DownloadDirectory.getMaxThreadCount() : blockCount;
                    // contentLength 文件长度 按分块数 blockCount 量分配
                    downloader.startDownload(DownloadServer.this, fileInfo, blockCount);
                }else{
                    if(callback != null){
                        fileInfo.setStatus(FileInfo.STATUS_FAILED);
                        callback.onStatusChanged(fileInfo);
                    }
                }
            } catch (IOException e) {
                if(callback != null){
                    fileInfo.setStatus(FileInfo.STATUS_FAILED);
                    callback.onStatusChanged(fileInfo);
                }
                e.printStackTrace();
            }finally {
                try{
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if(randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        private boolean isInsideDir(File dir, File file) throws IOException {
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling with the same prefix from passing: with
            // /data/dl, the path /data/dl2/a.tmp does not start with /data/dl/.
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }
    }


    /**
     * Hears the four actions registered in onCreate, each with the "FileInfoKey" extra:
     * "ActionStart" and "ActionDownload" start that download as a start intent does, "ActionPause"
     * pauses it (what it wrote stays for the next start), "ActionCancle" stops it and deletes what
     * it wrote.
     */
    private static class DownloadActionReceiver extends BroadcastReceiver {
        private final DownloadServer server;

        DownloadActionReceiver(DownloadServer server) {
            this.server = server;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the FileInfo extra are ignored.
            FileInfo fileInfo = intent.getParcelableExtra("FileInfoKey");
            if (fileInfo == null) {
                return;
            }
            String action = intent.getAction();
            if ("ActionPause".equals(action)) {
                server.downloader.pause(fileInfo.getUrl());
            } else if ("ActionCancle".equals(action)) {
                server.downloader.cancel(fileInfo.getUrl());
            } else {
                // The copy keeps the extras, so onStartCommand finds the same FileInfo; it is
                // called directly on the main thread where the receiver runs, with flags and
                // startId of 0, not through the system.
                Intent start = new Intent(intent);
                start.setAction("ActionStart");
                server.onStartCommand(start, 0, 0);
            }
        }
    }

    /** Runs the length requests of new downloads (the blocks run on DownloadDirectory's threads). */
    private static class ExecutorHolder {
        /**
         * Built on first use of ExecutorHolder and shared by every service instance; a cached pool
         * adds a thread whenever none is idle, so each pending length request runs at once.
         */
        static final ExecutorService executor = Executors.newCachedThreadPool();
    }

}
