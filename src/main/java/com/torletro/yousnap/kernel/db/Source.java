package com.torletro.yousnap.kernel.db;

import android.graphics.Point;
import android.net.Uri;

import com.torletro.yousnap.util.DocUtil;

/**
 * One row of the sources table (the original image of a page), as read by DocUtil.
 */
public class Source {
    private long mID;
    private String mPath;
    private String mTags;

    public Source(long id, String path, String tags) {
        mID = id;
        mPath = path;
        mTags = tags;
    }

    public long getID() {
        return mID;
    }

    /**
     * The stored column is a plain file path: callers use toString() of this Uri as that path.
     */
    public Uri getUri() {
        return Uri.parse(mPath);
    }

    /**
     * The four detected corners, or null when none are stored.
     */
    public Point[] getTags() {
        return DocUtil.convertStringToTags(mTags);
    }
}
