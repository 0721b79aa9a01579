// Stand-in for com.commonlib's ProcessUtils, written from this project's callers: the running
// processes the device's ActivityManager reports (marked system or not from their package), and
// killProcess to stop one in the background.
package com.commonlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.commonlib.bean.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessUtils {

	private ProcessUtils() {
	}

	/** includeSelf: whether this app's own processes are in the list. */
	public static List<RunningAppInfo> getRunningApps(Context context, boolean includeSelf) {
		List<RunningAppInfo> result = new ArrayList<RunningAppInfo>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return result;
		}
		PackageManager pm = context.getPackageManager();
		String self = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0]
					: process.processName;
			if (!includeSelf && (self.equals(pkg) || process.processName.startsWith(self))) {
				continue;
			}
			boolean system = false;
			try {
				ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
				system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			} catch (PackageManager.NameNotFoundException e) {
				// a process with no package of its own: a system one
				system = true;
			}
			result.add(new RunningAppInfo(process.processName, process.pid, system));
		}
		return result;
	}

	public static void killProcess(ActivityManager am, String processName) {
		if (am != null && processName != null) {
			int colon = processName.indexOf(':');
			am.killBackgroundProcesses(colon > 0 ? processName.substring(0, colon) : processName);
		}
	}
}
