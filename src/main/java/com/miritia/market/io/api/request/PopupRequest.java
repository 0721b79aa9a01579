package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The start-up popup's apps: the one-key download strip of must-have apps (a=basis_info), as
 * List&lt;AppInfo&gt; (or List&lt;ItemAdapterInfo&gt;).
 */
public class PopupRequest {

    private PopupRequest() {
    }

    public static PopupRequest create() {
        return new PopupRequest();
    }

    public void enqueue(final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(Api.CATALOG + "&a=basis_info", callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.list(Rows.data(json, "data"), Rows.Kind.APP, callback, 0, -1);
            }
        });
    }
}
