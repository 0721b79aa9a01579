/*
 * Keeps a local record of user-installed apps in step with package install and removal broadcasts.
 * On install it reads the package from PackageManager and, for non-system apps, stores it and
 * broadcasts the addition and a new update count. It can also delete the downloaded APK and logs
 * an install record for each matching download entry. On removal it drops the stored entry,
 * refreshes the update list, and broadcasts the removal. The helpers and UpgradeAsync read
 * mContext, which only onReceive sets, so they depend on onReceive having run first.
 */
package com.miritia.market.behindservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.FileDownloadThread;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.db.DbFun;
import com.miritia.market.model.member.AppInfo;
import com.miritia.market.model.member.NavAppInfo;
import com.miritia.market.util.BaseUtil;
import com.miritia.market.util.Contact;
import com.miritia.market.util.MyACache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before any early return because the private helpers and UpgradeAsync use this field
        // rather than a context parameter.
        mContext = context;
        if (intent == null)
            return;

        String actionString = intent.getAction();
        if (TextUtils.isEmpty(actionString))
            return;

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packageName = intent.getDataString();
            // The data string has the "package:<name>" form, so index 1 after splitting on ':' is
            // the bare package name.
            String packagenameString = packageName.split(":")[1];
            Debugs.e("star", "xxxx add " + packageName);
            // Null means the package could not be looked up or is a system app, so system packages
            // are never stored or announced.
            NavAppInfo navAppInfo = getNavAppData(context, packagenameString);
            if (navAppInfo != null) {
                Debugs.e("star", "xxxx add1111 " + packageName);
                DbFun.instance(context).addNavAppData(navAppInfo);
                sendNAVAPP_ADDBroadcast(mContext, navAppInfo);
                sendUpdateSumBroadCast(context);
                // APK deletion happens only when this preference is set; an unset preference
                // counts as false.
                if (UrlGet.getShareBoolean(mContext, "SHARE_DELETE_AFTER_INSTALL", false)) {
                    deleteApkFile(navAppInfo);
                }

                // Every stored download entry for this package gets an installed record, so
                // duplicate entries are each recorded.
                ArrayList<AppInfo> stateList = DbFun.instance(mContext).getAllAppInfos();
                for (int i = 0; i < stateList.size(); i++) {
                    if (navAppInfo.packageString.equals(stateList.get(i).packageString))
                        BaseUtil.downloadRecord(mContext, stateList.get(i), Contact.DOWNLOADRECORDTYPE_INSTALLED);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String packagenameString = intent.getDataString().split(":")[1];
            DbFun.instance(context).deleteNavAppinfo(packagenameString);
            // The update list is adjusted before the removal broadcast goes out.
            RefreshUpdateNum(packagenameString);
            sendNAVAPP_REMOVEBroadcast(mContext, packagenameString);
        }

    }

    /**
     * 安装结束后删除apk文件
     */
    void deleteApkFile(NavAppInfo navAppInfo) {
        // Each stored download whose package matches is removed; entries with a null package are
        // skipped, so the equals call cannot fail on them.
        ArrayList<AppInfo> appInfosList = DbFun.instance(mContext).getAllAppInfos();
        for (int i = 0; i < appInfosList.size(); i++) {
            if (appInfosList.get(i).packageString != null
                    && appInfosList.get(i).packageString.toString().equals(navAppInfo.packageString.toString())) {
                senddeletappafterinstallBroadcast(mContext, appInfosList.get(i));
            }
        }
    }

    /**
     * Deletes the database row first, then the APK file, then broadcasts the AppInfo so listeners
     * can drop it from their views.
     */
    private void senddeletappafterinstallBroadcast(Context context, AppInfo appInfo) {
        DbFun.instance(mContext).deleteAppinfo(appInfo);
        FileDownloadThread.deleteApk(mContext, appInfo);

        Intent intent = new Intent("ACTION_DELETAPK_AFTERINSTALL");
        intent.putExtra("EXTRA_NAME", appInfo);
        context.sendBroadcast(intent);
    }

    /**
     * Builds the entry from PackageInfo fetched with no extra flags. Any exception, such as an
     * unknown package, is swallowed and yields null. A set FLAG_SYSTEM bit makes the mask
     * non-zero, so system apps also fall through to null.
     */
    public static NavAppInfo getNavAppData(Context context, String packageString) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageString, 0);
            NavAppInfo navAppInfo = new NavAppInfo();
            navAppInfo.titleString = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            navAppInfo.packageString = packageInfo.packageName;
            navAppInfo.versionString = packageInfo.versionName;
            navAppInfo.versionCode = packageInfo.versionCode;
            navAppInfo.iconDrawable = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                return navAppInfo;
        } catch (Exception e) {
        }

        return null;
    }

    public synchronized void removeAppData(String string) {
    }

    private AppInfo appInfo = null;

    /**
     * Converts elements in order, so an empty array gives an empty list; each element must be a
     * JSON object or getAsJsonObject throws.
     */
    public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray jsonArray) {
        int datacount = jsonArray.size();
        ArrayList<AppInfo> dataList = new ArrayList<AppInfo>();
        for (int i = 0; i < datacount; i++) {
            JsonObject dataItemJsonObject = jsonArray.get(i).getAsJsonObject();
            dataList.add(AppInfo.getAppInfoByJsonObject(dataItemJsonObject));
        }
        return dataList;
    }

    public static void sendUpdateSumBroadCast(Context context) {
        // Carries no extras; receivers have to recount from their own data.
        Intent intent = new Intent("ACTION_UPGRADENUMBER");
        context.sendBroadcast(intent);
    }

    /**
     * Between 2 and 5 o'clock the update list is fetched again from the server;
     * otherwise the removed package is only dropped from the local update list.
     */
    public void RefreshUpdateNum(String packnamestring) {
        // "HH" yields the device-local hour in 24-hour form, 00 to 23, and valueOf parses "03" as
        // 3.
        SimpleDateFormat df = new SimpleDateFormat("HH");// 设置日期格式
        String date = df.format(new Date());
        Integer integer = Integer.valueOf(date);
        // Both bounds are inclusive: at 04:30 the hour is 4, so the list is fetched from the
        // server; at 05:59 it is still 5; at 06:00 only local pruning runs.
        if (integer >= 2 && integer <= 5) {
            UpgradeAsync mUpdatetask = new UpgradeAsync();
            // On API 11 and above the task goes through SDK11.executeOnThreadPool; older versions
            // use plain execute().
            if (Build.VERSION.SDK_INT >= 11)
                SDK11.executeOnThreadPool(mUpdatetask, new Void[0]);
            else
                mUpdatetask.execute();
        } else {
            DbFun dbFun = DbFun.instance(mContext);
            // Removes every update entry with the removed package name, then broadcasts the count
            // even when nothing matched.
            ArrayList<AppInfo> infos = dbFun.getUpdataAppInfos();
            int size = infos.size();
            for (int i = 0; i < size; i++) {
                appInfo = infos.get(i);
                if (appInfo.packageString.equals(packnamestring)) {
                    dbFun.deleteUpdataAppinfo(appInfo);
                }
            }
            sendUpdateSumBroadCast(mContext);
        }
    }

    /**
     * Null until onReceive first runs on this instance.
     */
    Context mContext;

    private void sendNAVAPP_ADDBroadcast(Context context, NavAppInfo navAppInfo) {
        Log.e("sendNAVAPP_ADDBroadcast", "sendNAVAPP_ADDBroadcast");
        final Intent intent = new Intent("ACTION_NAVAPP_ADD");
        // putExtra only accepts this object if NavAppInfo is Serializable or Parcelable; listeners
        // read it back under EXTRA_NAME.
        intent.putExtra("EXTRA_NAME", navAppInfo);
        context.sendBroadcast(intent);
    }

    private void sendNAVAPP_REMOVEBroadcast(Context context, String string) {
        final Intent intent = new Intent("ACTION_NAVAPP_REMOVE");
        // The removal carries only the package name, under the same EXTRA_NAME key that the add
        // broadcast uses.
        intent.putExtra("EXTRA_NAME", string);
        context.sendBroadcast(intent);
    }

    /**
     * Joins stored apps as "package:version;" in the background, e.g. two apps a 1.0 and b 2.1
     * give "a:1.0;b:2.1;". On the main thread it posts that string and replaces the stored update
     * list with the reply.
     */
    class UpgradeAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {
            String param = "";
            ArrayList<NavAppInfo> stateList = DbFun.instance(mContext).getNavAppInfos();
            for (int i = 0; i < stateList.size(); i++) {
                NavAppInfo navAppInfo = stateList.get(i);
                param += navAppInfo.packageString + ":" + navAppInfo.versionString + ";";
            }
            return param;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With no stored apps the string is empty and no request is made.
            if (TextUtils.isEmpty(result))
                return;

            // A 150 second timeout with caching off; the callback runs once the JSON reply arrives
            // or the request fails.
            Ion.with(mContext, "https://api.appstore.example/shouji/index.php").setTimeout(150000)
                    .noCache().setBodyParameter("upinfo", result).setBodyParameter("m", "catlist")
                    .setBodyParameter("c", "index").setBodyParameter("a", "upgrade").asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            // On failure nothing changes, so the previous update list stays.
                            if (e == null) {
                                MyACache myaCache = MyACache.get(mContext, "marketacache");
                                DbFun dbfun = DbFun.instance(mContext);
                                JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                                ArrayList<AppInfo> appInfosList = getAppInfosByJsonArray(jsonArray);
                                // The cached "dis" value is a comma-separated list of package
                                // names; matching entries are dropped from the server list before
                                // it is stored.
                                String dis = myaCache.getAsString("dis");
                                if (dis != null) {
                                    String[] disnumber = dis.split(",");
                                    if (disnumber.length > 0) {
                                        String[] ss = dis.split(",");
                                        for (int i = 0; i < ss.length; i++) {
                                            for (int j = 0; j < appInfosList.size(); j++)
                                                if (ss[i].equals(appInfosList.get(j).packageString))
                                                    appInfosList.remove(j);
                                        }

                                    }

                                }
                                // The whole table is replaced: cleared first, then refilled with
                                // the filtered list, then the count is broadcast.
                                dbfun.deleteAllUpdataAppinfo();
                                int size = appInfosList.size();
                                for (int i = 0; i < size; i++) {
                                    dbfun.addUpdataAppData(appInfosList.get(i));
                                }
                                sendUpdateSumBroadCast(mContext);
                            }
                        }
                    });
        }
    }
}
