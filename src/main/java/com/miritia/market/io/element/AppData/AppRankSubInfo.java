/*
 * One sub-ranking, with a name, a sub-type id and an ordered list of AppInfo entries, nested
 * inside AppRankInfo. Its list is parceled through each AppInfo's writeToParcel and read back with
 * AppInfo.CREATOR. Any change to AppInfo's parcel layout therefore carries into these lists.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppRankSubInfo implements Parcelable {
    private String name;//排行版名称
    private int subTypeId;//排行版id
    private List<AppInfo> appInfos;//应用

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSubTypeId() {
        return subTypeId;
    }

    public void setSubTypeId(int subTypeId) {
        this.subTypeId = subTypeId;
    }

    public List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public void setAppInfos(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.subTypeId);
        // The count is written first and then each AppInfo in list order; a null list is written
        // as -1.
        dest.writeTypedList(this.appInfos);
    }

    public AppRankSubInfo() {
        // Empty by default, so getAppInfos returns a list until setAppInfos puts in another value,
        // null included.
        appInfos = new ArrayList<>();
    }

    /**
     * Reads name, subTypeId, then the list, matching the write order; createTypedArrayList returns
     * a new ArrayList in the written order.
     */
    protected AppRankSubInfo(Parcel in) {
        this.name = in.readString();
        this.subTypeId = in.readInt();
        this.appInfos = in.createTypedArrayList(AppInfo.CREATOR);
    }

    public static final Parcelable.Creator<AppRankSubInfo> CREATOR = new AppRankSubInfoCreator();

    @Override
    public String toString() {
        return "AppRankSubInfo{" +
                "name='" + name + '\'' +
                ", subTypeId=" + subTypeId +
                ", appInfos=" + appInfos +
                '}';
    }

    static class AppRankSubInfoCreator implements Parcelable.Creator<AppRankSubInfo> {
        @Override
        public AppRankSubInfo createFromParcel(Parcel source) {
            return new AppRankSubInfo(source);
        }

        @Override
        public AppRankSubInfo[] newArray(int size) {
            return new AppRankSubInfo[size];
        }
    }
}
