/*
 * Holds one gift record as strings and passes it between components as a Parcelable. writeToParcel
 * and createFromParcel share one fixed order that differs from the declaration order, with catid,
 * price and softid last, so both must change together.
 */
package com.miritia.market.model.member;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftInfo implements Parcelable {
	/**
	 * Every field starts as an empty string, and starttime as "0", so a freshly built instance has
	 * no null fields; a parcel round trip carries whatever was written, including null.
	 */
	public String id = "";
	public String softid = "";
	public String thumbrul = "";
	public String title = "";
	public String code = "";
	public String state = "";
	public String starttime = "0";
	public String catid = "";
	public String endtime = "";
	public String type = "";
	public String content = "";
	public String totalnum = "";
	public String surplus = "";
	public String prename = "";
	public String price = "";

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<GiftInfo> CREATOR = new Creator<GiftInfo>() {
		
		@Override
		public GiftInfo[] newArray(int size) {
			
			return new GiftInfo[size];
		}
		
		@Override
		public GiftInfo createFromParcel(Parcel source) {
			GiftInfo info = new GiftInfo();
			info.id = source.readString();
			info.thumbrul = source.readString();
			info.title = source.readString();
			info.code = source.readString();
			info.state = source.readString();
			info.starttime = source.readString();
			info.endtime = source.readString();
			info.type = source.readString();
			info.content = source.readString();
			info.totalnum = source.readString();
			info.surplus = source.readString();
			info.prename = source.readString();
			info.catid = source.readString();
			info.price = source.readString();
			info.softid = source.readString();
			return info;
		}
	};

	/**
	 * Writes 15 strings, id first and softid last; createFromParcel reads them back in this same
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(thumbrul);
		parcel.writeString(title);
		parcel.writeString(code);
		parcel.writeString(state);
		parcel.writeString(starttime);
		parcel.writeString(endtime);
		parcel.writeString(type);
		parcel.writeString(content);
		parcel.writeString((totalnum));
		parcel.writeString(surplus);
		parcel.writeString(prename);
		parcel.writeString(catid);
		parcel.writeString(price);
		parcel.writeString(softid);

	}

}
