/*
 * Runs the same store query as its parent but places a date header row before each run of images
 * taken on a different local day. It overrides the parent's hooks so that progress items go into
 * its own list. On completion that list, in the order the store delivered it, is expanded into
 * header and image rows held in convertedList. convertedList then drives the counts, ids, view
 * types and binding. Its own fields for the click listener, selection flag, context and item list
 * shadow the parent's, so the setters overridden here are the ones that take effect.
 */
package com.torletro.yousnap.mediapicker;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class MediaItemSectionAdapter extends MediaItemAdapter {
    private MediaItemAdapter.OnItemClickListener mOnItemClick;
    private boolean showSelection = false;
    private Context mContext;
    /**
     * Header rows have a null MediaItem and carry only a date; image rows carry the item and its
     * date. Each completed query assigns a new list rather than changing this one.
     */
    private ArrayList<MediaItemAndDate> convertedList = new ArrayList<>();
    /**
     * Unsorted items gathered from progress; unlike in the parent, no sorting is done before
     * grouping.
     */
    private List<MediaItem> mMediaList = new ArrayList<>();
    private static final int DATE_ONLY = 1;
    private static final int MEDIA_ITEM = 2;

    MediaItemSectionAdapter(Context context) {
        super(context);
        setHasStableIds(true);
        mContext = context;
    }

    /**
     * A header is added whenever the local day differs from that of the last header, so only
     * consecutive items share one. Example: items on days A, A, B, A give header A, two items,
     * header B, one item, then header A again with one item.
     */
    private ArrayList<MediaItemAndDate> convertList(List<MediaItem> mediaItems) {
        ArrayList<MediaItemAndDate> itemDates = new ArrayList<>();
        if (mediaItems.isEmpty())
            return itemDates;
        // The starting point that the first item is compared with; its date is 0.
        MediaItemAndDate previousItem = new MediaItemAndDate(null, 0, false);
        for (MediaItem item : mediaItems) {
            long currentItemLong = item.getDateTaken();
            if (!isSameDate(currentItemLong, previousItem.getDateTaken())) {
                previousItem = new MediaItemAndDate(null, currentItemLong, false);
                itemDates.add(previousItem);
            }
            itemDates.add(new MediaItemAndDate(item, currentItemLong, false));
        }
        return itemDates;
    }

    private boolean isSameDate(long d1, long d2) {
        // Each instant is shifted by the zone offset in force at that instant, daylight saving
        // included, and then counted in whole days. At UTC+2, an instant at 23:00 UTC becomes
        // 01:00 and falls on the next day number.
        long currentOffsetAdded = (TimeZone.getDefault().getOffset(d1) + d1) / (1000 * 60 * 60 * 24);
        long lastOffsetAdded = (TimeZone.getDefault().getOffset(d2) + d2) / (1000 * 60 * 60 * 24);
        return currentOffsetAdded == lastOffsetAdded;
    }

    @Override
    protected void clearLists() {
        // The parent clears its lists and notifies first; the section lists are emptied after
        // that.
        super.clearLists();
        mMediaList.clear();
        convertedList.clear();
    }

    /**
     * Returns the live list. A completed query assigns a new list, so a reference held from before
     * keeps the old rows.
     */
    ArrayList<MediaItemAndDate> getConvertedList() {
        return convertedList;
    }

    @Override
    public int getItemCount() {
        return convertedList.size();
    }

    @Override
    public long getItemId(int position) {
        return convertedList.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // A null item marks a header row, so headers and images get separate holder types.
        return convertedList.get(position).getMediaItem() == null ? DATE_ONLY : MEDIA_ITEM;
    }

    @Override
    public void onBindViewHolder(MediaItemAdapter.MediaViewHolder holder, int position) {
        MediaItem item = convertedList.get(position).getMediaItem();
        // Rows with a null item have the DATE_ONLY view type, so this holder is the
        // HeaderViewHolder created for that type.
        if (item == null) {
            long date = convertedList.get(position).getDateTaken();
            ((HeaderViewHolder) holder).setDateText(date);

        } else {
            holder.setShowSelect(showSelection);
            holder.setItemSelected(mOnItemClick.isItemSelected(item));
            if (!(holder.mediaItem != null && item == holder.mediaItem)) {
                holder.setMediaItem(item);
                // Images are always shown in the crop view here, since the grouped rows are built
                // with the from-DB flag set to false.
                holder.updateView(false);
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DATE_ONLY) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_date_header, parent, false);
            // Headers get no listener, so tapping one only rebinds the row.
            return new HeaderViewHolder(v, null);
        }
        View v = LayoutInflater.from(mContext).inflate(R.layout.list_media_item, parent, false);
        return new PhotoMediaViewHolder(v, mOnItemClick);
    }

    @Override
    protected void onQueryMediaUpdate(MediaItem... media) {
        // Replaces the parent's accumulation, so the parent's list stays empty for this adapter.
        mMediaList.addAll(Arrays.asList(media));
    }

    @Override
    protected void queryMediaDone() {
        // Grouping runs on the main thread over the whole list once the query completes.
        convertedList = convertList(mMediaList);
        notifyDataSetChanged();
        if (onDataSetChange != null) {
            // The reported size counts header rows as well as images.
            onDataSetChange.onDataSetChanged(convertedList.size());
        }
    }

    @Override
    MediaItemSectionAdapter setOnItemClickListener(OnItemClickListener listener) {
        // Stores into this class's own field, which is the one read by onCreateViewHolder and
        // onBindViewHolder here, not the parent's.
        mOnItemClick = listener;
        return this;
    }

    @Override
    MediaItemAdapter showSelection(boolean showSelection) {
        // The same shadowing applies: binding here reads only this class's flag.
        this.showSelection = showSelection;
        notifyDataSetChanged();
        return this;
    }

    private class PhotoMediaViewHolder extends MediaViewHolder {

        PhotoMediaViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
        }

        @Override
        @DrawableRes
        int getDefaultThumbDrawableId() {
            return 0;
        }
    }

    private class HeaderViewHolder extends MediaViewHolder {
        /**
         * Holds the same view as the inherited itemView.
         */
        View itemView;

        HeaderViewHolder(final View itemView, final OnItemClickListener listener) {
            super(itemView, listener);
            this.itemView = itemView;
        }

        @Override
        @DrawableRes
        int getDefaultThumbDrawableId() {
            return 0;
        }

        void setDateText(long dateMilliseconds) {
            String myFormat = "MMMM dd, yyyy";
            // Uses the default locale and the device time zone including daylight saving, as
            // grouping does.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    myFormat);
            String date = dateFormat.format(new Date(dateMilliseconds));
            // The header TextView is looked up again on every bind rather than kept.
            TextView header = (TextView) itemView.findViewById(R.id.header_text);
            header.setText(date);
        }
    }
}
