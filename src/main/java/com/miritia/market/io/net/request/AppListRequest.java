package com.miritia.market.io.net.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The apps of one type of a custom list (AppCustomInfo): the custom id is the app type (1 software,
 * 2 games), the type id a category (CustomTypeInfo); most downloaded first
 * (a=liststop&fltype=...&serverid=...). List&lt;AppInfo&gt; or List&lt;ItemAdapterInfo&gt;.
 */
public class AppListRequest {

    static final int PAGE_SIZE = 20;

    private final int customId;
    private final int typeId;

    private AppListRequest(int customId, int typeId) {
        this.customId = customId;
        this.typeId = typeId;
    }

    public static AppListRequest create(int customId, int typeId) {
        return new AppListRequest(customId, typeId);
    }

    public void enqueue(final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(Api.CATALOG + "&a=liststop&fltype=" + customId + "&serverid=" + typeId + "&pagesize=" + PAGE_SIZE,
                callback, new Api.Answer() {
                    @Override
                    public Object parse(JsonObject json) {
                        return Rows.list(Rows.data(json, "data"), Rows.Kind.APP, callback, 0, -1);
                    }
                });
    }
}
