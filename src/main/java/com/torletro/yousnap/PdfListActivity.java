/*
 * Lists the PDF files in the app's PDF folder as a thumbnail grid and lets the user open,
 * multi-select, share and delete them. A headless RetainedFragment, kept across configuration
 * changes, owns the item list, grid adapter, thumbnail fetcher, progress dialog and the background
 * scan, while the activity owns the toolbars and click handling and reaches that state through
 * mRetainedAlbum. On start the fragment checks storage permission and runs BrowserAsyncTask, which
 * renders missing first-page thumbnails off the UI thread; its result is appended to the list, and
 * the activity is told through onLoadFinished. The choice mode lives in ChoiceParams, so onCreate
 * reapplies it after recreation, and results from the viewer and the share chooser come back
 * through onActivityResult to update the list or leave selection mode.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.adapter.PDFGridAdapter;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.PdfItem;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomSelectedPopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.rendering.ImageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity registers itself as three listeners: the fragment calls onLoadFinished when a scan
 * ends, the toolbar buttons call onClick, and deletePdfs calls onDeleteComplete once the grid has
 * been refreshed.
 */
public class PdfListActivity extends BaseFragmentActivity implements Util.OnLoadFinishedListener, View.OnClickListener, Util.OnDeleteCompleteListener {
    private static final String TAG = "PdfListActivity";
    /**
     * Request code for the permission asked for before sharing; deletion uses
     * PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION instead, and
     * onRequestPermissionsResult tells the two apart by this value.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE = 2;
    /**
     * Passed to startActivityForResult when PDFViewerActivity is launched; under this code
     * onActivityResult reads the "rename" and "action" extras.
     */
    public static final int REQUEST_VIEW_PDF = 1000;
    /**
     * Result code the fragment sets on the activity just before finishing it when the storage
     * permission is refused.
     */
    public static final int RESULT_FAIL_LOAD_IMAGES = 2;
    /**
     * Set in onCreate before any listener is registered; every handler below dereferences it
     * without a null check.
     */
    private RetainedFragment mRetainedAlbum = null;
    private CustomSelectedPopupMenu mCustomSelectedPopupMenu = null;
    /**
     * Set to true after the viewer is launched and cleared in onResume, so a second tap made
     * before the viewer appears does not start a second viewer.
     */
    private boolean isOpeningViewer = false;
    /**
     * Added without a container and found again by its tag; setRetainInstance(true) in
     * onActivityCreated keeps its fields, the running scan included, alive while the activity is
     * recreated.
     */
    public static class RetainedFragment extends BaseFragmentV4 {
        private static final String TAG = "RetainedAlbum";
        /**
         * Cache name handed to ImageCacheParams for the thumbnail cache.
         */
        private static final String IMAGE_CACHE_DIR = "thumbs";
        /**
         * Reassigned on every findOrCreateRetainFragment call, so onPostExecute reports to the
         * current activity rather than a destroyed one.
         */
        private Util.OnLoadFinishedListener onLoadFinishedListener = null;
        private ImageFetcher mImageFetcher = null;
        public PDFGridAdapter adapter = null;
        /**
         * Holds the choice mode in the retained fragment so that it survives rotation; the
         * activity's onCreate applies it again.
         */
        public ChoiceParams choiceParams = new ChoiceParams();
        /**
         * Created once in onCreate and passed to every new PDFGridAdapter; the activity's
         * item-click handler indexes it by grid position, and onActivityResult replaces and
         * re-sorts entries in it directly.
         */
        private ArrayList<PdfItem> mBrowserResult = null;
        /**
         * Created in onCreate and set to null when a scan finishes or is cancelled, so startBrowse
         * shows the dialog only while it is still non-null.
         */
        private ProgressDialog mProgressDlg = null;
        /**
         * Kept so onDestroy can cancel the scan.
         */
        private BrowserAsyncTask mBrowserAsyncTask = null;
        private Activity mActivity = null;
        // The PDF open in the viewer; kept here so that it outlives a recreated activity.
        private PdfItem latestViewedPDF;

        /**
         * Set when permission arrives after onActivityCreated has already bound the old adapter to
         * the grid; onResume then binds the adapter that initAdapter has just rebuilt.
         */
        private boolean setAdapterAgain = false;
        /**
         * Runs off the UI thread: makes sure the PDF folder exists, writes any missing first-page
         * thumbnails and collects one PdfItem per PDF, newest first. onPostExecute adds them to
         * mBrowserResult and refreshes the grid, or onCancelled runs instead if the task was cancelled.
         */
        private class BrowserAsyncTask extends AsyncTask<Void, Integer, Long> {
            /**
             * Filled on the background thread and copied into mBrowserResult only in onPostExecute
             * on the UI thread, so the adapter's list is not touched off the main thread.
             */
            private final ArrayList<PdfItem> mFoundItems = new ArrayList<>();

            /**
             * Encodes the bitmap as JPEG at quality 80; the finally block closes the stream even
             * when compress throws, and any IOException goes to the per-file catch in
             * doInBackground.
             */
            private void writeThumbnail(Bitmap bitmap, File thumb) throws IOException {
                FileOutputStream out = new FileOutputStream(thumb);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
            }

            @Override
            protected Long doInBackground(Void... params) {


                // If a plain file sits at the folder path it is deleted first, so that mkdirs can
                // create the directory there.
                String filepath = Util.getPdfFolderPath();
                File pdfFolder = new File(filepath);
                if (pdfFolder.exists() && !pdfFolder.isDirectory()) {
                    pdfFolder.delete();
                }
                if (!pdfFolder.exists()) {
                    pdfFolder.mkdirs();
                }
                // Matches names case-insensitively by suffix: "Scan.PDF" is accepted,
                // "scan.pdf.jpg" is not.
                File[] pdf_files = pdfFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase().endsWith(".pdf");
                    }

                });
                ArrayList<File> pdfList = new ArrayList<>();
                Collections.addAll(pdfList, pdf_files);

                // Returns the sign of the difference rather than casting the long to int, which
                // could overflow. Example: f1 modified at 5000 and f2 at 3000 gives r = 2000, so
                // -1 and f1 sorts first.
                Collections.sort(pdfList, new Comparator<File>() {
                    // descending order
                    public int compare( File f1, File f2 ) {
                        long r = f1.lastModified() - f2.lastModified();
                        return ( r > 0 ) ? -1: (( r < 0 ) ? 1 : 0);
                    }
                });
                // Each file has its own try, so an IOException or SecurityException on one PDF
                // logs a stack trace and skips only that file; no item is added for it.
                for (File file : pdfList) {
                    try {
                        // render the first page as a JPEG thumbnail
                        {
                            // Checked on every pass; a plain file in the way is replaced, and
                            // ".nomedia" is written only when the folder is newly made, which
                            // tells the Android media scanner to skip these JPEGs.
                            String thumbnailFolderPath = Util.getPdfThumbnailFolderPath();
                            File thumbnailFolder = new File(thumbnailFolderPath);

                            if (thumbnailFolder.exists() && !thumbnailFolder.isDirectory()) {
                                thumbnailFolder.delete();
                            }
                            if (!thumbnailFolder.exists()) {
                                thumbnailFolder.mkdirs();
                                File noMedia = new File(thumbnailFolder, ".nomedia");
                                noMedia.createNewFile();
                            }
                            // The thumbnail name is the PDF name plus ".jpg", for example
                            // "report.pdf" becomes "report.pdf.jpg". An existing file is reused
                            // without rendering; onActivityResult and deletePdfs rely on the same
                            // naming.
                            File thumb = new File(thumbnailFolder, file.getName() + ".jpg");
                            if (!thumb.exists()) {

                                // API 21 and above use the platform PdfRenderer; older versions
                                // use PdfBox, whose resources the activity initialises in onCreate
                                // before the fragment starts this scan.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // The descriptor, renderer and page are closed in the reverse
                                    // order of opening through nested finally blocks, so an
                                    // exception while rendering still releases all three.
                                    ParcelFileDescriptor parcelFD = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                    try {
                                        PdfRenderer renderer = new PdfRenderer(parcelFD);
                                        try {
                                            PdfRenderer.Page mCurrentPage = renderer.openPage(0);
                                            try {
                                                // PdfRenderer reports page size in points, so the
                                                // bitmap gets one pixel per point; an A4 page gives
                                                // about 595 by 842.
                                                Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
                                                // JPEG has no alpha: unpainted parts must be white, not black.
                                                bitmap.eraseColor(Color.WHITE);
                                                // A null clip and null transform render the whole
                                                // page scaled to fill the bitmap.
                                                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                                writeThumbnail(bitmap, thumb);
                                            } finally {
                                                mCurrentPage.close();
                                            }
                                        } finally {
                                            renderer.close();
                                        }
                                    } finally {
                                        parcelFD.close();
                                    }

                                } else {
                                    // Page 0 is rendered at scale 1.0 with an alpha channel; the
                                    // document is closed in finally even if rendering or writing
                                    // fails.
                                    PDDocument document = PDDocument.load(file);
                                    try {
                                        PDFRenderer pdfRenderer = new PDFRenderer(document);

                                        Bitmap firstPageImage = pdfRenderer.renderImage(0, 1.0f, ImageType.ARGB);
                                        writeThumbnail(firstPageImage, thumb);
                                    } finally {
                                        document.close();
                                    }

                                }


                            }
                            // Reached only when the thumbnail already existed or was just written.
                            // The item stores the thumbnail path, the file name, its modification
                            // time and its absolute path; onActivityResult builds items for
                            // renamed files with the same arguments.
                            PdfItem item = new PdfItem(0, "0", thumb.getAbsolutePath(), file.getName(), 1, 0,
                                    file.lastModified(), file.getAbsolutePath());
                            mFoundItems.add(item);
                        }


                    } catch (IOException | SecurityException e) {
                        e.printStackTrace();
                    }

                }
                // The return value is not read; onPostExecute only hands it on to super.
                return 1L;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            @Override
            protected void onPostExecute(Long aVoid) {
                super.onPostExecute(aVoid);

                // Appends to whatever the list already holds rather than replacing it.
                mBrowserResult.addAll(mFoundItems);

                if (onLoadFinishedListener != null) {
                    onLoadFinishedListener.onLoadFinished();
                }

                adapter.notifyDataSetChanged();
                hideAlbumIfNeed();

                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }

        }

        /**
         * Shows the progress dialog with a custom loading layout and spinner drawable when it
         * exists, then starts a new scan task.
         */
        private void startBrowse() {
            if (mProgressDlg != null) {
                mProgressDlg.show();
                View loadingScreen = LayoutInflater.from(getContext()).inflate(R.layout.loading_screen, null);

                ProgressBar progressBar = (ProgressBar) loadingScreen.findViewById(R.id.progressBar);
                progressBar.setIndeterminateDrawable(DialogManager.getWaitingProgressDrawable(getContext()));

                mProgressDlg.setContentView(loadingScreen);
            }

            mBrowserAsyncTask = new BrowserAsyncTask();
            mBrowserAsyncTask.execute();
        }

        /**
         * Reuses the fragment kept across activity recreation when one exists under TAG. The
         * listener and mActivity are updated on
         * every call. commitAllowingStateLoss lets the add go through even after the activity
         * state has been saved.
         */
        public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm, Activity activity, @Nullable Util.OnLoadFinishedListener onLoadFinishedListener) {
            // Looked up by this class's TAG, so rotation finds the retained instance instead of
            // adding a second one.
            RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RetainedFragment();

                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }

            fragment.setOnLoadFinishedListener(onLoadFinishedListener);
            fragment.mActivity = activity;
            return fragment;
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * Shows the grid when at least one item exists and the empty-folder text otherwise, so
         * exactly one of the two is visible.
         */
        private void hideAlbumIfNeed() {
            boolean hasImages = mBrowserResult.size() > 0;
            findViewById(R.id.gridViewAlbum).setVisibility(hasImages?View.VISIBLE:View.GONE);
            findViewById(R.id.pdf_void_text).setVisibility(hasImages?View.GONE:View.VISIBLE);
        }

        /**
         * Replaces the adapter while keeping checked items: the old positions are copied out, the
         * stored choice mode is applied to the new adapter, and then each position is replayed.
         * Example: old checks {0: true, 3: true} become setItemChecked(0, true) and
         * setItemChecked(3, true); entries whose value is false are replayed as unchecked.
         */
        private void initAdapter() {
            // adapter
            Log.i(TAG, "initAdapter()");
            SparseBooleanArray checkedItemPositions = null;
            if (adapter != null) {
                checkedItemPositions = adapter.getCheckedItemPositions();
                adapter = null;
            }
            adapter = new PDFGridAdapter(getActivity(), R.layout.pdf_griditem, mBrowserResult);
            adapter.setImageFetcher(mImageFetcher);
            setAdapterChoiceMode(choiceParams.choiceMode);
            if (checkedItemPositions != null) {
                for (int i = 0; i < checkedItemPositions.size(); i++) {
                    adapter.setItemChecked(checkedItemPositions.keyAt(i), checkedItemPositions.valueAt(i));
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Log.i(TAG, "onActivityCreated");

            super.onActivityCreated(savedInstanceState);

            // Keep this Fragment around even if recreated due to configuration change.
            setRetainInstance(true);

            initAdapter();

            GridView gridViewAlbum = (GridView)getActivity().findViewById(R.id.gridViewAlbum);
            if (gridViewAlbum != null) {
                gridViewAlbum.setAdapter(adapter);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Log.i(TAG, "onCreate()");
            super.onCreate(savedInstanceState);

            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory

            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            // Cleared here and set again in onDestroy, so fetcher work continues until the
            // fragment is really destroyed.
            mImageFetcher.setExitTasksEarly(false);

            mBrowserResult = new ArrayList<>();

            mProgressDlg = new ProgressDialog(getActivity());
            mProgressDlg.setIndeterminate(false);
            mProgressDlg.setCancelable(false);

            // Without permission the scan is postponed until onRequestPermissionsResult reports a
            // grant.
            if (PermissionCenter.isWriteStorageGranted(getContext())) {
                startBrowse();
            } else {
                PermissionCenter.request_WriteStorage_Permissions(this);
            }
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "onDestroy()");
            super.onDestroy();

            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.closeCache();

            if (mBrowserAsyncTask != null) {
                mBrowserAsyncTask.cancel(false);
            }
        }

        @Override
        public void onPause() {
            Log.i(TAG, "onPause()");
            super.onPause();
            mImageFetcher.setPauseWork(true);
            mImageFetcher.flushCache();

            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            boolean allow = (results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED);

            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    if (allow) {
                        setAdapterAgain = true;

                        startBrowse();
                        initAdapter();
                    } else {
                        Activity activity = getActivity();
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
            Log.i(TAG, "onResume()");
            super.onResume();

            mImageFetcher.setPauseWork(false);

            if (setAdapterAgain) {
                setAdapterAgain = false;

                GridView gridViewAlbum = (GridView)getActivity().findViewById(R.id.gridViewAlbum);
                gridViewAlbum.setAdapter(adapter);
            }
        }

        /**
         * When the mode is unchanged it only redraws the grid; otherwise it stores the new mode,
         * which initAdapter applies later even if no adapter exists yet, and passes it to the
         * adapter.
         */
        public void setChoiceMode(int new_choiceMode) {
            if (new_choiceMode == choiceParams.choiceMode) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                choiceParams.choiceMode = new_choiceMode;

                if (adapter != null) {
                    setAdapterChoiceMode(new_choiceMode);
                }
            }
        }

        private void setAdapterChoiceMode(int new_choiceMode) {
            if (adapter != null) {
                adapter.setChoiceMode(new_choiceMode);
            }
        }

        public void setOnLoadFinishedListener(Util.OnLoadFinishedListener listener) {
            onLoadFinishedListener = listener;
        }

        /**
         * The two mode values equal AbsListView.CHOICE_MODE_NONE (0) and CHOICE_MODE_MULTIPLE (2);
         * newAlbumID is reset to -1 on every mode change.
         */
        public static class ChoiceParams {
            public final static int CHOICE_MODE_NONE = 0;
            public final static int CHOICE_MODE_MULTIPLE = 2;

            public int choiceMode = CHOICE_MODE_NONE;
            public long[] currentPhotoIDs = null;
            public long newAlbumID = -1L;
        }
    }

    /**
     * In multiple mode a tap toggles the item's check; in any other mode it opens the PDF, and a
     * file that has disappeared is reported and removed from the grid along with its thumbnail.
     */
    private AdapterView.OnItemClickListener onGridViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "--> onItemClick listener...");

            switch (mRetainedAlbum.choiceParams.choiceMode) {
                case RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE: {
                    // Relies on the grid item views implementing Checkable; the adapter is then
                    // updated to match the view's new state.
                    Checkable checkable = (Checkable) view;
                    checkable.toggle();
                    mRetainedAlbum.adapter.setItemChecked(position, checkable.isChecked());

                    updateSelection();
                }
                break;

                default: {
                    if (!isOpeningViewer) {
                        PdfItem PDFItem = mRetainedAlbum.mBrowserResult.get(position);
                        File file = new File(PDFItem.getFilePath());
                        if (!file.exists()) {
                            // file deleted.
                            DialogManager.showInfoDialog(PdfListActivity.this, R.string.action_pdf_library, getString(R.string.unexpected_error), null);
                            ArrayList<PdfItem> toBeDeleted = new ArrayList<>();
                            toBeDeleted.add(PDFItem);
                            deletePdfs(toBeDeleted);

                            return;
                        }
                        // Below API 21 the file is handed to an external viewer by a file Uri, no
                        // result is tracked, and isOpeningViewer stays false.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            Intent target = new Intent(Intent.ACTION_VIEW);
                            target.setDataAndType(Uri.fromFile(file), "application/pdf");
                            try {
                                startActivity(target);
                            } catch (ActivityNotFoundException e) {
                                DialogManager.showInfoDialog(PdfListActivity.this, R.string.no_pdf_application, getString(R.string.pdf_application_required), null);
                            }
                        } else {
                            // The extras carry the file path, title and thumbnail path to
                            // PDFViewerActivity.
                            Intent intent = new Intent(PdfListActivity.this, PDFViewerActivity.class);
                            intent.putExtra("filePath", PDFItem.getFilePath());
                            intent.putExtra("fileName", PDFItem.getTitle());
                            intent.putExtra("thumbnailPath", PDFItem.getThumbnail());

                            // Recorded before launch so that onActivityResult can locate this
                            // entry for a rename or deletion.
                            mRetainedAlbum.latestViewedPDF = PDFItem;
                            startActivityForResult(intent, REQUEST_VIEW_PDF);

                            isOpeningViewer = true;
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * A long press is handled only in none mode: it switches to multiple mode, checks the pressed
     * item, and returns true to consume the press; in multiple mode it returns false.
     */
    private AdapterView.OnItemLongClickListener onGridViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;

            if (mRetainedAlbum.choiceParams.choiceMode == RetainedFragment.ChoiceParams.CHOICE_MODE_NONE) {
                setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE);

                Checkable checkable = (Checkable)view;
                checkable.toggle();
                mRetainedAlbum.adapter.setItemChecked(position, checkable.isChecked());

                updateSelection();
                result = true;
            }

            return result;
        }
    };

    /**
     * Pauses thumbnail loading during a fling and resumes it for any other scroll state, so images
     * are decoded only when scrolling slows down.
     */
    private AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ImageFetcher imageFetcher = mRetainedAlbum.getImageFetcher();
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
     * Select-all and deselect-all change the adapter's checks, refresh the counter and
     * share/delete buttons, and close the popup.
     */
    private View.OnClickListener onSelectedPopupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.menuItemSelectAll:
                    mRetainedAlbum.adapter.choiceAll();

                    updateSelection();

                    mCustomSelectedPopupMenu.dismiss();
                break;

                case R.id.menuItemDeselectAll:
                    mRetainedAlbum.adapter.clearChoices();

                    updateSelection();

                    mCustomSelectedPopupMenu.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The fragment's mode is set before any bar is changed, so updateSelection and updateSelector
     * already read the adapter in the new mode. Multiple mode shows the bottom action bar; every
     * other value falls to the none branch, which hides it and re-enables the select button when
     * items exist.
     */
    private void setChoiceMode(int choice_mode) {
        Log.i(TAG, "setChoiceMode(" + choice_mode + ")");

        LinearLayout linearLayoutChoiceNoneTopBar = (LinearLayout)findViewById(R.id.linearLayoutChoiceNoneTopBar);
        LinearLayout linearLayoutChoiceMultipleTopBar = (LinearLayout)findViewById(R.id.linearLayoutChoiceMultipleTopBar);
        LinearLayout linearLayoutChoiceMovePhotoTopBar = (LinearLayout)findViewById(R.id.linearLayoutChoiceMovePhotoTopBar);

        LinearLayout linearLayoutChoiceMultipleBottomBar = (LinearLayout)findViewById(R.id.linearLayoutChoiceMultipleBottomBar);

        mRetainedAlbum.setChoiceMode(choice_mode);

        switch (choice_mode) {
            case RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE:
                mRetainedAlbum.choiceParams.newAlbumID = -1L;

                linearLayoutChoiceMovePhotoTopBar.setVisibility(View.INVISIBLE);
                linearLayoutChoiceMultipleBottomBar.setVisibility(View.VISIBLE);

                updateSelection();
            break;

            case RetainedFragment.ChoiceParams.CHOICE_MODE_NONE:
            default:
                mRetainedAlbum.choiceParams.newAlbumID = -1L;

                updateSelector();

                linearLayoutChoiceMovePhotoTopBar.setVisibility(View.INVISIBLE);
                linearLayoutChoiceMultipleBottomBar.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Updates the counter, for example 1 gives one_item_selected while 0 or 3 give items_selected
     * with the count; share and delete are enabled from one checked item up. The popup gets
     * DeselectAllMode while some items are unchecked and SelectAllMode once all are checked, which
     * includes an empty grid (0 of 0).
     */
    private void updateSelection() {
        if (mRetainedAlbum.adapter != null) {
            int totalCount = mRetainedAlbum.adapter.getCount();
            int selectedCount = mRetainedAlbum.adapter.getCheckedItemCount();

            TextView buttonSelector = (TextView) findViewById(R.id.buttonSelector);
            if (buttonSelector != null) {
                String text;
                switch (selectedCount) {
                    case 1:
                        text = getResources().getString(R.string.one_item_selected);
                        break;

                    default:
                        text = getResources().getString(R.string.items_selected, selectedCount);
                        break;
                }
                buttonSelector.setText(text);
            }

            findViewById(R.id.imageButtonShare).setEnabled(selectedCount > 0);
            findViewById(R.id.imageButtonDelete).setEnabled(selectedCount > 0);

            if (selectedCount < totalCount) {
                mCustomSelectedPopupMenu.DeselectAllMode();
            } else {
                mCustomSelectedPopupMenu.SelectAllMode();
            }
        }
    }

    /**
     * The select button works only when the adapter exists and holds at least one item.
     */
    private void updateSelector() {
        boolean enable = (mRetainedAlbum.adapter != null) && (mRetainedAlbum.adapter.getCount() > 0);

        findViewById(R.id.imageButtonSelect).setEnabled(enable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF) {
            // Sharing result..
            if (resultCode == Activity.RESULT_OK) {
                if (mRetainedAlbum.choiceParams.choiceMode == RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE) {
                    // select nothing when sharing survived.
                    setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
                }
            }
        } else if (requestCode == REQUEST_VIEW_PDF) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String renamedPath = bundle.getString("rename", null);
                    if (renamedPath != null) {
                        File file = new File(renamedPath);
                        // The thumbnail path follows the scan's naming, for example a renamed
                        // "new.pdf" maps to the thumbnail folder plus "/new.pdf.jpg".
                        PdfItem item = new PdfItem(0,
                                "0",
                                Util.getPdfThumbnailFolderPath().concat("/").concat(file.getName() + ".jpg"),
                                file.getName(),
                                1,
                                0,
                                file.lastModified(),
                                file.getAbsolutePath());
                        // The old entry is found with indexOf on latestViewedPDF and overwritten
                        // in place; latestViewedPDF then points at the new item, so a "delete"
                        // action in the same result removes the renamed entry.
                        mRetainedAlbum.mBrowserResult.set(
                            mRetainedAlbum.mBrowserResult.indexOf(mRetainedAlbum.latestViewedPDF),
                                item);
                        mRetainedAlbum.latestViewedPDF = item;

                        // Restores newest-first order by getDateTaken, comparing the sign of the
                        // difference as the scan's comparator does.
                        java.util.Collections.sort(mRetainedAlbum.mBrowserResult, new Comparator<PdfItem>() {
                            public int compare(PdfItem o1, PdfItem o2) {
                                if (o1.getDateTaken() - o2.getDateTaken() > 0)
                                    return -1 ;
                                else if (o1.getDateTaken() - o2.getDateTaken() < 0)
                                    return 1 ;
                                else return 0;
                            }
                        });
                    }
                    // A "delete" action with no tracked item returns at once, skipping the refresh
                    // below.
                    String action = bundle.getString("action", null);
                    if (action != null && action.equals("delete")) {
                        if (mRetainedAlbum.latestViewedPDF == null) {
                            return;
                        }
                        ArrayList<PdfItem> tobeDeletedPDF = new ArrayList<>();
                        tobeDeletedPDF.add(mRetainedAlbum.latestViewedPDF);
                        deletePdfs(tobeDeletedPDF);
                    }

                    // Refreshes the grid and the empty text, then clears the tracked item so a
                    // later result cannot act on a stale entry.
                    mRetainedAlbum.adapter.notifyDataSetChanged();
                    mRetainedAlbum.hideAlbumIfNeed();
                    mRetainedAlbum.latestViewedPDF = null;
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");

        if (mRetainedAlbum.choiceParams.choiceMode == RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE) {
            setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
            mRetainedAlbum.adapter.clearChoices();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonBack:
                case R.id.imageButtonFinish:

                onBackPressed();
                break;

            case R.id.imageButtonSelect:
                setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_MULTIPLE);
                break;

            case R.id.imageButtonChoiceNone:
                setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
                break;

            case R.id.buttonSelector:
                mCustomSelectedPopupMenu.show(view, (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT));
                break;

            // One checked PDF is sent with ACTION_SEND and a single EXTRA_STREAM, several with
            // ACTION_SEND_MULTIPLE and a Uri list; the chooser result returns under
            // REQUEST_INTENT_SHARE_PDF, which onActivityResult uses to leave multiple mode.
            case R.id.imageButtonShare: {
                if (!PermissionCenter.isWriteStorageGranted(this)) {
                    PermissionCenter.request_WriteStorage_Permissions(this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE);
                }
                ArrayList<PdfItem> checkedPdf = getCheckedPdfs();

                if (!checkedPdf.isEmpty()) {
                    ArrayList<Uri> imageUrls = new ArrayList<>();

                    for (PdfItem item : checkedPdf) {
                        // track name = album name;
                        SharedMedia media = new SharedMedia();
                        media.strAlbumName = item.getTitle();

                        imageUrls.add(Uri.fromFile(new File(item.getFilePath())));
                    }

                    Intent sendIntent;
                    if (imageUrls.size() == 1) {
                        sendIntent = new Intent(Intent.ACTION_SEND);

                        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUrls.get(0));
                    } else {
                        sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUrls);
                    }
                    sendIntent.setType("application/pdf");
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.share_pdf_via)), CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF);
                }
            }
            break;

            case R.id.imageButtonDelete:

                // After confirmation the checked PDFs are deleted at once when permission is held;
                // otherwise permission is requested with the delete code, and
                // onRequestPermissionsResult collects the checked items again and deletes them.
                DialogManager.showConfirmDialog(PdfListActivity.this, -1, R.string.confirm_delete_document, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<PdfItem> checkedPdfs = getCheckedPdfs();
                        if (!checkedPdfs.isEmpty()) {
                            if (PermissionCenter.isWriteStorageGranted(PdfListActivity.this)) {
                                deletePdfs(checkedPdfs);
                            } else {
                                PermissionCenter.request_WriteStorage_Permissions(PdfListActivity.this);
                            }
                        }
                    }
                }, null);

                break;
            default:
                break;
        }
    }

    /**
     * Deletes each PDF and its thumbnail when present, logging failures only, then removes all the
     * given items from the adapter whatever the outcome. The grid refresh and onDeleteComplete,
     * which returns to none mode, are posted to the UI thread.
     */
    private void deletePdfs(ArrayList<PdfItem> checkedPdfs) {
        for (PdfItem item : checkedPdfs) {
            File file = new File(item.getFilePath());
            File thumb = new File(item.getThumbnail());
            if (file.exists()) {
                if (file.delete()) {
                    Log.i(TAG, "file deleted: " + item.getFilePath());
                } else {
                    Log.i(TAG, "file not Deleted :" + item.getFilePath());
                }
            }
            if (thumb.exists()) {
                if (thumb.delete()) {
                    Log.i(TAG, "thumbnail file deleted: " + item.getThumbnail());
                } else {
                    Log.i(TAG, "thumbnail file not Deleted :" + item.getThumbnail());
                }
            }

        }
        mRetainedAlbum.adapter.removeItems(checkedPdfs);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRetainedAlbum.adapter.notifyDataSetChanged();
                mRetainedAlbum.hideAlbumIfNeed();
                onDeleteComplete();
            }
        });
    }

    /**
     * Walks positions 0 to getTotalCount() - 1 and keeps those marked true; positions missing from
     * the array read as false. Example: checks {1: true, 4: true} with six items return items 1
     * and 4. An empty list comes back when there is no adapter or nothing is checked.
     */
    private ArrayList<PdfItem> getCheckedPdfs() {
        ArrayList<PdfItem> checkedPdfs = new ArrayList<>();
        if (mRetainedAlbum.adapter != null) {
            int checkedCount = mRetainedAlbum.adapter.getCheckedItemCount();
            SparseBooleanArray positions = mRetainedAlbum.adapter.getCheckedItemPositions();
            if (checkedCount > 0) {

                for (int i = 0; i < mRetainedAlbum.adapter.getTotalCount(); i++) {
                    if (positions.get(i)) {
                        checkedPdfs.add(mRetainedAlbum.adapter.getItem(i));
                    }
                }
            }
        }

        return checkedPdfs;
    }

    @Override
    public void onDeleteComplete() {
            setChoiceMode(RetainedFragment.ChoiceParams.CHOICE_MODE_NONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_activity);
        PDFBoxResourceLoader.init(getApplicationContext());

        mRetainedAlbum = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager(), this, this);

        mCustomSelectedPopupMenu = new CustomSelectedPopupMenu(this);
        mCustomSelectedPopupMenu.setOnClickListener(onSelectedPopupMenuClickListener);

        findViewById(R.id.imageButtonBack).setOnClickListener(this);
        findViewById(R.id.imageButtonSelect).setOnClickListener(this);
        findViewById(R.id.imageButtonChoiceNone).setOnClickListener(this);
        findViewById(R.id.imageButtonShare).setOnClickListener(this);
        findViewById(R.id.imageButtonDelete).setOnClickListener(this);
        findViewById(R.id.imageButtonFinish).setOnClickListener(this);
        if (findViewById(R.id.buttonSelector) != null) {
            findViewById(R.id.buttonSelector).setOnClickListener(this);
        }

        GridView gridViewAlbum = (GridView)findViewById(R.id.gridViewAlbum);
        if (gridViewAlbum != null) {
            gridViewAlbum.setOnItemClickListener(onGridViewItemClickListener);
            gridViewAlbum.setOnItemLongClickListener(onGridViewItemLongClickListener);
            gridViewAlbum.setOnScrollListener(onGridViewScrollListener);
        }

        // Reapplies the mode stored in the retained fragment, so a rotation during selection keeps
        // the selection bars.
        setChoiceMode(mRetainedAlbum.choiceParams.choiceMode);

        ImageUtil.setBackground(findViewById(R.id.rootView), this, getResources(),
                R.drawable.bg);
    }

    @Override
    public void onDestroy() {
        mCustomSelectedPopupMenu.setOnClickListener(null);
        mCustomSelectedPopupMenu = null;

        findViewById(R.id.imageButtonBack).setOnClickListener(null);
        findViewById(R.id.imageButtonSelect).setOnClickListener(null);
        findViewById(R.id.imageButtonChoiceNone).setOnClickListener(null);
        findViewById(R.id.imageButtonShare).setOnClickListener(null);
        findViewById(R.id.imageButtonDelete).setOnClickListener(null);
        findViewById(R.id.imageButtonFinish).setOnClickListener(null);
        if (findViewById(R.id.buttonSelector) != null) {
            findViewById(R.id.buttonSelector).setOnClickListener(null);
        }

        GridView gridViewAlbum = (GridView)findViewById(R.id.gridViewAlbum);

        gridViewAlbum.setOnItemClickListener(null);
        gridViewAlbum.setOnItemLongClickListener(null);
        gridViewAlbum.setOnScrollListener(null);

        super.onDestroy();

        ImageUtil.unbindDrawables(findViewById(R.id.rootView));
    }

    @Override
    public void onLoadFinished() {
        updateSelector();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allow = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (allow) {
                    ArrayList<PdfItem> checkedPdfs = getCheckedPdfs();

                    if (!checkedPdfs.isEmpty()) {
                        deletePdfs(checkedPdfs);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.storage_required_to_delete_images), Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE:
                if (!allow) {
                    Toast.makeText(this, getString(R.string.storage_required_to_share_images), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOpeningViewer = false;
    }
}
