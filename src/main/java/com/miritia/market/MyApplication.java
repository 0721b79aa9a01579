/*
 * Keeps app-wide state: screen size, push agent, login state and a cached map of installed user
 * apps. onCreate starts a background thread that builds the installed-app map, sets up the
 * universal image loader and restores a saved login from the local database. Installed-app data
 * comes from the database through getInstalledAppInfos, which rescans the package manager when
 * that copy is empty or a day has passed, and getInstalledHashMap keys the result by package name.
 * Both installed-app entry points are synchronized on this instance, so the startup thread and UI
 * callers never scan at the same time.
 */
package com.miritia.market;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.message.PushAgent;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.NavAppInfo;
import com.miritia.market.member.UserBaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application {

    int mWidth;
    int mHeight;

    Context mContext;
    PushAgent mPushAgent;
    HashMap<String, NavAppInfo> mInstallHashMap;
    /**
     * Set when the package scan throws; getInstalledHashMap clears it before scanning and does not
     * cache a map from a failed scan, so the next call scans again.
     */
    boolean mInstallScanFailed;

    boolean isloginOK;

    public boolean isIsloginOK() {
        return isloginOK;
    }

    public void setIsloginOK(boolean isloginOK) {
        this.isloginOK = isloginOK;
    }

    UserBaseInfo userInfo;

    public UserBaseInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserBaseInfo userInfo) {
        this.userInfo = userInfo;

    }

    @Override
    public void onCreate() {
        super.onCreate();


        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        mWidth = wm.getDefaultDisplay().getWidth();
        mHeight = wm.getDefaultDisplay().getHeight();

        mPushAgent = PushAgent.getInstance(getApplicationContext());
        mContext = getApplicationContext();


        // The scan runs off the main thread. A UI call made during the scan waits on the lock and
        // then gets the cached map if the scan succeeded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getInstalledHashMap();
            }
        }).start();

        initImageLoader(mContext);

        autologin();

    }

    /**
     * Must run before any ImageLoader display call, because the singleton has to be initialised
     * first. LIFO order loads the most recently requested images first. Memory is capped at 2 MB
     * and disk at 50 MB, and cached files are named by the MD5 of their URI.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .imageDownloader(
                        new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .build();



        ImageLoader.getInstance().init(config);
    }


    /**
     * The cast succeeds only when the manifest declares this class as the application.
     */
    public static MyApplication getInstance(Activity act) {
        return (MyApplication) act.getApplication();
    }

    public ArrayList<NavAppInfo> getInstalledAppInfos() {
        return getInstalledAppInfos(false);
    }

    /**
     * Returns the database copy unless it is empty, or unless checktime is true and more than
     * 86,400,000 ms (24 h) have passed since the stored check. Example: last check 0, now
     * 90,000,000, checktime true gives bCheck true, so rows are deleted and rescanned. The new
     * check time is saved before scanning, so even a failed scan puts off the next forced rescan
     * by a day.
     */
    public synchronized ArrayList<NavAppInfo> getInstalledAppInfos(boolean checktime) {
        ArrayList<NavAppInfo> list = new ArrayList<NavAppInfo>();

        list = DbFun.instance(mContext).getNavAppInfos();

        //获取已安装应用更新时间
        long lastheck_time = UrlGet.getShareLong(mContext, "SHARE_LAST_CHECK_APPINFO", 0);
        long currentTime = System.currentTimeMillis();


        //1天更新一次应用信息
        boolean bCheck = false;
        if ((currentTime - lastheck_time > 1000 * 60 * 60 * 24) && checktime == true) {
            bCheck = true;
        }

        if (list.size() == 0 || bCheck) {
            UrlGet.setShareLong(mContext, "SHARE_LAST_CHECK_APPINFO", currentTime);
            list = getInstalledApp(bCheck);
        }
        return list;
    }

    public synchronized HashMap<String, NavAppInfo> getInstalledHashMap() {
        return getInstalledHashMap(false);
    }

    /**
     * bDelete is passed on as checktime. Once a map is cached it is returned unchanged and the
     * argument has no effect.
     */
    public synchronized HashMap<String, NavAppInfo> getInstalledHashMap(boolean bDelete) {
        if (mInstallHashMap == null) {
            HashMap<String, NavAppInfo> map = new HashMap<String, NavAppInfo>();

            mInstallScanFailed = false;
            ArrayList<NavAppInfo> list = getInstalledAppInfos(bDelete);
            for (int i = 0; i < list.size(); i++) {
                NavAppInfo now = list.get(i);
                map.put(now.packageString, now);
            }
            if (!mInstallScanFailed) {
                mInstallHashMap = map;
            }
            return map;
        } else {
            return mInstallHashMap;
        }
    }

    /**
     * Walks packages from last to first and keeps only those without FLAG_SYSTEM. Each kept app is
     * inserted into the database when no matching row exists. On an exception it returns the apps
     * collected so far and flags the failure.
     */
    private ArrayList<NavAppInfo> getInstalledApp(boolean bDelete) {
        List<PackageInfo> packageinfos = null;//保存获取的所有应用信息
        ArrayList<NavAppInfo> appList = new ArrayList<NavAppInfo>();

        packageinfos = getApplicationContext().getPackageManager()
                .getInstalledPackages(0);

        try {


            if (bDelete) {
                DbFun.instance(mContext).deleteAllNavAppinfo();
            }

            for (int i = packageinfos.size() - 1; i >= 0; i--) {
                PackageInfo packageInfo = packageinfos.get(i);
                NavAppInfo tmpInfo = new NavAppInfo();
                tmpInfo.titleString = packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString();
                tmpInfo.packageString = packageInfo.packageName;
                tmpInfo.versionString = packageInfo.versionName;
                tmpInfo.versionCode = packageInfo.versionCode;
                tmpInfo.iconDrawable = packageInfo.applicationInfo.loadIcon(getApplicationContext().getPackageManager());

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if (DbFun.instance(mContext).isExistNavlAppInfo(tmpInfo) == null) {
                        DbFun.instance(mContext).addNavAppData(tmpInfo);
                    }
                    appList.add(tmpInfo);
                }
            }

        } catch (Exception e) {
            mInstallScanFailed = true;
            Log.e("MyApplication", "installed app scan failed", e);
        }


        return appList;
    }

    /**
     * A null account from the database means nobody is logged in. Otherwise the stored user
     * becomes the current one.
     */
    private void autologin() {

        UserBaseInfo userInfo=DbFun.instance(mContext).findLoinAccount();
        if (userInfo==null){
            setIsloginOK(false);
        }else{
            setIsloginOK(true);
            setUserInfo(userInfo);
        }
    }
}
