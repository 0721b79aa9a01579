// Stand-in for Umeng's UmengUpdateAgent (self-update check), written from this project's callers:
// update(Context). No network: every check answers "no update".
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static long sLastCheckTime;

	private UmengUpdateAgent() {
	}

	/** Checks for a new version of the app; the stand-in always finds none. */
	public static void update(Context context) {
		sLastCheckTime = System.currentTimeMillis();
		Log.i("UmengUpdateAgent", "update check: no update");
	}

	/** Time of the last update(..) call, 0 if never (for tests). */
	public static long getLastCheckTime() {
		return sLastCheckTime;
	}
}
