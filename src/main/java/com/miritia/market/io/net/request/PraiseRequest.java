package com.miritia.market.io.net.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AckInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * Praises an article (a=praise&id=article id). Status 0 is success, delivered as AckInfo with the
 * new praise count (as text) in getCode; any other status fails with the
 * server's message.
 */
public class PraiseRequest {

    private final int articleId;

    private PraiseRequest(int articleId) {
        this.articleId = articleId;
    }

    public static PraiseRequest create(int articleId) {
        return new PraiseRequest(articleId);
    }

    public void enqueue(BaseDataSourceCallback<Void, AckInfo> callback) {
        Api.get(Api.CATALOG + "&a=praise&id=" + articleId, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                AckInfo ack = new AckInfo();
                ack.setStatus(Rows.num(json, "status"));
                ack.setMsg(Rows.str(json, "mesage"));
                ack.setCode(Rows.str(json, "praise"));
                if (ack.getStatus() != 0) {
                    throw new Api.ApiException(ack.getMsg());
                }
                return ack;
            }
        });
    }
}
