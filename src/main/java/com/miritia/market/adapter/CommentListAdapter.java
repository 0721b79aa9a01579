/*
 * Shows all of an app's comments in list_comment_item rows, filled through
 * AppCommentAdapter.bindComment so both lists look the same.
 */
package com.miritia.market.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.miritia.market.R;
import com.miritia.market.adapter.baseAdapter.ItemListAdapter;
import com.miritia.market.io.element.AppData.AppCommentInfo;

/**
 * All comments of an app (the comments screen): the rows of AppCommentAdapter (setItems).
 */
public class CommentListAdapter extends ItemListAdapter<AppCommentInfo> {

    public CommentListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_comment_item, parent, false);
        }
        // The item from ItemListAdapter is cast to AppCommentInfo, so every item given to this
        // adapter must be a comment.
        AppCommentAdapter.bindComment(convertView, (AppCommentInfo) getItem(position));
        return convertView;
    }
}
