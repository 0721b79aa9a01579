package com.miritia.market.io.remote.source;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;

/**
 * The specials (专题) of one type: 1 games, 2 software, 3 mixed; any other value all of them
 * (a=spllist&type=...). Delivered as the callback declares: List&lt;SpecialInfo&gt;,
 * List&lt;ItemAdapterInfo&gt; or, for the banners, List&lt;AppInfo&gt; (htype 1, appId = the special's id).
 */
public class CategoryDataSource {

    static final int PAGE_SIZE = 30;

    private final int type;

    private CategoryDataSource(int type) {
        this.type = type;
    }

    public static CategoryDataSource create(int type) {
        return new CategoryDataSource(type);
    }

    public static CategoryDataSource forType(int type) {
        return new CategoryDataSource(type);
    }

    public void load(final BaseDataSourceCallback<Void, ?> callback) {
        String url = Api.CATALOG + "&a=spllist&pagesize=" + PAGE_SIZE;
        if (type >= 1 && type <= 3) {
            url += "&type=" + type;
        }
        Api.get(url, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.list(Rows.data(json, "data"), Rows.Kind.SPECIAL, callback, 0, -1);
            }
        });
    }
}
