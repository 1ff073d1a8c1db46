package com.torletro.yousnap.kernel.item;

import java.io.Serializable;

/**
 * One image (or one bucket, whose data is its cover image) of the media store, with the
 * checkbox state of the import screens. Passed between screens as a Serializable extra.
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mId;
    private String mBucket;
    private String mData;
    private String mThumbnail;
    private String mTitle;
    private int mChildCount;
    private int mOrientation;
    private long mDateTaken;
    private boolean mChecked = false;

    public ImageItem(int id, String bucket, String data, String thumbnail, String title, int childCount, int orientation, long dateTaken) {
        mId = id;
        mBucket = bucket;
        mData = data;
        mThumbnail = thumbnail;
        mTitle = title;
        mChildCount = childCount;
        mOrientation = orientation;
        mDateTaken = dateTaken;
    }

    public int getId() {
        return mId;
    }

    public String getBucket() {
        return mBucket;
    }

    public String getData() {
        return mData;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getChildCount() {
        return mChildCount;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
