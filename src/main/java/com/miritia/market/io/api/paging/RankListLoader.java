package com.miritia.market.io.api.paging;

import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.PagedSource;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The paged ranking of all apps by total downloads (a=type_hot&order=3): load() the first page,
 * loadMore() the next one (an empty list past the last page), as List&lt;AppInfo&gt; or
 * List&lt;ItemAdapterInfo&gt;.
 */
public class RankListLoader {

    static final int PAGE_SIZE = 10;

    private final PagedSource source = new PagedSource(Api.CATALOG + "&a=type_hot&order=3", Rows.Kind.APP, PAGE_SIZE);

    private RankListLoader() {
    }

    public static RankListLoader create() {
        return new RankListLoader();
    }

    public void load(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }

    public void loadMore(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }

    public boolean hasMore() {
        return source.hasMore();
    }
}
