/*
 * Process-wide state: screen size, the push agent, the login flag and user restored from the
 * database, a static instance, and a cached map of the installed non-system apps by package name.
 * onCreate fills these in order, builds the app map on a background thread and then starts the
 * background services. The installed-app list is read from the database and is rebuilt from the
 * package manager when it is empty, or when a caller asks for a check and a day has passed; the
 * scan also stores apps not yet saved. The methods near the end give the same results under other
 * names.
 */
package com.miritia.market.base;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.message.PushAgent;
import com.miritia.market.behindservice.MainBroadcastReceiver;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.service.ServiceCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends Application {

	Context mContext;
	/**
	 * Assigned near the end of onCreate, so getInstance returns null until then.
	 */
	private static MyApplication myApplication;
	/**
	 * Built on the first call to getInstalledHashMap and returned unchanged by every later call.
	 */
	HashMap<String, NavAppInfo> mInstallHashMap;
	public PushAgent mPushAgent;
	public int mWidth, mHeight;

	/**
	 * Each call builds and registers a new receiver with its own filter, so every call adds one
	 * more registered receiver.
	 */
	public MainBroadcastReceiver getBroadcastReceiver() {
		return registerMainReceiver();
	}

	public boolean isIsloginOK() {
		return isloginOK;
	}

	public void setIsloginOK(boolean isloginOK) {
		this.isloginOK = isloginOK;
	}

	public UserBaseInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserBaseInfo userInfo) {
		this.userInfo = userInfo;
	}

	boolean isloginOK;
	UserBaseInfo userInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first so that the static localBroadcastManager is ready for anything started
		// later in onCreate.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		WindowManager wm = (WindowManager) this.getBaseContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// Display size in pixels, read once at startup.
		mWidth = wm.getDefaultDisplay().getWidth();
		mHeight = wm.getDefaultDisplay().getHeight();
		mPushAgent = PushAgent.getInstance(this.getApplicationContext());
		mContext = this.getApplicationContext();

		// Reading packages and the database can be slow, so the map is built off the main thread;
		// because getInstalledHashMap is synchronized, an early caller waits for this build and
		// does not start a second one.
		new Thread(new Runnable() {// 管理应用遍历

					@Override
					public void run() {
						getInstalledHashMap();
					}
				}).start();
		// Restores the login state before the instance is published and before the services start.
		autologin();
		myApplication = this;
		// 后台服务
		ServiceCenter.start(this);
	}

	public static MyApplication getInstance() {
		return myApplication;
	}

	private MainBroadcastReceiver registerMainReceiver() {
		MainBroadcastReceiver broadcastReceiver = new MainBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("ACTION_PROGRESS");
		intentFilter.addAction("ACTION_REFRESH");
		intentFilter.addAction("ACTION_NAVAPP_ADD");
		intentFilter.addAction("ACTION_NAVAPP_REMOVE");
		intentFilter.addAction("ACTION_UPGRADENUMBER");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("ACTION_UPGRADENUMBER");
		intentFilter.addAction("ACTION_DOWNLOAD_NUMBER");
		intentFilter.addAction("ACITON_LOGINOK");
		intentFilter.addAction("ACITON_UNLOGIN");
		intentFilter.addAction("ACTION_MODIF");
		registerReceiver(broadcastReceiver, intentFilter);
		return broadcastReceiver;
	}

	/**
	 * Static, and must run before ImageLoader is used: 3 threads at below-normal priority,
	 * last-in-first-out order so the newest request loads first, 5 s connect and 30 s read
	 * timeouts, a 2 MB memory cache, and a disk cache of 50 MB or 100 files named by MD5.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.writeDebugLogs() // Remove for release app
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public ArrayList<NavAppInfo> getInstalledAppInfos() {
		return getInstalledAppInfos(false);
	}

	/**
	 * Returns the stored list unless it is empty, or unless checktime is true and more than
	 * 86,400,000 ms (24 h) have passed since the last recorded scan. For example, a last scan at t
	 * and a call at t+25h with checktime true rescans; with checktime false a non-empty list is
	 * never rescanned.
	 */
	synchronized public ArrayList<NavAppInfo> getInstalledAppInfos(
			boolean checktime) {

		ArrayList<NavAppInfo> navAppInfos = new ArrayList<NavAppInfo>();
		navAppInfos = DbFun.instance(mContext).getNavAppInfos();
		long lastCheckAppInof = UrlGet.getShareLong(mContext,
				"SHARE_LAST_CHECK_APPINFO", 0);
		long current = System.currentTimeMillis();
		boolean bCheck = false;
		if (current - lastCheckAppInof > 1000 * 60 * 60 * 24) {
			if (checktime==true) {
				bCheck=true;
			}
		}
		if (navAppInfos.size() == 0 || bCheck) {
			// bCheck is also the delete flag, so a timed rescan clears the stored apps before
			// adding them again, while a first fill only adds. A null result (failed scan) keeps
			// the stored list and leaves the timestamp as it was.
			ArrayList<NavAppInfo> scanned = getInstalledApp(bCheck);
			if (scanned != null) {
				UrlGet.setShareLong(mContext,
						"SHARE_LAST_CHECK_APPINFO", current);
				navAppInfos = scanned;
			}
		}
		return navAppInfos;
	}

	synchronized public HashMap<String, NavAppInfo> getInstalledHashMap() {
		return getInstalledHashMap(false);
	}

	/**
	 * bDelete becomes the checktime flag of getInstalledAppInfos. Entries are keyed by
	 * packageString, so if a package appears twice, the later one in list order is kept.
	 */
	synchronized public HashMap<String, NavAppInfo> getInstalledHashMap(
			boolean bDelete) {

		if (mInstallHashMap == null) {
			HashMap<String, NavAppInfo> map = new HashMap<String, NavAppInfo>();
			ArrayList<NavAppInfo> hashAppInfos = getInstalledAppInfos(bDelete);
			for (int i = 0; i < hashAppInfos.size(); i++) {
				NavAppInfo navAppInfo = hashAppInfos.get(i);
				map.put(navAppInfo.packageString, navAppInfo);
			}
			mInstallHashMap = map;
		}
		return mInstallHashMap;
	}

	/**
	 * Walks the installed packages from the end of the list and keeps those without FLAG_SYSTEM.
	 * It then empties the stored table if bDelete is set and adds each kept app the database
	 * lookup does not match. Any exception in the walk or the database calls returns null.
	 */
	private ArrayList<NavAppInfo> getInstalledApp(boolean bDelete) {
		ArrayList<NavAppInfo> mNavAppInfos = new ArrayList<NavAppInfo>();

		// 得到所有已安装的软件
		PackageManager pm = getApplicationContext().getPackageManager();
		List<PackageInfo> packageinfo = pm.getInstalledPackages(0);
		NavAppInfo mAppInfo = null;
		PackageInfo pm_pkinfo = null;

		try {
			for (int i = packageinfo.size() - 1; i >= 0; i--) {
				pm_pkinfo = packageinfo.get(i);

				mAppInfo = new NavAppInfo();

				mAppInfo.titleString = pm_pkinfo.applicationInfo.loadLabel(
						getApplicationContext().getPackageManager()).toString();
				mAppInfo.packageString = pm_pkinfo.packageName;
				mAppInfo.versionString = pm_pkinfo.versionName;
				mAppInfo.versionCode = pm_pkinfo.versionCode;
				mAppInfo.iconDrawable = pm_pkinfo.applicationInfo
						.loadIcon(getApplicationContext().getPackageManager());

				if ((pm_pkinfo.applicationInfo.flags & pm_pkinfo.applicationInfo.FLAG_SYSTEM) == 0) {// 非系统应用
					mNavAppInfos.add(mAppInfo);

				}
			}
			if (bDelete) {
				DbFun.instance(mContext).deleteAllNavAppinfo();
			}
			for (NavAppInfo appInfo : mNavAppInfos) {
				NavAppInfo navAppInfo = DbFun.instance(mContext)
						.isExistNavlAppInfo(appInfo);

				if (navAppInfo == null) {
					DbFun.instance(mContext).addNavAppData(appInfo);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return mNavAppInfos;
	}

	/**
	 * If an account is stored, the user counts as logged in and becomes the current user;
	 * otherwise only the flag is cleared.
	 */
	private void autologin() {
		UserBaseInfo userBaseInfo = DbFun.instance(mContext)
				.findLoinAccount();
		if (userBaseInfo == null) {
			setIsloginOK(false);
		} else {
			setIsloginOK(true);
			setUserInfo(userBaseInfo);
		}
	}

	// ------------------------------------------------------------------ the newer screens' names

	/** Sales channel of this build (0: none). */
	public int channelId;

	public boolean isLogin() {
		return isIsloginOK();
	}

	/** The installed (non-system) apps by package, as getInstalledHashMap. */
	public HashMap<String, NavAppInfo> getInstalledApps() {
		return getInstalledHashMap();
	}

	public HashMap<String, NavAppInfo> getNavAppMap() {
		return getInstalledHashMap();
	}

	public HashMap<String, NavAppInfo> getNavApps() {
		return getInstalledHashMap();
	}

	/** The installed (non-system) apps, as getInstalledAppInfos. */
	public ArrayList<NavAppInfo> getInstalledApps(boolean checktime) {
		return getInstalledAppInfos(checktime);
	}

	public ArrayList<NavAppInfo> getAppList(boolean checktime) {
		return getInstalledAppInfos(checktime);
	}

	public ArrayList<NavAppInfo> getNavAppList() {
		return getInstalledAppInfos();
	}

	/** A receiver of the app's broadcasts, as getBroadcastReceiver. */
	public MainBroadcastReceiver getMainReceiver() {
		return getBroadcastReceiver();
	}

	/** The market's own folder on the external storage (its downloads). */
	public String getAppDirPath() {
		return new java.io.File(com.miritia.market.ctrl.DownloadService.FINAL_APKPATH).getPath();
	}

	/** The app's settings (install after download ...); fetch reads them. */
	public com.miritia.market.model.AppCollection getAppConfig() {
		// Each call returns a new AppCollection built on this application.
		return new com.miritia.market.model.AppCollection(this);
	}

	/** The app's in-process broadcasts (download status, app changes) of the newer screens. */
	public static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
}
