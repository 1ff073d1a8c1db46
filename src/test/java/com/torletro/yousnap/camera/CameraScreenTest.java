/*
 * Exercises CameraActivity, and the screens it starts, under Robolectric with the JpegCamera
 * shadow on the legacy camera API. The shared JPEG and FLASH_MODES values from the support class
 * decide what that camera returns and offers. setUp starts every test from the same state: a
 * running stub server, a 640 x 480 JPEG, all four flash modes, process mode 0 and flash preference
 * 1. Some tests override these before starting the screen. Tests then act through views, touch
 * events, popups and dialogs, and check camera parameters, files on disk, preferences, the
 * document store and started intents. stopServer closes the server after each test.
 */
package com.torletro.yousnap.camera;

import static com.torletro.yousnap.camera.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.yousnap.AlbumActivity;
import com.torletro.yousnap.AlbumListActivity;
import com.torletro.yousnap.App;
import com.torletro.yousnap.CameraActivity;
import com.torletro.yousnap.EditorActivity;
import com.torletro.yousnap.GoAppSettingsActivity;
import com.torletro.yousnap.InfoActivity;
import com.torletro.yousnap.PdfListActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.SettingActivity2;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.mediapicker.MediaPickerActivity;
import com.torletro.yousnap.stubs.StubsTestSupport;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's jobs, each through the real screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTestSupport.JpegCamera.class)
public class CameraScreenTest {
    /**
     * Tests write values here before the screen starts and read back the values the screen stored
     * after taps.
     */
    private final PreferenceHolder prefs = PreferenceHolder.instance();

    private StubsTestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test and closed in stopServer.
        server = StubsTestSupport.startServer(null); // the privacy check and set-up ask it
        // The capture image defaults to 640 x 480, and tests that need another size reassign JPEG
        // before starting the screen.
        JPEG = jpeg(640, 480);
        // All four modes are offered by default; flashSkipsTorchOnACameraWithoutIt narrows the
        // list to three.
        FLASH_MODES = "auto,on,off,torch";
        prefs.setValue("pref_smart_note_process_mode", "0");
        // Flash preference "1" is auto, which is why the flash test's first assertion expects
        // auto.
        prefs.setValue("pref_camera_flashlight_mode_key", "1");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * getNextStartedActivity takes the intent out of the queue, so successive calls return
     * successive starts.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event at (x, y) with zero down and event times, recycled after dispatch
        // because obtain draws from a pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void pinch(View v, int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0; props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both pointers lie on y = 100 at x = 10 and x = 10 + spread, so the distance between them
        // is exactly spread.
        coords[0].x = 10; coords[0].y = 100; coords[1].x = 10 + spread; coords[1].y = 100;
        // Builds a two-pointer event from the ids and coordinates above, with pressure and size 1
        // and the other fields 0.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void refusedCameraExplainsAndTurnOnOpensAppSettings() throws Exception {
        installBackCamera();
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        a.surfaceCreated(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The permission request is expected to use code 203.
        assertEquals(203, asked.requestCode);
        // Both permissions are denied together, which is why the message must name both the camera
        // reason and the storage reason.
        a.onRequestPermissionsResult(203, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, a.findViewById(R.id.permissionMsgContainer).getVisibility());
        String msg = ((TextView) a.findViewById(R.id.textPermissionMsg)).getText().toString();
        assertTrue(msg, msg.contains(a.getString(R.string.camera_for_preview)) && msg.contains(a.getString(R.string.storage_for_save_captured_image)));

        // the user refused for good: "turn on" leads to the app's settings page
        a.findViewById(R.id.textTurnOnPermission).performClick();
        Intent go = next(a);
        assertEquals(GoAppSettingsActivity.class.getName(), go.getComponent().getClassName());
        // The settings screen is built from the exact intent received, so the extras it reads are
        // the ones the camera screen put in.
        GoAppSettingsActivity settings = Robolectric.buildActivity(GoAppSettingsActivity.class, go).setup().get();
        assertEquals(a.getString(R.string.permission_fail_camera_alert), ((TextView) settings.findViewById(R.id.goAppSettingsMessage)).getText().toString());
        settings.findViewById(R.id.goAppSettingsButton).performClick();
        Intent system = next(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        // The system settings intent points at this app through a package: URI.
        assertEquals(Uri.parse("package:" + a.getPackageName()), system.getData());
    }

    @Test
    public void previewTapFocusesPinchZoomsCaptureSaves() throws Exception {
        CameraActivity a = startPreview().get();
        Camera camera = openedCamera();
        // The preview is the first child of the surface container.
        View preview = ((ViewGroup) a.findViewById(R.id.surfaceview_container)).getChildAt(0);
        assertTrue(a.findViewById(R.id.btnCameraCapture).isEnabled());

        // A down and an up at the preview's center make a tap; in camera focus coordinates, which
        // run from -1000 to 1000 on each axis, the center is (0, 0), so the focus area must
        // contain it.
        touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
        touch(preview, MotionEvent.ACTION_UP, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        android.graphics.Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertTrue(area.toString(), area.width() > 0 && area.height() > 0 && area.contains(0, 0));
        // Completes the pending autofocus with success before the pinch starts.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // spreading two fingers by half the screen width: factor 1.5 of 1.0..1.8 over max zoom 30
        int half = a.getResources().getDisplayMetrics().widthPixels / 2;
        // The first move sets a starting gap of 100 px, and the second widens that gap by half the
        // screen width.
        pinch(preview, MotionEvent.ACTION_MOVE, 100);
        pinch(preview, MotionEvent.ACTION_MOVE, 100 + half);
        assertEquals(18, camera.getParameters().getZoom());
        // Lifting one pointer ends the pinch.
        pinch(preview, MotionEvent.ACTION_POINTER_UP, 100 + half);

        a.findViewById(R.id.btnCameraCapture).performClick();
        File folder = new File(Util.getSkewedFolderPath());
        // The test waits for the capture button to be enabled again before it looks for the saved
        // file.
        waitFor(() -> a.findViewById(R.id.btnCameraCapture).isEnabled());
        // Saved names are 8 digits, an underscore, 9 digits and .jpg, so any other file in the
        // folder is ignored.
        File[] shots = folder.listFiles((d, n) -> n.matches("\\d{8}_\\d{9}\\.jpg"));
        assertEquals(1, shots.length);
        // The saved capture carries an EXIF orientation of 90.
        assertEquals(90, ImageUtil.getExifOrientation(shots[0].getPath()));

        // the thumbnail now opens the editor on this capture
        a.findViewById(R.id.btnCameraThumbnail).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor receives the capture's path and "camera" as its source, under these extra
        // keys.
        assertEquals(shots[0].getPath(), editor.intent.getStringExtra("c.c.y.EF.fp"));
        assertEquals("camera", editor.intent.getStringExtra("c.c.y.EF.sf"));
    }

    @Test
    public void autoCropCaptureStoresAPageOfANewAlbum() throws Exception {
        // Process mode 2 and an 800 x 600 JPEG are set before the screen starts, so this capture
        // goes down the auto-crop path.
        prefs.setValue("pref_smart_note_process_mode", "2");
        JPEG = jpeg(800, 600);
        CameraActivity a = startPreview().get();
        a.findViewById(R.id.btnCameraCapture).performClick();
        waitFor(() -> a.findViewById(R.id.btnCameraCapture).isEnabled());
        File[] files = new File(Util.getSkewedFolderPath()).listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(2, files.length); // the capture and its flattened page
        // No selection is given, and the last row is taken to be the page just created.
        android.database.Cursor photos = App.getDocumentManager().getPhotos(new String[] {"album_id", "uri", "tags"}, null, null);
        assertTrue(photos.moveToLast());
        long album = photos.getLong(0);
        File page = new File(photos.getString(1));
        // The tags column stores the four corners as one string, which is turned back into points
        // here.
        Point[] corners = DocUtil.convertStringToTags(photos.getString(2));
        photos.close();
        assertTrue(page.exists());
        Point size = ImageUtil.getImageSize(page.getPath());
        assertTrue(size.x > 0 && size.y > 0);
        assertNotNull(DocUtil.getAlbumName(album));
        // the capture has EXIF 90: the white page (160..640 x 100..500) stands at 100..500 x 160..640 as displayed
        int[] want = {100, 160, 500, 160, 500, 640, 100, 640};
        // Corners run top-left, top-right, bottom-right, bottom-left, as in want, and each is
        // checked within 8 px on both axes.
        for (int i = 0; i < 4; i++) {
            assertEquals(want[2 * i], corners[i].x, 8);
            assertEquals(want[2 * i + 1], corners[i].y, 8);
        }
    }

    @Test
    public void flashCyclesAndIsRememberedGridAndSettingBarToggle() throws Exception {
        CameraActivity a = startPreview().get();
        Camera camera = openedCamera();
        assertEquals("auto", camera.getParameters().getFlashMode());
        // Each tap moves on to the next mode and stores its code (on 0, auto 1, off 2, torch 3),
        // so four taps lead back to auto.
        String[][] cycle = {{"on", "0"}, {"torch", "3"}, {"off", "2"}, {"auto", "1"}};
        for (String[] step : cycle) {
            a.findViewById(R.id.btnCameraFlashlight).performClick();
            assertEquals(step[0], camera.getParameters().getFlashMode());
            assertEquals(step[1], prefs.getValue("pref_camera_flashlight_mode_key"));
        }
        // The grid button switches cameraCartesian between VISIBLE and INVISIBLE, while the
        // setting bar switches between VISIBLE and GONE.
        a.findViewById(R.id.btnCameraGrid).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraCartesian).getVisibility());
        a.findViewById(R.id.btnCameraGrid).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cameraCartesian).getVisibility());
        a.findViewById(R.id.btnCameraBottomSetting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraSettingBar).getVisibility());
        a.findViewById(R.id.btnCameraBottomSetting).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cameraSettingBar).getVisibility());
    }

    @Test
    public void flashSkipsTorchOnACameraWithoutIt() throws Exception {
        FLASH_MODES = "auto,on,off";
        // Without torch and starting from preference "0" (on), the cycle runs on, off, auto, on,
        // so three taps lead back to the start.
        prefs.setValue("pref_camera_flashlight_mode_key", "0");
        CameraActivity a = startPreview().get();
        Camera camera = openedCamera();
        assertEquals("on", camera.getParameters().getFlashMode());
        String[][] cycle = {{"off", "2"}, {"auto", "1"}, {"on", "0"}};
        for (String[] step : cycle) {
            a.findViewById(R.id.btnCameraFlashlight).performClick();
            assertEquals(step[0], camera.getParameters().getFlashMode());
            assertEquals(step[1], prefs.getValue("pref_camera_flashlight_mode_key"));
        }
    }

    /**
     * Opens the more menu again on every call and reads the entry from the latest popup, so each
     * menu entry gets a freshly opened popup.
     */
    private View menuItem(CameraActivity a, int id) {
        a.findViewById(R.id.btnCameraMore).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void thumbnailMenuLibraryAndGalleryOpenTheirScreens() throws Exception {
        CameraActivity a = startPreview().get();
        a.findViewById(R.id.btnCameraThumbnail).performClick();
        // With no capture taken yet, the thumbnail opens the media picker on all photos.
        Intent picker = next(a);
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(a.getString(R.string.all_photos), picker.getStringExtra("mediapicker.browseFolder"));

        menuItem(a, R.id.menuItemCreatePDF).performClick();
        // The create-PDF entry sets the picker's create-PDF flag.
        assertTrue(next(a).getBooleanExtra("mediapicker.createPdfMode", false));
        menuItem(a, R.id.menuItemAlbum).performClick();
        assertEquals(MediaPickerActivity.class.getName(), next(a).getComponent().getClassName());
        menuItem(a, R.id.menuItemPdfLibrary).performClick();
        assertEquals(PdfListActivity.class.getName(), next(a).getComponent().getClassName());
        menuItem(a, R.id.menuItemSetting).performClick();
        Intent setting = next(a);
        assertEquals(SettingActivity2.class.getName(), setting.getComponent().getClassName());
        assertArrayEquals(new String[] {"3264x2448", "1920x1080", "1280x720"}, setting.getStringArrayExtra("camera_resolution"));
        menuItem(a, R.id.menuItemAbout).performClick();
        assertEquals(InfoActivity.class.getName(), next(a).getComponent().getClassName());
        menuItem(a, R.id.menuItemUpgrade).performClick();
        // The upgrade dialog's purchase button brings up a second dialog; assertNotSame proves it
        // is a new one, and its message says billing is unavailable.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.iap_dialog_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog unavailable = ShadowDialog.getLatestDialog();
        assertNotSame(upgrade, unavailable);
        String text = ((TextView) unavailable.findViewById(R.id.dialog_msg)).getText().toString();
        assertEquals(a.getString(R.string.billing_unavailable, a.getString(R.string.app_name)), text);

        a.findViewById(R.id.btnCameraLibrary).performClick();
        assertEquals(AlbumActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.btnCameraGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AlbumListActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The gallery is started for result with request code 2.
        assertEquals(2, gallery.requestCode);
    }

    @Test
    public void libraryFromAddPageReturnsToTheAlbum() throws Exception {
        installBackCamera();
        grantAll();
        // Starts the screen as if from an album's add-page flow, with _id 5 and from_add_photo set
        // to true.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("_id", 5L).putExtra("from_add_photo", true);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, add).setup().get();
        a.findViewById(R.id.btnCameraLibrary).performClick();
        // In this flow the library button finishes the screen with RESULT_OK and go_to_album_list,
        // and starts no album screen.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("go_to_album_list", false));
    }

    @Test
    public void saveRenamesTheAlbumAndShareSendsItsPages() throws Exception {
        installBackCamera();
        grantAll();
        File page = new File(Util.getSkewedFolderPath(), "page.jpg");
        page.getParentFile().mkdirs();
        java.nio.file.Files.write(page.toPath(), jpeg(40, 30));
        long album = App.getDocumentManager().createAlbum("Doc 1");
        // The corners cover the full 40 x 30 image, and a source record is made for the same file
        // before the page is added to album "Doc 1".
        Point[] corners = {new Point(0, 0), new Point(40, 0), new Point(40, 30), new Point(0, 30)};
        long source = App.getDocumentManager().createSource(Uri.parse(page.getPath()), corners);
        App.getDocumentManager().createPhoto(album, corners, Uri.parse(page.getPath()), 2, 0, source, null, page.lastModified());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("_id", album);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        waitFor(() -> true);

        a.findViewById(R.id.btnCameraShare).performClick();
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.menuItemJpg).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The page is shared as its file URI in a single EXTRA_STREAM, not as a list.
        assertEquals(Uri.fromFile(page), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Save opens a rename dialog, and the name typed and confirmed there is written to the
        // album.
        a.findViewById(R.id.btnCameraSave).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextRename)).setText("Receipts");
        rename.findViewById(R.id.dialog_positive_btn).performClick();
        assertEquals("Receipts", DocUtil.getAlbumName(album));
    }

    @Test
    public void backClosesTheSettingBarThenAsksForASecondPress() throws Exception {
        installBackCamera();
        grantAll();
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The first back only closes the open setting bar, the second shows the tap-again toast,
        // and only the third finishes the screen.
        a.findViewById(R.id.btnCameraBottomSetting).performClick();
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.cameraSettingBar).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals(a.getString(R.string.tap_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstRunMovesTheOlderVersionsFolders() throws Exception {
        installBackCamera();
        grantAll();
        // The JPEG and the PDF are placed in the older folder layout before the screen starts, to
        // check that the first run moves them.
        File oldJpeg = new File(Util.getRootPath() + "/YouCam Snap/.SourceImage/old.jpg");
        File oldPdf = new File(Util.getRootPath() + "/YouCam Snap/PDF/old.pdf");
        oldJpeg.getParentFile().mkdirs();
        oldPdf.getParentFile().mkdirs();
        java.nio.file.Files.write(oldJpeg.toPath(), jpeg(20, 20));
        java.nio.file.Files.write(oldPdf.toPath(), "%PDF-1.4".getBytes());
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        File movedJpeg = new File(Util.getSkewedFolderPath(), "old.jpg");
        // Waits for both the moved JPEG and a shown dialog before the other checks run.
        waitFor(() -> movedJpeg.exists() && ShadowDialog.getLatestDialog() != null);
        assertTrue(new File(Util.getPdfFolderPath(), "old.pdf").exists());
        // The old JPEG must be gone, which shows it was moved and not copied.
        assertFalse(oldJpeg.exists());
    }
}
