/*
 * Pairs a type id with its name and parcels them as an int followed by a string. The setters
 * return this, so a value can be built in one expression, e.g. new
 * CustomTypeInfo().setTypeId(3).setTypeName("x").
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专题/自定义列表下的一个分类 (AppCustomInfo.getTypeInfos): its id and name.
 */
public class CustomTypeInfo implements Parcelable {
    private int typeId;
    private String typeName;

    public CustomTypeInfo() {
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Returns this for chaining rather than void.
     */
    public CustomTypeInfo setTypeId(int typeId) {
        this.typeId = typeId;
        return this;
    }

    public String getTypeName() {
        return typeName;
    }

    public CustomTypeInfo setTypeName(String typeName) {
        this.typeName = typeName;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the int first and then the string; both must change
        // together.
        dest.writeInt(typeId);
        dest.writeString(typeName);
    }

    protected CustomTypeInfo(Parcel in) {
        typeId = in.readInt();
        typeName = in.readString();
    }

    /**
     * Android rebuilds parceled values through this public static CREATOR field.
     */
    public static final Creator<CustomTypeInfo> CREATOR = new Creator<CustomTypeInfo>() {
        @Override
        public CustomTypeInfo createFromParcel(Parcel source) {
            return new CustomTypeInfo(source);
        }

        @Override
        public CustomTypeInfo[] newArray(int size) {
            return new CustomTypeInfo[size];
        }
    };

    @Override
    public String toString() {
        return "CustomTypeInfo{typeId=" + typeId + ", typeName='" + typeName + "'}";
    }
}
