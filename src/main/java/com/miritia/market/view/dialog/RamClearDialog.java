/*
 * scan keeps the running apps that are not system apps and reports their count with the available
 * memory. clean stops each kept process and reports how much available memory rose, so it relies
 * on scan having filled apps. Both run off the main thread through ScanDialog.
 */
package com.miritia.market.view.dialog;

import android.app.ActivityManager;
import android.content.Context;

import com.commonlib.bean.RunningAppInfo;
import com.commonlib.utils.AppLauncher;
import com.commonlib.utils.FormatUtils;
import com.commonlib.utils.ProcessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存加速: finds the running apps that are not the system's and stops them, telling the memory
 * freed.
 */
public class RamClearDialog extends ScanDialog {

    /**
     * Filled by scan and read by clean; cleared at each scan so a rescan does not add duplicates.
     */
    private final List<RunningAppInfo> apps = new ArrayList<RunningAppInfo>();

    private RamClearDialog(Context context) {
        super(context, "内存加速", "一键加速");
    }

    public static ScanDialog create(Context context) {
        return new RamClearDialog(context);
    }

    @Override
    protected String scan() {
        apps.clear();
        for (RunningAppInfo app : ProcessUtils.getRunningApps(context.getApplicationContext(), false)) {
            if (!app.isSystemApp) {
                apps.add(app);
            }
        }
        return "发现" + apps.size() + "个后台应用，可用内存"
                + FormatUtils.formatSize(AppLauncher.getAvailableMemory(context));
    }

    @Override
    protected String clean() {
        long before = AppLauncher.getAvailableMemory(context);
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppInfo app : apps) {
            ProcessUtils.killProcess(am, app.processName);
        }
        // Clamped at 0 because available memory can also drop between the two readings.
        long freed = Math.max(0, AppLauncher.getAvailableMemory(context) - before);
        return "已结束" + apps.size() + "个后台应用，释放内存" + FormatUtils.formatSize(freed);
    }
}
