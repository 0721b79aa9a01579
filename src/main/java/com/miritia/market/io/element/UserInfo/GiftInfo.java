/*
 * Holds fourteen fields of one record and moves it through Parcels. Every setter returns this, so
 * a value can be built in one chained expression. Values flow from the setters into the fields,
 * through writeToParcel into a Parcel, and back through CREATOR into GiftInfo(Parcel). That
 * constructor's read order must match the write order field by field. toString renders a one-line
 * summary.
 */
package com.miritia.market.io.element.UserInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftInfo implements Parcelable {

    private int giftId;
    private String prename;
    private String thumb;
    private String code;
    private String starttime;

    private String endtime;
    private int libaoTotal;
    private int usedLibao;
    private int price;
    private String note;
    private int total;

    private int count;
    private String btnTpis;
    private int btnStatus;

    public int getGiftId() {
        return giftId;
    }

    /**
     * Returns this for chaining. For example, new
     * GiftInfo().setGiftId(12).setCode("A1").setPrice(5) leaves giftId 12, code "A1" and price 5,
     * with every other field at its default of 0 or null.
     */
    public GiftInfo setGiftId(int giftId) {
        this.giftId = giftId;
        return this;
    }

    public String getPrename() {
        return prename;
    }

    public GiftInfo setPrename(String prename) {
        this.prename = prename;
        return this;
    }

    public String getThumb() {
        return thumb;
    }

    public GiftInfo setThumb(String thumb) {
        this.thumb = thumb;
        return this;
    }

    public String getCode() {
        return code;
    }

    public GiftInfo setCode(String code) {
        this.code = code;
        return this;
    }

    public String getStarttime() {
        return starttime;
    }

    public GiftInfo setStarttime(String starttime) {
        this.starttime = starttime;
        return this;
    }

    public String getEndtime() {
        return endtime;
    }

    public GiftInfo setEndtime(String endtime) {
        this.endtime = endtime;
        return this;
    }

    public int getLibaoTotal() {
        return libaoTotal;
    }

    public GiftInfo setLibaoTotal(int libaoTotal) {
        this.libaoTotal = libaoTotal;
        return this;
    }

    public int getUsedLibao() {
        return usedLibao;
    }

    public GiftInfo setUsedLibao(int usedLibao) {
        this.usedLibao = usedLibao;
        return this;
    }

    public int getPrice() {
        return price;
    }

    public GiftInfo setPrice(int price) {
        this.price = price;
        return this;
    }

    public String getNote() {
        return note;
    }

    public GiftInfo setNote(String note) {
        this.note = note;
        return this;
    }

    public int getTotal() {
        return total;
    }

    public GiftInfo setTotal(int total) {
        this.total = total;
        return this;
    }

    public int getCount() {
        return count;
    }

    public GiftInfo setCount(int count) {
        this.count = count;
        return this;
    }

    public String getBtnTpis() {
        return btnTpis;
    }

    public GiftInfo setBtnTpis(String btnTpis) {
        this.btnTpis = btnTpis;
        return this;
    }

    public int getBtnStatus() {
        return btnStatus;
    }

    public GiftInfo setBtnStatus(int btnStatus) {
        this.btnStatus = btnStatus;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fixed layout: giftId, then five strings from prename to endtime, then three ints, note,
        // two ints, btnTpis and btnStatus. The reader consumes values by position, so a new field
        // goes at the same place here and in GiftInfo(Parcel).
        dest.writeInt(this.giftId);
        dest.writeString(this.prename);
        dest.writeString(this.thumb);
        dest.writeString(this.code);
        dest.writeString(this.starttime);
        dest.writeString(this.endtime);
        dest.writeInt(this.libaoTotal);
        dest.writeInt(this.usedLibao);
        dest.writeInt(this.price);
        dest.writeString(this.note);
        dest.writeInt(this.total);
        dest.writeInt(this.count);
        dest.writeString(this.btnTpis);
        dest.writeInt(this.btnStatus);
    }

    /**
     * Starting point for chained setters; all ints begin at 0 and all strings at null.
     */
    public GiftInfo() {
    }

    /**
     * Reads the fourteen values back in write order. A string written as null, for example code,
     * comes back as null.
     */
    protected GiftInfo(Parcel in) {
        this.giftId = in.readInt();
        this.prename = in.readString();
        this.thumb = in.readString();
        this.code = in.readString();
        this.starttime = in.readString();
        this.endtime = in.readString();
        this.libaoTotal = in.readInt();
        this.usedLibao = in.readInt();
        this.price = in.readInt();
        this.note = in.readString();
        this.total = in.readInt();
        this.count = in.readInt();
        this.btnTpis = in.readString();
        this.btnStatus = in.readInt();
    }

    /**
     * Creator is reachable unqualified because GiftInfo implements Parcelable. Android finds this
     * field by name when unparceling, and newArray(n) returns n null entries.
     */
    public static final Creator<GiftInfo> CREATOR = new Creator<GiftInfo>() {
        @Override
        public GiftInfo createFromParcel(Parcel source) {
            return new GiftInfo(source);
        }

        @Override
        public GiftInfo[] newArray(int size) {
            return new GiftInfo[size];
        }
    };


    @Override
    public String toString() {
        return "GiftInfo{" +
                "giftId=" + giftId +
                ", prename='" + prename + '\'' +
                ", thumb='" + thumb + '\'' +
                ", code='" + code + '\'' +
                ", starttime='" + starttime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", libaoTotal=" + libaoTotal +
                ", usedLibao=" + usedLibao +
                ", price=" + price +
                ", total=" + total +
                ", count=" + count +
                ", btnTpis='" + btnTpis + '\'' +
                ", btnStatus=" + btnStatus +
                '}';
    }
}
