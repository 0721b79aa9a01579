package com.miritia.market.io.api.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The first page of comments (a=comment&commentid=...), newest first, as List&lt;AppCommentInfo&gt;.
 * An app's comments are kept under "content_&lt;catid&gt;-&lt;app id&gt;-1"; an article names its
 * comment id itself.
 */
public class CommentListRequest {

    static final int PAGE_SIZE = 20;

    private final String commentId;

    private CommentListRequest(String commentId) {
        this.commentId = commentId;
    }

    /** The comments of an app: its column (catid) and its id (AppDetailInfo.getServerId). */
    public static CommentListRequest create(int catid, int appId) {
        return new CommentListRequest("content_" + catid + "-" + appId + "-1");
    }

    /** The comments under a comment id; kind: 1 an article, 2 an app. */
    public static CommentListRequest create(int kind, String commentId) {
        return new CommentListRequest(commentId);
    }

    public void execute(final BaseDataSourceCallback<Void, List<AppCommentInfo>> callback) {
        Api.get(Api.CATALOG + "&a=comment&commentid=" + android.net.Uri.encode(commentId)
                + "&page=1&pagesize=" + PAGE_SIZE, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) {
                List<AppCommentInfo> comments = new ArrayList<>();
                for (JsonElement e : Rows.data(json, "data")) {
                    comments.add(Rows.comment(e.getAsJsonObject(), commentId));
                }
                return comments;
            }
        });
    }

    public void enqueue(BaseDataSourceCallback<Void, List<AppCommentInfo>> callback) {
        execute(callback);
    }
}
