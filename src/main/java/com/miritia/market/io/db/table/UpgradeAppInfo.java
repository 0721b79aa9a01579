/*
 * Holds an app id, an ignore value and the AppInfo of an upgrade, both as a LitePal table row
 * (through DataSupport) and as a Parcelable for passing between components. writeToParcel and the
 * Parcel constructor must handle the fields in the same order (appId, ignore, then appInfo),
 * because a Parcel is read back by position.
 */
package com.miritia.market.io.db.table;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritia.market.io.element.AppData.AppInfo;

import org.litepal.crud.DataSupport;

public class UpgradeAppInfo extends DataSupport implements Parcelable {
    private int appId;
    private int ignore;
    private AppInfo appInfo;

    public UpgradeAppInfo() {

    }


    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getIgnore() {
        return ignore;
    }

    public void setIgnore(int ignore) {
        this.ignore = ignore;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.appId);
        dest.writeInt(this.ignore);
        // appInfo is written with flags 0 and read back with AppInfo's class loader, which the
        // Parcel needs to find the concrete class.
        dest.writeParcelable(this.appInfo, 0);
    }

    protected UpgradeAppInfo(Parcel in) {
        this.appId = in.readInt();
        this.ignore = in.readInt();
        this.appInfo = in.readParcelable(AppInfo.class.getClassLoader());
    }

    /**
     * Android uses this Creator to rebuild instances from a Parcel; the field must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<UpgradeAppInfo> CREATOR = new UpgradeAppInfoCreator();

    @Override
    public String toString() {
        return "UpgradeAppInfo{" +
                "appId=" + appId +
                ", ignore=" + ignore +
                ", appInfo=" + appInfo +
                '}';
    }

    static class UpgradeAppInfoCreator implements Parcelable.Creator<UpgradeAppInfo> {
        @Override
        public UpgradeAppInfo createFromParcel(Parcel source) {
            return new UpgradeAppInfo(source);
        }

        @Override
        public UpgradeAppInfo[] newArray(int size) {
            return new UpgradeAppInfo[size];
        }
    }
}
