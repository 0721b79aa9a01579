package com.miritia.market.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.model.member.AppInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the screens: catalogue URLs, network check, clipboard, input filter, paths and
 * the ad/download statistics.
 */
public class BaseUtil {

	/**
	 * The catalogue URL: UrlGet.URL_BASE followed by every parameter as given (each one starts with
	 * "&", e.g. "&a=init", "&page=1").
	 */
	public static String getURLString(ArrayList<String> params) {
		StringBuilder builder = new StringBuilder(UrlGet.URL_BASE);
		if (params != null) {
			for (String param : params) {
				if (param == null)
					continue;
				String p = param.trim();
				if (p.length() == 0)
					continue;
				if (!p.startsWith("&"))
					builder.append('&');
				builder.append(p);
			}
		}
		return builder.toString();
	}

	/** True when a network connection is up. */
	public static boolean checkNetworkInfo(Context context) {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Puts text on the clipboard (callers show their own toast). */
	public static void copy(String content, Context context) {
		if (context == null || content == null)
			return;
		ClipboardManager cm = (ClipboardManager) context.getApplicationContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("code", content));
		}
	}

	/** Keeps letters, digits, "_" and Chinese characters only (account names). */
	public static String stringFilter(String str) {
		if (str == null)
			return "";
		String regEx = "[^a-zA-Z0-9_\u4E00-\u9FA5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/** True when the period [start, end] is over (now is after end). */
	public static boolean isTiemout(Date start, Date end) {
		if (end == null)
			return false;
		return new Date().after(end);
	}

	/** Directory of the skin files (ends with a separator). */
	public static String getAppPath(Context context) {
		File dir = new File(context.getFilesDir(), "skin");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/** Root of the external storage (ends with a separator). */
	public static String getSDCardPATH() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void DeleteFile(File file) {
		if (file == null || !file.exists())
			return;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					DeleteFile(child);
				}
			}
		}
		file.delete();
	}

	/** Counts a click on an advertised item (adid > 0) in the analytics. */
	public static void adidRecord(Context context, int adid) {
		if (context == null || adid <= 0)
			return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("adid", String.valueOf(adid));
		onEvent(context, "ad_click", map);
	}

	/**
	 * Counts a download step in the analytics: type 1 download started, 2 download finished,
	 * 3 installed.
	 */
	public static void downloadRecord(Context context, AppInfo info, int type) {
		if (context == null || info == null)
			return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("serverid", String.valueOf(info.serverId));
		map.put("title", String.valueOf(info.titleString));
		map.put("type", String.valueOf(type));
		if (info.adid > 0) {
			map.put("adid", String.valueOf(info.adid));
		}
		onEvent(context, "app_download", map);
	}

	private static void onEvent(Context context, String event, HashMap<String, String> map) {
		Debugs.e("BaseUtil", event + " " + map);
		try {
			MobclickAgent.onEvent(context.getApplicationContext(), event, map);
		} catch (Throwable e) {
			Debugs.e("BaseUtil", "onEvent " + e);
		}
	}
}
