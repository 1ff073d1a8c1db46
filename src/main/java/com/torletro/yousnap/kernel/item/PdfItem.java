package com.torletro.yousnap.kernel.item;

/**
 * One PDF file of the PDF library with its thumbnail and checkbox state. Every item is built with
 * id 0, so equality stays identity: list lookups must find the exact item.
 */
public class PdfItem {
    private int mId;
    private String mBucket;
    private String mThumbnail;
    private String mTitle;
    private int mChildCount;
    private int mOrientation;
    private long mDateTaken;
    private String mFilePath;
    private boolean mChecked = false;

    public PdfItem(int id, String bucket, String thumbnail, String title, int childCount, int orientation, long dateTaken, String filePath) {
        mId = id;
        mBucket = bucket;
        mThumbnail = thumbnail;
        mTitle = title;
        mChildCount = childCount;
        mOrientation = orientation;
        mDateTaken = dateTaken;
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getTitle() {
        return mTitle;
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
