package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The apps recommended beside an app's detail (a=guess): the comment id of the detail
 * ("content_&lt;catid&gt;-&lt;app id&gt;-&lt;site&gt;") names the app's column and the app itself,
 * which the answer leaves out. Delivered as List&lt;AppInfo&gt; (or List&lt;ItemAdapterInfo&gt;).
 */
public class ArticleRequest {

    private static final Pattern COMMENT_ID = Pattern.compile("_(\\d+)-(\\d+)");

    private final int kind;
    private final String commentId;

    private ArticleRequest(int kind, String commentId) {
        this.kind = kind;
        this.commentId = commentId;
    }

    /** kind: 1 an article, 2 an app (the kinds of the comment requests). */
    public static ArticleRequest create(int kind, String commentId) {
        return new ArticleRequest(kind, commentId);
    }

    public void execute(final BaseDataSourceCallback<Void, ?> callback) {
        String url = Api.CATALOG + "&a=guess&pagesize=8";
        Matcher m = COMMENT_ID.matcher(commentId == null ? "" : commentId);
        if (m.find()) {
            url += "&catid=" + m.group(1) + "&softid=" + m.group(2);
        }
        Api.get(url, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                return Rows.list(Rows.data(json, "data"), Rows.Kind.APP, callback, 0, -1);
            }
        });
    }
}
