package com.miritia.market.utils;

import android.util.Log;

/**
 * Debug log lines under a tag.
 */
public class DebugLog {

	private DebugLog() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
