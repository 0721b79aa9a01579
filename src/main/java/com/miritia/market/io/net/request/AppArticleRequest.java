/*
 * Fetches the review article tied to an app (a=article_show with the app's id as relation) and
 * copies the answer's top-level fields one by one into an AppArticleInfo.
 */
package com.miritia.market.io.net.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppArticleInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

/**
 * The review article of an app (a=article_show&relation=app id), as AppArticleInfo.
 */
public class AppArticleRequest {

    private final int appId;

    private AppArticleRequest(int appId) {
        this.appId = appId;
    }

    public static AppArticleRequest create(int appId) {
        return new AppArticleRequest(appId);
    }

    public void enqueue(BaseDataSourceCallback<Void, AppArticleInfo> callback) {
        Api.get(Api.CATALOG + "&a=article_show&relation=" + appId, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                // An answer without an "id" is a failure whatever its status, and the error
                // carries the "mesage" text.
                if (!json.has("id")) {
                    throw new Api.ApiException(Rows.str(json, "mesage"));
                }
                AppArticleInfo a = new AppArticleInfo();
                a.setArticleId(Rows.num(json, "id"));
                a.setCatid(Rows.num(json, "catid"));
                a.setTitle(Rows.str(json, "title"));
                a.setThumb(Rows.str(json, "thumb"));
                a.setUrl(Rows.str(json, "url"));
                a.setDescription(Rows.str(json, "description"));
                a.setStatus(Rows.num(json, "status"));
                a.setRelation(Rows.num(json, "relation"));
                a.setModelId(Rows.num(json, "modelid"));
                // The comment id is kept as text; it is the value the comment list and comment
                // upload requests take.
                a.setCommentId(Rows.str(json, "commentid"));
                a.setPraise(Rows.num(json, "praise"));
                a.setContent(Rows.str(json, "content"));
                // The answer's "share" field is stored as the share description.
                a.setShareDesc(Rows.str(json, "share"));
                return a;
            }
        });
    }
}
