package com.miritia.market.ctrl;

/** Debug log of the newer screens (Debugs.e, silenced when Debugs.DEBUG is false). */
public class AppLog {

	public static void log(String tag, String msg) {
		Debugs.e(tag, msg);
	}
}
