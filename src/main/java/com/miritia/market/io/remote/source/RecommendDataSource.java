package com.miritia.market.io.remote.source;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.PagedSource;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.ItemAdapterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The paged recommend list of a tab (1 software, 2 games): the type's apps (a=type_all&type=...).
 * As List&lt;ItemAdapterInfo&gt; a page carries the type's specials of the same page number
 * (a=spllist), one after every five apps; as List&lt;AppInfo&gt; only the apps. load() the first
 * page, loadMore() the next (an empty list past the last page).
 */
public class RecommendDataSource {

    static final int PAGE_SIZE = 10;
    static final int APPS_PER_SPECIAL = 5;

    private final int type;
    private final PagedSource source;

    private RecommendDataSource(final int type) {
        this.type = type;
        this.source = new PagedSource(Api.CATALOG + "&a=type_all&type=" + type, Rows.Kind.APP, PAGE_SIZE) {
            @Override
            @SuppressWarnings("unchecked")
            protected Object rows(JsonObject json, int page, BaseDataSourceCallback<Void, ?> callback) throws Exception {
                Object apps = super.rows(json, page, callback);
                if (callback.resultClass() != ItemAdapterInfo.class) {
                    return apps;
                }
                withSpecials(page, (List<Object>) apps, callback);
                return Api.LATER;
            }
        };
    }

    public static RecommendDataSource create(int type) {
        return new RecommendDataSource(type);
    }

    public void load(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }

    public void loadMore(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }

    /** Special types count the other way round: 1 games (app type 2), 2 software (app type 1). */
    private void withSpecials(int page, final List<Object> apps, final BaseDataSourceCallback<Void, ?> callback) {
        int specialsPerPage = PAGE_SIZE / APPS_PER_SPECIAL;
        Api.get(Api.CATALOG + "&a=spllist&type=" + (3 - type) + "&page=" + page + "&pagesize=" + specialsPerPage,
                callback, new Api.Answer() {
                    @Override
                    public Object parse(JsonObject json) {
                        // A page past the last one of the specials holds none.
                        List<Object> specials = Rows.list(Rows.data(json, "data"), Rows.Kind.SPECIAL, callback, 0, -1);
                        List<Object> out = new ArrayList<>();
                        int s = 0;
                        for (int i = 0; i < apps.size(); i++) {
                            out.add(apps.get(i));
                            if ((i + 1) % APPS_PER_SPECIAL == 0 && s < specials.size()) {
                                out.add(specials.get(s++));
                            }
                        }
                        return out;
                    }
                });
    }
}
