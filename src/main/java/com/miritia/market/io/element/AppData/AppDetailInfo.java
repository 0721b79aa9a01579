/*
 * Holds an app's detail record with getters, setters and Parcel conversion. The record has ids and
 * counters as ints, text values such as hasViruses, hasAd and charges as strings, an image list of
 * strings, a tag list and a version string. The Parcel layout does not follow the declaration
 * order. writeToParcel and AppDetailInfo(Parcel) share their own sequence of 22 values, and any
 * change must keep that sequence, not the field list, in step.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用详细内容
 */
public class AppDetailInfo implements Parcelable {
    /**
     * The int fields are 0 when not set; their meanings come from the data source and are not
     * checked here.
     */
    private int modelId;
    private int official;
    private int hot;
    private int first;
    private int catid;
    private int serverId;
    private int fltype;
    private int gift;
    private String extraInfo;
    private String ftype;
    private String hasViruses;
    private String hasAd;
    private String hasUserData;
    private String authority;
    private String charges;
    private String commentId;
    private String commentTitle;
    private String commentUrl;
    /**
     * images has no default: it is null on a fresh object until setImages runs.
     */
    private List<String> images;
    private List<AppTagInfo> tagInfos;
    /** 应用版本号 */
    private String version; 

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    /**
     * Reads hotCount, which is declared further down in the class and is a separate field from
     * hot.
     */
    public int getHotCount() {
        return hotCount;
    }

    public void setHotCount(int hotCount) {
        this.hotCount = hotCount;
    }

    public String getHasViruses() {
        return hasViruses;
    }

    public void setHasViruses(String hasViruses) {
        this.hasViruses = hasViruses;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getHasAd() {
        return hasAd;
    }

    public void setHasAd(String hasAd) {
        this.hasAd = hasAd;
    }

    public int getOfficial() {
        return official;
    }

    public void setOfficial(int official) {
        this.official = official;
    }

    public String getHasUserData() {
        return hasUserData;
    }

    public void setHasUserData(String hasUserData) {
        this.hasUserData = hasUserData;
    }

    public int getHot() {
        return hot;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public int getCatid() {
        return catid;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * hotcount
     */

    private int hotCount;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public int getFltype() {
        return fltype;
    }

    public void setFltype(int fltype) {
        this.fltype = fltype;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public void setCommentUrl(String commentUrl) {
        this.commentUrl = commentUrl;
    }

    public List<AppTagInfo> getTagInfos() {
        return tagInfos;
    }

    public void setTagInfos(List<AppTagInfo> tagInfos) {
        this.tagInfos = tagInfos;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // images is written first as a string list; a null list is written so that
        // createStringArrayList returns null for it.
        dest.writeStringList(this.images);
        dest.writeString(this.ftype);
        // hotCount follows ftype here even though it is declared near the end of the class; the
        // reader takes it at this same position.
        dest.writeInt(this.hotCount);
        dest.writeString(this.hasViruses);
        dest.writeString(this.hasAd);
        dest.writeString(this.hasUserData);
        dest.writeString(this.authority);
        dest.writeString(this.charges);
        dest.writeString(this.extraInfo);
        dest.writeString(this.commentId);
        dest.writeInt(this.modelId);
        dest.writeString(this.commentTitle);
        dest.writeString(this.commentUrl);
        // From here the ints official, hot, first, catid, serverId, fltype and gift run in a row,
        // each read back with readInt in the same order.
        dest.writeInt(this.official);
        dest.writeInt(this.hot);
        dest.writeInt(this.first);
        dest.writeInt(this.catid);
        dest.writeInt(this.serverId);
        dest.writeInt(this.fltype);
        dest.writeInt(this.gift);
        // The tags are written as a typed list, each by AppTagInfo's own writeToParcel, and read
        // back with AppTagInfo.CREATOR.
        dest.writeTypedList(this.tagInfos);
        // version is the last value; a new field added after it must also be read after it in
        // AppDetailInfo(Parcel).
        dest.writeString(this.version);
    }

    public AppDetailInfo() {
        // Only tagInfos gets an empty list; images stays null.
        tagInfos = new ArrayList<>();
    }

    protected AppDetailInfo(Parcel in) {
        // Reads the 22 values in the exact sequence writeToParcel wrote them; swapping two lines
        // shifts every later field.
        this.images = in.createStringArrayList();
        this.ftype = in.readString();
        this.hotCount = in.readInt();
        this.hasViruses = in.readString();
        this.hasAd = in.readString();
        this.hasUserData = in.readString();
        this.authority = in.readString();
        this.charges = in.readString();
        this.extraInfo = in.readString();
        this.commentId = in.readString();
        this.modelId = in.readInt();
        this.commentTitle = in.readString();
        this.commentUrl = in.readString();
        this.official = in.readInt();
        this.hot = in.readInt();
        this.first = in.readInt();
        this.catid = in.readInt();
        this.serverId = in.readInt();
        this.fltype = in.readInt();
        this.gift = in.readInt();
        // Yields null when a null tag list was written, unlike the empty list from the default
        // constructor.
        this.tagInfos = in.createTypedArrayList(AppTagInfo.CREATOR);
        this.version = in.readString();
    }

    /**
     * Android finds this Creator by the name CREATOR when rebuilding AppDetailInfo objects or
     * arrays.
     */
    public static final Creator<AppDetailInfo> CREATOR = new AppDetailInfoCreator();

    @Override
    public String toString() {
        // Prints images and tagInfos through their own toString output.
        return "AppDetailInfo{" +
                "images=" + images +
                ", ftype='" + ftype + '\'' +
                ", hotcount=" + hotCount +
                ", hasviruses='" + hasViruses + '\'' +
                ", hasad='" + hasAd + '\'' +
                ", hasuserdata='" + hasUserData + '\'' +
                ", authority='" + authority + '\'' +
                ", charges='" + charges + '\'' +
                ", commentId='" + commentId + '\'' +
                ", modelId=" + modelId +
                ", commentTitle='" + commentTitle + '\'' +
                ", commentUrl='" + commentUrl + '\'' +
                ", official=" + official +
                ", hot=" + hot +
                ", first=" + first +
                ", catid=" + catid +
                ", serverId=" + serverId +
                ", fltype=" + fltype +
                ", gift=" + gift +
                ", tagInfos=" + tagInfos +
                '}';
    }

    static class AppDetailInfoCreator implements Parcelable.Creator<AppDetailInfo> {
        @Override
        public AppDetailInfo createFromParcel(Parcel source) {
            return new AppDetailInfo(source);
        }

        @Override
        public AppDetailInfo[] newArray(int size) {
            // Returns an array of the given size with all elements null.
            return new AppDetailInfo[size];
        }
    }
}
