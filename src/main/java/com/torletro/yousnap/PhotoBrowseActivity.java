/*
 * Shows a grid of JPEG images from one folder, or from the whole media library when the folder has
 * no path, and lets the user long-press into a multi-select mode to share or delete the checked
 * images. The activity owns the header, badge and bottom toolbar views and their click handlers. A
 * headless RetainedFragment, found by tag, holds the image fetcher, progress dialog, loaded item
 * list and adapter; setRetainInstance(true) keeps these across activity recreation. On each resume
 * outside multi-select mode, the fragment rebuilds the adapter and, once write-storage permission
 * is granted, queries the media store, appending items through a progress callback and refreshing
 * the grid on completion. Checkbox changes flow from the adapter listener back into the badge, the
 * select-all label and the toolbar.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.yousnap.adapter.GroupPhotoItemViewHolder;
import com.torletro.yousnap.adapter.PhotoBrowseAdapter;
import com.torletro.yousnap.adapter.PhotoBrowseViewHolder;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.item.MyMediaItem;
import com.torletro.yousnap.libraries.FolderItem;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomFontTextView;
import com.torletro.yousnap.view.CustomSharePopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoBrowseActivity extends BaseFragmentActivity
        implements View.OnClickListener {

    /**
     * Intent extra key for the Parcelable FolderItem read in RetainedFragment.onCreate; when it is
     * absent, startBrowse loads nothing and only dismisses the dialog.
     */
    public static final String BUNDLE_FOLDER_ITEM = "folderItem";
    /**
     * Intent extra key for a boolean handed to the adapter through setGlideNoCache; it defaults to
     * false when the extra is missing.
     */
    public static final String BUNDLE_GLIDE_NO_CACHE = "glideNoCache";
    /**
     * Request code the fragment uses when it opens EditorActivity for a tapped image.
     */
    public static final int REQUEST_INTENT_SMART_EDITOR = 3;
    /**
     * Result code set when write-storage permission is denied; offsetting from RESULT_FIRST_USER
     * keeps it apart from the platform's OK and canceled codes.
     */
    public static final int RESULT_FAIL_LOAD_IMAGES = RESULT_FIRST_USER + 1;

    private static final String TAG = "PhotoBrowseActivity";
    private static final String PREF = "PREF";
    /**
     * When a request with this code returns RESULT_OK, onActivityResult forwards the same result
     * and data to this activity's caller and finishes.
     */
    private static final int REQUEST_INTENT_CLOSE_ALL = 0;
    private static final int UPDATE_CHECK_BOX_STATUS = 1;

    private RecyclerView mRecyclerView;
    private ImageButton mBtnShare;
    private ImageButton mBtnDelete;
    private Button mBtnSelectAll;
    /**
     * Uris of the PDFs from the last successful export, or null after a failed one; they are
     * deleted when the share request returns.
     */
    private List<Uri> mPdfExportArraylist;
    private CustomSharePopupMenu mCustomSharePopupMenu;
    /**
     * Set in initMembers and nulled in onDestroy, so listeners that can fire late check it for
     * null.
     */
    private RetainedFragment mRetainedFragment;
    private ArrayList<ImageItem> mImportItem;
    private ImageButton mBtnBack;
    private CustomFontTextView mTxtBadgeSelectCount;
    private RelativeLayout mToolbar;

    /**
     * Pauses thumbnail loading while the user drags the grid and resumes it for any other scroll
     * state.
     */
    private RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The scroll listener can still be called after onDestroy has cleared this reference.
            if (null == mRetainedFragment)
                return;

            ImageFetcher imageFetcher = mRetainedFragment.getImageFetcher();
            if (null != imageFetcher) {
                // Only DRAGGING pauses; SETTLING during a fling and IDLE both resume work.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    imageFetcher.setPauseWork(true);
                else
                    imageFetcher.setPauseWork(false);
            }
        }
    };

    /**
     * Keeps the exported file list so onActivityResult can delete those files once
     * REQUEST_INTENT_SHARE_PDF comes back.
     */
    private CustomSharePopupMenu.CustomShareListener customShareListener = new CustomSharePopupMenu.CustomShareListener() {
        @Override
        public void onPdfExportComplete(boolean bSuccess, List<Uri> outputUriList, boolean bClickOnFacebook) {
            mPdfExportArraylist = (bSuccess == false) ? null : outputUriList;
        }
    };

    /**
     * A visible select-all button is the multi-select flag: in that mode back leaves it; otherwise
     * back opens AlbumListActivity and finishes this activity.
     */
    private View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBtnSelectAll.getVisibility() == View.VISIBLE) {
                cancelMultiSelectMode();
            } else {
                Intent data = new Intent(PhotoBrowseActivity.this, AlbumListActivity.class);
                startActivity(data);
                finish();
            }
        }
    };

    /**
     * Which action runs is decided by comparing the button text with the localized select_all
     * string, so the label itself is the toggle state; onCheckedChanged in the fragment also
     * rewrites this label.
     */
    private View.OnClickListener btnSelectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getString(R.string.select_all).compareTo(mBtnSelectAll.getText().toString()) == 0) {
                mRetainedFragment.selectAll();
                mBtnSelectAll.setText(R.string.deselect_all);
            } else {
                mRetainedFragment.deselectAll();
                mBtnSelectAll.setText(R.string.select_all);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_INTENT_CLOSE_ALL:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the returned Intent through unchanged, so the caller receives the
                    // same data.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            case CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF:
                // Remove the temporary exported PDF files once sharing has returned
                if (null != mPdfExportArraylist) {
                    for (Uri item : mPdfExportArraylist) {
                        FileUtil.deleteFile(new File(item.getPath()));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same multi-select test as the back button, but outside that mode this only finishes, without
     * opening the album list.
     */
    @Override
    public void onBackPressed() {
        if (mBtnSelectAll.getVisibility() == View.VISIBLE) {
            cancelMultiSelectMode();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Builds a file Uri for every checked item in the fragment's live list; the popup is
            // told whether the screen is in portrait.
            case R.id.btnShare: {
                SharedMedia media = new SharedMedia();
                for (MyMediaItem item : mRetainedFragment.getBrowserResult()) {
                    if (item.getChecked() == true) {
                        String path = item.getMediaItem().getFilePath();
                        Uri tempPdf = Uri.fromFile(new File(path));
                        media.listSharedMedia.add(tempPdf);
                    }
                }

                mCustomSharePopupMenu.setSharedMedia(media);
                mCustomSharePopupMenu.show(v, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
                break;
            }
            // Asks for confirmation first; nothing is deleted when the user cancels.
            case R.id.btnDelete: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.confirm_delete_photo);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removal goes through the iterator, because removing from the list inside
                        // a for-each loop would throw ConcurrentModificationException.
                        Iterator<MyMediaItem> iterator = mRetainedFragment.getBrowserResult().iterator();
                        while (iterator.hasNext()) {
                            MyMediaItem myMediaItem = iterator.next();
                            if (myMediaItem.getChecked() == true) {
                                FileUtil.deleteFile(new File(myMediaItem.getMediaItem().getFilePath()));
                                iterator.remove();
                            }
                        }

                        // The adapter was built on this same list, so a full refresh is enough to
                        // drop the removed items from the grid.
                        mRetainedFragment.updateAll();
                        mTxtBadgeSelectCount.setVisibility(View.GONE);
                        int browserResultCount = mRetainedFragment.getBrowserResult().size();
                        // With no photos left the toolbar slides away and select-all hides; with
                        // photos left both stay visible.
                        if (0 == browserResultCount)
                            setToolbarVisibility(View.GONE);
                        setBtnSelectAllVisibility((browserResultCount > 0) ? View.VISIBLE : View.GONE);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
        }
    }

    /**
     * initMembers must run before initEvents and initUI, since both use the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_browse_activity);

        initMembers();
        initEvents();
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches click listeners and drops view references; clearing mRetainedFragment makes the
        // scroll listener return early from then on.
        mBtnBack.setOnClickListener(null);
        mBtnShare.setOnClickListener(null);
        if (null != mBtnSelectAll) {
            mBtnSelectAll.setOnClickListener(null);
        }
        mRecyclerView = null;
        mBtnBack = null;
        mBtnShare = null;
        mImportItem = null;
        mBtnSelectAll = null;
        mRetainedFragment = null;
    }

    /**
     * Leaves multi-select mode: hides select-all and the toolbar, resets the label and badge,
     * unchecks all items, then turns multi-select off in the adapter.
     */
    private void cancelMultiSelectMode() {
        setBtnSelectAllVisibility(View.GONE);
        setToolbarVisibility(View.GONE);
        mBtnSelectAll.setText(R.string.select_all);
        mTxtBadgeSelectCount.setVisibility(View.GONE);
        mRetainedFragment.deselectAll();
        mRetainedFragment.cancelMultiSelect();
    }

    private void initEvents() {
        mBtnShare.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnBack.setOnClickListener(btnBackClickListener);
        mBtnSelectAll.setOnClickListener(btnSelectAllClickListener);
        mRecyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    private void initMembers() {
        // After a configuration change this finds the fragment that was already retained, so
        // loaded data and the fetcher carry over.
        mRetainedFragment = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        mRecyclerView = (RecyclerView) findViewById(R.id.photoBrowseRecyclerView);
        mCustomSharePopupMenu = new CustomSharePopupMenu(this, customShareListener);
        mBtnBack = (ImageButton) findViewById(R.id.back);
        mBtnSelectAll = (Button) findViewById(R.id.btnSelectAll);
        mBtnShare = (ImageButton) findViewById(R.id.btnShare);
        mBtnDelete = (ImageButton) findViewById(R.id.btnDelete);
        mTxtBadgeSelectCount = (CustomFontTextView) findViewById(R.id.txtBadgeSelectCount);
        mToolbar = (RelativeLayout) findViewById(R.id.photoBrowseToolbar);
    }

    /**
     * Starts outside multi-select mode, which the fragment's onResume relies on to decide whether
     * to load images.
     */
    private void initUI() {
        setBtnSelectAllVisibility(View.GONE);
        mTxtBadgeSelectCount.setVisibility(View.GONE);
        mToolbar.setVisibility(View.GONE);
    }

    /**
     * Besides the button itself, re-anchors the album-name container: beside the visible button
     * via LEFT_OF, or at the parent's end when the button is hidden; addRule with 0 clears
     * ALIGN_PARENT_END.
     */
    private void setBtnSelectAllVisibility(int visibility) {
        mBtnSelectAll.setVisibility(visibility);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.albumDisplayNameContainer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (visibility == View.VISIBLE) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnSelectAll);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            layoutParams.removeRule(RelativeLayout.LEFT_OF);
        }
    }

    /**
     * Acts only when the visibility actually changes, so repeated calls do not replay the slide;
     * the new visibility is set first, then the slide in or out plays.
     */
    private void setToolbarVisibility(int visibility) {
        if (mToolbar.getVisibility() != visibility) {
            mToolbar.setVisibility(visibility);
            Animation animation;
            if (visibility == View.VISIBLE) {
                animation = AnimationUtils.loadAnimation(this, R.anim.panel_slide_from_bottom);
            } else {
                animation = AnimationUtils.loadAnimation(this, R.anim.panel_slide_to_bottom);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolbar.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Clears any slide still running before starting the new one, and onAnimationEnd
            // clears it again once it finishes.
            mToolbar.clearAnimation();
            mToolbar.startAnimation(animation);
        }
    }

    /**
     * Headless fragment that outlives activity recreation and does the loading and selection work
     * for the activity.
     */
    public static class RetainedFragment extends BaseFragmentV4 {

        private static final String TAG = "RetainedFragment";
        /**
         * Cache directory name handed to ImageCacheParams for thumbnails.
         */
        private static final String IMAGE_CACHE_DIR = "thumbs";
        /**
         * Grid columns chosen in initAdapter: 5 in landscape, 3 otherwise.
         */
        private static final int PORTRAIT_COLUMNS = 3;
        private static final int LANDSCAPE_COLUMNS = 5;

        private ImageFetcher mImageFetcher;
        /**
         * Created in onCreate and shown in onResume; dismissed and nulled when loading completes,
         * fails or has no folder, dismissed but kept on pause.
         */
        private ProgressDialog mProgressDlg;
        private FolderItem mFolderItem;
        /**
         * Shared by reference with the adapter and with the activity's share and delete code;
         * initAdapter replaces it with a new empty list each time.
         */
        private ArrayList<MyMediaItem> mBrowserResult;
        private PhotoBrowseAdapter mAdapter;
        private boolean glideNoCache;

        /**
         * Tag lookup returns the retained instance if one exists; commitAllowingStateLoss lets the
         * add proceed even after state has been saved, where a plain commit would throw.
         */
        public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(RetainedFragment.TAG);
            if (fragment == null) {
                fragment = new RetainedFragment();
                fm.beginTransaction().add(fragment, RetainedFragment.TAG).commitAllowingStateLoss();
            }
            return fragment;
        }

        /**
         * Each call starts from an empty list, so results from an earlier load are dropped before
         * startBrowse refills it; the recycler view is wired only if the activity's layout has it.
         */
        private void initAdapter() {
            Log.d(RetainedFragment.TAG, "initAdapter");

            mBrowserResult = new ArrayList<>();
            mAdapter = new PhotoBrowseAdapter(
                    getActivity(),
                    R.layout.photo_browse_item,
                    mBrowserResult,
                    onItemClickListener);
            mAdapter.setGlideNoCache(glideNoCache);
            mAdapter.setImageFetcher(mImageFetcher);

            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.photoBrowseRecyclerView);
            if (null != recyclerView) {
                recyclerView.setAdapter(mAdapter);
                int columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE_COLUMNS : PORTRAIT_COLUMNS;
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        /**
         * Same layout handling as the activity's method of this name, reached through
         * getActivity() because the fragment holds no view references.
         */
        private void setBtnSelectAllVisibility(int visibility) {
            Button btnSelectAll = (Button) getActivity().findViewById(R.id.btnSelectAll);
            btnSelectAll.setVisibility(visibility);

            RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.albumDisplayNameContainer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            if (visibility == View.VISIBLE) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnSelectAll);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                layoutParams.removeRule(RelativeLayout.LEFT_OF);
            }
        }

        /**
         * Same slide animation logic as the activity's method, using the toolbar looked up from
         * the current activity.
         */
        private void setToolbarVisibility(int visibility) {
            final RelativeLayout toolbar = (RelativeLayout) getActivity().findViewById(R.id.photoBrowseToolbar);
            if (toolbar.getVisibility() != visibility) {
                toolbar.setVisibility(visibility);
                Animation animation;
                if (visibility == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_from_bottom);
                } else {
                    animation = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_to_bottom);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                toolbar.clearAnimation();
                toolbar.startAnimation(animation);
            }
        }

        /**
         * Without a folder there is nothing to query, so the dialog is dismissed and the list
         * stays empty.
         */
        private void startBrowse() {
            if (null == mFolderItem) {
                if (null != mProgressDlg) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
                return;
            }

            // Results arrive ordered by date taken.
            String sortOrder = OrderBy.DATE_TAKEN.toString();
            // Items are appended one by one as they arrive and the adapter is notified once on
            // completion; an error only dismisses the dialog, keeping whatever was appended so
            // far.
            ProgressCallback<Void, Void, MediaItem> callback = new ProgressCallback<Void, Void, MediaItem>() {
                @Override
                public void onProgress(MediaItem item) {
                    mBrowserResult.add(new MyMediaItem(item));
                }

                @Override
                public void onComplete(Void v) {
                    mAdapter.notifyDataSetChanged();

                    if (null != mProgressDlg) {
                        mProgressDlg.dismiss();
                        mProgressDlg = null;
                    }
                }

                @Override
                public void onError(Void v) {
                    if (null != mProgressDlg) {
                        mProgressDlg.dismiss();
                        mProgressDlg = null;
                    }
                }
            };

            // A null full path means the whole library; otherwise only that folder is read. The
            // selection "mime_type = ?" with argument "image/jpeg" limits results to JPEG files.
            if (null == mFolderItem.getFullPath()) {
                MediaStoreLibrary.getAllImages(getActivity(),
                        MediaStore.Images.Media.MIME_TYPE + " = ?",
                        "image/jpeg",
                        sortOrder,
                        callback);
            } else {
                MediaStoreLibrary.getImagesAtFolder(getActivity(),
                        mFolderItem.getFullPath(),
                        MediaStore.Images.Media.MIME_TYPE + " = ?",
                        "image/jpeg",
                        sortOrder,
                        callback);
            }
        }

        /**
         * Adapter callbacks that drive the activity's badge, select-all button, toolbar and the
         * editor screen.
         */
        private PhotoBrowseAdapter.OnPhotoBrowseItemClickListener onItemClickListener = new PhotoBrowseAdapter.OnPhotoBrowseItemClickListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // Badge rules: 0 checked hides it as INVISIBLE, keeping its space; 1 to 99 shows
                // the number; more than 99 shows the above99 string, so 120 checked shows that
                // string rather than "120".
                int checkCount = mAdapter.getCheckedItemCount();

                CustomFontTextView txtBadgeSelectCount = (CustomFontTextView) getActivity().findViewById(R.id.txtBadgeSelectCount);
                if (null != txtBadgeSelectCount) {
                    if (checkCount <= 0) {
                        txtBadgeSelectCount.setText("");
                        txtBadgeSelectCount.setVisibility(View.INVISIBLE);
                    } else if (checkCount > 99) {
                        txtBadgeSelectCount.setText(R.string.above99);
                        txtBadgeSelectCount.setVisibility(View.VISIBLE);
                    } else {
                        txtBadgeSelectCount.setText(String.valueOf(checkCount));
                        txtBadgeSelectCount.setVisibility(View.VISIBLE);
                    }
                }

                Button btnSelectAll = (Button) getActivity().findViewById(R.id.btnSelectAll);
                // The label changes only at the ends: none checked gives select all, every item
                // checked gives deselect all; partial counts leave it as it was.
                if (checkCount == 0) {
                    btnSelectAll.setText(R.string.select_all);
                } else if (checkCount == mAdapter.getItemCount()) {
                    btnSelectAll.setText(R.string.deselect_all);
                }

                RelativeLayout toolbar = (RelativeLayout) getActivity().findViewById(R.id.photoBrowseToolbar);
                int toolbarVisibility = toolbar.getVisibility();
                // The toolbar slides in on the first check and out when the count drops to zero;
                // other counts change nothing.
                if ((toolbarVisibility == View.GONE) && (checkCount > 0)) {
                    setToolbarVisibility(View.VISIBLE);
                } else if ((toolbarVisibility == View.VISIBLE) && (checkCount < 1)) {
                    setToolbarVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClick(View view, MyMediaItem myMediaItem, int position) {
                // Opens the editor for the tapped file, passing the integer 1 under one extra and
                // the file path under another; the result comes back under
                // REQUEST_INTENT_SMART_EDITOR.
                Intent intent = new Intent(getActivity(), EditorActivity.class);
                intent.putExtra("c.c.y.EF.em", 1);
                intent.putExtra("c.c.y.EF.fp", myMediaItem.getMediaItem().getFilePath());
                startActivityForResult(intent, REQUEST_INTENT_SMART_EDITOR);
            }

            @Override
            public void onItemLongClick(View view, MyMediaItem myMediaItem, int position) {
                // A long press enters multi-select by showing select-all and revealing checkboxes;
                // only child views attached at this moment whose tag is a PhotoBrowseViewHolder
                // are changed here.
                setBtnSelectAllVisibility(View.VISIBLE);

                RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.photoBrowseRecyclerView);
                int visibleItemCount = recyclerView.getChildCount();
                for (int i = 0; i < visibleItemCount; ++i) {
                    View viewInRange = recyclerView.getChildAt(i);
                    Object objTag = viewInRange.getTag();
                    if (null != objTag) {
                        if (objTag instanceof PhotoBrowseViewHolder) {
                            PhotoBrowseViewHolder holder = (PhotoBrowseViewHolder) objTag;
                            holder.setCheckBoxVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Log.i(RetainedFragment.TAG, "onActivityCreated");
            super.onActivityCreated(savedInstanceState);

            // Retaining the instance keeps mBrowserResult, mAdapter and mImageFetcher alive when
            // the activity is recreated.
            setRetainInstance(true);

            // Restores the album title onto the new activity's header from the folder read in
            // onCreate.
            if (null != mFolderItem) {
                TextView txtDisplayName = (TextView) getActivity().findViewById(R.id.txtAlbumDisplayName);
                txtDisplayName.setText(mFolderItem.getName());
            }

            // A dialog kept from an earlier activity is rebuilt on the current one.
            if (null != mProgressDlg) {
                mProgressDlg = new ProgressDialog(getActivity());
                mProgressDlg.setIndeterminate(false);
                mProgressDlg.setCancelable(false);
            }
        }

        @Override
        public void onResume() {
            Log.i(RetainedFragment.TAG, "onResume()");
            super.onResume();

            // Undoes the pause set in onPause so thumbnails load again.
            mImageFetcher.setPauseWork(false);

            Button btnSelectAll = (Button) getActivity().findViewById(R.id.btnSelectAll);
            // A hidden select-all means the screen is not in multi-select mode, so the list is
            // rebuilt and reloaded on every such resume; in multi-select mode the loaded items and
            // checks are kept. A permission request is answered in onRequestPermissionsResult.
            if (btnSelectAll.getVisibility() == View.GONE) {
                if (PermissionCenter.isWriteStorageGranted(getContext())) {
                    initAdapter();
                    startBrowse();
                } else {
                    PermissionCenter.request_WriteStorage_Permissions(this);
                }
            }

            // The dialog exists only while loading is pending; setContentView after show replaces
            // its default content with the loading_screen layout.
            if (null != mProgressDlg) {
                mProgressDlg.show();
                mProgressDlg.setContentView(R.layout.loading_screen);
            }
        }

        @Override
        public void onPause() {
            Log.i(RetainedFragment.TAG, "onPause()");
            super.onPause();

            // Pauses fetching and flushes the fetcher's cache; the dialog is dismissed but kept,
            // so onResume shows it again if loading is still pending.
            mImageFetcher.setPauseWork(true);
            mImageFetcher.flushCache();

            if (null != mProgressDlg) {
                mProgressDlg.dismiss();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Log.i(RetainedFragment.TAG, "onCreate()");
            super.onCreate(savedInstanceState);

            // Thumbnail decode size comes from a dimension resource, and the memory cache share is
            // set to 0.15.
            int imageSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);

            cacheParams.setMemCacheSizePercent(0.15f);
            mImageFetcher = new ImageFetcher(getActivity(), imageSize);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            mImageFetcher.setExitTasksEarly(false);

            // The folder and the no-cache flag are read once here, since a retained instance does
            // not run onCreate again when its activity is recreated.
            Bundle bundle = getActivity().getIntent().getExtras();
            if (null != bundle) {
                mFolderItem = bundle.getParcelable(BUNDLE_FOLDER_ITEM);
                glideNoCache = bundle.getBoolean(BUNDLE_GLIDE_NO_CACHE, false);
            }

            // Created before the first onResume so the loading screen appears while startBrowse
            // runs.
            mProgressDlg = new ProgressDialog(getActivity());
            mProgressDlg.setIndeterminate(false);
            mProgressDlg.setCancelable(false);
        }

        @Override
        public void onDestroy() {
            Log.i(RetainedFragment.TAG, "onDestroy()");
            super.onDestroy();

            // Don't forget to close your ImageFetcher
            mImageFetcher.setExitTasksEarly(true);
            // Exit-early is set before the cache is closed, so the fetcher can stop outstanding
            // work first.
            mImageFetcher.closeCache();
        }

        @Override
        public void onRequestPermissionsResult(
                int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // If request is cancelled, the result arrays are empty.
            boolean isPermissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

            // Granted runs the same adapter rebuild and load as onResume; denied finishes the
            // activity with RESULT_FAIL_LOAD_IMAGES; other request codes are ignored.
            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    if (isPermissionGranted) {
                        initAdapter();
                        startBrowse();
                    } else {
                        Activity activity = getActivity();
                        activity.setResult(RESULT_FAIL_LOAD_IMAGES);
                        activity.finish();
                    }
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only delegates; the editor result is not handled here.
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Read by the activity's scroll listener to pause and resume thumbnail work.
         */
        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }

        /**
         * Delegates to the adapter, which decides how items are marked checked.
         */
        public void selectAll() {
            mAdapter.selectAllItem();
        }

        public void deselectAll() {
            mAdapter.deselectAllItem();
        }

        /**
         * Turns off multi-select in the adapter; the activity calls it after deselectAll when
         * leaving that mode.
         */
        public void cancelMultiSelect() {
            mAdapter.setIsMultiSelect(false);
        }

        /**
         * Maps a list position to a child index by subtracting the first visible position: with
         * the first visible item at 12, position 15 becomes child 3; positions outside 0 to
         * childCount-1 are off screen and skipped.
         */
        public void updateSelectedItem(int positionInArray, boolean bChecked) {
            RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.photoBrowseRecyclerView);
            int visibleItemCount = recyclerView.getChildCount();

            // Equal: first visible item position from recycler view is equal to
            // first visible item position from grid layout manager
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int positionInView = positionInArray - first;

            if (positionInView >= 0 && visibleItemCount > positionInView) {
                View viewInRange = recyclerView.getChildAt(positionInView);
                Object objTag = viewInRange.getTag();
                if (null != objTag) {
                    // Only holders of this type get the new check state; other tags are left
                    // unchanged.
                    if (objTag instanceof GroupPhotoItemViewHolder) {
                        GroupPhotoItemViewHolder holder = (GroupPhotoItemViewHolder) objTag;
                        holder.setChecked(bChecked);
                    }
                }
            }
        }

        public void updateAll() {
            // Full refresh, used after delete since several items may be removed from the shared
            // list at once.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Returns the live list rather than a copy, so removals by the caller change the adapter's
         * data directly.
         */
        public ArrayList<MyMediaItem> getBrowserResult() {
            return mBrowserResult;
        }
    }
}
