package com.miritia.market.io.DAO;

import com.miritia.market.base.MyApplication;
import com.miritia.market.io.db.table.UpgradeAppInfo;
import com.miritia.market.io.element.AppData.AppInfo;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The upgrade table (UpgradeAppInfo rows, LitePal): the installed apps the server has a newer
 * version of, each either to upgrade or ignored by the user.
 */
public class AppInfoDao {

    private AppInfoDao() {
    }

    private static void open() {
        LitePal.initialize(MyApplication.getInstance());
    }

    /** The apps to upgrade (not ignored), in the order they first came. */
    public static List<AppInfo> getUpdateApps() {
        return apps(0);
    }

    /** The apps the user ignored. */
    public static List<AppInfo> getIgnoredApps() {
        return apps(1);
    }

    private static List<AppInfo> apps(int ignore) {
        open();
        List<AppInfo> out = new ArrayList<>();
        for (UpgradeAppInfo row : DataSupport.where("\"ignore\" = ?", String.valueOf(ignore)).find(UpgradeAppInfo.class)) {
            out.add(row.getAppInfo());
        }
        return out;
    }

    /** Moves the app between the two lists: an ignored app back to the upgrades, an upgrade to the ignored. */
    public static void update(AppInfo info) {
        open();
        UpgradeAppInfo row = DataSupport.where("appid = ?", String.valueOf(info.getAppId())).findFirst(UpgradeAppInfo.class);
        if (row != null) {
            row.setIgnore(row.getIgnore() == 0 ? 1 : 0);
            row.setAppInfo(info);
            row.save();
        }
    }

    /**
     * Keeps the server's answer: the apps that have a newer version, each keeping whether the user
     * ignored it; apps no longer in the answer (upgraded or removed) leave the table.
     */
    public static void saveUpgrades(List<AppInfo> newer) {
        open();
        Set<Integer> ids = new HashSet<>();
        for (AppInfo app : newer) {
            ids.add(app.getAppId());
            UpgradeAppInfo row = DataSupport.where("appid = ?", String.valueOf(app.getAppId())).findFirst(UpgradeAppInfo.class);
            if (row == null) {
                row = new UpgradeAppInfo();
                row.setAppId(app.getAppId());
            }
            row.setAppInfo(app);
            row.save();
        }
        for (UpgradeAppInfo row : DataSupport.findAll(UpgradeAppInfo.class)) {
            if (!ids.contains(row.getAppId())) {
                row.delete();
            }
        }
    }
}
