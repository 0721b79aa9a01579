package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppDetailInfo;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * 应用详情: the detail of one app (a=detail&id=app id) as AppDetailInfo.
 */
public class AppDetailRequest {

    private final AppInfo appInfo;

    private AppDetailRequest(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static AppDetailRequest create(AppInfo appInfo) {
        return new AppDetailRequest(appInfo);
    }

    public void execute(final BaseDataSourceCallback<Void, AppDetailInfo> callback) {
        Api.get(Api.CATALOG + "&a=detail&id=" + appInfo.getAppId(), callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                // An unknown app is answered with a status and a message instead of the detail.
                if (!json.has("id") && Rows.num(json, "status") != 0) {
                    throw new Api.ApiException(Rows.str(json, "mesage"));
                }
                return Rows.detail(json);
            }
        });
    }
}
