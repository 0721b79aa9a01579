package com.miritia.market.io.api.request;

import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.PagedSource;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * Paged app list of a game column or of one category: load() the first page, loadMore()/loadNext()
 * the next one (an empty list past the last page). Delivered as List&lt;AppInfo&gt; or
 * List&lt;ItemAdapterInfo&gt;, as the callback declares.
 */
public class AppListLoader {

    static final int PAGE_SIZE = 10;
    /** The catalogue's game columns (catid): single-player and online games. */
    static final int SINGLE_GAMES_CATID = 11;
    static final int ONLINE_GAMES_CATID = 45;

    private final PagedSource source;

    private AppListLoader(String url) {
        source = new PagedSource(url, Rows.Kind.APP, PAGE_SIZE);
    }

    /**
     * A column: 2 the single-player games, 3 the online games (a=index_game, newest first); any
     * other value the apps of that type (a=type_all&type=...).
     */
    public static AppListLoader create(int column) {
        if (column == 2 || column == 3) {
            return new AppListLoader(Api.CATALOG + "&a=index_game&catid="
                    + (column == 2 ? SINGLE_GAMES_CATID : ONLINE_GAMES_CATID));
        }
        return new AppListLoader(Api.CATALOG + "&a=type_all&type=" + column);
    }

    /** The apps of one category (serverId) of an app type (1 software, 2 games), most downloaded first. */
    public static AppListLoader create(int typeId, int serverId) {
        return new AppListLoader(Api.CATALOG + "&a=liststop&fltype=" + typeId + "&serverid=" + serverId);
    }

    public void load(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }

    public void loadMore(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }

    public void loadNext(BaseDataSourceCallback<Void, ?> callback) {
        source.next(callback);
    }

    /** The first page (as load). */
    public void enqueue(BaseDataSourceCallback<Void, ?> callback) {
        source.first(callback);
    }

    public boolean hasMore() {
        return source.hasMore();
    }
}
