package com.miritia.market.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration the server hands out: init() fetches the ad ids of the carousel (the head of
 * a=init), getBannerIds() returns the last ones fetched (none before the first answer).
 */
public class ConfigUtil {

    private static int[] bannerIds = new int[0];

    private ConfigUtil() {
    }

    public static void init() {
        Api.get(Api.CATALOG + "&a=init&pagesize=1", new BaseDataSourceCallback<Void, int[]>() {
            @Override
            public void onSuccess(Void param, int[] result) {
                bannerIds = result;
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                // the last ids stay
            }
        }, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<Integer> ids = new ArrayList<>();
                for (JsonElement e : Rows.data(json, "head")) {
                    ids.add(Rows.num(e.getAsJsonObject(), "adid"));
                }
                int[] out = new int[ids.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = ids.get(i);
                }
                return out;
            }
        });
    }

    public static int[] getBannerIds() {
        return bannerIds.clone();
    }
}
