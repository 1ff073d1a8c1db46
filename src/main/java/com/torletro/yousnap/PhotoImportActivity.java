/*
 * Shows the photos of one media-store bucket in a grid, lets the user check some of them, and
 * passes the checked ones on. A retained, view-less fragment owns the loading: it builds an
 * ImageFetcher with a thumbnail cache, reads the bucket id from the activity's intent, fills a
 * list through MediaStoreLibrary on a background task, and backs the GridView adapter that tracks
 * checked items. The activity wires the back, import and select buttons, the popup menu and the
 * grid listeners to that fragment, and tapping a photo opens TouchImageActivity, whose result
 * updates one item. Importing one photo copies it into the source folder and opens EditorActivity;
 * importing two or more returns them in the result intent.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torletro.yousnap.adapter.PhotoImportAdapter;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.mediastore.MediaStoreLibrary;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;

import java.io.File;
import java.util.ArrayList;

@Deprecated
public class PhotoImportActivity extends BaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = "PhotoImportActivity";
    /**
     * Request codes that onActivityResult switches on: this one marks a return from
     * TouchImageActivity, REQUEST_INTENT_CLOSE_ALL a return from EditorActivity.
     */
    private static final int UPDATE_CHECK_BOX_STATUS = 1;
    private static final int REQUEST_INTENT_CLOSE_ALL = 0;

    /**
     * Result code set when storage permission is denied; offsetting from RESULT_FIRST_USER keeps
     * it clear of the platform's own result codes.
     */
    public static final int RESULT_FAIL_LOAD_IMAGES = RESULT_FIRST_USER + 1;
    /**
     * Name of the private preferences file in which startImport resets "exif_orientation" before
     * opening the editor.
     */
    private static final String PREF = "PREF";

    private GridView mGridView = null;
    private Button mBtnSelected = null;
    private ImageButton mBtnBack = null;
    private View mBtnImport = null;

    /**
     * Survives configuration changes, so loaded items and check states are not lost when the
     * activity is recreated.
     */
    private PhotoImportActivity.RetainedFragment mRetainedPhotoImport = null;
    /**
     * Album id read from the "_id" extra in onCreate and put back into both the editor intent and
     * the multi-photo result.
     */
    private long mCurrentAlbumID = -1;
    private ArrayList<ImageItem> mImportItem = null;
    private CustomSelectedPopupMenu mCustomSelectedPopupMenu = null;
    
    /**
     * Retained fragment that loads the photos of the bucket
     * which the user selected
     */
    public static class RetainedFragment extends BaseFragmentV4 {
        private static final String TAG = "RetainedImportPhoto";
        private static final String IMAGE_CACHE_DIR = "thumbs";

        /**
         * Read from the "buckedId" extra in onCreate and passed to MediaStoreLibrary.browser;
         * stays -1 until then.
         */
        private int mBuckedId = -1;
        private ImageFetcher mImageFetcher = null;
        /**
         * Kept so onDestroy can cancel a load that is still running.
         */
        private BrowserAsyncTask mBrowserAsyncTask = null;
        private PhotoImportAdapter mAdapter = null;
        /**
         * The adapter is built on this list; it stays empty until onPostExecute adds the loaded
         * items and notifies the adapter.
         */
        private ArrayList<ImageItem> mBrowserResult = null;
        private CustomSelectedPopupMenu mSelectedPopupMenu = null;
        /**
         * Non-null means loading has not finished: onResume shows it again while it is set, and
         * onPostExecute and onCancelled clear it.
         */
        private ProgressDialog mProgressDlg = null;

        /**
         * Find or Create This Fragment
         * @param fm
         */
        public static PhotoImportActivity.RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {

            // Looking up by tag lets a recreated activity get back the retained instance instead
            // of starting a second load.
            PhotoImportActivity.RetainedFragment fragment = (PhotoImportActivity.RetainedFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PhotoImportActivity.RetainedFragment();
                // The fragment has no view, so it is only added; allowing state loss keeps the
                // commit from throwing if state was already saved.
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }

            return fragment;
        }

        public void setSelectedPopupMenu(CustomSelectedPopupMenu customPopupMenu) {
            mSelectedPopupMenu = customPopupMenu;
            return;
        }

        public void updateSelectedAllMenu () {
            // Requires mAdapter, which exists only once initAdapter has run in onActivityCreated.
            mAdapter.updateSelectAllPopupMenu();
            return;
        }

        /**
         * init PhotoImportAdapter and Set To GridView
         * 
         */
        private void initAdapter() {
            Log.d(TAG, "initAdapter");
            // Views are looked up on the current activity each time, so after a rotation the new
            // adapter binds to the new activity's badge, grid and import button.
            TextView badgeCount = (TextView) (getActivity().findViewById(R.id.badgeBottomCount));
            GridView gridView = (GridView) (getActivity().findViewById(R.id.gridView));
            View btnImport = getActivity().findViewById(R.id.btnBottomDone);

            mAdapter = new PhotoImportAdapter(
                    getActivity(),
                    R.layout.photo_list,
                    mBrowserResult,
                    mSelectedPopupMenu,
                    badgeCount,
                    gridView,
                    btnImport);

            mAdapter.setImageFetcher(mImageFetcher);

            // The grid may be missing from the current layout; the adapter is still kept so the
            // selection methods keep working.
            if(gridView != null) {
                gridView.setAdapter(mAdapter);
            }

            return;
        }

        private void startBrowse() {
            // A new task is made on each call because an AsyncTask instance can be executed only
            // once.
            mBrowserAsyncTask = new BrowserAsyncTask();
            mBrowserAsyncTask.execute();
        }

        /**
         * UnSelected All Photo Item
         */
        public void deselectAll() {
            mAdapter.deselectAllItem();
            mAdapter.updateSelectTitleAndImportBtn();
            return;
        }

        public ArrayList<ImageItem> getBrowserResult() {
            return mBrowserResult;
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        public int getImportCount() {
            // Used by the grid click listener to tell TouchImageActivity how many items are
            // already checked.
            return mAdapter.getCheckedItemCount();
        }

        public ArrayList<ImageItem> getImportImage() {
            return mAdapter.getImportImage();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retaining the instance means onCreate, and with it the fetcher setup and the load,
            // runs once, while onActivityCreated runs for every new activity and rebuilds the
            // adapter.
            setRetainInstance(true);
            initAdapter();
            return;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Thumbnails are decoded at the size given by image_thumbnail_size, in pixels.
            int size = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            // The in-memory part of the thumbnail cache may use up to 15% of the app's memory.
            cacheParams.setMemCacheSizePercent(0.15f);
            mImageFetcher = new ImageFetcher(getActivity(), size);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            // Lets loads run to completion; onDestroy sets it back to true so queued loads stop
            // early.
            mImageFetcher.setExitTasksEarly(false);

            Bundle extras = getActivity().getIntent().getExtras();
            // The launching intent must carry extras; a missing "buckedId" reads as 0.
            mBuckedId = extras.getInt("buckedId");

            // Initial Browser Result
            mBrowserResult = new ArrayList<ImageItem>();

            // Setup Progress Dialog
            mProgressDlg = new ProgressDialog(getActivity());
            // The dialog is only configured here; onResume builds and shows the one the user sees.
            mProgressDlg.setIndeterminate(false);
            mProgressDlg.setCancelable(false);

            // Browsing starts only with write-storage access; otherwise a request is made and
            // onRequestPermissionsResult starts the load once it is granted.
            if (com.torletro.yousnap.util.permission.PermissionCenter
                    .isWriteStorageGranted(getContext())) {
                startBrowse();
            } else {
                com.torletro.yousnap.util.permission.PermissionCenter
                        .request_WriteStorage_Permissions(this);
            }

            return;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops pending loads and closes the cache; cancel(false) lets a running
            // doInBackground finish, but onCancelled then runs instead of onPostExecute.
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.closeCache();
            if (mBrowserAsyncTask != null) {
                mBrowserAsyncTask.cancel(false);
            }
            return;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pauses thumbnail loading and writes the cache out while the screen is hidden;
            // onResume lifts the pause.
            mImageFetcher.setPauseWork(true);
            mImageFetcher.flushCache();

            if(mProgressDlg != null) {
                // Dismissed so the dialog does not outlive an activity that may be destroyed;
                // onResume recreates it if loading is still going on.
                mProgressDlg.dismiss();
            }

            return;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted =
                    ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));

            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    if (granted) {
                        // The adapter is rebuilt after starting the load, so the grid is bound
                        // again once access arrives.
                        startBrowse();
                        initAdapter();
                    } else {
                        // HINT : if permission is denied, close the activity.
                        Activity activity = getActivity();
                        // Denial closes the screen and tells the caller through
                        // RESULT_FAIL_LOAD_IMAGES.
                        activity.setResult(RESULT_FAIL_LOAD_IMAGES);
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            mImageFetcher.setPauseWork(false);
            if (mAdapter != null) {
                // Refreshes the title, import button and popup menu from the adapter's current
                // check states after returning to this screen.
                mAdapter.updateSelectTitleAndImportBtn();
                mAdapter.updateSelectAllPopupMenu();
            }
            if(mProgressDlg != null) {
                // The dialog is shown on every resume until loading ends, because onPostExecute
                // nulls it. It is rebuilt on the current activity, which may be a new one.
                mProgressDlg = new ProgressDialog(getActivity());
                mProgressDlg.setIndeterminate(false);
                mProgressDlg.setCancelable(false);
                mProgressDlg.show();
                mProgressDlg.setContentView(R.layout.loading_screen);
            }
            return;
        }

        /**
         * Select All Photo Item
         */
        public void selectAll() {
            mAdapter.selectAllItem();
            mAdapter.updateSelectTitleAndImportBtn();
            return;
        }

        public void updateSelectedItem(int position, boolean isCheck) {
            mAdapter.updateCheckBox(position, isCheck);
            mAdapter.updateItemImage(position, isCheck);
            mAdapter.updateSelectTitleAndImportBtn();
        }

        /**
         * BrowserAsyncTask This is Async Task to deal Browser all Photo Item
         *
         */
        private class BrowserAsyncTask extends AsyncTask<Void, Integer, Long> {
            /**
             * Filled on the background thread and kept apart from mBrowserResult, which the
             * adapter reads on the UI thread.
             */
            private final ArrayList<ImageItem> mLoadedItems = new ArrayList<ImageItem>();

            @Override
            protected Long doInBackground(Void... parms) {
                MediaStoreLibrary mediaStoreLibrary = new MediaStoreLibrary(getActivity());
                mediaStoreLibrary.browser(mBuckedId, mLoadedItems);
                // The returned value is fixed and not read by onPostExecute.
                return 1L;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mProgressDlg.dismiss();
                // Clearing the field marks loading as over, so onResume stops showing the dialog.
                mProgressDlg = null;
                return;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // The items were loaded off the UI thread into a separate list, so the adapter's
                // list is filled and refreshed only here, on the UI thread.
                mBrowserResult.addAll(mLoadedItems);
                mAdapter.notifyDataSetChanged();
                if(mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }

        }
    }

    /**
     * Import the selected photos
     */
    private void startImport() {
        // An empty selection does nothing and the screen stays open.
        mImportItem = mRetainedPhotoImport.getImportImage();
        if (mImportItem.size() != 0) {
            String currentPath = null;
            // A single photo is copied and edited right away; two or more are handed back to the
            // caller uncopied.
            if (mImportItem.size() == 1) {
                Intent resultData = new Intent(getBaseContext(), EditorActivity.class);

                currentPath = mImportItem.get(0).getData();
                // Copy Source Image to the source folder
                File oldFolder = new File(currentPath);
                // The copy gets a date-based name with a ".jpg" extension inside the source
                // folder, so the editor works on the copy and never on the gallery file.
                currentPath = Util.getSourceFolderPath() + "/" + Util.generateFileNameByDate() + ".jpg";
                // Creates the missing folders on the path so the copy has somewhere to go.
                Util.makeFolders(currentPath);
                FileUtil.copyFile(oldFolder, new File(currentPath));

                resultData.putExtra("c.c.y.EF.em", 1);
                resultData.putExtra("c.c.y.EF.fp", currentPath);
                resultData.putExtra("_id", mCurrentAlbumID);
                SharedPreferences sharePref = getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // commit writes the reset orientation synchronously, so it is stored before
                // EditorActivity starts.
                sharePref.edit().putInt("exif_orientation", -1).commit();

                // When the editor returns RESULT_OK, onActivityResult forwards its data and closes
                // this screen too.
                startActivityForResult(resultData, REQUEST_INTENT_CLOSE_ALL);
            } else if (mImportItem.size() >= 2) {
                Intent intent = new Intent();
                intent.putExtra("_id", mCurrentAlbumID);
                // The whole ImageItem list goes in the extra, so ImageItem must be serializable.
                intent.putExtra("importPhotos", mImportItem);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
    
    /**
     * GridView Item Click Listener start TouchImageActivity
     */
    private AdapterView.OnItemClickListener gridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Positions index the browse result, which is the same list the adapter shows.
            ImageItem imageItem = mRetainedPhotoImport.getBrowserResult().get(position);
            Bundle data = new Bundle();
            data.putSerializable("imageItem", imageItem);
            data.putInt("position", position);
            // The tapped item is not counted if it is already checked; with 3 checked including
            // it, TouchImageActivity receives 2.
            int currentCheckedItemCount = mRetainedPhotoImport.getImportCount();
            if (imageItem.getChecked())
                currentCheckedItemCount--;

            data.putInt("checkedItemCount", currentCheckedItemCount);

            Intent i = new Intent(getBaseContext(), TouchImageActivity.class);
            i.putExtras(data);
            startActivityForResult(i, UPDATE_CHECK_BOX_STATUS);
        }
    };
    
    /**
     * GridView scroll Listener : pause image loading while flinging.
     */
    private AbsListView.OnScrollListener gridViewScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(mRetainedPhotoImport == null){
                return;
            }

            ImageFetcher imageFetcher = mRetainedPhotoImport.getImageFetcher();
            if (imageFetcher != null) {
                // Loading pauses only during a fling; idle and finger-driven scrolling resume it.
                boolean pauseWorkOnScroll = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                if (pauseWorkOnScroll) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }
            return;
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_INTENT_CLOSE_ALL:
            // Forwarding the editor's result and finishing closes this screen along with the
            // editor; other results leave it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } 
            break;
        case UPDATE_CHECK_BOX_STATUS:
            if (resultCode == RESULT_OK) {
                // TouchImageActivity returns the item's position and its new check state, which
                // are applied to the adapter before anything else.
                int position = data.getExtras().getInt("position");
                boolean isCheck = data.getExtras().getBoolean("checked");
                Log.d(TAG, "mRetainedPhotoImport == null:" + (mRetainedPhotoImport == null));
                mRetainedPhotoImport.updateSelectedItem(position, isCheck);
                // If TouchImageActivity asked to import, the import runs at once; otherwise only
                // the popup menu's select-all state is refreshed.
                if (data.getExtras().getBoolean("start_import") && mBtnImport != null) {
                    startImport();
                } else {
                    mRetainedPhotoImport.updateSelectedAllMenu();
                }
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.selected:
            // The popup's layout depends on whether the screen is currently in portrait.
            mCustomSelectedPopupMenu.show(v, Util.getScreenOrientation(PhotoImportActivity.this) == Configuration.ORIENTATION_PORTRAIT);
            break;
        case R.id.btnBottomDone:
            startImport();
            break;
        default:
            break;
        }

        return;
    }

    private View.OnClickListener onPopupMenuClickListener = new View.OnClickListener() {
        @Override
    	public void onClick(View v) {
            switch (v.getId()) {
            case R.id.menuItemSelectAll:
                mRetainedPhotoImport.selectAll();
                // The adapter's selection changes first, then the menu switches mode and closes.
                mCustomSelectedPopupMenu.SelectAllMode();
                mCustomSelectedPopupMenu.dismiss();
                break;
            case R.id.menuItemDeselectAll:
                mRetainedPhotoImport.deselectAll();
                mCustomSelectedPopupMenu.DeselectAllMode();
                mCustomSelectedPopupMenu.dismiss();
                break;
            default :
                break;
            }
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_list_activity);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; a missing "_id" reads as 0.
        mCurrentAlbumID = extras.getLong("_id");

        // Get RetainedFragment
        mRetainedPhotoImport = PhotoImportActivity.RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());

        // init Widget
        mGridView = (GridView) findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(gridViewItemClickListener);
        mGridView.setOnScrollListener(gridViewScrollListener);

        mBtnBack = (ImageButton) findViewById(R.id.back);
        mBtnBack.setOnClickListener(this);

        mBtnImport = findViewById(R.id.btnBottomDone);
        mBtnImport.setOnClickListener(this);
        // Starts disabled; the adapter is given this same view in initAdapter and updates it as
        // the selection changes.
        mBtnImport.setEnabled(false);
        
        mBtnSelected = (Button) findViewById(R.id.selected);
        // The select button may be missing from some layouts, so it is only wired when present.
        if(mBtnSelected != null) {
            mBtnSelected.setOnClickListener(this);
        }
        
        // init PopupMenu View
        mCustomSelectedPopupMenu = new CustomSelectedPopupMenu(this);
        mCustomSelectedPopupMenu.setOnClickListener(onPopupMenuClickListener);
        
        // The adapter is built later, in the fragment's onActivityCreated, and picks up this
        // activity's menu from here.
        mRetainedPhotoImport.setSelectedPopupMenu(mCustomSelectedPopupMenu);
    }
}
