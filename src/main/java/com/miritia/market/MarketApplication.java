/*
 * Sets up the app differently per process. Only the main process, whose name equals the package,
 * opens the download store, stores the static instance and broadcast manager, initialises
 * auto-install settings, starts the ServiceCenter background service and initialises NavAppDao.
 * Every process runs the push and Umeng calls that follow. getProcessName decides which branch
 * applies, and onTerminate stops the service started here.
 */
package com.miritia.market;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.umeng.message.UmengRegistrar;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.db.AppDownloadDao;
import com.miritia.market.manager.install.AutoInstallConfig;
import com.miritia.market.service.ServiceCenter;
import com.miritia.market.util.PushChannelProvider;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;

public class MarketApplication extends LitePalApplication {

    private static final String mainProcessName = "com.miritia.market";
    private static final String pushProcessName = "com.miritia.market:push";
    public static String tag;
    public static MarketApplication instance;
    public static LocalBroadcastManager localBroadcastManager;

    //服务的Intent
    private Intent serviceIntent;

    @Override
    public void onCreate() {
        super.onCreate();


        // An empty name from getProcessName never matches, so a process missing from the running
        // list skips all main-process setup.
        if (getProcessName(this).equals(mainProcessName)) {
            AppDownloadDao.getInstance().init();

            // Set only in the main process, like localBroadcastManager below, so getInstance()
            // returns null in any other process.
            instance = this;

            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            AutoInstallConfig.getInstance().init(this);

            //后台服务
            serviceIntent = new Intent(getApplicationContext(), ServiceCenter.class);
            // The same intent is kept in serviceIntent so onTerminate can stop the service it
            // started.
            startService(serviceIntent);

            NavAppDao.init();
        }

        //推送服务
        com.g.b.a_2.a().a(getApplicationContext(), buildPushList());
        com.g.b.a_2.a().b();

        //获取推送注册id
        UmengRegistrar.getRegistrationId(this);

        com.umeng.a.g.f(true);
        com.umeng.a.g.e(false);


    }

    @Override
    public void onTerminate() {
        // serviceIntent is the intent onCreate started the service with, and it is assigned only
        // in the main-process branch.
        stopService(serviceIntent);
        super.onTerminate();
    }

    public static MarketApplication getInstance() {
        return instance;
    }

    private void initImageLoader() {
        //初始化ImageLoader
        e_2 config = new e_2.a_2(this)
                .a(5)
                .b(3)
                .a(com.d.a.b.a.g.FIFO)
                .a()
                .a(new com.d.a.a.b.a.f(2 * 1024 * 1024))
                .c(2 * 1024 * 1024)
                .d(13)
                .f(50 * 1024 * 1024)
                .h(100)
                .b(new com.d.a.a.a.b.b_2())
                .a(new com.d.a.b.d.a_2(this))
                .a(new com.d.a.b.b.a_2(true))
                .a(c_2.t())
                .b()
                .c();
        d_2.a().a(config);
    }

    /**
     * The primary channel goes in first and the secondary second, and that order is what onCreate
     * hands to the push setup.
     */
    private List<com.g.a.b_2> buildPushList() {
        List<com.g.a.b_2> list = new ArrayList<>();
        list.add(PushChannelProvider.getInstance().getPrimaryChannel());
        list.add(PushChannelProvider.getInstance().getSecondaryChannel());
        return list;
    }


    /**
     * Compares this process's pid with each running process reported by ActivityManager and
     * returns the first matching name, or "" when none matches.
     */
    private String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses())
            if (process.pid == pid) return process.processName;
        return "";
    }

}
