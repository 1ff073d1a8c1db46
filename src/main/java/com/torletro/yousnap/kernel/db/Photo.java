package com.torletro.yousnap.kernel.db;

import android.graphics.Point;
import android.net.Uri;

import com.torletro.yousnap.util.DocUtil;

import java.util.Date;

/**
 * One row of the photos table (a page of a document), as read by DocUtil.
 */
public class Photo {
    private long mID;
    private long mAlbumID;
    private long mSourceID;
    private String mPath;
    private String mTags;
    private int mEnhanceMode;
    private int mOrientation;
    private long mCreatedTime;

    public Photo(long id, long albumID, long sourceID, String path, String tags, int enhanceMode, int orientation, long createdTime) {
        mID = id;
        mAlbumID = albumID;
        mSourceID = sourceID;
        mPath = path;
        mTags = tags;
        mEnhanceMode = enhanceMode;
        mOrientation = orientation;
        mCreatedTime = createdTime;
    }

    public long getID() {
        return mID;
    }

    public long getAlbumID() {
        return mAlbumID;
    }

    public long getSourceID() {
        return mSourceID;
    }

    /**
     * The stored column is a plain file path: callers use toString() of this Uri as that path.
     */
    public Uri getUri() {
        return Uri.parse(mPath);
    }

    /**
     * The four chosen corners, or null when none are stored.
     */
    public Point[] getTags() {
        return DocUtil.convertStringToTags(mTags);
    }

    public int getEnhanceMode() {
        return mEnhanceMode;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public Date getCreatedTime() {
        return new Date(mCreatedTime);
    }
}
