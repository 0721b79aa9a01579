/*
 * Holds a plain record of nine fields and lets Android pass it between components as a Parcelable.
 * writeToParcel flattens the fields in a fixed sequence, and the Parcel constructor, reached
 * through CREATOR, reads them back in exactly that sequence. A Parcel stores values by position
 * with no field names, so the two methods must stay in step. The no-argument constructor plus
 * setters is the other way to build an instance.
 */
package com.miritia.market.io.element.UserInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class ExInfo implements Parcelable {

    private int exId;
    private String title;
    private int price;
    private int portion;
    private int dayExc;
    private String thumb;
    private String endTime;
    private int listOrder;
    private int status;

    public int getExId() {
        return exId;
    }

    public void setExId(int exId) {
        this.exId = exId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPortion() {
        return portion;
    }

    public void setPortion(int portion) {
        this.portion = portion;
    }

    public int getDayExc() {
        return dayExc;
    }

    public void setDayExc(int dayExc) {
        this.dayExc = dayExc;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        // 0 signals that none of the flattened fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout of the Parcel: ints and strings interleaved, with a null title,
        // thumb or endTime written as null and read back as null. A new field must go at the same
        // position here and in ExInfo(Parcel).
        dest.writeInt(this.exId);
        dest.writeString(this.title);
        dest.writeInt(this.price);
        dest.writeInt(this.portion);
        dest.writeInt(this.dayExc);
        dest.writeString(this.thumb);
        dest.writeString(this.endTime);
        dest.writeInt(this.listOrder);
        dest.writeInt(this.status);
    }

    public ExInfo() {
    }

    /**
     * Reads in the same int/string sequence as writeToParcel. Swapping two reads of the same type
     * silently mixes values, and swapping an int with a string misreads every later field.
     */
    protected ExInfo(Parcel in) {
        this.exId = in.readInt();
        this.title = in.readString();
        this.price = in.readInt();
        this.portion = in.readInt();
        this.dayExc = in.readInt();
        this.thumb = in.readString();
        this.endTime = in.readString();
        this.listOrder = in.readInt();
        this.status = in.readInt();
    }

    /**
     * Android looks up this public static field by name when unparceling. newArray(3), for
     * example, gives an array with three null slots.
     */
    public static final Parcelable.Creator<ExInfo> CREATOR = new Parcelable.Creator<ExInfo>() {
        @Override
        public ExInfo createFromParcel(Parcel source) {
            return new ExInfo(source);
        }

        @Override
        public ExInfo[] newArray(int size) {
            return new ExInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ExInfo{" +
                "exId=" + exId +
                ", title='" + title + '\'' +
                ", price=" + price +
                ", portion=" + portion +
                ", dayExc=" + dayExc +
                ", thumb='" + thumb + '\'' +
                ", endTime='" + endTime + '\'' +
                ", listOrder=" + listOrder +
                ", status=" + status +
                '}';
    }
}
