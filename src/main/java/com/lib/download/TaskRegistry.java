package com.lib.download;

import com.lib.download.contact.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads DownloadDirectory knows, keyed by URL, each with its blocks and the bytes each block
 * has written. A paused or failed task keeps its blocks here, and in "NAME.blocks" beside its ".tmp"
 * file, so a later start (also after the process was restarted) asks the server only for the bytes
 * that are still missing.
 */
public class TaskRegistry {

    private static final TaskRegistry instance = new TaskRegistry();

    private final Map<String, Task> tasks = new HashMap<String, Task>();

    public static TaskRegistry getInstance() {
        return instance;
    }

    public synchronized boolean hasTask(String url) {
        return url != null && tasks.containsKey(url);
    }

    synchronized Task get(String url) {
        return tasks.get(url);
    }

    synchronized void put(Task task) {
        tasks.put(task.fileInfo.getUrl(), task);
    }

    synchronized void remove(String url) {
        tasks.remove(url);
    }

    synchronized List<Task> all() {
        return new ArrayList<Task>(tasks.values());
    }

    static File blocksFile(String name) {
        return new File(DownloadDirectory.getDownloadDir(), name + ".blocks");
    }

    /** Writes the task's blocks beside its ".tmp" file: url, length, then "start end finished" per block. */
    static void save(Task task) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(blocksFile(task.fileInfo.getName())));
            out.println(task.fileInfo.getUrl());
            out.println(task.fileInfo.getLength());
            for (Block block : task.blocks) {
                out.println(block.start + " " + block.end + " " + block.finished);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * The saved blocks of a download of this URL under this name, or null when there are none, they
     * belong to another URL or length, or the ".tmp" file they were written to is gone.
     */
    static Task restore(FileInfo fileInfo) {
        File file = blocksFile(fileInfo.getName());
        File tmp = DownloadDirectory.tmpFile(fileInfo);
        if (!file.isFile()) {
            return null;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String url = in.readLine();
            long length = Long.parseLong(in.readLine().trim());
            if (!fileInfo.getUrl().equals(url) || (fileInfo.getLength() > 0 && fileInfo.getLength() != length)
                    || !tmp.isFile() || tmp.length() < length) {
                return null;
            }
            fileInfo.setLength(length);
            Task task = new Task(fileInfo);
            long finished = 0;
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 3) {
                    Block block = new Block(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
                    block.finished = Long.parseLong(parts[2]);
                    finished += block.finished;
                    task.blocks.add(block);
                }
            }
            fileInfo.setFinished(finished);
            return task.blocks.isEmpty() ? null : task;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            DownloadDirectory.close(in);
        }
    }

    /** One download: its file, its blocks and the state of its current run. */
    static class Task {
        final FileInfo fileInfo;
        final List<Block> blocks = new ArrayList<Block>();
        /** Block workers still running. */
        int running;
        volatile boolean paused;
        volatile boolean failed;
        volatile boolean cancelled;
        /** A start that came while the paused run was still winding down. */
        boolean restart;
        long runStart;
        long runStartFinished;
        long lastReport;

        Task(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        /** count blocks of (nearly) equal size covering the whole length. */
        static Task split(FileInfo fileInfo, int count) {
            Task task = new Task(fileInfo);
            long length = fileInfo.getLength();
            count = (int) Math.max(1, Math.min(count, length));
            long size = length / count;
            for (int i = 0; i < count; i++) {
                long start = i * size;
                long end = (i == count - 1) ? length - 1 : (i + 1) * size - 1;
                task.blocks.add(new Block(start, end));
            }
            fileInfo.setFinished(0);
            return task;
        }

        boolean isDone() {
            for (Block block : blocks) {
                if (!block.isDone()) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Bytes start..end (inclusive) of the file; finished of them are written. */
    static class Block {
        final long start;
        final long end;
        volatile long finished;

        Block(long start, long end) {
            this.start = start;
            this.end = end;
        }

        long next() {
            return start + finished;
        }

        boolean isDone() {
            return next() > end;
        }
    }
}
