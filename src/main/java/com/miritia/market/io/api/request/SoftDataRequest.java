package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppInfo;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.List;

/**
 * The lists of the software and game screens, by kind: 1 the software categories, 2 the game
 * categories (a=classfl&fltype=kind; a category comes as AppInfo with title, thumb and its id in
 * serverId), 3 the online game market (the online games column, a=index_game&catid=45). Every
 * AppInfo delivered carries the kind in getType.
 */
public class SoftDataRequest {

    private final int kind;

    private SoftDataRequest(int kind) {
        this.kind = kind;
    }

    public static SoftDataRequest create(int kind) {
        return new SoftDataRequest(kind);
    }

    public void execute(final BaseDataSourceCallback<Void, ?> callback) {
        final boolean games = kind == 3;
        String url = games ? Api.CATALOG + "&a=index_game&catid=" + AppListLoader.ONLINE_GAMES_CATID + "&pagesize=50"
                : Api.CATALOG + "&a=classfl&fltype=" + kind;
        Api.get(url, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<Object> rows = Rows.list(Rows.data(json, "data"), games ? Rows.Kind.APP : Rows.Kind.CATEGORY,
                        callback, kind, -1);
                for (Object row : rows) {
                    AppInfo app = row instanceof AppInfo ? (AppInfo) row
                            : row instanceof ItemAdapterInfo ? ((ItemAdapterInfo) row).getAppInfo() : null;
                    if (app != null) {
                        app.setType(kind);
                    }
                }
                return rows;
            }
        });
    }

    public void enqueue(BaseDataSourceCallback<Void, ?> callback) {
        execute(callback);
    }
}
