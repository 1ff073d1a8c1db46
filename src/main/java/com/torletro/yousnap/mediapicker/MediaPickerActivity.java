/*
 * Lets the user browse device photos either as a folder list or as a photo grid, select several
 * photos, and share, delete or turn them into a PDF. The activity owns one RecyclerView and swaps
 * its adapter and layout manager: the folder list uses a vertical list, a single folder uses a
 * plain grid, and the all-photos view uses a sectioned grid. Folder and media clicks go through
 * listener objects that call enterFolder or enterFolderLists, and selections are stored in a
 * ChoosedItems instance that the adapters query. Scroll positions are saved per view type in a
 * SparseArray so the list or grid can return to where the user left it. The mode flags
 * createPDFMode, backAlbumMode and isInMultiSelect together decide which bottom bar appears and
 * how the back button behaves.
 */
package com.torletro.yousnap.mediapicker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.EditorActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.libraries.FolderItem;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.util.permission.PermissionRequestResult;
import com.torletro.yousnap.view.CustomAlbumPopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaPickerActivity extends BaseFragmentActivity {
    public static final int REQUEST_INTENT_ALBUM_TO_EDITOR = 101;
    public static final String EXTRA_BROWSE_FOLDER = "mediapicker.browseFolder";
    public static final String EXTRA_CREATE_PDF_MODE = "mediapicker.createPdfMode";

    private static final boolean DEBUG = false;
    private static final String TAG = MediaPickerActivity.class.getSimpleName();
    /**
     * Keyed by VIEW_TYPE ordinal: FOLDER holds the folder-list position and ALL_PHOTO holds the
     * all-photos grid position; single-folder grids are never saved.
     */
    private SparseArray<ScrollSlot> mFolderPosition = new SparseArray<>();
    /**
     * Filled by onPdfExportComplete and emptied in onActivityResult once each exported file has
     * been moved into the PDF folder.
     */
    private final List<Uri> pdfList = new ArrayList<>();
    /**
     * Empty opens the folder list, the localized all-photos string opens the all-photos grid, and
     * any other value is treated as a folder path.
     */
    private String browseFolder = "";
    private boolean createPDFMode = false;
    /**
     * Set only when PDF mode is entered from the options menu, so the back button keeps its usual
     * album behaviour instead of leaving the screen.
     */
    private boolean backAlbumMode = false;
    /**
     * Copied from the launch extra in onCreate, so only an activity started in PDF mode finishes
     * once its PDF has been exported.
     */
    private boolean finishOnPdfExported = false;
    private String mTitle;
    private RecyclerView recycler;
    private View btmBar;
    private View btmBarPDF;
    private View btmBarParent;
    private TextView btmBarCount;
    private TextView btmBarCountPDF;
    private View btmBarShare;
    private View btmBarDelete;
    private View btmBarSharePDF;
    private View btmBarCreatePDF;
    private CustomSharePopupMenu shareMenu;
    private CustomAlbumPopupMenu optionMenu;
    private final FolderItemAdapter folderAdapter = new FolderItemAdapter(this);
    private final LinearLayoutManager vertical = new LinearLayoutManager(this);
    private final MediaItemAdapter mediaAdapter = new MediaItemAdapter(this);
    private final MediaItemSectionAdapter mediaSectionAdapter = new MediaItemSectionAdapter(this);
    private final int GRID_SPAN = 3;
    /**
     * Kept separate from allPhotoGrid because only the all-photos manager gets a span lookup that
     * stretches date headers across the row.
     */
    private final GridLayoutManager grid = new GridLayoutManager(this, GRID_SPAN);
    private final GridLayoutManager allPhotoGrid = new GridLayoutManager(this, GRID_SPAN);
    private VIEW_TYPE type = VIEW_TYPE.FOLDER;
    private boolean isInMultiSelect = false;
    private boolean backFromPDFLibrary = false;
    /**
     * Blocks a second editor launch between a tap and the return to onResume, where it is reset.
     */
    private boolean openingEditor = false;
    private final ChoosedItems choosedItems = new ChoosedItems();
    /**
     * Holds a folder path, not a display name; null means the all-photos view is showing.
     */
    private String currentFolderName;

    /**
     * Tracks selected file paths in two forms: grouped by parent directory for per-folder counts
     * and lookups, and as a list that keeps the order of taps for sharing and PDF creation.
     */
    private class ChoosedItems {
        private final Map<String, Set<String>> selectedItemIds = new HashMap<String, Set<String>>();
        private final ArrayList<String> orderedSelectedItems = new ArrayList<String>();

        /**
         * The key is File.getParent of the path, so "/a/b/x.jpg" is stored under "/a/b". The set
         * ignores a duplicate, but the ordered list would add it a second time; callers check
         * contains first.
         */
        public boolean add(String id) {
            File file = new File(id);
            String key = file.getParent();

            Set<String> curList = null;
            if (selectedItemIds.containsKey(key)) {
                curList = selectedItemIds.get(key);
            } else {
                curList = new HashSet<String>();
            }
            curList.add(id);
            selectedItemIds.put(key, curList);

            orderedSelectedItems.add(id);
            return true;
        }

        public void clear() {
            selectedItemIds.clear();
            orderedSelectedItems.clear();
        }

        public boolean contains(String id) {
            File file = new File(id);
            String key = file.getParent();

            if (selectedItemIds.containsKey(key)) {
                Set<String> curList = selectedItemIds.get(key);
                return curList.contains(id);
            }
            return false;
        }

        /**
         * Returns a copy, so callers may loop over it while the selection changes.
         */
        public ArrayList<String> getOrderedSelectedItems() { return new ArrayList<String>(orderedSelectedItems); }

        public int getSelectedCountInFolder(FolderItem item) {
            // Matches only if the folder's full path is exactly the string File.getParent produced
            // when the photo was added; otherwise the count is 0.
            String key = item.getFullPath();

            Set<String> curList = selectedItemIds.get(key);
            return curList == null ? 0 : curList.size();
        }

        public boolean remove(String id) {
            File file = new File(id);
            String key = file.getParent();

            Set<String> curList = null;
            // A fresh empty set never contains the id, so an unknown folder falls through without
            // changing anything.
            if (selectedItemIds.containsKey(key)) {
                curList = selectedItemIds.get(key);
            } else {
                curList = new HashSet<String>();
            }

            if (curList.contains(id)) {
                curList.remove(id);
                selectedItemIds.put(key, curList);
                // ArrayList.remove(Object) removes only the first equal entry.
                orderedSelectedItems.remove(id);
            }
            return true;
        }

        public int size() { return orderedSelectedItems.size(); }
    }

    /**
     * The options-menu entry switches the screen into PDF mode with selection turned on, showing
     * the PDF bottom bar with its count at zero.
     */
    private View.OnClickListener optionItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menuItemCreatePDF: {
                    backAlbumMode = true;
                    createPDFMode = true;
                    setMultiSelect(true);
                    showBottomBar(true);
                    updateBottomBar();
                    mediaAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
    private CustomSharePopupMenu.CustomShareListener customShareListener = new CustomSharePopupMenu.CustomShareListener() {
        @Override
        public void onPdfExportComplete(boolean success, final List<Uri> pdfList, final boolean backToPDFLibrary) {
            if (success) {
                MediaPickerActivity.this.pdfList.clear();
                MediaPickerActivity.this.pdfList.addAll(pdfList);
                if (!finishOnPdfExported) {
                    backFromPDFLibrary = backToPDFLibrary;
                    createPDFMode = false;
                } else {
                    finish();
                }
            }
        }
    };
    /**
     * Restores the saved folder-list scroll each time the folder data reloads, because the saved
     * position can only be applied once the rows exist.
     */
    private final FolderItemAdapter.OnDataSetChangeListener onFoldersChange = new FolderItemAdapter.OnDataSetChangeListener() {
        @Override
        public void onDataSetChanged(int dataSize) {
            updateEmptyHintMsg(dataSize);
            showScrollSlot(VIEW_TYPE.FOLDER.ordinal());
        }
    };
    private final MediaItemAdapter.OnDataSetChangeListener onMediaChange = new MediaItemAdapter.OnDataSetChangeListener() {
        @Override
        public void onDataSetChanged(int dataSize) {
            // When a specific folder becomes empty, for example after its photos were deleted, the
            // view falls back to all photos. That view has a null folder, so an empty all-photos
            // result does not trigger the fallback again.
            if (dataSize == 0) {
                if (!TextUtils.isEmpty(currentFolderName)) {
                    enterFolder(null, getString(R.string.all_photos));
                }
            } else if (dataSize > 0) {
                showScrollSlotImages();
            }
            updateEmptyHintMsg(dataSize);
        }
    };

    private FolderItemAdapter.OnItemClickListener onClickFolder = new FolderItemAdapter.OnItemClickListener() {
        @Override
        public int getSelectedCount(FolderItem item) {
            return choosedItems.getSelectedCountInFolder(item);
        }

        @Override
        public void onItemClick(String folderPath, String folderName) {
            enterFolder(folderPath, folderName);
        }
    };

    private MediaItemAdapter.OnItemClickListener onClickMedia = new MediaItemAdapter.OnItemClickListener() {
        // Action codes for peekMap; any other code leaves the selection untouched and returns
        // true.
        private final int CONTAIN = 0;
        private final int ADD = 1;
        private final int REMOVE = 2;

        // Runs the chosen selection operation using the item's file path as the id.
        private boolean peekMap(MediaItem item, int action) {
            boolean result = true;
            String id = item.getFilePath();
            switch (action) {
                case CONTAIN:
                    result =  choosedItems.contains(id);
                    break;
                case ADD:
                    result =  choosedItems.add(id);
                    break;
                case REMOVE:
                    result = choosedItems.remove(id);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public boolean isItemSelected(MediaItem item) {
            return peekMap(item, CONTAIN);
        }

        @Override
        public void onItemClick(MediaItem item) {
            if (!openingEditor) {
                // In multi-select a tap toggles the photo and refreshes the count; otherwise it
                // opens the editor for that single photo.
                if (isInMultiSelect) {
                    if (peekMap(item, CONTAIN)) {
                        peekMap(item, REMOVE);
                    } else {
                        peekMap(item, ADD);
                    }
                    updateBottomBar();
                } else {
                    // Saves the all-photos scroll first so the grid can come back to the same
                    // place after the editor returns.
                    saveScrollSlotImages();
                    Intent intent = new Intent(MediaPickerActivity.this, EditorActivity.class);
                    intent.putExtra("c.c.y.EF.sf", "media.picker");
                    intent.putExtra("c.c.y.EF.fp", item.getFilePath());
                    intent.putExtra("c.c.y.EF.em", 1);
                    // True only when the all-photos view is showing.
                    intent.putExtra("c.c.y.EF.efap", (currentFolderName == null ? true : false));
                    startActivityForResult(intent, REQUEST_INTENT_ALBUM_TO_EDITOR);
                    openingEditor = true;
                }
            }
        }

        @Override
        public void onItemLongClick(MediaItem item) {
            // A long press starts multi-select with the pressed photo already chosen; once
            // selection is on, further long presses do nothing. Both media adapters are refreshed
            // because either one may be on screen.
            if (!isInMultiSelect) {
                setMultiSelect(true);
                peekMap(item, ADD);
                showBottomBar(true);
                updateBottomBar();
                mediaAdapter.notifyDataSetChanged();
                mediaSectionAdapter.notifyDataSetChanged();
            }
        }
    };

    //=======================================================================================================

    private void clearSelection() {
        // setMultiSelect(false) empties the selection, so updateBottomBar then shows a zero count
        // before the bar is hidden.
        setMultiSelect(false);
        updateBottomBar();
        showBottomBar(false);
    }

    private void deleteFile2(final String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            FileUtil.deleteFile(file);
        }
    }

    private void enterCamera() {
        Intent intent = new Intent(this, CameraUtil.getCameraActivityClass());
        startActivity(intent);
        finish();
    }

    /**
     * Passing a null folderPath opens the all-photos sectioned grid, and any other path opens a
     * plain grid for that folder. Each adapter is configured and queried before it is attached.
     * The folder-list scroll is saved only when leaving the vertical folder list, so moving from
     * one grid to another keeps the earlier saved value.
     */
    private void enterFolder(String folderPath, String folderName) {
        setToolBarTitle(folderName);
        currentFolderName = folderPath;
        boolean isAllPhotoView = (currentFolderName == null);

        if (isAllPhotoView) {
            mediaSectionAdapter.folderPath(currentFolderName)
                    .orderBy(OrderBy.DATE_TAKEN)
                    .showSelection(isInMultiSelect)
                    .setOnItemClickListener(onClickMedia)
                    .setOnDataSetChangeListener(onMediaChange)
                    .queryMedia();
        } else {
            mediaAdapter.folderPath(currentFolderName)
                    .orderBy(OrderBy.DATE_TAKEN)
                    .showSelection(isInMultiSelect)
                    .setOnItemClickListener(onClickMedia)
                    .setOnDataSetChangeListener(onMediaChange)
                    .queryMedia();
        }

        if (recycler.getLayoutManager() == vertical) {
            saveScrollSlot(VIEW_TYPE.FOLDER.ordinal());
        }
        if (isAllPhotoView) {
            recycler.setLayoutManager(allPhotoGrid);
            recycler.setAdapter(mediaSectionAdapter);
        } else {
            recycler.setLayoutManager(grid);
            recycler.setAdapter(mediaAdapter);
        }
        // MEDIA covers both grids; ALL_PHOTO is used only as a key for the scroll slot.
        type = VIEW_TYPE.MEDIA;
    }

    private void enterFolderLists() {
        setToolBarTitle(mTitle);
        // Runs before the adapter swap, while the grid is still attached, so the position it
        // records belongs to the all-photos grid.
        saveScrollSlotImages();

        folderAdapter.queryFolders();
        folderAdapter.setOnDataSetChangeListener(onFoldersChange);
        folderAdapter.setOnItemClickListener(onClickFolder);
        recycler.setLayoutManager(vertical);
        recycler.setAdapter(folderAdapter);
        type = VIEW_TYPE.FOLDER;
    }

    private List<String> expandList() {
        return choosedItems.getOrderedSelectedItems();
    }

    private void onClickBack(View v) {
        // This is false only when PDF mode came from the launch extra without the options menu
        // (createPDFMode true, backAlbumMode false). In that case the toolbar back button never
        // clears the selection: it returns to the folder list or goes to the camera.
        boolean bAlbumsFunction = !(createPDFMode && !backAlbumMode);
        if (bAlbumsFunction) {
            if (type == VIEW_TYPE.MEDIA) {
                enterFolderLists();
            } else if (isInMultiSelect) {
                clearSelection();
            } else {
                // Going to the camera also finishes this activity.
                enterCamera();
            }
        } else {
            if (type == VIEW_TYPE.MEDIA) {
                enterFolderLists();
            } else {
                enterCamera();
            }
        }
    }

    private void onClickBottomBar(View v) {
        switch (v.getId()) {
            case R.id.mediaPickerCreatePDF:
            // Both PDF buttons hand the ordered selection to the share menu and then start PDF
            // saving through it.
            case R.id.mediaPickerSavePDF: {
                prepareSave();
                shareMenu.callSavePDF();
                break;
            }
            case R.id.mediaPickerDelete: {
                DialogManager.showConfirmDialog(this, -1, R.string.confirm_delete_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every selected file, then clears the selection and reloads both
                        // the folder list and whichever grid is active so the counts and
                        // thumbnails match the disk.
                        for (String filePath : expandList()) {
                            deleteFile2(filePath);
                        }
                        clearSelection();
                        folderAdapter.queryFolders();

                        if (currentFolderName == null) {
                            mediaSectionAdapter.queryMedia();
                        } else {
                            mediaAdapter.queryMedia();
                        }
                    }
                }, null);
                break;
            }
            case R.id.mediaPickerShare: {
                prepareSave();
                // The share menu is shown anchored to the tapped button.
                shareMenu.show(v, true);
                break;
            }
        }
    }

    private void parseExtras() {
        // The title is reset on each call, so onNewIntent also restores the default albums title.
        mTitle = getString(R.string.camera_menu_albums);
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_BROWSE_FOLDER)) {
            browseFolder = intent.getStringExtra(EXTRA_BROWSE_FOLDER);
        } else {
            browseFolder = "";
        }

        if (intent.hasExtra(EXTRA_CREATE_PDF_MODE)) {
            // A missing extra leaves PDF mode off, so each new intent decides the mode again.
            createPDFMode = intent.getBooleanExtra(EXTRA_CREATE_PDF_MODE, false);
        } else {
            createPDFMode = false;
        }
    }

    private void preparePopupMenus() {
        // Created last in onCreate; it is used only from bottom-bar clicks and the export
        // callback.
        shareMenu = new CustomSharePopupMenu(this,  customShareListener, false);
        optionMenu = new CustomAlbumPopupMenu(this, optionItemClickListener);
    }

    private void prepareSave() {
        SharedMedia sharedMedia = new SharedMedia();
        // Builds file Uris in the order the photos were tapped, which sets the page order of a
        // generated PDF.
        for (String path : expandList()) {
            File file = new File(path);
            sharedMedia.listSharedMedia.add(Uri.fromFile(file));
        }
        shareMenu.setSharedMedia(sharedMedia);
    }

    // Saves the current scroll position of the specified view type, which should be the key to mFolderPosition
    private void saveScrollSlot(int viewTypeName) {
        RecyclerView.LayoutManager lmanager = recycler.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids are saved here as well.
        if (lmanager instanceof LinearLayoutManager) {
            LinearLayoutManager llManager = (LinearLayoutManager) recycler.getLayoutManager();
            int firstVisiblePosition = llManager.findFirstCompletelyVisibleItemPosition();
            // When no item is fully visible this returns -1 and the earlier saved slot is kept.
            if (firstVisiblePosition >= 0) {
                View firstVisibleItem = llManager.findViewByPosition(firstVisiblePosition);
                // Stores the item's top edge relative to the RecyclerView, which is the offset
                // later passed to scrollToPositionWithOffset; a row scrolled partly above the top
                // gives a negative value.
                int positionY = (int) firstVisibleItem.getY();
                ScrollSlot scrollSlot = new ScrollSlot(firstVisiblePosition, positionY);
                mFolderPosition.put(viewTypeName, scrollSlot);
            }
        }
    }

    // Saves current scroll position of the all-photos view to mFolderPosition
    private void saveScrollSlotImages() {
        // Uses isEmpty rather than a null check, so an empty folder path also counts as the
        // all-photos view here.
        boolean isAllPhotoView = TextUtils.isEmpty(currentFolderName);
        if (isAllPhotoView) {
            saveScrollSlot(VIEW_TYPE.ALL_PHOTO.ordinal());
        }
    }

    private void setMultiSelect(boolean bMultiple) {
        isInMultiSelect = bMultiple;
        // Leaving multi-select always discards the selection; turning it on keeps any items
        // already chosen.
        if (!bMultiple) {
            choosedItems.clear();
        }
        // INVISIBLE hides the options button but keeps its space in the toolbar layout.
        findViewById(R.id.options).setVisibility(bMultiple ? View.INVISIBLE : View.VISIBLE);

        folderAdapter.showSelection(bMultiple);
        mediaAdapter.showSelection(bMultiple);
        mediaSectionAdapter.showSelection(bMultiple);
    }

    private void setToolBarTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.topBarTitle);
        if (tv != null) {
            tv.setText(title);
        }
    }

    private void setupAllPhotoGridManager() {
        allPhotoGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                ArrayList<MediaItemAndDate> convertedList = mediaSectionAdapter.getConvertedList();
                // Positions past the current list fall back to one cell, which keeps the lookup
                // from throwing while the data changes.
                if (position >= convertedList.size()) {
                    return 1;
                }

                // Date headers (no media item) span the whole row
                MediaItemAndDate item = convertedList.get(position);
                // With GRID_SPAN 3, a date header takes all 3 columns and each photo takes 1, so
                // each date group starts on a new row.
                return (item.getMediaItem() == null) ? GRID_SPAN : 1;
            }
        });
    }

    private void setupBottomBar() {
        btmBarParent = findViewById(R.id.mediaPickerBottomBars);
        btmBar = findViewById(R.id.mediaPickerBottomBar);
        btmBarPDF = findViewById(R.id.mediaPickerBottomBarPDF);
        btmBarShare = findViewById(R.id.mediaPickerShare);
        btmBarDelete = findViewById(R.id.mediaPickerDelete);
        btmBarSharePDF = findViewById(R.id.mediaPickerSavePDF);
        btmBarCount = (TextView) findViewById(R.id.mediaPickerCount);
        btmBarCountPDF = (TextView) findViewById(R.id.mediaPickerCountPDF);
        btmBarCreatePDF = findViewById(R.id.mediaPickerCreatePDF);

        // One shared listener sends every bottom-bar button to onClickBottomBar, which picks the
        // action by view id.
        final View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBottomBar(v);
            }
        };
        btmBarShare.setOnClickListener(o);
        btmBarDelete.setOnClickListener(o);
        btmBarSharePDF.setOnClickListener(o);
        btmBarCreatePDF.setOnClickListener(o);
    }

    private void setupToolbar() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack(v);
            }
        });
        findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is told whether the screen is portrait so it can place itself to suit.
                boolean isPortrait = Util.getScreenOrientation(MediaPickerActivity.this) == Configuration.ORIENTATION_PORTRAIT;
                optionMenu.show(v, isPortrait);
            }
        });
        setToolBarTitle(getString(R.string.camera_menu_albums));
    }

    private void setupUiComponents() {
        recycler = (RecyclerView) findViewById(R.id.mediaPickerRecycler);
    }

    /**
     * Visibility is changed only when it differs from the current state.
     */
    private void showBottomBar(View bottomBar, boolean bShow) {
        if (bottomBar != null) {
            if (bShow) {
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (bottomBar.getVisibility() != View.GONE) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the bar for the current mode is shown or hidden; the shared parent follows bShow.
     */
    private void showBottomBar(boolean bShow) {
        if (createPDFMode) {
            showBottomBar(btmBarPDF, bShow);
        } else {
            showBottomBar(btmBar, bShow);
        }
        btmBarParent.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    // Scrolls to last saved position in the specified view type
    private void showScrollSlot(int key) {
        // Nothing happens until a slot has been saved for the key, so the first visit keeps the
        // default top position.
        ScrollSlot scrollSlot = mFolderPosition.get(key);
        if (scrollSlot != null) {
            RecyclerView.LayoutManager lmanager = recycler.getLayoutManager();
            if (lmanager instanceof LinearLayoutManager) {
                LinearLayoutManager llManager = (LinearLayoutManager) recycler.getLayoutManager();
                llManager.scrollToPositionWithOffset(scrollSlot.position,  scrollSlot.offset);
            }
        }
    }

    private void showScrollSlotImages() {
        boolean isAllPhotoView = TextUtils.isEmpty(currentFolderName);
        if (isAllPhotoView) {
            showScrollSlot(VIEW_TYPE.ALL_PHOTO.ordinal());
        }
    }

    private void updateBottomBar() {
        int count = choosedItems.size();
        // Both bars show the same count text so the one on screen is correct after a mode switch.
        String message = getString(R.string.items_selected, count);
        btmBarCount.setText(message);
        btmBarCountPDF.setText(message);
        // With nothing selected every action button is disabled, so share, delete and PDF actions
        // never run with an empty list.
        btmBarShare.setEnabled(count > 0);
        btmBarDelete.setEnabled(count > 0);
        btmBarSharePDF.setEnabled(count > 0);
        btmBarCreatePDF.setEnabled(count > 0);
    }

    private void updateEmptyHintMsg(int dataSize) {
        // The hint is shown whenever the adapter reports zero items.
        findViewById(R.id.mediaPickerHintMsgView).setVisibility(dataSize > 0 ? View.GONE : View.VISIBLE);
    }

    //=======================================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IabHelper iabHelper = App.getIabHelper();
        // Billing results are consumed by the helper first; only other request codes reach the
        // switch below.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode) {
            case REQUEST_INTENT_ALBUM_TO_EDITOR: {
                String folderName = currentFolderName;
                String title = "";

                // If the folder is reported to have no JPEG files left, for example after the
                // editor removed or moved the last one, the view falls back to all photos.
                if (FileUtil.isFolderEmptyWithJPEGFiles(folderName)) {
                    folderName = null;
                    title = getString(R.string.all_photos);
                } else {
                    // The title is the last path segment, so "/a/b/Camera" shows as "Camera".
                    title = new File(folderName).getName();
                }
                enterFolder(folderName, title);
                break;
            }
            case CustomSharePopupMenu.REQUEST_INTENT_SHARE_JPG:
            case CustomSharePopupMenu.REQUEST_INTENT_SHARE_JPG_LIST: {
                if (resultCode == RESULT_OK) {
                    clearSelection();
                }
                break;
            }
            case CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF: {
                // Move the exported PDFs into the PDF folder
                for (Uri uri : pdfList) {
                    String filePath = uri.getPath();
                    // Takes the name after the last slash, so "/a/b/doc.pdf" becomes "doc.pdf" and
                    // is copied to the PDF folder under that name.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    String moveFilePath = Util.getPdfFolderPath() + File.separator + fileName;
                    FileUtil.copyFile(filePath, moveFilePath);
                    // Each copy is scanned before the source file is deleted.
                    FileUtil.scanFile(moveFilePath);
                    FileUtil.deleteFile(new File(filePath));
                }
                // The PDFs are moved whatever the result code; only the selection clearing depends
                // on RESULT_OK.
                pdfList.clear();

                if (resultCode == RESULT_OK) {
                    clearSelection();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean bAlbumsFunction = !(createPDFMode && !backAlbumMode);
        if (bAlbumsFunction) {
            if (type == VIEW_TYPE.MEDIA) {
                // In a grid the first back press leaves multi-select and the next one returns to
                // the folder list; in the folder list it leaves multi-select or else lets the
                // default back action run.
                if (isInMultiSelect) {
                    clearSelection();
                } else {
                    enterFolderLists();
                }
            } else if (isInMultiSelect) {
                clearSelection();
            } else {
                super.onBackPressed();
            }
            // A PDF mode entered from the options menu ends on any back press, so the normal
            // bottom bar is used afterwards.
            if (backAlbumMode) {
                backAlbumMode = false;
                createPDFMode = false;
            }
        } else {
            // A screen launched in PDF mode skips the album navigation and goes straight to the
            // default back action.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the setup calls below, because they look up views, and
        // setMultiSelect depends on them too.
        setContentView(R.layout.activity_media_picker);
        parseExtras();
        setupToolbar();
        setupUiComponents();
        // Bottom bar UI and listener initializations
        setupBottomBar();
        // All Photo GridManager listener
        setupAllPhotoGridManager();

        // Captured before any later mode changes, so only the launch extra decides whether export
        // finishes the activity.
        finishOnPdfExported = createPDFMode;
        if (createPDFMode) {
            setMultiSelect(true);
            showBottomBar(true);
            updateBottomBar();
            mediaAdapter.notifyDataSetChanged();
        }

        // Runs after the PDF-mode setup, so the first adapter query already knows whether
        // selection boxes should be shown.
        if (TextUtils.isEmpty(browseFolder)) {
            enterFolderLists();
        } else if (browseFolder.equals(getString(R.string.all_photos))) {
            enterFolder(null, getString(R.string.all_photos));
        } else {
            String title = new File(browseFolder).getName();
            enterFolder(browseFolder, title);
        }
        preparePopupMenus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the navigation is redone here; the PDF-mode selection and bottom-bar setup from
        // onCreate are not repeated.
        parseExtras();

        if (TextUtils.isEmpty(browseFolder)) {
            enterFolderLists();
        } else if (browseFolder.equals(getString(R.string.all_photos))) {
            enterFolder(null, getString(R.string.all_photos));
        } else {
            String title = new File(browseFolder).getName();
            enterFolder(browseFolder, title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the editor lands here, so photo taps are accepted again.
        openingEditor = false;

        // Clear selection after backing from the PDF generation
        if (backFromPDFLibrary) {
            backFromPDFLibrary = false;
            // The clearing runs 50 ms later through a Handler on the main thread instead of
            // directly in onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearSelection();
                }
            }, 50);
        }

        if (!PermissionCenter.isWriteStorageGranted(this)) {
            requestStoragePermission(this, new PermissionRequestResult() {
                @Override
                public void onAccept() {
                    // Once storage access is granted the folders and the active grid are queried
                    // again, because any earlier query ran without permission.
                    folderAdapter.queryFolders();

                    if (currentFolderName == null) {
                        mediaSectionAdapter.queryMedia();
                    } else {
                        mediaAdapter.queryMedia();
                    }
                }

                @Override
                public void onDenied(boolean userGrant) {
                    // Without storage access the picker cannot list anything, so it closes.
                    finish();
                }
            });
        }
    }

    //=======================================================================================================

    private static class ScrollSlot {
        /**
         * Adapter position of the first fully visible item.
         */
        final int position;
        /**
         * Top edge of that item in pixels, relative to the RecyclerView.
         */
        final int offset;

        ScrollSlot(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Formats as "[position] = offset", for example "[3] = -12".
            sb.append("[").append(this.position).append("] = ").append(this.offset);
            return sb.toString();
        }
    }

    /**
     * Ordinals are used as SparseArray keys in mFolderPosition, so reordering these constants
     * changes which saved slot each view reads.
     */
    private enum VIEW_TYPE {
        FOLDER,
        MEDIA,
        ALL_PHOTO
    }
}
