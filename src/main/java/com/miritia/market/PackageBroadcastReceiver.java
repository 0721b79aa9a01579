/*
 * Keeps the local app tables in step with package installs and removals, and reports changes to
 * the rest of the app through broadcasts. An install reads the package through PackageManager,
 * stores it unless it is a system app, and sends ACTION_UPGRADENUMBER and ACTION_NAVAPP_ADD. When
 * the SHARE_DELETE_AFTER_INSTALL preference is on, it also asks for the matching APKs to be
 * deleted. A removal drops the package from the table and refreshes the update list. Between 02
 * and 05 o'clock that refresh resends all versions to the server and rebuilds the list from the
 * reply; at other hours it prunes the list locally. onReceive sets mContext before anything else,
 * because every later step reads it.
 */
package com.miritia.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavAppInfo;
import com.miritia.market.util.MyACache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 监听安装和卸载广播
 * 
 */
public class PackageBroadcastReceiver  extends BroadcastReceiver  {
	public static final String ACTION_NAVAPP_ADD = "ACTION_NAVAPP_ADD";
	public static final String ACTION_NAVAPP_REMOVE = "ACTION_NAVAPP_REMOVE";
	public static final String ACTION_DELETAPK_AFTERINSTALL = "ACTION_DELETAPK_AFTERINSTALL";
	/**
	 * Set on each onReceive and read by the helpers and by the AsyncTask, which can finish after
	 * onReceive has returned.
	 */
	Context mContext;
	private AppInfo appInfo;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if (intent != null) {
			String actionString = intent.getAction();
			if (TextUtils.isEmpty(actionString))
				return;
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String packageName = intent.getDataString();
				// The data string has the form "package:com.x.y", so index 1 after splitting on
				// ':' is the package name.
				String packagenameString = packageName.split(":")[1];
				Debugs.e("star", "xxxx add " + packageName);
				NavAppInfo info = getNavAppData(context, packagenameString);
				if (info != null) {
					Debugs.e("star", "xxxx add1111 " + packageName);
					DbFun.instance(context).addNavAppData(info);
				}
				// Sent even when info is null, in which case the add broadcast below carries a
				// null extra.
				sendUpdateSumBroadCast(context);
				sendNAVAPP_ADDBroadcast(mContext, info);
				// Deletion applies only to non-system apps, because info is null otherwise.
				boolean isDelete = UrlGet.getShareBoolean(mContext, "SHARE_DELETE_AFTER_INSTALL", false);
				if(isDelete && info != null)
					deleteApkFile(info);
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packagenameString = intent.getDataString().split(":")[1];
				DbFun.instance(context).deleteNavAppinfo(packagenameString);
				RefreshUpdateNum(packagenameString);
				sendNAVAPP_REMOVEBroadcast(mContext, packagenameString);
			}
		}
	}

	void deleteApkFile(NavAppInfo info) {
    	DbFun mDbFun = DbFun.instance(mContext);
		ArrayList<AppInfo> mAppInfos = mDbFun.getAllAppInfos();
		
		// Each stored AppInfo with the same package gets its own delete broadcast, so duplicate
		// rows each produce one.
		for (int i = 0; i < mAppInfos.size(); i++) {
			if(mAppInfos.get(i).packageString.toString().equals(info.packageString.toString())){
				senddeletappafterinstallBroadcast(mContext, mAppInfos.get(i));
			}
		}
	}
	private void senddeletappafterinstallBroadcast(Context context, AppInfo appInfo) {
        Intent intent = new Intent(ACTION_DELETAPK_AFTERINSTALL);
        intent.putExtra("EXTRA_NAME", appInfo);
        context.sendBroadcast(intent);
    }
	/**
	 * Returns null for system apps and for any lookup failure, such as a package no longer
	 * installed, because the catch swallows every exception.
	 */
	public static NavAppInfo getNavAppData(Context context,
			String packageString) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager
					.getPackageInfo(packageString, 0);
			NavAppInfo info = new NavAppInfo();
			info.titleString = packageInfo.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			info.packageString = packageInfo.packageName;
			info.versionString = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
			info.iconDrawable = packageInfo.applicationInfo.loadIcon(context
					.getPackageManager());
			// A clear FLAG_SYSTEM bit means a user-installed app; only those are returned.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				return info;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public synchronized void removeAppData(String packageString) {
	}

	/**
	 * Converts each array element in order through AppInfo.getAppInfoByJsonObject; an empty array
	 * gives an empty list.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();
		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			arrayList.add(info);
		}
		return arrayList;
	}

	/**
	 * Carries no extras, so listeners must re-read the update count themselves.
	 */
	public static void sendUpdateSumBroadCast(Context context) {
        Intent intent = new Intent("ACTION_UPGRADENUMBER");
        context.sendBroadcast(intent);
    }

	 public void RefreshUpdateNum(String packnamestring) {
	// "HH" gives the hour on a 24-hour clock, so 14:30 yields 14 and 03:10 yields 3.
	SimpleDateFormat sdf = new SimpleDateFormat("HH");
	String date = sdf.format(new Date());
	Integer valueOf = Integer.valueOf(date);
	// Hours 2 to 5 inclusive fall through to the full server refresh below; any other hour, e.g.
	// 14, only removes the uninstalled package from the update table, broadcasts and returns.
	if (valueOf >= 2 && valueOf <= 5) {
	} else {
	DbFun dbFun = DbFun.instance(mContext);
	ArrayList<AppInfo> dataList = dbFun.getUpdataAppInfos();
	int size = dataList.size();

	for (int i = 0; i < size; i++) {
	// Reuses the appInfo field as the loop variable, so after the loop it holds the last row
	// scanned.
	appInfo = dataList.get(i);
	String packageString = appInfo.packageString;
	if (packageString.equals(packnamestring))
	dbFun.deleteUpdataAppinfo(appInfo);
	} 
	sendUpdateSumBroadCast(mContext);
	return;
	}
	UpgradeAsync mUpdatetask = new UpgradeAsync();
		if (Build.VERSION.SDK_INT >= 11) {
			SDK11.executeOnThreadPool(mUpdatetask, new Void[0]);// 用高版本的去执行远程调用
		} else {
			mUpdatetask.execute();
		}
	 }

	 class UpgradeAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
		String resultString = "";
		DbFun mDbFun = DbFun.instance(mContext);
		ArrayList<NavAppInfo> cnavAppInfos = mDbFun.getNavAppInfos();
		for (int i = 0; i < cnavAppInfos.size(); i++) {
		NavAppInfo info = cnavAppInfos.get(i);
		resultString = resultString + info.packageString + ":" + info.versionString + ";";
		}
		return resultString;
		}
		@Override
		protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!TextUtils.isEmpty(result)) {
		// The same request as the push service's check, but with a 150000 ms timeout; the callback
		// rebuilds the update table from the reply.
		Ion.with(mContext, "https://www.appmarket.example/shouji/index.php").setTimeout(150000)
		.noCache()
		.setBodyParameter("upinfo", result)
		.setBodyParameter("m", "catlist")
		.setBodyParameter("c", "index")
		.setBodyParameter("a", "upgrade")
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {

		@Override
		public void onCompleted(Exception arg0,JsonObject arg1) {
		if (arg0 == null) {
		MyACache aCache = MyACache.get(mContext);
		DbFun dbFun = DbFun.instance(mContext);
		JsonArray datas = arg1.getAsJsonArray("data");
		ArrayList<AppInfo> appInfos = getAppInfosByJsonArray(datas);
		// The "dis" cache entry is a comma-separated list of package names, and reply entries
		// whose package matches one of them are removed before saving.
		String disString = aCache.getAsString("dis");
		if (disString != null && disString.split(",").length > 0) {
		String str[] = disString.split(",");
		for (int i = 0; i < str.length; i++) {
		for (int j = 0; j < appInfos.size(); j++) {
		if (str[i].equals(appInfos.get(j).packageString)) {
		appInfos.remove(j);
		} 
		}
		}
		} 
		// The table is cleared and refilled, so it reflects the filtered reply; the broadcast
		// after it lets listeners pick up the new count.
		dbFun.deleteAllUpdataAppinfo();
		for (int i = 0; i < appInfos.size(); i++) {
		dbFun.addUpdataAppData(appInfos.get(i));
		}
		sendUpdateSumBroadCast(mContext);
		} 
		}
		});
		} 
		}
		} 
		/**
		 * Receivers read the installed app under EXTRA_NAME; it is null when getNavAppData
		 * returned null.
		 */
		private void sendNAVAPP_ADDBroadcast(Context context, NavAppInfo appInfo) {
        Intent intent = new Intent(ACTION_NAVAPP_ADD);
        intent.putExtra("EXTRA_NAME", appInfo);
        context.sendBroadcast(intent);
    }
	/**
	 * The remove broadcast carries only the package name, under the same EXTRA_NAME key.
	 */
	private void sendNAVAPP_REMOVEBroadcast(Context context, String packageName) {
        Intent intent = new Intent(ACTION_NAVAPP_REMOVE);
        intent.putExtra("EXTRA_NAME", packageName);
        context.sendBroadcast(intent);
    }
}
