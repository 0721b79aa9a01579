/*
 * Loads the category list (a=classfl) and turns each category into one AppRankInfo, its title as
 * the name, its server id as the ranking type and its app count as the description. getInstance
 * shares one instance, which keeps no state.
 */
package com.miritia.market.io.http.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppRankInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The rankings of the top-ten screen: one per category (a=classfl), named after it, with the
 * category's id as rankTypeId (RankDataSource then loads its sub-rankings). List&lt;AppRankInfo&gt;.
 */
public class RankListRequest {

    private static RankListRequest instance;

    private RankListRequest() {
    }

    public static synchronized RankListRequest getInstance() {
        if (instance == null) {
            instance = new RankListRequest();
        }
        return instance;
    }

    public void loadRankList(BaseDataSourceCallback<Void, List<AppRankInfo>> callback) {
        Api.get(Api.CATALOG + "&a=classfl", callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<AppRankInfo> ranks = new ArrayList<>();
                // Rows keep the answer's order; an empty data array gives an empty list.
                for (JsonElement e : Rows.data(json, "data")) {
                    JsonObject o = e.getAsJsonObject();
                    AppRankInfo rank = new AppRankInfo();
                    rank.setName(Rows.str(o, "title"));
                    // The category's serverid becomes the ranking type id later used to load that
                    // category's sub-rankings.
                    rank.setRankTypeId(Rows.num(o, "serverid"));
                    // The count followed by the suffix 款应用, e.g. count 12 gives "12款应用".
                    rank.setDesc(Rows.num(o, "count") + "款应用");
                    ranks.add(rank);
                }
                return ranks;
            }
        });
    }
}
