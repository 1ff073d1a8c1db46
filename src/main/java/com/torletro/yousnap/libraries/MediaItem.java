/*
 * An unchangeable record of one image: its row id, file path, taken time, pixel size and rotation.
 * getUri turns the row id into a content URI under the external images collection, so the image
 * can be opened without its file path.
 */
package com.torletro.yousnap.libraries;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One image row of the MediaStore.
 */
public class MediaItem {

    private final long id;
    private final String filePath;
    private final long dateTaken;
    private final int width;
    private final int height;
    private final int orientation;

    /**
     * @param dateTaken   DATE_TAKEN in ms (DATE_MODIFIED*1000 when the row has none)
     * @param orientation degrees
     */
    public MediaItem(long id, String filePath, long dateTaken, int width, int height, int orientation) {
        this.id = id;
        this.filePath = filePath;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public Uri getUri() {
        // For example id 42 gives the external images URI with "/42" appended.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }
}
