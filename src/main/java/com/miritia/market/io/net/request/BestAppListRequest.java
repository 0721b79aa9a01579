package com.miritia.market.io.net.request;

import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.PagedSource;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The paged list of the best apps (最美应用): the featured apps of both types, newest first
 * (a=type_good). requestFirstPage() starts over, requestNextPage() delivers the next page (an
 * empty list past the last one). List&lt;AppInfo&gt; or List&lt;ItemAdapterInfo&gt;.
 */
public class BestAppListRequest {

    static final int PAGE_SIZE = 10;

    private final PagedSource source = new PagedSource(Api.CATALOG + "&a=type_good", Rows.Kind.APP, PAGE_SIZE);

    private BestAppListRequest() {
    }

    public static BestAppListRequest create() {
        return new BestAppListRequest();
    }

    public void requestFirstPage(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }

    public void requestNextPage(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }
}
