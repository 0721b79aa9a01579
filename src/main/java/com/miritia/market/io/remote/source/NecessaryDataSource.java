/*
 * Loads every must-have group with one request and reshapes the answer inside parse, picking the
 * output by the element class the callback declares. The types value goes into the query as it is,
 * and nothing is paged or kept between calls.
 */
package com.miritia.market.io.remote.source;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppCatInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The must-have apps in their groups (a=necessary&types=...: 1 software, 2 games, other values all
 * groups). As List&lt;ItemAdapterInfo&gt; each group is a title row followed by its apps; also
 * deliverable as List&lt;AppCatInfo&gt; (one per group) or List&lt;AppInfo&gt; (the apps only).
 */
public class NecessaryDataSource {

    private final int types;

    private NecessaryDataSource(int types) {
        this.types = types;
    }

    public static NecessaryDataSource create(int types) {
        return new NecessaryDataSource(types);
    }

    public void load(final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(Api.CATALOG + "&a=necessary&types=" + types, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                // Any class other than AppCatInfo or ItemAdapterInfo falls through to the flat
                // list of apps, including Object when the callback leaves R undeclared.
                Class<?> want = callback.resultClass();
                List<Object> out = new ArrayList<>();
                for (JsonElement g : Rows.data(json, "data")) {
                    JsonObject group = g.getAsJsonObject();
                    // The group's name sits one level down, in the catname field of its cattitle
                    // object.
                    String name = Rows.str(group.getAsJsonObject("cattitle"), "catname");
                    List<AppInfo> apps = new ArrayList<>();
                    for (JsonElement a : Rows.data(group, "list")) {
                        apps.add(Rows.app(a.getAsJsonObject()));
                    }
                    // Example: groups of 3 and 2 apps give 2 AppCatInfo, or 7 ItemAdapterInfo rows
                    // (title, 3 apps, title, 2 apps), or 5 AppInfo, in group order.
                    if (want == AppCatInfo.class) {
                        out.add(new AppCatInfo().setCatName(name).setAppInfos(apps));
                    } else if (want == ItemAdapterInfo.class) {
                        out.add(ItemAdapterInfo.ofTitle(name));
                        for (AppInfo app : apps) {
                            out.add(ItemAdapterInfo.ofApp(app));
                        }
                    } else {
                        out.addAll(apps);
                    }
                }
                return out;
            }
        });
    }
}
