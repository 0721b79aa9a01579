/*
 * Broadcasts one fixed local action inside the app process and lets each receiver turn it into a
 * fresh count of downloads in progress, read from AppDownloadDao. Senders call
 * sendDownloadBroadcast with no payload. Each registered LocalReceiver then queries the count
 * itself and passes it to its CountListener, if one is set. A receiver comes from
 * registerLocalReceiver, gets its listener through setListener, and goes back through
 * unregisterLocalReceiver, which drops the listener before unregistering.
 */
package com.miritia.market.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.miritia.market.base.MyApplication;
import com.miritia.market.io.db.AppDownloadDao;

/**下载的广播事件
 * 检测当前的下载个数,
 */
public class BCDownloadCounter {

    private static final String ACTION_NAME = "ActionDownloadCounter";
    /**
     * The manager and the intent are created once, when the class loads, so
     * MyApplication.getInstance() must already return the application by then. Every send reuses
     * the same Intent.
     */
    private static LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    private static Intent broadcastIntent = new Intent(ACTION_NAME);

    public static BCDownloadCounter.LocalReceiver registerLocalReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_NAME);
        LocalReceiver receiver = new LocalReceiver();
        broadcastManager.registerReceiver(receiver, filter);
        return receiver;
    }

    public static void unregisterLocalReceiver(LocalReceiver receiver) {
        // The listener is dropped first, so once unregistered the receiver no longer holds the
        // listener or reaches it.
        receiver.clearListener();
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * 发送下载计数的广播事件
     */
    public static void sendDownloadBroadcast() {
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static class LocalReceiver extends BroadcastReceiver {
        private CountListener listener = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a listener the broadcast is ignored and the database is not queried.
            if (listener != null) {
                int count = AppDownloadDao.getInstance().getDownloadingCount();
                listener.onCount(count);
            }
        }

        public void setListener(CountListener listener) {
            this.listener = listener;
        }

        public void clearListener(){
            if(listener != null){
                listener = null;
            }
        }

        public static interface CountListener{
            void onCount(int count);
        }


    }
}
