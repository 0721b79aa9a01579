package com.miritia.market.service;

import android.content.IntentFilter;

/**
 * Filters for the app-state broadcasts that ServiceCenter sends through the local broadcast manager
 * when a package is installed or removed (extra "package": the package name). The filters that reset
 * a list's download button hear installs only; the package and app-change filters hear both.
 */
public class DownloadIntentFilters {

    public static final String ACTION_PACKAGE_ADDED = "com.miritia.market.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "com.miritia.market.PACKAGE_REMOVED";

    /** Installs and removals. */
    public static IntentFilter getPackageFilter() {
        IntentFilter filter = new IntentFilter(ACTION_PACKAGE_ADDED);
        filter.addAction(ACTION_PACKAGE_REMOVED);
        return filter;
    }

    /** Installs and removals (the list of installed apps changed). */
    public static IntentFilter createAppChangeFilter() {
        return getPackageFilter();
    }

    /** Installs: an app's download button is reset. */
    public static IntentFilter getAppStateFilter() {
        return new IntentFilter(ACTION_PACKAGE_ADDED);
    }

    public static IntentFilter getStatusFilter() {
        return getAppStateFilter();
    }

    public static IntentFilter getIntentFilter() {
        return getAppStateFilter();
    }

    public static IntentFilter createFilter() {
        return getAppStateFilter();
    }
}
