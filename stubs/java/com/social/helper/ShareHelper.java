// Stand-in for com.social's ShareHelper (over Umeng share), written from this project's callers:
// share(target, content) records the share (getLastShare / getLastMedia) and hands the text to
// the system share chooser (a toast if nothing can take it); no network, no keys read.
package com.social.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.social.content.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareHelper {

    private static ShareContent lastShare;
    private static SHARE_MEDIA lastMedia;
    private static int lastRequestCode = -1;

    private final Activity activity;
    private final String keyFile;

    /** keyFile: the asset naming the app keys of the share targets (not read by the stand-in). */
    public ShareHelper(Activity activity, String keyFile) {
        this.activity = activity;
        this.keyFile = keyFile;
    }

    public void share(SHARE_MEDIA media, ShareContent content) {
        synchronized (ShareHelper.class) {
            lastShare = content;
            lastMedia = media;
        }
        StringBuilder body = new StringBuilder();
        if (content.getText() != null) {
            body.append(content.getText());
        }
        if (content.getUrl() != null && (content.getText() == null || !content.getText().contains(content.getUrl()))) {
            body.append(body.length() > 0 ? " " : "").append(content.getUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            activity.startActivity(Intent.createChooser(send, "分享到" + media.getLabel()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, body.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Hands a share target's answer back to the share library (the stand-in only notes it). */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (ShareHelper.class) {
            lastRequestCode = requestCode;
        }
    }

    public static synchronized ShareContent getLastShare() {
        return lastShare;
    }

    public static synchronized SHARE_MEDIA getLastMedia() {
        return lastMedia;
    }

    public static synchronized int getLastRequestCode() {
        return lastRequestCode;
    }

    public String getKeyFile() {
        return keyFile;
    }
}
