/*
 * Holds a special-topic record with getters, setters, two alias getters and Parcel conversion. The
 * record has an id, title, thumbnail, time and format strings, banner, button name, link and a
 * list of CustomTypeInfo entries.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 *  专题数据
 * */
public class AppCustomInfo implements Parcelable {

    private int customId;
    private String title;
    private String thumb;
    private String time;
    private String format;
    private String banner;
    private String btnName;
    private String url;
    /**
     * Shared with getTypeList; both getters return this same list object, so a change made through
     * one is seen through the other.
     */
    private List<CustomTypeInfo> typeInfos;

    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public List<CustomTypeInfo> getTypeInfos() {
        return typeInfos;
    }

    public void setTypeInfos(List<CustomTypeInfo> typeInfos) {
        // Replaces the list reference; the passed list itself is kept, not copied.
        this.typeInfos = typeInfos;
    }

    /** The same list as getTypeInfos (the name the screens use). */
    public List<CustomTypeInfo> getTypeList() {
        return typeInfos;
    }

    /** The same value as getCustomId (the name the screens use). */
    public int getId() {
        return customId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AppCustomInfo() {
        // Starts with an empty list, so both list getters return non-null on a fresh object.
        typeInfos = new ArrayList<>();
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    @Override
    public String toString() {
        // Includes the full typeInfos list through each entry's toString.
        return "AppCustomInfo{" +
                "customId=" + customId +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", time='" + time + '\'' +
                ", format='" + format + '\'' +
                ", banner='" + banner + '\'' +
                ", btnName='" + btnName + '\'' +
                ", url='" + url + '\'' +
                ", typeInfos=" + typeInfos +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is customId, then the seven strings in declaration order, then the typed
        // list; AppCustomInfo(Parcel) reads the same sequence.
        dest.writeInt(this.customId);
        dest.writeString(this.title);
        dest.writeString(this.thumb);
        dest.writeString(this.time);
        dest.writeString(this.format);
        dest.writeString(this.banner);
        dest.writeString(this.btnName);
        dest.writeString(this.url);
        // Each CustomTypeInfo is flattened by its own writeToParcel; a null list is written as
        // null and reads back as null.
        dest.writeTypedList(this.typeInfos);
    }

    protected AppCustomInfo(Parcel in) {
        this.customId = in.readInt();
        this.title = in.readString();
        this.thumb = in.readString();
        this.time = in.readString();
        this.format = in.readString();
        this.banner = in.readString();
        this.btnName = in.readString();
        this.url = in.readString();
        // Uses CustomTypeInfo.CREATOR to rebuild each entry of the list.
        this.typeInfos = in.createTypedArrayList(CustomTypeInfo.CREATOR);
    }

    /**
     * Android reads this field by name to unparcel AppCustomInfo objects and arrays.
     */
    public static final Creator<AppCustomInfo> CREATOR = new AppCustomInfoCreator();

    static class AppCustomInfoCreator implements Parcelable.Creator<AppCustomInfo> {
        @Override
        public AppCustomInfo createFromParcel(Parcel source) {
            return new AppCustomInfo(source);
        }

        @Override
        public AppCustomInfo[] newArray(int size) {
            // Returns an array of the given length with every slot null.
            return new AppCustomInfo[size];
        }
    }
}
