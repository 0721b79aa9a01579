/*
 * Holds one comment on an app or an article. Passing it in a Bundle goes through writeToParcel and
 * the Parcel constructor, which must handle the same fields in the same order and types: an int,
 * four strings, a float, an int. CREATOR is what Android uses to rebuild the objects and arrays.
 * Adding or reordering a field means changing both methods in step, or every later field is read
 * from the wrong place.
 */
package com.miritia.market.io.element.AppData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 应用/文档的一条评论. Parcelable, because the detail screens hand their comment lists on to the
 * all-comments screen in a Bundle.
 */
public class AppCommentInfo implements Parcelable {
    private int infoId;//评论自身的id
    private String commentId;//所属评论主题id
    private String userName;
    private String content;
    /**
     * Kept as the text it arrived as; nothing here parses it.
     */
    private String createAt;//"yyyy-MM-dd HH:mm"
    /**
     * A fractional rating, e.g. 3.5.
     */
    private float starts;//评分
    private int support;//点赞数

    public AppCommentInfo() {
    }

    public int getInfoId() {
        return infoId;
    }

    public void setInfoId(int infoId) {
        this.infoId = infoId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public float getStarts() {
        return starts;
    }

    public void setStarts(float starts) {
        this.starts = starts;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order the Parcel constructor relies on.
        dest.writeInt(infoId);
        dest.writeString(commentId);
        dest.writeString(userName);
        dest.writeString(content);
        dest.writeString(createAt);
        dest.writeFloat(starts);
        dest.writeInt(support);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; reading a float where a string was written
     * would shift all later fields.
     */
    protected AppCommentInfo(Parcel in) {
        infoId = in.readInt();
        commentId = in.readString();
        userName = in.readString();
        content = in.readString();
        createAt = in.readString();
        starts = in.readFloat();
        support = in.readInt();
    }

    /**
     * Android finds this through a public static field named CREATOR, so the name and modifiers
     * must stay.
     */
    public static final Creator<AppCommentInfo> CREATOR = new Creator<AppCommentInfo>() {
        @Override
        public AppCommentInfo createFromParcel(Parcel source) {
            return new AppCommentInfo(source);
        }

        @Override
        public AppCommentInfo[] newArray(int size) {
            return new AppCommentInfo[size];
        }
    };

    @Override
    public String toString() {
        return "AppCommentInfo{" +
                "infoId=" + infoId +
                ", commentId='" + commentId + '\'' +
                ", userName='" + userName + '\'' +
                ", content='" + content + '\'' +
                ", createAt='" + createAt + '\'' +
                ", starts=" + starts +
                ", support=" + support +
                '}';
    }
}
