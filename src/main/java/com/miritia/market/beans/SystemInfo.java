/*
 * Holds a device's model, version, IP address and root flag, and carries them through an Android
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order
 * (model, version, ip, then root), or the values land in the wrong fields. CREATOR is what the
 * platform calls to rebuild instances from a Parcel.
 */
package com.miritia.market.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemInfo implements Parcelable {

    private String model;
    private String version;
    private String ip;
    private boolean root;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.model);
        dest.writeString(this.version);
        dest.writeString(this.ip);
        // root is written as a single byte, 1 or 0, and reading treats any non-zero byte as true.
        dest.writeByte(this.root ? (byte) 1 : (byte) 0);
    }

    public SystemInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected SystemInfo(Parcel in) {
        this.model = in.readString();
        this.version = in.readString();
        this.ip = in.readString();
        this.root = in.readByte() != 0;
    }

    public static final Creator<SystemInfo> CREATOR = new Creator<SystemInfo>() {
        public SystemInfo createFromParcel(Parcel source) {
            return new SystemInfo(source);
        }

        public SystemInfo[] newArray(int size) {
            return new SystemInfo[size];
        }
    };

    /**
     * Unset strings print as null.
     */
    @Override
    public String toString() {
        return "SystemInfo{" +
                "model='" + model + '\'' +
                ", version='" + version + '\'' +
                ", ip='" + ip + '\'' +
                ", isRoot=" + root +
                '}';
    }
}
