package com.miritia.market.io.net.request;

import com.miritia.market.io.api.request.CommentRequest;

/**
 * Posts a comment on an article or an app: the same request as CommentRequest (openbox
 * a=commentup; AckInfo, status 0 = taken).
 */
public class SubmitCommentRequest extends CommentRequest {

    private SubmitCommentRequest(int kind, String commentId, String title, String url, String content, String starts) {
        super(kind, commentId, title, url, content, starts);
    }

    public static SubmitCommentRequest create(int kind, String commentId, String title, String url, String content, String starts) {
        return new SubmitCommentRequest(kind, commentId, title, url, content, starts);
    }
}
