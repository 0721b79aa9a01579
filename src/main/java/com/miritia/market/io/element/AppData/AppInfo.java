/*
 * Holds one app or ad entry of the market: download link, titles, images, flags, rating, size,
 * package and version. It also holds the local download progress and a favorite mark, and carries
 * all of it between Android components as a Parcel. As a LitePal DataSupport subclass it can also
 * be saved through LitePal, where htype is marked ignored and gets no column. writeToParcel and
 * the Parcel constructor handle the same fields in one fixed order, and AppInfoCreator reaches
 * that constructor through CREATOR. clone makes a shallow field-by-field copy.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 应用相关数据信息
 */
public class AppInfo extends DataSupport implements Parcelable, Cloneable {
    private int id;
    private String apkUrl;//下载链接地址
    private String title;//应用名/广告文字
    private String thumb;//图标
    private String pic;//大图
    private String fltitle;//简介
    /**
     * The explicit 0 here and on hot, first, serverId and rate matches Java's default, so the
     * no-arg constructor leaves these flags and numbers at 0 until a setter or the Parcel
     * constructor sets them.
     */
    private int official = 0;
    private int hot = 0;//热门应用
    private int first = 0;//是否首发
    private String desc;
    private int serverId = 0;
    private float rate = 0f;//评分
    /**
     * Text, so the size comes already formatted and is kept apart from totalSize, which is a
     * number in bytes of progress state.
     */
    private String apkSize;//apk大小
    private String packageName;//包名
    private String version;//版本号
    private int hotcount;//下载量
    private int appId;//id
    private int adId;//id

    private String bigPic;//图片地址

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    /**
     * Uses downloadSpeed, which is declared further down; Java lets methods refer to fields
     * declared later in the class.
     */
    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getFltitle() {
        return fltitle;
    }

    public void setFltitle(String fltitle) {
        this.fltitle = fltitle;
    }

    public int getOfficial() {
        return official;
    }

    public void setOfficial(int official) {
        this.official = official;
    }

    public int getHot() {
        return hot;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public String getApkSize() {
        return apkSize;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getHotcount() {
        return hotcount;
    }

    public void setHotcount(int hotcount) {
        this.hotcount = hotcount;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getBigPic() {
        return bigPic;
    }

    public void setBigPic(String bigPic) {
        this.bigPic = bigPic;
    }

    /**
     * The progress fields are public and also have getters and setters, so code can change them
     * directly without going through a setter.
     */
    public long totalSize; //表示下载文件的总大小
    public long loadedSize; //表示已下载完成的文件大小
    public int downloadStatus; //表示下载状态
    public long downloadSpeed;//表示下载速度
    /**
     * Sent in a Parcel as a single byte, 1 for true and 0 for false; on reading, any non-zero byte
     * gives true.
     */
    public boolean favorite;//表示收藏

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setFavorite(boolean favorite) {

        this.favorite = favorite;
    }

    @Override
    public Object clone() {
        AppInfo o = null;
        try {
            o = (AppInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Leaves Strings null, numbers 0 and favorite false; callers fill the entry through the
     * setters.
     */
    public AppInfo() {

    }

    /**
     * LitePal skips this field when mapping columns, so htype is lost on a save and load through
     * the database but still travels in a Parcel.
     */
    @Column(ignore = true)
    private int htype;

    public int getHtype() {
        return htype;
    }

    public void setHtype(int htype) {
        this.htype = htype;
    }

    /**
     * The kind of entry in a list that mixes kinds (set by the request that built the list, e.g. 3 for
     * the apps of the online game market). Written to the parcel after htype.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reads in exactly the order writeToParcel writes. If a field is added, removed or moved on
     * one side only, every later read takes the bytes of a different field; for example, dropping
     * readFloat for rate would shift apkSize onto the wrong data. Only AppInfoCreator calls this
     * constructor.
     */
    protected AppInfo(Parcel in) {
        id = in.readInt();
        apkUrl = in.readString();
        title = in.readString();
        thumb = in.readString();
        pic = in.readString();
        fltitle = in.readString();
        official = in.readInt();
        hot = in.readInt();
        first = in.readInt();
        desc = in.readString();
        serverId = in.readInt();
        rate = in.readFloat();
        apkSize = in.readString();
        packageName = in.readString();
        version = in.readString();
        hotcount = in.readInt();
        appId = in.readInt();
        adId = in.readInt();
        bigPic = in.readString();
        totalSize = in.readLong();
        loadedSize = in.readLong();
        downloadStatus = in.readInt();
        downloadSpeed = in.readLong();
        // Reverses the 1/0 byte written for favorite.
        favorite = in.readByte() != 0;
        htype = in.readInt();
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(apkUrl);
        dest.writeString(title);
        dest.writeString(thumb);
        dest.writeString(pic);
        dest.writeString(fltitle);
        dest.writeInt(official);
        dest.writeInt(hot);
        dest.writeInt(first);
        dest.writeString(desc);
        dest.writeInt(serverId);
        dest.writeFloat(rate);
        dest.writeString(apkSize);
        dest.writeString(packageName);
        dest.writeString(version);
        dest.writeInt(hotcount);
        dest.writeInt(appId);
        dest.writeInt(adId);
        dest.writeString(bigPic);
        dest.writeLong(totalSize);
        dest.writeLong(loadedSize);
        dest.writeInt(downloadStatus);
        dest.writeLong(downloadSpeed);
        // Parcel has no boolean writer in this form, so favorite goes out as a byte.
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeInt(htype);
        dest.writeInt(type);
    }

    /**
     * Android looks up a static field named CREATOR to rebuild a Parcelable. The list-holding
     * classes here pass AppInfo.CREATOR to createTypedArrayList to rebuild their AppInfo lists.
     */
    public static final Creator<AppInfo> CREATOR = new AppInfoCreator();

    @Override
    public String toString() {
        // Builds debug text by joining the field values; null Strings print as null inside the
        // quotes.
        return "AppInfo{" +
                "id=" + id +
                ", apkUrl='" + apkUrl + '\'' +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", pic='" + pic + '\'' +
                ", fltitle='" + fltitle + '\'' +
                ", official=" + official +
                ", hot=" + hot +
                ", first=" + first +
                ", desc='" + desc + '\'' +
                ", serverId=" + serverId +
                ", rate=" + rate +
                ", apkSize='" + apkSize + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version='" + version + '\'' +
                ", hotcount=" + hotcount +
                ", appId=" + appId +
                ", adId=" + adId +
                ", bigPic='" + bigPic + '\'' +
                ", totalSize=" + totalSize +
                ", loadedSize=" + loadedSize +
                ", downloadStatus=" + downloadStatus +
                ", downloadSpeed=" + downloadSpeed +
                ", favorite=" + favorite +
                ", htype=" + htype +
                '}';
    }

    /**
     * createFromParcel hands the Parcel to the protected constructor. newArray returns an array of
     * the given size with every slot null.
     */
    static class AppInfoCreator implements Parcelable.Creator<AppInfo> {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    }
}
