/*
 * Holds the state of one download, written by the download worker and read through the getters. It
 * travels as a Parcel: writeToParcel writes every field in a fixed order and createFromParcel
 * reads them back in that same order.
 */
package com.zalnorio.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download. Status codes: 0 pending, 1 paused, 2 done, 4 failed, 5 downloading, 6 canceled,
 * 7 waiting for wifi. The download goes to parentPath/fileName; once done, url is the stored
 * file's path.
 */
public class DownloadingFile implements Parcelable {

    int id;
    String name;
    /**
     * The volatile fields are updated by the worker thread while other threads read them; status
     * also works the other way, as the signal that stops the worker.
     */
    volatile String url;
    String type;
    volatile long length;
    volatile int progress;
    volatile int status;
    String parentPath;
    String fileName;

    public DownloadingFile() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel field for field; a new field goes at the same
        // position in both methods.
        out.writeInt(id);
        out.writeString(name);
        out.writeString(url);
        out.writeString(type);
        out.writeLong(length);
        out.writeInt(progress);
        out.writeInt(status);
        out.writeString(parentPath);
        out.writeString(fileName);
    }

    public static final Creator<DownloadingFile> CREATOR = new Creator<DownloadingFile>() {
        @Override
        public DownloadingFile createFromParcel(Parcel in) {
            // Fills a fresh object directly instead of going through a constructor, so fields can
            // only be read back in the order they were written.
            DownloadingFile f = new DownloadingFile();
            f.id = in.readInt();
            f.name = in.readString();
            f.url = in.readString();
            f.type = in.readString();
            f.length = in.readLong();
            f.progress = in.readInt();
            f.status = in.readInt();
            f.parentPath = in.readString();
            f.fileName = in.readString();
            return f;
        }

        @Override
        public DownloadingFile[] newArray(int size) {
            return new DownloadingFile[size];
        }
    };
}
