/*
 * Backs a RecyclerView list of image folders for a media picker, built from MediaStore JPEG
 * queries, with a synthetic all-photos entry and a thumbnail per row. queryFolders runs two
 * background queries: one fills the all-photos thumbnail and the other returns the folders. The
 * folders are merged into folderList, sorted, and passed to the data-set listener and to any
 * pending navigation request. Row holders load thumbnails lazily. The app's own folder takes its
 * newest item from a date map rather than from MediaStore dates. A FolderClicker, armed by
 * setFolderNameToNavigateWhenOnBind, scrolls to a target folder after a query and clicks its row
 * once binding settles.
 */
package com.torletro.yousnap.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.yousnap.R;
import com.torletro.yousnap.libraries.FolderItem;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.libraries.callback.ResultCallback;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.ThreadUtil;
import com.torletro.yousnap.util.TicTac2;
import com.torletro.yousnap.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class FolderItemAdapter extends RecyclerView.Adapter<FolderItemAdapter.FolderViewHolder> {
    private static final String TAG = FolderItemAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Used for inflation, string lookup and queries; row thumbnails cast their view context to
     * Activity, so rows need an Activity context.
     */
    private Context context;
    /**
     * Backing list for every row position; cleared in onPreExecute and refilled by the folder
     * callback, with the all-photos entry inserted after sorting.
     */
    private final List<FolderItem> folderList = new ArrayList<>();
    private OnItemClickListener onItemClick;
    private OnDataSetChangeListener onDataSetChange;
    /**
     * Pending navigation request; null when none is pending, and set back to null once the target
     * row is clicked or found missing.
     */
    private FolderClicker findFolderToClick;
    private boolean showSelection = false;

    /* package */ FolderItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Dereferences findFolderToClick, so it may only run while a request is pending; clearing it
     * stops later binds from rescheduling clicks.
     */
    private void onFolderNavigated() {
        Log.i(TAG, "Folder has navigated, " + findFolderToClick.targetFolder);
        findFolderToClick = null;
    }

    private void onFolderNotFound() {
        Log.i(TAG, "Folder not found, " + findFolderToClick.targetFolder);
        findFolderToClick = null;
    }

    private void update() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folderList.size();
    }

    private AsyncTask queryTask;
    /**
     * Cancels any running query first, so only the newest task fills folderList; onPreExecute
     * clears the list before the background work starts.
     */
    void queryFolders() {
        if (queryTask != null) queryTask.cancel(true);
        queryTask = new AsyncTask<Void, FolderItem, Void>() {
            // The callback is built with a main-looper Handler, and its completion merges the
            // queried folders into folderList.
            final ResultCallback<List<FolderItem>, Void> callback = new ResultCallback<List<FolderItem>, Void>(new Handler(context.getMainLooper())) {
                @Override
                public void onComplete(List<FolderItem> folderItems) {
                    int all = 0;
                    for (FolderItem cursor : folderItems) {
                        // Duplicates by FolderItem equality are skipped, and only newly added
                        // folders add to the all-photos total.
                        if (!folderList.contains(cursor)) {
                            folderList.add(cursor);
                            all += cursor.getMediaCount();
                        }
                    }
                    final String appPath = Util.getSkewedFolderPath();
                    final String oldAppPath = Util.getRootPath().concat("/YouCam Snap");
                    final boolean[] appFolderFound = new boolean[1];
                    // The current app folder, matched ignoring case, sorts first, then the old app
                    // folder, matched exactly, then the rest by name ignoring case. For example,
                    // Camera, the app folder and Download become the app folder, Camera, Download,
                    // with appFolderFound set.
                    Collections.sort(folderList, new Comparator<FolderItem>() {
                        @Override
                        public int compare(FolderItem lhs, FolderItem rhs) {
                            String lPath = lhs.getFullPath();
                            String rPath = rhs.getFullPath();
                            if (appPath.equalsIgnoreCase(lPath) || appPath.equalsIgnoreCase(rPath)) {
                                appFolderFound[0] = true;
                            }
                            if (appPath.equalsIgnoreCase(lPath)) return -1;
                            if (appPath.equalsIgnoreCase(rPath)) return 1;
                            if (oldAppPath.equals(lPath)) return -1;
                            if (oldAppPath.equals(rPath)) return 1;
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });
                    // The all-photos row's count is the sum of the media counts of the merged
                    // folders.
                    FolderItem allPhotoFolder = new FolderItem(context.getString(R.string.all_photos), null, all);
                    // Polls every 100 ms for up to 30 tries, about three seconds, for the
                    // single-image query; if time runs out, whatever allPhotoItem holds by then,
                    // possibly null, becomes the thumbnail.
                    int waitLimit = 30;
                    while (waitLimit-- > 0 && !allPhotoItemReady) {
                        SystemClock.sleep(100);
                    }
                    allPhotoFolder.setRepresentedMediaItem(allPhotoItem);
                    // The all-photos entry goes at index 1 when the comparator saw the app folder,
                    // keeping that folder first, and otherwise at index 0. With a single folder
                    // the comparator is never called, so that folder is checked directly.
                    if (folderList.size() == 1 && appPath.equalsIgnoreCase(folderList.get(0).getFullPath())) {
                        appFolderFound[0] = true;
                    }
                    // Continuing the example, the rows become the app folder, All photos, Camera,
                    // Download.
                    folderList.add(appFolderFound[0] ? 1 : 0, allPhotoFolder);

                    // The count passed includes the all-photos row.
                    if (onDataSetChange != null) {
                        onDataSetChange.onDataSetChanged(folderList.size());
                    }

                    if (findFolderToClick != null) {
                        // Targets are searched in the sorted folderList, so the index found is a
                        // row position in the adapter.
                        findFolderToClick.onFoldersQueried(folderList);
                    }
                }

                @Override
                public void onError(Void args) {

                }
            };

            // Written by callbackAllPhoto and read by the folder callback; the ready flag is set
            // on both completion and error, so the wait loop never waits on a failed query.
            private MediaItem allPhotoItem;
            private boolean allPhotoItemReady = false;
            final ProgressCallback<Void, Void, MediaItem> callbackAllPhoto = new ProgressCallback<Void, Void, MediaItem>() {
                @Override
                public void onProgress(MediaItem mediaItem) {
                    allPhotoItem = mediaItem;
                }

                @Override
                public void onComplete(Void aVoid) {
                    allPhotoItemReady = true;
                }

                @Override
                public void onError(Void aVoid) {
                    allPhotoItemReady = true;
                }
            };

            @Override
            protected Void doInBackground(Void... params) {
                if (!isCancelled()) {
                    TicTac2 tictac = new TicTac2();
                    tictac.setLog(false);
                    tictac.tic();
                    // The appended LIMIT 1 makes the all-images query return at most one image,
                    // the first in DATE_TAKEN order, which is all the all-photos thumbnail needs.
                    String sortOrder = OrderBy.DATE_TAKEN.toString();
                    sortOrder += " LIMIT 1";
                    MediaStoreLibrary.getAllImagesJPEG(context, sortOrder, callbackAllPhoto);
                    // Checked again so a task cancelled during the first query skips the folder
                    // query.
                    if (!isCancelled()) {
                        MediaStoreLibrary.getImageFoldersJPEG(context, callback);
                        tictac.tac("query folders [JPEG.Images]");
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                folderList.clear();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Refreshes rows once the background work is done, then scrolls to the index the
                // pending navigation request recorded, if one was found.
                FolderItemAdapter.this.notifyDataSetChanged();
                if (FolderItemAdapter.this.findFolderToClick != null) {
                    FolderItemAdapter.this.findFolderToClick.onReadyToScroll();
                }
            }
        }.executeOnExecutor(ThreadUtil.cachedThreadPool);
    }

    /**
     * Finds the newest photo in the app folder and passes it to the listener; nothing is reported
     * when the folder has no JPEGs.
     */
    void getLastFileInSkewFolder(final getSkewCreateDateCallBack listener) {
        AsyncTask<Void, Integer, HashMap<String, Long>> searchTask = new AsyncTask<Void, Integer, HashMap<String, Long>>() {
            @Override
            protected HashMap<String, Long> doInBackground(Void... params) {
                // Map from file path to a stored date for the app folder, read off the main
                // thread.
                return DocUtil.getPhotosWithDateInFolder(Util.getSkewedFolderPath());
            }

            @Override
            protected void onPostExecute(final HashMap<String, Long> photosInDB) {

                final List<MediaItem> mediaItemsInSkewFolder = new ArrayList<>();
                ProgressCallback progressCallback = new ProgressCallback<Void, Void, MediaItem>() {

                    @Override
                    public void onProgress(MediaItem mediaItem) {
                        mediaItemsInSkewFolder.add(mediaItem);
                    }

                    @Override
                    public void onComplete(Void aVoid) {
                        MediaItemAndDate maxItemAndDate = null;

                        // A date from the map takes precedence over the MediaStore date taken. The
                        // strict comparison keeps the first item on ties, so items dated 5, 9 and
                        // 9 yield the first item dated 9.
                        for (MediaItem item : mediaItemsInSkewFolder) {
                            long dateTaken;
                            boolean isInDataBase = true;
                            Long longDate = photosInDB.get(item.getFilePath());
                            if (longDate == null) {
                                dateTaken = item.getDateTaken();
                                isInDataBase = false;
                            } else {
                                dateTaken = longDate;
                            }

                            //keep the MediaItem with the latest date
                            if (maxItemAndDate == null || dateTaken > maxItemAndDate.getDateTaken()) {
                                maxItemAndDate = new MediaItemAndDate(item, dateTaken, isInDataBase);
                            }
                        }

                        // The listener is called only if at least one item was reported through
                        // onProgress.
                        if (listener != null && maxItemAndDate != null) {
                            listener.callBack(maxItemAndDate.getMediaItem());
                        }
                    }

                    @Override
                    public void onError(Void aVoid) {

                    }
                };
                MediaStoreLibrary.getJpegsAtFolder(context, Util.getSkewedFolderPath(), OrderBy.DATE_TAKEN.toString(), progressCallback);
            }
        };
        searchTask.executeOnExecutor(ThreadUtil.cachedThreadPool);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.list_folder_item, parent, false);
        // Every row uses the photo-folder holder; viewType is ignored.
        return new PhotoFolderViewHolder(v, onItemClick);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        final FolderItem folderItem = folderList.get(position);
        holder.setFolderItem(folderItem);

        // With no click listener, the selected count is 0 and the selection display is off.
        int selectCount = onItemClick == null ? 0 : onItemClick.getSelectedCount(folderItem);
        holder.setShowSelect(showSelection && selectCount > 0);
        holder.setItemCount(selectCount);

        /* Check Navigation to the target folder */
        if (findFolderToClick != null) {
            findFolderToClick.onBindViewHolder(holder);
        }
    }

    /* package */ void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClick = listener;
    }

    /* package */ void setOnDataSetChangeListener(OnDataSetChangeListener listener) {
        this.onDataSetChange = listener;
    }

    interface OnItemClickListener {
        @MainThread
        void onItemClick(String path, String name);
        /**
         * Number of selected items in a folder, used for the row's selection display.
         */
        int getSelectedCount(FolderItem folderItem);
    }

    interface OnDataSetChangeListener {
        void onDataSetChanged(int count);
    }

    /**
     * Row holder: sets the title and capped count for its FolderItem, and leaves thumbnail loading
     * to subclasses through updateCustomView.
     */
    abstract static class FolderViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        @Deprecated
        final TextView select;
        final TextView title;
        final TextView count;
        FolderItem folderItem = null;
        @Nullable
        AsyncTask asyncTask = null;

        FolderViewHolder(View itemView, final OnItemClickListener itemClickListener) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.listItemThumb);
            select = (TextView) itemView.findViewById(R.id.mediaItemSelect);
            title = (TextView) itemView.findViewById(R.id.mediaItemTitle);
            count = (TextView) itemView.findViewById(R.id.mediaItemCount);

            // Reads folderItem at click time, so a recycled holder reports the folder it is bound
            // to now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(folderItem.getFullPath(), folderItem.getName());
                    }
                }
            });
        }

        private void updateView() {
            title.setText(folderItem.getName());
            // Counts above 9999 show as "9999+", so 10000 shows "9999+" and 9999 shows "9999".
            String countLong = folderItem.getMediaCount() > 9999 ? "9999+" : folderItem.getMediaCount() + "";
            count.setText(countLong);
            updateCustomView();
        }

        abstract void updateCustomView();

        void setFolderItem(FolderItem folderItem) {
            this.folderItem = folderItem;
            // Cancelling the previous row's query means its onPostExecute does not run, so an old
            // thumbnail cannot land on the new row.
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }
            updateView();
        }

        void setShowSelect(boolean showSelect) {

        }

        void setItemCount(int count) {

        }

        void updateFolderThumb(Uri uri, @DrawableRes int placeHolderRes, long timeStamp) {
            Activity activity = (Activity) itemView.getContext();
            // Skips the load when the Activity is finishing or destroyed. The cast throws if the
            // view context is not an Activity.
            if (activity == null || !activity.isFinishing() && !activity.isDestroyed()) {
                Glide.with(itemView.getContext()).load(uri).placeholder(placeHolderRes)
                        .centerCrop()
                        .signature(new StringSignature(String.valueOf(timeStamp)))
                        .animate(R.anim.fadein)
                        .into(thumb);
            }

        }
    }

    private class PhotoFolderViewHolder extends FolderViewHolder {
        PhotoFolderViewHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView, itemClickListener);
        }

        @Override
        void updateCustomView() {
            // Three cases: a cached representative item is shown directly; the app folder uses the
            // date-map lookup; any other folder queries its newest image in the background.
            MediaItem mediaItem = folderItem.getRepresentedMediaItem();
            if (mediaItem != null) {
                updateFolderThumb(mediaItem.getUri(), 0, mediaItem.getDateTaken());
            } else if (Util.getSkewedFolderPath().equals(folderItem.getFullPath())) {
                final FolderItem skewFolderItem = folderItem;
                getLastFileInSkewFolder(new getSkewCreateDateCallBack() {
                    @Override
                    public void callBack(MediaItem mediaItem) {
                        skewFolderItem.setRepresentedMediaItem(mediaItem);
                        // The holder may have been rebound while the lookup ran. The item is still
                        // cached on the old folder, but only drawn if this holder still shows it.
                        if (skewFolderItem == folderItem) {
                            updateFolderThumb(mediaItem.getUri(), 0, mediaItem.getDateTaken());
                        }
                    }
                });
            } else {
                // Stored in asyncTask so setFolderItem can cancel it when the holder is recycled.
                asyncTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected MediaItem doInBackground(Void... params) {
                        return MediaStoreLibrary.getImageAtFolder(context, folderItem.getFullPath(), OrderBy.DATE_TAKEN.toString());
                    }

                    @Override
                    protected void onPostExecute(@Nullable MediaItem mediaItem) {
                        if (mediaItem != null) {
                            // Caching the item lets later binds of this folder skip the query.
                            folderItem.setRepresentedMediaItem(mediaItem);
                            updateFolderThumb(mediaItem.getUri(), 0, mediaItem.getDateTaken());
                        }
                    }
                }.executeOnExecutor(ThreadUtil.cachedThreadPool);
            }
        }
    }

    interface ScrollRequester {
        void scrollToPosition(int position);
    }

    /**
     * Called on the main thread with the newest photo in the app folder.
     */
    interface getSkewCreateDateCallBack {
        void callBack(MediaItem mediaItem);
    }

    /**
     * Static, so it is shared by all adapters; removeCallbacks targets each clicker's own
     * Runnable.
     */
    private static final Handler sNavigateHandler = new Handler();
    /**
     * Two-step navigation: onFoldersQueried records the target's row index and onReadyToScroll
     * scrolls there, then binds capture the matching holder and clickHolder clicks it 100 ms after
     * the last bind.
     */
    private class FolderClicker {
        private String targetFolder;
        private ScrollRequester scroll;
        /**
         * Row index to scroll to, or -1 when none is pending; reset after scrolling.
         */
        private int navigateItemIndex = -1;

        FolderClicker(String targetFolder, ScrollRequester scroller) {
            this.targetFolder = targetFolder;
            this.scroll = scroller;
        }

        private void onReadyToScroll() {
            if (navigateItemIndex >= 0) {
                scroll.scrollToPosition(navigateItemIndex);
                navigateItemIndex = -1;
            }
        }

        private void onFoldersQueried(List<FolderItem> list) {
            // A found index is kept until it has been scrolled to.
            if (navigateItemIndex >= 0) {
                return;
            }

            if (targetFolder == null) {
                return;
            }

            int index = 0;
            // The loop does not stop at a match, so the last matching row wins.
            for (FolderItem folder : list) {
                String path = folder.getFullPath();
                if (targetFolder.equals(path)) {
                    navigateItemIndex = index;
                }
                index++;
            }
            // A missing target ends the request, so later binds do nothing.
            if (navigateItemIndex < 0) {
                Log.i(TAG, "Folder not found in list, list size = " + list.size() + ", folder = " + targetFolder);
                onFolderNotFound();
            }
        }

        private FolderViewHolder navigateHolder = null;
        /**
         * Clicks the captured row through its normal listener, then ends the request; it does
         * nothing if no matching row was bound.
         */
        private Runnable clickHolder = new Runnable() {
            @Override
            public void run() {
                if (navigateHolder != null) {
                    if (navigateHolder.folderItem != null) {
                        Log.i(TAG, "Auto Navigation to folder " + navigateHolder.folderItem.getFullPath());
                    }

                    navigateHolder.itemView.callOnClick();
                    navigateHolder = null;

                    onFolderNavigated();
                }
            }
        };
        private void onBindViewHolder(FolderViewHolder holder) {
            FolderItem folderItem = holder.folderItem;
            if (folderItem == null) {
                return;
            }
            if (targetFolder == null) {
                return;
            }
            String path = folderItem.getFullPath();
            if (targetFolder.equals(path)) {
                navigateHolder = holder;
            }

            // Every bind reposts the click, so it fires 100 ms after binding goes quiet.
            sNavigateHandler.removeCallbacks(clickHolder);
            sNavigateHandler.postDelayed(clickHolder, 100);
        }
    }

    /* package */ void setFolderNameToNavigateWhenOnBind(String folderFullPath, ScrollRequester scrollRequest) {
        if (findFolderToClick != null) {
            sNavigateHandler.removeCallbacks(findFolderToClick.clickHolder);
        }
        findFolderToClick = new FolderClicker(folderFullPath, scrollRequest);
    }

    /* package */ void showSelection(boolean show) {
        showSelection = show;
        notifyDataSetChanged();
    }
}
