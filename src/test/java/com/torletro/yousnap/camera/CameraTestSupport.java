package com.torletro.yousnap.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.torletro.yousnap.CameraActivity;
import com.torletro.yousnap.kernel.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Test helpers: one back camera as the device, the camera screen started up to its first preview frame. */
final class CameraTestSupport {
    private CameraTestSupport() {}

    /** The JPEG a device shutter hands over (ShadowCamera's own is empty). */
    static byte[] JPEG;

    /** The flash modes the device offers (CameraScreenTest sets them back before each test). */
    static String FLASH_MODES = "auto,on,off,torch";

    /** Robolectric's camera, whose shutter hands over {@link #JPEG}. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(JPEG, null);
        }

        /** The device's zoom, flash modes and picture sizes. */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            if (p.get("max-zoom") == null) {
                p.set("zoom-supported", "true");
                p.set("max-zoom", "30");
                p.set("flash-mode-values", FLASH_MODES);
                p.set("picture-size-values", "3264x2448,1920x1080,1280x720,640x480");
            }
            return p;
        }
    }

    static byte[] jpeg(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.DARK_GRAY); g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.WHITE); g.fillRect(w / 5, h / 6, w * 3 / 5, h * 2 / 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Makes the device have one back camera and mounted storage; the app's camera singleton reads the cameras once, so it is made anew. */
    static void installBackCamera() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Constructor<CameraManager> c = CameraManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = CameraManager.class.getDeclaredField("sCameraManager");
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static Camera openedCamera() throws Exception {
        Field f = Class.forName("com.torletro.yousnap.kernel.camera.CameraBase").getDeclaredField("m_Camera");
        f.setAccessible(true);
        return (Camera) f.get(CameraManager.instance());
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the camera screen with permissions granted, the surface created and the first preview frame in. */
    static ActivityController<CameraActivity> startPreview() throws Exception {
        installBackCamera();
        grantAll();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        controller.get().surfaceCreated(null);
        waitFor(() -> openedCamera() != null && shadowOf(openedCamera()).isPreviewing());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(openedCamera()).invokePreviewCallback(new byte[16]);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
