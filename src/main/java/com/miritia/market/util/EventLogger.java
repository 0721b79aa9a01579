package com.miritia.market.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Counts a user action (a named event) in the analytics.
 */
public class EventLogger {

    private EventLogger() {
    }

    public static void onEvent(Context context, String event) {
        if (context == null) {
            return;
        }
        try {
            MobclickAgent.onEvent(context.getApplicationContext(), event);
        } catch (Throwable e) {
            // analytics must never break the screen
        }
    }
}
