/*
 * Runs the document-camera screen: a SurfaceView preview, tap and pinch gestures, a flash-mode
 * button, capture and saving, and links to the picker, editor, settings and purchase flows. The
 * camera is opened in two steps: the first surfaceChanged after a surface is created calls
 * initCamera, and the second calls Camera2Manager.openCamera; onResume and onPause force that
 * sequence again by changing the holder's fixed size. Camera2Manager reports back through
 * camera2EventListener and camera2FocusListener, and UI work from those callbacks is posted to the
 * main looper. Each captured JPEG is written on an AfterTakePictureTask. While a save is pending,
 * the shooting semaphore, together with the m_mutexClicked flag, makes onClick refuse every button
 * except capture. On start, folders from an older layout are moved into the current skewed-image
 * and PDF folders once storage permission is granted.
 */
package com.torletro.yousnap;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.torletro.yousnap.kernel.camera2.Camera2Manager;
import com.torletro.yousnap.kernel.camera2.SoundPlayer;
import com.torletro.yousnap.kernel.iab.IabHelper;
import com.torletro.yousnap.kernel.iab.IabListener;
import com.torletro.yousnap.kernel.iab.IabResult;
import com.torletro.yousnap.kernel.iab.Purchase;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaItemAndDate;
import com.torletro.yousnap.libraries.MediaSorter;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.mediapicker.MediaPickerActivity;
import com.torletro.yousnap.notice.InitNoticeTask;
import com.torletro.yousnap.util.AdUtil;
import com.torletro.yousnap.util.AnimationUtil;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.CustomScaleGestureDetector;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.SensorUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.CustomSettingPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Activity extends BaseFragmentActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = Camera2Activity.class.getSimpleName();

    /**
     * Request code used when opening EditorActivity from the thumbnail button.
     */
    private static final int REQUEST_INTENT_SMART_EDITOR = 1;

    /**
     * Flash states the button can show: ID is the number stored in preferences, NAME is the string
     * matched against the list built in setupFlashlight, and the remaining fields are the
     * drawables and label for normal, pressed and disabled looks; UNKNOWN uses -1 for all of them.
     */
    @SuppressWarnings({"PointlessBooleanExpression", "UnusedDeclaration"})
    private enum FlashlightStatus {
        UNKNOWN(-1, "UNKNOWN", -1, -1, -1, -1),
        ON(0, "on", R.drawable.btn_flash_on, R.drawable.btn_flash_on_p, R.drawable.btn_flash_on_g, R.string.on),
        AUTO(1, "auto", R.drawable.btn_flash_auto, R.drawable.btn_flash_auto_p, R.drawable.btn_flash_auto_g, R.string.auto),
        OFF(2, "off", R.drawable.btn_flash_off, R.drawable.btn_flash_off_p, R.drawable.btn_flash_off_g, R.string.off),
        TORCH(3, "torch", R.drawable.btn_flash_torch, R.drawable.btn_flash_torch_p, R.drawable.btn_flash_torch_g, R.string.torch);

        FlashlightStatus(final int id, final String name, final int normal, final int pressed, final int disable, final int text) {
            ID = id;
            NAME = name;
            NORMAL = normal;
            PRESSED = pressed;
            DISABLE = disable;
            TEXT = text;
        }

        private final int ID;
        private final int NORMAL, PRESSED, DISABLE, TEXT;
        private final String NAME;

        // Steps through the fixed cycle ON → OFF → TORCH → AUTO → ON; UNKNOWN, like ON, goes to
        // OFF. Modes the camera lacks are skipped by FlashLightMode.moveNextState, not here.
        FlashlightStatus next() {
            FlashlightStatus ret;
            switch (this) {
                case AUTO: {
                    ret = ON;
                    break;
                }
                case OFF: {
                    ret = TORCH;
                    break;
                }
                case TORCH: {
                    ret = AUTO;
                    break;
                }
                default:
                    ret = OFF;
                    break;
            }
            return ret;
        }
    }

    /**
     * Holds the flash modes this camera supports and the one in use, and updates the flash button
     * views; allModes is empty until setupFlashlight finds flash support.
     */
    private class FlashLightMode {
        private static final int buttonID = R.id.btnCameraFlashlight;
        private static final int iconID = R.id.btnCameraFlashlightIcon;
        private static final int textID = R.id.btnCameraFlashlightText;
        ArrayList<FlashlightStatus> allModes = new ArrayList<>();
        private FlashlightStatus currentMode =  FlashlightStatus.UNKNOWN;

        /**
         * With exactly one supported mode the button is drawn with the disabled drawable, because
         * pressing cannot lead to any other mode.
         */
        private int getModeImageID(boolean isButtonPressed) {
            if (allModes.size() == 1) {
                return  currentMode.DISABLE;
            } else {
                return isButtonPressed ? currentMode.PRESSED : currentMode.NORMAL;
            }
        }

        /**
         * Keeps the supported modes in enum order. With one mode or none, currentMode becomes ON
         * even if ON is not in the list. Otherwise the saved preference is used, and it must parse
         * as an integer: 1, 2 and 3 pick AUTO, OFF and TORCH, and any other number picks ON.
         */
        void initMode(List<String> availableModes) {
            allModes.clear();
            for (FlashlightStatus mode : FlashlightStatus.values()) {
                if (availableModes.contains(mode.NAME)) {
                    allModes.add(mode);
                }
            }
            if (allModes.size() <= 1) {
                currentMode = FlashlightStatus.ON;
            } else {
                switch (Integer.valueOf(m_PreferenceHolder.getValue("pref_camera_flashlight_mode_key"))) {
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
         * Advances until it reaches a supported mode; e.g. with {OFF, AUTO} and AUTO current, AUTO
         * → ON (skipped) → OFF. allModes must not be empty, or the loop never ends;
         * moveNextFlashlightMode checks this.
         */
        void moveNextState() {
            do {
                currentMode = currentMode.next();
            } while (!allModes.contains(currentMode));
        }

        void setEnabled(boolean enabled) {
            findViewById(buttonID).setEnabled(enabled);
            findViewById(iconID).setEnabled(enabled);
        }

        void updateButtons(boolean pressed) {
            ImageView ivFlashlight = (ImageView) findViewById(iconID);
            ivFlashlight.setImageResource(mFlashLightMode.getModeImageID(pressed));
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private PreferenceHolder m_PreferenceHolder;
    private CustomSettingPopupMenu m_CustomSettingPopupMenu;
    /**
     * Last orientation from the sensor receiver, -1 until the first change; used to place the
     * popup menu and to set the EXIF rotation of saved photos.
     */
    private int m_nOrientation;

    private OnOrientationChange onOriChange;
    /**
     * Set while onClick runs a non-capture command, so a second command cannot start before the
     * first one finishes.
     */
    private AtomicBoolean m_mutexClicked;
    /**
     * Path of the image last saved or sent to the editor; the save task writes it from a
     * background thread.
     */
    @NonNull
    private String m_strSourceFileName;
    /**
     * Set when a JPEG folder move has started, so the next onResume skips its own thumbnail load;
     * fileUtilCallback refreshes the thumbnail once the move reports back.
     */
    private boolean moveJPEGFilesFromOldFolder;

    private SurfaceView m_previewSurface;
    private SurfaceHolder m_previewSurfaceHolder;

    // focus indicator view
    private ImageView m_imgFocus;
    private Animation m_animFocusing;
    private int m_nFocusSize; // box width of focus
    /**
     * True once onCameraInitFinish has done the UI setup for the current resume; onPause clears it
     * so the next camera start repeats that setup.
     */
    private boolean m_bIsCameraInitCompleted;
    private boolean m_bIsPortrait;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; initCamera and surfaceChanged do
     * nothing while it is false.
     */
    private AtomicBoolean bSurfaceCreated;
    /**
     * Asks onResume to force new surfaceChanged calls with a 2×2 fixed size, because after onPause
     * the surface may still exist and would not report a change by itself.
     */
    private AtomicBoolean bNeedInvokeSurfaceCallback;
    /**
     * The first and second surfaceChanged flags pick which of the two camera start steps a
     * surfaceChanged runs; surfaceCreated and onResume reset both.
     */
    private AtomicBoolean bSurfaceChangedFirstCallback;
    private AtomicBoolean bSurfaceChangedSecondCallback;

    /**
     * Starts with Integer.MAX_VALUE permits; each pending save holds one, so a full count means no
     * save is running.
     */
    private Semaphore shooting;
    private AfterTakePictureTask m_AfterTakePictureTask;
    private FlashLightMode mFlashLightMode;

    /**
     * Path shown on the thumbnail button; empty until setLatestPhotoToThumbnail or a finished save
     * sets it, and an empty value makes the thumbnail button open the picker.
     */
    private String mLatestFilePath;

    private Camera2Manager mCameraMgr;
    private SoundPlayer mSoundPlayer;
    private CustomScaleGestureDetector m_ScaleGestureDetector;
    private GestureDetector m_GestureDetector;


    /**
     * Sets only plain state; views, the camera manager and the sound player are created in
     * onCreate, because findViewById needs the content view set first.
     */
    public Camera2Activity() {
        m_PreferenceHolder = PreferenceHolder.instance();
        m_CustomSettingPopupMenu = null;
        m_nOrientation = -1;
        onOriChange = new OnOrientationChange();
        m_mutexClicked = new AtomicBoolean(false);
        moveJPEGFilesFromOldFolder = false;
        m_strSourceFileName = "";

        m_previewSurface = null;
        m_previewSurfaceHolder = null;

        m_imgFocus = null;
        m_nFocusSize = 0;
        m_bIsCameraInitCompleted = false;
        m_bIsPortrait = true;

        bSurfaceCreated = new AtomicBoolean(false);
        bSurfaceChangedFirstCallback = new AtomicBoolean(false);
        bSurfaceChangedSecondCallback = new AtomicBoolean(false);
        bNeedInvokeSurfaceCallback = new AtomicBoolean(false);

        shooting = new Semaphore(Integer.MAX_VALUE);
        m_AfterTakePictureTask = null;
        m_ScaleGestureDetector = null;
        mFlashLightMode = new FlashLightMode();

        m_GestureDetector = null;
        m_animFocusing = null;
    }

    private void changeFlashLightMode() {
        mCameraMgr.getController().setTorchMode(mFlashLightMode.currentMode.NAME.equals(FlashlightStatus.TORCH.NAME));
    }

    /**
     * Creates the photo folder if missing and shows a toast when less than 50 MiB (52,428,800
     * bytes) is usable; capture is not blocked.
     */
    private void checkAvailableSpace() {
        File photoFolder = new File(Util.getSourceFolderPath());
        if (!photoFolder.exists())
            photoFolder.mkdirs();
        if (ImageCache.getUsableSpace(photoFolder) < 50*1024*1024) {
            Toast.makeText(Camera2Activity.this, getResources().getString(R.string.storage_is_full), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each detector is null until the camera reports init or a first frame, and again after
     * onPause, so touches in those windows are dropped.
     */
    private void doGestureDetector(MotionEvent event) {
        if(m_ScaleGestureDetector!=null) {
            m_ScaleGestureDetector.onTouchEvent(event);
        }

        if(m_GestureDetector!=null) {
            m_GestureDetector.onTouchEvent(event);
        }

    }

    private void enableCameraControls(boolean enable) {
        findViewById(R.id.btnCameraCapture).setEnabled(enable);
        findViewById(R.id.btnCameraBottomSetting).setEnabled(enable);
    }

    /**
     * Returning true claims every touch on the preview, so the detectors get the whole
     * down/move/up sequence they need.
     */
    View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            doGestureDetector(event);
            return true;
        }
    };

    /**
     * Runs when an older-folder JPEG move finishes: the thumbnail is reloaded either way, and a
     * success dialog is shown only when the move succeeded.
     */
    FileUtil.FileUtilCallback fileUtilCallback = new FileUtil.FileUtilCallback() {
        @Override
        public void onFileMoved(Boolean result) {
            setupThumbnail();
            Log.d(TAG, "onFileMoved: " + (result ? "succeed" : "fail"));
            if (result) {
                DialogManager.showInfoDialogWithCenterBtn(Camera2Activity.this,
                        getText(R.string.file_move_success),
                        R.string.got_it,
                        null);
            }
        }
    };

    private void gotoPdfLibrary() {
        Intent intent = new Intent(this, PdfListActivity.class);
        startActivity(intent);
    }

    /**
     * First camera start step, run on the first surfaceChanged. Width and height are swapped when
     * the display is rotated 90° or 270°, e.g. a 1920×1080 preview at ROTATION_90 gives a
     * 1080×1920 fixed size. The new fixed size changes the surface, and that second surfaceChanged
     * opens the camera.
     */
    private void initCamera() {
        if (bSurfaceCreated.get()) {
            mCameraMgr.initCamera(1);
            Size size = mCameraMgr.getPreviewSize();
            int orientation = Util.getScreenOrientation(Camera2Activity.this);
            int[] previewResolution = {size.getWidth(), size.getHeight()};
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                previewResolution[0] = size.getHeight();
                previewResolution[1] = size.getWidth();
            }
            m_previewSurfaceHolder.setFixedSize(previewResolution[0], previewResolution[1]);
            setupPreviewSize(previewResolution[0], previewResolution[1]);
            // Listeners are attached after init; onPause detaches them again before the background
            // thread stops.
            mCameraMgr.setCameraEventListener(camera2EventListener);
            mCameraMgr.setFocusListener(camera2FocusListener);
        }
    }

    /**
     * The chosen mode's ID is saved so that initMode restores it the next time the camera starts.
     */
    private void moveNextFlashlightMode() {
        if (mFlashLightMode.allModes.size() > 0) {
            mFlashLightMode.moveNextState();
            m_PreferenceHolder.setValue("pref_camera_flashlight_mode_key", String.valueOf(mFlashLightMode.currentMode.ID));
            updateFlashlightButton(false);
        }
    }

    /**
     * If the older source-image folder still holds JPEGs, they are moved into the skewed-image
     * folder. A newly created folder is scanned first so the media store knows about it.
     */
    private void moveOldJPEGFolderIfNeeded() {
        String oldPath = Util.getRootPath() + "/YouCam Snap/.SourceImage";
        if (FileUtil.isFolderEmptyWithJPEGFiles(oldPath)) {
            return;
        } else {
            File newFolder = new File(Util.getSkewedFolderPath());
            if (newFolder.mkdirs())
                FileUtil.scanFile(newFolder.getPath());
            FileUtil.moveJPEGFilesBetweenFolders(oldPath, Util.getSkewedFolderPath(), fileUtilCallback);
            moveJPEGFilesFromOldFolder = true;
        }
    }

    /**
     * Same migration for PDFs into the PDF folder; no callback is passed, so nothing on screen
     * changes after this move.
     */
    private void moveOldPDFFolderIfNeeded() {
        String oldPath = Util.getRootPath() + "/YouCam Snap/PDF";
        if (FileUtil.isFolderEmptyWithPDFFiles(oldPath)) {
            return;
        } else {
            File newFolder = new File(Util.getPdfFolderPath());
            if (newFolder.mkdirs())
                FileUtil.scanFile(newFolder.getPath());
            FileUtil.movePDFFilesInFolder(oldPath, Util.getPdfFolderPath());
        }

    }

    private Camera2Manager.CameraEventListener camera2EventListener = new Camera2Manager.CameraEventListener() {
        @Override
        public void onCameraInitFinish() {
            // Does the UI setup only once per resume. If the preview size is null, it returns
            // before the flag is set, so a later call can try again.
            if (!m_bIsCameraInitCompleted) {
                checkAvailableSpace();
                Size previewSize = mCameraMgr.getPreviewSize();
                if (previewSize == null) return;
                // Flash setup, controls and the tap detector touch views, so they run on the main
                // looper; setting the flag inside the Runnable means it becomes true only after
                // that work is done.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setupFlashlight();
                        updateFlashlightButton(false);
                        enableCameraControls(true);
                        m_GestureDetector = new GestureDetector(Camera2Activity.this, new SimpleGestureListener());
                        m_bIsCameraInitCompleted = true;
                    }
                });
            }
        }

        @Override
        public void onCameraFirstFrame() {
            // Pinch zoom is enabled only after the first preview frame, later than tap-to-focus,
            // which starts in onCameraInitFinish.
            m_ScaleGestureDetector = new CustomScaleGestureDetector(Camera2Activity.this, new SimpleScaleGestureListener());
        }

        @Override
        public void onCameraShot() {
        }

        @Override
        public void onCameraShotTaken(byte[] buffer) {
            // Sound 2 is played before any UI work, so it is heard as soon as the JPEG bytes
            // arrive.
            mSoundPlayer.play(2);
            Handler handler = new Handler(getMainLooper());
            Runnable showShutterEffect = new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.shutterEffect).setVisibility(View.VISIBLE);
                }
            };
            Runnable hideShutterEffect = new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.shutterEffect).setVisibility(View.GONE);
                }
            };
            // The shutter overlay is shown and then hidden 50 ms later on the main looper, giving
            // a short flash over the preview.
            handler.post(showShutterEffect);
            handler.postDelayed(hideShutterEffect, 50);
            // Saving starts on the same call, in parallel with the overlay.
            runAfterTakePictureTask(buffer);

        }

        @Override
        public void onCameraResume() {
        }

        @Override
        public void onCameraBeforeClose() {
        }

        @Override
        public void onCameraFailClose(int errorCode) {
        }
    };

    private Camera2Manager.FocusListener camera2FocusListener = new Camera2Manager.FocusListener() {
        // Every focus UI change goes through the main looper; a delay is used only when
        // postDelayed is true.
        private void runOnUIThread(Runnable task, boolean postDelayed, int delay) {
            Handler handler = new Handler(getMainLooper());
            if (!postDelayed)
                handler.post(task);
            else
                handler.postDelayed(task, delay);
        }

        @Override
        public void onFocusStart() {
            // Shows the indicator and restarts its animation; clearAnimation first drops any
            // animation still running from an earlier focus.
            if (m_imgFocus != null) {
                Log.v(TAG, "start focusing");
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_imgFocus.setVisibility(View.VISIBLE);
                        m_imgFocus.clearAnimation();
                        m_imgFocus.setBackgroundResource(R.drawable.focus);
                        m_imgFocus.startAnimation(m_animFocusing);
                    }
                }, false, 0);
            }
        }

        @Override
        public void onFocusStop() {
            if (m_imgFocus != null) {
                Log.v(TAG, "stop focusing");
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_imgFocus.clearAnimation();
                    }
                }, false, 0);
            }
        }

        @Override
        public void onFocusSuccess() {
            // On success the indicator is hidden at once.
            if (m_imgFocus != null) {
                Log.v(TAG, "focus success");
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_imgFocus.setBackgroundResource(0);
                        m_imgFocus.setVisibility(View.GONE);
                    }
                }, false, 0);
            }
        }

        @Override
        public void onFocusFail() {
            // On failure the error drawable is shown, and a second post 20 ms later clears it and
            // hides the indicator.
            if (m_imgFocus != null) {
                Log.v(TAG, "focus fail");
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_imgFocus.setBackgroundResource(R.drawable.focus_error);
                    }
                }, false, 0);
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        m_imgFocus.setBackgroundResource(0);
                        m_imgFocus.setVisibility(View.GONE);
                    }
                }, true, 20);
            }
        }
    };

    /**
     * Turns single taps and long presses on the preview into a focus request and moves the focus
     * indicator; the other gestures keep the default behaviour.
     */
    class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int clamp(int x, int min, int max) {
            if(x<min)
                return min;
            if(x>max)
                return max;
            return x;
        }

        /**
         * Converts a preview touch into a 200×200 focus and metering rectangle inside the current
         * crop region (the zoom rect, or the default rect if no zoom is set). Nothing happens when
         * the active array size is unknown.
         */
        private void triggerFocusAndMetering(int viewWidth, int viewHeight, float x, float y) {
            Rect sensorArraySize = mCameraMgr.getController().getActiveArrSize();
            int previewOrientation = mCameraMgr.getSensorOrientation();
            if (sensorArraySize != null) {
                Rect zoomRegion;
                if (mCameraMgr.getController().getZoom() != null) {
                    zoomRegion = mCameraMgr.getController().getZoom();
                } else {
                    zoomRegion = mCameraMgr.getController().getDefaultRect();
                }
                // A sensor mounted at 90° or 270° has its long axis across the view, so the view's
                // width and height are swapped before scaling.
                boolean swappedDimensions = (previewOrientation == 90 || previewOrientation == 270);
                int rotatedViewWidth = swappedDimensions ? viewHeight : viewWidth;
                int rotatedViewHeight = swappedDimensions ? viewWidth : viewHeight;
                // Sensor units per view pixel. E.g. a 4000×3000 crop and a 1080×1440 view on a 90°
                // sensor: rotated size 1440×1080, both factors ≈2.778, and a tap at (540, 720)
                // maps to (2000, 1500).
                float scaleFactorWidth = (float)zoomRegion.width()/rotatedViewWidth;
                float scaleFactorHeight = (float)zoomRegion.height()/rotatedViewHeight;
                // touch y maps to the sensor width axis, touch x to the sensor height axis
                float[] touch = {(int)(scaleFactorWidth*y), (int)(scaleFactorHeight*x)};
                // The box spans 100 units on each side of the touch, clamped to the crop region:
                // (2000, 1500) gives right 2100, bottom 1600, left 1900, top 1400. Near an edge it
                // shrinks, e.g. a touch at 50 gives left 0, right 150.
                int right  = clamp(((int)touch[0])+100, 0, zoomRegion.width());
                int bottom = clamp(((int)touch[1])+100, 0, zoomRegion.height());
                int left   = clamp(right-200, 0, zoomRegion.width());
                int top    = clamp(bottom-200, 0, zoomRegion.height());
                // Offsets make the box absolute in active-array coordinates, because the crop
                // region may not start at 0,0.
                Rect focusAreaRect = new Rect(zoomRegion.left+left, zoomRegion.top+top, zoomRegion.left+right, zoomRegion.top+bottom);
                mCameraMgr.setFocusMetering(focusAreaRect);
            }
        }

        /**
         * Pulls the tap inward so the whole indicator stays over the preview, asks for focus
         * there, then places the indicator with margins inside the surface's container.
         */
        private void updateFocusUI(int x, int y) {
            if (m_imgFocus != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_imgFocus.getLayoutParams();
                if(mCameraMgr.getController().isSupportFocus()) {
                    if (m_previewSurface != null) {
                        // E.g. a 1080-pixel-wide screen gives a focus size of 135 and an offset of
                        // 67, so a tap at x = 20 is moved to x = 67.
                        int offset = m_nFocusSize / 2;

                        View surfaceContainer = findViewById(R.id.surfaceview_container);
                        int surfaceContainerWidth = surfaceContainer.getWidth();
                        int surfaceContainerHeight = surfaceContainer.getHeight();
                        int sfWidth = m_previewSurface.getWidth();
                        int sfHeight = m_previewSurface.getHeight();

                        if ((x - offset) < 0)
                            x = offset;
                        else if ((x + offset) > sfWidth)
                            x = sfWidth - offset;

                        if ((y - offset) < 0)
                            y = offset;
                        else if ((y + offset) > sfHeight) {
                            y = sfHeight - offset;
                        }

                        // Uses the clamped point, so focus goes where the indicator will be drawn.
                        triggerFocusAndMetering(m_previewSurface.getWidth(), m_previewSurface.getHeight(), x, y);

                        // The surface is centred in its container by setupPreviewSize, so half of
                        // any size difference is added to the margins; e.g. a 1440-tall surface in
                        // a 1560-tall container adds 60 to the top margin.
                        int sfXMarginCompensate = 0;
                        int sfYMarginCompensate = 0;
                        if (surfaceContainerWidth != sfWidth) {
                            sfXMarginCompensate = (surfaceContainerWidth - sfWidth) / 2;
                        }
                        if (surfaceContainerHeight != sfHeight) {
                            sfYMarginCompensate = (surfaceContainerHeight - sfHeight) / 2;
                        }

                        lp.leftMargin = x + sfXMarginCompensate - offset;
                        lp.topMargin = y + sfYMarginCompensate - offset;

                    }
                }else{
                    // Without focus support no metering is requested, and the indicator is just
                    // centred in its parent.
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
                m_imgFocus.setLayoutParams(lp);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * A long press focuses the same way a single tap does.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            _doFocus(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            _doFocus(e);
            return super.onSingleTapUp(e);
        }

        private void _doFocus(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            updateFocusUI(x, y);
        }
    }

    /**
     * Maps pinch distance to 50 digital zoom steps. zoom_level 50 is the full default rect (no
     * zoom) and 1 is closest to the maximum digital zoom.
     */
    class SimpleScaleGestureListener extends CustomScaleGestureDetector.CustomSimpleOnScaleGestureListener {
        /**
         * The start distance is recorded in onScaleBegin, and finger_spacing also starts from it,
         * so the first onScale compares against the pinch start.
         */
        float fStartDistance = 0.0F; //pinch start distance
        public float finger_spacing = 0; //last pinch distance
        public final float MAX_ZOOM = 50.0f; //mapping max zoom level
        public int zoom_level = 50; //save digital zoom level

        @Override
        public boolean onScaleBegin(CustomScaleGestureDetector detector) {
            fStartDistance = detector.getDistance();
            finger_spacing = fStartDistance;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(CustomScaleGestureDetector detector) {
            Rect defaultRect = mCameraMgr.getController().getDefaultRect();
            Rect zoom = mCameraMgr.getController().getActiveArrSize();
            float y = detector.getDistance(); //current pinch distance

            // Nothing changes before a pinch has begun (spacing still 0) or when the controller
            // gives no default rect; finger_spacing is still updated below.
            if (defaultRect != null && finger_spacing!=0) {
                float maxZoom = mCameraMgr.getController().getMaxDigitalZoom();

                float range = MAX_ZOOM;
                float curDis = y;
                // Each event moves at most one step, and only when the spacing changed by at least
                // 5 since the last event: spreading the fingers lowers the level (zoom in),
                // pinching them together raises it, within 1..50.
                if (curDis > finger_spacing && curDis - finger_spacing >= 5 && zoom_level>1) { //zoom in
                    zoom_level--;
                } else if (curDis < finger_spacing && finger_spacing - curDis >= 5 && range > zoom_level) { //zoom out
                    zoom_level++;
                }

                // The smallest crop is the active array divided by the max digital zoom. The level
                // adds a share of the remaining span: e.g. a 4000-wide array, default rect and max
                // zoom 4 give 1000 + 3000 × 25/50 = 2500 at level 25.
                int zoom_full_width  = (int) (((float)zoom.width()) / maxZoom);
                int zoom_full_height = (int) (((float)zoom.height()) / maxZoom);
                int minw = defaultRect.width() - zoom_full_width;
                int minh = defaultRect.height() - zoom_full_height;
                int difw = (int) (minw * (zoom_level / range));
                int difh = (int) (minh * (zoom_level / range));
                int centerx = defaultRect.left + defaultRect.width() / 2;
                int centery = defaultRect.top + defaultRect.height() / 2;

                // The crop is centred on the default rect's centre; for the example, centre 2000
                // gives left 750 and right 3250.
                Rect cropRegion = new Rect(centerx - zoom_full_width / 2 - difw / 2, centery - zoom_full_height / 2 - difh / 2, centerx + zoom_full_width / 2 + difw / 2, centery + zoom_full_height / 2 + difh / 2);

                mCameraMgr.getController().setZoom(cropRegion);
            }
            // Every event updates the spacing, so the next step is judged against this event, not
            // against the pinch start.
            finger_spacing = y;

            return true;
        }

        @Override
        public void onScaleEnd(CustomScaleGestureDetector detector) {
        }
    }

    /**
     * Shows the upgrade dialog. OK starts the purchase flow, and the result comes back through
     * onActivityResult and onIabPurchaseFinishedListener; cancel just closes it.
     */
    void showUpgradeDialog() {
        DialogInterface.OnDismissListener onDialogDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        };

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                IabHelper mIabHelper = App.getIabHelper();
                // Any exception from starting the purchase shows a billing-unavailable error with
                // the app name filled in; the upgrade dialog is closed in both cases.
                try {
                    mIabHelper.launchPurchaseFlow(Camera2Activity.this, "pdf_output", 10101, onIabPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
                } catch (Exception e) {
                    DialogInterface.OnClickListener dialogOnClickListener = null;

                    DialogManager.showInfoDialog(Camera2Activity.this,
                            R.string.error,
                            String.format(Camera2Activity.this.getString(R.string.billing_unavailable), getString(R.string.app_name)),
                            dialogOnClickListener);
                }
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        };

        DialogManager.showUpgradeDialog(R.layout.upgrade_dialog,
                this,
                okClickListener,
                cancelClickListener,
                onDialogDismissListener);
    }

    /**
     * Passes purchase results to the shared IabListener handling.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            IabListener.onIabPurchaseFinished(result, info);
        }
    };

    /**
     * Takes one permit from the shooting semaphore so non-capture buttons stay blocked until the
     * save task releases it. Each shot starts its own task and overwrites the field that refers to
     * the task.
     */
    private void runAfterTakePictureTask(byte[] buffer) {
        shooting.tryAcquire();
        m_AfterTakePictureTask = new AfterTakePictureTask();
        m_AfterTakePictureTask.execute(buffer);
    }

    /**
     * Loads the skewed-image folder's JPEGs from the media store, ordered by date taken, and shows
     * the first entry of MediaSorter's ordering on the thumbnail button; with no photos, or a null
     * first item, the default image is shown.
     */
    void setLatestPhotoToThumbnail() {
        final List<MediaItem> mediaItemInMediaStore = new ArrayList<>();
        // onProgress gathers the items one by one; sorting and display wait for onComplete.
        ProgressCallback libraryCallback = new ProgressCallback<Void, Void, MediaItem>() {
            @Override
            public void onProgress(MediaItem item) {
                mediaItemInMediaStore.add(item);
            }

            @Override
            public void onError(Void error) {

            }

            @Override
            public void onComplete(Void result) {
                List<MediaItemAndDate> mediaItemAndDates = MediaSorter.sortMedias(mediaItemInMediaStore);
                ImageView btnThumbnail = (ImageView) findViewById(R.id.btnCameraThumbnail);
                if (mediaItemAndDates.size() == 0) {
                    btnThumbnail.setImageResource(R.drawable.img_photo_default);
                } else {
                    MediaItem thumbnail = mediaItemAndDates.get(0).getMediaItem();
                    if (thumbnail == null) {
                        btnThumbnail.setImageResource(R.drawable.img_photo_default);
                    } else {
                        mLatestFilePath = thumbnail.getFilePath();
                        // The date-taken signature gives Glide a new cache key when the file at
                        // the same path has a different date, so an old cached bitmap is not
                        // reused.
                        Glide.with(Camera2Activity.this)
                                .load(mLatestFilePath)
                                .signature(new StringSignature(String.valueOf(thumbnail.getDateTaken())))
                                .into(btnThumbnail);
                    }
                }
            }
        };
        MediaStoreLibrary.getJpegsAtFolder(this, Util.getSkewedFolderPath(), OrderBy.DATE_TAKEN.toString(), libraryCallback);
    }

    /**
     * Converts the controller's AE mode codes into mode names: 0 → off, 1 → torch, 2 → auto, 3 →
     * on, and any other code is ignored. Without flash support initMode is not called and allModes
     * stays empty, which disables the button.
     */
    private void setupFlashlight() {
        if (mCameraMgr.getController().isSupportFlash()) {
            int[] availableModes = mCameraMgr.getController().getAEAvailableModes();
            List<String> availableModeList = new ArrayList<>();
            for (int availableMode : availableModes) {
                switch (availableMode) {
                    case 0:
                        availableModeList.add(FlashlightStatus.OFF.NAME);
                        break;
                    case 1:
                        availableModeList.add(FlashlightStatus.TORCH.NAME);
                        break;
                    case 2:
                        availableModeList.add(FlashlightStatus.AUTO.NAME);
                        break;
                    case 3:
                        availableModeList.add(FlashlightStatus.ON.NAME);
                        break;
                    default:
                        break;
                }
            }
            mFlashLightMode.initMode(availableModeList);
        }
    }

    /**
     * Fits the preview size into the screen area left by the title and tool bars, keeping its
     * aspect ratio, and centres the surface. E.g. a 1080×1920 screen with bars 120 and 240 tall
     * leaves 1080×1560; a 1080×1440 preview (0.75 > 0.692) keeps width 1080 and gets height
     * round(1080 × 1440/1080) = 1440.
     */
    private void setupPreviewSize(int width, int height) {
        if (m_previewSurface != null) {
            int canvasWidth = Util.getScreenSize(this)[0];
            int canvasHeight = Util.getScreenSize(this)[1];

            RelativeLayout llCustomTitleBarLayout = (RelativeLayout) findViewById(R.id.cameraTitlebar);
            int customTitleBarWidth = llCustomTitleBarLayout.getLayoutParams().width;
            int customTitleBarHeight = llCustomTitleBarLayout.getLayoutParams().height;

            RelativeLayout llCustomToolBarLayout = (RelativeLayout) findViewById(R.id.cameraToolbar);
            int customToolBarWidth = llCustomToolBarLayout.getLayoutParams().width;
            int customToolBarHeight = llCustomToolBarLayout.getLayoutParams().height;

            // Bars take width in landscape and height in portrait, so only that side of the canvas
            // is reduced.
            if (!m_bIsPortrait) {
                canvasWidth = canvasWidth - customTitleBarWidth - customToolBarWidth;
            }

            if (m_bIsPortrait) {
                canvasHeight = canvasHeight - customTitleBarHeight - customToolBarHeight;
            }


            RelativeLayout.LayoutParams reLayout = (RelativeLayout.LayoutParams) m_previewSurface.getLayoutParams();
            if ((float) width / (float) height > (float) canvasWidth / (float) canvasHeight) {
                canvasHeight = Math.round((float) canvasWidth * ((float) height / (float) width));
            } else {
                canvasWidth = Math.round((float) canvasHeight * ((float) width / (float) height));
            }

            reLayout.width = canvasWidth;
            reLayout.height = canvasHeight;
            reLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            m_previewSurface.setLayoutParams(reLayout);
        }
    }

    /**
     * The thumbnail query needs storage permission; without it the button keeps its current image.
     */
    private void setupThumbnail() {
        if (PermissionCenter.isWriteStorageGranted(this)) {
            setLatestPhotoToThumbnail();
        }
    }

    private void showCameraSettingBar(boolean isVisible) {
        findViewById(R.id.cameraSettingBar).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnCameraBottomSetting).setSelected(isVisible);
    }

    /**
     * Joins the non-empty strings with newlines, so an empty resource adds no blank line. The
     * container is shown even if the text view is missing.
     */
    private void showNeedPermissionMessage(int[] messages) {
        StringBuilder sb = new StringBuilder();
        for (int message : messages) {
            String s = getResources().getString(message);
            if (s.length() > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(s);
            }
        }

        TextView textPermissionMsg = (TextView) findViewById(R.id.textPermissionMsg);
        if (textPermissionMsg != null) {
            textPermissionMsg.setText(sb.toString());
        }
        findViewById(R.id.permissionMsgContainer).setVisibility(View.VISIBLE);
    }

    /**
     * The button is enabled only when at least one mode was found and the controller reports flash
     * support; with a single mode it is enabled but drawn with the disabled drawable.
     */
    private void updateFlashlightButton(boolean isButtonPressed) {
        boolean supportFlash = mFlashLightMode.allModes.size() > 0 && mCameraMgr.getController().isSupportFlash();
        if (supportFlash) {
            mFlashLightMode.updateButtons(isButtonPressed);
            mFlashLightMode.setEnabled(true);
        } else {
            mFlashLightMode.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        IabHelper mIABHelper = App.getIabHelper();
        // Results of the purchase flow come back here and are handed to the IAB helper, which
        // calls onIabPurchaseFinishedListener.
        if (mIABHelper != null && mIABHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

    }

    /**
     * Capture always goes straight to the camera manager. Every other button runs only when no
     * save is pending and m_mutexClicked can be taken; otherwise a warning is logged and the click
     * is dropped.
     */
    @Override
    public void onClick(View v) {
        if (!m_mutexClicked.get()) {
            if (v.getId() == R.id.btnCameraCapture) { // add concurrency check for capture button
                mCameraMgr.takePicture();
            } else if (shooting.availablePermits() == Integer.MAX_VALUE && m_mutexClicked.compareAndSet(false, true)) {
                switch (v.getId()) {
                    case R.id.btnCameraMore:
                        if (m_CustomSettingPopupMenu != null) {
                            m_CustomSettingPopupMenu.show(v, m_nOrientation);
                        }
                        showCameraSettingBar(false);
                        break;
                    case R.id.btnCameraThumbnail: {
                        // When there is no JPEG in the skewed folder or no known latest path, the
                        // picker opens on all photos; otherwise the latest photo opens in the
                        // editor.
                        if (null == FileUtil.getLatestJPGFile(new File(Util.getSkewedFolderPath())) || TextUtils.isEmpty(mLatestFilePath)) {
                            m_strSourceFileName = "";

                            Intent intent = new Intent(getBaseContext(), MediaPickerActivity.class);
                            intent.putExtra("mediapicker.browseFolder", getString(R.string.all_photos));
                            startActivity(intent);
                        } else {
                            m_strSourceFileName = mLatestFilePath;

                            Intent intent = new Intent(this, EditorActivity.class);
                            intent.putExtra("c.c.y.EF.sf", "camera");
                            intent.putExtra("c.c.y.EF.em", 1);
                            intent.putExtra("c.c.y.EF.fp", m_strSourceFileName);
                            startActivityForResult(intent, REQUEST_INTENT_SMART_EDITOR);
                        }
                        break;
                    }
                    case R.id.textTurnOnPermission: {
                        PermissionCenter.request_Camera_WriteStorage_Permissions(this);
                        break;
                    }
                    case R.id.btnCameraBottomSetting: {
                        // The selected state of the setting button holds whether the bar is open,
                        // so each click toggles it.
                        showCameraSettingBar(!v.isSelected());
                        break;
                    }
                    case R.id.btnCameraGrid: {
                        // The grid overlay follows the button's selected state, which each click
                        // flips.
                        v.setSelected(!v.isSelected());
                        findViewById(R.id.cameraCartesian).setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
                        break;
                    }
                    // Moves to the next supported mode and redraws the button, then calls
                    // updateFlashMode on the manager.
                    case R.id.btnCameraFlashlight: {
                        moveNextFlashlightMode();
                        updateFlashlightButton(false);
                        mCameraMgr.updateFlashMode();
                        break;
                    }
                    default:
                        break;
                }
                // Releases the command flag for the next click.
                if (v.getId() != R.id.btnCameraCapture) {
                    m_mutexClicked.set(false);
                }
            } else {
                Log.w(TAG, "app should only execute one command at once.");
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, the camera manager bound to the preview holder, the sound player and
        // the focus indicator; the camera itself is started later from the surface callbacks.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera2);

        AdUtil.addAdRule(EditorFragment.SaveInSmartNoteAdRule.RULE);

        // init view
        m_nFocusSize = Util.getScreenSize(Camera2Activity.this)[0] / 8; // 1/8 of screen width

        //region custom popup menu
        m_CustomSettingPopupMenu = new CustomSettingPopupMenu(Camera2Activity.this);
        m_CustomSettingPopupMenu.setOnClickListener(onClickMoreMenu);
        //endregion

        m_previewSurface = (SurfaceView) findViewById(R.id.surfaceview);
        // The activity becomes the holder's callback, so surfaceCreated/Changed/Destroyed drive
        // the camera start.
        m_previewSurface.getHolder().addCallback(this);
        m_previewSurface.setOnTouchListener(previewTouchListener);

        m_previewSurfaceHolder = m_previewSurface.getHolder();
        mCameraMgr   = new Camera2Manager(this, m_previewSurfaceHolder);
        mSoundPlayer = new SoundPlayer(this);

        m_animFocusing = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.camera_focusing);
        m_imgFocus = (ImageView) findViewById(R.id.focusIndicator);
        m_imgFocus.setBackgroundResource(0);

        // The indicator is a square whose side is m_nFocusSize.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_imgFocus.getLayoutParams();
        lp.width = m_nFocusSize;
        lp.height = m_nFocusSize;
        m_imgFocus.setLayoutParams(lp);

        // Folder migration runs here only when storage is already granted; otherwise
        // onRequestPermissionsResult runs it once storage is granted.
        if (PermissionCenter.isWriteStorageGranted(this)) {
            moveOldPDFFolderIfNeeded();
            moveOldJPEGFolderIfNeeded();
        }

        String SRid = getString(R.string.SR_NUMBER);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        InitNoticeTask initNotice = new InitNoticeTask(wm, SRid);
        initNotice.execute();
    }

    /**
     * Frees the sound player, clears the flash modes and detaches the surface callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdUtil.clearAdRule();
        mSoundPlayer.release();
        mFlashLightMode.allModes.clear();
        m_previewSurface.getHolder().removeCallback(this);
    }

    /**
     * Closes the camera, then shrinks the holder to 1×1 so that the 2×2 size set in onResume is a
     * real change and fires surfaceChanged. Click listeners are removed so no command reaches a
     * closed camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCameraMgr.closeCamera();
        m_previewSurface.getHolder().setFixedSize(1, 1);
        SensorUtil.unregisterReceiver(onOriChange);

        findViewById(R.id.btnCameraMore).setOnClickListener(null);
        findViewById(R.id.btnCameraThumbnail).setOnClickListener(null);
        findViewById(R.id.textTurnOnPermission).setOnClickListener(null);
        findViewById(R.id.btnCameraBottomSetting).setOnClickListener(null);
        findViewById(R.id.btnCameraCapture).setOnClickListener(null);
        findViewById(R.id.btnCameraBottomSetting).setOnClickListener(null);
        findViewById(R.id.btnCameraGrid).setOnClickListener(null);
        findViewById(R.id.btnCameraFlashlight).setOnClickListener(null);
        // Clearing these makes the next camera start repeat the init UI setup and create new
        // gesture detectors.
        m_bIsCameraInitCompleted = false;
        m_GestureDetector = null;

        mCameraMgr.setCameraEventListener(null);
        mCameraMgr.setFocusListener(null);
        // Listeners are detached before the background thread stops, so no late camera event
        // reaches the paused activity.
        mCameraMgr.stopBackgroundThread();

        m_ScaleGestureDetector = null;
        // Tells onResume to force the surface callbacks again.
        bNeedInvokeSurfaceCallback.set(true);
    }

    /**
     * Reads the grant state of camera and storage from the arrays; storage grants start the folder
     * migration at once, whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isCameraGranted = false;
        boolean isWriteStorageGranted = false;
        for (int i=0; i<permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.CAMERA: {
                    isCameraGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    break;
                }
                case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                    isWriteStorageGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (isWriteStorageGranted) {
                        moveOldPDFFolderIfNeeded();
                        moveOldJPEGFolderIfNeeded();
                    }
                    break;
                }
            }
        }
        switch (requestCode) {
            case PermissionCenter.REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // Shows the reasons for whichever of the two permissions is still denied, or hides
                // the message when both are granted.
                if (!isCameraGranted && !isWriteStorageGranted) {
                    showNeedPermissionMessage(new int[]{R.string.reasons_for_permission,
                            R.string.camera_permission_detail, R.string.camera_for_preview,
                            R.string.storage_permission_detail, R.string.storage_for_save_captured_image});
                }else if(!isCameraGranted){
                    showNeedPermissionMessage(new int[]{R.string.reasons_for_permission,
                            R.string.camera_permission_detail, R.string.camera_for_preview});
                }else if (!isWriteStorageGranted) {
                    showNeedPermissionMessage(new int[]{R.string.reasons_for_permission,
                            R.string.storage_permission_detail, R.string.storage_for_save_captured_image});
                }else {
                    findViewById(R.id.permissionMsgContainer).setVisibility(View.GONE);
                }
                break;
            }
            default: {
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Reverses onPause: restarts the background thread, clears the command flag and puts the click
     * listeners back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        App.initIabHelper();

        SensorUtil.registerReceiver(onOriChange);
        mCameraMgr.startBackgroundThread();
        m_mutexClicked.set(false);

        findViewById(R.id.btnCameraMore).setOnClickListener(this);
        findViewById(R.id.btnCameraThumbnail).setOnClickListener(this);
        findViewById(R.id.textTurnOnPermission).setOnClickListener(this);
        findViewById(R.id.btnCameraBottomSetting).setOnClickListener(this);
        findViewById(R.id.btnCameraCapture).setOnClickListener(this);
        findViewById(R.id.btnCameraBottomSetting).setOnClickListener(this);
        findViewById(R.id.btnCameraGrid).setOnClickListener(this);
        findViewById(R.id.btnCameraFlashlight).setOnClickListener(this);

        // The flag skips one thumbnail load while a JPEG move started in onCreate or after a grant
        // will refresh it itself.
        if (moveJPEGFilesFromOldFolder) {
            moveJPEGFilesFromOldFolder = false;
        } else {
            setupThumbnail();
        }

        showCameraSettingBar(false);

        // Without both permissions the controls are disabled and a forced restart is queued. The
        // request is repeated only while the permission message is hidden, so a denial that
        // already shows the message does not prompt again on each resume.
        if (!PermissionCenter.isWriteStorageGranted(this) || !PermissionCenter.isCameraGranted(this)) {
            enableCameraControls(false);
            bNeedInvokeSurfaceCallback.set(true);
            if (findViewById(R.id.permissionMsgContainer).getVisibility() != View.VISIBLE) {
                PermissionCenter.request_Camera_WriteStorage_Permissions(this);
            }
        } else if (bNeedInvokeSurfaceCallback.get()) {
            bNeedInvokeSurfaceCallback.set(false);
            bSurfaceChangedFirstCallback.set(false);
            bSurfaceChangedSecondCallback.set(false);
            m_previewSurface.setVisibility(View.VISIBLE);
            m_previewSurface.getHolder().setFixedSize(2, 2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Nothing starts without both permissions and a created surface. The first change after
     * creation or a reset initializes the camera, the second opens it, and any later ones are
     * ignored.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        if (PermissionCenter.isWriteStorageGranted(this) && PermissionCenter.isCameraGranted(this)) {
            if (bSurfaceCreated.get()) {
                if (!bSurfaceChangedFirstCallback.get()) {
                    bSurfaceChangedFirstCallback.set(true);
                    initCamera();
                } else if (!bSurfaceChangedSecondCallback.get()) {
                    bSurfaceChangedSecondCallback.set(true);
                    mCameraMgr.openCamera();
                }
            }
        }
    }

    /**
     * A new surface restarts the two-step sequence.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        bSurfaceCreated.set(true);
        bSurfaceChangedFirstCallback.set(false);
        bSurfaceChangedSecondCallback.set(false);
    }

    /**
     * Clears the pending forced restart, because the next surfaceCreated and surfaceChanged start
     * the camera by themselves.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        bSurfaceCreated.set(false);
        bNeedInvokeSurfaceCallback.set(false);
    }

    /**
     * Handles popup menu items; the menu is dismissed after every click, including unknown ids.
     */
    private View.OnClickListener onClickMoreMenu = new View.OnClickListener() {

        @Override
        public void onClick(View target) {
            int id = target.getId();
            switch (id) {
                case R.id.menuItemCreatePDF: {
                    Intent intent = new Intent(Camera2Activity.this, MediaPickerActivity.class);
                    String albumName = Util.getSkewedFolderPath();

                    intent.putExtra("mediapicker.createPdfMode", true);

                    // PDF creation browses the skewed-image folder when it holds JPEGs, otherwise
                    // all photos.
                    if (FileUtil.isFolderEmptyWithJPEGFiles(albumName)) {
                        intent.putExtra("mediapicker.browseFolder", getString(R.string.all_photos));
                    } else {
                        intent.putExtra("mediapicker.browseFolder", albumName);
                    }

                    startActivity(intent);
                    break;
                }
                case R.id.menuItemAlbum: {
                    Intent intent = new Intent(Camera2Activity.this, MediaPickerActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.menuItemPdfLibrary: {
                    gotoPdfLibrary();
                    break;
                }
                case R.id.menuItemSetting: {
                    Intent settingIntent = new Intent(Camera2Activity.this, SettingActivity2.class);
                    Bundle bundle=new Bundle();
                    // Settings receive the camera's supported output sizes as a string array under
                    // "camera_resolution".
                    ArrayList<Point> resolutionList = mCameraMgr.getController().getSupportOutputSizes();
                    bundle.putStringArray("camera_resolution", CameraUtil.genResolutionStrList(resolutionList));
                    settingIntent.putExtras(bundle);
                    startActivity(settingIntent);
                    break;
                }
                case R.id.menuItemUpgrade: {
                    showUpgradeDialog();
                    break;
                }
                case R.id.menuItemAbout: {
                    Intent intent = new Intent(Camera2Activity.this, InfoActivity.class);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }

            m_CustomSettingPopupMenu.dismiss();
        }
    };

    /**
     * Writes one captured JPEG in the background and, when done, updates the thumbnail on the UI
     * thread.
     */
    private class AfterTakePictureTask extends AsyncTask<byte[], Void, Integer> {

        private boolean snapSucceed = false;
        private String filePath, fileName;

        /**
         * The file name comes from the current date, the EXIF rotation from m_nOrientation at save
         * time, and the media scan makes the file visible to galleries.
         */
        @Override
        protected Integer doInBackground(byte[]... params) {
            filePath = Util.getSkewedFolderPath();
            fileName = Util.generateFileNameByDate() + ".jpg";
            byte[] jpegData = params[0];
            m_strSourceFileName = ImageUtil.saveByteBufferAsPhoto(jpegData, filePath, fileName);
            int jpegRotation = CameraUtil.getOrientationDegree(m_nOrientation);
            ImageUtil.setExifOrientation(m_strSourceFileName, jpegRotation);
            FileUtil.scanFile(m_strSourceFileName); // for gallery to show photo
            snapSucceed = true;
            // snapSucceed is set only after every save step has returned, and the permit is then
            // given back.
            m_AfterTakePictureTask = null;
            // Returns the permit taken when the JPEG arrived, so non-capture buttons see a full
            // count again.
            shooting.release();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            
            // On success the controls are enabled again, the new file is shown on the thumbnail,
            // it becomes the latest path, and focus is unlocked for the next shot.
            if (snapSucceed) {
                snapSucceed = false;
                enableCameraControls(true);
                String lastFilePath = filePath +"/"+fileName;
                ImageView ivThumbnail = (ImageView)findViewById(R.id.btnCameraThumbnail);
                Glide.with(Camera2Activity.this)
                        .load(lastFilePath)
                        .into(ivThumbnail);
                mLatestFilePath = lastFilePath;
                mCameraMgr.unlockFocus();
            }
        }
    }

    /**
     * Rotates the on-screen controls to follow the device orientation, shows the logo only in
     * portrait, and moves an open popup menu to the new orientation.
     */
    private class OnOrientationChange extends SensorUtil.OnDeviceOrientationChange {
        /**
         * One Runnable is reused, so a reshow still pending always uses the most recent
         * orientation.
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
        @SuppressWarnings("all")
        @Override
        public void onValueChanged(int newOrientation, int oldOrientation) {
            int[] uiIds = {R.id.btnCameraMore, R.id.btnCameraFlashlightIcon, R.id.btnCameraGrid, R.id.btnCameraThumbnail, R.id.btnCameraCapture, R.id.btnCameraBottomSetting};

            for (int uiId : uiIds) {
                final View ui = findViewById(uiId);
                AnimationUtil.startRotation(ui, oldOrientation, newOrientation);
            }

            boolean bIsPortrait = (newOrientation == 0 || newOrientation == 180);
            findViewById(R.id.txtCameraLogo).setVisibility(bIsPortrait ? View.VISIBLE : View.GONE);

            reshowMenuIfShown(newOrientation);

            // Stored last, so the popup menu and later saves use the new value.
            m_nOrientation = newOrientation;
        }

        /**
         * Closes the menu and, if it had been open, schedules one reshow 300 ms later; removing
         * any pending reshow first means fast turns cause only one reshow.
         */
        private void reshowMenuIfShown(int newOrientation) {
            if(m_CustomSettingPopupMenu != null) {
                reshowMenu.newValue = newOrientation;
                boolean shown = m_CustomSettingPopupMenu.getPopupWindow().isShowing();
                m_CustomSettingPopupMenu.dismiss();
                if(shown) {
                    View anchor = findViewById(R.id.btnCameraMore);
                    anchor.removeCallbacks(reshowMenu);
                    anchor.postOnAnimationDelayed(reshowMenu, 300);
                }
            }
        }
    }
}
