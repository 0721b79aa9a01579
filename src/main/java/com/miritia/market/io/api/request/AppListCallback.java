package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The first entries of a home column (despite its name a request): create(column, count), then
 * load()/enqueue(). Columns: 3 the game categories (a=classfl&fltype=2; a category comes as
 * AppCustomInfo, AppInfo or CustomTypeInfo), 4 the featured software (a=type_good&fltype=1), 5 the
 * ranking (a=type_hot by total downloads); any other column the newest apps (a=init). Apps come as
 * List&lt;AppInfo&gt; or List&lt;ItemAdapterInfo&gt;, as the callback declares.
 */
public class AppListCallback {

    private final int column;
    private final int count;

    private AppListCallback(int column, int count) {
        this.column = column;
        this.count = count;
    }

    public static AppListCallback create(int column, int count) {
        return new AppListCallback(column, count);
    }

    public void load(final BaseDataSourceCallback<Void, ?> callback) {
        final Rows.Kind kind = column == 3 ? Rows.Kind.CATEGORY : Rows.Kind.APP;
        String url;
        switch (column) {
            case 3:
                url = Api.CATALOG + "&a=classfl&fltype=2";
                break;
            case 4:
                url = Api.CATALOG + "&a=type_good&fltype=1&pagesize=" + count;
                break;
            case 5:
                url = Api.CATALOG + "&a=type_hot&order=3&pagesize=" + count;
                break;
            default:
                url = Api.CATALOG + "&a=init&pagesize=" + count;
                break;
        }
        Api.get(url, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.list(Rows.data(json, "data"), kind, callback, 2, count);
            }
        });
    }

    public void enqueue(BaseDataSourceCallback<Void, ?> callback) {
        load(callback);
    }
}
