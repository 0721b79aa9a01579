/*
 * Builds the comment-upload form once, in the constructor, and posts it to the openbox endpoint
 * each time execute runs. The answer's status, message and id are read into an AckInfo. A status
 * other than 0 is thrown as an Api.ApiException carrying the server's message, so the callback
 * gets a failure instead of the AckInfo. load and enqueue only forward to execute, so one request
 * object can send the same form more than once.
 */
package com.miritia.market.io.api.request;

import com.google.gson.JsonObject;
import com.miritia.market.base.MyApplication;
import com.miritia.market.io.api.Api;
import com.miritia.market.io.api.Rows;
import com.miritia.market.io.element.AckInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a comment (openbox a=commentup): the server answers status 0 when it took the comment,
 * delivered as AckInfo; any other status fails with the server's message.
 */
public class CommentRequest {

    /**
     * LinkedHashMap keeps the fields in insertion order, so the form goes out in the order they
     * are put below.
     */
    private final Map<String, String> form = new LinkedHashMap<>();

    protected CommentRequest(int kind, String commentId, String title, String url, String content, String starts) {
        form.put("a", "commentup");
        form.put("nick", nick());
        // Null arguments become empty strings, so every field is always present in the form.
        form.put("commentid", commentId == null ? "" : commentId);
        form.put("title", title == null ? "" : title);
        form.put("url", url == null ? "" : url);
        form.put("dosumbit", "1");
        form.put("msg", content == null ? "" : content);
        form.put("starts", starts == null ? "" : starts);
        // The kind goes as text, e.g. 2 becomes "2".
        form.put("type", String.valueOf(kind));
    }

    /** kind: 1 an article, 2 an app; starts: the rating as text ("3.5"). */
    public static CommentRequest create(int kind, String commentId, String title, String url, String content, String starts) {
        return new CommentRequest(kind, commentId, title, url, content, starts);
    }

    /**
     * The logged-in user's name, or "" when there is no application instance, no login, no user
     * info or no name. It is read once, when the form is built, so a login after construction
     * doesn't change an existing request.
     */
    private static String nick() {
        MyApplication app = MyApplication.getInstance();
        if (app != null && app.isIsloginOK() && app.getUserInfo() != null && app.getUserInfo().userName != null) {
            return app.getUserInfo().userName;
        }
        return "";
    }

    public void execute(final BaseDataSourceCallback<Void, AckInfo> callback) {
        Api.post(Api.OPENBOX, form, callback, new Api.Answer() {
            @Override
            public Object parse(JsonObject json) throws Exception {
                AckInfo ack = new AckInfo();
                ack.setStatus(Rows.num(json, "status"));
                ack.setMsg(Rows.str(json, "mesage"));
                ack.setInid(Rows.num(json, "id"));
                // Only status 0 counts as accepted; the AckInfo is filled first so its message can
                // be thrown.
                if (ack.getStatus() != 0) {
                    throw new Api.ApiException(ack.getMsg());
                }
                return ack;
            }
        });
    }

    public void load(BaseDataSourceCallback<Void, AckInfo> callback) {
        execute(callback);
    }

    public void enqueue(BaseDataSourceCallback<Void, AckInfo> callback) {
        execute(callback);
    }
}
