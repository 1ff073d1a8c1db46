/*
 * Runs a document-photo editor over a swipeable pager of JPEG files. The pager holds either one
 * folder's images or every JPEG in the media store. From the main panel the user can straighten a
 * page by dragging four corners, pick one of four filters, add finger-paint ink or a text memo, or
 * share or delete a page. Starting an edit runs EditorFullStartTask, which loads the current page
 * into the shared PicassoHolder. That task fills the pcs* corner arrays, rotation and enhance mode
 * from the image or from its database record, then runs the one pending onEditModeFullStartEnded
 * action. Corner arrays are kept in display orientation and rotated back by 360 minus getDegree()
 * before they reach PicassoHolder. Saving runs _saveImage off the UI thread, which writes the
 * skewed JPEG and creates or updates its DocumentManager records, then refreshes the pager.
 */
package com.torletro.yousnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.adapter.ImagesPagerAdapter;
import com.torletro.yousnap.annotation.TextAnnotationActivity;
import com.torletro.yousnap.data.EditorDraft;
import com.torletro.yousnap.feedbacker.RateMe;
import com.torletro.yousnap.fingerpaint.FingerPaintActivity;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.db.Source;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.fingerpaint.FingerPaintManager;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.MediaSorter;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.mediapicker.MediaPickerActivity;
import com.torletro.yousnap.module.ImageInfo;
import com.torletro.yousnap.module.PicassoHolder;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.IOUtil;
import com.torletro.yousnap.util.IabUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomRadioButton;
import com.torletro.yousnap.view.SkewedPreviewImageView;
import com.torletro.yousnap.view.SmartNoteImageView;
import com.torletro.yousnap.view.TouchViewPager;
import com.torletro.yousnap.view.tiv.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Also the interstitial-ad listener: closing the ad finishes the screen, and loading or loaded
 * shows or hides the shared progress dialog.
 */
public class EditorFragment extends BaseFragmentV4 implements AdUtil.OnInterstitialAdListener {

    /**
     * Both are process-wide instances; PicassoHolder keeps one loaded image and one enhance mode,
     * so every render below sets the mode it needs while holding the holder's lock.
     */
    private final DocumentManager mDocManager = App.getDocumentManager();
    private final PicassoHolder mPicassoHolder = PicassoHolder.instance();

    /**
     * These values also index sourceModes for logging, so their order must match that array.
     */
    public static final int FROM_CAMERA = 0;
    public static final int FROM_FILE = 1;
    public static final int FROM_DATABASE = 2;

    public static final String START_FROM_CAMERA = "camera";
    public static final String START_FROM_MEDIA_PICKER = "media.picker";
    private static final String[] sourceModes = {"Camera", "File", "Database"};
    private static final String TAG = "EditorFragment";
    /**
     * Extra keys read by parseBundle; a FROM_DATABASE start may pass only "_id" and no file path.
     */
    public static final String BUNDLE_START_FROM = "c.c.y.EF.sf";
    public static final String BUNDLE_EDIT_MODE = "c.c.y.EF.em";
    public static final String BUNDLE_FILE_PATH = "c.c.y.EF.fp";
    public static final String BUNDLE_ENTER_FROM_ALL_PHOTO = "c.c.y.EF.efap";

    /**
     * Activities are started through the host activity, so results reach this fragment only
     * through handleActivityResult.
     */
    private static final int REQUEST_FINGERPAINT_ACTIVITY = 1;
    private static final int REQUEST_INTENT_TEXT_MEMO = 2;

    private ViewGroup mWorkspace;
    private TouchViewPager mPager;
    private ImagesPagerAdapter mAdapter;
    private View mTopBack;
    private RadioGroup mEffectRadios;

    /**
     * Reset to FROM_FILE or FROM_DATABASE by detectPath whenever the current path changes,
     * whatever parseBundle read.
     */
    private int mSourceMode = FROM_FILE;
    /**
     * Orientation in degrees taken from EXIF, or from the camera extras; getDegree adds it to the
     * user's rotation.
     */
    private int mImageOrientation = 0;

    private String mSourceImagePath;
    /**
     * Null until the first save of a page that has no database record; _saveImage then picks a new
     * file in the skewed folder and later saves overwrite it.
     */
    private String mSkewedImagePath;
    /**
     * -1 means no album yet; _saveImage creates a date-titled album on first save, and finish
     * returns the id to the caller.
     */
    private long mAlbumID = -1L;
    private long mPhotoID = -1L;
    private Date mCreateTime;
    private String mStartActivityFrom;
    private String mEnterFolderPath;

    /**
     * Null until a painted save needs it or the database supplies it; its presence is what ties an
     * ink URI to the saved photo.
     */
    private String m_strInkDataFileName = null;

    private final int SKEW_MODE_PREVIEW = 0;
    private final int SKEW_MODE_HANDLE = 1;
    /**
     * SKEW_MODE_PREVIEW shows the cropped result, SKEW_MODE_HANDLE shows the whole image with
     * draggable corners.
     */
    private int skewMode = SKEW_MODE_PREVIEW;

    private boolean isEnterFromAllPhoto = false;

    /**
     * Width and height of the output PicassoHolder suggests; the saved JPEG uses this size with a
     * row stride of width times 4.
     */
    private int[] pcsSuggestSize = new int[2];

    /**
     * Full-image rectangle in unrotated source pixels; it is what PicassoHolder gets when the
     * whole image should be shown.
     */
    private Point[] pcsPureSources = new Point[4];
    /**
     * Automatically detected corners, rotated into display orientation; the Auto button restores
     * them.
     */
    private Point[] pcsDetectedCorners = new Point[4];
    /**
     * The full-image rectangle rotated into display orientation; the finger-paint draft falls back
     * to it when no corners are saved.
     */
    private Point[] pcsExpandSources = new Point[4];
    /**
     * Corners the user has saved, in display orientation, or all (-1, -1) when the page has none
     * yet.
     */
    private Point[] pcsCorners = new Point[4];
    /**
     * Snapshot taken when the skew panel opens, used to detect edits and to restore on cancel.
     */
    private Point[] pcsBeforeEditing = new Point[4];
    /**
     * Sentinel meaning "no corners"; rotatePointDegree leaves arrays equal to it untouched so they
     * stay recognisable.
     */
    private final Point[] emptyPoint = new Point[]{new Point(-1, -1), new Point(-1, -1), new Point(-1, -1), new Point(-1, -1)};
    /**
     * User rotation in multiples of 90, kept in 0..270 by rotateSmartNote.
     */
    private int pcsRotateDegree = 0;
    private int pcsRotateDegreeBeforeEditing = pcsRotateDegree;
    /**
     * Size of the source as loaded; the editing copy has width and height swapped whenever the
     * display rotation is a quarter turn.
     */
    private ImageInfo pcsImageInfo;
    private ImageInfo pcsImageInfoEditing;

    /**
     * -1 means no filter chosen yet; modes 0 to 3 map to Original, High contrast, Moderate and
     * Gray scale. The previous value lets a cancelled enhance panel roll back.
     */
    private int mEnhanceMode = -1;
    private int mPrevEnhanceMode = mEnhanceMode;

    /**
     * Which panel is open (MAIN, SKEW or ENHANCE); save and back handling branch on it.
     */
    private int panelId = 0;

    private TouchImageView mSkewedImage;
    private SmartNoteImageView mManualImage = null;
    private SkewedPreviewImageView mPreviewImage = null;

    /**
     * True only after a full start has loaded the current page into PicassoHolder; later edits on
     * the same page skip the reload.
     */
    private boolean isAlreadyStartUp = false;
    private List<String> pagerPaths;
    private int currentPageIndex = -1;
    /**
     * Set when the pager page differs from the one last edited, which forces a full start.
     */
    private boolean pageIndexChanged;
    /**
     * Once set after a skew save, later workspace renders resize the paint canvas to the new
     * bitmap size.
     */
    private boolean mNeedUpdatePaintCanvas = false;

    /**
     * Diameter of a corner handle, subtracted from the workspace so handles at the image edges
     * stay on screen.
     */
    private int mSmartNoteViewGap = 0;

    private ProgressDialog loading;

    private EditorFullStartTask mFullStartTask = null;
    private EditorSetImageSourceTask mSetImageSourceTask = null;

    private boolean hideAd = false;

    private FingerPaintManager mFingerPaintManager = FingerPaintManager.instance();
    private boolean m_IsPainted = false;

    private String m_strPhotoComments = "";
    private boolean resetFingerPaint = true;

    private boolean flyToSkewedFolderAfterSaved = false;

    /**
     * Core size 0, at most 1 thread and an unbounded queue: filter thumbnails render one after
     * another, and the thread ends after 20 idle seconds.
     */
    private static final ExecutorService single = new ThreadPoolExecutor(0, 1, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * At most one pending action; while it is non-null, further edit-button clicks do not queue
     * another start.
     */
    private Runnable onEditModeFullStartEnded;

    /**
     * Restricts panel ids to MAIN through ENHANCE for lint only; nothing is kept at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntRange(from = MAIN, to = ENHANCE)
    private @interface PanelID {
    }

    private static final int MAIN = 0;
    private static final int SKEW = 1;
    private static final int ENHANCE = 2;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_editor;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment instance and its fields survive configuration changes, so editing state is
        // not rebuilt from the intent then.
        setRetainInstance(true);

        isAlreadyStartUp = false;
        // parseBundle must run first, because the pager needs the source path and its folder.
        parseBundle();
        initPicassoData();
        initWorkspace();
        initViewPager();
        initUiButtons();

        switchViewMode(MAIN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The listener is attached only after saved view state is restored, so a restored radio
        // check does not call applyEnhanceMode.
        mEffectRadios.setOnCheckedChangeListener(onEnhanceChecked);
    }

    /**
     * Formats only when arguments are given, so a message containing % but no arguments is logged
     * as written.
     */
    private static void Log(String msg, Object... objs) {
        String outputMsg = (objs == null || objs.length == 0) ? msg : String.format(msg, objs);
        android.util.Log.v(TAG, outputMsg);
    }

    private void parseBundle() {
        final Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        // Images shared or opened from other apps always count as files, and their content URI is
        // turned into a path.
        final boolean isOpenFromExternalIntents = Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action);

        mStartActivityFrom = intent.hasExtra(BUNDLE_START_FROM) ? intent.getStringExtra(BUNDLE_START_FROM) : "";

        if (isOpenFromExternalIntents) {
            Uri imageUri;
            if (Intent.ACTION_SEND.equals(action)) {
                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                imageUri = intent.getData();
            }
            mSourceMode = FROM_FILE;
            mSourceImagePath = ImageUtil.GetRealPathFromURI(getActivity(), imageUri);
        } else {
            if (null != bundle) {
                mSourceMode = bundle.getInt(BUNDLE_EDIT_MODE);
                mSourceImagePath = bundle.getString(BUNDLE_FILE_PATH);
                isEnterFromAllPhoto = bundle.getBoolean(BUNDLE_ENTER_FROM_ALL_PHOTO, false);
                // A database start may give only a photo id; the skewed file of that photo then
                // becomes the path, e.g. mode FROM_DATABASE, no path, "_id" 42 gives photo 42's
                // URI.
                Photo photo = (mSourceImagePath == null && mSourceMode == FROM_DATABASE) ? DocUtil.getPhoto(bundle.getLong("_id", -1L)) : null;
                if (photo != null) mSourceImagePath = photo.getUri().toString();
            }
        }

        // The parent folder decides which images the pager lists; when it stays null,
        // initViewPager shows the error dialog.
        if (mSourceImagePath != null) {
            File f = new File(mSourceImagePath);
            mEnterFolderPath = f.getParent();
        }

        // Camera starts carry the orientation in the extras; file starts read it from EXIF.
        if (mSourceMode == FROM_CAMERA && null != bundle) {
            mImageOrientation = bundle.getInt("orientation");
        } else if (mSourceMode == FROM_FILE && null != mSourceImagePath) {
            mImageOrientation = ImageUtil.getExifOrientation(mSourceImagePath);
        }

        // Decides from the path alone whether this page already has a database record.
        detectPath(mSourceImagePath);
    }

    /**
     * The arrays start with null slots; later code calls set on their elements, so each slot needs
     * a Point first.
     */
    private void initPicassoData() {
        for (int row = 0; row < 4; row++) {
            pcsPureSources[row] = new Point();
            pcsDetectedCorners[row] = new Point();
            pcsExpandSources[row] = new Point();
            pcsCorners[row] = new Point();
            pcsBeforeEditing[row] = new Point();
        }
    }

    /**
     * Every id here must exist in the inflated layout, because findViewById's result is used with
     * no null check.
     */
    private void initUiButtons() {
        mTopBack = findViewById(R.id.smartNoteBack);

        mWorkspace = (ViewGroup) findViewById(R.id.editorWorkspace);
        mEffectRadios = (RadioGroup) findViewById(R.id.smartNoteEffectGroup);

        int[] buttonIds = new int[]{
                R.id.smartNoteSkew, R.id.smartNoteEnhance, R.id.smartNoteAnnotations,
                R.id.smartNoteBack, R.id.smartNoteCamera, R.id.smartNoteSave,
                R.id.smartNoteRotateLeft, R.id.smartNoteRotateRight,
                R.id.smartNoteAuto, R.id.smartNoteHandle,
                R.id.smartNoteComplete, R.id.smartNotePreview,
                R.id.smartNoteDiscard, R.id.smartNoteDelete, R.id.smartNoteShare,
                R.id.annotationsText, R.id.annotationsInk,
                R.id.textViewComments, R.id.textViewCommentsFull
        };

        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(click);
        }
    }

    private void initWorkspace() {
        mSkewedImage = (TouchImageView) findViewById(R.id.editorSkewedImage);
        mManualImage = (SmartNoteImageView) findViewById(R.id.editorManualImage);
        mPreviewImage = (SkewedPreviewImageView) findViewById(R.id.editorPreviewImage);
        // Must run before any workspace sizing, which subtracts this gap.
        mSmartNoteViewGap = mManualImage.getCornerDiameter();
    }

    private void initViewPager() {
        mPager = (TouchViewPager) findViewById(R.id.editorPager);
        // Without a path there is nothing to page through, so no adapter is attached.
        if (mEnterFolderPath == null || mSourceImagePath == null) {
            showErrorDialog();
            return;
        }

        // prepare adapter and visible folder for swipe
        mPager.setOffscreenPageLimit(3);
        mAdapter = new ImagesPagerAdapter();
        pagerPaths = new ArrayList<String>();
        // The pager shows the opened image at once; the async folder load replaces the list later.
        pagerPaths.add(mSourceImagePath);
        mAdapter.setImageList(pagerPaths);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A text memo belongs to one page, so another page starts without one.
                m_strPhotoComments = "";
            }
        });

        // Entering from the all-photos view pages through every JPEG; otherwise only the opened
        // image's folder.
        if (isEnterFromAllPhoto) {
            loadPagerItemsInAllPhoto(mSourceImagePath);
        } else {
            loadPagerItemsInFolder(mEnterFolderPath, mSourceImagePath);
        }
    }

    /**
     * The first listener keeps the changes and saves, the second discards them, the third only
     * closes the dialog and stays in the panel.
     */
    private void popUpAbandonDialog() {
        DialogManager.showSaveDialog(getActivity(), -1, R.string.ask_abandon_photo,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveEditMode(true);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveEditMode(false);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * MAIN always counts as unedited. SKEW compares the dragged corners with the snapshot,
     * allowing 3 pixels per axis. ENHANCE compares the mode with the one at panel entry.
     */
    private boolean isEdited(@PanelID int id) {
        boolean edited = false;
        switch (id) {
            case SKEW:
                Point[] current = mManualImage.getCornersPos();
                edited = !roundSamePoint(pcsBeforeEditing, current);
                break;
            case ENHANCE:
                // Opening the panel with no filter chosen checks the Original radio, which sets
                // the mode to 0; that change alone is not an edit.
                if (mPrevEnhanceMode == -1 && mEnhanceMode == 0) {
                    edited = false;
                } else {
                    edited = mPrevEnhanceMode != mEnhanceMode;
                }
                break;
        }
        return edited;
    }

    private String getCurrentPathFromPager() {
        return pagerPaths.get(mPager.getCurrentItem());
    }

    /**
     * The first call always counts as a page change, because currentPageIndex starts at -1 and
     * delete resets it to -1.
     */
    private void updateSourceImageFromPager() {
        int newIndex = mPager.getCurrentItem();
        // The adapter list can shrink after a delete or reload, leaving the pager's index past its
        // end.
        if (newIndex >= pagerPaths.size()) {
            showErrorDialog();
            return;
        }
        Log("pager index : old = %s, new = %s", currentPageIndex, newIndex);
        pageIndexChanged = currentPageIndex != newIndex;
        currentPageIndex = newIndex;
        mSourceImagePath = pagerPaths.get(currentPageIndex);
        detectPath(mSourceImagePath);
        Log("page changed = %s, path = %s", toMark(pageIndexChanged), mSourceImagePath);
    }

    /**
     * Base name and extension kept apart, so the ink file can reuse the base name.
     */
    private class FileName {
        private String name;
        private String extension;

        FileName(String name, String ext) {
            this.name = name;
            this.extension = ext;
        }

        private String getFullName() {
            return name + extension;
        }

        private String getName() {
            return name;
        }
    }

    /**
     * Pages already in the skewed folder keep their own name, so saving overwrites them. Others
     * get a date-based .jpg name; e.g. ".../skewed/scan.png" splits into "scan" and ".png".
     */
    private FileName generateSkewedNameBySource(String source) {
        File srcFile = new File(source);
        final String skewedFolder = Util.getSkewedFolderPath();
        final String sourceParent = srcFile.getParent();

        if (skewedFolder.equals(sourceParent)) {
            String srcFilename = srcFile.getName();
            int extIndex = srcFilename.lastIndexOf(".");
            String originalWithoutExt = srcFilename.substring(0, extIndex);
            String ext = srcFilename.substring(extIndex, srcFilename.length());
            return new FileName(originalWithoutExt, ext);
        } else {
            String generatedName = Util.generateFileNameByDate();
            return new FileName(generatedName, ".jpg");
        }
    }

    /**
     * Runs on the save task's background thread. It renders the current corners and filter into
     * the skewed file, with or without ink, stamps EXIF orientation, then writes the database. It
     * returns the skewed path even when rendering failed.
     */
    private String _saveImage() {
        final File srcFile = new File(mSourceImagePath);

        FileName generatedName = generateSkewedNameBySource(mSourceImagePath);
        String realSourcePath = mSourceImagePath;
        // First save of a plain file: copy the original into the source folder so the database can
        // point at a copy it keeps, and reserve a new skewed file.
        if (mSkewedImagePath == null) {
            realSourcePath = Util.getSourceFolderPath() + "/" + srcFile.getName();
            FileUtil.copyFile(mSourceImagePath, realSourcePath);
            FileUtil.scanFile(realSourcePath);
            mSkewedImagePath = Util.getSkewedFolderPath() + "/" + generatedName.getFullName();
            Util.makeFolders(mSkewedImagePath);
        }

        final int degree = getDegree();
        // The manual view holds corners in display orientation; rotating by 360 minus the degree
        // maps them back to source pixels for PicassoHolder.
        if (panelId == SKEW) {
            Point[] mPcsPoints = mManualImage.getCornersPos();
            rotatePointDegree(mPcsPoints, 360 - degree, pcsImageInfoEditing);
            mPicassoHolder.setCornersPos(mPcsPoints);
            // A skew save with no filter chosen uses mode 2 by default.
            mEnhanceMode = (mEnhanceMode == -1) ? 2 : mEnhanceMode;
            mPicassoHolder.setEnhanceMode(mEnhanceMode);
        }

        // save image command
        pcsSuggestSize = mPicassoHolder.getSuggestSize();

        // Same lock as the preview and thumbnail renders, so a queued thumbnail cannot change the
        // enhance mode mid-save.
        synchronized (mPicassoHolder) {
            if (m_IsPainted) {
                if (null == m_strInkDataFileName) {
                    // The ink file sits beside the copied source and shares the skewed file's base
                    // name.
                    m_strInkDataFileName = "." + Util.getSourceFolderPath() + "/" + generatedName.getName() + ".ink";
                }
                // A failed render returns before any database write, so no record points at an
                // unwritten image.
                if (!savePaintImage()) return mSkewedImagePath;
            } else if (!mPicassoHolder.saveImage(mSkewedImagePath, pcsSuggestSize[0], pcsSuggestSize[1], pcsSuggestSize[0] * 4, pcsImageInfo.colorspace))
                return mSkewedImagePath;
        }
        // The pixels are stored unrotated; the rotation is kept as EXIF orientation instead.
        ImageUtil.setExifOrientation(mSkewedImagePath, degree);

        // Database pages update their existing record; new pages get a Source record for the
        // original plus a Photo record for the result.
        if (mSourceMode == FROM_DATABASE) {
            Uri skewedUri = Uri.parse(mSkewedImagePath);
            Uri inkUri = (m_strInkDataFileName != null) ? Uri.parse(m_strInkDataFileName) : null;
            mDocManager.updatePhoto(mPhotoID, pcsCorners, skewedUri, mEnhanceMode, pcsRotateDegree, inkUri, mCreateTime);
            mDocManager.updateCommentsByPhoto(mPhotoID, m_strPhotoComments);
        } else if (!"".equals(mSkewedImagePath)) {
            if (mAlbumID == -1L) {
                final String albumTitle = new SimpleDateFormat(getString(R.string.default_album_title), Locale.US).format(new Date());
                mAlbumID = mDocManager.createAlbum(albumTitle);
            }

            Uri sourceUri = Uri.parse(realSourcePath);
            Uri skewedUri = Uri.parse(mSkewedImagePath);
            Uri inkUri = (m_strInkDataFileName != null) ? Uri.parse(m_strInkDataFileName) : null;
            // The source record stores the auto-detected corners, the photo record the user's
            // corners, enhance mode and rotation.
            long sourceID = mDocManager.createSource(sourceUri, pcsDetectedCorners);
            long photoID = mDocManager.createPhoto(mAlbumID, pcsCorners, skewedUri, mEnhanceMode, pcsRotateDegree, sourceID, inkUri, mCreateTime.getTime());
            mDocManager.updateCommentsByPhoto(photoID, m_strPhotoComments);
        }
        return mSkewedImagePath;
    }

    // Orders corners as top-left, top-right, bottom-right, bottom-left.
    private void adjustPointsOrder(Point[] corners) {
        // Each pass moves the smaller y into slots 0 and 1, so the two upper points come first.
        // E.g. (10,50),(60,5),(5,8),(70,60) becomes (5,8),(60,5),(10,50),(70,60), and the last
        // swap gives (5,8),(60,5),(70,60),(10,50).
        for (int small = 2; small < 4; small++) {
            for (int big = 0; big < 2; big++) {
                if (corners[big].y > corners[small].y) {
                    Point temp = corners[big];
                    corners[big] = corners[small];
                    corners[small] = temp;
                }
            }
        }
        if (corners[0].x > corners[1].x) {
            Point temp = corners[0];
            corners[0] = corners[1];
            corners[1] = temp;
        }
        if (corners[2].x < corners[3].x) {
            Point temp = corners[2];
            corners[2] = corners[3];
            corners[3] = temp;
        }
    }

    // Rotates the points clockwise by 90, 180 or 270 degrees inside an image of the given size.
    private void rotatePointDegree(Point[] targetPoints, int degree, int imgW, int imgH) {
        // imgW and imgH are the size before rotating. E.g. in a 400x300 image, (100,50) at 90
        // becomes (250,100) inside the 300x400 result. Any other degree leaves positions alone but
        // still reorders them.
        if (degree == 90) {
            for (int i = 0; i < 4; i++) targetPoints[i].set(imgH - targetPoints[i].y, targetPoints[i].x);
        } else if (degree == 180) {
            for (int i = 0; i < 4; i++) targetPoints[i].set(imgW - targetPoints[i].x, imgH - targetPoints[i].y);
        } else if (degree == 270) {
            for (int i = 0; i < 4; i++) targetPoints[i].set(targetPoints[i].y, imgW - targetPoints[i].x);
        }

        adjustPointsOrder(targetPoints);
    }

    /**
     * Called alongside each quarter-turn of the corner arrays, so the editing size matches their
     * orientation.
     */
    private void swapWidthHeight(ImageInfo imageInfo) {
        int temp = imageInfo.width;
        imageInfo.width = imageInfo.height;
        imageInfo.height = temp;
    }

    private void rotatePointDegree(Point[] targetPoints, int degree, ImageInfo imageInfo) {
        // Rotating the sentinel would turn it into real-looking coordinates, and later checks for
        // "no corners" would then fail.
        if (exactSamePoint(targetPoints, emptyPoint)) return;
        rotatePointDegree(targetPoints, degree, imageInfo.width, imageInfo.height);
    }

    private boolean roundSamePoint(Point[] src, Point[] dst) {
        // Allows 3 pixels per axis, so small touch jitter in the corner view is not counted as an
        // edit.
        return samePoint(src, dst, 3);
    }

    private boolean exactSamePoint(Point[] src, Point[] dst) {
        return samePoint(src, dst, 0);
    }

    /**
     * revision is an inclusive per-axis tolerance: a difference equal to it still matches. Arrays
     * of different length never match.
     */
    private boolean samePoint(final Point[] src, final Point[] dst, int revision) {
        if (src.length != dst.length) return false;
        int pointCount = src.length;

        for (int i = 0; i < pointCount; i++) {
            Point sp = src[i], dp = dst[i];
            if (sp == null) {
                if (dp != null) return false;
            } else {
                boolean unmatchX = Math.abs(sp.x - dp.x) > revision;
                boolean unmatchY = Math.abs(sp.y - dp.y) > revision;
                if (unmatchX || unmatchY) return false;
            }
        }

        return true;
    }

    /**
     * Copies coordinates rather than references, so later in-place rotation of the destination
     * leaves the source untouched. The destination must be at least as long as the source.
     */
    private void copyPoints(Point[] destination, Point[] source) {
        for (int i = 0; i < source.length; i++) {
            Point sp = source[i];
            if (destination[i] == null) destination[i] = new Point();
            destination[i].set(sp.x, sp.y);
        }
    }

    /**
     * Shoelace formula. E.g. (0,0),(2,0),(2,2),(0,2) sums 0+0+4+4 = 8, giving area 4. Collinear or
     * coincident corners give 0.
     */
    private float calcPolygonArea(Point[] points) {
        float sum = 0;
        int j = points.length - 1;
        for (int i = 0; i < points.length; i++) {
            sum += ((points[j].x * points[i].y) - (points[j].y * points[i].x));
            j = i;
        }
        return Math.abs(sum) / 2;
    }

    /**
     * Renders one filter thumbnail on the single-thread executor at the radio button's measured
     * size. It changes the shared PicassoHolder enhance mode and puts the user's mode back while
     * still holding the holder's lock.
     */
    private class EnhanceBitmapTask implements Runnable {
        private int enhance;
        private CustomRadioButton radio;

        EnhanceBitmapTask(int enhance, CustomRadioButton radio) {
            this.enhance = enhance;
            this.radio = radio;
        }

        @Override
        public void run() {
            // The thumbnail is rendered at the radio button's own size, so buttons that are not
            // laid out yet give zero sizes.
            final int scaledWidth = radio.getMeasuredWidth();
            final int scaledHeight = radio.getMeasuredHeight();

            final Bitmap bmp;
            synchronized (mPicassoHolder) {
                mPicassoHolder.setEnhanceMode(enhance);
                bmp = getSkewedImage(scaledWidth, scaledHeight, ImageView.ScaleType.CENTER_CROP);
                mPicassoHolder.setEnhanceMode(mEnhanceMode);
            }

            // The bitmap is made on the executor thread, but views may be touched only on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == radio) return;
                    radio.setImageBitmap(bmp);
                }
            });
        }
    }

    /**
     * Used both by the radio listener and by cancel, which passes the mode saved at panel entry.
     */
    private void applyEnhanceMode(int mode) {
        mPicassoHolder.setEnhanceMode(mode);
        mEnhanceMode = mode;
        updateWorkspaceImage(true);
        updateActions();
    }

    private void updateActions() {
        // Enhance and annotations stay enabled when no corners are saved, and are disabled when
        // saved corners enclose zero area. Save needs an actual change in either panel.
        boolean enable = exactSamePoint(pcsCorners, emptyPoint) || calcPolygonArea(pcsCorners) != 0.0f;
        findViewById(R.id.smartNoteEnhance).setEnabled(enable);
        findViewById(R.id.smartNoteAnnotations).setEnabled(enable);
        findViewById(R.id.smartNoteSave).setEnabled(isEdited(SKEW) || isEdited(ENHANCE));
    }

    /**
     * With overlay, the cropped and filtered result fills mSkewedImage. Without it, the whole
     * original goes into mManualImage with draggable corners, sized to fit the workspace minus the
     * handle gap.
     */
    private void updateWorkspaceImage(final boolean overlay) {
        Log("update Workspace Image, on Skewed = %s", toMark(overlay));

        Bitmap bmp = getWorkspaceBitmap(overlay);
        if (null == bmp) return;

        if (overlay) {
            mSkewedImage.setImageBitmap(bmp);
            mSkewedImage.setVisibility(View.VISIBLE);
            showViewInParent(mSkewedImage.getId(), R.id.editorWorkspace);
            return;
        }

        final int gap = mSmartNoteViewGap;
        Point imgProcessSize = getSizeFittingCenter(mWorkspace, mSmartNoteViewGap, pcsImageInfoEditing);
        mManualImage.setImageBitmap(null);
        mManualImage.setupImageSourceSize(pcsImageInfoEditing.width, pcsImageInfoEditing.height, imgProcessSize.x + gap, imgProcessSize.y + gap);

        // A page with no saved corners starts from the detected ones.
        mManualImage.setCornersPos(exactSamePoint(pcsCorners, emptyPoint) ? pcsDetectedCorners : pcsCorners);
        mManualImage.initView(bmp, imgProcessSize.x, imgProcessSize.y);
        mManualImage.showCorners();

        showViewInParent(mManualImage.getId(), R.id.editorWorkspace);
    }

    private Bitmap getWorkspaceBitmap(final boolean overlay) {
        final int degree = getDegree();
        Log("getWorkspaceBitmap : pcs deg = %s, img ori = %s", pcsRotateDegree, mImageOrientation);
        Log("skew = %s, pcsCorners = %s", toMark(overlay), Arrays.toString(pcsCorners));
        // Update View Manual Corners
        if (overlay) {
            // Only database pages with saved corners render cropped here; other pages, and every
            // non-overlay render, pass the full-image rectangle.
            if (mSourceMode != FROM_DATABASE || exactSamePoint(pcsCorners, emptyPoint)) {
                mPicassoHolder.setCornersPos(pcsPureSources);
            } else {
                Point mPcsPoints[] = new Point[4];
                copyPoints(mPcsPoints, pcsCorners);
                rotatePointDegree(mPcsPoints, 360 - degree, pcsImageInfoEditing);
                mPicassoHolder.setCornersPos(mPcsPoints);
            }
        } else {
            mPicassoHolder.setCornersPos(pcsPureSources);
        }

        // Measured sizes are 0 until layout, so this must run after the workspace has been
        // measured.
        final int workWidth = mWorkspace.getMeasuredWidth();
        final int workHeight = mWorkspace.getMeasuredHeight();
        Log("work = %s x %s, pcs = %s x %s", workWidth, workHeight, pcsSuggestSize[0], pcsSuggestSize[1]);

        Bitmap mBitmap;
        synchronized (mPicassoHolder) {
            mPicassoHolder.setEnhanceMode(overlay ? mEnhanceMode : 0); // non-overlay shows ORIGINAL
            mBitmap = getSkewedImage(workWidth, workHeight, ImageView.ScaleType.FIT_CENTER);
        }
        if (mBitmap == null) return null;

        Log("bmp = %s x %s", mBitmap.getWidth(), mBitmap.getHeight());

        // Ink is drawn only onto the result view; the corner-editing image stays without ink.
        if (m_IsPainted) {
            Canvas dstCanvas = new Canvas(mBitmap);
            if (mNeedUpdatePaintCanvas) {
                mFingerPaintManager.setCanvasSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
            if (overlay) {
                mFingerPaintManager.drawAllObject(dstCanvas, 0);
            }
        }
        return mBitmap;
    }

    private Point getSizeFittingCenter(View anchor, int bound, ImageInfo imageInfo) {
        return getSizeFittingCenter(anchor, bound, imageInfo.width, imageInfo.height);
    }

    // Fits the source aspect ratio into the anchor's measured size minus the bound.
    private Point getSizeFittingCenter(View anchor, int bound, int sourceWidth, int sourceHeight) {
        // Example: anchor 1080x1500, bound 40 gives a 1040x1460 target. A 4000x3000 source has
        // ratio 1.333 against 0.712, so the height becomes round(1040 / 1.333) = 780, giving
        // 1040x780.
        final int anchorWidth = anchor.getMeasuredWidth();
        final int anchorHeight = anchor.getMeasuredHeight();

        int targetWidth = anchorWidth - bound;
        int targetHeight = anchorHeight - bound;

        final float ratio = sourceWidth * 1.0f / sourceHeight;
        final float targetRatio = targetWidth * 1.0f / targetHeight;

        if (targetRatio > ratio) {
            targetWidth = Math.round(targetHeight * ratio); // rely on width, scale by height
        } else {
            targetHeight = Math.round(targetWidth / ratio);
        }

        return new Point(targetWidth, targetHeight);
    }


    // Scales the skewed image to the target size and applies the display rotation.
    private Bitmap getSkewedImage(final int targetW, final int targetH, final ImageView.ScaleType scaleType) {
        // PicassoHolder renders unrotated, so for a quarter-turn the target's width is compared
        // with the render's height. E.g. 2000x1500 at 90 into 1080x1920 gives min(0.72, 0.96), so
        // 1440x1080 is rendered and rotated to 1080x1440. CENTER_CROP takes the larger ratio to
        // cover the whole target.
        final int degree = getDegree();
        int pcsWidth = mPicassoHolder.getSuggestSize()[0];
        int pcsHeight = mPicassoHolder.getSuggestSize()[1];

        BitmapFactory.Options outOpts = new BitmapFactory.Options();
        outOpts.outWidth = pcsWidth;
        outOpts.outHeight = pcsHeight;
        float fillWidthRatio = targetW * 1.0f / outOpts.outWidth;
        float fillHeightRatio = targetH * 1.0f / outOpts.outHeight;
        if (degree % 180 == 90) {
            fillWidthRatio = targetW * 1.0f / outOpts.outHeight;
            fillHeightRatio = targetH * 1.0f / outOpts.outWidth;
        }

        final float ratio = (scaleType == ImageView.ScaleType.CENTER_CROP) ? Math.max(fillWidthRatio, fillHeightRatio) : Math.min(fillWidthRatio, fillHeightRatio);

        final int scaledW = Math.round(outOpts.outWidth * ratio);
        final int scaledH = Math.round(outOpts.outHeight * ratio);

        final Bitmap bitmap = mPicassoHolder.getSkewedImage(scaledW, scaledH);
        if (bitmap == null) return null;

        if (degree == 0) return bitmap; // rotate degree = 0

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, scaledW, scaledH, matrix, true);
        // createBitmap returned a new bitmap, so the unrotated one is released at once.
        if (rotated != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Renders the crop of the corners currently in the manual view, then shows it in the preview
     * view. Its corners are the bitmap's own edges, so the whole preview is shown uncropped.
     */
    private void showSkewedPreviewMode() {
        final int degree = getDegree();
        Point[] mPcsPoints = new Point[4];
        copyPoints(mPcsPoints, mManualImage.getCornersPos());
        rotatePointDegree(mPcsPoints, 360 - degree, pcsImageInfoEditing);
        mPicassoHolder.setCornersPos(mPcsPoints);

        final Bitmap bitmap;
        synchronized (mPicassoHolder) {
            mPicassoHolder.setEnhanceMode(mEnhanceMode);
            bitmap = getSkewedImage(mWorkspace.getMeasuredWidth(), mWorkspace.getMeasuredHeight(), ImageView.ScaleType.FIT_CENTER);
        }
        if (bitmap == null) return;

        mPreviewImage.setImageBitmap(bitmap);

        final int gap = mSmartNoteViewGap;
        ImageInfo previewInfo = new ImageInfo();
        previewInfo.width = bitmap.getWidth();
        previewInfo.height = bitmap.getHeight();
        Point imgProcessSize = getSizeFittingCenter(mWorkspace, mSmartNoteViewGap, previewInfo);

        mPreviewImage.setImageBitmap(null);
        mPreviewImage.setupImageSourceSize(previewInfo.width, previewInfo.height, imgProcessSize.x + gap, imgProcessSize.y + gap);
        Point[] corners = {new Point(0, 0), new Point(previewInfo.width, 0), new Point(previewInfo.width, previewInfo.height), new Point(0, previewInfo.height)};
        mPreviewImage.setCornersPos(corners);
        mPreviewImage.initView(bitmap, imgProcessSize.x, imgProcessSize.y);

        showViewInParent(mPreviewImage.getId(), R.id.editorWorkspace);
    }

    private void showSkewHandleMode() {
        showViewInParent(mManualImage.getId(), R.id.editorWorkspace);
    }

    /**
     * Entering snapshots corners and rotation and shows the full image for dragging. Leaving
     * restores the snapshot and shows the result again.
     */
    private void showWorkspace(boolean enabled) {
        if (enabled) savePCSState();
        else restorePCSState();

        updateWorkspaceImage(!enabled);
        updateActions();
    }

    private void showViewPager(boolean enabled) {
        final int pagerVisibility = enabled ? View.VISIBLE : View.INVISIBLE;
        final int workspaceVisibility = enabled ? View.INVISIBLE : View.VISIBLE;

        mPager.setVisibility(pagerVisibility);
        mWorkspace.setVisibility(workspaceVisibility);
    }

    /**
     * The four radios map to modes 0 to 3 in array order. Showing checks the current mode's radio
     * (-1 falls back to Original) and queues one thumbnail per filter on the single-thread
     * executor. Hiding drops the thumbnails.
     */
    private void showEnhancePanel(final boolean visible) {
        final int[] indices = {0, 1, 2, 3};
        final int[] radioIds = {R.id.rbEffectOriginal, R.id.rbEffectHighContrast, R.id.rbEffectModerate, R.id.rbEffectGrayScale};

        final CustomRadioButton[] radios = new CustomRadioButton[indices.length];
        for (int i = 0; i < indices.length; i++)
            radios[i] = (CustomRadioButton) findViewById(radioIds[i]);

        if (visible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int radioId;
                    switch (mEnhanceMode) {
                        case 0:
                            radioId = R.id.rbEffectOriginal;
                            break;
                        case 1:
                            radioId = R.id.rbEffectHighContrast;
                            break;
                        case 2:
                            radioId = R.id.rbEffectModerate;
                            break;
                        case 3:
                            radioId = R.id.rbEffectGrayScale;
                            break;
                        default:
                            radioId = R.id.rbEffectOriginal;
                    }
                    mEffectRadios.check(radioId);
                }
            });
            for (int i = 0; i < indices.length; i++) {
                single.submit(new EnhanceBitmapTask(indices[i], radios[i]));
            }
        } else {
            for (CustomRadioButton radio : radios) radio.setImageBitmap(null);
        }
    }

    private void showTopBar(@IdRes int showMeId) {
        showViewInParent(showMeId, R.id.smartNoteTopBars);
    }

    private void showBottomBar(@IdRes int showMeId) {
        showViewInParent(showMeId, R.id.smartNoteBottomBars);
    }

    /**
     * Only direct children change. Hidden ones become INVISIBLE rather than GONE, so the layout
     * keeps their space.
     */
    private void showViewInParent(@IdRes int showMeId, @IdRes int parentId) {
        ViewGroup vg = (ViewGroup) findViewById(parentId);
        if (vg == null) return;

        final int childCount = vg.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            child.setVisibility(child.getId() == showMeId ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns true when the request code belongs to this fragment. An accepted paint session marks
     * the page painted, keeps the paint data for the next session and saves at once; a text memo
     * is only stored until the next save.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;
        boolean IsResultOK = (Activity.RESULT_OK == resultCode);

        switch (requestCode) {
            case REQUEST_FINGERPAINT_ACTIVITY:
                if (IsResultOK) {
                    m_IsPainted = true;
                    resetFingerPaint = false;
                    leaveEditMode(true);
                    Log.d(TAG, "RESULT_OK");
                } else {
                    Log.d(TAG, "RESULT_CANCEL");
                }
                break;

            case REQUEST_INTENT_TEXT_MEMO:
                if (IsResultOK && null != data) {
                    Bundle bundle = data.getExtras();
                    m_strPhotoComments = bundle.getString("text_annotation");
                }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Shared click handler for every button registered in initUiButtons.
     */
    private final View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.smartNoteBack:
                    // Starts set to open the album unless the editor was opened from the media
                    // picker. After a save it also goes there when the page came from all photos
                    // or from a folder outside the skewed and source folders.
                    boolean goAlbum = !START_FROM_MEDIA_PICKER.equals(mStartActivityFrom);
                    if (flyToSkewedFolderAfterSaved) {
                        goAlbum |= isEnterFromAllPhoto ||
                                (!Util.getSkewedFolderPath().equals(mEnterFolderPath) &&
                                !Util.getSourceFolderPath().equals(mEnterFolderPath));
                    }

                    enterAlbum(goAlbum);
                    break;
                case R.id.smartNoteCamera:
                    enterCamera();
                    break;
                case R.id.smartNoteDiscard:
                    // discard changes
                    onBackPressed();
                    break;
                case R.id.smartNoteComplete:
                    leaveEditMode(true);
                    break;
                case R.id.smartNoteSkew:
                    // Edit buttons are debounced, and the end of each queued action records the
                    // finish time for the next check.
                    if (Util.isFastClick()) return;

                    panelId = SKEW;
                    updateSourceImageFromPager();
                    if (mSourceImagePath == null) {
                        showErrorDialog();
                        break;
                    }

                    // The panel opens only after the image is ready. startEdit either loads it in
                    // the background or runs the action at once.
                    if (null == onEditModeFullStartEnded) {
                        onEditModeFullStartEnded = new Runnable() {
                            @Override
                            public void run() {
                                switchViewMode(SKEW);
                                showWorkspace(true);
                                // Pages without saved corners open on the cropped preview; pages
                                // with them open on the handles.
                                switchSkewMode(exactSamePoint(pcsCorners, emptyPoint) ? SKEW_MODE_PREVIEW : SKEW_MODE_HANDLE);
                                Util.updateClickFinishTime();
                            }
                        };
                        startEdit(false);
                    }
                    break;

                case R.id.smartNoteEnhance:
                    if (Util.isFastClick()) return;

                    panelId = ENHANCE;
                    updateSourceImageFromPager();
                    if (mSourceImagePath == null) {
                        showErrorDialog();
                        break;
                    }

                    if (null == onEditModeFullStartEnded) {
                        onEditModeFullStartEnded = new Runnable() {
                            @Override
                            public void run() {
                                // Taken after the start finished, so a cancel rolls back to the
                                // mode loaded for this page.
                                mPrevEnhanceMode = mEnhanceMode;

                                switchViewMode(ENHANCE);
                                showEnhancePanel(true);
                                Util.updateClickFinishTime();
                            }
                        };
                        startEdit(true);
                    }
                    break;

                case R.id.smartNoteAnnotations:
                    if (Util.isFastClick()) return;
                    updateSourceImageFromPager();

                    if (mSourceImagePath == null) {
                        showErrorDialog();
                        break;
                    }

                    if (null == onEditModeFullStartEnded) {
                        onEditModeFullStartEnded = new Runnable() {
                            @Override
                            public void run() {
                                enterFingerPaint();
                                Util.updateClickFinishTime();
                            }
                        };
                        startEdit(true);
                    }
                    break;

                case R.id.smartNoteDelete:
                    if (Util.isFastClick()) return;

                    // Removes the shown file, its original copy if the database knows one, and its
                    // record; the last page leaving closes the screen.
                    DialogManager.showConfirmDialog(getActivity(), -1, R.string.confirm_delete_page,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String photoToRemove = getCurrentPathFromPager();
                                    deleteFile(photoToRemove);
                                    deleteFile(getSourcePathFromSkewedPath(photoToRemove));
                                    Photo photo = DocUtil.getPhotoFrom(photoToRemove);
                                    if (photo != null) mDocManager.deletePhotos(new long[]{photo.getID()}, null);
                                    pagerPaths.remove(photoToRemove);
                                    if (pagerPaths.size() > 0) {
                                        mAdapter.setImageList(pagerPaths);
                                        mAdapter.notifyAllDataSetChanged();
                                        // Forces a full start on the next edit, because the page
                                        // under the same index may now be another image.
                                        currentPageIndex = -1;
                                    } else {
                                        // all done, go home
                                        finish();
                                    }
                                }
                            }, null);


                    break;

                case R.id.smartNoteShare:
                    if (Util.isFastClick()) return;

                    String photoToShare = getCurrentPathFromPager();
                    shareJPEG(photoToShare);
                    break;

                case R.id.smartNotePreview:
                    switchSkewMode(SKEW_MODE_PREVIEW);
                    break;
                case R.id.smartNoteHandle:
                    switchSkewMode(SKEW_MODE_HANDLE);
                    break;
                case R.id.smartNoteAuto:
                    mManualImage.setCornersPos(pcsDetectedCorners);
                    mManualImage.showCorners();
                    mManualImage.invalidate();
                    // Re-enters the current skew mode so the preview re-renders with the detected
                    // corners.
                    switchSkewMode(skewMode);
                    break;
                case R.id.smartNoteRotateLeft:
                    // Disabled for the whole rotation so the same click cannot start a second one.
                    view.setEnabled(false);
                    rotateSmartNote(270);
                    view.setEnabled(true);
                    break;
                case R.id.smartNoteRotateRight:
                    view.setEnabled(false);
                    rotateSmartNote(90);
                    view.setEnabled(true);
                    break;

                case R.id.textViewComments:
                    findViewById(R.id.scrollViewComments).setVisibility(View.VISIBLE);
                    findViewById(R.id.textViewComments).setVisibility(View.INVISIBLE);
                    break;

                case R.id.textViewCommentsFull:
                    findViewById(R.id.scrollViewComments).setVisibility(View.INVISIBLE);
                    findViewById(R.id.textViewComments).setVisibility(View.VISIBLE);
                    break;

                case R.id.annotationsText:
                    Intent intent = new Intent(getActivity(), TextAnnotationActivity.class);
                    intent.putExtra("text_annotation", m_strPhotoComments);
                    getActivity().startActivityForResult(intent, REQUEST_INTENT_TEXT_MEMO);
                    break;
            }
        }
    };

    /**
     * E.g. a user rotation of 270 on an image with EXIF orientation 90 gives 0.
     */
    private int getDegree() {
        // user rotation combined with the source image orientation
        return (pcsRotateDegree + mImageOrientation) % 360;
    }

    /**
     * A missing path or list gives 0, so the pager falls back to the first page.
     */
    private int getPageIndexFromPath(String path) {
        if (null == path || null == pagerPaths) {
            return 0;
        }

        for (int i = 0; i < pagerPaths.size(); i++) {
            String image = pagerPaths.get(i);
            if (image.equals(path)) {
                return i;
            }
        }
        return 0;
    }

    private void savePCSState() {
        // clone gives a new array holding the same Point objects.
        pcsBeforeEditing = pcsCorners.clone();
        pcsRotateDegreeBeforeEditing = pcsRotateDegree;
    }

    private void restorePCSState() {
        // delta is the turn that brings the arrays back. E.g. from 0 rotated to 90, delta is (0 -
        // 90 + 360) % 360 = 270. The snapshot corners need no turn, since they were taken in the
        // old orientation.
        int delta = (pcsRotateDegreeBeforeEditing - pcsRotateDegree + 360) % 360;
        pcsCorners = pcsBeforeEditing.clone();
        pcsRotateDegree = pcsRotateDegreeBeforeEditing;
        if (delta == 0) return;

        rotatePointDegree(pcsDetectedCorners, delta, pcsImageInfoEditing);
        rotatePointDegree(pcsExpandSources, delta, pcsImageInfoEditing);
        if (delta % 180 == 90) swapWidthHeight(pcsImageInfoEditing);
    }

    /**
     * Saving takes the dragged corners (skew panel), re-renders and saves in the background. After
     * the file scan it returns to MAIN once the pager has loaded the new image, or failed to.
     * Discarding restores the panel's state without saving.
     */
    private void leaveEditMode(boolean save) {
        if (save) {
            if (panelId == SKEW) {
                // After a skew save the result size may change, so the paint canvas must be
                // resized on the next render.
                mNeedUpdatePaintCanvas = true;
                pcsCorners = mManualImage.getCornersPos();
            }

            updateWorkspaceImage(true);
            updateActions();
            saveImage(false, new Runnable() {
                @Override
                public void run() {
                    mAdapter.setGlideLoaded(new ImagesPagerAdapter.OnGlideLoaded() {
                        @Override
                        public void onException(int position, Exception cause) {
                            hideProgressDialog();
                            switchViewMode(MAIN);
                            mAdapter.setGlideLoaded(null);
                        }

                        @Override
                        public void onStart(int position) {
                        }

                        @Override
                        public void onResourceReady(int position) {
                            hideProgressDialog();
                            switchViewMode(MAIN);
                            mAdapter.setGlideLoaded(null);
                        }
                    });

                    panelId = MAIN;
                    File f = new File(mSourceImagePath);
                    final String srcFolder = f.getParent();

                    flyToSkewedFolderAfterSaved = true;
                    // Results from outside the app's folders are saved into the skewed folder, so
                    // the pager switches to that folder at the new file; otherwise only the
                    // current page reloads.
                    if (isEnterFromAllPhoto || (!Util.getSkewedFolderPath().equals(srcFolder)
                            && !Util.getSourceFolderPath().equals(srcFolder))) {
                        loadPagerItemsInFolder(Util.getSkewedFolderPath(), mSkewedImagePath);
                    } else {
                        mAdapter.notifyDataSetChanged(currentPageIndex);
                    }
                    RateMe.next(getActivity());
                }
            });
        } else {
            switch (panelId) {
                case SKEW:
                    showWorkspace(false);
                    break;
                case ENHANCE:
                    applyEnhanceMode(mPrevEnhanceMode);
                    showEnhancePanel(false);
                    break;
            }
            switchViewMode(MAIN);
            panelId = MAIN;
        }
    }

    /**
     * Turns corners, detected corners and the full-image rectangle together and swaps the editing
     * size. E.g. at 270, a further 90 gives (270 + 90) % 360 = 0.
     */
    private void rotateSmartNote(int degree) {
        pcsRotateDegree = (pcsRotateDegree + degree) % 360;
        // Starts from the dragged corners so unsaved moves are rotated, not lost.
        pcsCorners = mManualImage.getCornersPos();

        rotatePointDegree(pcsCorners, degree, pcsImageInfoEditing);
        rotatePointDegree(pcsDetectedCorners, degree, pcsImageInfoEditing);
        rotatePointDegree(pcsExpandSources, degree, pcsImageInfoEditing);

        swapWidthHeight(pcsImageInfoEditing);

        updateWorkspaceImage(false);
        switchSkewMode(skewMode);
    }

    /**
     * Each panel selects its own top bar, bottom bar and title. Only MAIN shows the pager, and
     * only SKEW shows the Auto button.
     */
    private void switchViewMode(@PanelID int panelId) {
        final TextView title = (TextView) findViewById(R.id.editorTitle);
        final ImageView skewAuto = (ImageView) findViewById(R.id.smartNoteAuto);

        switch (panelId) {
            case MAIN:
                showTopBar(R.id.smartNoteTopBar);
                showBottomBar(R.id.smartNoteBottomBar);

                skewAuto.setVisibility(View.INVISIBLE);
                title.setText("");

                showViewPager(true);
                break;

            case SKEW:
                showTopBar(R.id.smartNoteTopBarEdit);
                showBottomBar(R.id.smartNoteSkewBar);
                skewAuto.setVisibility(View.VISIBLE);
                title.setText(getString(R.string.edit_title_deskew));
                showViewPager(false);
                break;

            case ENHANCE:
                showTopBar(R.id.smartNoteTopBarEdit);
                showBottomBar(R.id.smartNoteEnhanceBar);
                skewAuto.setVisibility(View.INVISIBLE);
                title.setText(getString(R.string.edit_title_filters));
                showViewPager(false);
                break;
            default:
                Log.e(TAG, "Unknown panel for " + panelId);
                break;
        }
    }

    private void switchSkewMode(int mode) {
        skewMode = mode;
        final ImageView prevButton = (ImageView) findViewById(R.id.smartNotePreview);
        final ImageView handleButton = (ImageView) findViewById(R.id.smartNoteHandle);

        switch (mode) {
            case SKEW_MODE_PREVIEW:
                showSkewedPreviewMode();
                prevButton.setSelected(true);
                handleButton.setSelected(false);
                break;

            case SKEW_MODE_HANDLE:
                showSkewHandleMode();
                prevButton.setSelected(false);
                handleButton.setSelected(true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every path here reads or writes shared storage, so nothing loads until write permission
        // is granted.
        if (PermissionCenter.isWriteStorageGranted(getContext())) {
            onResumeInternal();
        } else {
            PermissionCenter.request_WriteStorage_Permissions(this);
        }
    }

    /**
     * Counts saves in shared preferences, cycling 1..5: moving on from 5 gives 6 > 5, so the count
     * goes back to 1. Pro users are held at 1.
     */
    static class SaveInSmartNoteAdRule extends AdUtil.InterstitialAdRule {
        static final SaveInSmartNoteAdRule RULE = new SaveInSmartNoteAdRule();

        private SaveInSmartNoteAdRule() {
        }

        private static final String KEY_SAVED_IMAGE_COUNT = "KEY_SAVED_IMAGE_COUNT";
        private static final int MIN_COUNT = 1;
        private static final int MAX_COUNT = 5;

        private int getCount() {
            int unload = MIN_COUNT;
            SharedPreferences pref = App.getContext().getSharedPreferences("InterstitialAdRule", Context.MODE_PRIVATE);
            // A missing key is stored as 0 and 0 is returned, so the first moveToNextState writes
            // 1.
            if (null == pref) {
                unload = MIN_COUNT;
            } else {
                if (pref.contains(KEY_SAVED_IMAGE_COUNT)) {
                    unload = pref.getInt(KEY_SAVED_IMAGE_COUNT, MIN_COUNT - 1);
                } else {
                    unload = pref.getInt(KEY_SAVED_IMAGE_COUNT, MIN_COUNT - 1);
                    pref.edit().putInt(KEY_SAVED_IMAGE_COUNT, MIN_COUNT - 1).apply();
                }
            }
            return unload;
        }

        private void setCount(int count) {
            SharedPreferences pref = App.getContext().getSharedPreferences("InterstitialAdRule", Context.MODE_PRIVATE);
            if (null != pref)
                pref.edit().putInt(KEY_SAVED_IMAGE_COUNT, count).apply();
        }

        @Override
        public boolean isRuleSatisfied() {
            return false;
        }

        @Override
        public void moveToNextState() {
            int count = getCount() + 1;
            if (count > MAX_COUNT || IabUtil.isPro()) {
                count = MIN_COUNT;
            }
            setCount(count);
        }
    }

    public void onCloseInterstitialAd() {
        finish();
    }

    public void onLoadingInterstitialAd() {
        showProgressDialog();
    }

    public void onLoadedInterstitialAd() {
        hideProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();

        // Keeps the unsaved dragged corners in the field while paused, since the view may be
        // rebuilt or its image dropped.
        if (isAlreadyStartUp && panelId == SKEW) {
            pcsCorners = mManualImage.getCornersPos();
        }

        // Frees the large result bitmap while the screen is hidden; onResumeInternal and the next
        // render bring it back.
        mSkewedImage.setImageBitmap(null);
    }

    @Override
    public void onDestroy() {
        AdUtil.destroyAd(getActivity());
        mFingerPaintManager.reset();

        // Background tasks still running would otherwise touch views and fields after destruction.
        cancelTask(mFullStartTask);
        cancelTask(mSetImageSourceTask);

        if (mManualImage != null) {
            mManualImage.release();
            mManualImage = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Callers learn which album received saves only if at least one save happened.
        if (flyToSkewedFolderAfterSaved) getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("_id", mAlbumID));
        // Frees the image loaded in the shared holder.
        mPicassoHolder.unload();
        super.finish();
    }

    public void onBackPressed() {
        // In MAIN the back key acts like the top back button; in a panel it asks only when
        // something changed.
        if (panelId == MAIN) {
            mTopBack.callOnClick();
        } else if (isEdited(panelId)) {
            popUpAbandonDialog();
        } else {
            leaveEditMode(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied or cancelled request restarts the camera screen, because the editor cannot read
        // images without storage.
        boolean grantedByUser = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (grantedByUser) {
                    onResumeInternal();
                } else {
                    // Permission is denied by the user
                    Toast.makeText(getActivity(), getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                    startActivity(PermissionCenter.getRestartActivityTask(getContext(), CameraUtil.getCameraActivityClass()));
                    finish();
                }
                break;
        }
    }

    private void onResumeInternal() {
        // After a full start, PicassoHolder may hold another image by now, so the source is
        // reloaded in the background. Before one, only the pager needs showing.
        if (isAlreadyStartUp) {
            mSetImageSourceTask = new EditorSetImageSourceTask();
            mSetImageSourceTask.execute();
        } else {
            showViewPager(true);
        }
    }

    public void autoAd(Activity activity) {
        // Once closeAd has run, later calls keep the ad hidden.
        if (hideAd) {
            AdUtil.hideAd(activity);
        } else {
            AdUtil.autoAd(activity);
        }
    }

    public void closeAd(Activity activity) {
        hideAd = true;
        autoAd(activity);
    }

    private void shareSkewedImage() {
        if (mSourceImagePath != null) {
            shareJPEG(mSkewedImagePath);
        }
    }

    /**
     * A database hit makes the page FROM_DATABASE and takes its creation time. A file in the
     * skewed folder gets its taken date from the media store; anything else gets the current time.
     */
    private void detectPath(String path) {
        if (null == path) return;

        mSourceMode = FROM_FILE;
        mPhotoID = -1;

        Photo photo = DocUtil.getPhotoFrom(path);
        Log("detect path = %s, photo = %s", path, photo);

        if (photo != null) {
            mSourceMode = FROM_DATABASE;
            mPhotoID = photo.getID();
            mCreateTime = photo.getCreatedTime();
            return;
        }

        if (path.startsWith(Util.getSkewedFolderPath())) {
            mCreateTime = MediaStoreLibrary.getImageTakenDateFromPath(getActivity(), path);
        } else {
            mCreateTime = new Date(System.currentTimeMillis());
        }
    }

    private void shareJPEG(final String path) {
        // The file is scanned first so the share intent can carry a media-store content URI that
        // other apps can read.
        MediaScannerConnection.scanFile(getActivity(),
                new String[]{path},
                new String[]{"image/jpeg"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_jpg_via)));
                    }
                });
    }

    private void enterCamera() {
        startActivity(new Intent(getActivity(), CameraUtil.getCameraActivityClass()));
        finish();
    }

    private void enterFingerPaint() {
        // Passes the photo id, total rotation, the current edit draft, whether to reset earlier
        // paint data, the source path and the workspace size to the paint screen.
        EditorDraft draft = prepareEditDraft();
        Intent intent = new Intent(getActivity(), FingerPaintActivity.class);
        int degree = getDegree();

        intent.putExtra("c.c.y.fp.pid", mPhotoID);
        intent.putExtra("c.c.y.fp.rtdg", degree);
        intent.putExtra("c.c.y.fp.edf", draft);
        intent.putExtra("c.c.y.fp.rpfdb", resetFingerPaint);
        intent.putExtra("c.c.y.fp.sp", mSourceImagePath);
        intent.putExtra("c.c.y.fp.wsp", new int[]{mWorkspace.getMeasuredWidth(), mWorkspace.getMeasuredHeight()});
        getActivity().startActivityForResult(intent, REQUEST_FINGERPAINT_ACTIVITY);
    }

    /***
     * Get EditDraft data
     *
     * @return EditorDraft
     */
    private EditorDraft prepareEditDraft() {
        EditorDraft draft = new EditorDraft();
        draft.enhanceMode = mEnhanceMode;
        draft.rotateDegree = pcsRotateDegree;
        // Without saved corners, the draft uses the full-image rectangle in display orientation.
        // Arrays.copyOf copies the array, not the Points.
        draft.pcsCorners = exactSamePoint(pcsCorners, emptyPoint) ? Arrays.copyOf(pcsExpandSources, pcsExpandSources.length) : Arrays.copyOf(pcsCorners, pcsCorners.length);
        return draft;
    }

    private void enterAlbum(final boolean goAlbum) {
        // The media picker opens on the skewed folder when that folder exists, and this screen
        // finishes either way.
        if (goAlbum) {
            Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
            final String skewedFolder = Util.getSkewedFolderPath();
            final File checkFolder = new File(skewedFolder);
            if (checkFolder.exists()) {
                intent.putExtra("mediapicker.browseFolder", skewedFolder);
            }
            startActivity(intent);
        }

        finish();
    }

    private void deleteFile(String path) {
        if (null != path)
            FileUtil.deleteFile(new File(path));
    }

    private void startEdit(boolean overlay) {
        // A new page, or a page never started, needs a full background load. Otherwise the loaded
        // state is reused and the queued action runs at once.
        if (pageIndexChanged || !isAlreadyStartUp) {
            pageIndexChanged = false;
            Log("pager changed");
            editorFullStart();
        } else {
            Log("pager keep");
            updateWorkspaceImage(overlay);
            updateActions();
            runFullStartEnded();
        }
    }

    private void editorFullStart() {
        // Only one full start runs at a time; onPostExecute clears the field.
        if (null == mFullStartTask) {
            mFullStartTask = new EditorFullStartTask();
            mFullStartTask.execute();
        }
    }

    private void showProgressDialog() {
        // One dialog at a time, so nested tasks showing it do not stack dialogs.
        if (loading == null) {
            loading = DialogManager.getWaitingDialog(getContext(), getString(R.string.processing));
            loading.show();
        }
    }

    private void hideProgressDialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    private void showErrorDialog() {
        String message = getString(R.string.cannot_read_image_file, getString(R.string.app_name));
        DialogManager.showErrorDialog(getActivity(), R.string.error, message, onErrorClickListener);
    }

    @Deprecated
    DialogInterface.OnClickListener onErrorClickListener = new DialogInterface.OnClickListener() {
        // With no readable path there is nothing to go back to, so the album opens; otherwise the
        // editor just closes.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (mSourceImagePath == null) {
                        enterAlbum(true);
                    } else {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void saveImage(final boolean leave, final Runnable completeRunnable) {
        // The UI-thread completion action runs only after the media scanner has indexed the saved
        // file. Its callback comes on another thread, hence runOnUiThread.
        AsyncTask<Void, Void, String> saveImageTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected String doInBackground(Void... params) {
                return _saveImage();
            }

            @Override
            protected void onPostExecute(String saveImagePath) {
                FileUtil.scanFile(saveImagePath, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (completeRunnable != null) completeRunnable.run();
                                // When not leaving, the dialog stays open until the completion
                                // action hides it after the pager image loads.
                                if (leave) hideProgressDialog();
                            }
                        });
                    }
                });
            }
        };

        saveImageTask.execute();
    }

    private void runFullStartEnded() {
        if (null != onEditModeFullStartEnded) {
            // Cleared after running, so the next edit button may queue a new action.
            onEditModeFullStartEnded.run();
            onEditModeFullStartEnded = null;
        }
    }

    private void resetViewPager(List<String> mediaPaths, String currentImagePath) {
        mAdapter.setImageList(mediaPaths);
        mAdapter.notifyAllDataSetChanged();

        // An image missing from the new list lands on page 0.
        currentPageIndex = getPageIndexFromPath(currentImagePath);
        mPager.setCurrentItem(currentPageIndex);
    }

    /**
     * The skewed folder is ordered by MediaSorter; other folders keep the media store's date-taken
     * order. The opened image is appended if the store has not indexed it yet, so the pager can
     * always land on it.
     */
    private void loadPagerItemsInFolder(final String folderPath, final String imgSrcPath) {
        final List<MediaItem> itemsInMediaStore = new ArrayList<MediaItem>();

        ProgressCallback<Void, Void, MediaItem> loadFromMediaStoreCallback = new ProgressCallback<Void, Void, MediaItem>() {
            @Override
            public void onError(@Nullable Void aVoid) {
                android.util.Log.e(TAG, "Fail to items in skewed folder : " + aVoid);
                showErrorDialog();
            }

            @Override
            public void onProgress(MediaItem item) {
                itemsInMediaStore.add(item);
            }

            @Override
            public void onComplete(Void aVoid) {
                pagerPaths.clear();
                if (Util.getSkewedFolderPath().equals(folderPath)) {
                    List<MediaItemAndDate> sorted = MediaSorter.sortMedias(itemsInMediaStore);
                    for (MediaItemAndDate itemAndDate : sorted) {
                        pagerPaths.add(itemAndDate.getMediaItem().getFilePath());
                    }
                } else {
                    for (MediaItem item : itemsInMediaStore) {
                        pagerPaths.add(item.getFilePath());
                    }
                }
                if (!pagerPaths.contains(imgSrcPath)) pagerPaths.add(imgSrcPath);
                resetViewPager(pagerPaths, imgSrcPath);
            }
        };

        String orderBy = OrderBy.DATE_TAKEN.toString();
        MediaStoreLibrary.getJpegsAtFolder(getContext(), folderPath, orderBy, loadFromMediaStoreCallback);
    }

    private void loadPagerItemsInAllPhoto(final String imgSrcPath) {
        final List<MediaItem> itemsInMediaStore = new ArrayList<MediaItem>();

        ProgressCallback<Void, Void, MediaItem> loadFromMediaStoreCallback = new ProgressCallback<Void, Void, MediaItem>() {
            @Override
            public void onError(@Nullable Void aVoid) {
                android.util.Log.e(TAG, "Fail to items in skewed folder : " + aVoid);
                showErrorDialog();
            }

            @Override
            public void onProgress(MediaItem item) {
                itemsInMediaStore.add(item);
            }

            @Override
            public void onComplete(Void aVoid) {
                pagerPaths.clear();
                for (MediaItem item : itemsInMediaStore) {
                    pagerPaths.add(item.getFilePath());
                }
                resetViewPager(pagerPaths, imgSrcPath);
            }
        };

        String orderBy = OrderBy.DATE_TAKEN.toString();
        MediaStoreLibrary.getAllImagesJPEG(getContext(), orderBy, loadFromMediaStoreCallback);
    }

    /**
     * Follows the Photo record to its Source record; a path with no record gives null.
     */
    @Nullable
    private String getSourcePathFromSkewedPath(@NonNull String skewedPath) {
        String ret = null;
        Photo photo = DocUtil.getPhotoFrom(skewedPath);
        if (photo != null) {
            Source source = DocUtil.getSource(photo.getSourceID());
            if (source != null) {
                ret = source.getUri().toString();
            }
        }
        return ret;
    }

    /**
     * Runs inside _saveImage under the holder's lock. It renders at the suggested size, draws the
     * ink at the total rotation and writes a JPEG at quality 95. It then saves the ink data, but
     * only when a bitmap was rendered. The result is whether compress succeeded.
     */
    public boolean savePaintImage() {
        final float[] size = {(float) pcsSuggestSize[0], (float) pcsSuggestSize[1]};
        final float[] targetSize = {(float) pcsSuggestSize[0], (float) pcsSuggestSize[1]};

        final float[] mResizedSize = Util.resizeToFitRegion(size, targetSize);
        int[] resizedSize = new int[2];
        resizedSize[0] = (int) mResizedSize[0];
        resizedSize[1] = (int) mResizedSize[1];

        Bitmap dstBitmap = mPicassoHolder.getSkewedImage(resizedSize[0], resizedSize[1]);
        boolean bSuccessed = false;
        final int degree = (pcsRotateDegree + mImageOrientation) % 360;

        if (dstBitmap != null) {
            Canvas dstCanvas = new Canvas(dstBitmap);
            mFingerPaintManager.drawAllObject(dstCanvas, degree);

            //  write painted image
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(mSkewedImagePath);
                boolean compressed = dstBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                out.close();
                bSuccessed = compressed;
            } catch (Exception e) {
                Log.e(TAG, "Save painted image error");
            } finally {
                IOUtil.closeIt(out);
            }
            dstBitmap.recycle();

            // save ink data
            mFingerPaintManager.save(m_strInkDataFileName);
        }

        return bSuccessed;
    }

    /**
     * Shows the shared progress dialog for the task's whole run; subclasses set taskFailed to end
     * with the error dialog instead.
     */
    private abstract class EditorResumeTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        protected boolean taskFailed = false;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Result result) {
            if (taskFailed) {
                hideProgressDialog();
                showErrorDialog();
            } else {
                hideProgressDialog();
            }
        }
    }

    private class EditorSetImageSourceTask extends EditorResumeTask<Void, Void, Void> {
        /**
         * For database pages, the original source file is what PicassoHolder loads, not the skewed
         * result.
         */
        private String getSourcePathFromDatabase() {
            String sourcePathFromDatabase = null;
            if (mSourceMode == FROM_DATABASE) {
                Photo photo = DocUtil.getPhoto(mPhotoID);
                if (photo == null) {
                    Log.e(TAG, "No Skewed photo found in Database : skewID = " + mPhotoID);
                    taskFailed = true;
                } else {
                    Source source = DocUtil.getSource(photo.getSourceID());
                    if (source == null) {
                        Log.e(TAG, "No Source photo found in Database : skewID = " + mPhotoID);
                        taskFailed = true;
                    } else {
                        sourcePathFromDatabase = source.getUri().toString();
                    }
                }
            }
            return sourcePathFromDatabase;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String previous = mPicassoHolder.getSrcImagePath();
            String sourceImagePathFromDatabase = getSourcePathFromDatabase();
            String path = sourceImagePathFromDatabase != null ? sourceImagePathFromDatabase : mSourceImagePath;

            if (path == null) {
                taskFailed = true;
                return null;
            }

            // Skips the costly reload when the holder already has this image.
            boolean updateSource = !path.equals(previous);
            if (updateSource) {
                ImageInfo imageInfo = new ImageInfo();
                taskFailed = !mPicassoHolder.setImageSource(path, imageInfo);
            }
            return null;
        }
    }

    private class EditorFullStartTask extends EditorResumeTask<Void, Void, Void> {
        /**
         * Clears the previous page's save state, so a new page never overwrites the last page's
         * file or ink.
         */
        private void initPhotoVariables() {
            mSkewedImagePath = null;
            m_strInkDataFileName = null;
            mEnhanceMode = -1;
            pcsRotateDegree = 0;
            mFingerPaintManager.reset();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log("Full start from %s", sourceModes[mSourceMode]);
            initPhotoVariables();

            if (mSourceMode == FROM_DATABASE) {
                Photo photo = DocUtil.getPhoto(mPhotoID);
                if (photo == null) {
                    Log.e(TAG, "No Skewed photo found in Database : skewID = " + mPhotoID);
                    taskFailed = true;

                    return null;
                }

                Source source = DocUtil.getSource(photo.getSourceID());
                if (source == null) {
                    Log.e(TAG, "No Source photo found in Database : skewID = " + mPhotoID);
                    taskFailed = true;
                    return null;
                }

                mSourceImagePath = source.getUri().toString();
                // Database pages bring both corner sets already in display orientation, so no
                // detection or rotation is applied to them.
                pcsDetectedCorners = source.getTags();

                mAlbumID = photo.getAlbumID();
                mSkewedImagePath = photo.getUri().toString();
                pcsCorners = photo.getTags();
                mEnhanceMode = photo.getEnhanceMode();
                pcsRotateDegree = photo.getOrientation();

                m_strInkDataFileName = DocUtil.getPhotoInkUri(mPhotoID);
                m_strPhotoComments = mDocManager.getCommentsByPhoto(mPhotoID);
            }

            if (mSourceImagePath == null) {
                taskFailed = true;
                return null;
            }

            // Re-read here because the path may have changed to the database source.
            mImageOrientation = ImageUtil.getExifOrientation(mSourceImagePath);

            // reset imageInfo to zero for current image
            ImageInfo imageInfo = new ImageInfo();
            taskFailed = !mPicassoHolder.setImageSource(mSourceImagePath, imageInfo);
            if (taskFailed) {
                return null;
            }
            pcsImageInfo = imageInfo.copy();
            pcsImageInfoEditing = imageInfo.copy();

            final int width = imageInfo.width;
            final int height = imageInfo.height;

            // Corners of the whole image, clockwise from top-left in unrotated pixels.
            pcsPureSources[0].set(0, 0);
            pcsPureSources[1].set(width, 0);
            pcsPureSources[2].set(width, height);
            pcsPureSources[3].set(0, height);
            copyPoints(pcsExpandSources, pcsPureSources);

            final int degree = getDegree();
            // Fresh images take the detector's corners from the holder, mark the user's corners as
            // unset, and turn both into display orientation.
            if (mSourceMode == FROM_CAMERA || mSourceMode == FROM_FILE) {
                mPicassoHolder.getCornersPos(pcsDetectedCorners);
                copyPoints(pcsCorners, emptyPoint);
                rotatePointDegree(pcsDetectedCorners, degree, pcsImageInfo);
                rotatePointDegree(pcsCorners, degree, pcsImageInfo);
            }

            rotatePointDegree(pcsExpandSources, degree, pcsImageInfo);

            pcsSuggestSize = mPicassoHolder.getSuggestSize();
            printAll_Picasso();

            // E.g. a 4000x3000 image at 90 edits as 3000x4000.
            if (degree % 180 == 90) {
                pcsImageInfoEditing.width = height;
                pcsImageInfoEditing.height = width;
            }

            if (null != m_strInkDataFileName) {
                // An ink file that fails to load leaves the page unpainted.
                m_IsPainted = mFingerPaintManager.load(m_strInkDataFileName);
            } else {
                mFingerPaintManager.reset();
                m_IsPainted = false;
            }

            isAlreadyStartUp = true;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared while loading, so onResume and onPause do not use half-loaded state.
            isAlreadyStartUp = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mFullStartTask = null;
            if (taskFailed) {
                // The queued action is dropped so the next click can try again.
                onEditModeFullStartEnded = null;
                return;
            }

            // The skew panel starts on the corner view, every other panel on the result.
            updateWorkspaceImage(panelId != SKEW);
            updateActions();
            runFullStartEnded();
        }
    }

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            // Passing true interrupts a running doInBackground.
            task.cancel(true);
        }
    }

    private static String toMark(boolean flag) {
        return flag ? "o" : "x";
    }

    private RadioGroup.OnCheckedChangeListener onEnhanceChecked = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
            // An unknown id falls back to Original (0).
            int enhanceMode = 0;
            switch (checkId) {
                case R.id.rbEffectOriginal:
                    enhanceMode = 0;
                    break;
                case R.id.rbEffectHighContrast:
                    enhanceMode = 1;
                    break;
                case R.id.rbEffectModerate:
                    enhanceMode = 2;
                    break;
                case R.id.rbEffectGrayScale:
                    enhanceMode = 3;
                    break;
            }
            applyEnhanceMode(enhanceMode);
        }
    };

    /**
     * Debug dump of all PicassoHolder-derived state after a full start.
     */
    private void printAll_Picasso() {
        Log("---- Picasso Data ----");
        Log("pcs SG Size = %s", Arrays.toString(pcsSuggestSize));
        Log("pcs Corners = %s", Arrays.toString(pcsCorners));
        Log("pcs Detects = %s", Arrays.toString(pcsDetectedCorners));
        Log("pcs PureSrc = %s", Arrays.toString(pcsPureSources));
        Log("pcs ExpdSrc = %s", Arrays.toString(pcsExpandSources));
        Log("----------------------");
    }
}
