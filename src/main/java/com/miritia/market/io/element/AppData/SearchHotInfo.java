/*
 * A hot search entry: the title to show and the app id and ad id it jumps to. The setters return
 * this, so an entry can be built in one chained expression. It is parceled as title, appId, adId,
 * and the Parcel constructor reads them back in that order.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchHotInfo implements Parcelable {
    private String title;//显示标题
    /**
     * appId and adId are 0 until set, because the no-arg constructor leaves them at Java's
     * default.
     */
    private int appId;//跳转的AppID
    private int adId;//跳转的 广告ID

    public String getTitle() {
        return title;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new SearchHotInfo().setTitle(t).setAppId(a).
     */
    public SearchHotInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getAppId() {
        return appId;
    }

    public SearchHotInfo setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public int getAdId() {
        return adId;
    }

    public SearchHotInfo setAdId(int adId) {
        this.adId = adId;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // appId and adId are both ints, so swapping them on one side only would go unnoticed and
        // send the jump to the wrong id.
        dest.writeString(this.title);
        dest.writeInt(this.appId);
        dest.writeInt(this.adId);
    }

    public SearchHotInfo() {
    }

    /**
     * Same order as writeToParcel: title, appId, adId.
     */
    protected SearchHotInfo(Parcel in) {
        this.title = in.readString();
        this.appId = in.readInt();
        this.adId = in.readInt();
    }

    public static final Creator<SearchHotInfo> CREATOR = new SearchHotInfoCreator();

    @Override
    public String toString() {
        return "SearchHotInfo{" +
                "title='" + title + '\'' +
                ", appId=" + appId +
                ", adId=" + adId +
                '}';
    }

    static class SearchHotInfoCreator implements Parcelable.Creator<SearchHotInfo> {
        @Override
        public SearchHotInfo createFromParcel(Parcel source) {
            return new SearchHotInfo(source);
        }

        @Override
        public SearchHotInfo[] newArray(int size) {
            return new SearchHotInfo[size];
        }
    }
}
