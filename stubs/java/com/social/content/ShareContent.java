// Stand-in for com.social's ShareContent, written from this project's callers: what is shared
// (title, text, link) with its picture, a drawable resource or a bitmap.
package com.social.content;

import android.content.Context;
import android.graphics.Bitmap;

public class ShareContent {

    private final String title;
    private final String text;
    private final String url;
    private final Context context;
    private final int imageRes;
    private final Bitmap image;

    public ShareContent(String title, String text, String url, Context context, int imageRes) {
        this(title, text, url, context, imageRes, null);
    }

    public ShareContent(String title, String text, String url, Context context, Bitmap image) {
        this(title, text, url, context, 0, image);
    }

    private ShareContent(String title, String text, String url, Context context, int imageRes, Bitmap image) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.context = context;
        this.imageRes = imageRes;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public Context getContext() {
        return context;
    }

    public int getImageRes() {
        return imageRes;
    }

    public Bitmap getImage() {
        return image;
    }
}
