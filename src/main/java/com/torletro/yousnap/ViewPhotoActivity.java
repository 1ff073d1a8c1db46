/*
 * Shows the photos of one album in a swipeable pager and lets the user delete, edit, move or share
 * the current photo, rename the album, and attach text or ink notes. A retained headless fragment
 * owns the image fetcher, the pager adapter and the navigation state, so they survive activity
 * recreation. Once storage write permission is granted, the fragment loads the album's photo rows
 * through a cursor loader and calls back the activity through OnLoadFinishedListener. The activity
 * then positions the pager, enables the buttons, and refreshes the index label and the comment
 * views. Most actions find the current photo by moving the adapter's cursor to
 * naviParams.currentPosition, which the page change listener keeps up to date.
 */
package com.torletro.yousnap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.adapter.ViewPhotoAdapter;
import com.torletro.yousnap.annotation.TextAnnotationActivity;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.util.CustomCursorLoader;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomFontHtmlTextView;
import com.torletro.yousnap.view.CustomRenamePopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;
import com.torletro.yousnap.view.TouchViewPager;

import java.io.File;

public class ViewPhotoActivity extends FragmentActivity implements Util.OnLoadFinishedListener, View.OnClickListener {
    private static final String TAG = "ViewPhotoActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. A text memo
     * result writes the returned comment, while a finger paint result is consumed there with no
     * further action.
     */
    private static final int REQUEST_INTENT_TEXT_MEMO = 2;
    private static final int REQUEST_FINGERPAINT_ACTIVITY = 1;

    /**
     * Every helper below reads the adapter, cursor and navigation state through this fragment, so
     * onCreate must set it before any of them run.
     */
    private RetainedFragment mRetainedViewPhoto = null;
    private CustomSharePopupMenu mCustomSharePopupMenu = null;
    private CustomRenamePopupMenu mCustomRenamePopupMenu = null;

    /**
     * Set when a text memo result arrives while the adapter has no cursor yet; onLoadFinished then
     * saves naviParams.currentComments to the current photo and clears the flag.
     */
    private boolean isNeedUpdateCommentsLater = false;

    /**
     * Headless fragment kept across recreation by setRetainInstance. It holds the image fetcher
     * and its cache, the pager adapter and NaviParams, and runs the photo loader whose results
     * feed the adapter and notify the attached activity.
     */
    public static class RetainedFragment extends BaseFragmentV4 implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String TAG = "RetainedViewPhoto";
        /**
         * Directory name handed to ImageCacheParams for this screen's image cache.
         */
        private static final String IMAGE_CACHE_DIR = "images";

        /**
         * The attached activity, captured in onAttach and notified after each cursor swap.
         */
        private Util.OnLoadFinishedListener onLoadFinishedListener = null;
        private ImageFetcher mImageFetcher = null;
        public ViewPhotoAdapter adapter = null;
        public NaviParams naviParams = new NaviParams();
        public boolean isPanelsVisible = true;
        /**
         * Click handler given to each new adapter; the activity sets it to its panel toggle right
         * after finding the fragment.
         */
        public View.OnClickListener onClickListener = null;

        /**
         * Looks the fragment up by its tag and adds a new one only when none exists, so a
         * recreated activity gets back the same instance with its state. commitAllowingStateLoss
         * lets the add go ahead even after the activity state has been saved.
         */
        public static RetainedFragment findOrCreateRetainFragment(FragmentManager fM) {
            RetainedFragment f = (RetainedFragment) fM.findFragmentByTag(TAG);
            if (f == null) {
                f = new RetainedFragment();
                fM.beginTransaction().add(f, TAG).commitAllowingStateLoss();
            }
            return f;
        }

        /**
         * Replaces any previous adapter with a new one. The old adapter first drops its cursor and
         * click listener, then the new one gets the current onClickListener and is attached to the
         * pager if the layout has one. The new adapter has no cursor until onLoadFinished supplies
         * one.
         */
        private void initAdapter() {
            Log.i(TAG, "initAdapter()");

            if (adapter != null) {
                adapter.swapCursor(null);
                adapter.setOnClickListener(null);
                adapter = null;
            }
            adapter = new ViewPhotoAdapter(getActivity().getSupportFragmentManager(), null);
            adapter.setOnClickListener(onClickListener);

            TouchViewPager viewPager = (TouchViewPager) getActivity().findViewById(R.id.viewPagerPhoto);
            if (viewPager != null) {
                viewPager.setAdapter(adapter);
            }
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * Navigation state for the pager. The album id and start position come from the launching
         * intent, count comes from the last loaded cursor, and currentComments holds a text memo
         * waiting for the cursor. A currentAlbumID of -1 means no extras have been applied yet.
         */
        public static class NaviParams {
            public long currentAlbumID = -1;
            public int currentPosition = -1;
            /**
             * When true, the next comments refresh shows the full scrollable comments and then
             * resets the flag, so it takes effect only once.
             */
            public boolean isNeedFullSizeComments = false;
            public int count = 0;

            public String currentComments = null;
        }

        /**
         * Runs after the activity layout exists, so initAdapter can find the pager. Without
         * storage write permission the loader is not started here; onRequestPermissionsResult
         * starts it once the grant arrives.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setRetainInstance(true);

            initAdapter();
            if (PermissionCenter.isWriteStorageGranted(getContext())) {
                getActivity().getSupportLoaderManager().initLoader(0, null, this);
            } else {
                PermissionCenter.request_WriteStorage_Permissions(this);
            }
        }

        /**
         * Throws a ClassCastException straight away if the host activity does not implement
         * OnLoadFinishedListener.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                onLoadFinishedListener = (Util.OnLoadFinishedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnLoadFinishedListener");
            }
        }

        /**
         * Builds an ImageFetcher sized to the screen's width and height. Its memory cache is
         * capped at 0.15f, that is 15 percent, and it uses the cache directory named by
         * IMAGE_CACHE_DIR. Fade-in is turned off, and the default thumbnail is shown while an
         * image loads.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int[] screenSize = Util.getScreenSize(getActivity());

            ImageCache.ImageCacheParams cacheParams =
                    new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.15f);
            mImageFetcher = new ImageFetcher(getActivity(), screenSize[0], screenSize[1]);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            mImageFetcher.setImageFadeIn(false);
        }

        /**
         * Queries the _id, uri and comments columns of the rows whose album_id matches
         * naviParams.currentAlbumID, so the album id must be set before the loader starts or
         * restarts. For example, album id 7 gives selectionArgs {"7"}.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] PROJECTION = {
                    "_id",
                    "uri",
                    "comments"
            };

            String selection = "album_id=?";
            String[] selectionArgs = {
                    String.valueOf(naviParams.currentAlbumID)
            };

            return new CustomCursorLoader(getActivity().getApplicationContext(), CustomCursorLoader.CURSOR_PHOTO, PROJECTION, selection, selectionArgs);
        }

        /**
         * Closes the image cache only when the fragment itself is destroyed; a retained fragment
         * is not destroyed on rotation.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mImageFetcher.closeCache();
        }

        /**
         * Swaps in the new cursor, records its row count and clamps the position to the last row.
         * For example, with 5 rows at position 4, deleting one gives count 4 and position min(4,
         * 3) = 3. An empty album gives count 0 and position -1, so later cursor moves fail and the
         * activity disables its buttons.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG, "onLoadFinished");
            adapter.swapCursor(data);
            naviParams.count = data.getCount();
            naviParams.currentPosition = Math.min(naviParams.currentPosition, naviParams.count-1);
            if (onLoadFinishedListener != null) {
                onLoadFinishedListener.onLoadFinished();
            }
        }

        /**
         * Drops the cursor so the adapter stops reading from it once the loader releases it.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }

        /**
         * Unpauses work and tells fetch tasks to exit early, then flushes the cache; onResume
         * clears the exit-early flag again.
         */
        @Override
        public void onPause() {
            super.onPause();

            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }

        /**
         * An empty grantResults array counts as a denial. On a grant the adapter is rebuilt and
         * the loader started. On a denial the activity closes with a message, because it cannot
         * show the photos without storage.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            boolean isPermissionRequestGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
                    if (isPermissionRequestGranted) {
                        initAdapter();
                        getActivity().getSupportLoaderManager().initLoader(0, null, this);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                    break;
                }
            }
        }

        /**
         * Restarts the loader rather than reusing it, so the query runs again each time the screen
         * returns. This is skipped while storage permission is not granted.
         */
        @Override
        public void onResume() {
            super.onResume();
            mImageFetcher.setExitTasksEarly(false);
            if (PermissionCenter.isWriteStorageGranted(getContext())) {
                getActivity().getSupportLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Shows only the first line of the comments in the single-line view and marks any cut with a
     * colored "..." built from a string resource. For "Receipt\nTotal 12", the view gets
     * "Receipt", and the ellipsis is appended because the full text is longer, even if the line
     * fits. The method needs the view's layout, so it is called only once layout exists.
     */
    private void appendColorEllipsisToCommentsView() {
        String fullComments = getCommentsByCurPhoto();
        // The index > 0 test means a newline at position 0 keeps the whole string.
        int index = fullComments.indexOf("\n");
        String comments = (index>0 ? fullComments.substring(0, index) : fullComments);

        CustomFontHtmlTextView textViewComments = (CustomFontHtmlTextView) findViewById(R.id.textViewComments);
        textViewComments.setText(comments);
        {
            int indexEllipsis = textViewComments.getLayout().getEllipsisStart(0);
            if (indexEllipsis > 0) {
                comments = comments.substring(0, indexEllipsis);
            }
            textViewComments.setHtmlText(indexEllipsis > 0 ||
                    fullComments.length() > comments.length() ?
                    comments + getResources().getString(R.string.format_text_lightblue, "...") :
                    comments);
        }
    }

    /**
     * Reads the photo id from the cursor row at currentPosition and fetches that photo's comments
     * from DocumentManager, not from the cursor's comments column. Returns null when no position
     * is set, when the adapter or cursor is null, or when the position is past the last row.
     */
    private String getCommentsByCurPhoto() {
        String comments = null;
        if (mRetainedViewPhoto.naviParams.currentPosition >= 0 && mRetainedViewPhoto.adapter != null) {
            DocumentManager docMgr = App.getDocumentManager();
            Cursor c = mRetainedViewPhoto.adapter.getCursor();
            if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
                long photoID = c.getLong(c.getColumnIndex("_id"));
                comments = docMgr.getCommentsByPhoto(photoID);
            }
        }
        return comments;
    }

    /**
     * API 16 form of listener removal; it is only called after Util.hasJellyBean() has been
     * checked.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Deprecated pre-API 16 form; it sits in its own method so the suppression covers just this
     * call.
     */
    @SuppressWarnings("deprecation")
    private static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    /**
     * Gives the billing helper the first chance to handle the result, then routes by request code.
     * A PDF share result closes the share menu's progress dialog. A text memo result writes the
     * returned text to the current photo, or defers it while the cursor is null. A finger paint
     * result is consumed silently, and any other code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IabHelper iabHelper = App.getIabHelper();
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, intent)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else if (requestCode == CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF) {
            if (mCustomSharePopupMenu != null) {
                mCustomSharePopupMenu.closeProgressDlg();
            }
        } else if (requestCode == REQUEST_INTENT_TEXT_MEMO && intent != null && mRetainedViewPhoto.adapter != null) {
            Cursor c = mRetainedViewPhoto.adapter.getCursor();
            if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition) ) {
                updateCommentsToCurPhoto(intent.getExtras().getString("text_annotation"));
            } else if (c == null){
                // the cursor is not loaded yet, apply the comments once loading finishes
                mRetainedViewPhoto.naviParams.currentComments = intent.getExtras().getString("text_annotation");
                isNeedUpdateCommentsLater = true;
            }
        }
        else  if (requestCode != REQUEST_FINGERPAINT_ACTIVITY) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Given to the adapter through the fragment. A tap on a photo flips isPanelsVisible, which is
     * kept in the fragment so it survives recreation, and then redraws the bars.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mRetainedViewPhoto.isPanelsVisible = !mRetainedViewPhoto.isPanelsVisible;
            showHidePanels();
        }
    };

    /**
     * Dispatches toolbar and comment-view clicks by view id. Actions that need the current photo
     * first move the adapter cursor to currentPosition and do nothing if that fails, as in an
     * empty album where the position is -1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonBack:
                finish();
                break;
            // Builds a one-photo SharedMedia from the current row. The uri column holds a file
            // path that is turned into a file Uri, and the comment comes from the cursor's
            // comments column. The popup's placement depends on whether the screen is in portrait.
            case R.id.imageButtonShare: {
                Cursor c = mRetainedViewPhoto.adapter.getCursor();
                if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
                    SharedMedia sharedMedia = new SharedMedia();
                    sharedMedia.strAlbumName = DocUtil.getAlbumName(mRetainedViewPhoto.naviParams.currentAlbumID);
                    String uri = c.getString(c.getColumnIndex("uri"));
                    String comment = c.getString(c.getColumnIndex("comments"));
                    sharedMedia.listSharedMedia.add(Uri.fromFile(new File(uri)));
                    sharedMedia.listSharedComments.add(comment);
                    mCustomSharePopupMenu.setSharedMedia(sharedMedia);
                    mCustomSharePopupMenu.show(view, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
                }
                break;
            }
            // After confirmation, the photo is deleted by id and the loader restarted;
            // onLoadFinished then clamps the position and refreshes the views.
            case R.id.imageButtonDelete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.confirm_delete_page)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mRetainedViewPhoto.adapter != null) {
                                    DocumentManager docMgr = App.getDocumentManager();
                                    Cursor c = mRetainedViewPhoto.adapter.getCursor();
                                    if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
                                        long photoID = c.getLong(c.getColumnIndex("_id"));
                                        docMgr.deletePhotos(new long[]{photoID}, null);
                                        getSupportLoaderManager().restartLoader(0, null, mRetainedViewPhoto);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                break;
            // Tapping the one-line comments shows the full scrollable comments, and tapping the
            // full text switches back.
            case R.id.textViewComments:
                findViewById(R.id.scrollViewComments).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewComments).setVisibility(View.INVISIBLE);
                break;
            case R.id.textViewCommentsFull:
                findViewById(R.id.scrollViewComments).setVisibility(View.INVISIBLE);
                findViewById(R.id.textViewComments).setVisibility(View.VISIBLE);
                break;
            // Passes the current comments to the text editor; the edited text comes back in the
            // "text_annotation" extra, which onActivityResult handles.
            case R.id.annotationsText: {
                Intent i = new Intent(this, TextAnnotationActivity.class);
                i.putExtra("text_annotation", getCommentsByCurPhoto());
                startActivityForResult(i, REQUEST_INTENT_TEXT_MEMO);
            }
            break;
            case R.id.annotationsInk:
                startInkMemoActivity();
                break;
            // Opens EditorActivity with the photo id in "_id". No result is awaited; onResume
            // restarts the loader when this screen returns.
            case R.id.imageButtonEdit: {
                Cursor c = mRetainedViewPhoto.adapter.getCursor();
                if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
                    long photoID = c.getLong(c.getColumnIndex("_id"));

                    Intent i = new Intent(this, EditorActivity.class);
                    i.putExtra("c.c.y.EF.em", 2);
                    i.putExtra("_id", photoID);
                    startActivity(i);
                }
            }
            break;
            case R.id.buttonAlbumName:
                mCustomRenamePopupMenu.show(view, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
                break;
            // Opens AlbumActivity with the current album id and a one-element array holding the
            // photo to move.
            case R.id.imageButtonMove: {
                Cursor c = mRetainedViewPhoto.adapter.getCursor();
                if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
                    long photoID = c.getLong(c.getColumnIndex("_id"));
                    Intent i = new Intent(this, AlbumActivity.class);
                    i.putExtra("_id", mRetainedViewPhoto.naviParams.currentAlbumID);
                    i.putExtra("movephoto", new long[]{photoID});
                    startActivity(i);
                }
            }
            break;
            // Toggles the annotations panel based on whether it is visible now.
            case R.id.imageButtonAnnotations:
                showAnnotationsPanel(((LinearLayout) findViewById(R.id.annotationsContainer)).getVisibility() != View.VISIBLE);
                break;
        }
    }

    /**
     * The fragment is found or created first, because the listeners and showHidePanels read it.
     * Its click listener is set on every creation, so the next initAdapter gives the adapter this
     * instance's listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto_activity);

        mRetainedViewPhoto = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        mRetainedViewPhoto.onClickListener = onItemClickListener;

        mCustomSharePopupMenu = new CustomSharePopupMenu(this);
        mCustomRenamePopupMenu = new CustomRenamePopupMenu(this);
        mCustomRenamePopupMenu.setOnClickListener(onPopupMenuClickListener);

        findViewById(R.id.imageButtonBack).setOnClickListener(this);
        findViewById(R.id.imageButtonDelete).setOnClickListener(this);
        findViewById(R.id.imageButtonEdit).setOnClickListener(this);
        findViewById(R.id.imageButtonAnnotations).setOnClickListener(this);
        findViewById(R.id.imageButtonShare).setOnClickListener(this);
        findViewById(R.id.imageButtonMove).setOnClickListener(this);
        findViewById(R.id.annotationsText).setOnClickListener(this);
        findViewById(R.id.annotationsInk).setOnClickListener(this);
        findViewById(R.id.textViewComments).setOnClickListener(this);
        findViewById(R.id.textViewCommentsFull).setOnClickListener(this);
        // The album name button exists only in some layouts, so it is null-checked here, in
        // onDestroy and in updateAlbumName.
        if (findViewById(R.id.buttonAlbumName) != null)
            findViewById(R.id.buttonAlbumName).setOnClickListener(this);

        TouchViewPager viewPager = (TouchViewPager) findViewById(R.id.viewPagerPhoto);
        int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
        viewPager.setPageMargin(pageMargin);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(onViewPagerPageChangeListener);

        // The launching intent supplies the album id in "_id", the start index in "position", and
        // whether to open the comments at full size in "fullSizeComments".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && mRetainedViewPhoto.naviParams.currentAlbumID == -1) {
            // Extras are applied only while no album is set, so after recreation the retained
            // navigation state is kept.
            mRetainedViewPhoto.naviParams.currentAlbumID = bundle.getLong("_id");
            mRetainedViewPhoto.naviParams.currentPosition = bundle.getInt("position");
            mRetainedViewPhoto.naviParams.isNeedFullSizeComments = bundle.getBoolean("fullSizeComments");
        }
        showHidePanels();
    }

    /**
     * Detaches every click and page listener and drops the popup menus before the superclass call,
     * so the views and menus no longer point at this instance.
     */
    @Override
    public void onDestroy() {
        mCustomSharePopupMenu = null;
        mCustomRenamePopupMenu.setOnClickListener(null);
        mCustomRenamePopupMenu = null;

        findViewById(R.id.imageButtonBack).setOnClickListener(null);
        findViewById(R.id.imageButtonDelete).setOnClickListener(null);
        findViewById(R.id.imageButtonEdit).setOnClickListener(null);
        findViewById(R.id.imageButtonAnnotations).setOnClickListener(null);
        findViewById(R.id.imageButtonShare).setOnClickListener(null);
        findViewById(R.id.imageButtonMove).setOnClickListener(null);
        findViewById(R.id.annotationsText).setOnClickListener(null);
        findViewById(R.id.annotationsInk).setOnClickListener(null);
        findViewById(R.id.textViewComments).setOnClickListener(null);
        findViewById(R.id.textViewCommentsFull).setOnClickListener(null);
        if (findViewById(R.id.buttonAlbumName) != null)
            findViewById(R.id.buttonAlbumName).setOnClickListener(null);

        TouchViewPager viewPager = (TouchViewPager) findViewById(R.id.viewPagerPhoto);
        viewPager.setOnPageChangeListener(null);

        super.onDestroy();

        System.gc();
    }

    /**
     * Called by the fragment after each cursor swap. Moves the pager to the clamped position,
     * enables the action buttons only when the album has photos, and refreshes the index label.
     * Comments are refreshed here when the position is 0 or less, or when the pager did not move.
     * Otherwise setCurrentItem changes the page and onPageSelected refreshes them.
     */
    @Override
    public void onLoadFinished() {
        TouchViewPager viewPager = (TouchViewPager) findViewById(R.id.viewPagerPhoto);
        int oldPosition = viewPager.getCurrentItem();
        viewPager.setCurrentItem(mRetainedViewPhoto.naviParams.currentPosition);

        updateBtnStatus(mRetainedViewPhoto.naviParams.count > 0);
        updateTextViewPhotoIndex();
        if (mRetainedViewPhoto.naviParams.currentPosition > 0) {
            if (oldPosition == mRetainedViewPhoto.naviParams.currentPosition)
                updateCommentsViewByCurPhoto();
        } else {
            updateCommentsViewByCurPhoto();
        }

        // A text memo that arrived before the cursor is written now, since the current row can be
        // found.
        if (isNeedUpdateCommentsLater) {
            updateCommentsToCurPhoto(mRetainedViewPhoto.naviParams.currentComments);
            isNeedUpdateCommentsLater = false;
        }

    }

    /**
     * Only page selection matters here: it stores the new position in the fragment and refreshes
     * the index and comments.
     */
    private ViewPager.OnPageChangeListener onViewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mRetainedViewPhoto.naviParams.currentPosition = position;
            updateTextViewPhotoIndex();
            updateCommentsViewByCurPhoto();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Exposes the fragment's shared fetcher, or null before onCreate has found the fragment.
     */
    public ImageFetcher getImageFetcher() {
        return mRetainedViewPhoto != null ? mRetainedViewPhoto.getImageFetcher() : null;
    }

    /**
     * Handles the rename popup. Its Rename item dismisses the popup and opens a dialog filled with
     * the current album name. OK stores the text from editTextRename as the album's new name and
     * refreshes the button label.
     */
    private View.OnClickListener onPopupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuItemRename: {
                    String strName = DocUtil.getAlbumName(mRetainedViewPhoto.naviParams.currentAlbumID);
                    mCustomRenamePopupMenu.dismiss();
                    DialogManager.showRenameDialog(ViewPhotoActivity.this, R.string.rename_document, strName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Dialog dlgRename = (Dialog) dialog;
                            EditText editTextRename = (EditText) dlgRename.findViewById(R.id.editTextRename);
                            String newName = editTextRename.getText().toString();
                            App.getDocumentManager().updateAlbum(mRetainedViewPhoto.naviParams.currentAlbumID, newName);
                            updateAlbumName();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }
            }
        }
    };


    /**
     * Refreshes the album name label and hides the annotations panel each time the activity comes
     * back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAlbumName();
        updateToolbar();
    }

    private void updateAlbumName() {
        Button btnAlbumName = (Button) findViewById(R.id.buttonAlbumName);
        if (btnAlbumName != null) {
            btnAlbumName.setText(DocUtil.getAlbumName(mRetainedViewPhoto.naviParams.currentAlbumID));
        }
    }

    private void updateToolbar() {
        showAnnotationsPanel(false); // gone the annotations after comments added or back from other activity.
    }

    /**
     * Back and the album name button are not included, so they stay usable in an empty album.
     */
    private void updateBtnStatus(boolean enabled) {
        findViewById(R.id.imageButtonDelete).setEnabled(enabled);
        findViewById(R.id.imageButtonEdit).setEnabled(enabled);
        findViewById(R.id.imageButtonAnnotations).setEnabled(enabled);
        findViewById(R.id.imageButtonShare).setEnabled(enabled);
        findViewById(R.id.imageButtonMove).setEnabled(enabled);
    }

    /**
     * Formats the 1-based position and the count with the photo_index string; for example,
     * position 2 of 5 rows gives the arguments "3" and "5". Either label can be absent from the
     * layout, so each is null-checked.
     */
    private void updateTextViewPhotoIndex() {
        String strIndexFormat = getResources().getString(R.string.photo_index);
        String strIndex = String.format(strIndexFormat,
                String.valueOf(mRetainedViewPhoto.naviParams.currentPosition+1),
                String.valueOf(mRetainedViewPhoto.naviParams.count));
        TextView tv = (TextView) findViewById(R.id.textViewPhotoIndex);
        if (tv != null)
            tv.setText(strIndex);
        tv = (TextView) findViewById(R.id.textViewPhotoIndexFullScreen);
        if (tv != null)
            tv.setText(strIndex);
    }

    /**
     * Centers the annotations panel on its anchor before showing it. In portrait it sets the left
     * margin: anchor x 300, anchor width 100 and panel width 200 give 300 + 50 - 100 = 250. In
     * landscape it sets the bottom margin: screen height 1080, anchor y 800, anchor height 100 and
     * panel height 300 give 1080 - 800 - 50 - 150 = 80. Measured sizes are used, so this must run
     * after layout.
     */
    private void showAnnotationsPanel(boolean isShow) {
        LinearLayout llAnnotations = (LinearLayout) findViewById(R.id.annotationsContainer);
        View annotationsAnchor = findViewById(R.id.annotationsAnchor);
        if (isShow) {
            int[] location = new int[2];
            annotationsAnchor.getLocationOnScreen(location);
            LinearLayout.MarginLayoutParams lp = (LinearLayout.MarginLayoutParams) llAnnotations.getLayoutParams();
            if (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
                lp.leftMargin = location[0] + annotationsAnchor.getMeasuredWidth() / 2 - llAnnotations.getMeasuredWidth() / 2;
            } else {
                lp.bottomMargin = Util.getScreenSize(this)[1] - location[1]
                        - annotationsAnchor.getMeasuredHeight() / 2 - llAnnotations.getMeasuredHeight() / 2;
            }
            llAnnotations.setLayoutParams(lp);
            llAnnotations.setVisibility(View.VISIBLE);
            annotationsAnchor.setVisibility(View.VISIBLE);
        } else {
            llAnnotations.setVisibility(View.INVISIBLE);
            annotationsAnchor.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows either the top and bottom bars or the full-screen index label, according to
     * isPanelsVisible. Showing the bars refreshes the comments; hiding them also hides the
     * annotations panel and the one-line comments.
     */
    private void showHidePanels() {

        TextView tvPhotoIndexFullScreen = (TextView)findViewById(R.id.textViewPhotoIndexFullScreen);
        if (mRetainedViewPhoto.isPanelsVisible) {
            findViewById(R.id.linearLayoutTopBar).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutBottomBar).setVisibility(View.VISIBLE);
            if (tvPhotoIndexFullScreen != null)
                tvPhotoIndexFullScreen.setVisibility(View.INVISIBLE);
            updateCommentsViewByCurPhoto();
        } else {
            findViewById(R.id.linearLayoutTopBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.linearLayoutBottomBar).setVisibility(View.INVISIBLE);
            if (tvPhotoIndexFullScreen != null)
                tvPhotoIndexFullScreen.setVisibility(View.VISIBLE);
            showAnnotationsPanel(false);

            // always hide comments panel when panels are hide.
            findViewById(R.id.textViewComments).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills both comment views for the current photo and picks which one is visible. If the
     * one-line view has no layout yet, a one-shot global layout listener computes the ellipsis and
     * then removes itself with the call that suits the API level. A pending full-size request wins
     * once and is then cleared; otherwise the one-line view shows only while the panels are
     * visible. Null or empty comments hide both views.
     */
    private void updateCommentsViewByCurPhoto() {
        final String comments = getCommentsByCurPhoto();
        final CustomFontHtmlTextView textViewComments = (CustomFontHtmlTextView)findViewById(R.id.textViewComments);
        TextView textViewCommentsFull = (TextView)findViewById(R.id.textViewCommentsFull);
        final ScrollView scrollViewComments = (ScrollView)findViewById(R.id.scrollViewComments);
        if (comments != null && !comments.isEmpty()) {
            if (textViewComments.getLayout() == null) {
                // the ellipsis position is only known after layout
                textViewComments.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        appendColorEllipsisToCommentsView();
                        if (Util.hasJellyBean()) {
                            removeOnGlobalLayoutListener(textViewComments, this);
                        } else {
                            removeGlobalLayoutListener(textViewComments, this);
                        }
                    }
                });
            } else {
                appendColorEllipsisToCommentsView();
            }
            textViewCommentsFull.setText(comments);

            if (mRetainedViewPhoto.naviParams.isNeedFullSizeComments) {
                textViewComments.setVisibility(View.INVISIBLE);
                scrollViewComments.setVisibility(View.VISIBLE);
                mRetainedViewPhoto.naviParams.isNeedFullSizeComments = false;
            } else if (mRetainedViewPhoto.isPanelsVisible) {
                textViewComments.setVisibility(View.VISIBLE);
                scrollViewComments.setVisibility(View.INVISIBLE);
            }
        } else {
            textViewComments.setVisibility(View.INVISIBLE);
            scrollViewComments.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the finger paint screen with the current photo id under "PhotoID"; onActivityResult
     * consumes its result without acting on it.
     */
    private void startInkMemoActivity() {
        Cursor c = mRetainedViewPhoto.adapter.getCursor();
        if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
            long photoID = c.getLong(c.getColumnIndex("_id"));
            Intent i = new Intent(this, FingerPaintActivity.class);
            i.putExtra("PhotoID", photoID);
            startActivityForResult(i, REQUEST_FINGERPAINT_ACTIVITY);
        }
    }

    /**
     * Saves the text as the current photo's comments through DocumentManager and redraws the
     * comment views. Nothing is saved when the cursor is null or the position is not a row.
     */
    private void updateCommentsToCurPhoto(String strNewComment) {
        DocumentManager docMgr = App.getDocumentManager();
        Cursor c = mRetainedViewPhoto.adapter.getCursor();
        if (c != null && c.moveToPosition(mRetainedViewPhoto.naviParams.currentPosition)) {
            long photoID = c.getLong(c.getColumnIndex("_id"));
            docMgr.updateCommentsByPhoto(photoID, strNewComment);
            updateCommentsViewByCurPhoto();
        }
    }
}
