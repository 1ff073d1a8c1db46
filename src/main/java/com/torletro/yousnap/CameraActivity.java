/*
 * Runs a document camera screen. CameraStartUpTask opens the camera off the UI thread, the preview
 * surface is sized to the preview's aspect ratio, and taps, pinches and the flash button drive
 * focus, zoom and flash. AfterTakePictureTask writes each capture to disk; with process mode 2,
 * SmartNoteTask then finds page corners through m_PicassoHolder, saves a cropped copy and records
 * album, source and photo rows with DocumentManager. Imported photos go one at a time through
 * ImportDialogHandler and PicassoAsyncTask, which do the same. Both handlers carry background
 * results to the UI thread, and RetainedFragment keeps the current album's photo cursor that Share
 * reads.
 */
package com.torletro.yousnap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.clgdpr.GDPRHandler;
import com.torletro.yousnap.adapter.ThumbListAdapter;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.camera.CameraErrorCallback;
import com.torletro.yousnap.kernel.camera.CameraManager;
import com.torletro.yousnap.kernel.camera.CameraSmoothZoomChangedCallback;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.MediaSorter;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.mediapicker.MediaPickerActivity;
import com.torletro.yousnap.module.ImageInfo;
import com.torletro.yousnap.module.PicassoHolder;
import com.torletro.yousnap.notice.InitNoticeTask;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.AnimationUtil;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.CrashReport;
import com.torletro.yousnap.util.CustomCursorLoader;
import com.torletro.yousnap.util.CustomScaleGestureDetector;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.FlurryUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.SensorUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomImportDialog;
import com.torletro.yousnap.view.CustomSettingPopupMenu;
import com.torletro.yousnap.view.CustomSharePopupMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraActivity extends BaseFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "CameraActivity";

	/**
	 * Message codes for mImportDialogHandler only. They reuse numbers that ActivityHandler also
	 * uses, which is harmless because each handler receives only the messages sent to it.
	 */
	private final static int		DISPLAY_IMPORT_PHOTO_TO_DIALOG		= 1;
	private final static int		UPDATE_IMPORT_PHOTO_THUMBNAIL		= 2;
	private final static int		CLOSE_IMPORT_PHOTO_DIALOG			= 3;
	private final static int		SHOW_ERROR_MESSAGE_DIALOG			= 4;
	private final static int		EXECUTE_PICASSO_AUTO_DETECT			= 0;

    /**
     * Message codes posted to m_Handler, the ActivityHandler. AUTO_SMART_NOTE_COMPLETE (2) is
     * declared further down and goes to the same handler.
     */
    private final static int        NO_AVAILABLE_CAMERA                 = 1;
    private final static int        HIDE_FOCUS_INDICATOR                 = 3;
    private final static int        CAMERA_START_UP_COMPLETE            = 4;
    private final static int        CAN_NOT_CONNECT_CAMERA       = 5;
    private final static int        NO_CAMERA_PERMISSION    = 6;

	/**
	 * Request codes for startActivityForResult. onActivityResult handles both in one branch,
	 * reading an album ID and an "importPhotos" list from the returned intent.
	 */
	private final static int		REQUEST_INTENT_SMART_EDITOR			= 1;
	private final static int		REQUEST_INTENT_IMPORT_PHOTO			= 2;

	/**
	 * Request codes passed with storage permission requests, so that onRequestPermissionsResult
	 * knows which action to resume once the user answers.
	 */
	private final static int		REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FROM_ADD_BTN	= 4;
	private final static int		REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE		= 5;
	private final static int		REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_MOVE_FILE	= 6;

	private final static String PREF = "PREF";

    private PreferenceHolder m_PreferenceHolder = PreferenceHolder.instance();
    private CameraManager m_CameraManager = CameraManager.instance();

    /**
     * Static, so initModules does its work once per process even if the activity is created again.
     */
    private static boolean hasInitModule = false;

    private PicassoHolder		m_PicassoHolder = PicassoHolder.instance();;
	/**
	 * Created with the activity on the main thread, so its messages run there; background tasks
	 * post to it whenever they need to touch views.
	 */
	private final Handler		m_Handler = new ActivityHandler();
	private CameraStartUpTask	m_CameraStartUpTask			= null;
	private AfterTakePictureTask m_AfterTakePictureTask		= null;
	private SmartNoteTask		m_SmartNoteTask = null;

	private OrientationEventListener m_OrientationListener;
	private RelativeLayout		m_SurfaceviewContainer = null;
	private SurfaceView			m_previewSurface = null;
	private SurfaceHolder		m_previewSurfaceHolder = null;
	private ImageView			m_imgFocus =  null;
	/**
	 * Side of the square focus indicator in pixels. onCreate replaces the 100 with one eighth of
	 * the screen width, for example 1080 / 8 = 135.
	 */
	private int					m_nFocusSize =  100;
	private ImageButton			m_btnCameraBottomSetting;
	private View				m_cameraSettingBar;
	private CustomSettingPopupMenu m_CustomSettingPopupMenu			= null;
	private CustomSharePopupMenu m_CustomSharePopupMenu = null;
	private ProgressDialog		loading = null;
    private byte[] mPictureData;

	private GestureDetector		m_GestureDetector = null;
	private CustomScaleGestureDetector m_ScaleGestureDetector = null;
	private AutoFocusCallback	m_AutoFocusCallback = null;
	private Animation			m_animFocusing = null;

    private boolean				m_bIsCameraInitCompleted = false;
	/**
	 * Last device angle reported by OnOrientationChange, -1 until the first report. It positions
	 * the settings popup and, plus m_nOrientationOffset, sets the EXIF orientation of each
	 * capture.
	 */
	private int					m_nOrientation = -1;
	private int					m_nOrientationOffset = 0;
	private boolean				m_bIsPortrait = true;
	/**
	 * Outcome of the last autofocus: 0 means none pending, 1 success, 2 failure. AutoFocusCallback
	 * sets it and hideFocus resets it to 0 after showing the result.
	 */
	private int					m_nFocusResult = 0;
	private final static int	FOCUS_RESET_TIME = 3000;
    /**
     * True from doFocus until HideFocusRunnable runs. While set, doFocus refuses to start another
     * focus and updateFocusUI does not move the indicator; a tap, scale start or onPause clears it
     * early.
     */
    private AtomicBoolean       m_bIsFocusing = new AtomicBoolean(false);
	/**
	 * False while the focusing animation plays. hideFocus needs both this flag and a nonzero
	 * m_nFocusResult, so whichever of the animation end or the focus callback arrives second shows
	 * the result.
	 */
	private AtomicBoolean       m_bIsFocusAnimCompleted = new AtomicBoolean(true);
	/**
	 * When true, HideFocusRunnable takes a picture right after the focus indicator is cleared,
	 * then resets this flag.
	 */
	private boolean				m_bIsSnapshotAfterFocus = false;
	/**
	 * Focus and metering area in camera coordinates, computed by updateFocusUI from the last tap.
	 * While null, doFocus leaves the camera's areas unchanged.
	 */
	private Rect				m_rectFocusArea = null;
	/**
	 * mImportNumber is the count of items in the current import and mCurrentNum the index being
	 * processed; both go back to 0 when the import ends or is cut short.
	 */
	private int					mImportNumber = 0;
	private int					mCurrentNum = 0;
	private ArrayList<ImageItem> mImportItem = null;
	private CustomImportDialog	mCustomImportDialog = null;
	private final Handler		mImportDialogHandler = new ImportDialogHandler(this);
	private boolean				mDoubleBackPressed = false;
	/**
	 * -1 means no album yet. The first photo saved by either task creates an album named after the
	 * current date and stores its ID here; Save resets it to -1 so the next capture starts a new
	 * album.
	 */
	private long 				m_nCurrentAlbumID  = -1;
	/**
	 * Read from a preference in onResume. Only the value 2 makes AfterTakePictureTask hand the
	 * capture to SmartNoteTask.
	 */
	private int					m_nProcessMode = 0;
	private String				m_strSourceFileName = "";
	private int					m_nPreviewSizeMode = 1; // 1: fit in ; 0: full screen

    private boolean  m_gdprconsent = false;

	/**
	 * Holds the flash modes the camera supports and the one in use; filled by setupFlashlight
	 * during camera start-up.
	 */
	private FlashLightMode mFlashLightMode = new FlashLightMode();
	/**
	 * Set while a JPEG move from the old folder is running. onResume and the move-permission
	 * branch skip their own thumbnail refresh once, leaving it to fileUtilCallback.
	 */
	private boolean moveJPEGFilesFromOldFolder = false;
	private boolean				m_enableShutterSound = false;
	/**
	 * Zoom factor kept between MIN_ZOOM_VALUE and MAX_ZOOM_VALUE. SimpleScaleGestureListener maps
	 * this 1.0 to 1.8 span onto the camera's zoom index range, and releaseCamera resets it to 1.0.
	 */
	private float				m_fCurScaleFactor	= 1.0f;
	private final float MIN_ZOOM_VALUE = 1.0f;
	private final float MAX_ZOOM_VALUE = 1.8f;
    private static final int AUTO_SMART_NOTE_COMPLETE = 2;
    /**
     * Path of the JPEG shown on the thumbnail button, set after a plain capture or by
     * setLatestPhotoToThumbnail; the thumbnail click opens this file in the editor.
     */
    String mLatestFilePath;

    /**
     * Headless fragment that survives configuration changes. It owns the thumbnail ImageFetcher
     * and a ThumbListAdapter, and loads the rows of album currentAlbumID into that adapter through
     * a cursor loader, so the cursor outlives activity restarts.
     */
    public static class RetainedFragment extends BaseFragmentV4
            implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String TAG = "RetainedCamera";

        private static final String IMAGE_CACHE_DIR = "thumbs";
        private ImageFetcher mImageFetcher = null;
        public long currentAlbumID = -1;

        public ThumbListAdapter adapter = null;

        /**
         * Finds the fragment by tag or adds a new one; commitAllowingStateLoss allows the add even
         * after the activity has saved its state. A second call while it exists returns the same
         * instance, keeping its adapter and cache.
         */
        public static RetainedFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainedFragment fragment = (RetainedFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RetainedFragment();
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
            return fragment;
        }

        public void setCurrentAlbumID(long albumID) {
            currentAlbumID = albumID;
        }

        /**
         * Builds a fresh adapter with no cursor; onLoadFinished later hands it the query result.
         */
        private void initAdapter() {
            Log.i(TAG, "initAdapter()");
            if (adapter != null) { adapter = null; }
            adapter = new ThumbListAdapter(getActivity(), null);
            adapter.setImageFetcher(mImageFetcher);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retained across configuration changes, so onCreate and the cache set-up are not
            // repeated on rotation.
            setRetainInstance(true);
            initAdapter();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fetcher decodes images at the thumbnail dimension from resources, shows the
            // default thumbnail while loading and keeps a cache in the "thumbs" directory with
            // 0.15 passed as the memory share.
            int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.15f);
            mImageFetcher = new ImageFetcher(getActivity(), thumbSize);
            mImageFetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            mImageFetcher.setImageFadeIn(false);
        }


        private int thumbnailCount = 0;
        private static final int LOADER_ID = 0;



        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects _id, uri and comments of the photos whose album_id equals currentAlbumID.
            // With the ID at -1 the query only matches rows stored with album_id -1.
            String[] projection = {"_id", "uri", "comments"};
            StringBuilder selection = new StringBuilder();
            selection.append("album_id")
                    .append("=?");
            String[] selectionArgs = new String[]{String.valueOf(currentAlbumID)};
            return new CustomCursorLoader(getActivity(),
                    CustomCursorLoader.CURSOR_PHOTO,
                    projection, selection.toString(), selectionArgs);
        }


        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG, "onLoadFinished");
            int oldCount = thumbnailCount;
            // The previous count is kept so a change in the number of photos can be detected; the
            // branch below does nothing with it.
            thumbnailCount = data.getCount();
            adapter.changeCursor(data);
            if (oldCount != thumbnailCount) {

            }

            // Clears the static flag that onResume checks before it restarts the loader.
            sStartLoadPhoto = false;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor so the loader can close it.
            adapter.changeCursor(null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mImageFetcher.closeCache();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Lets pending thumbnail loads stop early and flushes the cache to disk; onResume
            // turns early exit off again.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }

        @Override
        public void onResume() {
            super.onResume();
            mImageFetcher.setExitTasksEarly(false);
            if (adapter != null) {
                Log.d(TAG, "onResume(), restart loader");
                Log.d(TAG, "sStartLoadPhoto = " + sStartLoadPhoto);
                // Restarting makes onCreateLoader run again, so the query uses whatever album ID
                // the activity set before resuming.
                if (!sStartLoadPhoto) {
                    getLoaderManager().restartLoader(LOADER_ID, null, this);
                }
            }
        }
    }

    /**
     * Shared by every activity instance; RetainedFragment reads it in onResume and clears it in
     * onLoadFinished.
     */
    private static boolean sStartLoadPhoto = false;
    private RetainedFragment mRetainedCamera = null;

    /**
     * Points the retained loader at the current album and reloads its rows, so that Share sends
     * the pages of the album that captures and imports go into.
     */
    private void reloadAlbumPhotos() {
        // The ID is stored before the restart because onCreateLoader reads currentAlbumID. When
        // the fragment is not attached yet, the restart is skipped and the fragment's own onResume
        // can restart it later.
        mRetainedCamera.setCurrentAlbumID(m_nCurrentAlbumID);
        if (mRetainedCamera.isAdded()) {
            mRetainedCamera.getLoaderManager().restartLoader(RetainedFragment.LOADER_ID, null, mRetainedCamera);
        }
    }

	/**
	 * The retained fragment is only looked up in onCreate, when a FragmentManager exists.
	 */
	public CameraActivity() {
        mRetainedCamera = null;
	}


    /**
     * Forwards every purchase result to IabListener, which decides what a finished purchase
     * unlocks.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            IabListener.onIabPurchaseFinished(result, purchase);
        }
    };

	/**
	 * Shows the upgrade dialog. The confirm button starts the purchase flow and falls back to a
	 * billing-unavailable info dialog if the call throws; both buttons dismiss the dialog.
	 */
	void showUpgradeDialog() {
		DialogManager.showUpgradeDialog(
			R.layout.upgrade_dialog,
			this,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IabHelper iabHelper = App.getIabHelper();
					try {
						// The request code 10101 comes back through onActivityResult, where
						// iabHelper.handleActivityResult gets the first chance to consume it.
						iabHelper.launchPurchaseFlow(CameraActivity.this, "pdf_output", 10101, onIabPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
					}
					catch(Exception e) {
						DialogManager.showInfoDialog(CameraActivity.this, R.string.error,
								String.format(getString(R.string.billing_unavailable), getString(R.string.app_name)), null);
					}

					dialog.dismiss();
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			},
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
	}

	/**
	 * Passes touch events that no view consumed on to the gesture detectors.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)  {
		// Gestures only see events that no view consumed, so taps on buttons never trigger focus
		// or zoom.
		boolean ret = super.dispatchTouchEvent(ev);
		if (!ret) {
			doGestureDetector(ev);
		}

		return ret;
	}

	/**
	 * The scale detector runs first and the gesture detector second. Either may be null before the
	 * first preview frame or after onPause, and then events are dropped.
	 */
	private void doGestureDetector(MotionEvent ev) {
		if(m_ScaleGestureDetector != null) {
			m_ScaleGestureDetector.onTouchEvent(ev);
		}

		if(m_GestureDetector != null) {
			m_GestureDetector.onTouchEvent(ev);
		}
	}

	private void doFocus() {
		// Clearing the snapshot flag lets hideFocus schedule the return to continuous focus once
		// this focus finishes.
		m_mutexSnapShot.set(false);
        // Nothing happens without focus support; m_bIsFocusing is not set, so later taps can try
        // again.
        if (!m_CameraManager.isFocusSupported()) { // judges auto focus or focus mode
			Log.d(TAG, "the device doesn't support auto focus and focus area.");
			return;
		}

        if (m_bIsFocusing.get()) {
			Log.d(TAG, "camera is already focusing...");
			return;
		}

        // Claimed before touching the camera so that a second tap during this call is refused.
        m_bIsFocusing.set(true);

		// Each block reads the parameters, changes them and writes them back, so the focus area is
		// applied before the metering area is read. Both blocks need a prior tap to have set
		// m_rectFocusArea.
		if(m_CameraManager.isFocusAreaSupported() && m_rectFocusArea != null) {
            m_CameraManager.getParameters();
            m_CameraManager.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            m_CameraManager.setFocusArea(m_rectFocusArea, 1000); // set focus area and weight
            m_CameraManager.setParameters();
		}

		if(m_CameraManager.isMeteringAreaSupported() && m_rectFocusArea != null) {
            m_CameraManager.getParameters();
            m_CameraManager.setMeteringAreas(m_rectFocusArea);
            m_CameraManager.setParameters();
		}

		// Starts autofocus; AutoFocusCallback records the result and calls hideFocus when the
		// camera reports back.
		m_CameraManager.setFocus(m_AutoFocusCallback);
		// The animation must finish before hideFocus shows the result; FocusAnimationListener sets
		// this back to true.
		m_bIsFocusAnimCompleted.set(false);

        if (m_imgFocus != null) {
			m_imgFocus.setBackgroundResource(R.drawable.focus);
            if (m_animFocusing != null) {
				m_imgFocus.startAnimation(m_animFocusing);
            }
		}
	}

	/**
	 * Removing before posting keeps at most one pending reset, so each new focus restarts the
	 * countdown. Without a surface container no reset is scheduled.
	 */
	private void setTimerResetFocusMode(long delayMillis) {
        if (m_SurfaceviewContainer != null) {
            m_SurfaceviewContainer.removeCallbacks(mFocusResetCallback);
            m_SurfaceviewContainer.postDelayed(mFocusResetCallback, delayMillis);
		}
	}

    /**
     * Runs FOCUS_RESET_TIME (3000 ms) after a focus that was not followed by a snapshot: it
     * cancels the touch focus, clears the focus area and puts the camera back into
     * continuous-picture focus.
     */
    private Runnable mFocusResetCallback = new Runnable() {
		@Override
		public void run() {
            if (m_SurfaceviewContainer != null) {
                m_SurfaceviewContainer.removeCallbacks(mFocusResetCallback);
			}

            m_CameraManager.cancelAutoFocus();
            m_CameraManager.clearFocusArea();
            m_CameraManager.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            m_CameraManager.setParameters();
		}
	};

    /**
     * True while the permission explanation container is visible; surfaceCreated then does not ask
     * for permissions again.
     */
    private boolean isPermissionMsgShown() {
        View permissionMsgView = findViewById(R.id.permissionMsgContainer);
        return ((permissionMsgView != null) && (permissionMsgView.getVisibility() == View.VISIBLE));
    }

    /**
     * Runs once per resume, because onPause clears m_bIsCameraInitCompleted. The capture button is
     * enabled only if external storage is writable, with a long toast otherwise, followed by the
     * low-space check.
     */
    private void setupCameraControl() {
        if (!m_bIsCameraInitCompleted) {
            boolean isCameraEnable = Util.isExternalStorageWritable();
            enableCameraControls(isCameraEnable);

            if (!isCameraEnable) {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.camera_denied_for_storage,
                                getResources().getString(R.string.app_name)),
                        Toast.LENGTH_LONG).show();
            }

            checkAvailableSpace();
            m_bIsCameraInitCompleted = true;
        }
    }

    /**
     * Without flash support initMode is not called and the mode stays as it was, UNKNOWN on first
     * start.
     */
    private void setupFlashlight() {
        if (m_CameraManager.isFlashlightSupported()) {
            mFlashLightMode.initMode(m_CameraManager.getSupportedFlashModes());
        }
    }

    /**
     * Resizes the container and the surface to the preview's aspect ratio within the screen area
     * left free by the title bar and toolbar. The free area loses the bar heights in portrait and
     * the bar widths in landscape, taken from their layout params.
     */
    private void setupPreviewSize(int previewWidth, int previewHeight) {
    	// Resize the height of surface view to follow the preview aspect ratio
    	if (m_previewSurface != null) {
			int		viewWidth = Util.getScreenSize(this)[0];
			int		viewHeight = Util.getScreenSize(this)[1];

			RelativeLayout	title = (RelativeLayout) findViewById(R.id.cameraTitlebar);
			int		title_width = title.getLayoutParams().width;
			int		title_height = title.getLayoutParams().height;
			RelativeLayout	toolbar = (RelativeLayout) findViewById(R.id.cameraToolbar);
			int		toolbar_width = toolbar.getLayoutParams().width;
			int		toolbar_height = toolbar.getLayoutParams().height;

			if (!m_bIsPortrait) {
				viewWidth = viewWidth - title_width - toolbar_width;
			}

			if (m_bIsPortrait) {
				viewHeight = viewHeight - title_height - toolbar_height;
			}

			RelativeLayout.LayoutParams		rlParam = (RelativeLayout.LayoutParams)m_SurfaceviewContainer.getLayoutParams();
			// Full-screen mode: the container fills the free area below the title bar, and the
			// surface gets the size returned by Util.resizeToFitRegion, centered in it.
			if (m_nPreviewSizeMode == 0) { // full screen
	    		float[] src = { previewWidth, previewHeight };
	    		float[] dst = { viewWidth, viewHeight };
	    		float[] scaled = Util.resizeToFitRegion(src, dst);
	    		rlParam.width = (int) dst[0];
	    		rlParam.height = (int) dst[1];
	    		rlParam.setMargins(0, title_height, 0, 0);

	    		m_SurfaceviewContainer.setLayoutParams(rlParam);

	        	RelativeLayout.LayoutParams rlParam2 = (RelativeLayout.LayoutParams)m_previewSurface.getLayoutParams();
	        	rlParam2.width = Math.round(scaled[0]);
	        	rlParam2.height = Math.round(scaled[1]);
	        	rlParam2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

	        	m_previewSurface.setLayoutParams(rlParam2);
			}
			else {
				int 	nSurfaceWidth, nSurfaceHeight;
				// Fit-in mode keeps the ratio against one screen side. Example in portrait: screen
				// 1080 × 1920, title 150 and toolbar 300 high, preview 1080 × 1440 after the swap.
				// Free height is 1470, width 1080 gives height 1440, and the top margin is (1470 −
				// 1440) / 2 + 150 = 165.
				if (m_bIsPortrait) {
					nSurfaceWidth = viewWidth;
					nSurfaceHeight = Math.round(previewHeight * ((float)nSurfaceWidth / (float)previewWidth));
				}
				else {
					nSurfaceHeight = viewHeight;
					nSurfaceWidth = Math.round(previewWidth * ((float)nSurfaceHeight / (float)previewHeight));
				}

				rlParam.width = nSurfaceWidth;
				rlParam.height = nSurfaceHeight;
				// The margin centers the container in the free area, then shifts it past the title
				// bar.
				if (m_bIsPortrait)
					rlParam.setMargins(0, (int)((float)(viewHeight - nSurfaceHeight) / 2) + title_height, 0, 0);
				else
					rlParam.setMargins((int)((float)(viewWidth - nSurfaceWidth) / 2) + title_width, 0, 0, 0);

				m_SurfaceviewContainer.setLayoutParams(rlParam);

	        	RelativeLayout.LayoutParams rlParam2 = (RelativeLayout.LayoutParams)m_previewSurface.getLayoutParams();
	        	rlParam2.width = nSurfaceWidth;
	        	rlParam2.height = nSurfaceHeight;
	        	rlParam2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

	        	m_previewSurface.setLayoutParams(rlParam2);
			}

			// The focus indicator is reset to the square size each time the layout changes.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)m_imgFocus.getLayoutParams();
			layoutParams.width = m_nFocusSize;
			layoutParams.height = m_nFocusSize;
			m_imgFocus.setLayoutParams(layoutParams);
    	}
    }

	/**
	 * Moves the focus indicator to a tap and computes the camera focus area there; ignored while a
	 * focus is running. Without focus or metering area support, the indicator is centered instead.
	 */
	private void updateFocusUI(int x, int y) {
		if (m_imgFocus != null && !m_bIsFocusing.get()) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)m_imgFocus.getLayoutParams();
			boolean isSupportMeteringArea = false;
			if (m_CameraManager.isFocusAreaSupported() ||
					m_CameraManager.isMeteringAreaSupported())
				isSupportMeteringArea = true;

			if(isSupportMeteringArea) {
				if (m_previewSurface != null) {
					// Clamps the center so the square stays inside the surface. With size 135,
					// hSize is 67: a tap at x = 20 becomes 67, and a tap at 1060 on a 1080-wide
					// surface becomes 1013.
					int hSize = m_nFocusSize / 2;
					if (x - hSize < 0) {
						x = hSize;
					}
					else if (x + hSize > m_previewSurface.getWidth()) {
						x = m_previewSurface.getWidth() - hSize;
					}

					if (y - hSize < 0) {
						y = hSize;
					}
					else if (y + hSize > m_previewSurface.getHeight()) {
						y = m_previewSurface.getHeight() - hSize;
					}

					// The area is computed from the clamped center, so it matches where the
					// indicator is drawn.
					m_rectFocusArea = CameraUtil.calculateFocusAreas(x, y, m_nFocusSize, m_previewSurface.getWidth(), m_previewSurface.getHeight(), m_bIsPortrait);

					layoutParams.leftMargin = x - hSize;
					layoutParams.topMargin = y - hSize;
				}
			}
			else {
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}

			m_imgFocus.setLayoutParams(layoutParams);
		}
	}

    /**
     * Posted by hideFocus. It takes the pending snapshot if one was requested, clears the
     * indicator, and releases m_bIsFocusing so a new focus may start.
     */
    private Runnable HideFocusRunnable = new Runnable() {
		@Override
		public void run() {
            if(m_bIsSnapshotAfterFocus == true) {
				doSnapshot();
                m_bIsSnapshotAfterFocus = false;
			}

            if (m_imgFocus != null)
				m_imgFocus.setBackgroundResource(0);

            m_bIsFocusing.set(false);
        }
	};

    /**
     * The low-space check only warns with a toast; the task starts either way. The argument is the
     * import item's index, not an angle.
     */
    private void executePicasso(final int degree)
    {
    	checkAvailableSpace();
    	new PicassoAsyncTask().execute(degree);
    }

    /**
     * Handles one import item: checks memory, copies the file into the source folder, detects page
     * corners, saves a cropped JPEG and records the rows. Each path that returns normally posts
     * UPDATE_IMPORT_PHOTO_THUMBNAIL or CLOSE_IMPORT_PHOTO_DIALOG, so the import loop moves on or
     * stops.
     */
    private class PicassoAsyncTask extends AsyncTask<Integer, Integer, Long> {
    	private int                     m_nImageRealWidth = 0;
    	private int                     m_nImageRealHeight = 0;
    	private int                     m_nCurImageRealWidth = 0;
    	private int                     m_nCurImageRealHeight = 0;
    	private int                     m_nImageColorSpace = 0;

    	@Override
 		protected Long doInBackground(Integer... degree) {
 			// Detect document corners automatically, then crop the photo, and save as a jpg file and insert a
 			// record into DB.

    		final int nCurDegree = degree[0];
    		// degree[0] is used as the index into mImportItem; it is the mCurrentNum value sent
    		// with EXECUTE_PICASSO_AUTO_DETECT.
    		long nMaxMemory = Util.getAvailableMemory(CameraActivity.this);
    		// Estimates 4 bytes per pixel: a 4000 × 3000 image needs 48,000,000 bytes. When less
    		// memory is available the whole import is closed with an error.
    		Point point = ImageUtil.getImageSize((mImportItem.get(nCurDegree)).getData());
    		if(nMaxMemory < point.x*point.y*4) {
    			mImportDialogHandler.sendEmptyMessage(CLOSE_IMPORT_PHOTO_DIALOG);

    			return 1L;
    		}

    		// The picked file is copied with a date-based name, so processing and the stored
    		// source URI use the copy and the original stays where it was.
    		File srcFile   = new File((mImportItem.get(nCurDegree)).getData());
    		String importPath = Util.getSourceFolderPath() + "/" + Util.generateFileNameByDate() + ".jpg";
    		Util.makeFolders(importPath);
    		FileUtil.copyFile(srcFile, new File(importPath));
    		m_PicassoHolder.load();
    		ImageInfo imageInfo = new ImageInfo();
    		boolean success = m_PicassoHolder.setImageSource(importPath, imageInfo);

    		// On a failed load the copy is deleted and the import closed, which skips any
    		// remaining items.
    		if(!success) {
    			m_PicassoHolder.unload();
    			new File(importPath).delete();
    			mImportDialogHandler.sendEmptyMessage(CLOSE_IMPORT_PHOTO_DIALOG);
				return 1L;
			}
    		
    		// The current and real dimensions start equal; convertRotatedPos reads both pairs.
    		m_nImageRealWidth = imageInfo.width;
    		m_nImageRealHeight = imageInfo.height;
    		m_nCurImageRealWidth = m_nImageRealWidth;
    		m_nCurImageRealHeight = m_nImageRealHeight;
    		m_nImageColorSpace = imageInfo.colorspace;
    		
 			Point[] corners = new Point[4];
 			for (int i = 0; i < 4; i++) corners[i] = new Point(0, 0);

			// Orientation is read from the copy's EXIF data; it is written onto the cropped file
			// and used to turn the corners.
			int orientation = ImageUtil.getExifOrientation(importPath);

 			// Fills the four preset points in place with the detected corner positions.
 			m_PicassoHolder.getCornersPos(corners);
 			m_PicassoHolder.setEnhanceMode(2);

 			// Get suggest (w, h) of image
 			int[] width_height = m_PicassoHolder.getSuggestSize();

 			// Generate a unique name of destination file
			String dest = Util.getSkewedFolderPath() + "/" + Util.generateFileNameByDate() + ".jpg";
			Util.makeFolders(dest);

			// The fourth argument is the row stride for 4 bytes per pixel: a suggested width of
			// 2000 gives 8000.
			boolean saved = m_PicassoHolder.saveImage(dest, width_height[0], width_height[1], width_height[0] * 4, m_nImageColorSpace);

			if (saved && !"".equals(dest)) {
	            // Add the photo to the specified album.
	            DocumentManager documentManager = App.getDocumentManager();
				ImageUtil.setExifOrientation(dest, orientation);

				// No album yet: a new one is titled with today's date formatted by the
				// default_album_title pattern, and its ID is kept for the following items and
				// captures.
				if (m_nCurrentAlbumID == -1) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.default_album_title));
					Date        date = new Date();
					String      strDefaultTitle = dateFormat.format(date);

					m_nCurrentAlbumID = documentManager.createAlbum(strDefaultTitle);
				}

				Uri orgUri = Uri.parse(importPath);
				Uri thumbUri = Uri.parse(dest);
				// Corners are turned into the frame of the image as shown after its EXIF rotation
				// before they are stored with the source row.
				convertRotatedPos(corners, orientation);
				long sourceID = documentManager.createSource(orgUri, corners);
				// The photo row links the album, the corners, the cropped file, the source row and
				// the cropped file's modification time.
				documentManager.createPhoto(m_nCurrentAlbumID, corners, thumbUri, 2, 0, sourceID, null, new File(dest).lastModified());
			}

			m_PicassoHolder.unload();
            // Sent even when the save failed, so the loop goes on to the next item rather than
            // stopping.
            mImportDialogHandler.sendEmptyMessage(UPDATE_IMPORT_PHOTO_THUMBNAIL);

			return 1L;
    	}

    	/**
    	 * Orders the corners as top-left, top-right, bottom-right, bottom-left, with y growing
    	 * downward. Example: (10,10), (90,95), (95,12), (5,90) becomes (10,10), (95,12), (90,95),
    	 * (5,90).
    	 */
    	private void adjustPointsOrder(Point[] corners) {
 			int i;
 			
 			// For each of slots 2 and 3, a point in slot 0 or 1 with a larger y is swapped down,
 			// which leaves the two smallest y values in slots 0 and 1.
 			for (i=2; i<4; i++) {
 				for (int j=0; j<2; j++) {
 					if (corners[j].y > corners[i].y) {
 						Point pt = corners[j];
 						corners[j] = corners[i];
 						corners[i] = pt;
 					}
 				}
 			}
 			
 			// The top pair is sorted left to right and the bottom pair right to left, giving a
 			// clockwise order.
 			if (corners[0].x > corners[1].x) {
 				Point pt = corners[0];
 				corners[0] = corners[1];
 				corners[1] = pt;
 			}
 			
 			if (corners[2].x < corners[3].x) {
 				Point pt = corners[2];
 				corners[2] = corners[3];
 				corners[3] = pt;
 			}
    	}
    	
    	/**
    	 * Moves each corner into the frame of the image turned by angle, using the W and H read
    	 * from imageInfo, then reorders the corners with adjustPointsOrder. For 90, (x, y) becomes
    	 * (H − y, x). For 180, it becomes (W − x, H − y). For 270, it becomes (y, W − x). Any
    	 * other angle, such as 0, only reorders the points.
    	 * Example at 90 with W 4000 and H 3000: (100, 200) becomes (2800, 100).
    	 */
    	private void convertRotatedPos(Point[] corners, int angle) {
 			// 0: (0, 0)
 			// 1: (W, 0)
 			// 2: (W, H)
 			// 3: (0, H)
	    	if (angle == 90) {
	    		for (int i=0; i < 4; i++) {
	    			Point pt = corners[i];
	    			// Both arguments are evaluated from the old x and y before set writes them, so
	    			// no temporary point is needed.
	    			pt.set(m_nCurImageRealHeight - corners[i].y, corners[i].x);
	    		}
	    	}
	    	else if (angle == 180) {
	    		for (int i=0; i < 4; i++) {
	    			Point pt = corners[i];
	    			pt.set(m_nImageRealWidth - corners[i].x, m_nImageRealHeight - corners[i].y);
	    		}
	    	}
	    	else if (angle == 270) {
	    		for (int i=0; i < 4; i++) {
	    			Point pt = corners[i];
	    			pt.set(corners[i].y, m_nCurImageRealWidth - corners[i].x);
	    		}
	    	}
			
			adjustPointsOrder(corners);
    	}
    };
    
    /**
     * Creates the source folder if needed, then warns when less than 50 × 1024 × 1024 = 52,428,800
     * bytes are free there. It never blocks the caller.
     */
    private void checkAvailableSpace()
    {
    	File folder = new File(Util.getSourceFolderPath());
	   	if (!folder.exists()) {
	   	     folder.mkdirs();
	   	}
		long nAvailableSpace = ImageCache.getUsableSpace(folder);

		if(nAvailableSpace < 50 * 1024 * 1024) {
			Toast.makeText(this, getResources().getString(R.string.storage_is_full), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Runs a multi-photo import one item at a time. DISPLAY shows item mCurrentNum and queues
     * EXECUTE_PICASSO_AUTO_DETECT, which starts PicassoAsyncTask. That task posts UPDATE on
     * success and CLOSE on failure. UPDATE advances mCurrentNum and loops back to DISPLAY until
     * mImportNumber is reached. The message codes overlap with ActivityHandler's, but they never
     * mix, because each handler only receives messages sent to it.
     */
    private class ImportDialogHandler extends Handler {
		/**
		 * The activity, cast back to Activity to show the error dialog.
		 */
		private Context mContext = null;
		public ImportDialogHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj carries the item index boxed as an Integer. Nothing runs once the dialog has
			// been released in onDestroy.
			case EXECUTE_PICASSO_AUTO_DETECT:
				if(mCustomImportDialog != null) {
					int degree = (Integer)msg.obj;
					executePicasso(degree);
				}
				break;
				
			// If the dialog is no longer showing, the loop stops here and the counters are reset.
			case DISPLAY_IMPORT_PHOTO_TO_DIALOG: {
				if(mCustomImportDialog != null && mCustomImportDialog.isShowing()) {
					mCustomImportDialog.setImportTitle(Integer.toString(mCurrentNum+1), Integer.toString(mImportNumber));
					mCustomImportDialog.setFilePathImage((mImportItem.get(mCurrentNum)).getData());
					// Queued behind the current message, so the title and preview image update
					// before the processing task starts.
					mImportDialogHandler.obtainMessage(EXECUTE_PICASSO_AUTO_DETECT, Integer.valueOf(mCurrentNum)).sendToTarget();
				} else {
					mCurrentNum = 0;
					mImportNumber = 0;
					if(mCustomImportDialog != null)
						mCustomImportDialog.recycleThumbBitmap();
				}
				break;
			}
			case UPDATE_IMPORT_PHOTO_THUMBNAIL: {
				// Reloads the album cursor so Share and the thumbnail list include the new photo.
				reloadAlbumPhotos();
				if(mCustomImportDialog != null) {
					// With 3 items: after index 0, 1 < 3 shows the next item; after index 2, 3 is
					// not below 3, so the counters reset and the dialog closes.
					mCurrentNum++;
					if(mCurrentNum < mImportNumber)
						mImportDialogHandler.sendEmptyMessage(DISPLAY_IMPORT_PHOTO_TO_DIALOG);
					else {
						mCurrentNum = 0;
						mImportNumber = 0;
						if(mCustomImportDialog != null) {
							mCustomImportDialog.recycleThumbBitmap();
							mCustomImportDialog.cancel();
						}
					}
				}
				break;
			}
			// Ends the whole import, skipping remaining items, then queues the error dialog.
			case CLOSE_IMPORT_PHOTO_DIALOG: {
				mCurrentNum = 0;
				mImportNumber = 0;
				if(mCustomImportDialog != null) {
					mCustomImportDialog.recycleThumbBitmap();
					mCustomImportDialog.cancel();
				}
				mImportDialogHandler.sendEmptyMessage(SHOW_ERROR_MESSAGE_DIALOG);
				
				break;
			}
			case SHOW_ERROR_MESSAGE_DIALOG:
				String message = getResources().getString(R.string.cannot_read_image_file, getResources().getString(R.string.app_name));
				DialogManager.showInfoDialog((Activity) mContext, R.string.error, message, null);
				break;
			}
		}
    }

    /**
     * Billing results are offered to the IabHelper first. Results from the editor or the album
     * list carry the album ID under "_id" (-1 when absent) and the picked items under
     * "importPhotos", which start the import loop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IabHelper iabHelper = App.getIabHelper();

        if(iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        else if (requestCode == REQUEST_INTENT_SMART_EDITOR || requestCode == REQUEST_INTENT_IMPORT_PHOTO) {
	    	if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				m_nCurrentAlbumID = bundle.getLong("_id", -1);

				mImportItem = null;
				mImportItem = (ArrayList<ImageItem>) data.getSerializableExtra("importPhotos");

				// Nothing picked: the import dialog is not shown and the counters keep their
				// earlier values.
				if (mImportItem == null || mImportItem.size() == 0)
					return;

				mImportNumber = mImportItem.size();
				mCurrentNum = 0;

		   		if(mCustomImportDialog != null) {
		   			mCustomImportDialog.setCanceledOnTouchOutside(false);
		   			mCustomImportDialog.show();
		   		}
		   		
		   		// Starts the loop with item 0; ImportDialogHandler takes it from here.
		   		mImportDialogHandler.sendEmptyMessage(DISPLAY_IMPORT_PHOTO_TO_DIALOG);
	    	}
    	} else if (requestCode == CustomSharePopupMenu.REQUEST_INTENT_SHARE_PDF) {
            if (m_CustomSharePopupMenu != null) {
                m_CustomSharePopupMenu.closeProgressDlg();
            }
        }
    }

    /**
     * An open settings bar is closed first. As the task root, the first back press only shows a
     * toast and arms mDoubleBackPressed for 2500 ms; a second press within that time leaves. When
     * not the task root, back works at once.
     */
    @Override
    public void onBackPressed() {
    	if (m_cameraSettingBar.getVisibility() == View.VISIBLE ) {
			showCameraSettingBar(false);
    	}
		else if (mDoubleBackPressed || !isTaskRoot()) {
			super.onBackPressed();
		}
		else {
			mDoubleBackPressed = true;

			Toast.makeText(this, R.string.tap_back_again_to_exit, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mDoubleBackPressed = false;
				}
			}, 2500);
		}
    }

    /**
     * Handles the settings popup items; after any item the popup is dismissed.
     */
    private View.OnClickListener onClickMoreMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
				case R.id.menuItemCreatePDF:
					if (checkStoragePermission()) {
						Intent intent = new Intent(CameraActivity.this, MediaPickerActivity.class);
						String skewedFolderPath = Util.getSkewedFolderPath();
						intent.putExtra("mediapicker.createPdfMode", true);
						// When the skewed folder holds no JPEGs, the picker opens on the
						// all-photos entry instead.
						if (FileUtil.isFolderEmptyWithJPEGFiles(skewedFolderPath)) {
							intent.putExtra("mediapicker.browseFolder", getString(R.string.all_photos));
						} else {
							intent.putExtra("mediapicker.browseFolder", skewedFolderPath);
						}
						startActivity(intent);
					}
					break;

				case R.id.menuItemAlbum:
					if (checkStoragePermission()) {
						Intent intent = new Intent(CameraActivity.this, MediaPickerActivity.class);
						startActivity(intent);
					}
					break;

                case R.id.menuItemPdfLibrary:
					if (checkStoragePermission()) {
						gotoPdfLibrary();
					}
                    break;

                case R.id.menuItemSetting: {
                    Intent intent = new Intent(CameraActivity.this, SettingActivity2.class);
                    Bundle b = new Bundle();
                    // Settings receive the camera's supported picture sizes as strings, to offer
                    // them as resolutions.
                    b.putStringArray("camera_resolution", CameraUtil.genResolutionStrList(m_CameraManager.getSupportedPictureSizes()));
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                }

                case R.id.menuItemUpgrade:
                    showUpgradeDialog();
                    break;

                case R.id.menuItemAbout:
                    startActivity(new Intent(CameraActivity.this, InfoActivity.class));
                    break;
            }

            m_CustomSettingPopupMenu.dismiss();
		}
    };

    private void gotoPdfLibrary() {
        Intent gotoPdfLibraryIntent = new Intent(CameraActivity.this, PdfListActivity.class);
        startActivity(gotoPdfLibraryIntent);
    }

    // Permission check
    private boolean checkStoragePermission() {
		boolean isStoragePermissionGranted = true;
		// check storage permission
		if (!PermissionCenter.isWriteStorageGranted(CameraActivity.this)
				&& !PermissionCenter.canRequestStoragePermission(CameraActivity.this)) {
			goToAppSetting(getString(R.string.permission_fail_file_alert));
			isStoragePermissionGranted = false;
		}
		return isStoragePermissionGranted;
	}

	/**
	 * The setting button's selected state mirrors the bar's visibility, which is what the button's
	 * click toggles.
	 */
	private void showCameraSettingBar(boolean show) {
		m_cameraSettingBar.setVisibility(show? View.VISIBLE : View.GONE);
		m_btnCameraBottomSetting.setSelected(show);
	}

    /**
     * Opens the viewer on the current album at the tapped position.
     */
    private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // Show the photos of the current album, starting at the selected one.
            Intent intent = new Intent(CameraActivity.this, ViewPhotoActivity.class);
            intent.putExtra("_id", m_nCurrentAlbumID);
            intent.putExtra("position", pos);
            startActivity(intent);
        }
    };

	/**
	 * Cancels any pending focus reset, marks a snapshot in progress so hideFocus will not schedule
	 * one, disables capture and takes the picture. A shutter callback is passed only when the
	 * shutter sound is on, and only a JPEG callback is requested.
	 */
	private void doSnapshot()
	{
		if (m_nProcessMode == 2) {

		}

		m_SurfaceviewContainer.removeCallbacks(mFocusResetCallback);
		m_mutexSnapShot.set(true);
		enableCameraControls(false);
        m_CameraManager.enableShutterSound(m_enableShutterSound);
        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
				public void onShutter() {

				}
            };
        m_CameraManager.takePicture(( m_enableShutterSound ? shutterCallback : null ), null, null, onJpegPictureCallback);
	}

    /**
     * Saves the JPEG at once when storage is granted. Otherwise the bytes are kept in mPictureData
     * and permission is requested; onRequestPermissionsResult then saves or drops them.
     */
    private Camera.PictureCallback onJpegPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (PermissionCenter.isWriteStorageGranted(CameraActivity.this)) {
				runAfterTakePictureTask(data);
			} else {
				mPictureData = data;
				if (PermissionCenter.canRequestStoragePermission(CameraActivity.this)) {
					PermissionCenter.request_WriteStorage_Permissions(CameraActivity.this);
				} else {
					goToAppSetting(getString(R.string.permission_fail_file_alert));
				}
			}
		}
	};

    /**
     * Only the capture button is toggled; other controls stay as they are.
     */
    private void enableCameraControls(boolean enable) {
		ImageButton captureButton = (ImageButton) findViewById(R.id.btnCameraCapture);
		if (captureButton != null) {
			captureButton.setEnabled(enable);
		}
	}

    private class ActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Sent by SmartNoteTask on each normal exit, successful or not, to re-enable
				// capture and refresh the album cursor.
				case AUTO_SMART_NOTE_COMPLETE:
					enableCameraControls(true);
					hideLoading();
					reloadAlbumPhotos();
					break;

                case HIDE_FOCUS_INDICATOR:
                    if (m_imgFocus != null) {
						m_imgFocus.setBackgroundResource(0);
                    }
                    break;
                    
				// Runs on the UI thread after start-up. The preview size is swapped in portrait,
				// so a 1440 × 1080 preview is laid out as 1080 × 1440; a value of 3 from
				// Util.getScreenOrientation is swapped the same way.
				case CAMERA_START_UP_COMPLETE: {
					Camera.Size previewSize = m_CameraManager.getPreviewSize();
					if (previewSize != null) {
						int orientation = Util.getScreenOrientation(CameraActivity.this);
						int[] size = new int[] { previewSize.width, previewSize.height };

						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							size[0] = previewSize.height;
							size[1] = previewSize.width;
						}
						else if (orientation == 3) {
							size[0] = previewSize.height;
							size[1] = previewSize.width;
						}

						setupPreviewSize(size[0], size[1]);
	                    updateFlashlightButton(false, -1);
	                    activeFlashlight();
					}
                    break;
				}

                // Sent when opening fails or the camera reports an error: the flash button is
                // updated, the camera released and an error dialog shown.
                case CAN_NOT_CONNECT_CAMERA: {
                    updateFlashlightButton(false, -1);
                    releaseCamera();
                    String pMessage = getResources().getString(R.string.cannot_connect_to_camera, getResources().getString(R.string.app_name));
                    DialogManager.showInfoDialog(CameraActivity.this, R.string.error, pMessage, null);
                    break;
                }

				case NO_AVAILABLE_CAMERA:
                    DialogManager.showInfoDialog(CameraActivity.this, R.string.error, R.string.no_camera, null);
					break;

				default:
					break;
			}
		}
    }

    /**
     * Decides between portrait and landscape from rotation and screen size and locks the activity
     * to it. At rotation 0 or 180 a screen no wider than tall is portrait; at 90 or 270 a screen
     * no taller than wide is portrait. The listener is created disabled.
     */
    private boolean lockOrientation() {
        boolean isPortrait = false;

        int orientation = getWindowManager().getDefaultDisplay().getRotation();
        int width = Util.getScreenSize(this)[0];
        int height = Util.getScreenSize(this)[1];

        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            if (width <= height)
                isPortrait = true;
        }
        else {
            if (width >= height)
                isPortrait = true;
        }

        if (isPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        m_OrientationListener = new OrientationEventListener(CameraActivity.this) {

			@Override
			public void onOrientationChanged(int rotation) {
			}
		};

		m_OrientationListener.disable();

        return isPortrait;
    }

    /**
     * Runs once per process, guarded by the static hasInitModule, and initialises the analytics,
     * crash report and ad helpers and starts the notice task.
     */
    private void initModules() {
        if (!hasInitModule) {
            hasInitModule = true;

            FlurryUtil.init(getApplicationContext());
            CrashReport.init(getApplicationContext());
            AdUtil.init(getApplicationContext());
            String srCode = getString(R.string.SR_NUMBER);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            InitNoticeTask initNoticeTask = new InitNoticeTask(windowManager, srCode);
            initNoticeTask.execute();
        }
    }

    /**
     * Modules are initialised from onPass only; onAccept does nothing here.
     */
    private GDPRHandler.ConfirmPageCallBack confirmPageCallBack = new GDPRHandler.ConfirmPageCallBack() {
        @Override
        public void onAccept() {
        }

        @Override
        public void onPass() {
            initModules();
        }
    };

    /**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The callback is registered before the consent check in onResume so that onPass can reach
        // initModules.
        GDPRHandler.setConfirmPageCallBack(confirmPageCallBack);

		setContentView(R.layout.activity_camera);

		// Focus Window Ratio
		m_nFocusSize = Util.getScreenSize(this)[0] / 8;

        // Found or created before anything reads mRetainedCamera, since onResume sets its album
        // ID.
        mRetainedCamera = RetainedFragment.findOrCreateRetainFragment(getSupportFragmentManager());
		// Receive the current album ID
		m_nCurrentAlbumID = getIntent().getLongExtra("_id", -1);
		
		m_SurfaceviewContainer = (RelativeLayout) findViewById(R.id.surfaceview_container);

        m_cameraSettingBar = findViewById(R.id.cameraSettingBar);
		m_btnCameraBottomSetting = (ImageButton) findViewById(R.id.btnCameraBottomSetting);

        m_CustomSettingPopupMenu = new CustomSettingPopupMenu(this);
        m_CustomSettingPopupMenu.setOnClickListener(onClickMoreMenu);

		m_CustomSharePopupMenu = new CustomSharePopupMenu(this);
		
		// -1 until OnOrientationChange reports the first angle.
		m_nOrientation = -1;

		// Created once per activity; onActivityResult shows it and ImportDialogHandler closes it.
		mCustomImportDialog = new CustomImportDialog(this);

        // Paired with AdUtil.clearAdRule in onDestroy.
        AdUtil.addAdRule(EditorFragment.SaveInSmartNoteAdRule.RULE);

        // Old folders are migrated here only if storage is already granted; otherwise this happens
        // when the grant arrives in onRequestPermissionsResult.
        if (PermissionCenter.isWriteStorageGranted(CameraActivity.this)) {
            moveOldPDFFolderIfNeeded();
			moveOldJPEGFolderIfNeeded();
        }
    }

    /**
     * Called when the JPEG move ends. The thumbnail is refreshed either way, and a success dialog
     * appears only when the move succeeded.
     */
    FileUtil.FileUtilCallback fileUtilCallback = new FileUtil.FileUtilCallback() {
        @Override
        public void onFileMoved(Boolean result) {
            setupThumbnail();
            Log.d(TAG, "onFileMoved: " + (result ? "succeed" : "fail"));
            if (result) {
                DialogManager.showInfoDialogWithCenterBtn(CameraActivity.this,
                        CameraActivity.this.getText(R.string.file_move_success),
                        R.string.got_it, null);
            }
        }
    };

    /**
     * If the old source folder holds JPEGs, the new folder is created (and media-scanned when
     * newly made) and the files moved; the flag makes the next thumbnail refresh wait for
     * fileUtilCallback.
     */
    private void moveOldJPEGFolderIfNeeded() {
        String oldFilePath = Util.getRootPath() + "/YouCam Snap/.SourceImage";
        if (!FileUtil.isFolderEmptyWithJPEGFiles(oldFilePath)) {
            // move old folder to new folder
            File file = new File(Util.getSkewedFolderPath());
            if (file.mkdirs()) {
                FileUtil.scanFile(file.getPath());
            }
            FileUtil.moveJPEGFilesBetweenFolders(oldFilePath, Util.getSkewedFolderPath(), fileUtilCallback);
            moveJPEGFilesFromOldFolder = true;
        }
    }

    /**
     * Same check for PDF files, without a callback or thumbnail refresh.
     */
    private void moveOldPDFFolderIfNeeded() {
        String oldFilePath = Util.getRootPath() + "/YouCam Snap/PDF";
        if (!FileUtil.isFolderEmptyWithPDFFiles(oldFilePath)) {
            // move old folder to new folder
            File file = new File(Util.getPdfFolderPath());
            if (file.mkdirs()) {
                FileUtil.scanFile(file.getPath());
            }
            FileUtil.movePDFFilesInFolder(oldFilePath, Util.getPdfFolderPath());
        }
    }

    /**
     * Drops references to dialogs, menus and import state, empties the flash mode list and removes
     * the ad rule added in onCreate.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		hideLoading();
        m_CustomSettingPopupMenu = null;
		m_CustomSharePopupMenu = null;
		m_OrientationListener = null;
		mImportNumber = 0;
		mImportItem = null;
		mCurrentNum = 0;
		mCustomImportDialog = null;
		mFlashLightMode.allModes.clear();
        AdUtil.clearAdRule();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware camera key presses the capture button only while it is enabled, and is
		// always consumed.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			View captureButton = (ImageButton) findViewById(R.id.btnCameraCapture);
			if (captureButton != null && captureButton.isEnabled())
				captureButton.performClick();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    /**
     * Cancels a running start-up, resets the flags so setupCameraControl runs again next time,
     * stops sensors and focus timers, drops the gesture detectors so touches do nothing, releases
     * the camera and detaches every listener. The surface and focus views are removed here and
     * rebuilt in onResume.
     */
    @Override
	protected void onPause() {
		super.onPause();

		if (m_CameraStartUpTask != null) {
            m_CameraStartUpTask.cancel(true);
		}

        // Lets setupCameraControl run again after the next preview starts.
        m_bIsCameraInitCompleted = false;

        SensorUtil.unregisterReceiver(onOriChange);
        m_Handler.sendEmptyMessage(HIDE_FOCUS_INDICATOR);
        m_bIsFocusing.set(false);
        m_GestureDetector = null;
        m_ScaleGestureDetector = null;
        m_AutoFocusCallback = null;

		if (m_animFocusing != null) {
            m_animFocusing.setAnimationListener(null);
            m_animFocusing = null;
		}

		m_Handler.removeCallbacks(HideFocusRunnable);

        releaseCamera();

        findViewById(R.id.btnCameraMore).setOnClickListener(null);
        findViewById(R.id.btnCameraCapture).setOnClickListener(null);
        findViewById(R.id.btnCameraGallery).setOnClickListener(null);
        findViewById(R.id.btnCameraGallery).setOnTouchListener(null);
        findViewById(R.id.btnCameraGalleryText).setOnTouchListener(null);
        findViewById(R.id.btnCameraGalleryIcon).setOnTouchListener(null);

        findViewById(R.id.btnCameraFlashlight).setOnClickListener(null);
        findViewById(R.id.btnCameraFlashlight).setOnTouchListener(null);
        findViewById(R.id.btnCameraFlashlightText).setOnTouchListener(null);
        findViewById(R.id.btnCameraFlashlightIcon).setOnTouchListener(null);

        // Removing the surface view destroys its surface; the new view added in onResume triggers
        // surfaceCreated, which restarts the camera.
        m_SurfaceviewContainer.removeCallbacks(mFocusResetCallback);
        m_SurfaceviewContainer.removeView(m_imgFocus);
        m_SurfaceviewContainer.removeView(m_previewSurface);

        // The old holder must stop calling back into the activity after its view is gone.
        m_previewSurfaceHolder.removeCallback(this);
        m_previewSurfaceHolder = null;
        m_imgFocus = null;
        m_previewSurface = null;
    }

    /**
     * Synchronized because the UI thread and CameraStartUpTask's background thread, on
     * cancellation, both call it. Callbacks are cleared before the preview stops and the camera is
     * released.
     */
    private void releaseCamera() {
        synchronized (this) {
			m_fCurScaleFactor = 1.0f;
            m_CameraManager.setCameraErrorCallback(null);
            m_CameraManager.setPreviewCallback(null);
            m_CameraManager.stopPreview();
            m_CameraManager.release();
		}
	}

	/**
	 * m_mutexClicked lets one onClick run at a time; for capture it stays set until
	 * AfterTakePictureTask clears it. m_mutexSnapShot is true from doSnapshot until the next
	 * doFocus.
	 */
	private AtomicBoolean m_mutexClicked = new AtomicBoolean(false);
	private AtomicBoolean m_mutexSnapShot = new AtomicBoolean(false);
    @Override
    public void onClick(View v) {
		if (m_mutexClicked.get())
			return;

		// The compare-and-set makes the check and the claim one atomic step, so two clicks cannot
		// both pass.
		if (!m_mutexClicked.compareAndSet(false, true)) {
			Log.w(TAG, "app should only execute one command at once.");
			return;
		}

		switch (v.getId()) {
			case R.id.textTurnOnPermission: {
				// Starts the camera if it is granted; otherwise requests camera plus storage when
				// storage is also missing, or camera alone. When no request is possible, the
				// app-settings screen opens.
				if (PermissionCenter.isCameraGranted(this)) {
					startupCamera();
				} else if (!PermissionCenter.isWriteStorageGranted(this)){
					if (PermissionCenter.canRequestStoragePermission(this) || PermissionCenter.canRequestCameraPermission(this)) {
						PermissionCenter.request_Camera_WriteStorage_Permissions(this);
					} else {
						goToAppSetting(getString(R.string.permission_fail_camera_alert));
					}
				} else {
					if (PermissionCenter.canRequestCameraPermission(this)) {
						PermissionCenter.request_Camera_Permissions(this);
					} else {
						goToAppSetting(getString(R.string.permission_fail_camera_alert));
					}
				}
				break;
			}

			case R.id.btnCameraLibrary: {
				// When the activity was opened with from_add_photo, it returns to its caller with
				// go_to_album_list instead of opening the album screen itself.
				if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("from_add_photo")) {
					Intent data = new Intent();
					data.putExtra("go_to_album_list", true);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					startActivity(new Intent(CameraActivity.this, AlbumActivity.class));
				}
				break;
			}

			case R.id.btnCameraMore: {
				if (m_CustomSettingPopupMenu != null)
					m_CustomSettingPopupMenu.show(v, m_nOrientation);
				
				showCameraSettingBar(false);

				break;
			}

			case R.id.btnCameraGallery: {

                // Without storage access, the request carries the FROM_ADD_BTN code so a grant
                // resumes opening the album list.
                if (!PermissionCenter.isWriteStorageGranted(CameraActivity.this)) {
                    // check storage permission
                    PermissionCenter.request_WriteStorage_Permissions(
                            CameraActivity.this,
                            REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FROM_ADD_BTN);
                } else {
                    Intent browseAlbumIntent = new Intent(CameraActivity.this, AlbumListActivity.class);
                    browseAlbumIntent.putExtra("_id", m_nCurrentAlbumID);

                    startActivityForResult(browseAlbumIntent, REQUEST_INTENT_IMPORT_PHOTO);
                }
                break;
            }

            case R.id.btnCameraThumbnail: {
				if (checkStoragePermission()) {
					// Opens the editor on the last known JPEG only when the skewed folder has one
					// and mLatestFilePath is set; otherwise the picker opens on all photos. Either
					// way the button stays disabled until onResume re-enables it.
					if (FileUtil.getLatestJPGFile(new File(Util.getSkewedFolderPath())) != null && !TextUtils.isEmpty(mLatestFilePath)) {
						m_strSourceFileName = mLatestFilePath;
						Intent intent = new Intent(this, EditorActivity.class);
						intent.putExtra("c.c.y.EF.sf", "camera");
						intent.putExtra("c.c.y.EF.em", 1);
						intent.putExtra("c.c.y.EF.fp", m_strSourceFileName);
						startActivityForResult(intent, REQUEST_INTENT_SMART_EDITOR);
						v.setEnabled(false);
					} else {
						m_strSourceFileName = "";
						Intent intent = new Intent(getBaseContext(), MediaPickerActivity.class);
						intent.putExtra("mediapicker.browseFolder", getString(R.string.all_photos));
						startActivity(intent);
						v.setEnabled(false);
					}
				}
				break;
			}

			case R.id.btnCameraCapture: {
				// Disabled first so a second tap cannot start another picture; the click lock also
				// stays held, see below.
				enableCameraControls(false);
				doSnapshot();
				break;
			}

            case R.id.btnCameraBottomSetting: {
				showCameraSettingBar(! v.isSelected());
				break;
			}

            case R.id.btnCameraFlashlight: {
				// The next supported mode is chosen and stored, then applied to the camera.
				moveNextFlashlightMode();
				activeFlashlight();
                break;
            }

            case R.id.btnCameraGrid: {
				v.setSelected(!v.isSelected());
				findViewById(R.id.cameraCartesian).setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
				break;
			}

            case R.id.btnCameraSave: {
				// Renames the current album, then sets the ID to -1 so the next capture starts a
				// new album and the reload empties the share cursor. Opened with from_add_photo,
				// it then returns go_to_camera to the caller.
				if (m_nCurrentAlbumID != -1) {
					DialogManager.showRenameDialog(this, R.string.save_document, DocUtil.getAlbumName(m_nCurrentAlbumID),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String albumName = ((EditText) ((Dialog) dialog).findViewById(R.id.editTextRename)).getText().toString();
								App.getDocumentManager().updateAlbum(m_nCurrentAlbumID, albumName);
								dialog.dismiss();
								m_nCurrentAlbumID = -1;
								reloadAlbumPhotos();
								if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("from_add_photo")) {
									Intent data = new Intent();
									data.putExtra("go_to_camera", true);
									setResult(Activity.RESULT_OK, data);
									finish();
								}
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				} else {
					Log.w(TAG, "album is not created.");
				}

				break;
			}
            case R.id.btnCameraShare: {
				// The request is made, but the share menu still opens below; if the grant is
				// refused, onRequestPermissionsResult dismisses the menu.
				if (!PermissionCenter.isWriteStorageGranted(CameraActivity.this)) {
					// check storage permission
					PermissionCenter.request_WriteStorage_Permissions(
							CameraActivity.this,
							REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE);
				}
				// Builds one SharedMedia holding every photo of the current album, with its
				// comment, from the retained cursor's uri and comments columns.
				SharedMedia media = new SharedMedia();
				media.strAlbumName = DocUtil.getAlbumName(m_nCurrentAlbumID);

				ArrayList<String> listImagePath = new ArrayList<String>();
				ArrayList<String> listImageComment = new ArrayList<String>();
				Cursor mCursor = mRetainedCamera.adapter.getCursor();
				// The cursor is shared with the adapter and may be anywhere, so it is rewound
				// before walking it.
				mCursor.moveToPosition(-1);
				while(mCursor.moveToNext()) {
					listImagePath.add(mCursor.getString(mCursor.getColumnIndex("uri")));
					listImageComment.add(mCursor.getString(mCursor.getColumnIndex("comments")));
				}

				for(int i = 0; i < listImagePath.size(); i++ ) {
					Uri androidUri = Uri.fromFile(new File(listImagePath.get(i)));
					media.listSharedMedia.add(androidUri);
					media.listSharedComments.add(listImageComment.get(i));
				}
				ArrayList<SharedMedia> listMedia = new ArrayList<>();
				listMedia.add(media);
				m_CustomSharePopupMenu.setSharedMedia(listMedia);
				m_CustomSharePopupMenu.show(v, Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
				break;
			}
		}

		// The capture click keeps the lock; AfterTakePictureTask releases it after the file is
		// saved.
		if (v.getId() != R.id.btnCameraCapture) {
			m_mutexClicked.set(false);
		}

    }

    /**
     * Skipped while the mode is UNKNOWN, that is before setupFlashlight has chosen one.
     */
    private void activeFlashlight() {
        if (m_CameraManager.isFlashlightSupported() && !(FlashlightStatus.UNKNOWN == mFlashLightMode.currentMode)) {
            m_CameraManager.setFlashMode(mFlashLightMode.currentMode.NAME);
            m_CameraManager.setParameters();
        }
    }

    private void moveNextFlashlightMode() {
        if (mFlashLightMode.allModes.size() > 0) {
            mFlashLightMode.moveNextState();
            // The mode's ID is stored so initMode restores it on the next camera start.
            m_PreferenceHolder.setValue("pref_camera_flashlight_mode_key", String.valueOf(mFlashLightMode.currentMode.ID));
            updateFlashlightButton(false, -1);
        }
    }

    /**
     * Shared by the gallery button, its icon and its label. On press it builds a hit region from
     * the touched child grown toward the button's size; lifting inside that region clicks the
     * button. Returning false lets the views still receive the events.
     */
    private View.OnTouchListener onGalleryButtonStateChanged = new View.OnTouchListener() {
        private Rect    region = new Rect(0, 0, 0, 0);
        private boolean bIsOutside = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button) findViewById(R.id.btnCameraGallery);
            ImageView buttonIcon = (ImageView) findViewById(R.id.btnCameraGalleryIcon);
            TextView textLabel = (TextView) findViewById(R.id.btnCameraGalleryText);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Icon example: button 200 wide and icon 80 wide give rx = 60, so the region
                    // extends 60 pixels on both sides. The label region grows only half as much on
                    // the right.
                    if (v.getId() == R.id.btnCameraGalleryIcon) {
                        // Enlarge the bounding-box, because the text label belongs to the icon button.
                        int rx = (btn.getWidth() - buttonIcon.getWidth()) / 2;
                        int ry = (btn.getHeight() - buttonIcon.getHeight()) / 2;
                        region.set(v.getLeft() - rx, v.getTop() - ry, v.getRight() + rx, v.getBottom() + ry);
                        bIsOutside = false;
                    } else if (v.getId() == R.id.btnCameraGalleryText) {
                        // Enlarge the bounding-box, because the text label belongs to the icon button.
                        int rx = (btn.getWidth() - textLabel.getWidth()) / 2;
                        int ry = (btn.getHeight() - textLabel.getHeight()) / 2;
                        region.set(v.getLeft() - rx, v.getTop() - ry, v.getRight() + rx / 2, v.getBottom() + ry);
                        bIsOutside = false;
                    } else if (v.getId() == R.id.btnCameraGallery) {
                        region.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    }

                    buttonIcon.setImageResource(R.drawable.btn_gallery_p);
                    updateGalleryButton(MotionEvent.ACTION_DOWN);
                    break;

                case MotionEvent.ACTION_UP:
                    if (!bIsOutside) {
                        // Touch coordinates are local, so the view's left and top are added to
                        // compare them in the parent's frame, where region lives.
                        if (region.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            btn.performClick();
                        }
                    }

                    buttonIcon.setImageResource(R.drawable.btn_gallery);
                    updateGalleryButton(MotionEvent.ACTION_UP);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Leaving the region cancels the press look and the pending click.
                    if (!region.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        updateGalleryButton(MotionEvent.ACTION_MOVE);
                        buttonIcon.setImageResource(R.drawable.btn_gallery);
                        bIsOutside = true;
                    }
                    break;
            }

            return false;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
		// Touch listener of the preview surface; returning true keeps the surface receiving the
		// rest of each gesture.
		doGestureDetector(event);

		return true;

    }

	/**
	 * A tap first closes an open settings bar and does nothing else. Otherwise taps and long
	 * presses move the focus indicator to the touch and start a focus.
	 */
	class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (m_cameraSettingBar.getVisibility() == View.VISIBLE) {
				showCameraSettingBar(false);
				return super.onSingleTapUp(e);
			}

            // Cleared so a tap restarts focus even while an earlier one runs, since updateFocusUI
            // and doFocus both refuse while the flag is set. A long press does not clear it.
            m_bIsFocusing.set(false);
            _doFocus(e);
			
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			_doFocus(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		private void _doFocus(MotionEvent e) {
			updateFocusUI((int)e.getX(), (int)e.getY());
			doFocus();
		}
	}

    /**
     * Maps finger distance to zoom. At start the distance and factor are recorded; each step adds
     * the distance change divided by the screen width. Example with width 1080: spreading by 540
     * gives 1.0 + 0.5 = 1.5.
     */
    class SimpleScaleGestureListener extends CustomScaleGestureDetector.CustomSimpleOnScaleGestureListener {
		float fOriginal = m_fCurScaleFactor;
		float fStartDistance = 0.0f;
		float fRatio = 1.0f;
		float fFactor = 1.0f;
		int   nBaseDistance = Util.getScreenSize(CameraActivity.this)[0];

		@Override
		public boolean onScale(CustomScaleGestureDetector detector) {
			float fDistance = detector.getDistance();
			float fRatio = (fDistance - fStartDistance) / nBaseDistance;
			m_fCurScaleFactor = fOriginal + fRatio;
			m_fCurScaleFactor = Math.max(MIN_ZOOM_VALUE, Math.min(m_fCurScaleFactor, MAX_ZOOM_VALUE));
			// fFactor turns the factor into a zoom index: with a max zoom of 40, 40 / 0.8 = 50,
			// and 1.5 gives (1.5 − 1.0) × 50 = 25.
			int nZoom = (int) ((m_fCurScaleFactor - MIN_ZOOM_VALUE) * fFactor);
            if (m_CameraManager.isZoomSupported()) {
                m_CameraManager.setZoom(nZoom);

                m_CameraManager.setParameters();
			}

			return true;
		}

		@Override
        public boolean onScaleBegin(CustomScaleGestureDetector detector) {
            // A pinch abandons any running focus: indicator cleared, result reset and both flags
            // released, so a later focus can start.
            if (m_bIsFocusing.get()) {
                if (m_imgFocus != null) {
					m_imgFocus.setBackgroundResource(0);
                }

                m_nFocusResult = 0;
                m_bIsFocusAnimCompleted.set(true);
                m_bIsFocusing.set(false);
            }

			fStartDistance = detector.getDistance();
			fOriginal = m_fCurScaleFactor;
            // Computed per gesture so the 1.0 to 1.8 range always spans the current camera's full
            // zoom index range.
            fFactor = m_CameraManager.getMaxZoom() / (MAX_ZOOM_VALUE - MIN_ZOOM_VALUE);

			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(CustomScaleGestureDetector detector) {
			// Auto focus here
            if (m_CameraManager.isAutoFocusSupported() && m_previewSurface != null) {
				// After a pinch, focus is retried at the center of the preview.
				updateFocusUI(m_previewSurface.getWidth() / 2, m_previewSurface.getHeight() / 2);
				doFocus();
			}
		}
	}

	/**
	 * Marks the focusing animation as done and lets hideFocus show the result if the camera has
	 * already answered.
	 */
	class FocusAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			m_bIsFocusAnimCompleted.set(true);
			hideFocus();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Called by both the animation end and the autofocus callback; it acts only when both are
	 * done. It shows the success or error image, posts HideFocusRunnable, resets the result and,
	 * unless a snapshot is in progress, schedules the return to continuous focus.
	 */
	private void hideFocus() {
		if (this.m_nFocusResult == 0 || !this.m_bIsFocusAnimCompleted.get())
			return;

        if (m_bIsFocusing.get()) {
            if (this.m_nFocusResult == 1) { // focus succeeded
                if ((m_SurfaceviewContainer != null) && (m_imgFocus != null)) {
					RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams)m_SurfaceviewContainer.getLayoutParams();
					RelativeLayout.LayoutParams rParam = (RelativeLayout.LayoutParams)m_imgFocus.getLayoutParams();
					rParam.width = m_nFocusSize;
					rParam.height = m_nFocusSize;
					m_imgFocus.setLayoutParams(rParam);

					this.m_imgFocus.setBackgroundResource(R.drawable.focus_ok);
                }
            }
            else {
				this.m_imgFocus.setBackgroundResource(R.drawable.focus_error);
			}

			this.m_Handler.removeCallbacks(HideFocusRunnable);
			// Posted with zero delay, so it runs after this call returns on the handler's thread.
			this.m_Handler.postDelayed(HideFocusRunnable, 0L);

			this.m_nFocusResult = 0;

            if (!m_mutexSnapShot.get()) {
				setTimerResetFocusMode(FOCUS_RESET_TIME);
            }
		}

		// Reached after any completed focus, so capture controls are set up here too if the
		// preview callback has not done it yet.
		setupCameraControl();
	}

	/**
	 * Safe to call repeatedly; the dialog is dismissed once and the field cleared.
	 */
	private void hideLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}
	
	private final class CameraSmoothZoomHandler implements CameraSmoothZoomChangedCallback {
		@Override
		public void onSmoothZoomChangedCallback(int nValue, boolean bStop) {
			
		}
	}

	/**
	 * Runs on the first preview frame only, since it unregisters itself. It clears the surface
	 * background, creates the zoom and focus gesture detectors the camera supports, switches to
	 * continuous-picture focus and enables capture through setupCameraControl.
	 */
	private final class PreviewCallbackHandler implements Camera.PreviewCallback {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Log.d(TAG, "Preview frame start streaming.");
            if (m_previewSurface != null) {
				m_previewSurface.setBackgroundColor(0);
            }

            m_CameraManager.setPreviewCallback(null);

            if (m_CameraManager.isZoomSupported()) {
                m_ScaleGestureDetector = new CustomScaleGestureDetector(CameraActivity.this, new SimpleScaleGestureListener());
			}
            if (m_CameraManager.isAutoFocusSupported()) {
                m_GestureDetector = new GestureDetector(CameraActivity.this, new SimpleGestureListener());
                m_AutoFocusCallback = new AutoFocusCallback();
                m_animFocusing = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.camera_focusing);
                m_animFocusing.setAnimationListener(new FocusAnimationListener());

                if (m_previewSurface != null) {
					m_previewSurface.setOnTouchListener(CameraActivity.this);
                    m_CameraManager.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    m_CameraManager.setParameters();

                    setupCameraControl();
				}
			}
			else {
				setupCameraControl();
			}
		}
	}

    /**
     * Like the gallery listener, but the icon's region grows by the whole width difference and
     * only to the right: button 200 and icon 80 wide extend it by 120.
     */
    private View.OnTouchListener onFlashlightButtonStateChanged = new View.OnTouchListener() {
        private Rect    region = new Rect(0, 0, 0, 0);
        private boolean bIsOutside = true;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button) findViewById(R.id.btnCameraFlashlight);
            ImageView buttonIcon = (ImageView) findViewById(R.id.btnCameraFlashlightIcon);
            TextView textLabel = (TextView) findViewById(R.id.btnCameraFlashlightText);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v.getId() == R.id.btnCameraFlashlightIcon) {
                        // Enlarge the bounding-box, because the text label belongs to the icon button.
                        int rx = btn.getWidth() - buttonIcon.getWidth();
                        int ry = (btn.getHeight() - buttonIcon.getHeight()) / 2;
                        region.set(v.getLeft(), v.getTop() - ry, v.getRight() + rx, v.getBottom() + ry);
                        bIsOutside = false;
                    } else if (v.getId() == R.id.btnCameraFlashlightText) {
                        // Enlarge the bounding-box, because the text label belongs to the icon button.
                        int rx = (btn.getWidth() - textLabel.getWidth()) / 2;
                        int ry = (btn.getHeight() - textLabel.getHeight()) / 2;
                        region.set(v.getLeft() - rx, v.getTop() - ry, v.getRight() + rx / 2, v.getBottom() + ry);
                        bIsOutside = false;
                    } else if (v.getId() == R.id.btnCameraFlashlight) {
                        region.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    }

                    updateFlashlightButton(true, MotionEvent.ACTION_DOWN);
                    break;

                case MotionEvent.ACTION_UP:
                    if (!bIsOutside) {
                        if (region.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            btn.performClick();
                        }
                    }

                    updateFlashlightButton(false, MotionEvent.ACTION_UP);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!region.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        updateFlashlightButton(false, MotionEvent.ACTION_MOVE);
                        bIsOutside = true;
                    }
                    break;
            }

            return false;
        }
    };

    public final class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// hideFocus shows the result only once the focusing animation has also ended.
			m_nFocusResult = success ? 1 : 2; // 1: succeeded, 2: failed

			hideFocus();
		}
    }

    private OnOrientationChange onOriChange = new OnOrientationChange();

    /**
     * Opens and configures the camera off the UI thread. The while loop runs once and break serves
     * as an early exit; cancellation is checked between steps so onPause can stop it. Results
     * reach the UI through m_Handler, and a cancelled run releases the camera.
     */
    private class CameraStartUpTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			int nResult = 0;
            while (true) {
                if (m_CameraManager.getNumberOfCameras() <= 0) {
					Log.e(TAG, "There are no any available cameras.");
                    m_Handler.sendEmptyMessage(NO_AVAILABLE_CAMERA);
					break;
				}

                if (isCancelled()) break;

                // The preference must hold a number; Integer.valueOf throws otherwise.
                int cameraID = Integer.valueOf(m_PreferenceHolder.getValue("pref_camera_id_key"));
                boolean bCameraOpened = m_CameraManager.openCamera(cameraID);

                if (isCancelled()) break;

                if (!bCameraOpened) {
                    m_Handler.sendEmptyMessage(CAN_NOT_CONNECT_CAMERA);
					break;
				}

				// The display rotation is passed so the preview appears upright on screen.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
                m_CameraManager.setDisplayOrientation(rotation);

                if (isCancelled()) break;

                m_CameraManager.setPreviewDisplay(m_previewSurfaceHolder);

                if (isCancelled()) break;

                m_CameraManager.getParameters();

                if (isCancelled()) break;

                // Picture size comes from the saved preference, and the preview size is chosen
                // from the supported list to match it.
                Point size_picture = CameraUtil.getPictureSizeByPref(m_CameraManager.getSupportedPictureSizes());
                Point size_preview = CameraUtil.getBestPreviewSize(m_CameraManager.getSupportedPreviewSizes(), size_picture);

                m_CameraManager.setPreviewSize(size_preview.x, size_preview.y);

                if (isCancelled()) break;

                m_CameraManager.setPictureSize(size_picture.x, size_picture.y);

                if (isCancelled()) break;

                setupFlashlight();

                if (isCancelled()) break;

                // All parameter changes above are applied in one call here.
                m_CameraManager.setParameters();

                if (isCancelled()) break;

                // Registered before startPreview so the first frame reaches
                // PreviewCallbackHandler.
                m_CameraManager.setPreviewCallback(new PreviewCallbackHandler());

                if (isCancelled()) break;

                m_CameraManager.startPreview();

                if (isCancelled()) break;

                m_Handler.sendEmptyMessage(CAMERA_START_UP_COMPLETE);
                break;
            }

            // A cancelled start leaves nothing open behind it.
            if (isCancelled()) {
                releaseCamera();
            }

            // Cleared so startupCamera can start a new task later.
            m_CameraStartUpTask = null;
            return Integer.valueOf(nResult);
        }

        /**
         * Only runs when the task was not cancelled; it hides the permission message since the
         * camera could be reached.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            findViewById(R.id.permissionMsgContainer).setVisibility(View.GONE);
        }
    }

	/**
	 * Saves the JPEG bytes under a date-based name in the skewed folder, sets EXIF orientation
	 * from the device angle and media-scans the file. With process mode 2 it hands the file to
	 * SmartNoteTask; otherwise onPostExecute updates the thumbnail. It always releases the click
	 * lock.
	 */
	private class AfterTakePictureTask extends AsyncTask<byte[], Void, Integer> {
        private boolean snapSucceed = false;
        private String filePath;
        private String fileName;

		@Override
        protected Integer doInBackground(byte[]... params) {
            filePath = Util.getSkewedFolderPath();
			fileName = Util.generateFileNameByDate() + ".jpg";
			m_strSourceFileName = ImageUtil.saveByteBufferAsPhoto(params[0], filePath, fileName);
            // The EXIF angle combines the last reported device angle with m_nOrientationOffset.
            int orientation = CameraUtil.getOrientationDegree(m_nOrientation + m_nOrientationOffset);
			ImageUtil.setExifOrientation(m_strSourceFileName, orientation);

			FileUtil.scanFile(m_strSourceFileName);

			// In this mode capture is re-enabled later by AUTO_SMART_NOTE_COMPLETE rather than by
			// onPostExecute.
			if (m_nProcessMode == 2) {
                m_CameraManager.startPreview();

				m_SmartNoteTask = new SmartNoteTask();
				m_SmartNoteTask.execute(CameraUtil.getOrientationDegree(m_nOrientation));
			} else {
                snapSucceed = true;
			}
			
			m_AfterTakePictureTask = null;
            m_mutexClicked.set(false);
			return Integer.valueOf(0);
		}

        /**
         * Drops the buffered bytes. After a plain capture it re-enables capture, shows the new
         * file on the thumbnail button, remembers its path and restarts the preview, which
         * takePicture stops.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mPictureData = null;
            if (snapSucceed) {
                snapSucceed = false;
                enableCameraControls(true);
                String latestFile = filePath + '/' + fileName;
                ImageView thumbnail = (ImageView) findViewById(R.id.btnCameraThumbnail);
                Glide.with(CameraActivity.this)
                        .load(latestFile)
                        .into(thumbnail);
                mLatestFilePath = latestFile;
                m_CameraManager.startPreview();
            }
        }
	}

    /**
     * Used both right after capture and after a late storage grant.
     */
    private void runAfterTakePictureTask(byte[] pictureData) {
        m_AfterTakePictureTask = new AfterTakePictureTask();
        m_AfterTakePictureTask.execute(pictureData);
    }

    /**
     * Joins the non-empty strings with newlines and shows them in the permission container. For
     * example, ids for "A", "" and "B" give "A\nB".
     */
    private void showNeedPermissionMessage(int[] messageList) {
        StringBuilder resultMsg = new StringBuilder();
        for (int msgID : messageList) {
            String msg = getResources().getString(msgID);
            if (msg.length() > 0) {
                if (resultMsg.length() > 0) {
                    resultMsg = resultMsg.append("\n");
                }
                resultMsg = resultMsg.append(msg);
            }
        }
        TextView text = (TextView) findViewById(R.id.textPermissionMsg);
        if (text != null) {
            text.setText(resultMsg.toString());
        }
        findViewById(R.id.permissionMsgContainer).setVisibility(View.VISIBLE);
    }

	/**
	 * Like the import task, but it works on the captured file itself without copying it. The angle
	 * comes from the argument instead of EXIF, and the photo time from the source file. Each
	 * normal exit posts AUTO_SMART_NOTE_COMPLETE.
	 */
	private class SmartNoteTask extends AsyncTask<Integer, Integer, Long> {
    	private int                     m_nImageRealWidth = 0;
    	private int                     m_nImageRealHeight = 0;
    	private int                     m_nCurImageRealWidth = 0;
    	private int                     m_nCurImageRealHeight = 0;
    	private int                     m_nImageColorSpace = 0;
    	
	    @Override
	    protected Long doInBackground(Integer... degree) {
		    // Detect document corners automatically, then crop the photo, and save as a jpg file and insert a
		    // record into SQLite database.
    		final int nCurDegree = degree[0];
    	
    		m_PicassoHolder.load();
			ImageInfo imageInfo = new ImageInfo();
			// A failed load still posts the completion message, so capture is re-enabled.
			if (!m_PicassoHolder.setImageSource(m_strSourceFileName, imageInfo)) {
				m_PicassoHolder.unload();
				m_Handler.sendEmptyMessage(AUTO_SMART_NOTE_COMPLETE);
				return 1L;
			}
			
			m_nImageRealWidth = imageInfo.width;
			m_nImageRealHeight = imageInfo.height;
			m_nCurImageRealWidth = m_nImageRealWidth;
			m_nCurImageRealHeight = m_nImageRealHeight;
			m_nImageColorSpace = imageInfo.colorspace;
				
		    Point[] corners = new Point[4];
		    for (int i = 0; i < 4; i++) corners[i] = new Point(0, 0);
		
		    m_PicassoHolder.getCornersPos(corners);
		    m_PicassoHolder.setEnhanceMode(2);

		    // Get suggest (w, h) of image
		    int[] width_height = m_PicassoHolder.getSuggestSize();
		
		    // Generate a unique name of destination file
			String dest = Util.getSkewedFolderPath() + "/" + Util.generateFileNameByDate() + ".jpg";
			Util.makeFolders(dest);
			// Stride is width × 4 bytes, as in the import task.
			boolean saved = m_PicassoHolder.saveImage(dest, width_height[0], width_height[1], width_height[0] * 4, m_nImageColorSpace);
		
			if (saved && !"".equals(dest)) {
			    // Add the photo to the specified album.
			    DocumentManager documentManager = App.getDocumentManager();
			    
			    // The passed angle is written to the cropped file and used below to turn the
			    // corners.
			    ImageUtil.setExifOrientation(dest, nCurDegree);
			    if (m_nCurrentAlbumID == -1) {
			       SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.default_album_title));
			       Date              date = new Date();
			       String          strDefaultTitle = dateFormat.format(date);
			
			       m_nCurrentAlbumID = documentManager.createAlbum(strDefaultTitle);
			    }

			    Uri orgUri = Uri.parse(m_strSourceFileName);
			    Uri thumbUri = Uri.parse(dest);
			    convertRotatedPos(corners, nCurDegree);
			    long sourceID = documentManager.createSource(orgUri, corners);
			    documentManager.createPhoto(m_nCurrentAlbumID, corners, thumbUri, 2, 0, sourceID, null, new File(m_strSourceFileName).lastModified());
			}
		    
			m_PicassoHolder.unload();

            m_Handler.sendEmptyMessage(AUTO_SMART_NOTE_COMPLETE);
		
		    return 1L;
	    }
    
		/**
		 * Same ordering as the import task: top-left, top-right, bottom-right, bottom-left.
		 */
		private void adjustPointsOrder(Point[] corners) {
			int i;
				
			for (i=2; i<4; i++) {
			   for (int j=0; j<2; j++) {
			       if (corners[j].y > corners[i].y) {
			           Point pt = corners[j];
			           corners[j] = corners[i];
			           corners[i] = pt;
			       }
			   }
			}
				
			if (corners[0].x > corners[1].x) {
			   Point pt = corners[0];
			   corners[0] = corners[1];
			   corners[1] = pt;
			}
				
			if (corners[2].x < corners[3].x) {
			   Point pt = corners[2];
			   corners[2] = corners[3];
			   corners[3] = pt;
			}
		}
		
		/**
		 * Same mapping as the import task's convertRotatedPos: 90 gives (H − y, x), 180 gives (W −
		 * x, H − y), 270 gives (y, W − x). Other angles, such as 0, only reorder the corners.
		 */
		private void convertRotatedPos(Point[] corners, int angle) {
		   // 0: (0, 0)
		   // 1: (W, 0)
		   // 2: (W, H)
		   // 3: (0, H)
			if (angle == 90) {
				for (int i=0; i < 4; i++) {
	    			Point pt = corners[i];
	    			pt.set(m_nCurImageRealHeight - corners[i].y, corners[i].x);
				}
			}
			else if (angle == 180) {
				for (int i=0; i < 4; i++) {
					Point pt = corners[i];
					pt.set(m_nImageRealWidth - corners[i].x, m_nImageRealHeight - corners[i].y);
				}
			}
			else if (angle == 270) {
	    		for (int i=0; i < 4; i++) {
	    			Point pt = corners[i];
	    			pt.set(corners[i].y, m_nCurImageRealWidth - corners[i].x);
	    		}
			}
				
			adjustPointsOrder(corners);
		}
	};

    /**
     * Opens the screen that sends the user to the app's system settings, with the message to show.
     */
    private void goToAppSetting(String permission) {
        // go to app setting to change permission
        Intent intent = new Intent(CameraActivity.this, GoAppSettingsActivity.class);
        intent.putExtra("permission", permission);
        startActivity(intent);
    }

    /**
     * The first pass reads grants by permission name, so a permission missing from the result
     * counts as denied; a storage grant also triggers the folder migration. The second switch
     * resumes the action that asked, by request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isCameraGranted = false;
        boolean isStorageGranted = false;
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            switch (permission) {
                case Manifest.permission.CAMERA:
                    isCameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    break;

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    isStorageGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (isStorageGranted) {
                        moveOldPDFFolderIfNeeded();
                        moveOldJPEGFolderIfNeeded();
                    }
                    break;
            }
        }

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FROM_ADD_BTN:
                if (isStorageGranted) {
                    Intent browseAlbumIntent = new Intent(CameraActivity.this, AlbumListActivity.class);
                    browseAlbumIntent.putExtra("_id", m_nCurrentAlbumID);

                    startActivityForResult(browseAlbumIntent, REQUEST_INTENT_IMPORT_PHOTO);
                } else {
					Toast.makeText(CameraActivity.this, getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
				}
                break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_SHARE: {
				if (!isStorageGranted) {
					Toast.makeText(CameraActivity.this, getString(R.string.storage_required_to_share_images), Toast.LENGTH_LONG).show();
					// The share menu was already opened by the click, so it is closed on refusal.
					m_CustomSharePopupMenu.dismiss();
				}
			}
				break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_MOVE_FILE:
                if (isStorageGranted) {
                    moveOldPDFFolderIfNeeded();
                    moveOldJPEGFolderIfNeeded();
                    // If a JPEG move started, fileUtilCallback refreshes the thumbnail; otherwise
                    // it is refreshed here.
                    if(moveJPEGFilesFromOldFolder) {
                        moveJPEGFilesFromOldFolder = false;
                    }
                    else {
                        setupThumbnail();
                    }
                }
                break;

            // A refused camera permission shows the explanation; the turn-on link in it lets the
            // user try again.
            case PermissionCenter.REQUEST_CAMERA_PERMISSION: { // camera permission only
                if (!isCameraGranted) {
                    int[] permissionMsgForShow = new int[]{
                            R.string.reasons_for_permission,
                            R.string.camera_permission_detail,
                            R.string.camera_for_preview};
                    showNeedPermissionMessage(permissionMsgForShow);
                }
                break;
            }

			// Resumes saving the picture buffered in mPictureData, or drops it on refusal.
			case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: { // storage permission for saving a taken picture
				if (isStorageGranted) {
					runAfterTakePictureTask(mPictureData);
				} else {
					Toast.makeText(CameraActivity.this, getString(R.string.storage_required_to_save_image), Toast.LENGTH_LONG).show();
					mPictureData = null;
				}
				break;
            }

            // The storage reasons are added only when storage was refused as well.
            case PermissionCenter.REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION: { // camera and storage permissions
                if (!isCameraGranted) {
                    int[] permissionMsgForShow;
                    if (isStorageGranted) {
                        permissionMsgForShow = new int[]{
                                R.string.reasons_for_permission,
                                R.string.camera_permission_detail,
                                R.string.camera_for_preview};
                    } else {
                        permissionMsgForShow = new int[]{
                                R.string.reasons_for_permission,
                                R.string.camera_permission_detail,
                                R.string.camera_for_preview,
                                R.string.storage_permission_detail,
                                R.string.storage_for_save_captured_image};
                    }
                    showNeedPermissionMessage(permissionMsgForShow);
                }
                break;
            }
        }
    }

    /**
     * At most one start-up task runs; the task clears the field when it finishes.
     */
    private void startupCamera() {
        if (m_CameraStartUpTask == null) {
            m_CameraStartUpTask = new CameraStartUpTask();
            m_CameraStartUpTask.execute();
        }
    }

    /**
     * Rebuilds the preview surface and focus view removed in onPause and reattaches listeners. The
     * consent check runs first because surfaceCreated, called once the new surface exists, reads
     * m_gdprconsent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mRetainedCamera.setCurrentAlbumID(m_nCurrentAlbumID);
        checkGDPRAndShowDefaultLayoutIfNeed();

        m_previewSurface = new SurfaceView(this);
        m_SurfaceviewContainer.addView(m_previewSurface);

        m_previewSurfaceHolder = m_previewSurface.getHolder();
        m_previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        m_previewSurfaceHolder.addCallback(this);

        m_imgFocus = new ImageView(this);
        m_imgFocus.setBackgroundResource(0);
        m_SurfaceviewContainer.addView(m_imgFocus);
        // Camera errors are routed to CAN_NOT_CONNECT_CAMERA via m_Handler; releaseCamera removes
        // this callback.
        m_CameraManager.setCameraErrorCallback(new CameraCallbackHandler());

        App.initIabHelper();
        m_mutexClicked.set(false);
        // Preferences are read on each resume, so changes made in settings take effect on return.
        m_nProcessMode = Integer.valueOf(m_PreferenceHolder.getValue("pref_smart_note_process_mode"));
        m_enableShutterSound = "On".equals(m_PreferenceHolder.getValue("pref_camera_shutter_sound_switch")) ? true : false;
        SensorUtil.registerReceiver(onOriChange);

        // Capture stays disabled until setupCameraControl runs after the first preview frame or
        // focus.
        enableCameraControls(false);

        // A loading dialog is kept only while a capture is still being saved.
        if (m_AfterTakePictureTask == null) {
            hideLoading();
        }

        findViewById(R.id.btnCameraMore).setOnClickListener(this);
        findViewById(R.id.btnCameraCapture).setOnClickListener(this);
        findViewById(R.id.btnCameraGallery).setOnClickListener(this);
        findViewById(R.id.btnCameraGallery).setOnTouchListener(onGalleryButtonStateChanged);
        findViewById(R.id.btnCameraGalleryIcon).setOnTouchListener(onGalleryButtonStateChanged);
        findViewById(R.id.btnCameraGalleryText).setOnTouchListener(onGalleryButtonStateChanged);

        findViewById(R.id.btnCameraFlashlight).setOnClickListener(this);
        findViewById(R.id.btnCameraFlashlight).setOnTouchListener(onFlashlightButtonStateChanged);
        findViewById(R.id.btnCameraFlashlightText).setOnTouchListener(onFlashlightButtonStateChanged);
        findViewById(R.id.btnCameraFlashlightIcon).setOnTouchListener(onFlashlightButtonStateChanged);
        findViewById(R.id.btnCameraLibrary).setOnClickListener(this);
        findViewById(R.id.textTurnOnPermission).setOnClickListener(this);
        findViewById(R.id.btnCameraBottomSetting).setOnClickListener(this);
        findViewById(R.id.btnCameraGrid).setOnClickListener(this);

        final View thumbnail = findViewById(R.id.btnCameraThumbnail);
        thumbnail.setOnClickListener(this);
        thumbnail.setEnabled(true);

        // A pending JPEG move refreshes the thumbnail itself, so this refresh is skipped once.
        if(moveJPEGFilesFromOldFolder) {
            moveJPEGFilesFromOldFolder = false;
        }
        else {
            setupThumbnail();
        }

        showCameraSettingBar(false);
    }

    private void checkGDPRAndShowDefaultLayoutIfNeed() {
        GDPRHandler.setProductNameForRequest("YouSnap");
        GDPRHandler.setOrientationMode(GDPRHandler.ORIENTATION_MODE.Portrait);
        GDPRHandler.setProductNameForDisplay(getString(R.string.app_name));
        GDPRHandler.setProductDescription(getString(R.string.app_slogan));
        GDPRHandler.setTitlePosition(GDPRHandler.TITLE_POSITION.Top);
        GDPRHandler.setBackgroundResourceForPortrait(R.drawable.bg_gdpr);
        // True only when the consent check reports no page to show; surfaceCreated asks for
        // permissions only then.
        m_gdprconsent = GDPRHandler.PAGE_TYPE.None == GDPRHandler.checkGDPRPrivacyPolicy(this);
    }

    private void setupThumbnail() {
        if (PermissionCenter.isWriteStorageGranted(CameraActivity.this)) {
            setLatestPhotoToThumbnail();
        }
    }

    /**
     * Collects the JPEGs of the skewed folder as onProgress reports them, sorts them when done and
     * shows item 0. An empty result or a null item shows the default image.
     */
    void setLatestPhotoToThumbnail() {
        // Collect the JPEGs of the skewed folder and show the latest one as thumbnail.
        final List<MediaItem> mediaItemInMediaStore = new ArrayList<>();
        ProgressCallback<Void, Void, MediaItem> callback = new ProgressCallback<Void, Void, MediaItem>() {
            @Override
            public void onComplete(Void result) {
                List<MediaItemAndDate> sortedItems = MediaSorter.sortMedias(mediaItemInMediaStore);
                ImageView thumbnail = (ImageView) findViewById(R.id.btnCameraThumbnail);
                if (sortedItems.size() == 0) {
                    thumbnail.setImageResource(R.drawable.img_photo_default);
                } else {
                    MediaItem latestItem = sortedItems.get(0).getMediaItem();
                    if (latestItem == null) {
                        thumbnail.setImageResource(R.drawable.img_photo_default);
                    } else {
                        mLatestFilePath = latestItem.getFilePath();
                        // The date-taken signature makes Glide load the file again when a new
                        // photo reuses a path whose image is cached.
                        Glide.with(CameraActivity.this)
                                .load(mLatestFilePath)
                                .signature(new StringSignature(String.valueOf(latestItem.getDateTaken())))
                                .into(thumbnail);
                    }
                }
            }

            @Override
            public void onError(Void error) {
                ((ImageView) findViewById(R.id.btnCameraThumbnail)).setImageResource(R.drawable.img_photo_default);
            }

            @Override
            public void onProgress(MediaItem item) {
                mediaItemInMediaStore.add(item);
            }
        };
        MediaStoreLibrary.getJpegsAtFolder(this, Util.getSkewedFolderPath(), OrderBy.DATE_TAKEN.toString(), callback);
    }

    /**
     * Size changes need no work; the preview size is set during start-up.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.v(TAG, "surfaceChanged() Start");
        Log.v(TAG, "surfaceChanged() End");
    }

    /**
     * Starts the camera when permitted. Otherwise, unless the explanation is already shown and
     * only after consent, asks for camera access, plus storage when that is missing too.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated() Start");
        if (PermissionCenter.isCameraGranted(this)) {
            startupCamera();
        } else if (!isPermissionMsgShown()) {
            if (m_gdprconsent) {
                if (PermissionCenter.isWriteStorageGranted(this)) {
                    PermissionCenter.request_Camera_Permissions(this);
                } else {
                    PermissionCenter.request_Camera_WriteStorage_Permissions(this);
                }
            }
        }

        Log.v(TAG, "surfaceCreated() End");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed() Start");
        Log.v(TAG, "surfaceDestroyed() End");
    }

	/**
	 * Any camera error is reported as a lost connection on the UI thread.
	 */
	private final class CameraCallbackHandler implements CameraErrorCallback {
		@Override
		public void onCameraErrorCallback(int callbackID, Camera camera) {
            m_Handler.sendEmptyMessage(CAN_NOT_CONNECT_CAMERA);
		}
	}

	/**
	 * Only one loading dialog exists at a time; it cannot be cancelled by the user.
	 */
	private void showLoading(String msg) {
		if (loading == null) {
			loading = ProgressDialog.show(this, null, msg, false, false);
		}
	}

    /**
     * The flash controls are enabled only when modes are known, the camera supports flash and a
     * camera is open.
     */
    private void updateFlashlightButton(boolean isDown, int action) {
        boolean canUse =
                mFlashLightMode.allModes.size() > 0 &&
                m_CameraManager.isFlashlightSupported() &&
                m_CameraManager.getCurrentCameraId() >= 0;
        if(canUse) {
            mFlashLightMode.updateButtons(isDown, action);
            mFlashLightMode.setEnabled(true);
        }
        else {
            mFlashLightMode.setEnabled(false);
        }
    }

    /**
     * Holds the supported flash modes and the current one, and updates the flash button's image
     * and enabled state.
     */
    private class FlashLightMode {
        ArrayList<FlashlightStatus> allModes = new ArrayList<>();
        private FlashlightStatus currentMode = FlashlightStatus.UNKNOWN;

        private static final int buttonID = R.id.btnCameraFlashlight;
        private static final int iconID = R.id.btnCameraFlashlightIcon;
        private static final int textID = R.id.btnCameraFlashlightText;

        /**
         * Keeps the enum values whose camera name is in the supported list, in enum order. With
         * one mode or none it picks ON; otherwise the stored ID maps 1 to AUTO, 2 to OFF, 3 to
         * TORCH and anything else to ON.
         */
        void initMode(List<String> flashModes) {
            allModes.clear();
            for (FlashlightStatus flashLight : FlashlightStatus.values()) {
                if (flashModes.contains(flashLight.NAME)) {
                    allModes.add(flashLight);
                }
            }
            if (allModes.size() <= 1) {
                currentMode = FlashlightStatus.ON;
            } else {
                int recordID = Integer.valueOf(m_PreferenceHolder.getValue("pref_camera_flashlight_mode_key"));
                switch (recordID) {
                case 1:
                    currentMode = FlashlightStatus.AUTO;
                    break;
                case 2:
                    currentMode = FlashlightStatus.OFF;
                    break;
                case 3:
                    currentMode = FlashlightStatus.TORCH;
                    break;
                default:
                    currentMode = FlashlightStatus.ON;
                    break;
                }
            }
        }

        /**
         * Cycles AUTO, ON, TORCH, OFF, skipping unsupported modes: with only AUTO and OFF
         * supported, AUTO moves to OFF. It ends only while allModes holds at least one real mode,
         * which moveNextFlashlightMode checks.
         */
        void moveNextState() {
            do {
                currentMode = currentMode.next();
            } while (!allModes.contains(currentMode));
        }

        void updateButtons(boolean isDown, int action) {
            ImageView flashButton = (ImageView) CameraActivity.this.findViewById(iconID);
            flashButton.setImageResource(getModeImageID(isDown));
        }

        /**
         * The label is grey with exactly one mode; otherwise it uses the hover color on press and
         * white after.
         */
        private void updateTextColor(int action) {
            TextView textView = (TextView) CameraActivity.this.findViewById(textID);
            int colorID = R.color.disable_text;
            if (allModes.size() != 1) {
                colorID = (action == MotionEvent.ACTION_DOWN) ? R.color.hover_text : R.color.white;
            }
            textView.setTextColor(CameraActivity.this.getResources().getColor(colorID));
        }

        /**
         * A single mode shows the disabled image, since pressing cannot change it.
         */
        private int getModeImageID(boolean isDown) {
            int resID;
            if(allModes.size() == 1) {
                resID = currentMode.DISABLE;
            }
            else {
                resID = isDown ? currentMode.PRESSED : currentMode.NORMAL;
            }
            return resID;
        }

        void setEnabled(boolean isEnable) {
            CameraActivity.this.findViewById(buttonID).setEnabled(isEnable);
            CameraActivity.this.findViewById(iconID).setEnabled(isEnable);
        }
    }

	/**
	 * The label uses the hover color while pressed and white on release or when the finger leaves.
	 */
	private void updateGalleryButton(int action) {
        TextView text = (TextView) findViewById(R.id.btnCameraGalleryText);
        if (text != null) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					text.setTextColor(getResources().getColor(R.color.hover_text));
					break;
				case MotionEvent.ACTION_MOVE:
				default:
					text.setTextColor(getResources().getColor(R.color.white));
					break;
			}
		}
	}

    /**
     * Each flash mode carries the ID stored in preferences, the camera's flash mode name, normal,
     * pressed and disabled drawables, and a label string. UNKNOWN marks the state before a camera
     * was set up.
     */
    private enum FlashlightStatus {
        UNKNOWN(-1, "UNKNOWN", -1, -1, -1, -1),
        ON(0, Camera.Parameters.FLASH_MODE_ON, R.drawable.btn_flash_on, R.drawable.btn_flash_on_p, R.drawable.btn_flash_on_g, R.string.on),
        AUTO(1, Camera.Parameters.FLASH_MODE_AUTO, R.drawable.btn_flash_auto, R.drawable.btn_flash_auto_p, R.drawable.btn_flash_auto_g, R.string.auto),
        OFF(2, Camera.Parameters.FLASH_MODE_OFF, R.drawable.btn_flash_off, R.drawable.btn_flash_off_p, R.drawable.btn_flash_off_g, R.string.off),
        TORCH(3, Camera.Parameters.FLASH_MODE_TORCH, R.drawable.btn_flash_torch, R.drawable.btn_flash_torch_p, R.drawable.btn_flash_torch_g, R.string.torch);

        private final int ID;
        private final String NAME;

        private final int NORMAL;
        private final int PRESSED;
        private final int DISABLE;
        private final int TEXT;


        FlashlightStatus(int ID, String NAME, int normalResource, int pressedResource, int disableResource, int text) {
            this.ID = ID;
            this.NAME = NAME;

            NORMAL = normalResource;
            PRESSED = pressedResource;
            DISABLE = disableResource;
            TEXT = text;
        }

        /**
         * The cycle order used by moveNextState; UNKNOWN has no successor and throws.
         */
        FlashlightStatus next() {
            FlashlightStatus flashState;
            switch (this) {
                case AUTO:
                    flashState = ON;
                    break;

                case ON:
                    flashState = TORCH;
                    break;

                case TORCH:
                    flashState = OFF;
                    break;

                case OFF:
                    flashState = AUTO;
                    break;

                default:
                    throw new IllegalArgumentException("FlashlightStatus [ " + this + " ] is not valid");
            }
            return flashState;
        }
    }

    /**
     * Rotates the listed buttons from the old to the new angle, shows the logo only at 0 or 180
     * degrees and reopens the settings popup at the new angle before storing it.
     */
    private class OnOrientationChange extends SensorUtil.OnDeviceOrientationChange {
        @Override
        public void onValueChanged(int newValue, int oldValue) {
            for (int rotationItem : new int[]{
                    R.id.btnCameraMore, R.id.btnCameraFlashlightIcon,
                    R.id.btnCameraGrid, R.id.btnCameraThumbnail, R.id.btnCameraCapture,
                    R.id.btnCameraBottomSetting}) {
                View root = findViewById(rotationItem);
                AnimationUtil.startRotation(root, oldValue, newValue);
            }
            boolean isPortrait = newValue == 0 || newValue == 180;
            findViewById(R.id.txtCameraLogo).setVisibility(isPortrait ? View.VISIBLE : View.GONE);
            reshowMenuIfShown(newValue);
            m_nOrientation = newValue;
        }

        /**
         * A single reusable runnable; reshowMenuIfShown sets newValue before each post.
         */
        private class ShowMenuRunnable implements Runnable {
            private int newValue;

            @Override
            public void run() {
                if (m_CustomSettingPopupMenu != null) {
                    m_CustomSettingPopupMenu.show(findViewById(R.id.btnCameraMore), newValue);
                }
            }
        }

        private ShowMenuRunnable reshowMenu = new ShowMenuRunnable();

        /**
         * Always dismisses the popup, and reshows it 300 ms later only if it was open. Removing
         * earlier callbacks first means quick successive turns reopen it once, at the latest
         * angle.
         */
        private void reshowMenuIfShown(int newValue) {
            if (m_CustomSettingPopupMenu != null) {
                reshowMenu.newValue = newValue;
                boolean isShowing = m_CustomSettingPopupMenu.getPopupWindow().isShowing();
                m_CustomSettingPopupMenu.dismiss();
                if (isShowing) {
                    View menuButton = findViewById(R.id.btnCameraMore);
                    menuButton.removeCallbacks(reshowMenu);
                    menuButton.postOnAnimationDelayed(reshowMenu, 300);
                }
            }
        }
    }
}
