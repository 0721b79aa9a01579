/*
 * Describes one ranking category, with a name, a type id and a description, plus its sub-rankings.
 * Each sub-ranking is an AppRankSubInfo with its own AppInfo list, so a three-level tree is
 * parceled in one call. writeToParcel passes the list to writeTypedList, which runs each element's
 * own writeToParcel. The Parcel constructor reads the fields back in the same order, using
 * AppRankSubInfo.CREATOR for the list.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用排行榜
 */

public class AppRankInfo implements Parcelable {
    private String name;//排行榜类型名称
    private int rankTypeId;//排行榜类ID
    private String desc;//描述
    /**
     * Starts as an empty list from the no-arg constructor. setSubInfos can replace it with null; a
     * null list is parceled as a count of -1 and read back as null.
     */
    private List<AppRankSubInfo> subInfos;//子类程序

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRankTypeId() {
        return rankTypeId;
    }

    public void setRankTypeId(int rankTypeId) {
        this.rankTypeId = rankTypeId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<AppRankSubInfo> getSubInfos() {
        return subInfos;
    }

    public void setSubInfos(List<AppRankSubInfo> subInfos) {
        this.subInfos = subInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.rankTypeId);
        dest.writeString(this.desc);
        // writeTypedList writes the element count and then each element, so the list's order is
        // kept.
        dest.writeTypedList(this.subInfos);
    }

    public AppRankInfo() {
        // Starting empty lets callers add sub-rankings without a null check.
        subInfos = new ArrayList<>();
    }

    /**
     * Field order must match writeToParcel: name, rankTypeId, desc, then the sub-ranking list.
     */
    protected AppRankInfo(Parcel in) {
        this.name = in.readString();
        this.rankTypeId = in.readInt();
        this.desc = in.readString();
        this.subInfos = in.createTypedArrayList(AppRankSubInfo.CREATOR);
    }

    public static final Parcelable.Creator<AppRankInfo> CREATOR = new AppRankInfoCreator();


    @Override
    public String toString() {
        return "AppRankInfo{" +
                "name='" + name + '\'' +
                ", rankTypeId=" + rankTypeId +
                ", desc='" + desc + '\'' +
                ", subInfos=" + subInfos +
                '}';
    }

    static class AppRankInfoCreator implements Parcelable.Creator<AppRankInfo> {
        @Override
        public AppRankInfo createFromParcel(Parcel source) {
            return new AppRankInfo(source);
        }

        @Override
        public AppRankInfo[] newArray(int size) {
            return new AppRankInfo[size];
        }
    }
}
