package com.miritia.market.manager.setting;

import android.content.Context;

import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;

import java.io.File;

/**
 * The download and install settings, kept in the app's shared preferences. Install after download
 * and delete after install are the main version's settings (the same keys its settings screen
 * writes), so both versions follow one choice. Fast (silent) install can only be turned on where
 * the phone is rooted.
 */
public class AutoInstallConfig {

    private static final String KEY_INSTALL_AFTER_DOWNLOAD = "SHARE_INSTALL_AFTER_DOWNLOAD";
    private static final String KEY_DELETE_AFTER_INSTALL = "SHARE_DELETE_AFTER_INSTALL";
    private static final String KEY_NOTIFY_AFTER_DOWNLOAD = "SHARE_NOTIFY_AFTER_DOWNLOAD";
    private static final String KEY_SHOW_PIC = "SHARE_SHOW_PIC";
    private static final String KEY_UPDATE_BY_WIFI = "SHARE_UPDATE_BY_WIFI";
    private static final String KEY_FAST_INSTALL = "SHARE_FAST_INSTALL";

    /** Where a rooted phone has its su. */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private static AutoInstallConfig instance;
    private Context context;

    public static synchronized AutoInstallConfig getInstance() {
        if (instance == null) {
            instance = new AutoInstallConfig();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context() {
        return context != null ? context : MyApplication.getInstance();
    }

    private boolean get(String key, boolean defValue) {
        return UrlGet.getShareBoolean(context(), key, defValue);
    }

    private void set(String key, boolean value) {
        UrlGet.setShareBoolean(context(), key, value);
    }

    /** Install an apk as soon as its download is complete. */
    public boolean isAutoInstall() {
        return get(KEY_INSTALL_AFTER_DOWNLOAD, true);
    }

    public boolean isDeleteAfterInstall() {
        return get(KEY_DELETE_AFTER_INSTALL, false);
    }

    public void setDeleteAfterInstall(boolean delete) {
        set(KEY_DELETE_AFTER_INSTALL, delete);
    }

    /** The apk is deleted once installed, so an installed app's download is gone. */
    public boolean isAutoDeleteApk() {
        return isDeleteAfterInstall();
    }

    /** After an install, the app's button goes back to "download" (its apk and record are gone). */
    public boolean shouldResetStatus() {
        return isDeleteAfterInstall();
    }

    public boolean isResetEnabled() {
        return isDeleteAfterInstall();
    }

    public boolean shouldResetOnUninstall() {
        return isDeleteAfterInstall();
    }

    public boolean isNotifyAfterDownload() {
        return get(KEY_NOTIFY_AFTER_DOWNLOAD, true);
    }

    public void setNotifyAfterDownload(boolean notify) {
        set(KEY_NOTIFY_AFTER_DOWNLOAD, notify);
    }

    public boolean isShowPicMode() {
        return get(KEY_SHOW_PIC, true);
    }

    public void setShowPicMode(boolean show) {
        set(KEY_SHOW_PIC, show);
    }

    public boolean isUpdateByWifi() {
        return get(KEY_UPDATE_BY_WIFI, false);
    }

    public void setUpdateByWifi(boolean wifiOnly) {
        set(KEY_UPDATE_BY_WIFI, wifiOnly);
    }

    public boolean isFastInstall() {
        return get(KEY_FAST_INSTALL, false);
    }

    /** Returns false, and leaves fast install off, when it is asked for on a phone without root. */
    public boolean setFastInstall(boolean fast) {
        if (fast && !isRooted()) {
            set(KEY_FAST_INSTALL, false);
            return false;
        }
        set(KEY_FAST_INSTALL, fast);
        return true;
    }

    private static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
