package com.miritia.market.io.db;

import com.miritia.market.base.MyApplication;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.db.table.NavAppInfo;
import com.miritia.market.io.element.AppData.AppInfo;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * The download table: one AppInfo row (LitePal) per app the user downloads, with its download
 * status and sizes. An app is known by its id (appId), or by its apk URL when it has none.
 * Download status as the download screens read it: 1 waiting, 2 downloading, 3 paused, 4 failed,
 * 5 downloaded; tasks of 1 to 4 are unfinished.
 */
public class AppDownloadDao {

    private static AppDownloadDao instance;

    private AppDownloadDao() {
    }

    public static synchronized AppDownloadDao getInstance() {
        if (instance == null) {
            instance = new AppDownloadDao();
        }
        return instance;
    }

    /** Opens the database of the running application. */
    public void init() {
        LitePal.initialize(MyApplication.getInstance());
    }

    public List<AppInfo> getDownloadApps() {
        init();
        return DataSupport.findAll(AppInfo.class);
    }

    /** The stored row of an app, or null when it was never downloaded. */
    public AppInfo find(AppInfo app) {
        init();
        if (app.getAppId() != 0) {
            return DataSupport.where("appid = ?", String.valueOf(app.getAppId())).findFirst(AppInfo.class);
        }
        return app.getApkUrl() == null ? null
                : DataSupport.where("apkurl = ?", app.getApkUrl()).findFirst(AppInfo.class);
    }

    /** The number of unfinished downloads (status 1 to 4). */
    public int getDownloadingCount() {
        init();
        return DataSupport.where("downloadstatus between ? and ?", "1", "4").find(AppInfo.class).size();
    }

    /** Stores the app's row (a new one, or over the app's earlier row). */
    public boolean save(AppInfo app) {
        AppInfo stored = find(app);
        if (stored != null) {
            app.setId(stored.getId());
        }
        return app.save();
    }

    /** Removes the app's row. */
    public void delete(AppInfo app) {
        AppInfo stored = find(app);
        if (stored != null) {
            stored.delete();
        }
    }

    /** The installed apps, read now; userOnly leaves the system's out. */
    public List<NavAppInfo> queryNavApps(boolean userOnly) {
        return NavAppDao.scan(MyApplication.getInstance(), userOnly);
    }
}
