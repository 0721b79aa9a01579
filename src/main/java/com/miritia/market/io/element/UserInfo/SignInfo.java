/*
 * Holds two ints, lastSign and coin, behind setters that return this for chaining. writeToParcel
 * stores them as two consecutive ints, and SignInfo(Parcel), reached through CREATOR, reads them
 * back in the same order.
 */
package com.miritia.market.io.element.UserInfo;

import android.os.Parcel;
import android.os.Parcelable;

public class SignInfo implements Parcelable {

    private int lastSign;
    private int coin;

    public int getLastSign() {
        return lastSign;
    }

    public SignInfo setLastSign(int lastSign) {
        this.lastSign = lastSign;
        return this;
    }

    public int getCoin() {
        return coin;
    }

    public SignInfo setCoin(int coin) {
        this.coin = coin;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lastSign goes first and coin second. The reader depends on this order, and swapping it
        // here alone would exchange the two values on arrival.
        dest.writeInt(this.lastSign);
        dest.writeInt(this.coin);
    }

    public SignInfo() {
    }

    protected SignInfo(Parcel in) {
        this.lastSign = in.readInt();
        this.coin = in.readInt();
    }

    public static final Creator<SignInfo> CREATOR = new Creator<SignInfo>() {
        @Override
        public SignInfo createFromParcel(Parcel source) {
            return new SignInfo(source);
        }

        @Override
        public SignInfo[] newArray(int size) {
            return new SignInfo[size];
        }
    };


    @Override
    public String toString() {
        return "SignInfo{" +
                "lastSign=" + lastSign +
                ", coin=" + coin +
                '}';
    }
}
