/*
 * Builds a bottom sheet from dialog_share showing the app's title and picture, and closes it after
 * any button. The three social targets go through ShareHelper with a ShareContent of title, text,
 * apk URL and image; "more" hands plain text to AppLauncher.shareText instead.
 */
package com.miritia.market.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonlib.utils.AppLauncher;
import com.miritia.market.R;
import com.miritia.market.io.element.AppData.AppInfo;
import com.social.content.ShareContent;
import com.social.helper.ShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Sheet at the bottom of the screen sharing an app: its name, description and picture, to WeChat
 * friends, WeChat moments, Weibo or any other app (as text).
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;
    private final Bitmap image;
    private final AppInfo appInfo;
    private final ShareHelper shareHelper;

    public ShareDialog(Activity activity, Bitmap image, AppInfo appInfo) {
        super(activity);
        this.activity = activity;
        this.image = image;
        this.appInfo = appInfo;
        this.shareHelper = new ShareHelper(activity, "sharekey.xml");
        // Must be requested before the content is set, which happens in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width and pinned to the bottom, applied once the content is set.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) findViewById(R.id.share_dialog_title)).setText(appInfo.getTitle());
        // Without an image, the layout's own picture stays.
        if (image != null) {
            ((ImageView) findViewById(R.id.share_dialog_image)).setImageBitmap(image);
        }
        findViewById(R.id.share_dialog_weixin).setOnClickListener(this);
        findViewById(R.id.share_dialog_circle).setOnClickListener(this);
        findViewById(R.id.share_dialog_sina).setOnClickListener(this);
        findViewById(R.id.share_dialog_more).setOnClickListener(this);
        findViewById(R.id.share_dialog_cancel).setOnClickListener(this);
    }

    private String shareText() {
        // A null description becomes empty, so the text never ends in "null".
        String desc = appInfo.getDesc() == null ? "" : appInfo.getDesc();
        return "推荐一个好应用：" + appInfo.getTitle() + " " + desc;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.share_dialog_more) {
            AppLauncher.shareText(activity, appInfo.getTitle(), shareText());
        } else if (id != R.id.share_dialog_cancel) {
            // Any id that is not WeChat friends or moments falls to Weibo; only the five ids
            // registered in onCreate reach this listener.
            SHARE_MEDIA media = id == R.id.share_dialog_weixin ? SHARE_MEDIA.WEIXIN
                    : id == R.id.share_dialog_circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.SINA;
            shareHelper.share(media, new ShareContent(appInfo.getTitle(), shareText(), appInfo.getApkUrl(),
                    activity.getApplicationContext(), image));
        }
        // Closes after cancel and after starting any share.
        dismiss();
    }
}
