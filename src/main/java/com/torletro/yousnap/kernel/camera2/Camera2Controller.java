/*
 * Drives one Camera2 session by filling in the preview and still-capture CaptureRequest.Builder
 * objects handed to init, and returns the built requests. The build methods change the shared
 * builders in place, so any key they set, such as an AF or precapture trigger, stays set in later
 * requests until another method changes it. updateCameraController copies exposure, lens,
 * white-balance and fps values from each CaptureResult into fields.
 * buildCaptureStillPictureRequest then applies the last reported ISO, shutter, frame duration, AWB
 * and EV to the still shot. Zoom and torch changes push a new preview request to the
 * CameraControlListener. init must run before any build method, and unInit drops the
 * characteristics and the listener but keeps the builders.
 */
package com.torletro.yousnap.kernel.camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.util.Range;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Controller extends Camera2CharacteristicsReader {

    /**
     * The NO_DATA constants mark values that no CaptureResult has reported since the last init.
     */
    public static final float CAMERA_APERTURE_NO_DATA = -1.0f;
    public static final float CAMERA_FOCAL_LENGTH_NO_DATA = -1.0f;
    public static final float CAMERA_FOCUS_DISTANCE_NO_DATA = -1.0f;
    public static final float CAMERA_FOCUS_RANGE_NEAR_NO_DATA = -1.0f;
    public static final float CAMERA_FOCUS_RANGE_FAR_NO_DATA = -1.0f;

    public static final int CAMERA_FPS_MAX_NO_DATA = -1;
    public static final int CAMERA_FPS_MIN_NO_DATA = -1;

    public static final int CAMERA_ISO_NO_DATA = -1;
    public static final long CAMERA_SHUTTER_NO_DATA = -1;
    public static final long CAMERA_FRAME_DURATION_NO_DATA = -1;

    private static final int CAMERA_DEFAULT_AWB = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    private static final int CAMERA_DEFAULT_EV = 0;
    private static final int CAMERA_DEFAULT_MANUAL_EXPOSURE = CaptureRequest.CONTROL_AE_MODE_ON;

    private static final boolean CAMERA_DEFAULT_LOCK_AWB = false;
    private static final boolean CAMERA_DEFAULT_LOCK_AE = false;

    /**
     * When null, the build methods use defaultRect as the crop region instead. It is only set
     * through setZoom, and only when digital zoom is supported.
     */
    private Rect zoomRect = null;
    private Rect defaultRect = null;

    /**
     * Null means continuous-picture autofocus. A single rectangle means AUTO focus on that region,
     * as set by setFocusMetering.
     */
    private MeteringRectangle[] mFocusRect;

    private float mAperture;
    private float mFocalLength;
    private float mFocusDistance;

    private float mFocusRangeNear;
    private float mFocusRangeFar;

    private long mShutter;
    private long mFrameDuration;

    private int mEVStep;
    private int mISO;

    private int mFpsMax;
    private int mFpsMin;

    private int mAWB;
    private int mAutoExposureMode;
    private boolean mLockAWB;
    private boolean mLockAE;

    private CameraControlListener mListener;

    private boolean mIsCameraFacingBack;

    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest.Builder mTakePictureRequestBuilder;

    /**
     * Called from init so values from a previous camera or session are not carried into the first
     * requests of a new one.
     */
    private void resetParam() {
        mEVStep = CAMERA_DEFAULT_EV;
        mISO = CAMERA_ISO_NO_DATA;
        mShutter = CAMERA_SHUTTER_NO_DATA;
        mAperture = CAMERA_APERTURE_NO_DATA;
        mFocalLength = CAMERA_FOCAL_LENGTH_NO_DATA;
        mFrameDuration = CAMERA_FRAME_DURATION_NO_DATA;

        mFocusDistance = CAMERA_FOCUS_DISTANCE_NO_DATA;
        mFocusRangeNear = CAMERA_FOCUS_RANGE_NEAR_NO_DATA;
        mFocusRangeFar = CAMERA_FOCUS_RANGE_FAR_NO_DATA;

        mAWB = CAMERA_DEFAULT_AWB;
        mAutoExposureMode = CAMERA_DEFAULT_MANUAL_EXPOSURE;
        mLockAWB = CAMERA_DEFAULT_LOCK_AWB;
        mLockAE = CAMERA_DEFAULT_LOCK_AE;

        mFpsMax = CAMERA_FPS_MAX_NO_DATA;
        mFpsMin = CAMERA_FPS_MIN_NO_DATA;
    }

    /**
     * The stored preference must parse as an integer. Ids 0 to 3 map to always-flash, auto-flash,
     * off and torch, and any other id leaves the builder untouched. For ids 0 and 1 the AE mode
     * controls the flash, so FLASH_MODE OFF has no effect on firing. Cameras without flash support
     * are skipped entirely.
     */
    private void setFlashMode(CaptureRequest.Builder captureRequestBuilder) {
        if (isSupportFlash()) {
            String str = PreferenceHolder.instance().getValue("pref_camera_flashlight_mode_key");
            int id = Integer.valueOf(str);

            if (captureRequestBuilder != null) {
                if (id == 0) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else if (id == 1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else if (id == 2) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else if (id == 3) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                }
            }
        }
    }

    /**
     * Sets the AF trigger back to IDLE on the shared preview builder so later repeating requests
     * stop re-sending START.
     */
    public CaptureRequest buildAFIdleRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        return mPreviewRequestBuilder.build();
    }

    /**
     * Leaves START set on the builder, so a request built afterwards sends it again unless
     * buildAFIdleRequest or buildResetAFRequest runs.
     */
    public CaptureRequest buildAFTriggerRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        return mPreviewRequestBuilder.build();
    }

    public CaptureRequest buildCaptureStillPictureRequest() {
        // These values come from the most recent updateCameraController call. Before any result
        // arrives they are still the NO_DATA value -1.
        mTakePictureRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, mFrameDuration);
        mTakePictureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mISO);
        mTakePictureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mShutter);

        mTakePictureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, mAWB);
        mTakePictureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mEVStep);

        if (mFocusRect != null) {
            mTakePictureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else {
            mTakePictureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }

        // If zoomRect is set but zoom is unsupported, neither branch runs and the builder keeps
        // whatever crop region it already had.
        if (isSupportDigitalZoom() && zoomRect != null) {
            mTakePictureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        }

        if (zoomRect == null) {
            mTakePictureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, defaultRect);
        }
        setFlashMode(mTakePictureRequestBuilder);
        return mTakePictureRequestBuilder.build();
    }

    /**
     * Rebuilds the preview builder exactly as it stands, including any trigger left from an
     * earlier call.
     */
    public CaptureRequest buildEmptyRequest() {
        return mPreviewRequestBuilder.build();
    }

    public CaptureRequest buildFlashlightRequest() {
        setFlashMode(mPreviewRequestBuilder);
        return mPreviewRequestBuilder.build();
    }

    /**
     * The precapture trigger stays START on the builder until buildResetPrecaptureTriggerRequest
     * sets it to CANCEL.
     */
    public CaptureRequest buildPrecaptureTriggerRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        return mPreviewRequestBuilder.build();
    }

    /**
     * Resets AE and AWB to automatic modes on the preview builder, then applies the same focus,
     * crop and flash rules as the still request.
     */
    public CaptureRequest buildPreviewRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);

        if (mFocusRect != null) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        } else {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }

        if (isSupportDigitalZoom() && zoomRect != null) {
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        }

        if (zoomRect == null) {
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, defaultRect);
        }
        setFlashMode(mPreviewRequestBuilder);
        return mPreviewRequestBuilder.build();
    }

    public CaptureRequest buildResetAFRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        return mPreviewRequestBuilder.build();
    }

    public CaptureRequest buildResetPrecaptureTriggerRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
        return mPreviewRequestBuilder.build();
    }

    /**
     * Expects setFocusMetering to have been called; with mFocusRect null the AF regions key is set
     * to null. It also leaves the trigger at START and the AF mode at AUTO on the shared builder.
     */
    public CaptureRequest buildTouchFocusRequest() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusRect);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        setFlashMode(mPreviewRequestBuilder);
        return mPreviewRequestBuilder.build();
    }

    public Rect getDefaultRect() {
        return this.defaultRect;
    }

    public MeteringRectangle[] getFocusMetering() {
        return mFocusRect;
    }

    public Rect getZoom() {
        return this.zoomRect;
    }

    /**
     * Clears any earlier touch-focus region and resets all recorded parameters. The zoom and
     * default crop rectangles are not cleared.
     */
    public void init(CameraCharacteristics camCharacteristics, CaptureRequest.Builder previewRequestBuilder, CaptureRequest.Builder takePictureRequestBuilder, CameraControlListener listener, boolean isCameraBack) {
        setCharacteristics(camCharacteristics);
        mListener = listener;
        mFocusRect = null;
        mIsCameraFacingBack = isCameraBack;
        mPreviewRequestBuilder = previewRequestBuilder;
        mTakePictureRequestBuilder = takePictureRequestBuilder;
        resetParam();
    }

    public void setDefaultRect(Rect rect) {
        this.defaultRect = rect;
    }

    /**
     * Passing null returns focusing to continuous mode. Otherwise the region gets the maximum
     * metering weight as the only AF region.
     */
    public void setFocusMetering(Rect region) {
        if (region == null) {
            mFocusRect = null;
        } else {
            mFocusRect = new MeteringRectangle[]{
                    new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)};
        }
    }

    /**
     * Sets only the AE and flash keys on the preview builder, then sends the rebuilt preview
     * request to the listener. Other keys stay as they were.
     */
    public void setTorchMode(boolean on) {
        if (mPreviewRequestBuilder != null) {
            if (on) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
        }
        if (mListener != null) {
            mListener.updatePreviewSetting(mPreviewRequestBuilder.build());
        }
    }

    /**
     * When zoom is unsupported the rectangle is ignored, but a fresh preview request is still
     * built and sent to the listener.
     */
    public void setZoom(Rect rect) {
        if (isSupportDigitalZoom()) {
            this.zoomRect = rect;
        }
        // update preview setting
        if (mListener != null)
            mListener.updatePreviewSetting(buildPreviewRequest());
    }

    /**
     * The builders and recorded values stay in place; call init again before building any more
     * requests.
     */
    public void unInit() {
        setCharacteristics(null);
        mListener = null;
    }

    /**
     * Each key is copied only when the result contains it, so a missing key keeps its earlier
     * value or its NO_DATA value. The focus range pair gives near first and far second, and the
     * fps range gives min from its lower bound and max from its upper bound.
     */
    public void updateCameraController(CaptureResult result) {
        if (result.get(CaptureResult.SENSOR_SENSITIVITY) != null) {
            mISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
        }

        if (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null) {
            mShutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        }

        if (result.get(CaptureResult.LENS_APERTURE) != null) {
            mAperture = result.get(CaptureResult.LENS_APERTURE);
        }

        if (result.get(CaptureResult.LENS_FOCAL_LENGTH) != null) {
            mFocalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
        }

        if (result.get(CaptureResult.LENS_FOCUS_DISTANCE) != null) {
            mFocusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        }

        if (result.get(CaptureResult.LENS_FOCUS_RANGE) != null) {
            Pair<Float, Float> pair = result.get(CaptureResult.LENS_FOCUS_RANGE);
            mFocusRangeNear = pair.first;
            mFocusRangeFar = pair.second;
        }

        if (result.get(CaptureResult.SENSOR_FRAME_DURATION) != null) {
            mFrameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
        }

        if (result.get(CaptureResult.CONTROL_AWB_MODE) != null) {
            mAWB = result.get(CaptureResult.CONTROL_AWB_MODE);
        }

        if (result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) != null) {
            mEVStep = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        }

        if (result.get(CaptureResult.CONTROL_AE_MODE) != null) {
            mAutoExposureMode = result.get(CaptureResult.CONTROL_AE_MODE);
        }

        if (result.get(CaptureResult.CONTROL_AWB_LOCK) != null) {
            mLockAWB = result.get(CaptureResult.CONTROL_AWB_LOCK);
        }

        if (result.get(CaptureResult.CONTROL_AE_LOCK) != null) {
            mLockAE = result.get(CaptureResult.CONTROL_AE_LOCK);
        }

        if (result.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE) != null) {
            Range<Integer> range = result.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);
            mFpsMax = range.getUpper();
            mFpsMin = range.getLower();
        }
    }

    /**
     * Within this class only updatePreviewSetting is called, from setTorchMode and setZoom.
     */
    public interface CameraControlListener {

        void updateFocus(CaptureRequest previewRequest);

        void updatePreviewSetting(final CaptureRequest previewRequest);

        void updateSetting(CaptureRequest previewRequest);
    }
}
