/*
 * Fetches the three sub-rankings strictly one after another, each request started from inside the
 * previous answer's parse. A single list created by load() is shared across the chain, and its
 * size is the only record of how far the chain has got.
 */
package com.miritia.market.io.remote.source;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppRankSubInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-rankings of one ranking (a category, AppRankInfo.getRankTypeId): its apps by weekly,
 * monthly and total downloads (a=liststop&serverid=...&order=1|2|3), as List&lt;AppRankSubInfo&gt;
 * in that order.
 */
public class RankDataSource {

    static final String[] NAMES = {"周排行", "月排行", "总排行"};
    static final int APPS_PER_RANK = 8;

    private final int rankTypeId;

    private RankDataSource(int rankTypeId) {
        this.rankTypeId = rankTypeId;
    }

    public static RankDataSource create(int rankTypeId) {
        return new RankDataSource(rankTypeId);
    }

    public void load(BaseDataSourceCallback<Void, List<AppRankSubInfo>> callback) {
        next(new ArrayList<AppRankSubInfo>(), callback);
    }

    /** Asks the orders one after the other; the last answer delivers all. */
    private void next(final List<AppRankSubInfo> done, final BaseDataSourceCallback<Void, List<AppRankSubInfo>> callback) {
        // The order follows from what is done: an empty list asks for order 1, then 2, then 3, and
        // order - 1 indexes NAMES.
        final int order = done.size() + 1;
        Api.get(Api.CATALOG + "&a=liststop&serverid=" + rankTypeId + "&order=" + order
                + "&pagesize=" + APPS_PER_RANK, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                AppRankSubInfo sub = new AppRankSubInfo();
                sub.setName(NAMES[order - 1]);
                sub.setSubTypeId(order);
                for (JsonElement e : Rows.data(json, "data")) {
                    sub.getAppInfos().add(Rows.app(e.getAsJsonObject()));
                }
                done.add(sub);
                // Until all three sub-rankings are in, this answer starts the next request and
                // returns Api.LATER, so the caller hears once, from the third answer.
                if (done.size() < NAMES.length) {
                    next(done, callback);
                    return Api.LATER;
                }
                return done;
            }
        });
    }
}
