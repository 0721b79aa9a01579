/*
 * Holds an app's title, version, package, icon, version code, status and total size, and passes it
 * between components as a Parcelable.
 */
package com.miritia.market.model.member;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class NavAppInfo implements Parcelable{
	public String titleString;
	public String versionString;
	public String packageString;
	/**
	 * Not written to the parcel, so an instance rebuilt by createFromParcel has a null icon.
	 */
	public Drawable iconDrawable ;
	public int versionCode ;
	public int status ;
	public String totalsize;
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NavAppInfo> CREATOR = new Creator<NavAppInfo>() {
		
		@Override
		public NavAppInfo[] newArray(int size) {
			return new NavAppInfo[size];
		}
		
		@Override
		public NavAppInfo createFromParcel(Parcel source) {
			NavAppInfo app = new NavAppInfo();
			app.packageString = source.readString();
			app.titleString = source.readString();
			app.versionString = source.readString();
			app.versionCode = source.readInt();
			app.status = source.readInt();
			app.totalsize =source.readString();
			return app;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageString);
		dest.writeString(titleString);
		dest.writeString(versionString);
		dest.writeInt(versionCode);	
		dest.writeInt(status);	
		dest.writeString(totalsize);
	}
	/** cache size in bytes, measured by the clean-up screen (not parcelled) */
	public long cachesize;
}
