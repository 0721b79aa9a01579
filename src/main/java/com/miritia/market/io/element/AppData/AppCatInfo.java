/*
 * Holds a category name, a picture address and the list of AppInfo items in that category, with
 * chaining setters and Parcel conversion.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用分类信息
 */
public class AppCatInfo implements Parcelable {
    private String catName;
    private String bigPic;
    private List<AppInfo> appInfos;

    public String getCatName() {
        return catName;
    }

    /**
     * Each setter returns this, so calls can be chained, e.g. new
     * AppCatInfo().setCatName(n).setBigPic(p).
     */
    public AppCatInfo setCatName(String catName) {
        this.catName = catName;
        return this;
    }

    public String getBigPic() {
        return bigPic;
    }

    public AppCatInfo setBigPic(String bigPic) {
        this.bigPic = bigPic;
        return this;
    }

    public List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public AppCatInfo setAppInfos(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.catName);
        dest.writeString(this.bigPic);
        // The list is written as a typed list, so each AppInfo writes its own content; it is read
        // back with AppInfo.CREATOR.
        dest.writeTypedList(this.appInfos);
    }

    public AppCatInfo() {
        // A new object starts with an empty list, so getAppInfos returns non-null until
        // setAppInfos(null) is called.
        appInfos = new ArrayList<>();
    }

    protected AppCatInfo(Parcel in) {
        this.catName = in.readString();
        this.bigPic = in.readString();
        // Unlike the default constructor, this yields null when the written list was null.
        this.appInfos = in.createTypedArrayList(AppInfo.CREATOR);
    }

    public static final Parcelable.Creator<AppCatInfo> CREATOR = new AppCatInfoCreator();

    @Override
    public String toString() {
        return "AppCatInfo{" +
                "catname='" + catName + '\'' +
                ", bigPic='" + bigPic + '\'' +
                ", appInfos=" + appInfos +
                '}';
    }

    static class AppCatInfoCreator implements Parcelable.Creator<AppCatInfo> {
        @Override
        public AppCatInfo createFromParcel(Parcel source) {
            return new AppCatInfo(source);
        }

        @Override
        public AppCatInfo[] newArray(int size) {
            return new AppCatInfo[size];
        }
    }
}
