package com.miritia.market.ctrl;

import android.util.Log;

/**
 * Debug logging of the screens; DEBUG false silences it.
 */
public class Debugs {
	public static boolean DEBUG = true;

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
