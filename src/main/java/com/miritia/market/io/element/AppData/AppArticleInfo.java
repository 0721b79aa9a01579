/*
 * Holds an article record with getters and setters: ids, title, thumbnail, link, description,
 * status values, comment id, like count, body text and share text. It also converts the record to
 * and from a Parcel. The Parcel layout follows the field declaration order, and the Parcel
 * constructor reads in exactly that order.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 应用文档信息
 */
public class AppArticleInfo implements Parcelable {
    /**
     * articleId, catid, status, relation and modelId are plain ints whose meanings come from the
     * data source; an unset one is 0.
     */
    private int articleId;
    private int catid;
    /**
     * The string fields default to null and stay null unless a setter or the Parcel constructor
     * fills them.
     */
    private String title;
    private String thumb;
    private String url;
    private String description;
    private int status;
    private int relation;
    private int modelId;

    /**
     * 评论ID
     */
    private String commentId;
    /**
     * 点赞数
     */
    private int praise;
    /**
     * 文档内容
     */
    private String content;
    /**
     * 分享出去的内容描述
     */
    private String shareDesc;

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public int getCatid() {
        return catid;
    }

    public void setCatid(int catid) {
        this.catid = catid;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * praise is an int count, so it is 0 for a record built without one.
     */
    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShareDesc() {
        return shareDesc;
    }

    public void setShareDesc(String shareDesc) {
        this.shareDesc = shareDesc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Thirteen values are written, ints and strings in declaration order. Each readInt or
        // readString in AppArticleInfo(Parcel) must match the type at the same position, or every
        // later field is read from the wrong bytes.
        dest.writeInt(this.articleId);
        dest.writeInt(this.catid);
        dest.writeString(this.title);
        dest.writeString(this.thumb);
        dest.writeString(this.url);
        dest.writeString(this.description);
        dest.writeInt(this.status);
        dest.writeInt(this.relation);
        dest.writeInt(this.modelId);
        dest.writeString(this.commentId);
        dest.writeInt(this.praise);
        dest.writeString(this.content);
        dest.writeString(this.shareDesc);
    }

    /**
     * Creates an empty record: ints 0, strings null.
     */
    public AppArticleInfo() {
    }

    /**
     * Mirrors writeToParcel field for field; a Parcel written in any other order would give wrong
     * values.
     */
    protected AppArticleInfo(Parcel in) {
        this.articleId = in.readInt();
        this.catid = in.readInt();
        this.title = in.readString();
        this.thumb = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.status = in.readInt();
        this.relation = in.readInt();
        this.modelId = in.readInt();
        this.commentId = in.readString();
        this.praise = in.readInt();
        this.content = in.readString();
        this.shareDesc = in.readString();
    }

    /**
     * Android finds this Creator by the field name CREATOR when unparcelling an AppArticleInfo or
     * an array of them.
     */
    public static final Parcelable.Creator<AppArticleInfo> CREATOR = new AppArticleInfoCreator();

    @Override
    public String toString() {
        // Builds a debug string of every field, including the full content text.
        return "AppArticleInfo{" +
                "articleId=" + articleId +
                ", catid=" + catid +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", url='" + url + '\'' +
                ", description='" + description + '\'' +
                ", status=" + status +
                ", relation=" + relation +
                ", modelId=" + modelId +
                ", commentId='" + commentId + '\'' +
                ", praise=" + praise +
                ", content='" + content + '\'' +
                ", shareDesc='" + shareDesc + '\'' +
                '}';
    }

    static class AppArticleInfoCreator implements Parcelable.Creator<AppArticleInfo> {
        @Override
        public AppArticleInfo createFromParcel(Parcel source) {
            return new AppArticleInfo(source);
        }

        @Override
        public AppArticleInfo[] newArray(int size) {
            // Returns an array of nulls of the requested length, as Parcelable.Creator requires.
            return new AppArticleInfo[size];
        }
    }
}
