/*
 * Holds two AppInfo lists, packages with an upgrade available and packages marked as ignored, and
 * parcels them in that order. Both lists share one element type, so a mismatch in order between
 * writeToParcel and the Parcel constructor would silently swap them. The no-arg constructor gives
 * two empty lists; a list set to null parcels as a count of -1 and reads back as null.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UpgradeInfo implements Parcelable {
    private List<AppInfo> upgradeInfos;//有升级的包
    private List<AppInfo> ignoreInfos;//忽略的包

    public List<AppInfo> getUpgradeInfos() {
        return upgradeInfos;
    }

    public void setUpgradeInfos(List<AppInfo> upgradeInfos) {
        this.upgradeInfos = upgradeInfos;
    }

    public List<AppInfo> getIgnoreInfos() {
        return ignoreInfos;
    }

    public void setIgnoreInfos(List<AppInfo> ignoreInfos) {
        this.ignoreInfos = ignoreInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Upgrade list first, then the ignored list, each as a count followed by each AppInfo.
        dest.writeTypedList(this.upgradeInfos);
        dest.writeTypedList(this.ignoreInfos);
    }

    public UpgradeInfo() {
        // Both lists start empty so callers can add entries without null checks.
        upgradeInfos = new ArrayList<>();
        ignoreInfos = new ArrayList<>();
    }

    protected UpgradeInfo(Parcel in) {
        // Reads the upgrade list, then the ignored list, rebuilding each element with
        // AppInfo.CREATOR.
        this.upgradeInfos = in.createTypedArrayList(AppInfo.CREATOR);
        this.ignoreInfos = in.createTypedArrayList(AppInfo.CREATOR);
    }

    public static final Parcelable.Creator<UpgradeInfo> CREATOR = new UpgradeInfoCreator();

    @Override
    public String toString() {
        return "UpgradeInfo{" +
                "upgradeInfos=" + upgradeInfos +
                ", ignoreInfos=" + ignoreInfos +
                '}';
    }

    static class UpgradeInfoCreator implements Parcelable.Creator<UpgradeInfo> {
        @Override
        public UpgradeInfo createFromParcel(Parcel source) {
            return new UpgradeInfo(source);
        }

        @Override
        public UpgradeInfo[] newArray(int size) {
            return new UpgradeInfo[size];
        }
    }
}
