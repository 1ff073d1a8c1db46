/*
 * A folder of images as a value that can travel in a Parcel: name, full path and image count, plus
 * an optional cover MediaItem set after construction. Two items are equal when their full paths
 * are, so a null path matches only another null path.
 */
package com.torletro.yousnap.libraries;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A folder of the MediaStore, identified by its full path (null for "All photos").
 */
public class FolderItem implements Parcelable {

    private final String name;
    private final String fullPath;
    private final int mediaCount;
    /**
     * Not written to the Parcel, so an item rebuilt by CREATOR has a null cover until
     * setRepresentedMediaItem is called again.
     */
    private MediaItem representedMediaItem;

    public FolderItem(String name, String fullPath, int mediaCount) {
        this.name = name;
        this.fullPath = fullPath;
        this.mediaCount = mediaCount;
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public MediaItem getRepresentedMediaItem() {
        return representedMediaItem;
    }

    public void setRepresentedMediaItem(MediaItem item) {
        representedMediaItem = item;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two nulls as equal; name, count and cover play no part.
        return o instanceof FolderItem && TextUtils.equals(fullPath, ((FolderItem) o).fullPath);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: the same path gives the same hash, and a null path hashes to
        // 0.
        return fullPath == null ? 0 : fullPath.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fullPath);
        dest.writeInt(mediaCount);
    }

    public static final Creator<FolderItem> CREATOR = new Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: name, path, count.
            return new FolderItem(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };
}
