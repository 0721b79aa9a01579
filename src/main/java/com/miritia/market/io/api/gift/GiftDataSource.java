/*
 * Requests one kind of gift pack from the gift store by form POST, sending act=libao, the pack
 * type and a page size of 20. The packs are delivered through Api as a list of GiftInfo on the
 * main thread. Each row of the answer's "giftinfo" array is mapped in turn, and a missing or
 * non-array "giftinfo" gives an empty list. An instance holds only its type, so load() can be
 * called again.
 */
package com.miritia.market.io.api.gift;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.UserInfo.GiftInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gift packs of one kind (op=libao, act=libao, type=...: 5 privilege packs, 7 guild packs, 3
 * activity packs, as the gift centre asks), as List&lt;GiftInfo&gt;: usedLibao = packs handed out, total = packs left.
 */
public class GiftDataSource {

    private final int type;

    private GiftDataSource(int type) {
        this.type = type;
    }

    public static GiftDataSource create(int type) {
        return new GiftDataSource(type);
    }

    public void load(BaseDataSourceCallback<Void, List<GiftInfo>> callback) {
        // A LinkedHashMap keeps the form fields in insertion order in the request body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("act", "libao");
        form.put("type", String.valueOf(type));
        form.put("pagesize", "20");
        Api.post(Api.LIBAO, form, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<GiftInfo> gifts = new ArrayList<>();
                for (JsonElement e : Rows.data(json, "giftinfo")) {
                    // A non-object row throws here, and Api reports that exception through the
                    // callback's onFailure.
                    JsonObject o = e.getAsJsonObject();
                    // The used count is the pack's full total minus the packs left, so libaototal
                    // 100 and total 30 give usedLibao 70; missing fields read as 0.
                    int all = Rows.num(o, "libaototal");
                    int left = Rows.num(o, "total");
                    gifts.add(new GiftInfo()
                            .setGiftId(Rows.num(o, "id"))
                            .setPrename(Rows.str(o, "prename"))
                            .setThumb(Rows.str(o, "thumb"))
                            .setStarttime(Rows.str(o, "starttime"))
                            .setEndtime(Rows.str(o, "endtime"))
                            .setLibaoTotal(all)
                            .setUsedLibao(all - left)
                            .setPrice(Rows.num(o, "price"))
                            .setNote(Rows.str(o, "content"))
                            .setTotal(left));
                }
                return gifts;
            }
        });
    }
}
