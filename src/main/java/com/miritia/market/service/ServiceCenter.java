package com.miritia.market.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's background service: while it runs, every install and removal of a package is passed on
 * to the app's lists as a local broadcast (DownloadIntentFilters' actions, extra "package"), so their
 * download buttons follow the phone's apps.
 */
public class ServiceCenter extends Service {

    private final BroadcastReceiver packageReceiver = new PackageReceiver();

    /** Starts the service (again starting it does nothing more). */
    public static void start(Context context) {
        context.startService(new Intent(context, ServiceCenter.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() == null) {
                return;
            }
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            // an update removes the old version first: only the new one counts
            if (!added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            Intent state = new Intent(added ? DownloadIntentFilters.ACTION_PACKAGE_ADDED
                    : DownloadIntentFilters.ACTION_PACKAGE_REMOVED);
            state.putExtra("package", intent.getData().getSchemeSpecificPart());
            LocalBroadcastManager.getInstance(context).sendBroadcast(state);
        }
    }
}
