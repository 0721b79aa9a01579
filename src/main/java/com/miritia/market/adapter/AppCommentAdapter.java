/*
 * Binds an app's comments to list_comment_item rows; the row filling lives in bindComment so that
 * CommentListAdapter can reuse it for the same layout.
 */
package com.miritia.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miritia.market.R;
import com.miritia.market.io.element.AppData.AppCommentInfo;
import com.miritia.market.model.BaseListAdapter;

/**
 * Comments of an app on its detail screen: who, when, the stars and the text (setData).
 */
public class AppCommentAdapter extends BaseListAdapter<AppCommentInfo> {

    public AppCommentAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is none to recycle; a recycled row is refilled in all
        // four fields by bindComment, so nothing of the old comment stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_comment_item, parent, false);
        }
        bindComment(convertView, getItem(position));
        return convertView;
    }

    /** Fills a list_comment_item row with the comment. */
    static void bindComment(View row, AppCommentInfo comment) {
        ((TextView) row.findViewById(R.id.comment_item_user)).setText(comment.getUserName());
        ((TextView) row.findViewById(R.id.comment_item_time)).setText(comment.getCreateAt());
        ((RatingBar) row.findViewById(R.id.comment_item_stars)).setRating(comment.getStarts());
        ((TextView) row.findViewById(R.id.comment_item_content)).setText(comment.getContent());
    }
}
