/*
 * Feeds an expandable list of notices: each group is a notice header and its single child shows
 * the full description with an optional action button. The constructor shows progress and starts a
 * GetNoticesTask. The task's callback moves to the UI thread, appends each notice id to
 * mNoticeItemList and stores its metadata under that id in mNoticeMetadataMap, then refreshes the
 * list and tells the delegate what to show. Every lookup goes from position to id through the
 * list, then from id to metadata through the map. The total count and last-modified value are kept
 * as decimal strings in PreferenceHolder.
 */
package com.torletro.yousnap.notice;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.network.NetworkManager;
import com.torletro.yousnap.network.ResponseError;

import java.util.ArrayList;
import java.util.Collection;

public class NoticeItemAdapter extends BaseExpandableListAdapter {
    private static final String TAG = NoticeItemAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String KEY_NOTICE_LAST_MODIFIED = "KEY_NOTICE_LAST_MODIFIED";
    private static final String KEY_NOTICE_TOTAL_COUNT = "KEY_NOTICE_TOTAL_COUNT";
    /**
     * Read-flag value written by setIsReadFlag; getGroupView hides the new icon for notices
     * carrying it.
     */
    private static int IS_READ = 10;

    private PreferenceHolder preferenceHolder = PreferenceHolder.instance();

    /**
     * Order of ids here defines group positions; both collections are filled together in the fetch
     * callback.
     */
    private final ArrayList<Long> mNoticeItemList = new ArrayList<>();
    private final LongSparseArray<NoticeMetadata> mNoticeMetadataMap = new LongSparseArray<>();

    /**
     * Receives the UI state changes; callback results reach it on the UI thread through
     * runOnUiThread.
     */
    interface NoticeItemAdapterDelegate {
        @MainThread
        void onError(String error);

        void showLoadingProgress(boolean show);

        void showNoNetworkText(boolean show);

        void showNoticeList(boolean show);
    }

    private final BaseFragmentActivity mActivity;
    private final NoticeItemAdapterDelegate delegate;

    /**
     * mPrevCount holds the group count when the last row was drawn; bGetMoreItems turns false once
     * a fetch returns no notices; needUpdateTotalCount lets the total be stored at most once per
     * adapter.
     */
    private int mPrevCount = 0;
    private long mTotalCount = 0;
    private boolean bGetMoreItems = true;
    private boolean mLastModifiedChanged = false;
    private boolean needUpdateTotalCount = true;
    /**
     * Highest notice id the user had already seen; only notices with larger ids can show the new
     * icon.
     */
    private long userMaxNID;

    /**
     * The fetch starts right here, so the delegate must already accept calls when it is passed in;
     * it is assigned before showWaitingCursor uses it.
     */
    NoticeItemAdapter(BaseFragmentActivity activity, long userMaxNID, NoticeItemAdapterDelegate delegate) {
        mActivity = activity;
        this.delegate = delegate;
        this.userMaxNID = userMaxNID;
        showWaitingCursor();
        requestNoticeV2(true);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has one child, which shows the same metadata as its group.
        return getGroup(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    private View.OnClickListener onActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is reset to the group position on every bind, so a recycled row opens the
            // action of the notice it currently shows.
            Integer position = (Integer) v.getTag();
            String actionUrl = ((NoticeMetadata) getGroup(position)).getActionUrl();
            doAction(actionUrl);
        }
    };

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, final View convertView, ViewGroup parent) {
        NoticeMetadata noticeMetadata = (NoticeMetadata) getChild(groupPosition, childPosition);

        NoticeGridItemChild itemChild;

        // The listener is attached only when a row is created, since it reads the position from
        // the tag rather than from captured state.
        if (convertView != null) {
            itemChild = (NoticeGridItemChild) convertView;
        } else {
            itemChild = new NoticeGridItemChild(mActivity);
            itemChild.setActionOnclickListener(onActionClick);
        }

        itemChild.setTag(groupPosition);
        itemChild.setFeatureDescription(noticeMetadata.getDescription());

        itemChild.setActionName(noticeMetadata.getActionName());
        // The button appears only for URLs that isLegalUrl accepts.
        itemChild.showActionButton(isLegalUrl(noticeMetadata.getActionUrl()));

        return itemChild;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // getGroupView handles a null result here.
        long noticeId = getGroupId(groupPosition);
        return mNoticeMetadataMap.get(noticeId);
    }

    @Override
    public int getGroupCount() {
        return mNoticeItemList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mNoticeItemList.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NoticeMetadata noticeMetadata = (NoticeMetadata) getGroup(groupPosition);
        Long nid = getGroupId(groupPosition);

        NoticeGridItem itemGroup = null;

        if ( convertView != null ) {
            itemGroup = (NoticeGridItem) convertView;
        } else {
            itemGroup = new NoticeGridItem(mActivity);
        }

        itemGroup.setTag(groupPosition);
        // Example: with userMaxNID 40, notice 42 that has not been read shows the icon; notice 38,
        // or notice 42 with read flag 10, does not. INVISIBLE keeps the icon's space so the row
        // layout does not shift.
        boolean showNewIcon = nid > userMaxNID;
        showNewIcon = showNewIcon && noticeMetadata != null && noticeMetadata.getIsRead() != IS_READ;
        itemGroup.setNewIconVisibility( showNewIcon ? View.VISIBLE : View.INVISIBLE );

        if(noticeMetadata != null) {
            itemGroup.setFeature(noticeMetadata.getShortDescription());
            itemGroup.setDate(noticeMetadata.getDate());
        } else {
            Log.e(TAG, "notice metadata is null!!!");
        }

        // On the last row, if the count changed since the previous time, only mPrevCount is
        // updated here.
        if( bGetMoreItems && groupPosition >= getGroupCount() - 1 && mPrevCount != getGroupCount()) {
            mPrevCount = getGroupCount();
        } // end if(...

        if(isExpanded) {
            itemGroup.setArrowDirectionUp();
        } else {
            itemGroup.setArrowDirectionDown();
        }

        return itemGroup;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private void doAction(final String url) {
        // Any exception from startActivity, such as no app handling the URL, is printed and then
        // ignored.
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mActivity.startActivity( urlIntent );
        } catch (Exception e) {
            e.printStackTrace();
        } // end try...
    } // end doAction...

    private void hideWaitingCursor() {
        delegate.showLoadingProgress(false);
    }

    private boolean isLegalUrl(String url) {
        return (url.indexOf("market://") == 0 || url.indexOf("http://") == 0 || url.indexOf("https://") == 0);
    } // end isLegalUrl(...

    private GetNoticesTask.Callback mGetNoticesCallback = new GetNoticesTask.Callback() {

        @Override
        public void complete(final GetNoticesTask.GetNoticesResponse result) {
            // The list data and notifyDataSetChanged are changed on the UI thread, whatever thread
            // the task completes on.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Collection<NoticeMetadata> items = result.getNotices();
                    for ( NoticeMetadata item : items ) {
                        long id = item.getNid();
                        if(DEBUG) Log.d(TAG, "sorted notice id:" + id);
                        // Ids are appended in response order; a repeated id would appear twice in
                        // the list while the map keeps only its latest metadata.
                        mNoticeItemList.add(id);
                        mNoticeMetadataMap.put(item.getNid(), item);
                    } // end for(...

                    // An empty response marks that there are no more items.
                    bGetMoreItems = (items.size() > 0);

                    // Stored only the first time the response total differs from the in-memory
                    // value, which starts at 0; a first total of 0 stores nothing and leaves the
                    // flag set.
                    if (needUpdateTotalCount && mTotalCount != result.getTotalCount()) {
                        mTotalCount = result.getTotalCount();
                        setNoticeTotalCount(mTotalCount);
                        needUpdateTotalCount = false;
                    }
                    notifyDataSetChanged();
                    hideWaitingCursor();
                    // The list is shown only while it holds at least one notice.
                    delegate.showNoticeList(mNoticeItemList.size() > 0);
                } // end run()
            }); // end runOnUiThread(...
        } // end complete(...

        @Override
        public void cancel(final Void result) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    hideWaitingCursor();
                    delegate.onError(mActivity.getString(R.string.get_notice_error));
                } // end run()
            }); // end runOnUiThread(...

        } // end cancel(...

        @Override
        public void error(final ResponseError error) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    hideWaitingCursor();
                    delegate.onError(NetworkManager.getErrorString(error.getException()));
                } // end run()
            }); // end runOnUiThread(...
        } // end error(...
    };

    /**
     * The flag is changed only in memory; the new icon disappears the next time this row is drawn.
     */
    void setIsReadFlag(int position) {
        NoticeMetadata item = (NoticeMetadata) getGroup(position);
        item.setIsRead(IS_READ);
    }

    private void requestNoticeV2(final boolean isForward) {
        // The page number, item count plus one, is used only in the debug log; the task gets no
        // page.
        int requestPage = mNoticeItemList.size() + 1;

        if( DEBUG ) Log.d(TAG, "request notice with page:" + requestPage);

        // When offline, no request is made and the no-network text is shown instead.
        if( !NetworkManager.isConnected() ) {
            hideWaitingCursor();
            showNoNetworkText(true);
        } else {
            new GetNoticesTask(mGetNoticesCallback).execute();
        }
    } // end requestNoticeV2...

    private void showNoNetworkText(boolean isNoNetwork) {
        delegate.showNoNetworkText(isNoNetwork);
    } // end showNoNetworkText...

    private void showWaitingCursor() {
        delegate.showLoadingProgress(true);
    } // end showWaitingCursor...

    Long getNoticeLastModified() {
        Long result;

        // A missing or non-numeric stored value makes parseLong throw, so the result falls back to
        // 0.
        try {
            result = Long.parseLong(preferenceHolder.getValue(KEY_NOTICE_LAST_MODIFIED));
        } catch ( Exception e ) {
            result = 0L;
        }

        return result;
    }

    void setNoticeLastModified(Long newValue) {
        // Stored as a decimal string; a null value becomes "null", which the getter reads back as
        // 0.
        preferenceHolder.setValue(KEY_NOTICE_LAST_MODIFIED, String.valueOf(newValue));
    } // end setNoticeLastModified(...

    Long getNoticeTotalCount() {
        Long result;

        // Falls back to 0 in the same way as getNoticeLastModified.
        try {
            result = Long.parseLong(preferenceHolder.getValue(KEY_NOTICE_TOTAL_COUNT));
        } catch ( Exception e ) {
            result = 0L;
        }

        return result;
    }

    void setNoticeTotalCount(Long newValue) {
        preferenceHolder.setValue(KEY_NOTICE_TOTAL_COUNT, String.valueOf(newValue));
    } // end setNoticeTotalCount(...

    /**
     * After this reset, getNoticeLastModified returns 0, the same as when nothing was ever stored.
     */
    void resetModifiedCache() {
        setNoticeLastModified(Long.valueOf(0));
    }

} // end NoticeItemAdapter...
