package com.miritia.market.ctrl;

import android.content.Context;

import com.miritia.market.model.member.AppInfo;

import java.io.File;

/** Actions on a downloaded app shared by the newer download and upgrade lists. */
public class AppActionHelper {

	/**
	 * Forgets a download: its .apk and partial .tmp file, its row in the download table, with the
	 * refresh broadcasts FileDownloadThread.deleteApk sends.
	 */
	public static void deleteApp(Context context, AppInfo appInfo) {
		new File(FileDownloadThread.getDownloadedApkPrePath(appInfo) + ".tmp").delete();
		FileDownloadThread.deleteApk(context, appInfo);
	}
}
