/*
 * Pairs a tag label with its pinyin initials and parcels them as two Strings, tag first, then py.
 * Both stay null until set; null Strings survive the parcel round trip as null.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTagInfo implements Parcelable {
    private String tag;//类型
    private String py;//拼音首字母

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPy() {
        return py;
    }

    public void setPy(String py) {
        this.py = py;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with the Parcel constructor below; swapping one side only
        // would exchange tag and py on arrival.
        dest.writeString(this.tag);
        dest.writeString(this.py);
    }

    public AppTagInfo() {
    }

    /**
     * Reads tag then py, mirroring writeToParcel.
     */
    protected AppTagInfo(Parcel in) {
        this.tag = in.readString();
        this.py = in.readString();
    }

    public static final Parcelable.Creator<AppTagInfo> CREATOR = new AppTagInfoCreator();

    @Override
    public String toString() {
        return "AppTagInfo{" +
                "tag='" + tag + '\'' +
                ", py='" + py + '\'' +
                '}';
    }

    static class AppTagInfoCreator implements Parcelable.Creator<AppTagInfo> {
        @Override
        public AppTagInfo createFromParcel(Parcel source) {
            return new AppTagInfo(source);
        }

        @Override
        public AppTagInfo[] newArray(int size) {
            return new AppTagInfo[size];
        }
    }
}
