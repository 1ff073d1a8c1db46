/*
 * Opens one camera through the Camera2 API, runs a preview into the SurfaceHolder and takes JPEG
 * stills. The expected call order is initCamera (through setupCamera) to choose a camera and
 * sizes, then openCamera, then closeCamera. onOpened builds a capture session over the preview
 * surface and a JPEG ImageReader. Once that session is configured, Camera2Controller gets the
 * preview and still request builders plus a crop rectangle, and repeating preview starts.
 * takePicture runs a focus and exposure state machine in mCaptureCallback that ends in
 * captureStillPicture, and the JPEG bytes come back through the reader listener. A one-permit
 * semaphore keeps opening and closing from overlapping, and device, session and reader callbacks
 * run on the handler started by startBackgroundThread.
 */
package com.torletro.yousnap.kernel.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.yousnap.R;
import com.torletro.yousnap.util.CameraConstants;
import com.torletro.yousnap.util.CameraUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Manager implements Camera2Controller.CameraControlListener {
    private static final String TAG = "Camera2Manager";
    /**
     * One permit serialises opening and closing. setupCamera takes it and keeps it while a device
     * is being opened, so it is only returned, once per open, by onConfigured, onConfigureFailed,
     * onDisconnected, onError or a failed openCamera. closeCamera blocks on it until such an open
     * has settled.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * True only while the permit taken by setupCamera for an open is outstanding. releaseOpenLock
     * flips it with compareAndSet, so the permit goes back at most once even if several failure
     * callbacks fire for the same open, for example onConfigureFailed followed by onError.
     */
    private final AtomicBoolean mOpenLockHeld = new AtomicBoolean(false);
    /**
     * A CameraCharacteristics.LENS_FACING value; setUpCameraOutputs keeps only the cameras whose
     * facing equals it.
     */
    private int mCameraType;
    /**
     * Chosen by setUpCameraOutputs as the matching camera with the longest focal length;
     * openCamera and getCameraCharacteristics both use it.
     */
    private String mCameraId;
    private SurfaceHolder mSurfaceHolder;
    private Context mContext;
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mJpegImageReader;
    private final Camera2Controller mController = new Camera2Controller();
    /**
     * Capture state read by mCaptureCallback.process. 0 is preview, 1 waits for the AF lock, 2
     * waits for precapture to start, 3 waits for precapture to end, and 4 means the still was
     * requested. No case handles 4, so results are ignored until unlockFocus sets 0 again.
     */
    private int mState = 0;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private CameraEventListener mCameraEventListener;
    private FocusListener mFocusListener;
    private Size mPreviewSize;
    private Size mLargestCaptureSize;
    private int mSensorOrientation;
    /**
     * Cleared in onOpened, so onCameraFirstFrame fires once for each opened device.
     */
    private boolean mFirstFrame;
    /**
     * Filled in onConfigured from SENSOR_INFO_ACTIVE_ARRAY_SIZE and used to derive the crop
     * rectangle.
     */
    private Rect mActiveArraySize = new Rect();
    /**
     * Counts PASSIVE_SCAN results seen in state 1. When it reaches PASSIVE_SCAN_TIMEOUT, the still
     * is taken without waiting for focus to settle.
     */
    private int scanTimeoutCounter;
    private int PASSIVE_SCAN_TIMEOUT = 3;
    /**
     * Runs on mBackgroundHandler, which setUpCameraOutputs registers. It copies the single plane
     * of each JPEG into a byte array for onCameraShotTaken.
     */
    private final ImageReader.OnImageAvailableListener mOnJpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image mImage = reader.acquireNextImage();

            if (mImage != null) {
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);

                if (mCameraEventListener != null) {
                    mCameraEventListener.onCameraShotTaken(data);
                }

                // The image is closed after the listener returns. This frees one of the reader's 7
                // slots, so the listener must be done with the buffer before then; the copied
                // array is independent of it.
                mImage.close();
            }
        }
    };

    /**
     * Shared by the repeating preview and by every one-shot capture (triggers, still), so each
     * completed result passes through process whatever request produced it.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Last AF state reported to mFocusListener, kept so that only changes are reported.
        private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

        // Reports only while the controller holds a focus metering rect, that is during touch
        // focus, and only when the AF state changes. Example: PASSIVE_SCAN gives onFocusStart,
        // then PASSIVE_FOCUSED gives onFocusSuccess, and further PASSIVE_FOCUSED results give
        // nothing.
        private void judgeFocus(Integer afState) {
            if(afState != null && afState != mAfState && mController.getFocusMetering() != null) {
                mAfState = afState;
                switch (mAfState) {
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                        if (mFocusListener != null) mFocusListener.onFocusStop();
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                        if (mFocusListener != null) mFocusListener.onFocusStart();
                        break;
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                        if (mFocusListener != null) mFocusListener.onFocusSuccess();
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                        if (mFocusListener != null) mFocusListener.onFocusFail();
                        break;
                }
            }
        }

        // Each result reaches the controller before process runs, so the controller state is
        // current when the state machine acts.
        private void notifyListener(CaptureResult result){
            mController.updateCameraController(result);
        }

        private void process(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            switch (mState) {
                // Preview state: it signals the first frame once, then only tracks focus for the
                // listener.
                case 0: {
                    if (!mFirstFrame) {
                        mFirstFrame = true;
                        if (mCameraEventListener != null) {
                            mCameraEventListener.onCameraFirstFrame();
                        }
                    }
                    judgeFocus(afState);
                    break;
                }

                case 1: {
                    // A null or INACTIVE AF state means there is no focus lock to wait for, so the
                    // still is taken at once.
                    if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        mState = 4;
                        captureStillPicture();
                        break;
                    }

                    // Focus has locked, whether sharp or not. If AE is converged or unreported the
                    // still is taken; otherwise the precapture metering sequence runs first and
                    // moves to state 2.
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = 4;
                            captureStillPicture();
                        } else {
                            runPreCaptureSequence();
                        }
                        break;
                    }

                    if (CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState) {
                        Log.d(TAG, "CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN");
                        // Counts only results actually in PASSIVE_SCAN. Example: three such
                        // results in state 1 bring the counter to 3, which equals
                        // PASSIVE_SCAN_TIMEOUT, and the next check fires.
                        scanTimeoutCounter++;
                    }

                    // Continuous AF that finished passively, either focused or unfocused, also
                    // ends the wait. The counter is reset so the next takePicture starts from
                    // zero.
                    if (scanTimeoutCounter == PASSIVE_SCAN_TIMEOUT ||
                            afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                        scanTimeoutCounter = 0;
                        mState = 4;
                        captureStillPicture();
                    }
                    break;
                }

                case 2: {
                    // Read for the log line only.
                    boolean aeLock = result.get(CaptureResult.CONTROL_AE_LOCK);
                    Log.d(TAG, "STATE_WAITING_PRE_CAPTURE, AE:" + (aeState == null ? "null" : aeState) +
                            ", AF:" + (afState == null ? "null" : afState) +
                            ", AELock:" + aeLock);

                    // Both branches move to state 3, so the next result is judged by the
                    // precapture-finished check.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        mState = 3;
                    } else {
                        mState = 3;
                    }
                    break;
                }

                case 3: {
                    Log.d(TAG, "STATE_WAITING_NON_PRE_CAPTURE");
                    // Leaves state 3 as soon as AE reports anything other than PRECAPTURE, or
                    // nothing, and then shoots.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = 4;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        // Controller first, then the state machine; process may start a new capture from inside
        // this callback.
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            notifyListener(result);
            process(result);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }
    };

    /**
     * Device lifecycle callbacks, delivered on the handler passed to openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // The device went away while opening or open. The lock is returned if an open still
            // holds it, and the field cleared, so closeCamera skips closing it again.
            mController.unInit();
            releaseOpenLock();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // Same cleanup as onDisconnected, and the listener is also told, with a string
            // resource id.
            mController.unInit();
            releaseOpenLock();
            cameraDevice.close();
            mCameraDevice = null;
            if(mCameraEventListener != null) mCameraEventListener.onCameraFailClose(R.string.cannot_connect_to_camera);
        }

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The open lock is not released here; it stays held until the session callbacks in
            // createCameraPreviewSession settle.
            mCameraDevice = cameraDevice;
            mFirstFrame = false;
            createCameraPreviewSession();
        }
    };

    public Camera2Manager(Context context, SurfaceHolder holder) {
        mContext = context;
        mSurfaceHolder = holder;
    }

    /**
     * Hands back the permit taken in setupCamera only if this open still owns it. Calling it
     * again, or when nothing is pending, does nothing.
     */
    private void releaseOpenLock() {
        if (mOpenLockHeld.compareAndSet(true, false)) {
            mCameraOpenCloseLock.release();
        }
    }
    private class CameraUnexpectedErrorException extends Exception{
        CameraUnexpectedErrorException(String message){
            super(message);
        }
    }

    /**
     * Stops the repeating preview so the still request is not interleaved with preview frames. The
     * still result comes back through mCaptureCallback with mState already at 4, and the null
     * handler means the calling thread's looper is used. Preview resumes only when unlockFocus
     * restarts it.
     */
    private void captureStillPicture() {
        try {
            if (null != (Activity) mContext && null != mCameraDevice && null != mCaptureSession) {
                CaptureRequest stillRequest = mController.buildCaptureStillPictureRequest();

                if (mCameraEventListener != null) {
                    mCameraEventListener.onCameraShot();
                }

                mCaptureSession.stopRepeating();
                mCaptureSession.capture(stillRequest, mCaptureCallback, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void createCameraPreviewSession() {
        try {
            // Both surfaces must be session outputs for the preview and still builders to target
            // them; mJpegImageReader must already exist from setUpCameraOutputs.
            List<Surface> outputSurfaces = Arrays.asList(mSurfaceHolder.getSurface(), this.mJpegImageReader.getSurface());
            mCameraDevice.createCaptureSession(outputSurfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            // The permit is returned and the listener told; the device itself
                            // stays open here.
                            releaseOpenLock();
                            if(mCameraEventListener != null) mCameraEventListener.onCameraFailClose(R.string.cannot_connect_to_camera);
                        }

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // onDisconnected or onError may have cleared the device, and returned
                            // the permit, before configuration finished.
                            if (null == mCameraDevice) {
                                return;
                            }
                            CameraCharacteristics mCharacteristics = getCameraCharacteristics();
                            if (mCharacteristics != null) {
                                try {
                                    CaptureRequest.Builder previewCaptureRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    previewCaptureRequest.addTarget(mSurfaceHolder.getSurface());

                                    CaptureRequest.Builder stillCaptureRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    stillCaptureRequest.addTarget(mJpegImageReader.getSurface());

                                    // Passing this as the listener routes the controller's
                                    // requests back through updatePreviewSetting and
                                    // updateSetting.
                                    mController.init(mCharacteristics, previewCaptureRequest, stillCaptureRequest, Camera2Manager.this, true);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }

                                mActiveArraySize.set(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));

                                final float activeArrayHorizon = 1;
                                final float activeArrayVertical = (float) mActiveArraySize.height() / mActiveArraySize.width();
                                float previewVertical;
                                float previewHorizon;

                                // The ratio is always short side over long side, at most 1,
                                // whatever the preview orientation, so it compares with the active
                                // array's height over width.
                                if (mPreviewSize.getHeight() < mPreviewSize.getWidth()) {
                                    previewVertical = mPreviewSize.getWidth();
                                    previewHorizon = mPreviewSize.getHeight();
                                } else {
                                    previewVertical = mPreviewSize.getHeight();
                                    previewHorizon = mPreviewSize.getWidth();
                                }

                                float previewAspectRatio = previewHorizon / previewVertical;

                                // Crop the sensor's active array to the preview aspect ratio
                                if (activeArrayVertical == previewAspectRatio) {
                                    mController.setDefaultRect(mActiveArraySize);
                                } else {
                                    if (previewAspectRatio > activeArrayVertical) {
                                        // Preview relatively squarer than the array, so the width
                                        // is trimmed. Example: a 4000x3000 array (0.75) with a
                                        // 1200x1000 preview (0.833) gives target 3000/0.833 = 3600
                                        // and crop 200 each side, a 3600x3000 rect.
                                        int target = (int) (mActiveArraySize.height() * activeArrayHorizon / previewAspectRatio);
                                        int crop = (mActiveArraySize.width() - target) / 2;
                                        mController.setDefaultRect(
                                                new Rect(mActiveArraySize.left + crop,
                                                        mActiveArraySize.top,
                                                        mActiveArraySize.right - crop,
                                                        mActiveArraySize.bottom));
                                    } else {
                                        // Preview relatively wider, so the height is trimmed.
                                        // Example: a 4000x3000 array with a 1920x1080 preview
                                        // (0.5625) gives target 2250 and crop 375, keeping
                                        // 4000x2250, which is 16:9.
                                        int target = (int) (mActiveArraySize.width() * previewAspectRatio);
                                        int crop = (mActiveArraySize.height() - target) / 2;

                                        mController.setDefaultRect(
                                                new Rect(mActiveArraySize.left,
                                                        mActiveArraySize.top + crop,
                                                        mActiveArraySize.right,
                                                        mActiveArraySize.bottom - crop));
                                    }
                                }
                            }

                            // Stored only after configuration, so updatePreview and updateSetting
                            // do nothing before this point.
                            mCaptureSession = cameraCaptureSession;
                            try {
                                final CaptureRequest previewRequest = mController.buildPreviewRequest();
                                mCaptureSession.setRepeatingRequest(previewRequest, mCaptureCallback, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                            if(mCameraEventListener != null) mCameraEventListener.onCameraInitFinish();
                            // The permit comes back last, after preview has started and the
                            // listener has been told, so a waiting closeCamera runs only on a
                            // fully set-up session.
                            releaseOpenLock();
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // createCaptureSession threw, so no session callback will release the permit; it is
            // released here.
            releaseOpenLock();
        }
    }

    /**
     * mState is set before the trigger is sent so that the trigger's results are judged as waiting
     * for the AF lock.
     */
    private void lockFocus() {
        try {
            mState = 1;
            final CaptureRequest afTriggerRequest = getController().buildAFTriggerRequest();
            mCaptureSession.capture(afTriggerRequest, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets state 2 before sending the AE precapture trigger, for the same reason as lockFocus.
     */
    private void runPreCaptureSequence() {
        try {
            mState = 2;
            final CaptureRequest precaptureRequest = getController().buildPrecaptureTriggerRequest();
            mCaptureSession.capture(precaptureRequest, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers the cameras whose LENS_FACING matches mCameraType, and throws if any camera reports
     * no facing. It keeps the one with the longest focal length; for example, back cameras listing
     * 4.2 and 6.0 give the 6.0 camera. Then it sizes the still capture and the preview and creates
     * the JPEG reader.
     */
    private void setUpCameraOutputs(int width, int height, boolean resetPreview) throws CameraUnexpectedErrorException{
        Map<String, CameraCharacteristics> mCharacteristicsMap = new HashMap<>();
        try {
            if(mCameraManager == null) mCameraManager = (CameraManager) mContext.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                Integer cameraType = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(cameraType != null){
                    if (cameraType == mCameraType) mCharacteristicsMap.put(cameraId, characteristics);
                }else{
                    throw new CameraUnexpectedErrorException("There are no facing values could get from CameraCharacteristics.LENS_FACING");
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        float focalLength = -1;
        for (String cameraId : mCharacteristicsMap.keySet()) {
            CameraCharacteristics characteristics = mCharacteristicsMap.get(cameraId);
            float[] focalLengthList = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            for (float f : focalLengthList) {
                if (f > focalLength) {
                    focalLength = f;
                    mCameraId = cameraId;
                }
            }
        }

        CameraCharacteristics mCharacteristics = mCharacteristicsMap.get(mCameraId);
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        // getRotation returns 0 to 3 quarter turns, so this gives 0, 90, 180 or 270 degrees.
        int displayOrientation = display.getRotation() * 90;
        mSensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Example: a portrait display (0) on a sensor mounted at 90 gives 0 != 90, so requested
        // and maximum preview dimensions are swapped into sensor orientation.
        boolean swappedDimensions = (displayOrientation % 180) != (mSensorOrientation % 180);

        Point displaySize = new Point();
        Display mDisplay = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        mDisplay.getSize(displaySize);
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;

        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }

        // The display-derived maximum is capped by CameraConstants on each axis.
        if (maxPreviewWidth > CameraConstants.MAX_PREVIEW_WIDTH) maxPreviewWidth = CameraConstants.MAX_PREVIEW_WIDTH;
        if (maxPreviewHeight > CameraConstants.MAX_PREVIEW_HEIGHT) maxPreviewHeight = CameraConstants.MAX_PREVIEW_HEIGHT;

        // With resetPreview the caller's size is taken as the preview as is, and the largest-area
        // JPEG size becomes the capture size.
        if (resetPreview) {
            mPreviewSize = new Size(width, height);
            mLargestCaptureSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CameraUtil.CompareSizesByArea());
        } else {
            mPreviewSize = null;
            mLargestCaptureSize = null;
            // JPEG sizes are sorted with CameraUtil.CompareSizesByAspratio and reversed, and then
            // CameraUtil.getPictureSizeByPref picks from them. A result of (0, 0) is treated as no
            // pick, and the first size of the reversed list is used instead.
            List<Size> previewSizeList = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
            Collections.sort(previewSizeList, new CameraUtil.CompareSizesByAspratio());
            Collections.reverse(previewSizeList);
            ArrayList<Point> mSizeList = new ArrayList<>();
            for (Size size : previewSizeList) {
                mSizeList.add(new Point(size.getWidth(), size.getHeight()));
            }
            Point mResult = CameraUtil.getPictureSizeByPref(mSizeList);
            if (!mResult.equals(0, 0)) {
                mLargestCaptureSize = new Size(mResult.x, mResult.y);
            } else {
                mLargestCaptureSize = previewSizeList.get(0);
            }

            if (mPreviewSize == null) {
                // The preview is chosen among SurfaceHolder output sizes, against the rotated
                // target, the caps and the capture size. If nothing fits, it falls back to the
                // largest YUV_420_888 size.
                Size bestSize = CameraUtil.chooseOptimalSize(map.getOutputSizes(SurfaceHolder.class),
                        rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                        mLargestCaptureSize);

                if (bestSize != null) {
                    mPreviewSize = bestSize;
                } else {
                    mPreviewSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new CameraUtil.CompareSizesByArea());
                }
            }
        }

        // The reader holds up to 7 images at once; its listener closes each one after copying it.
        mJpegImageReader = ImageReader.newInstance(mLargestCaptureSize.getWidth(), mLargestCaptureSize.getHeight(), ImageFormat.JPEG, 7);
        mJpegImageReader.setOnImageAvailableListener(mOnJpegImageAvailableListener, mBackgroundHandler);
    }

    /**
     * Waits up to 5 seconds for the permit, otherwise throws. If a device is already open, the
     * permit goes straight back and the current setup is kept. Otherwise the permit stays held for
     * openCamera's callbacks to release, the state machine resets to preview, and outputs are
     * chosen.
     */
    private void setupCamera(int cameraType, int width, int height, boolean resetPreview) {
        try {
            if (!mCameraOpenCloseLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            if (mCameraDevice != null) {
                mCameraOpenCloseLock.release();
            } else {
                mOpenLockHeld.set(true);
                mState = 0;
                mCameraType = cameraType;
                setUpCameraOutputs(width, height, resetPreview);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening. ", e);
        } catch (CameraUnexpectedErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the repeating request; it is silently skipped before a session exists.
     */
    private void updatePreview(CaptureRequest request) {
        try {
            if (mCaptureSession != null)
                mCaptureSession.setRepeatingRequest(request, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the listener first, then blocks until any pending open has returned the permit. It
     * stops and closes the session before closing the device and the reader, resets the
     * controller, and gives the permit back in finally.
     */
    public void closeCamera() {
        if(mCameraEventListener != null) mCameraEventListener.onCameraBeforeClose();

        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                try {
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    // The session, device and reader are closed all the same.
                    e.printStackTrace();
                }
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mJpegImageReader) {
                mJpegImageReader.close();
                mJpegImageReader = null;
            }

            if(mController != null) mController.unInit();

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Relies on mCameraManager and mCameraId having been set by setUpCameraOutputs; returns null
     * if the query throws.
     */
    public CameraCharacteristics getCameraCharacteristics() {
        CameraCharacteristics characteristics = null;
        try {
            characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return characteristics;
    }

    public Camera2Controller getController() {
        return mController;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getSensorOrientation() {
        return mSensorOrientation;
    }

    /**
     * Uses the display size as the requested preview size, with sizes chosen automatically.
     */
    public void initCamera(int cameraType) {
        Point mSize = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(mSize);
        setupCamera(cameraType, mSize.x, mSize.y, false);
    }

    /**
     * Needs setupCamera to have run, for mCameraManager and mCameraId. Both failure paths hand
     * back the permit and report to the listener, since no device callback will come.
     * SecurityException is thrown when the camera permission is missing.
     */
    public void openCamera() {
        try {
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (SecurityException e) {
            releaseOpenLock();
            if(mCameraEventListener != null) mCameraEventListener.onCameraFailClose(R.string.cannot_connect_to_camera);
        } catch (CameraAccessException e) {
            releaseOpenLock();
            if(mCameraEventListener != null) mCameraEventListener.onCameraFailClose(R.string.cannot_connect_to_camera);
        }
    }

    public void setCameraEventListener(CameraEventListener mCameraEventListener) {
        this.mCameraEventListener = mCameraEventListener;
    }

    public void setFocusListener(FocusListener mFocusListener) {
        this.mFocusListener = mFocusListener;
    }

    /**
     * Stores the rect, sends an AF reset and then a touch-focus trigger as one-shot captures, and
     * finally rebuilds the repeating preview so the region persists. An access error abandons the
     * remaining steps.
     */
    public void setFocusMetering(Rect rect) {
        mController.setFocusMetering(rect);
        try {
            CaptureRequest resetRequest = mController.buildResetAFRequest();
            mCaptureSession.capture(resetRequest, mCaptureCallback, mBackgroundHandler);
            CaptureRequest captureRequest = mController.buildTouchFocusRequest();
            mCaptureSession.capture(captureRequest, mCaptureCallback, mBackgroundHandler);
            updatePreviewSetting(mController.buildPreviewRequest());
        } catch (CameraAccessException e) {
            return;
        }

    }

    /**
     * Does nothing if already started, so repeated calls keep one thread and handler.
     */
    public void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets queued messages finish; the fields are cleared only if join
            // completes without interruption.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry to the capture state machine: AF trigger, optional precapture, then the still.
     */
    public void takePicture() {
        lockFocus();
    }

    /**
     * Clears the metering rect, so judgeFocus stops reporting, and sends AF and precapture reset
     * captures. It then restarts the repeating preview stopped by captureStillPicture and returns
     * mState to 0, so takePicture can run again.
     */
    public void unlockFocus() {
        try {
            getController().setFocusMetering(null);
            mCaptureSession.capture(getController().buildResetAFRequest(), mCaptureCallback, mBackgroundHandler);
            mCaptureSession.capture(getController().buildResetPrecaptureTriggerRequest(), mCaptureCallback, mBackgroundHandler);
            mCaptureSession.setRepeatingRequest(getController().buildPreviewRequest(), mCaptureCallback, mBackgroundHandler);
            mState = 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the controller's flash request as the new repeating request.
     */
    public void updateFlashMode() {
        updatePreviewSetting(mController.buildFlashlightRequest());
    }

    @Override
    public void updateFocus(CaptureRequest request) {

    }

    /**
     * Controller callback: a setting that must apply to every preview frame becomes the repeating
     * request.
     */
    @Override
    public void updatePreviewSetting(CaptureRequest request) {
        updatePreview(request);
    }

    /**
     * Controller callback: a setting sent as one capture, whose result still passes through
     * mCaptureCallback.
     */
    @Override
    public void updateSetting(CaptureRequest request) {
        try {
            if (mCaptureSession != null)
                mCaptureSession.capture(request, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Events across a session: onCameraInitFinish after preview starts, onCameraFirstFrame on the
     * first preview result, onCameraShot before the still request, and onCameraShotTaken with JPEG
     * bytes on the background thread. onCameraBeforeClose comes at the start of closeCamera, and
     * onCameraFailClose carries a string resource id.
     */
    public interface CameraEventListener {
        void onCameraInitFinish();

        void onCameraBeforeClose();

        void onCameraShot();

        void onCameraShotTaken(byte[] image);

        void onCameraFailClose(int errorCode);

        void onCameraFirstFrame();

        void onCameraResume();

    }

    /**
     * Called from judgeFocus only while a focus metering rect is set, and once for each AF state
     * change.
     */
    public interface FocusListener {

        void onFocusStart();

        void onFocusSuccess();

        void onFocusFail();

        void onFocusStop();
    }

}
