/*
 * A special topic with its id, banner image in thumb, and title, passed between components as a
 * Parcel. Its setters return this, so values can be chained in one expression. getPicUrl returns
 * the same thumb value as getThumb. The parcel order is specialId, thumb, title on both the write
 * and the read side.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专题
 */
public class SpecialInfo implements Parcelable {
    private int specialId;//专题id
    private String thumb;//专题banner
    private String title;//专题标题

    public int getSpecialId() {
        return specialId;
    }

    /**
     * Returns this so calls chain, e.g. new SpecialInfo().setSpecialId(id).setTitle(t).
     */
    public SpecialInfo setSpecialId(int specialId) {
        this.specialId = specialId;
        return this;
    }

    public String getThumb() {
        return thumb;
    }

    public SpecialInfo setThumb(String thumb) {
        this.thumb = thumb;
        return this;
    }

    /** The banner picture: thumb holds it (see its comment). */
    public String getPicUrl() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public SpecialInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first and then the two Strings, which the Parcel constructor must read in
        // this same order.
        dest.writeInt(this.specialId);
        dest.writeString(this.thumb);
        dest.writeString(this.title);
    }

    public SpecialInfo() {
    }

    /**
     * Mirrors writeToParcel; swapping the two readString calls would put the title into thumb.
     */
    protected SpecialInfo(Parcel in) {
        this.specialId = in.readInt();
        this.thumb = in.readString();
        this.title = in.readString();
    }

    public static final Creator<SpecialInfo> CREATOR = new SpecialInfoCreator();

    @Override
    public String toString() {
        return "SpecialInfo{" +
                "specialId=" + specialId +
                ", thumb='" + thumb + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    static class SpecialInfoCreator implements Parcelable.Creator<SpecialInfo> {
        @Override
        public SpecialInfo createFromParcel(Parcel source) {
            return new SpecialInfo(source);
        }

        @Override
        public SpecialInfo[] newArray(int size) {
            return new SpecialInfo[size];
        }
    }
}
