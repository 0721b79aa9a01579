package com.miritia.market.io.DAO;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miritia.market.base.MyApplication;
import com.miritia.market.io.db.table.NavAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The installed apps (not the system's), read from the package manager: init() takes the snapshot
 * getAppMap() hands out (package name -> app); scan() reads them afresh.
 */
public class NavAppDao {

    private static HashMap<String, NavAppInfo> appMap;

    private NavAppDao() {
    }

    public static synchronized void init() {
        HashMap<String, NavAppInfo> map = new HashMap<>();
        for (NavAppInfo app : scan(MyApplication.getInstance(), true)) {
            map.put(app.getPackageName(), app);
        }
        appMap = map;
    }

    /** The snapshot of the last init() (taken now when there is none). */
    public static synchronized HashMap<String, NavAppInfo> getAppMap() {
        if (appMap == null) {
            init();
        }
        return appMap;
    }

    /** The installed apps; userOnly leaves the system's out. */
    public static List<NavAppInfo> scan(Context context, boolean userOnly) {
        List<NavAppInfo> out = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = p.applicationInfo;
            if (ai == null || userOnly && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            NavAppInfo app = new NavAppInfo();
            app.setPackageName(p.packageName);
            app.setTitle(String.valueOf(ai.loadLabel(pm)));
            app.setVersion(p.versionName);
            app.setVersionCode(p.versionCode);
            app.setFileSize(ai.sourceDir == null ? 0 : new File(ai.sourceDir).length());
            app.setIconDrawable(ai.loadIcon(pm));
            out.add(app);
        }
        return out;
    }
}
