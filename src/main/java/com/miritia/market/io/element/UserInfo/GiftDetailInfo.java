/*
 * Carries a record of ten fields as a Parcelable, so it can travel inside an Intent or Bundle.
 * writeToParcel and GiftDetailInfo(Parcel) share one positional layout that interleaves ints and
 * strings. CREATOR is the entry Android uses to rebuild an instance from that layout. toString
 * formats the fields into a single line of text.
 */
package com.miritia.market.io.element.UserInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftDetailInfo implements Parcelable {

    private int giftId;
    private int softId;
    private String endTime;
    private int libaoTotal;
    private int price;

    private int usedLibao;
    private String title;
    private String thumb;
    private String content;
    private String apk;

    public int getGiftId() {
        return giftId;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public int getSoftId() {
        return softId;
    }

    public void setSoftId(int softId) {
        this.softId = softId;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getLibaoTotal() {
        return libaoTotal;
    }

    public void setLibaoTotal(int libaoTotal) {
        this.libaoTotal = libaoTotal;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getUsedLibao() {
        return usedLibao;
    }

    public void setUsedLibao(int usedLibao) {
        this.usedLibao = usedLibao;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: int giftId, int softId, string endTime, then the ints libaoTotal, price and
        // usedLibao, then four strings. endTime sits among the ints, so it must keep that exact
        // position when fields are added here and in the reader.
        dest.writeInt(this.giftId);
        dest.writeInt(this.softId);
        dest.writeString(this.endTime);
        dest.writeInt(this.libaoTotal);
        dest.writeInt(this.price);
        dest.writeInt(this.usedLibao);
        dest.writeString(this.title);
        dest.writeString(this.thumb);
        dest.writeString(this.content);
        dest.writeString(this.apk);
    }

    /**
     * Builds an instance with every int at 0 and every string null, to be filled through the
     * setters.
     */
    public GiftDetailInfo() {
    }

    /**
     * Mirrors writeToParcel read for read. A mismatch in count or type shifts every value after
     * it.
     */
    protected GiftDetailInfo(Parcel in) {
        this.giftId = in.readInt();
        this.softId = in.readInt();
        this.endTime = in.readString();
        this.libaoTotal = in.readInt();
        this.price = in.readInt();
        this.usedLibao = in.readInt();
        this.title = in.readString();
        this.thumb = in.readString();
        this.content = in.readString();
        this.apk = in.readString();
    }

    /**
     * Required public static field that Android's Parcelable machinery finds by name;
     * createFromParcel only delegates to the protected constructor.
     */
    public static final Parcelable.Creator<GiftDetailInfo> CREATOR = new Parcelable.Creator<GiftDetailInfo>() {
        @Override
        public GiftDetailInfo createFromParcel(Parcel source) {
            return new GiftDetailInfo(source);
        }

        @Override
        public GiftDetailInfo[] newArray(int size) {
            return new GiftDetailInfo[size];
        }
    };

    @Override
    public String toString() {
        return "GiftDetailInfo{" +
                "giftId=" + giftId +
                ", softId=" + softId +
                ", endTime='" + endTime + '\'' +
                ", libaoTotal=" + libaoTotal +
                ", price=" + price +
                ", usedLibao=" + usedLibao +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", contnet='" + content + '\'' +
                ", apk='" + apk + '\'' +
                '}';
    }
}
