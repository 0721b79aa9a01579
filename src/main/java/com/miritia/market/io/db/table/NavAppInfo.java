package com.miritia.market.io.db.table;

import android.graphics.drawable.Drawable;

/**
 * 已安装的应用: one installed app as the manager screens show it (title, package, version, the
 * apk's size and its icon). Read from the package manager by NavAppDao.
 */
public class NavAppInfo {
    private String title;
    private String packageName;
    private String version;
    private int versionCode;
    private long fileSize;
    private Drawable iconDrawable;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }
}
