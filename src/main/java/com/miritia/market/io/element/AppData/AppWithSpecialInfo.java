/*
 * Carries the apps of a special topic together with the topic's description text and banner. It is
 * parceled as the AppInfo list first, then the two Strings. The Parcel constructor reads the same
 * three values in the same order, with AppInfo.CREATOR rebuilding the list. The no-arg constructor
 * starts with an empty list and null texts.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppWithSpecialInfo implements Parcelable {
    private List<AppInfo> appInfos;
    private String specialDesc;//专题描述
    private String banner;//专题banner

    public List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public void setAppInfos(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
    }

    public String getSpecialDesc() {
        return specialDesc;
    }

    public void setSpecialDesc(String specialDesc) {
        this.specialDesc = specialDesc;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes first as a count plus elements, so the Strings that follow are read only
        // after every AppInfo has been read back.
        dest.writeTypedList(this.appInfos);
        dest.writeString(this.specialDesc);
        dest.writeString(this.banner);
    }

    public AppWithSpecialInfo() {
        // Only the list is initialised; specialDesc and banner stay null until set.
        appInfos = new ArrayList<>();
    }

    /**
     * Must mirror writeToParcel: list, specialDesc, banner; moving one String on one side only
     * would swap the description and the banner.
     */
    protected AppWithSpecialInfo(Parcel in) {
        this.appInfos = in.createTypedArrayList(AppInfo.CREATOR);
        this.specialDesc = in.readString();
        this.banner = in.readString();
    }

    public static final Parcelable.Creator<AppWithSpecialInfo> CREATOR = new AppWithSpecialInfoCreator();

    @Override
    public String toString() {
        return "AppWithSpecialInfo{" +
                "appInfos=" + appInfos +
                ", specialDesc='" + specialDesc + '\'' +
                ", banner='" + banner + '\'' +
                '}';
    }

    static class AppWithSpecialInfoCreator implements Parcelable.Creator<AppWithSpecialInfo> {
        @Override
        public AppWithSpecialInfo createFromParcel(Parcel source) {
            return new AppWithSpecialInfo(source);
        }

        @Override
        public AppWithSpecialInfo[] newArray(int size) {
            return new AppWithSpecialInfo[size];
        }
    }
}
