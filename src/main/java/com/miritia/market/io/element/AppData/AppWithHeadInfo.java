/*
 * Groups AppInfo entries into a head list and a data list and parcels both. The two lists share
 * one element type and are written back to back. If the order is swapped on only one side, each
 * list arrives holding the other's entries with no error raised. The no-arg constructor gives two
 * empty lists; a list set to null parcels as a count of -1 and comes back null.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 带头信息的应用集合
 */
public class AppWithHeadInfo implements Parcelable {
    private List<AppInfo> appHeadInfos;//头
    private List<AppInfo> appDataInfos;//数据

    public List<AppInfo> getAppHeadInfos() {
        return appHeadInfos;
    }

    public void setAppHeadInfos(List<AppInfo> appHeadInfos) {
        this.appHeadInfos = appHeadInfos;
    }

    public List<AppInfo> getAppDataInfos() {
        return appDataInfos;
    }

    public void setAppDataInfos(List<AppInfo> appDataInfos) {
        this.appDataInfos = appDataInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Head list first, then the data list; each is written as its count followed by each
        // AppInfo.
        dest.writeTypedList(this.appHeadInfos);
        dest.writeTypedList(this.appDataInfos);
    }

    public AppWithHeadInfo() {
        // Both lists start empty so callers can add entries at once.
        appHeadInfos = new ArrayList<>();
        appDataInfos = new ArrayList<>();
    }

    protected AppWithHeadInfo(Parcel in) {
        // Reads in write order, head then data, rebuilding the elements through AppInfo.CREATOR.
        this.appHeadInfos = in.createTypedArrayList(AppInfo.CREATOR);
        this.appDataInfos = in.createTypedArrayList(AppInfo.CREATOR);
    }

    public static final Parcelable.Creator<AppWithHeadInfo> CREATOR = new AppWithHeadInfoCreator();

    @Override
    public String toString() {
        return "AppWithHeadInfo{" +
                "appHeadInfos=" + appHeadInfos +
                ", appDataInfos=" + appDataInfos +
                '}';
    }

    static class AppWithHeadInfoCreator implements Parcelable.Creator<AppWithHeadInfo> {
        @Override
        public AppWithHeadInfo createFromParcel(Parcel source) {
            return new AppWithHeadInfo(source);
        }

        @Override
        public AppWithHeadInfo[] newArray(int size) {
            return new AppWithHeadInfo[size];
        }
    }
}
