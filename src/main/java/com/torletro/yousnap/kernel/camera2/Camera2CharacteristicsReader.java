/*
 * Answers capability questions about one camera from its Camera2 CameraCharacteristics, which must
 * be supplied through setCharacteristics before any query. Most public getters check for missing
 * characteristics and then return null, UNKNOWN, 0 or false. Several of them depend on each other:
 * focus support needs both AE and AF touch regions, frame-duration support needs a valid duration
 * range, and the manual-focus decision combines the hardware level, the minimum focus distance and
 * device checks. Image sizes are read from the JPEG output format of the stream configuration map.
 */
package com.torletro.yousnap.kernel.camera2;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Range;
import android.util.Size;

import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.SensorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2CharacteristicsReader {

    private static final String TAG = "Camera2CharacteristicsReader";

    /**
     * Sentinel that getFacing and getHardwareSupportLevel return when the value cannot be read.
     */
    public static final int UNKNOWN = -1;

    private CameraCharacteristics mCharacteristics;
    /**
     * Read only by isTriggerManualFocus, where true skips the autofocus-capability check.
     */
    private boolean isForceManualFocus = false;

    /**
     * A missing key is treated as 0, which Camera2 uses for a fixed-focus lens, so such a camera
     * counts as having no autofocus.
     */
    private float getMinimumFocusDistance() {
        Float v = mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return (v != null) ? v : 0;
    }

    /**
     * True on any LEGACY device, whatever its focus distance; otherwise only when the lens can
     * focus closer than infinity (minimum distance above 0).
     */
    private boolean isAutoFocusSupported() {
        return isHardwareLevelSupported(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ||
                getMinimumFocusDistance() > 0;
    }

    /**
     * Uses the platform constants LIMITED=0, FULL=1, LEGACY=2 and LEVEL_3=3, so a FULL device (1)
     * asked for LIMITED (0) gives 0 <= 1, which is true.
     */
    private boolean isHardwareLevelSupported(int requiredLevel) {
        int deviceLevel = mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel;
        }
        // A LEGACY device only matches LEGACY; the other levels compare numerically
        return requiredLevel <= deviceLevel;
    }

    public int[] getAEAvailableModes() {
        return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    }

    public int[] getAWBList() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) : null;
    }

    public Rect getActiveArrSize() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
    }

    public float[] getAperturesList() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES) : null;
    }

    public Range<Integer>[] getAvailableFpsList() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) : null;
    }

    public Range<Integer> getEVRange() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) : null;
    }

    public int getFacing() {
        if (mCharacteristics != null) {
            Integer integer = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (integer != null) {
                return integer;
            }
        }
        return UNKNOWN;
    }

    public float[] getFocalLengthList() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) : null;
    }

    /**
     * Lower bound, in nanoseconds, that the reported maximum frame duration must reach before any
     * range is offered.
     */
    private static final long VALID_FRAME_DURATION_MIN = 10_000L;

    /**
     * Builds [min, max] from the minimum JPEG frame duration at the given size and the sensor's
     * maximum frame duration. For example, max 5,000 ns returns null, while min 33,333,333 and max
     * 1,000,000,000 return that range. Any exception is swallowed, including the
     * IllegalArgumentException that getOutputMinFrameDuration raises for a size the map does not
     * list, and null is returned.
     */
    public Range<Long> getFrameDurationRange(Size size) {
        try {
            if (mCharacteristics != null) {
                Long max = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
                StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (max != null && max >= VALID_FRAME_DURATION_MIN && map != null) {
                    long min = map.getOutputMinFrameDuration(ImageFormat.JPEG, size);
                    // Rejects a non-positive minimum and an inverted range so callers can build a
                    // Range without it throwing.
                    if (max >= min && min > 0) {
                        return new Range<>(min, max);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore error
        }
        return null;
    }

    public int getHardwareSupportLevel() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) : UNKNOWN;
    }

    public Range<Integer> getISORange() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) : null;
    }

    public float getMaxDigitalZoom() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : 0;
    }

    public Range<Long> getShutterTimeRange() {
        return mCharacteristics != null ? mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) : null;
    }

    /**
     * Keeps JPEG sizes of at least 1280x720 that CameraUtil also accepts. For example, 1920x1080
     * passes the size check and 640x480 is dropped. The list is then ordered by
     * CameraUtil.sortResolutionList.
     */
    public ArrayList<Point> getSupportOutputSizes() {
        Size[] sizeList = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
        List<Size> list = Arrays.asList(sizeList);
        ArrayList<Point> supportLists = new ArrayList<Point>();
        for (Size size : list) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (CameraUtil.isValidResolution(width, height) && width >= 1280 && height >= 720) {
                supportLists.add(new Point(width, height));
            }
        }
        CameraUtil.sortResolutionList(supportLists);
        return supportLists;
    }

    public boolean isSupportAETouch() {
        if (mCharacteristics != null) {
            Integer AEMeteringAreaCount = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            return AEMeteringAreaCount != null && AEMeteringAreaCount > 0;
        }
        return false;
    }

    public boolean isSupportAFTouch() {
        if (mCharacteristics != null) {
            Integer AFMeteringAreaCount = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            return AFMeteringAreaCount != null && AFMeteringAreaCount > 0;
        }
        return false;
    }

    public boolean isSupportAWB() {
        // In all supported devices, we can adjust AWB by CaptureRequest.CONTROL_AWB_*.
        return true;
    }

    /**
     * Reports true only when at least one aperture value is listed; an empty array gives false.
     */
    public boolean isSupportApertures() {
        if (mCharacteristics != null) {
            float[] aperturesList = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            if (aperturesList != null) {
                String apertures = "DeviceInfo Apertures: ";
                for (int i = 0; i < aperturesList.length; ++i) {
                    apertures += aperturesList[i] + ", ";
                }
                return (aperturesList.length > 0);
            }
        }
        return false;
    }

    public boolean isSupportDigitalZoom() {
        // A maximum digital zoom of exactly 1.0 means no zoom is possible, so the value must be
        // strictly greater.
        return mCharacteristics != null && mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) > 1.0f;
    }

    public boolean isSupportEV() {
        if (mCharacteristics != null) {
            Range<Integer> range = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            boolean hasEV = (range != null);
            if (hasEV) {
                // A compensation range of [0, 0] means EV cannot be adjusted, so either bound
                // being non-zero counts as support.
                return range.getLower() != 0 || range.getUpper() != 0;
            }
        }
        return false;
    }

    /**
     * Only SIMPLE face detection counts; a camera that lists FULL but not SIMPLE returns false.
     */
    public boolean isSupportFaceDetect() {
        if (mCharacteristics != null) {
            int[] faceModes = mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            if (faceModes != null) {
                for (int mode : faceModes) {
                    if (mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public boolean isSupportFlash() {
        // Front-facing cameras report flash support without reading FLASH_INFO_AVAILABLE; other
        // cameras use that key, with a missing value giving false.
        if (getFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
            return true;
        } else if (mCharacteristics != null) {
            Boolean available = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            return available != null ? available : false;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isSupportApertures: true only for a non-empty focal-length list.
     */
    public boolean isSupportFocalLength() {
        if (mCharacteristics != null) {
            float[] focalLengthList = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengthList != null) {
                String focalLengths = "DeviceInfo FocalLength: ";
                for (int i = 0; i < focalLengthList.length; ++i) {
                    focalLengths += focalLengthList[i] + ", ";
                }
                return (focalLengthList.length > 0);
            }
        }
        return false;
    }

    /**
     * Touch focus here needs both AE and AF metering regions, so a camera with only AF regions
     * returns false.
     */
    public boolean isSupportFocus() {
        return isSupportAETouch() && isSupportAFTouch();
    }

    public boolean isSupportFrameDuration(Size size) {
        return getFrameDurationRange(size) != null;
    }

    public boolean isSupportISO() {
        if (mCharacteristics != null) {
            Range<Integer> range = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (range != null) {
                // A range whose two bounds are equal cannot be adjusted, so it counts as no manual
                // ISO.
                return range.getUpper() - range.getLower() != 0;
            }
        }
        return false;
    }

    public boolean isSupportShutterTime() {
        if (mCharacteristics != null) {
            Range<Long> range = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (range != null) {
                // Same equal-bounds rule as isSupportISO, applied to exposure time in nanoseconds.
                return range.getUpper() - range.getLower() != 0;
            }
        }
        return false;
    }

    public boolean isTriggerManualFocus() {
        // All three conditions must hold: SensorUtil reports a suitable sensor, autofocus is
        // available or forced, and Build.MANUFACTURER equals the exact lower-case literal in the
        // code.
        return SensorUtil.hasSensorForManualFocus() && (isForceManualFocus || isAutoFocusSupported()) && Build.MANUFACTURER.equals("samsung");
    }

    /**
     * Passing null makes the guarded getters fall back to their null, UNKNOWN, 0 or false results.
     */
    public void setCharacteristics(CameraCharacteristics camCharacteristics) {
        mCharacteristics = camCharacteristics;
    }
}
