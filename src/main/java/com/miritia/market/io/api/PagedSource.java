package com.miritia.market.io.api;

import com.google.gson.JsonObject;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;

/**
 * A paged list of the catalogue: the first page (load), then one page more per next() until the
 * answer's pagecount is reached; past the last page the callback gets an empty list. The rows are
 * delivered as the model the callback declares (Rows.as).
 */
public class PagedSource {

    private final String url;
    private final Rows.Kind kind;
    private final int pageSize;
    private int page;
    private int pageCount = 1;

    /** url: the list's request without page parameters. */
    public PagedSource(String url, Rows.Kind kind, int pageSize) {
        this.url = url;
        this.kind = kind;
        this.pageSize = pageSize;
    }

    /** The first page, starting over. */
    public void first(BaseDataSourceCallback<Void, ?> callback) {
        fetch(1, callback);
    }

    /** The page after the last one delivered (the first when none was). */
    public void next(BaseDataSourceCallback<Void, ?> callback) {
        if (page > 0 && page >= pageCount) {
            Api.deliver(callback, empty(callback));
        } else {
            fetch(page + 1, callback);
        }
    }

    /** Whether a page after the last delivered one exists. */
    public boolean hasMore() {
        return page == 0 || page < pageCount;
    }

    /** The number of the last page delivered (0 before the first). */
    public int getPage() {
        return page;
    }

    private void fetch(final int p, final BaseDataSourceCallback<Void, ?> callback) {
        Api.get(url + "&page=" + p + "&pagesize=" + pageSize, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                page = p;
                pageCount = Rows.pageCount(json);
                return rows(json, p, callback);
            }
        });
    }

    /** What next() delivers past the last page: an empty list (null for a single model). */
    protected Object empty(BaseDataSourceCallback<Void, ?> callback) {
        return callback.wantsList() ? new ArrayList<Object>() : null;
    }

    /** The delivered result of one answer: its "data" rows. Subclasses add what else the answer carries. */
    protected Object rows(JsonObject json, int page, BaseDataSourceCallback<Void, ?> callback) throws Exception {
        return Rows.list(Rows.data(json, "data"), kind, callback, 0, -1);
    }
}
