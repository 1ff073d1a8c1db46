/*
 * One notice parsed from a JSON object, plus a read flag kept only in memory. The constructor
 * throws JSONException when the nid is missing or cannot be read as a number, so a caller can skip
 * a broken entry; every other field uses optString and becomes "" when its key is absent.
 */
package com.torletro.yousnap.notice;

import com.torletro.yousnap.network.Key;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notice of the getNotices reply. The nid is required; the texts default to "".
 */
public class NoticeMetadata {
    private final long mNid;
    private final String mDate;
    private final String mThumbnailUrl;
    private final String mShortDescription;
    private final String mDescription;
    private final String mActionName;
    private final String mActionUrl;
    /**
     * Not read from the JSON: every notice starts at 0 until setIsRead stores another value.
     */
    private int mIsRead = 0;

    public NoticeMetadata(JSONObject item) throws JSONException {
        mNid = item.getLong(Key.GetNotices.Notices.NID);
        mDate = item.optString(Key.GetNotices.Notices.NOTICE_DATE);
        mThumbnailUrl = item.optString(Key.GetNotices.Notices.THUMBNAIL_URL);
        mShortDescription = item.optString(Key.GetNotices.Notices.SHORT_DESCRIPTION);
        mDescription = item.optString(Key.GetNotices.Notices.DESCRIPTION);
        mActionName = item.optString(Key.GetNotices.Notices.ACTION_NAME);
        mActionUrl = item.optString(Key.GetNotices.Notices.ACTION_URL);
    }

    public long getNid() {
        return mNid;
    }

    public String getDate() {
        return mDate;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getActionName() {
        return mActionName;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    public int getIsRead() {
        return mIsRead;
    }

    public void setIsRead(int isRead) {
        mIsRead = isRead;
    }
}
