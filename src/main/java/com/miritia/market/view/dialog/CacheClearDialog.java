/*
 * Measures and empties the app's internal cache folder and, when it exists, the external one,
 * through ScanDialog's scan and clean steps, which run off the main thread. scan totals the bytes
 * into found. clean deletes the folders' contents and counts only the bytes it actually removed,
 * so the two figures can differ.
 */
package com.miritia.market.view.dialog;

import android.content.Context;

import com.commonlib.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 清理缓存: measures the market's caches (its cache folders) and deletes what is in them.
 */
public class CacheClearDialog extends ScanDialog {

    /**
     * Byte total of the last scan; reset at the start of each scan.
     */
    private long found;

    private CacheClearDialog(Context context) {
        super(context, "清理缓存", "立即清理");
    }

    public static ScanDialog create(Context context) {
        return new CacheClearDialog(context);
    }

    private List<File> cacheDirs() {
        List<File> dirs = new ArrayList<File>();
        dirs.add(context.getCacheDir());
        // This is null when external storage is not available, so the folder is only added when
        // present.
        File external = context.getExternalCacheDir();
        if (external != null) {
            dirs.add(external);
        }
        return dirs;
    }

    @Override
    protected String scan() {
        found = 0;
        for (File dir : cacheDirs()) {
            found += sizeOf(dir);
        }
        return "发现缓存垃圾" + FormatUtils.formatSize(found);
    }

    @Override
    protected String clean() {
        long freed = 0;
        for (File dir : cacheDirs()) {
            freed += deleteContents(dir);
        }
        return "已清理缓存" + FormatUtils.formatSize(freed);
    }

    /**
     * Sums file lengths recursively; a missing file gives 0, a folder that cannot be listed counts
     * as empty, and folders add nothing of their own.
     */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** Deletes what is inside dir (dir itself stays); returns the bytes deleted. */
    private static long deleteContents(File dir) {
        long freed = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    freed += deleteContents(child);
                    // The folder is emptied first because only an empty folder can be deleted; its
                    // own entry adds no bytes.
                    child.delete();
                } else {
                    // The length is read before deleting and counted only if the delete succeeds.
                    long size = child.length();
                    if (child.delete()) {
                        freed += size;
                    }
                }
            }
        }
        return freed;
    }
}
