/*
 * Runs Camera2Activity under Robolectric with one back camera registered on the shadow
 * CameraManager. The test describes that camera's characteristics and drives the preview surface
 * callbacks by hand. It then uses reflection on private fields to wait for a capture session and
 * to feed one completed preview frame into the screen's capture callback. The
 * CurrentThreadSessions shadow supplies a handler whenever the screen passes none, so session
 * callbacks are posted to the calling thread's looper. A stub server runs around the activity and
 * is closed even if the test fails.
 */
package com.torletro.yousnap.camera;

import static com.torletro.yousnap.camera.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.view.SurfaceView;

import com.torletro.yousnap.Camera2Activity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.stubs.StubsTestSupport;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Camera2Activity, started directly on Robolectric's camera2 stand-in: it opens the back camera and starts its preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ScreenTest.CurrentThreadSessions.class)
public class Camera2ScreenTest {

    /** Robolectric's camera device, which (as a device does) reports a session to the calling thread when no handler is given. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class CurrentThreadSessions extends ShadowCameraDeviceImpl {
        /**
         * A null handler is replaced by one on the current thread's looper before Robolectric's
         * own implementation runs, so the session callback has a looper to be posted to; a
         * non-null handler is passed through unchanged.
         */
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * Every key is set through the shadow, because CameraCharacteristics has no public setters.
     */
    private static CameraCharacteristics backCamera() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The active array is 3264 x 2448, the same size as the largest JPEG output declared
        // below.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 3264, 2448));
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 4});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {2.0f});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        // The final false in each entry marks it as an output stream, not an input.
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x21, 3264, 2448, false), // JPEG (BLOB)
                new StreamConfiguration(0x21, 1920, 1080, false),
                new StreamConfiguration(0x22, 1440, 1080, false), // preview (implementation defined)
                new StreamConfiguration(0x22, 640, 480, false),
                new StreamConfiguration(0x23, 1440, 1080, false)}; // YUV_420_888
        // No minimum frame durations or stall durations are declared, so both arrays are empty.
        StreamConfigurationDuration[] none = {};
        // Only the output list carries data, and the other configuration tables are left null.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return c;
    }

    @Test
    public void opensTheBackCameraAndStartsItsPreview() throws Exception {
        installBackCamera();
        grantAll();
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The camera is added under id "0" before the activity is built.
        shadowOf(cm).addCamera("0", backCamera());

        // try-with-resources closes the server even when the activity or the waits throw.
        try (StubsTestSupport.Server server = StubsTestSupport.startServer(null)) { // its onCreate registers the device
            opensTheBackCameraAndStartsItsPreview(Robolectric.buildActivity(Camera2Activity.class).setup().get());
        }
    }

    private void opensTheBackCameraAndStartsItsPreview(Camera2Activity a) throws Exception {
        // The holder of the layout's own SurfaceView is passed on, so the callbacks act on the
        // surface the screen created.
        SurfaceView preview = a.findViewById(R.id.surfaceview);
        a.surfaceCreated(preview.getHolder());
        a.surfaceChanged(preview.getHolder(), 0, 1080, 1440); // sets the preview size
        a.surfaceChanged(preview.getHolder(), 0, 1080, 1440); // opens the camera
        // The session field is private to the manager class and is read through reflection; the
        // manager instance itself comes from the activity's private mCameraMgr.
        Field device = Class.forName("com.torletro.yousnap.kernel.camera2.Camera2Manager").getDeclaredField("mCaptureSession");
        device.setAccessible(true);
        Field manager = Camera2Activity.class.getDeclaredField("mCameraMgr");
        manager.setAccessible(true);
        Object mgr = manager.get(a);
        // The preview counts as running once a session exists and the capture button is enabled,
        // and the test waits for both.
        waitFor(() -> device.get(mgr) != null && a.findViewById(R.id.btnCameraCapture).isEnabled());
        // a preview frame of a fixed-focus camera, which reports no AF state
        Field frames = mgr.getClass().getDeclaredField("mCaptureCallback");
        // The frame is delivered by calling the manager's own capture callback with the live
        // session, a null request and an empty total result.
        frames.setAccessible(true);
        ((CameraCaptureSession.CaptureCallback) frames.get(mgr)).onCaptureCompleted((CameraCaptureSession) device.get(mgr),
                null, org.robolectric.shadows.ShadowTotalCaptureResult.newTotalCaptureResult());
    }
}
