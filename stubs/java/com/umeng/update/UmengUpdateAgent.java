// Stand-in for Umeng's UmengUpdateAgent (self-update check), written from this project's callers:
// update(Context), forceUpdate(Context) and setUpdateListener. No network: every check answers
// "no update" (UpdateStatus.No), told to the listener on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

	private static long sLastCheckTime;
	private static UmengUpdateListener sListener;

	private UmengUpdateAgent() {
	}

	/** Checks for a new version of the app; the stand-in always finds none. */
	public static void update(Context context) {
		sLastCheckTime = System.currentTimeMillis();
		Log.i("UmengUpdateAgent", "update check: no update");
	}

	/** Checks now, even if a check ran lately; the listener hears the answer. */
	public static void forceUpdate(Context context) {
		update(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = sListener;
				if (listener != null) {
					listener.onUpdateReturned(UpdateStatus.No, null);
				}
			}
		});
	}

	/** Told the answer of the next checks (forceUpdate). */
	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/** Time of the last update(..) call, 0 if never (for tests). */
	public static long getLastCheckTime() {
		return sLastCheckTime;
	}
}
