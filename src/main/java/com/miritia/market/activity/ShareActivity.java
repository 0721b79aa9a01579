/*
 * Offers four share buttons. Three send one fixed message through ShareHelper to the SHARE_MEDIA
 * targets WEIXIN_CIRCLE, WEIXIN and SINA; the fourth hands the same text to AppLauncher.shareText.
 * initShare must run before any click, since onClick uses the helper it creates. Activity results
 * are forwarded to ShareHelper.
 */
package com.miritia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.commonlib.utils.AppLauncher;
import com.social.content.ShareContent;
import com.social.helper.ShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.miritia.market.R;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context c) {
        Intent starter = new Intent();
        starter.setClass(c, ShareActivity.class);
        c.startActivity(starter);
    }

    /**
     * Built in initShare with the name "sharekey.xml"; null until onCreate has run it.
     */
    private ShareHelper shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        initShare();
        bindClicks();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super through ShareHelper's static method, so results of a share started
        // here reach the helper.
        ShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 绑定点击事件
     */
    private void bindClicks() {
        findViewById(R.id.share_friends).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_blog).setOnClickListener(this);
        findViewById(R.id.share_others).setOnClickListener(this);
    }

    /**
     * 初始化分享设置
     */
    private void initShare() {
        shareHelper = new ShareHelper(this, "sharekey.xml");
    }

    @Override
    public void onClick(View v) {
        // Built on every click, even for share_others, which does not use it. The same message
        // fills all three of ShareContent's text arguments.
        ShareContent share = new ShareContent(
                "示例市场安卓助手提供当前多类型热门免费手游：http://app.market.example/  让分享更快乐~",
                "示例市场安卓助手提供当前多类型热门免费手游：http://app.market.example/  让分享更快乐~",
                "示例市场安卓助手提供当前多类型热门免费手游：http://app.market.example/  让分享更快乐~",
                getApplicationContext(), R.drawable.ic_market);

        // A click on any other view id shares nothing.
        switch (v.getId()) {
        case R.id.share_friends:
            shareHelper.share(SHARE_MEDIA.WEIXIN_CIRCLE, share);
            break;
        case R.id.share_weixin:
            shareHelper.share(SHARE_MEDIA.WEIXIN, share);
            break;
        case R.id.share_blog:
            shareHelper.share(SHARE_MEDIA.SINA, share);
            break;
        case R.id.share_others:
            // Passes the message as both of shareText's text arguments, bypassing ShareHelper.
            AppLauncher
                    .shareText(
                            this,
                            "示例市场安卓助手提供当前多类型热门免费手游：http://app.market.example/  让分享更快乐~",
                            "示例市场安卓助手提供当前多类型热门免费手游：http://app.market.example/  让分享更快乐~");
            break;
        }
    }
}
