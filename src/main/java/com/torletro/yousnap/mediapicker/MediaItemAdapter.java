/*
 * Lists JPEG images from the media store in a RecyclerView grid, either all of them or those in
 * one folder. queryMedia clears the lists on the main thread and runs the store query on a shared
 * thread pool. Each item found is streamed back through AsyncTask progress into an accumulating
 * list; on completion that list is sorted into the displayed list, and the adapter and an optional
 * size listener are notified. folderPath and orderBy must be set before queryMedia, and the click
 * listener before rows are created or bound, because holders capture it and binding asks it for
 * selection state. Subclasses change this flow by overriding clearLists, onQueryMediaUpdate and
 * queryMediaDone.
 */
package com.torletro.yousnap.mediapicker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.yousnap.R;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.MediaSorter;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.util.ThreadUtil;
import com.torletro.yousnap.util.TicTac2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An {@link android.support.v7.widget.RecyclerView.Adapter Adapter} of media items.
 */
class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaViewHolder> {

    private static final String TAG = MediaItemAdapter.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * The running query, kept so that a later queryMedia call can cancel it.
     */
    private AsyncTask queryTask;
    private Context mContext;
    /**
     * Unsorted items collected as progress arrives; it is read only when the query completes.
     */
    protected final List<MediaItem> mediaItemsFromStoreLibrary = new ArrayList<>();
    /**
     * The rows actually shown. queryMediaDone replaces it as a whole, so positions and stable ids
     * refer to this list.
     */
    private List<MediaItemAndDate> mMediaList = new ArrayList<>();
    /**
     * Null or empty selects all JPEGs; any other value is passed to the store as the folder to
     * query.
     */
    private String mFolderPath;
    private boolean showSelection = false;
    private OnItemClickListener mOnItemClick;
    protected OnDataSetChangeListener onDataSetChange;
    /**
     * Stays null until orderBy is called, and is handed to the store query as it is.
     */
    private String mOrderBy;

    MediaItemAdapter(Context context) {
        mContext = context;
        // Ids come from each MediaItemAndDate, so RecyclerView can keep views matched to items
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    /**
     * The displayed list is emptied and notified before the accumulator, so the view shows nothing
     * while a new query fills in.
     */
    protected void clearLists() {
        mMediaList.clear();
        notifyDataSetChanged();
        mediaItemsFromStoreLibrary.clear();
    }

    MediaItemAdapter folderPath(String folderPath) {
        mFolderPath = folderPath;
        return this;
    }

    @Override
    public int getItemCount() {
        return mMediaList.size();
    }

    @Override
    public long getItemId(int position) {
        return mMediaList.get(position).getId();
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaItem mediaItem = mMediaList.get(position).getMediaItem();
        boolean isFromDB = mMediaList.get(position).isFromDB();
        holder.setShowSelect(showSelection);
        // Selection and the check overlay are refreshed on every bind, because clicks rebind the
        // row through notifyItemChanged. The listener must already be set when this runs.
        holder.setItemSelected(mOnItemClick.isItemSelected(mediaItem));

        // If this holder already shows the same MediaItem instance, the thumbnail is not reloaded.
        // The test compares references, so an equal but newly created item still reloads.
        if (holder.mediaItem != null && mediaItem == holder.mediaItem) {
            return;
        }
        holder.setMediaItem(mediaItem);
        holder.updateView(isFromDB);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.list_media_item, parent, false);
        // The listener is captured at creation, so holders made before setOnItemClickListener keep
        // the earlier value.
        return new PhotoMediaViewHolder(v, mOnItemClick);
    }

    protected void onPreQuery() {
        clearLists();
    }

    /**
     * Runs on the main thread once per published batch; each publishProgress call here carries a
     * single item.
     */
    protected void onQueryMediaUpdate(MediaItem... media) {
        mediaItemsFromStoreLibrary.addAll(Arrays.asList(media));
    }

    MediaItemAdapter orderBy(OrderBy orderBy) {
        // Stored as text because the store query takes the ordering as a string.
        mOrderBy = orderBy.toString();
        return this;
    }

    /**
     * Asynchronously query media.
     *
     * @see MediaStoreLibrary#getAllImagesJPEG(Context, String, ProgressCallback)
     * @see MediaStoreLibrary#getJpegsAtFolder(Context, String, String, ProgressCallback)
     */
    void queryMedia() {
        // A new query replaces any running one. Once a task is cancelled, AsyncTask delivers no
        // onPostExecute and already-posted progress is ignored, so its results never reach the lists.
        if (queryTask != null) queryTask.cancel(true);
        // Runs on ThreadUtil.cachedThreadPool rather than AsyncTask's default serial executor, so
        // the query does not wait behind other AsyncTasks.
        queryTask = new AsyncTask<Void, MediaItem, Void>() {
            // Bridges the store results into the task: each item reported on the worker thread is
            // republished to the main thread.
            final ProgressCallback<Void, Void, MediaItem> callback = new ProgressCallback<Void, Void, MediaItem>() {
                @Override
                public void onProgress(MediaItem value) {
                    publishProgress(value);
                }

                @Override
                public void onComplete(Void value) {
                }

                @Override
                public void onError(Void value) {
                }
            };

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the worker starts, so the lists are empty before
                // any progress arrives.
                onPreQuery();
            }

            @Override
            protected void onProgressUpdate(MediaItem... values) {
                if (!isCancelled()) onQueryMediaUpdate(values);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A task cancelled before it got a thread skips the store query entirely.
                if (!isCancelled()) {
                    String folderToLog = TextUtils.isEmpty(mFolderPath) ? "All Photo" : mFolderPath;
                    // tic and tac bracket the store query; DEBUG is passed to setLog, and the
                    // folder label goes into the tac message.
                    final TicTac2 tictac2 = new TicTac2();
                    tictac2.setLog(DEBUG);
                    tictac2.tic();
                    if (TextUtils.isEmpty(mFolderPath)) {
                        MediaStoreLibrary.getAllImagesJPEG(mContext, mOrderBy, callback);
                    } else {
                        MediaStoreLibrary.getJpegsAtFolder(mContext, mFolderPath, mOrderBy, callback);
                    }
                    tictac2.tac("query folder = %s", folderToLog);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Reached only by a task that was not cancelled, so a superseded query never
                // overwrites the results of a newer one.
                queryMediaDone();
            }

        }.executeOnExecutor(ThreadUtil.cachedThreadPool);
    }

    protected void queryMediaDone() {
        // Sorting happens once, after all items have arrived. MediaSorter returns the
        // MediaItemAndDate rows that carry the ids and the from-DB flag.
        mMediaList = MediaSorter.sortMedias(mediaItemsFromStoreLibrary);
        notifyDataSetChanged();
        // Reports the number of rows now shown, for example 0 when the folder held no JPEGs.
        if (onDataSetChange != null) onDataSetChange.onDataSetChanged(mMediaList.size());
    }

    MediaItemAdapter setOnDataSetChangeListener(OnDataSetChangeListener listener) {
        onDataSetChange = listener;
        return this;
    }

    MediaItemAdapter setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClick = listener;
        return this;
    }

    MediaItemAdapter showSelection(boolean showSelection) {
        this.showSelection = showSelection;
        // Every row is rebound, so each check overlay is shown or hidden to match the new flag.
        notifyDataSetChanged();
        return this;
    }

    /**
     * The concrete holder for grid rows. Resource id 0 is never a valid drawable, so no
     * placeholder image is given.
     */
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

    interface OnDataSetChangeListener {
        void onDataSetChanged(int dataSetSize);
    }

    /**
     * isItemSelected is asked on every bind. onItemClick and onItemLongClick are called from the
     * row's click handlers.
     */
    interface OnItemClickListener {
        @MainThread
        void onItemClick(MediaItem item);

        @MainThread
        void onItemLongClick(MediaItem item);

        boolean isItemSelected(MediaItem item);
    }

    /**
     * Each holder remembers the MediaItem it last showed, so binding the same item again does not
     * reload its thumbnail.
     */
    abstract class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbCrop;
        final ImageView thumbFitCenter;
        final View select;
        MediaItem mediaItem;

        MediaViewHolder(final View itemView, final OnItemClickListener listener) {
            super(itemView);
            thumbCrop = (ImageView) itemView.findViewById(R.id.mediaItemThumbCrop);
            thumbFitCenter = (ImageView) itemView.findViewById(R.id.mediaItemThumbFitCenter);
            select = itemView.findViewById(R.id.mediaItemCheck);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the listener reacts, the row is rebound so that its selected state
                    // shows the change.
                    if (listener != null) listener.onItemClick(mediaItem);
                    notifyItemChanged(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onItemLongClick(mediaItem);
                    notifyItemChanged(getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        long getDateTaken() {
            return mediaItem.getDateTaken();
        }

        @DrawableRes
        abstract int getDefaultThumbDrawableId();

        Uri getThumbUri() {
            return mediaItem.getUri();
        }

        void setItemSelected(boolean isSelected) {
            itemView.setSelected(isSelected);
        }

        final void setMediaItem(@NonNull MediaItem item) {
            mediaItem = item;
        }

        void setShowSelect(boolean showSelect) {
            select.setVisibility(showSelect ? View.VISIBLE : View.GONE);
        }

        private void updateThumb(Uri uri, @DrawableRes int placeholder, long modified, boolean isFromDB, ImageView thumbView) {
            // The date taken is used as Glide's cache signature, so a cached thumbnail for the
            // same URI is reused only while that value stays the same.
            Glide.with(itemView.getContext())
                    .load(uri)
                    .placeholder(placeholder)
                    .signature(new StringSignature(String.valueOf(modified)))
                    .animate(R.anim.fadein)
                    .into(thumbView);
        }

        void updateView(boolean isFromDB) {
            ImageView mediaItemThumb;
            // Both views start hidden because holders are recycled and may last have shown the
            // other variant.
            thumbCrop.setVisibility(View.GONE);
            thumbFitCenter.setVisibility(View.GONE);
            // Items flagged as from the database use the fit-center view; all others use the crop
            // view.
            mediaItemThumb = isFromDB ? thumbFitCenter : thumbCrop;
            mediaItemThumb.setVisibility(View.VISIBLE);

            updateThumb(getThumbUri(),
                    getDefaultThumbDrawableId(),
                    getDateTaken(),
                    isFromDB,
                    mediaItemThumb);
        }

    }
}
