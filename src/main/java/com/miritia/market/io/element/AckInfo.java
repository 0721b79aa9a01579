/*
 * Holds a status code, message text, two page counts, a code string and two ids with getters and
 * setters. It also flattens them to and from a Parcel, so the object can travel in an Intent or
 * Bundle.
 */
package com.miritia.market.io.element;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 应用添加/取消操作的返回信息
 * */
public class AckInfo implements Parcelable {
    private int status;
    /** 错误信息*/
    private String msg;
    private int pageCount;
    private int pages;
    private String code;
    private int collectionId;
    private int inid;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public int getInid() {
        return inid;
    }

    public void setInid(int inid) {
        this.inid = inid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (status, msg, pageCount, pages, code, collectionId, inid) is the
        // read order in AckInfo(Parcel); a new field must be added at the same place in both.
        dest.writeInt(this.status);
        // writeString accepts null, so an unset msg or code reads back as null.
        dest.writeString(this.msg);
        dest.writeInt(this.pageCount);
        dest.writeInt(this.pages);
        dest.writeString(this.code);
        dest.writeInt(this.collectionId);
        dest.writeInt(this.inid);
    }

    /**
     * Leaves every int at 0 and both strings null until the setters run.
     */
    public AckInfo() {
    }

    protected AckInfo(Parcel in) {
        this.status = in.readInt();
        this.msg = in.readString();
        this.pageCount = in.readInt();
        this.pages = in.readInt();
        this.code = in.readString();
        this.collectionId = in.readInt();
        this.inid = in.readInt();
    }

    /**
     * Android looks up this Creator by its name to rebuild AckInfo objects and arrays.
     */
    public static final Parcelable.Creator<AckInfo> CREATOR = new AckInfoCreator();

    @Override
    public String toString() {
        return "AckInfo{" +
                "status=" + status +
                ", msg='" + msg + '\'' +
                ", pagecount=" + pageCount +
                ", pages=" + pages +
                ", code='" + code + '\'' +
                ", collectionId=" + collectionId +
                ", inid=" + inid +
                '}';
    }

    /**
     * Calls the protected Parcel constructor, which only code in this package or in subclasses can
     * reach.
     */
    static class AckInfoCreator implements Parcelable.Creator<AckInfo> {
        @Override
        public AckInfo createFromParcel(Parcel source) {
            return new AckInfo(source);
        }

        @Override
        public AckInfo[] newArray(int size) {
            return new AckInfo[size];
        }
    }
}
