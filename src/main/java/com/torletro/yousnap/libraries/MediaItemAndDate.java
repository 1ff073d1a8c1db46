/*
 * Pairs a media item with the timestamp it is sorted by, a flag telling whether that timestamp
 * came from the database map, and a sequence id.
 */
package com.torletro.yousnap.libraries;

import android.support.annotation.Nullable;

public class MediaItemAndDate {

    private static long IdCount = 0;

    private long id;
    private MediaItem mediaItem = null;
    private long dateTaken = 0;
    private boolean isFromDB = false;

    public MediaItemAndDate(final MediaItem mediaItem, final long dateTaken, final boolean isFromDB) {
        super();

        this.mediaItem = mediaItem;
        this.dateTaken = dateTaken;
        // Ids start at 0 and go up by one for each object created in the process, so they are
        // unique only within one run.
        this.id = IdCount++;
        this.isFromDB = isFromDB;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public boolean isFromDB() {
        return isFromDB;
    }
}
