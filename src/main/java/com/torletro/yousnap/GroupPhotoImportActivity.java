/*
 * Lets the user pick photos from one media-store bucket and import them. A headless
 * RetainedFragment is created or found by tag and kept across configuration changes. It owns the
 * thumbnail fetcher, the grid adapter and the list filled by a background MediaStoreLibrary scan,
 * which starts once storage permission is granted. The activity handles clicks and the results of
 * the image viewer, which toggles a single item's selection, and of the editor. With one photo
 * selected, it copies the file and opens the editor. With two or more, it returns them to the
 * caller in the result.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torletro.yousnap.adapter.GroupPhotoImportAdapter;
import com.torletro.yousnap.adapter.SectionedSpanSizeLookup;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.mediastore.MediaStoreLibrary;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;

import java.io.File;
import java.util.ArrayList;

/**
 * Expects the starting intent to carry the album id under BaseColumns._ID and a bucket id under
 * "buckedId".
 */
@Deprecated
public class GroupPhotoImportActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private static final String TAG = "PhotoImportActivity";
    /**
     * Returned to the caller when storage permission is denied, so the caller can tell that no
     * images were loaded.
     */
    public static final int RESULT_FAIL_LOAD_IMAGES = RESULT_FIRST_USER + 1;
    private static final String PREF = "PREF";
    /**
     * Request code for the editor started with a single photo; its OK result closes this screen as
     * well.
     */
    private static final int REQUEST_INTENT_CLOSE_ALL = 0;
    /**
     * Request code for TouchImageActivity, whose result carries the position, new checked state
     * and an optional import request.
     */
    private static final int UPDATE_CHECK_BOX_STATUS = 1;
    private RecyclerView mRecyclerView = null;
    private Button mBtnSelected = null;
    private ImageButton mBtnBack = null;
    private View mBtnImport = null;
    private RetainedFragment mRetainedPhotoImport = null;
    private long mCurrentAlbumID = -1L;
    private ArrayList<ImageItem> mImportItem = null;

    private CustomSelectedPopupMenu mCustomSelectedPopupMenu = null;

    /**
     * Fragment with no view that outlives configuration changes once setRetainInstance is set. The
     * grid data, cache and loading task therefore survive a rotation.
     */
    public static class RetainedFragment extends BaseFragmentV4 {
        private static final String TAG = "RetainedImportPhoto";
        private static final String IMAGE_CACHE_DIR = "thumbs";
        private int mBuckedId = -1;

        private ImageFetcher mImageFetcher = null;
        private GroupPhotoImportAdapter mAdapter = null;

        private ArrayList<ImageItem> mBrowserResult = null;
        private CustomSelectedPopupMenu mSelectedPopupMenu = null;
        private ProgressDialog mProgressDlg = null;

        private BrowserAsyncTask mBrowserAsyncTask = null;

        /**
         * Looks the fragment up by tag first so a recreated activity reattaches to the retained
         * instance instead of adding a second one. commitAllowingStateLoss lets the add go through
         * even after state has been saved.
         */
        public static RetainedFragment findOrCreateRetainFragment(
                FragmentManager fm) {
            RetainedFragment fragment = (RetainedFragment) fm
                    .findFragmentByTag(TAG);

            if (fragment == null) {
                fragment = new RetainedFragment();
                fm.beginTransaction().add(fragment, TAG)
                        .commitAllowingStateLoss();
            }

            return fragment;
        }

        /**
         * Reads views from the host activity, so it can only run once that activity has set its
         * content view. The fragment is retained, so this runs again for each new host activity:
         * the adapter is rebuilt against the new views while mBrowserResult carries over.
         */
        private void initAdapter() {
            Log.d(TAG, "initAdapter");
            TextView tvBadgeCount = (TextView) getActivity().findViewById(
                    R.id.badgeBottomCount);
            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView);
            View btnDone = getActivity().findViewById(R.id.btnBottomDone);

            mAdapter = new GroupPhotoImportAdapter(getActivity(), R.layout.photo_list,
                    mBrowserResult, mSelectedPopupMenu, tvBadgeCount,
                    recyclerView, btnDone);
            mAdapter.setOnItemClickListener(new GroupPhotoImportAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, ImageItem item, int sectionIndex, int sectionPosition, int adapterPosition) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageItem", item);
                    bundle.putInt("position", adapterPosition);

                    GroupPhotoImportActivity act = (GroupPhotoImportActivity) getActivity();
                    int selectedCount = act.mRetainedPhotoImport
                            .getImportCount();
                    boolean thisItemSelected = item.getChecked();
                    if (thisItemSelected) {
                        selectedCount--;
                    }
                    bundle.putInt("checkedItemCount", selectedCount);

                    Intent intent = new Intent(getActivity(), TouchImageActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, UPDATE_CHECK_BOX_STATUS);
                }
            });
            mAdapter.setImageFetcher(mImageFetcher);
            if (recyclerView != null) {
                recyclerView.setAdapter(mAdapter);

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
                layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(mAdapter, layoutManager));
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        /**
         * Each call creates a new task, since an AsyncTask instance can only be executed once.
         */
        private void startBrowse() {
            mBrowserAsyncTask = new BrowserAsyncTask();
            mBrowserAsyncTask
                    .execute(new Void[0]);
        }

        public void deselectAll() {
            mAdapter.deselectAllItem();
            mAdapter.updateSelectTitleAndImportBtn();
        }

        public ArrayList<ImageItem> getBrowserResult() {
            return mBrowserResult;
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * Counts from the adapter, so it needs initAdapter to have run.
         */
        public int getImportCount() {
            return mAdapter.getCheckedItemCount();
        }

        public ArrayList<ImageItem> getImportImage() {
            return mAdapter.getImportImage();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retaining is requested here, after the first activity has been created, so later
            // rotations keep this instance and its fields.
            setRetainInstance(true);
            initAdapter();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            int mCurrentOrientation = newConfig.orientation;
            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView);
            switch (mCurrentOrientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
                    layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(mAdapter, layoutManager));
                    recyclerView.setLayoutManager(layoutManager);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    layoutManager = new GridLayoutManager(getContext(), 3);
                    layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(mAdapter, layoutManager));
                    recyclerView.setLayoutManager(layoutManager);
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int thumbSize = getResources().getDimensionPixelSize(
                    R.dimen.image_thumbnail_size);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
                    IMAGE_CACHE_DIR);
            // The memory cache takes 15% of the app's available memory for thumbnails.
            cacheParams.setMemCacheSizePercent(0.15F);

            mImageFetcher = new ImageFetcher(getActivity(), thumbSize);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity()
                    .getSupportFragmentManager(), cacheParams);
            mImageFetcher.setExitTasksEarly(false);
            // Bundle.getInt yields 0 if the extra is absent.
            mBuckedId = getActivity().getIntent().getExtras().getInt("buckedId");

            mBrowserResult = new ArrayList<>();
            // The dialog is only created here; onResume shows a fresh one. A non-null mProgressDlg
            // therefore means loading has not yet finished.
            mProgressDlg = new ProgressDialog(getActivity());
            mProgressDlg.setIndeterminate(false);
            mProgressDlg.setCancelable(false);

            // Without permission the scan waits for onRequestPermissionsResult, which starts it
            // and rebuilds the adapter.
            if (PermissionCenter.isWriteStorageGranted(getContext())) {
                startBrowse();
            } else {
                PermissionCenter.request_WriteStorage_Permissions(this);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops pending thumbnail work before closing the cache.
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.closeCache();
            if (mBrowserAsyncTask != null) {
                // cancel(false) lets a running scan finish, but onCancelled then runs instead of
                // onPostExecute, so the results are never added.
                mBrowserAsyncTask.cancel(false);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pauses thumbnail loading and writes the cache out while hidden; the dialog is
            // dismissed because its window belongs to the activity being paused.
            mImageFetcher.setPauseWork(true);
            mImageFetcher.flushCache();
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            boolean isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    if (isGranted) {
                        startBrowse();
                        // initAdapter is called again so the adapter is bound after permission
                        // arrives. Denial ends the screen with RESULT_FAIL_LOAD_IMAGES.
                        initAdapter();
                    } else {
                        Activity activity = getActivity();
                        activity.setResult(RESULT_FAIL_LOAD_IMAGES);
                        activity.finish();
                    }
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            mImageFetcher.setPauseWork(false);

            if (mAdapter != null) {
                // Refreshes the selection title, import button and popup menu state, which may
                // have changed while another screen was in front.
                mAdapter.updateSelectTitleAndImportBtn();
                mAdapter.updateSelectAllPopupMenu();
            }

            if (mProgressDlg != null) {
                // A new dialog is built each time because onPause dismissed the previous one. The
                // loading layout is set after show(), once the dialog's window exists.
                mProgressDlg = new ProgressDialog(getActivity());
                mProgressDlg.setIndeterminate(false);
                mProgressDlg.setCancelable(false);
                mProgressDlg.show();
                mProgressDlg.setContentView(R.layout.loading_screen);
            }
        }

        public void selectAll() {
            mAdapter.selectAllItem();
            mAdapter.updateSelectTitleAndImportBtn();
        }

        public void setSelectedPopupMenu(
                CustomSelectedPopupMenu customSelectPopupMenu) {
            mSelectedPopupMenu = customSelectPopupMenu;
        }

        public void updateSelectedAllMenu() {
            mAdapter.updateSelectAllPopupMenu();
        }

        /**
         * Used after the viewer returns, to apply the checked state chosen there to the item at
         * that adapter position.
         */
        public void updateSelectedItem(int position, boolean checked) {
            mAdapter.updateCheckBox(position, checked);
            mAdapter.updateSelectTitleAndImportBtn();
        }

        /**
         * Loads the items in the background; onPostExecute adds them to mBrowserResult. The
         * returned value is always 1 and carries no status.
         */
        private class BrowserAsyncTask extends AsyncTask<Void, Integer, Long> {
            private final ArrayList<ImageItem> mLoadedItems = new ArrayList<ImageItem>();

            @Override
            protected Long doInBackground(Void... params) {
                MediaStoreLibrary lib = new MediaStoreLibrary(getActivity());
                // Loads into a list of its own. The list the adapter holds is filled and the
                // adapter refreshed only in onPostExecute, on the UI thread.
                lib.browser(mBuckedId, mLoadedItems);
                return 1L;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Clears the field so onResume stops showing the loading dialog for a cancelled
                // scan.
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // Appending to the existing list, rather than replacing it, keeps the adapter's
                // reference valid; refreshItems then rebuilds its view of that list.
                mBrowserResult.addAll(mLoadedItems);
                mAdapter.refreshItems();
                mAdapter.notifyDataSetChanged();
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }
        }
    }

    /**
     * Does nothing when nothing is selected. One photo is copied into the source folder under a
     * date-based .jpg name and opened in the editor. Two or more are handed back to the caller
     * with the album id and RESULT_OK, without copying.
     */
    private void startImport() {
        mImportItem = mRetainedPhotoImport.getImportImage();

        String filePath;

        if (mImportItem.size() == 0) {
            return;
        }

        if (mImportItem.size() == 1) {
            String path = mImportItem.get(0).getData();
            File inputFile = new File(path);
            filePath = Util.getSourceFolderPath() + "/"
                    + Util.generateFileNameByDate() + ".jpg";

            // Creates the missing parent folders of the target path before the copy writes the
            // file.
            Util.makeFolders(filePath);

            File outFile = new File(filePath);
            FileUtil.copyFile(inputFile, outFile);
            Intent intent = new Intent(getBaseContext(), EditorActivity.class);
            intent.putExtra("c.c.y.EF.em", 1);
            intent.putExtra("c.c.y.EF.fp", filePath);
            intent.putExtra(BaseColumns._ID, mCurrentAlbumID);
            SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
            // commit() writes the reset orientation value synchronously, before the editor is
            // started.
            prefs.edit().putInt("exif_orientation", -1).commit();
            startActivityForResult(intent, REQUEST_INTENT_CLOSE_ALL);
        } else if (mImportItem.size() >= 2) {
            Intent data = new Intent();
            data.putExtra(BaseColumns._ID, mCurrentAlbumID);
            data.putExtra("importPhotos", mImportItem);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass is still called for every request code after this switch, including the
        // two handled here.
        switch (requestCode) {
            case REQUEST_INTENT_CLOSE_ALL:
                if (resultCode == RESULT_OK) {
                    // Passes the editor's result data through, so the caller receives it from this
                    // screen.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case UPDATE_CHECK_BOX_STATUS:
                if (resultCode == RESULT_OK) {
                    int position = data.getExtras().getInt("position");
                    boolean checked = data.getExtras().getBoolean("checked");
                    boolean start_import = data.getExtras().getBoolean(
                            "start_import");
                    Log.d(TAG, "mRetainedPhotoImport == null:"
                            + (mRetainedPhotoImport == null));
                    mRetainedPhotoImport.updateSelectedItem(position, checked);
                    // The viewer can ask to import right away; otherwise only the select-all menu
                    // state is refreshed to match the new selection.
                    if (start_import && mBtnImport != null) {
                        startImport();
                    } else {
                        mRetainedPhotoImport.updateSelectedAllMenu();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.selected:
                // The popup is told whether the screen is in portrait so it can lay itself out to
                // match.
                boolean vertical = Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT;
                mCustomSelectedPopupMenu.show(view, vertical);
                break;
            case R.id.btnBottomDone:
                startImport();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_photo_list_activity);
        // getExtras() must be non-null here, as for the bucket id read by the fragment.
        mCurrentAlbumID = getIntent().getExtras().getLong(BaseColumns._ID);

        mRetainedPhotoImport = RetainedFragment.findOrCreateRetainFragment(
                getSupportFragmentManager());
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(recyclerViewScrollListener);
        mBtnBack = (ImageButton) findViewById(R.id.back);
        mBtnBack.setOnClickListener(this);

        mBtnImport = findViewById(R.id.btnBottomDone);
        mBtnImport.setOnClickListener(this);
        // Starts disabled; the button is also handed to the adapter, which is built in
        // initAdapter.
        mBtnImport.setEnabled(false);

        mBtnSelected = (Button) findViewById(R.id.selected);

        if (mBtnSelected != null) {
            mBtnSelected.setOnClickListener(this);
        }

        mCustomSelectedPopupMenu = new CustomSelectedPopupMenu(this);

        mCustomSelectedPopupMenu.setOnClickListener(onPopupMenuClickListener);

        // The fragment passes this menu to the adapter it builds in initAdapter, so selection
        // changes can update the menu.
        mRetainedPhotoImport.setSelectedPopupMenu(mCustomSelectedPopupMenu);
    }

    private RecyclerView.OnItemTouchListener gridViewItemClickListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            ImageItem item = mRetainedPhotoImport.getBrowserResult().get(
                    position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("imageItem", item);
            bundle.putInt("position", position);

            int selectedCount = mRetainedPhotoImport.getImportCount();
            boolean thisItemSelected = item.getChecked();
            if (thisItemSelected) {
                selectedCount--;
            }
            bundle.putInt("checkedItemCount", selectedCount);

            Intent intent = new Intent(getBaseContext(),
                    TouchImageActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, UPDATE_CHECK_BOX_STATUS);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return false;
        }
    };

    private RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Pause thumbnail loading while the user drags the list
            if (mRetainedPhotoImport != null) {
                ImageFetcher imageFetcher = mRetainedPhotoImport.getImageFetcher();
                if (imageFetcher != null) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        imageFetcher.setPauseWork(true);
                    } else {
                        imageFetcher.setPauseWork(false);
                    }
                }
            }
        }
    };

    private View.OnClickListener onPopupMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuItemSelectAll:
                    mRetainedPhotoImport.selectAll();
                    mCustomSelectedPopupMenu.SelectAllMode();
                    mCustomSelectedPopupMenu.dismiss();
                    break;
                case R.id.menuItemDeselectAll:
                    mRetainedPhotoImport.deselectAll();
                    mCustomSelectedPopupMenu.DeselectAllMode();
                    mCustomSelectedPopupMenu.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
}
