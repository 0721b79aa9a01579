package com.lib.download;

import android.content.Context;

import com.lib.download.TaskRegistry.Block;
import com.lib.download.TaskRegistry.Task;
import com.lib.download.contact.FileInfo;
import com.miritia.market.ctrl.DownloadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The downloader behind DownloadServer, and where its files go. A download is split into blocks,
 * each fetched with its own ranged GET and written at its own offset of "NAME.tmp"; when every block
 * is complete the file becomes "NAME.apk". Pausing stops the blocks and keeps what they wrote, so
 * the next start asks only for the missing bytes. Progress reaches the DownloadCallback registered
 * for the URL.
 */
public class DownloadDirectory {

    private static final DownloadDirectory instance = new DownloadDirectory();

    /** Files shorter than this are fetched in one block, longer ones in up to MAX_THREAD_COUNT. */
    private static final long BLOCK_SIZE = 1024 * 1024;
    private static final int MAX_THREAD_COUNT = 3;
    /** At most this often a running download reports its progress. */
    private static final long REPORT_INTERVAL = 200;

    private final Map<String, DownloadCallback> callbacks = new HashMap<String, DownloadCallback>();
    /** URLs paused while their length was still being asked for. */
    private final Set<String> pausedBeforeStart = new HashSet<String>();
    private final ExecutorService blockExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "download-block");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static DownloadDirectory getInstance() {
        return instance;
    }

    /** The market's download directory (the one the main version uses too), ending with a separator. */
    public static String getDownloadDir() {
        new File(DownloadService.FINAL_APKPATH).mkdirs();
        return DownloadService.FINAL_APKPATH;
    }

    public static String getDownloadPath() {
        return getDownloadDir();
    }

    /** Where finished apks are: NAME.apk in the download directory. */
    public static String getApkDir() {
        return getDownloadDir();
    }

    public static long getBlockSize() {
        return BLOCK_SIZE;
    }

    public static int getMaxThreadCount() {
        return MAX_THREAD_COUNT;
    }

    /** Registering a callback is a new start request for the URL: an earlier pause no longer holds. */
    public synchronized void setCallback(String url, DownloadCallback callback) {
        callbacks.put(url, callback);
        pausedBeforeStart.remove(url);
    }

    public synchronized DownloadCallback getCallback(String url) {
        return callbacks.get(url);
    }

    public boolean isRunning(String url) {
        Task task = TaskRegistry.getInstance().get(url);
        if (task == null) {
            return false;
        }
        synchronized (task) {
            return task.running > 0 && !task.paused && !task.cancelled;
        }
    }

    /**
     * Starts (or resumes) the download of fileInfo, whose length must be known. A task known to
     * TaskRegistry, or saved beside its ".tmp" file, continues with its own blocks; a new one is split
     * into blockCount blocks.
     */
    public void startDownload(Context context, FileInfo fileInfo, int blockCount) {
        String url = fileInfo.getUrl();
        TaskRegistry registry = TaskRegistry.getInstance();
        Task task;
        synchronized (registry) {
            task = registry.get(url);
            if (task == null) {
                task = TaskRegistry.restore(fileInfo);
                if (task == null) {
                    if (fileInfo.getLength() <= 0) {
                        fileInfo.setStatus(FileInfo.STATUS_FAILED);
                        report(fileInfo);
                        return;
                    }
                    task = Task.split(fileInfo, blockCount);
                }
                registry.put(task);
            }
        }
        boolean pauseNow;
        synchronized (this) {
            pauseNow = pausedBeforeStart.remove(url);
        }
        synchronized (task) {
            if (task.running > 0) {
                // Still running: a start after a pause waits for the stopping blocks to end.
                if (task.paused && !task.cancelled && !pauseNow) {
                    task.restart = true;
                }
                return;
            }
            if (pauseNow) {
                TaskRegistry.save(task);
                task.fileInfo.setStatus(FileInfo.STATUS_PAUSE);
            } else {
                task.running = 1;
            }
        }
        if (pauseNow) {
            report(task.fileInfo);
            return;
        }
        run(task);
    }

    private void run(Task task) {
        File tmp = tmpFile(task.fileInfo);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(tmp, "rw");
            if (file.length() != task.fileInfo.getLength()) {
                file.setLength(task.fileInfo.getLength());
            }
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (task) {
                task.running = 0;
            }
            task.fileInfo.setStatus(FileInfo.STATUS_FAILED);
            report(task.fileInfo);
            return;
        } finally {
            close(file);
        }
        int toRun;
        synchronized (task) {
            task.paused = false;
            task.failed = false;
            task.restart = false;
            task.runStart = System.currentTimeMillis();
            task.runStartFinished = task.fileInfo.getFinished();
            task.lastReport = task.runStart;
            task.fileInfo.setSpeed(0);
            task.fileInfo.setStatus(FileInfo.STATUS_RUNNING);
            task.running = 0;
            for (Block block : task.blocks) {
                if (!block.isDone()) {
                    task.running++;
                }
            }
            toRun = task.running;
        }
        report(task.fileInfo);
        if (toRun == 0) {
            finish(task);
            return;
        }
        for (Block block : task.blocks) {
            if (!block.isDone()) {
                blockExecutor.execute(new BlockWorker(task, block));
            }
        }
    }

    /** Stops the URL's blocks; what they wrote stays for the next start. */
    public void pause(String url) {
        Task task = TaskRegistry.getInstance().get(url);
        boolean running = false;
        if (task != null) {
            synchronized (task) {
                running = task.running > 0;
                if (running) {
                    task.paused = true;
                    task.restart = false;
                }
            }
        }
        if (!running) {
            synchronized (this) {
                pausedBeforeStart.add(url);
            }
        }
    }

    /** Stops the URL's download and deletes its ".tmp" file and saved blocks. */
    public void cancel(String url) {
        TaskRegistry registry = TaskRegistry.getInstance();
        Task task = registry.get(url);
        synchronized (this) {
            callbacks.remove(url);
            pausedBeforeStart.remove(url);
        }
        if (task == null) {
            return;
        }
        boolean running;
        synchronized (task) {
            task.cancelled = true;
            running = task.running > 0;
        }
        registry.remove(url);
        if (!running) {
            deleteFiles(task);
        }
    }

    /** Pauses every running download (the service is going away). */
    public void stopAll() {
        for (Task task : TaskRegistry.getInstance().all()) {
            pause(task.fileInfo.getUrl());
        }
    }

    static File tmpFile(FileInfo fileInfo) {
        return new File(getDownloadDir(), fileInfo.getName() + ".tmp");
    }

    private static void deleteFiles(Task task) {
        tmpFile(task.fileInfo).delete();
        TaskRegistry.blocksFile(task.fileInfo.getName()).delete();
    }

    private void report(FileInfo fileInfo) {
        DownloadCallback callback = getCallback(fileInfo.getUrl());
        if (callback != null) {
            callback.onStatusChanged(fileInfo);
        }
    }

    private void progress(Task task, int bytes) {
        boolean due;
        synchronized (task) {
            FileInfo info = task.fileInfo;
            info.setFinished(info.getFinished() + bytes);
            long now = System.currentTimeMillis();
            due = now - task.lastReport >= REPORT_INTERVAL;
            if (due) {
                task.lastReport = now;
                info.setSpeed((info.getFinished() - task.runStartFinished) * 1000 / Math.max(1, now - task.runStart));
            }
        }
        if (due) {
            report(task.fileInfo);
        }
    }

    /** Called by each block worker as it ends; the last one settles the task. */
    private void workerEnded(Task task) {
        boolean again;
        synchronized (task) {
            task.running--;
            if (task.running > 0) {
                return;
            }
            again = task.restart && !task.cancelled;
            if (again) {
                task.running = 1;
            }
        }
        if (again) {
            run(task);
        } else {
            finish(task);
        }
    }

    private void finish(Task task) {
        FileInfo info = task.fileInfo;
        if (task.cancelled) {
            deleteFiles(task);
            return;
        }
        if (task.isDone()) {
            File apk = new File(getDownloadDir(), info.getName() + ".apk");
            apk.delete();
            boolean renamed = tmpFile(info).renameTo(apk);
            TaskRegistry.blocksFile(info.getName()).delete();
            TaskRegistry.getInstance().remove(info.getUrl());
            info.setSpeed(0);
            info.setStatus(renamed ? FileInfo.STATUS_COMPLETE : FileInfo.STATUS_FAILED);
        } else {
            TaskRegistry.save(task);
            info.setSpeed(0);
            info.setStatus(task.failed ? FileInfo.STATUS_FAILED : FileInfo.STATUS_PAUSE);
        }
        report(info);
    }

    static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Fetches the missing bytes of one block with a ranged GET and writes them at their offset. */
    private class BlockWorker implements Runnable {
        private final Task task;
        private final Block block;

        BlockWorker(Task task, Block block) {
            this.task = task;
            this.block = block;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream in = null;
            RandomAccessFile file = null;
            try {
                long from = block.next();
                connection = (HttpURLConnection) new URL(task.fileInfo.getUrl()).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Range", "bytes=" + from + "-" + block.end);
                int code = connection.getResponseCode();
                boolean whole = code == HttpURLConnection.HTTP_OK && from == 0
                        && block.end == task.fileInfo.getLength() - 1;
                if (code != HttpURLConnection.HTTP_PARTIAL && !whole) {
                    throw new IOException("HTTP " + code + " for bytes " + from + "-" + block.end);
                }
                in = connection.getInputStream();
                file = new RandomAccessFile(tmpFile(task.fileInfo), "rw");
                file.seek(from);
                byte[] buffer = new byte[8192];
                int read;
                while (!task.paused && !task.failed && !task.cancelled && !block.isDone()
                        && (read = in.read(buffer)) != -1) {
                    int keep = (int) Math.min(read, block.end - block.next() + 1);
                    file.write(buffer, 0, keep);
                    block.finished += keep;
                    progress(task, keep);
                }
                if (!block.isDone() && !task.paused && !task.cancelled) {
                    throw new IOException("connection closed at byte " + block.next());
                }
            } catch (IOException e) {
                e.printStackTrace();
                task.failed = true;
            } finally {
                close(in);
                close(file);
                if (connection != null) {
                    connection.disconnect();
                }
                workerEnded(task);
            }
        }
    }
}
