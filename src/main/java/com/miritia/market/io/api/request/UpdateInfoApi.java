/*
 * Holds two separate requests. request posts the installed apps' package and version codes, turns
 * each row of the answer's data into an AppInfo and hands them to AppInfoDao.saveUpgrades. It then
 * delivers the upgrade and ignored lists read back from AppInfoDao, so what the callback sees is
 * the stored table after the save, not only this answer. enqueue fetches a twenty-app list from
 * the catalog. getInstance shares one instance and create makes a new one; the class keeps no
 * state, so either serves both calls.
 */
package com.miritia.market.io.api.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.DAO.AppInfoDao;
import com.miritia.market.io.DAO.NavAppDao;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.db.table.NavAppInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.UpgradeInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Update information of the manager screen.
 * getInstance().request(cb): sends the installed apps' versions (openbox a=upgrade,
 * upinfo="package:versionCode;..."), keeps the answer in the upgrade table (AppInfoDao, which keeps
 * the apps the user ignored apart) and delivers it as UpgradeInfo.
 * create().enqueue(cb): the manager's hot recommendations (a=mobiletop), as List&lt;AppInfo&gt;.
 */
public class UpdateInfoApi {

    private static UpdateInfoApi instance;

    private UpdateInfoApi() {
    }

    public static synchronized UpdateInfoApi getInstance() {
        if (instance == null) {
            instance = new UpdateInfoApi();
        }
        return instance;
    }

    public static UpdateInfoApi create() {
        return new UpdateInfoApi();
    }

    /** "package:versionCode;..." of the installed apps (not the system's). */
    static String upinfo(HashMap<String, NavAppInfo> installed) {
        // Entries are joined by ';' with none trailing: two apps give "a.b:3;c.d:12", an empty map
        // gives "". Their order is the HashMap's iteration order, which is not fixed.
        StringBuilder sb = new StringBuilder();
        for (NavAppInfo app : installed.values()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(app.getPackageName()).append(':').append(app.getVersionCode());
        }
        return sb.toString();
    }

    public void request(final BaseDataSourceCallback<Void, UpgradeInfo> callback) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "upgrade");
        // The installed apps are read when request is called, not when the answer arrives.
        form.put("upinfo", upinfo(NavAppDao.getAppMap()));
        Api.post(Api.OPENBOX, form, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<AppInfo> newer = new ArrayList<>();
                for (JsonElement e : Rows.data(json, "data")) {
                    newer.add(Rows.app(e.getAsJsonObject()));
                }
                // The save has to come before the two reads below, or they would return the table
                // as it was before this answer.
                AppInfoDao.saveUpgrades(newer);
                UpgradeInfo info = new UpgradeInfo();
                info.setUpgradeInfos(AppInfoDao.getUpdateApps());
                info.setIgnoreInfos(AppInfoDao.getIgnoredApps());
                return info;
            }
        });
    }

    public void enqueue(final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(Api.CATALOG + "&a=mobiletop&pagesize=20", callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.list(Rows.data(json, "data"), Rows.Kind.APP, callback, 0, -1);
            }
        });
    }
}
