/*
 * Holds the keyword currently typed into search along with an adid, and parcels both. Its setters
 * return this, so a value can be built in one expression such as new
 * InputWordInfo().setInputword(text).setAdid(id).
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 搜索的当前输入的关键字
 */
public class InputWordInfo implements Parcelable {
    private String inputword;//输入文字
    /**
     * 0 until setAdid is called.
     */
    private int adid;

    public String getInputword() {
        return inputword;
    }

    /**
     * Returns this so calls can be chained.
     */
    public InputWordInfo setInputword(String inputword) {
        this.inputword = inputword;
        return this;
    }

    public int getAdid() {
        return adid;
    }

    public InputWordInfo setAdid(int adid) {
        this.adid = adid;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keyword first, then adid; the Parcel constructor reads them in this order.
        dest.writeString(this.inputword);
        dest.writeInt(this.adid);
    }

    public InputWordInfo() {
    }

    /**
     * Mirrors writeToParcel; a null keyword comes back as null.
     */
    protected InputWordInfo(Parcel in) {
        this.inputword = in.readString();
        this.adid = in.readInt();
    }

    public static final Creator<InputWordInfo> CREATOR = new InputWordInfoCreator();

    @Override
    public String toString() {
        return "InputWordInfo{" +
                "inputword='" + inputword + '\'' +
                ", adid=" + adid +
                '}';
    }

    static class InputWordInfoCreator implements Parcelable.Creator<InputWordInfo> {
        @Override
        public InputWordInfo createFromParcel(Parcel source) {
            return new InputWordInfo(source);
        }

        @Override
        public InputWordInfo[] newArray(int size) {
            return new InputWordInfo[size];
        }
    }
}
