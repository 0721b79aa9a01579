package com.miritia.market;

import android.content.Context;

import com.miritia.market.io.element.AppData.AppInfo;

/**
 * The download starter of the article screens: the same downloads as DownloadManager's, started
 * (or resumed) there.
 */
public class AppDownloadManager {

    private static final AppDownloadManager instance = new AppDownloadManager();

    public static AppDownloadManager getInstance() {
        return instance;
    }

    public void download(Context context, AppInfo app, DownloadManager.OnCheckDownloadListener listener) {
        DownloadManager.getInstance().startDownload(context, app, listener);
    }
}
