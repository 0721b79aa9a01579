package com.lib.download.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file to download: where from (url), under which name in the download directory (the ".tmp"
 * file while loading, ".apk" when done), its length once known, the bytes written so far, the
 * speed and the status. Travels to DownloadServer as the "FileInfoKey" extra.
 */
public class FileInfo implements Parcelable {
    /** Queued, the length is being asked for. */
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_COMPLETE = 5;

    private String url;
    private String name;
    private long length;
    private long finished;
    private long speed;
    private int status;

    public FileInfo(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /** 0 until the server told the length. */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getFinished() {
        return finished;
    }

    public void setFinished(long finished) {
        this.finished = finished;
    }

    /** Bytes per second over the current run. */
    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    protected FileInfo(Parcel in) {
        url = in.readString();
        name = in.readString();
        length = in.readLong();
        finished = in.readLong();
        speed = in.readLong();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        dest.writeLong(length);
        dest.writeLong(finished);
        dest.writeLong(speed);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
