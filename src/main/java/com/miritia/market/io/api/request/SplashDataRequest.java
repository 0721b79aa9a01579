/*
 * Fetches one app's detail from the catalog by its id and maps the answer to an AppInfo with
 * Rows.app; execute and enqueue do the same.
 */
package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The app a splash picture or a push names, by its id (a=detail&id=...), as AppInfo: what the
 * detail screen is opened with.
 */
public class SplashDataRequest {

    private final int appId;

    private SplashDataRequest(int appId) {
        this.appId = appId;
    }

    public static SplashDataRequest create(int appId) {
        return new SplashDataRequest(appId);
    }

    public void execute(BaseDataSourceCallback<Void, AppInfo> callback) {
        Api.get(Api.CATALOG + "&a=detail&id=" + appId, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                // An answer with an "id" is always taken as an app. Without one, a status other
                // than 0 fails with the "mesage" text, while a status read as 0 still goes on to
                // Rows.app.
                if (!json.has("id") && Rows.num(json, "status") != 0) {
                    throw new Api.ApiException(Rows.str(json, "mesage"));
                }
                return Rows.app(json);
            }
        });
    }

    public void enqueue(BaseDataSourceCallback<Void, AppInfo> callback) {
        execute(callback);
    }
}
