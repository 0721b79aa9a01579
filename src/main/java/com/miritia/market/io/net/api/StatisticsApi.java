/*
 * Fetches one list of apps from the catalog (a=everyone_down) and hands its data rows to Rows.list
 * as app rows, together with the callback. getInstance shares one instance, which keeps no state
 * between calls.
 */
package com.miritia.market.io.net.api;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The download statistics the manager screen shows: what everyone downloads this week
 * (a=everyone_down), as List&lt;AppInfo&gt; (or List&lt;ItemAdapterInfo&gt;).
 */
public class StatisticsApi {

    private static StatisticsApi instance;

    private StatisticsApi() {
    }

    public static synchronized StatisticsApi getInstance() {
        if (instance == null) {
            instance = new StatisticsApi();
        }
        return instance;
    }

    public void request(final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(Api.CATALOG + "&a=everyone_down", callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                // The callback is passed into Rows.list as well as to Api.get.
                return Rows.list(Rows.data(json, "data"), Rows.Kind.APP, callback, 0, -1);
            }
        });
    }
}
