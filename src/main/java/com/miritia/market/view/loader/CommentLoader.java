package com.miritia.market.view.loader;

import android.content.Context;

import com.miritia.market.io.api.request.CommentListRequest;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.util.List;

/**
 * Loads the comments under a comment id from the market and hands them to its listener; after
 * release a late answer is dropped.
 */
public class CommentLoader {

    public interface Listener {
        void onCommentsLoaded(List<AppCommentInfo> comments);

        void onLoadFailed();
    }

    private final Context context;
    private Listener listener;

    private CommentLoader(Context context) {
        this.context = context;
    }

    public static CommentLoader create(Context context) {
        return new CommentLoader(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The first page of comments of an app (kind 2) under commentId. */
    public void load(String commentId) {
        CommentListRequest.create(2, commentId).execute(new BaseDataSourceCallback<Void, List<AppCommentInfo>>() {
            @Override
            public void onSuccess(Void param, List<AppCommentInfo> result) {
                if (listener != null) {
                    listener.onCommentsLoaded(result);
                }
            }

            @Override
            public void onFailure(Void param, Throwable throwable) {
                if (listener != null) {
                    listener.onLoadFailed();
                }
            }
        });
    }

    public void release() {
        listener = null;
    }
}
