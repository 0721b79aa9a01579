// Stand-in for com.commonlib's AppLauncher, written from this project's callers: opens an installed
// app, tints the status bar, reads the device's memory (ActivityManager.MemoryInfo) and offers
// text to the system share chooser.
package com.commonlib.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AppLauncher {

	private AppLauncher() {
	}

	/** Starts the app's launcher activity; a toast says so when the package has none. */
	public static void launchApp(Context context, String packageName) {
		Intent intent = packageName == null ? null
				: context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Toast.makeText(context, "无法打开该应用", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void setStatusBarColor(Activity activity, int color) {
		StatusBarUtil.setColor(activity, color);
	}

	/** Free memory in bytes. */
	public static long getAvailableMemory(Context context) {
		return memoryInfo(context).availMem;
	}

	/** Total memory in bytes. */
	public static long getTotalMemory(Context context) {
		return memoryInfo(context).totalMem;
	}

	public static void shareText(Activity activity, String subject, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, text);
		try {
			activity.startActivity(Intent.createChooser(send, subject));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	private static ActivityManager.MemoryInfo memoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		if (am != null) {
			am.getMemoryInfo(info);
		}
		return info;
	}
}
