/*
 * Shows the photos of one album in a drag-sortable list and lets the user browse them,
 * multi-select them, reorder, share, delete or move them, rename the album, and add new photos
 * through the camera. A headless retained fragment owns the list adapter, the thumbnail fetcher,
 * the cursor loader and the shared ChoiceParams, so the album id and choice mode survive rotation.
 * The activity owns the toolbars, popups and permission handling. The album id flows from the
 * intent extra "_id" into ChoiceParams, then into the loader's "album_id=?" selection; each
 * finished load swaps its cursor into the adapter and calls back into the activity to refresh the
 * select button. Every path that changes choice mode goes through the activity's setChoiceMode,
 * which updates the fragment first and then swaps the top and bottom bars.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torletro.yousnap.PhotoActivity.RetainedFragment.ChoiceParams;
import com.torletro.yousnap.adapter.PhotoListAdapter;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.CustomCursorLoader;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomRenamePopupMenu;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;
import com.torletro.yousnap.view.dslv.DragSortListView;

import java.io.File;

/**
 * Activity
 * to provide basic flow
 * to view photo(s) of an album
 */
@Deprecated
public class PhotoActivity extends BaseFragmentActivity implements Util.OnLoadFinishedListener, View.OnClickListener, Util.OnDeleteCompleteListener {
    private final static String TAG = "PhotoActivity";

    public final static int REQUEST_FROM_ADD_PHOTO = 1000;     // request code for adding photos through the camera

    /**
     * Request codes for write-storage permission prompts, told apart in
     * onRequestPermissionsResult; deleting uses PermissionCenter's own default code instead.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE = 3;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_VIEW_PHOTO = 2;

    /**
     * Found or created by tag in onCreate before anything else touches it; every listener below
     * dereferences it, so it must not be null once the views are wired.
     */
    private RetainedFragment mRetainedPhoto = null;
    private CustomSharePopupMenu mCustomSharePopupMenu = null;
    private CustomRenamePopupMenu mCustomRenamePopupMenu = null;
    private CustomSelectedPopupMenu mCustomSelectedPopupMenu = null;
    /**
     * List position tapped while the view-photo permission prompt is pending; the permission
     * handler reads it to open the viewer at that row once access is granted.
     */
    private int mItemClickedPosition = -1;
    /**
     * Handles the album-name popup: reads the current name, closes the popup, then shows a rename
     * dialog whose OK button writes the typed text through DocumentManager.updateAlbum and
     * refreshes the title button.
     */
    private View.OnClickListener onPopupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuItemRename:
                    String strAlbumName = DocUtil.getAlbumName(mRetainedPhoto.choiceParams.currentAlbumID);
                    mCustomRenamePopupMenu.dismiss();
                    DialogManager.showRenameDialog(PhotoActivity.this, R.string.rename_document, strAlbumName, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The rename dialog's layout is expected to contain editTextRename;
                            // the text is read only when OK is pressed.
                            Dialog dlg = (Dialog) dialog;
                            EditText editText = (EditText) dlg.findViewById(R.id.editTextRename);
                            String strRename = editText.getText().toString();
                            App.getDocumentManager().updateAlbum(mRetainedPhoto.choiceParams.currentAlbumID, strRename);
                            updateAlbumName();

                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    // set after returning from moving photos, so the loader is not restarted once
    private static boolean sDoneMovePhoto = false;
    /**
     * Select-all and deselect-all change the adapter's check state, then updateSelection relabels
     * the selector and flips the popup's mode before the popup closes.
     */
    private View.OnClickListener onSelectedPopupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuItemSelectAll:
                    mRetainedPhoto.adapter.choiceAll();
                    updateSelection();
                    mCustomSelectedPopupMenu.dismiss();
                    break;
                case R.id.menuItemDeselectAll:
                    mRetainedPhoto.adapter.clearChoices();
                    updateSelection();
                    mCustomSelectedPopupMenu.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Installed only while multi-select is active. The new order is written to the database first,
     * then the checked flag travels with the dragged row, then the album is re-queried at once
     * instead of waiting for the loader. For example, dragging row 0 to row 2 calls
     * rearrangePhoto(album, 0, 2) and moves row 0's check to 2.
     */
    private DragSortListView.DropListener onListViewDropListener = new DragSortListView.DropListener() {
        public void drop(int from, int to) {
            // A drop onto the same slot changes nothing, so the database write and the re-query
            // are skipped.
            if (from != to) {
                DocumentManager documentManager = App.getDocumentManager();
                documentManager.rearrangePhoto(mRetainedPhoto.choiceParams.currentAlbumID, from, to);
                mRetainedPhoto.adapter.moveCheckedState(from, to);
                Cursor cursor = documentManager.getPhotos(mRetainedPhoto.getProjection(), mRetainedPhoto.getSelection(), mRetainedPhoto.getSelectionArgs());
                // The previous cursor is closed only if it came from an earlier drop. A
                // loader-supplied cursor is left to the loader. The new cursor is recorded after
                // this, because closeQueriedCursor compares against the field's old value.
                mRetainedPhoto.closeQueriedCursor(mRetainedPhoto.adapter.swapCursor(cursor));
                mRetainedPhoto.mQueriedCursor = cursor;
            }
        }
    };
    /**
     * In multi-select a tap toggles the row's check. In every other mode, including move mode, a
     * tap opens ViewPhotoActivity at that position once write-storage permission is held;
     * otherwise it asks for permission and remembers the position.
     */
    private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "--> onItemClick listener...");

            switch (mRetainedPhoto.choiceParams.choiceMode) {
                case ChoiceParams.CHOICE_MODE_MULTIPLE:
                    // Row views must implement Checkable for this cast; the toggled state is then
                    // mirrored into the adapter, which holds the authoritative selection.
                    Checkable checkable = (Checkable) view;
                    checkable.toggle();
                    mRetainedPhoto.adapter.setItemChecked(position, checkable.isChecked());
                    updateSelection();
                    break;
                default:
                    if (PermissionCenter.isWriteStorageGranted(PhotoActivity.this)) {
                        Intent intent = new Intent(PhotoActivity.this, ViewPhotoActivity.class);
                        intent.putExtra("_id", mRetainedPhoto.choiceParams.currentAlbumID);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    } else {
                        mItemClickedPosition = position;
                        PermissionCenter.request_WriteStorage_Permissions(PhotoActivity.this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_VIEW_PHOTO);
                    }
                    break;
            }
        }
    };
    /**
     * A long press enters multi-select only from the plain browsing mode and checks the pressed
     * row. Returning true consumes the press so no ordinary click follows; in any other mode it
     * returns false and the press is not consumed.
     */
    private AdapterView.OnItemLongClickListener onListViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean bTriggered = false;
            if (mRetainedPhoto.choiceParams.choiceMode == ChoiceParams.CHOICE_MODE_NONE) {
                setChoiceMode(ChoiceParams.CHOICE_MODE_MULTIPLE);
                Checkable checkable = (Checkable) view;
                checkable.toggle();
                mRetainedPhoto.adapter.setItemChecked(position, checkable.isChecked());
                updateSelection();
                bTriggered = true;
            }
            return bTriggered;
        }
    };
    /**
     * Thumbnail decoding is paused during a fling and resumed for every other scroll state, so
     * fast scrolling does not queue work for rows already off screen.
     */
    private AbsListView.OnScrollListener onListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int
                firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ImageFetcher imageFetcher = mRetainedPhoto.getImageFetcher();
            if (imageFetcher != null) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }
        }
    };

    /**
     * Headless fragment kept across configuration changes. It holds the adapter, thumbnail fetcher
     * and choice state, and runs the photo cursor loader with id 0.
     */
    public static class RetainedFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String TAG = "RetainedPhoto";
        /**
         * Disk-cache directory name passed to ImageCacheParams for the thumbnail cache.
         */
        private static final String IMAGE_CACHE_DIR = "thumbs";

        /**
         * Host activity captured in onAttach; notified after every finished load.
         */
        private Util.OnLoadFinishedListener onLoadFinishedListener = null;
        private ImageFetcher mImageFetcher = null;
        // cursor queried directly after a reorder; the loader does not own it
        private Cursor mQueriedCursor = null;
        public PhotoListAdapter adapter = null;
        public ChoiceParams choiceParams = new ChoiceParams();

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainedFragment() {
        }

        /**
         * Closes oldCursor only when it is the cursor queried directly after a drop, then forgets
         * it. A null cursor or a loader-owned cursor is left untouched.
         */
        private void closeQueriedCursor(Cursor oldCursor) {
            if (oldCursor != null && oldCursor == mQueriedCursor) {
                oldCursor.close();
                mQueriedCursor = null;
            }
        }

        /**
         * Looks the fragment up by the tag "RetainedPhoto" so a retained instance is reused after
         * rotation. A new one is committed asynchronously, so its onCreate and onActivityCreated
         * run after this returns, and the adapter is still null at that point.
         */
        public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RetainedFragment();
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
            return fragment;
        }

        /**
         * Builds a fresh adapter bound to the current activity, copying over the old adapter's
         * checked positions. The choice mode is applied before those checks are replayed onto the
         * new adapter.
         */
        private void initAdapter() {
            Log.i(TAG, "initAdapter()");
            SparseBooleanArray checkedPositions = null;
            if (adapter != null) {
                checkedPositions = adapter.getCheckedItemPositions();
                closeQueriedCursor(adapter.swapCursor(null));   // release the old cursor first
                adapter = null;
            }

            // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
            adapter = new PhotoListAdapter(getActivity(), null);
            adapter.setImageFetcher(mImageFetcher);
            adapter.setOnCommentedBindViewInvokedListener(new PhotoListAdapter.CommentedBindViewInvokedListener() {
                @Override
                public void onCommentedBindViewInvoked(PhotoListAdapter.ViewHolder viewHolder, int position, long id) {
                    // Clicking a row's annotation opens the viewer at that row with full-size
                    // comments, rather than going through the row's own click handling.
                    viewHolder.textAnnotation.setOnClickListener(new ParameterOnClickListener(position, id));
                }
            });
            setAdapterChoiceMode(choiceParams.choiceMode);

            if (checkedPositions != null) {
                // Walks the sparse array by index, not by position. For instance, entries {3:true,
                // 5:false} become setItemChecked(3, true) and setItemChecked(5, false).
                for (int position = 0; position < checkedPositions.size(); position++) {
                    adapter.setItemChecked(checkedPositions.keyAt(position), checkedPositions.valueAt(position));
                }
            }
        }

        /**
         * Move mode is shown to the adapter as no-choice mode, so rows are not checkable while
         * photos are being moved; other modes pass through unchanged.
         */
        private void setAdapterChoiceMode(int choiceMode) {
            if (adapter != null) {
                if (choiceMode == ChoiceParams.CHOICE_MODE_MOVEPHOTO) {
                    choiceMode = ChoiceParams.CHOICE_MODE_NONE;
                }
                adapter.setChoiceMode(choiceMode);
            }
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * The loader and the query after a drop both use this projection, selection and arguments,
         * so both produce cursors of the same shape.
         */
        public String[] getProjection() {
            return new String[]{"_id", "uri", "comments", "album_id"};
        }

        public String getSelection() {
            return "album_id=?";
        }

        /**
         * Reads the album id at call time. For album 42 this gives ["42"], matching the single
         * placeholder in "album_id=?".
         */
        public String[] getSelectionArgs() {
            return new String[]{String.valueOf(choiceParams.currentAlbumID)};
        }

        /**
         * Runs after the activity's setContentView, so listViewPhoto can be found. On re-creation
         * it rebuilds the adapter for the new activity.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // keep the fragment and its data across configuration changes
            setRetainInstance(true);

            initAdapter();

            // The list is null-checked, so a layout without listViewPhoto leaves the adapter
            // unattached.
            ListView lv = (ListView) getActivity().findViewById(R.id.listViewPhoto);
            if (lv != null) {
                lv.setAdapter(adapter);
            }

            // Kicks off loading the data on the background thread
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // The host must implement OnLoadFinishedListener; otherwise attaching fails at
                // once with a message naming the activity.
                onLoadFinishedListener = (Util.OnLoadFinishedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnLoadFinishedListener");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Thumbnails are decoded at the pixel size of image_thumbnail_size, and the memory
            // cache is limited to a 0.15 fraction via setMemCacheSizePercent.
            int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.15f);

            mImageFetcher = new ImageFetcher(getActivity(), thumbnailSize);
            // Placeholder drawable shown in a row until its thumbnail is ready.
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "onCreateLoader");
            // The application context is passed, so the loader does not keep a reference to an
            // activity instance that rotation may destroy.
            return new CustomCursorLoader(getActivity().getApplicationContext(), CustomCursorLoader.CURSOR_PHOTO, getProjection(), getSelection(), getSelectionArgs());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Because the fragment is retained, this runs when the activity really finishes, not
            // on rotation, so the cache stays open across configuration changes.
            mImageFetcher.closeCache();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG, "onLoadFinished");
            // swapCursor returns the previous cursor; it is closed only if it was the one queried
            // after a drop.
            closeQueriedCursor(adapter.swapCursor(data));

            if (onLoadFinishedListener != null) {
                onLoadFinishedListener.onLoadFinished();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG, "onLoaderReset");
            // The adapter drops its cursor when the loader resets, so no row reads from a cursor
            // the loader is releasing.
            closeQueriedCursor(adapter.swapCursor(null));
        }

        @Override
        public void onPause() {
            super.onPause();

            // Paused decoding is released and running tasks are told to exit early, then the cache
            // is flushed, so no background work is left waiting or unsaved while the fragment is
            // hidden.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }

        @Override
        public void onResume() {
            super.onResume();

            mImageFetcher.setExitTasksEarly(false);
            App.initIabHelper();

            getActivity().getSupportLoaderManager().restartLoader(0, null, this);   // reload the photos of the current album
        }

        /**
         * If the mode is unchanged it only redraws the rows. Otherwise it stores the mode, pushes
         * it to the adapter, and restarts the loader unless sDoneMovePhoto is set, then clears the
         * flag. With no adapter yet, the mode is only stored.
         */
        public void setChoiceMode(int choiceMode) {
            Log.d(TAG, "setChoiceMode");
            if (choiceMode == choiceParams.choiceMode) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            choiceParams.choiceMode = choiceMode;
            if (adapter != null) {
                setAdapterChoiceMode(choiceMode);
                // reload unless just returning from moving photos
                if (!sDoneMovePhoto) {
                    getActivity().getSupportLoaderManager().restartLoader(0, null, this);
                }
                sDoneMovePhoto = false;
            }
        }

        /**
         * Choice state shared by the activity and the fragment: 0 browsing, 2 multi-select, 3
         * moving photos. currentAlbumID is -1 until onCreate reads the "_id" extra.
         */
        public static class ChoiceParams {
            public final static int CHOICE_MODE_NONE = 0;
            public final static int CHOICE_MODE_MULTIPLE = 2;
            public final static int CHOICE_MODE_MOVEPHOTO = 3;

            public int choiceMode = CHOICE_MODE_NONE;
            public long currentAlbumID = -1L;
        }

        /**
         * Captures the position and id passed in when the row was bound, then opens
         * ViewPhotoActivity with them plus fullSizeComments set to true.
         */
        public class ParameterOnClickListener implements View.OnClickListener {
            int pos;
            long albumId;

            public ParameterOnClickListener(int pos, long albumId) {
                this.pos = pos;
                this.albumId = albumId;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ViewPhotoActivity.class);
                intent.putExtra("_id", albumId);
                intent.putExtra("position", pos);
                intent.putExtra("fullSizeComments", true);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Maps checked list positions to photo _id values through the adapter's cursor. It returns
     * null when there is no adapter or nothing is checked. The array is sized by the checked
     * count, and only entries whose value is true are copied. For example, {1:true, 2:false,
     * 4:true} yields the ids of rows 1 and 4.
     */
    private long[] getCheckedPhotoIDs() {
        long checkedPhotoIDs[] = null;

        if (mRetainedPhoto.adapter != null) {
            int checkedPhotoCount = mRetainedPhoto.adapter.getCheckedItemCount();
            SparseBooleanArray checkedPhotoPositions = mRetainedPhoto.adapter.getCheckedItemPositions();
            if (checkedPhotoCount > 0) {
                Cursor cursor = mRetainedPhoto.adapter.getCursor();

                checkedPhotoIDs = new long[checkedPhotoCount];
                int index = 0;
                for (int position = 0; position < checkedPhotoPositions.size(); position++) {
                    if (checkedPhotoPositions.valueAt(position)) {
                        cursor.moveToPosition(checkedPhotoPositions.keyAt(position));
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        checkedPhotoIDs[index++] = id;
                    }
                }
            }
        }

        return checkedPhotoIDs;
    }

    /**
     * The fragment is updated first, so the adapter and loader reflect the mode before the bars
     * change. Multi-select shows its own bars and enables drag reordering. Every other mode,
     * including move, shows the browsing bars and removes the drop listener. INVISIBLE keeps each
     * bar's layout space.
     */
    private void setChoiceMode(int choiceMode) {
        Log.i(TAG, "setChoiceMode(" + choiceMode + ")");

        LinearLayout linearLayoutChoiceNoneTopBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceNoneTopBar);
        LinearLayout linearLayoutChoiceMultipleTopBar = (LinearLayout) findViewById(R.id.linearLayoutChoiceMultipleTopBar);
        RelativeLayout relativeLayoutChoiceNoneBottomBar = (RelativeLayout) findViewById(R.id.relativeLayoutChoiceNoneBottomBar);
        RelativeLayout relativeLayoutChoiceMultipleBottomBar = (RelativeLayout) findViewById(R.id.relativeLayoutChoiceMultipleBottomBar);
        DragSortListView listView = (DragSortListView) findViewById(R.id.listViewPhoto);

        // set fragment choice mode
        mRetainedPhoto.setChoiceMode(choiceMode);

        switch (choiceMode) {
            case ChoiceParams.CHOICE_MODE_MULTIPLE:
                linearLayoutChoiceNoneTopBar.setVisibility(View.INVISIBLE);
                relativeLayoutChoiceNoneBottomBar.setVisibility(View.INVISIBLE);
                linearLayoutChoiceMultipleTopBar.setVisibility(View.VISIBLE);
                relativeLayoutChoiceMultipleBottomBar.setVisibility(View.VISIBLE);
                listView.setDropListener(onListViewDropListener);

                // Refreshes the selector label and button states for whatever is checked now.
                updateSelection();
                break;
            default:
                linearLayoutChoiceNoneTopBar.setVisibility(View.VISIBLE);
                relativeLayoutChoiceNoneBottomBar.setVisibility(View.VISIBLE);
                linearLayoutChoiceMultipleTopBar.setVisibility(View.INVISIBLE);
                relativeLayoutChoiceMultipleBottomBar.setVisibility(View.INVISIBLE);
                listView.setDropListener(null);
                break;
        }
    }

    /**
     * The album-name button exists only in some layouts, so it is null-checked before its text is
     * set from DocUtil.getAlbumName.
     */
    private void updateAlbumName() {
        Button buttonAlbumName = (Button) findViewById(R.id.buttonAlbumName);
        if (buttonAlbumName != null) {
            String strAlbumName = DocUtil.getAlbumName(mRetainedPhoto.choiceParams.currentAlbumID);
            buttonAlbumName.setText(strAlbumName);
        }
    }

    /**
     * Labels the selector by checked count (0, 1, or n with the count formatted in, e.g. 3 gives
     * items_selected with 3). Move, delete and share are enabled only when at least one row is
     * checked. The popup is set to DeselectAllMode while fewer than all rows are checked, and to
     * SelectAllMode otherwise; with an empty list, 0 equals 0, so that also gives SelectAllMode.
     */
    private void updateSelection() {
        if (mRetainedPhoto.adapter != null) {
            int count = mRetainedPhoto.adapter.getCount();
            int checkedItemCount = mRetainedPhoto.adapter.getCheckedItemCount();

            Button buttonSelector = (Button) findViewById(R.id.buttonSelector);
            if (buttonSelector != null) {
                switch (checkedItemCount) {
                    case 0:
                        buttonSelector.setText(getResources().getString(R.string.select_item));
                        break;
                    case 1:
                        buttonSelector.setText(getResources().getString(R.string.one_item_selected));
                        break;
                    default:
                        buttonSelector.setText(getResources().getString(R.string.items_selected, checkedItemCount));
                        break;
                }
            }

            findViewById(R.id.imageButtonMove).setEnabled(checkedItemCount > 0);
            findViewById(R.id.imageButtonDelete).setEnabled(checkedItemCount > 0);
            findViewById(R.id.imageButtonShare).setEnabled(checkedItemCount > 0);

            if (checkedItemCount < count) {
                mCustomSelectedPopupMenu.DeselectAllMode();
            } else {
                mCustomSelectedPopupMenu.SelectAllMode();
            }
        }
    }

    /**
     * The select button is enabled only once the adapter holds at least one row; called after each
     * load.
     */
    private void updateSelector() {
        boolean hasItems = (mRetainedPhoto.adapter != null) && (mRetainedPhoto.adapter.getCount() > 0);
        findViewById(R.id.imageButtonSelect).setEnabled(hasItems);
    }

    /**
     * The billing helper gets the first chance to consume the result. Otherwise the result is
     * routed by request code: share closes the share popup's progress dialog, add-photo may finish
     * or pass a go_to_camera result back to the caller, and 3 returns from the move screen started
     * by imageButtonMove.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper iabHelper = App.getIabHelper();
        if ((iabHelper == null) || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF) {
                if (mCustomSharePopupMenu != null)
                    mCustomSharePopupMenu.closeProgressDlg();
            } else if (requestCode == REQUEST_FROM_ADD_PHOTO) {
                if ((data != null) && (data.getExtras() != null)) {
                    // go_to_album_list closes this screen. go_to_camera closes it with RESULT_OK
                    // and the same flag, so the activity that opened this one can reopen the
                    // camera.
                    if (data.getExtras().containsKey("go_to_album_list") && data.getBooleanExtra("go_to_album_list", false)) {
                        finish();
                    } else if (data.getExtras().containsKey("go_to_camera") && data.getBooleanExtra("go_to_camera", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("go_to_camera", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            } else if (requestCode == 3) {
                // The flag must be set before setChoiceMode, which reads it to skip the loader
                // restart and then clears it.
                sDoneMovePhoto = true;
                setChoiceMode(ChoiceParams.CHOICE_MODE_NONE);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        // Back first leaves any choice mode and only leaves the activity from browsing mode.
        if (mRetainedPhoto.choiceParams.choiceMode != ChoiceParams.CHOICE_MODE_NONE) {
            setChoiceMode(ChoiceParams.CHOICE_MODE_NONE);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonBack:
                finish();
                break;
            case R.id.imageButtonSelect:
                setChoiceMode(ChoiceParams.CHOICE_MODE_MULTIPLE);
                break;
            case R.id.imageButtonChoiceNone:
                setChoiceMode(ChoiceParams.CHOICE_MODE_NONE);
                break;
            case R.id.buttonSelector:
                // The popup is told whether the screen is in portrait when it is shown.
                mCustomSelectedPopupMenu.show(v, (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) ? true : false);
                break;
            case R.id.imageButtonShare:
                // If write storage is not granted, a prompt is raised and the share popup is still
                // built; a refusal later dismisses it in onRequestPermissionsResult.
                if (!PermissionCenter.isWriteStorageGranted(this)) {
                    PermissionCenter.request_WriteStorage_Permissions(this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE);
                }

                long[] checkedPhotoIDs = getCheckedPhotoIDs();
                if (checkedPhotoIDs != null) {
                    String[] projection = new String[]{"_id", "uri", "comments"};
                    String selection = "";
                    // One placeholder per id joined by OR. Ids {7, 9} give "_id=? OR _id=?" with
                    // args ["7", "9"].
                    for (int i = 0; i < checkedPhotoIDs.length; i++) {
                        selection = selection + "_id=?";
                        if (i < checkedPhotoIDs.length - 1)
                            selection = selection + " OR ";
                    }
                    String[] selectionArgs = new String[checkedPhotoIDs.length];
                    for (int i = 0; i < checkedPhotoIDs.length; i++) {
                        selectionArgs[i] = String.valueOf(checkedPhotoIDs[i]);
                    }
                    Cursor cursor = App.getDocumentManager().getPhotos(projection, selection, selectionArgs);
                    // Rewinds before the moveToNext loop so the first row is not skipped.
                    cursor.moveToPosition(-1);

                    SharedMedia sharedMedia = new SharedMedia();
                    sharedMedia.strAlbumName = DocUtil.getAlbumName(mRetainedPhoto.choiceParams.currentAlbumID);
                    while (cursor.moveToNext()) {
                        // Each stored file path is turned into a content URI under the app's
                        // FileProvider authority, paired with its comment in the same order.
                        Uri uri = FileProvider.getUriForFile(PhotoActivity.this, "com.torletro.yousnap.fileprovider", new File(cursor.getString(cursor.getColumnIndex("uri"))));
                        sharedMedia.listSharedMedia.add(uri);
                        sharedMedia.listSharedComments.add(cursor.getString(cursor.getColumnIndex("comments")));
                    }
                    // This cursor was queried outside the loader, so it is closed here once its
                    // rows are copied.
                    cursor.close();

                    mCustomSharePopupMenu.setSharedMedia(sharedMedia);
                    mCustomSharePopupMenu.show(v, (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) ? true : false);
                }
                break;
            case R.id.imageButtonDelete:
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.confirm_delete_pages);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked ids are read when OK is pressed, not when the dialog opened.
                        // After deletePhotos runs, onDeleteComplete resets the mode again through
                        // this activity.
                        long[] checkedPhotoIDs = getCheckedPhotoIDs();
                        if (checkedPhotoIDs != null) {
                            if (PermissionCenter.isWriteStorageGranted(PhotoActivity.this)) {
                                App.getDocumentManager().deletePhotos(checkedPhotoIDs, PhotoActivity.this);
                                setChoiceMode(ChoiceParams.CHOICE_MODE_NONE);
                            } else {
                                // Uses PermissionCenter's default request code; a grant retries
                                // the deletion in onRequestPermissionsResult.
                                PermissionCenter.request_WriteStorage_Permissions(PhotoActivity.this);
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.buttonAlbumName:
                mCustomRenamePopupMenu.show(v, (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) ? true : false);
                break;
            case R.id.imageButtonAddPhoto:
                // The camera screen is chosen by CameraUtil and gets this album id; its result
                // returns under REQUEST_FROM_ADD_PHOTO.
                Intent intent = new Intent(PhotoActivity.this, CameraUtil.getCameraActivityClass());
                intent.putExtra("_id", mRetainedPhoto.choiceParams.currentAlbumID);
                intent.putExtra("from_add_photo", true);
                startActivityForResult(intent, REQUEST_FROM_ADD_PHOTO);
                break;
            case R.id.imageButtonMove:
                // The move screen gets the current album and the checked ids under "movephoto";
                // request code 3 matches the onActivityResult branch that leaves choice mode.
                Intent intentToAlbum = new Intent(PhotoActivity.this, AlbumActivity.class);
                intentToAlbum.putExtra("_id", mRetainedPhoto.choiceParams.currentAlbumID);
                intentToAlbum.putExtra("movephoto", getCheckedPhotoIDs());
                startActivityForResult(intentToAlbum, 3);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_activity);

        // Must come first: the popups, listeners and setChoiceMode below all read the fragment.
        mRetainedPhoto = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());

        mCustomSharePopupMenu = new CustomSharePopupMenu(this);
        mCustomRenamePopupMenu = new CustomRenamePopupMenu(this);
        mCustomRenamePopupMenu.setOnClickListener(onPopupMenuClickListener);
        mCustomSelectedPopupMenu = new CustomSelectedPopupMenu(this);
        mCustomSelectedPopupMenu.setOnClickListener(onSelectedPopupMenuClickListener);

        findViewById(R.id.imageButtonBack).setOnClickListener(this);
        findViewById(R.id.imageButtonSelect).setOnClickListener(this);
        findViewById(R.id.imageButtonAddPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonChoiceNone).setOnClickListener(this);
        findViewById(R.id.imageButtonMove).setOnClickListener(this);
        findViewById(R.id.imageButtonShare).setOnClickListener(this);
        findViewById(R.id.imageButtonDelete).setOnClickListener(this);
        if (findViewById(R.id.buttonAlbumName) != null) {
            findViewById(R.id.buttonAlbumName).setOnClickListener(this);
        }
        if (findViewById(R.id.buttonSelector) != null) {
            findViewById(R.id.buttonSelector).setOnClickListener(this);
        }

        ListView lvPhotos = (ListView) findViewById(R.id.listViewPhoto);
        if (lvPhotos != null) {
            lvPhotos.setOnItemClickListener(onListViewItemClickListener);
            lvPhotos.setOnItemLongClickListener(onListViewItemLongClickListener);
            lvPhotos.setOnScrollListener(onListViewScrollListener);
        }

        // The mode is read from the retained fragment, so after rotation the previous mode is
        // restored rather than reset to browsing.
        int choiceMode = mRetainedPhoto.choiceParams.choiceMode;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the album id keeps its retained value, or -1 on a first launch.
            mRetainedPhoto.choiceParams.currentAlbumID = extras.getLong("_id");
        }

        updateAlbumName();
        // Re-applies the retained mode. Since it equals the fragment's, the fragment only redraws,
        // while the activity still shows the matching bars.
        setChoiceMode(choiceMode);

        // Set background
        ImageUtil.setBackground(findViewById(R.id.rootView), this, getResources(), R.drawable.bg);
    }

    @Override
    public void onDeleteComplete() {
        setChoiceMode(ChoiceParams.CHOICE_MODE_NONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases drawables under the root view after the activity's own teardown.
        ImageUtil.unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    public void onLoadFinished() {
        updateSelector();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked; an empty array, as with a cancelled prompt, counts as
        // refused.
        boolean bPermissionGranted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) ? true : false;

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE:
                if (!bPermissionGranted) {
                    Toast.makeText(this, this.getString(R.string.storage_required_to_share_images), Toast.LENGTH_LONG).show();
                    mCustomSharePopupMenu.dismiss();
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_VIEW_PHOTO:
                // On a grant the viewer opens at the position remembered when the row was tapped.
                if (bPermissionGranted) {
                    Intent intent = new Intent(PhotoActivity.this, ViewPhotoActivity.class);
                    intent.putExtra("_id", mRetainedPhoto.choiceParams.currentAlbumID);
                    intent.putExtra("position", mItemClickedPosition);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, this.getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                }

                break;
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (bPermissionGranted) {
                    // The checked ids are read again here, since the confirmation dialog did not
                    // keep them.
                    App.getDocumentManager().deletePhotos(getCheckedPhotoIDs(), PhotoActivity.this);
                } else {
                    Toast.makeText(this, this.getString(R.string.storage_required_to_delete_images), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the title each time the activity resumes so it shows the name DocumentManager
        // currently holds.
        updateAlbumName();

    }

}
