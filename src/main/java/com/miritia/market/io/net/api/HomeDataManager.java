package com.miritia.market.io.net.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.PagedSource;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppWithHeadInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The home list (a=init), paged: load() delivers the next page (the first one on the first call),
 * refresh() starts over with the first page. As AppWithHeadInfo a page carries the carousel (head)
 * and the apps (data); as a list only the apps (List&lt;AppInfo&gt; or List&lt;ItemAdapterInfo&gt;).
 * Past the last page the apps are empty.
 */
public class HomeDataManager {

    static final int PAGE_SIZE = 10;

    private static HomeDataManager instance;

    private final PagedSource source = new PagedSource(Api.CATALOG + "&a=init", Rows.Kind.APP, PAGE_SIZE) {
        @Override
        protected Object rows(JsonObject json, int page, BaseDataSourceCallback<Void, ?> callback) throws Exception {
            if (callback.wantsList()) {
                return super.rows(json, page, callback);
            }
            AppWithHeadInfo info = new AppWithHeadInfo();
            for (JsonElement e : Rows.data(json, "head")) {
                info.getAppHeadInfos().add(Rows.app(e.getAsJsonObject()));
            }
            for (JsonElement e : Rows.data(json, "data")) {
                info.getAppDataInfos().add(Rows.app(e.getAsJsonObject()));
            }
            return info;
        }

        @Override
        protected Object empty(BaseDataSourceCallback<Void, ?> callback) {
            // past the last page: no more apps
            return callback.wantsList() ? super.empty(callback) : new AppWithHeadInfo();
        }
    };

    private HomeDataManager() {
    }

    public static synchronized HomeDataManager getInstance() {
        if (instance == null) {
            instance = new HomeDataManager();
        }
        return instance;
    }

    public void load(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }

    public void refresh(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }
}
