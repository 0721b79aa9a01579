// Stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean), written from this project's
// callers: the share targets they name.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信好友"),
    WEIXIN_CIRCLE("微信朋友圈"),
    SINA("新浪微博");

    private final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }

    /** The target's name as the share sheet shows it. */
    public String getLabel() {
        return label;
    }
}
