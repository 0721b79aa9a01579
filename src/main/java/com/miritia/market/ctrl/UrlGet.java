package com.miritia.market.ctrl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miritia.market.base.MyApplication;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Central helper of the screens: the store API URLs, image loading on Universal Image Loader, the
 * settings kept in SharedPreferences, size/time formatting and opening/uninstalling apps.
 */
public class UrlGet {

	// ------------------------------------------------------------------ API URLs

	/** Catalogue entry point; the request is chosen by the "&a=..." parameters appended to it. */
	public static final String URL_BASE = "http://www.market.example/shouji/index.php?m=catlist&c=index";
	/** Paging suffix, a String.format pattern taking the page number. */
	public static final String URL_DATA_PAGE = "&page=%d";

	/** Hot software list (appended to URL_BASE). */
	public static final String URL_HOT_APP = "&a=type_hot&type=1&order=1";

	/** Featured list of the home page (+ URL_DATA_PAGE). */
	public static final String URL_DATA_JINXUAN = URL_BASE + "&a=init";
	/** Newest / hottest games (+ URL_DATA_PAGE). */
	public static final String URL_DATA_NEWEST_WEB = URL_BASE + "&a=type_all&type=2";
	public static final String URL_DATA_HOT_WEB = URL_BASE + "&a=type_hot&type=2&order=1";
	/** Newest / hottest software (+ URL_DATA_PAGE). */
	public static final String URL_DATA_NEWEST_APP = URL_BASE + "&a=type_all&type=1";
	public static final String URL_DATA_HOT_APP = URL_BASE + URL_HOT_APP;
	/** Categories of software / games. */
	public static final String URL_DATA_TYPE = URL_BASE + "&a=classfl&fltype=1";
	public static final String URL_DATA_WEBTYPE = URL_BASE + "&a=classfl&fltype=2";

	/** App detail: + server id. */
	public static final String URL_DATA_DETAIL = URL_BASE + "&a=detail&id=";
	/** Comments of an app: + comment id (+ URL_DATA_PAGE). */
	public static final String URL_DATA_COMMENT = URL_BASE + "&a=comment&commentid=";
	/** "Guess you like" apps of the detail page: + "&catid=..." etc. */
	public static final String URL_DETAIL_SUGGEST = URL_BASE + "&a=guess";
	/** A topic (special): + special id. */
	public static final String URL_DATA_TOPIC = URL_BASE + "&a=special&id=";
	/** Hot search words. */
	public static final String URL_HOT_KEY = URL_BASE + "&a=search_hot";
	/** All app titles for the search autocomplete. */
	public static final String URL_ALLTITLE = URL_BASE + "&a=alltitle";

	/** Search results, a String.format pattern taking the (URL-encoded) search word. */
	public static final String URL_DATA_SEARCH = "http://s.market.example/index.php?m=openbox&c=index&a=search&word=%s&pagesize=20";
	/** Comment upload (POST m=openbox c=index a=commentup ...). */
	public static final String URL_SEND_COMMENT = "http://s.market.example/index.php?";
	/** Apps of the 9669 source (POST act=softinfo / mobilepost / commentlist / comment). */
	public static final String URL_DATA_DETAIL_9669 = "http://www.market.example/api.php?op=libao";

	// ------------------------------------------------------------------ images

	/**
	 * Display options for UIL: memory and disk cache, drawableRes while loading, on an empty URL and on
	 * failure. bRound rounds the corners (list icons). The image loader is set up here if nobody did
	 * it yet (a screen opened without the welcome screen).
	 */
	public static DisplayImageOptions getDisplayImageOptions(Context context, boolean bRound,
			int drawableRes) {
		ensureImageLoader(context);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (bRound) {
			float density = 2;
			if (context != null) {
				density = context.getResources().getDisplayMetrics().density;
			}
			builder.displayer(new RoundedBitmapDisplayer((int) (8 * density)));
		}
		return builder.build();
	}

	/** Shows the picture at url in imageView (the loader is set up first if nobody did it yet). */
	public static void loadImage(Context context, ImageView imageView, String url,
			DisplayImageOptions options) {
		if (imageView == null)
			return;
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;
		if (!ensureImageLoader(context))
			return;
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** Initialises UIL with MyApplication.initImageLoader once; false if there is no context for it. */
	public static synchronized boolean ensureImageLoader(Context context) {
		if (ImageLoader.getInstance().isInited())
			return true;
		Context appContext = context != null ? context.getApplicationContext()
				: MyApplication.getInstance();
		if (appContext == null)
			return false;
		MyApplication.initImageLoader(appContext);
		return true;
	}

	// ------------------------------------------------------------------ settings

	public static final String SHARE_NAME = "market_share";

	private static SharedPreferences getShare(Context context) {
		return context.getApplicationContext().getSharedPreferences(SHARE_NAME,
				Context.MODE_PRIVATE);
	}

	public static boolean getShareBoolean(Context context, String key, boolean defValue) {
		if (context == null)
			return defValue;
		return getShare(context).getBoolean(key, defValue);
	}

	public static void setShareBoolean(Context context, String key, boolean value) {
		if (context == null)
			return;
		getShare(context).edit().putBoolean(key, value).commit();
	}

	public static long getShareLong(Context context, String key, long defValue) {
		if (context == null)
			return defValue;
		return getShare(context).getLong(key, defValue);
	}

	public static void setShareLong(Context context, String key, long value) {
		if (context == null)
			return;
		getShare(context).edit().putLong(key, value).commit();
	}

	// ------------------------------------------------------------------ formatting

	/** 532B, 1.50KB, 12.30MB, 1.02GB. */
	public static String FormatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 0)
			size = 0;
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	/** The time as "yyyy-MM-dd HH:mm" (refresh time of the lists, local comments). */
	public static String formatTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(new Date(time));
	}

	/** Free bytes where the downloads are written (the external storage). */
	public static long availableSize(Context context) {
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || !dir.exists()) {
			dir = context.getFilesDir();
		}
		return dir.getUsableSpace();
	}

	// ------------------------------------------------------------------ apps

	/** Starts the launcher activity of an installed app. */
	public static void openApp(Context context, String packageString) {
		if (context == null || packageString == null)
			return;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageString);
		if (intent == null) {
			Toast.makeText(context, "无法打开该应用", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "无法打开该应用", Toast.LENGTH_SHORT).show();
		}
	}

	/** Asks the system to uninstall an app. */
	public static void unInstalledApp(Context context, String packageString) {
		if (context == null || packageString == null)
			return;
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageString));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ------------------------------------------------------------------ network

	/**
	 * The first IPv4 address of a network interface other than loopback, or null when there is no
	 * network. With only a loopback interface the connectivity service decides: connected gives the
	 * loopback address.
	 */
	public static String getLocalIpAddress() {
		String loopback = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!(address instanceof Inet4Address))
						continue;
					if (address.isLoopbackAddress()) {
						loopback = address.getHostAddress();
					} else {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Debugs.e("UrlGet", "getLocalIpAddress " + e);
		}
		MyApplication application = MyApplication.getInstance();
		if (loopback != null && application != null) {
			ConnectivityManager cm = (ConnectivityManager) application
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return loopback;
			}
		}
		return null;
	}
}
