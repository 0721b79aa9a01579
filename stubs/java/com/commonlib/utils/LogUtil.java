// Stand-in for com.commonlib's LogUtil, written from this project's callers: d(String) logs a debug
// line under one tag.
package com.commonlib.utils;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "Market";

	private LogUtil() {
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
