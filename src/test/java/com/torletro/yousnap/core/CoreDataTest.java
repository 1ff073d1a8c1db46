/*
 * Tests the shared data layer under Robolectric with native graphics, so Bitmap compression and
 * decoding produce real JPEG bytes. Each test writes small 8 by 6 JPEGs into the app's pages
 * folder through the jpeg helper. From there it checks file copying, the media-scan callback, EXIF
 * orientation, and a page's round trip through DocumentManager and DocUtil. It also covers album
 * deletion, the preference defaults and the storage-permission callback. External storage is
 * mounted before every test because the app's folder paths are built from it.
 */
package com.torletro.yousnap.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.torletro.yousnap.App;
import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionRequestResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shared data layer: files, EXIF, the page database and the preference defaults.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreDataTest {

    /**
     * Runs before each test, so every path built by Util's folder helpers lies inside
     * Robolectric's emulated storage.
     */
    @Before
    public void mountExternalStorage() {
        // Unmounted, the app's root would be the machine's real /system.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the pages folder when it is missing and writes a blank 8 by 6 bitmap as a JPEG at
     * quality 90; the EXIF test expects this 8 by 6 size to come back as 6 by 8 once it is
     * rotated.
     */
    private static File jpeg(String name) throws Exception {
        File file = new File(Util.getSkewedFolderPath(), name);
        // mkdirs is needed because a fresh test has no pages folder, and FileOutputStream fails on
        // a missing parent.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void copyOntoItselfKeepsTheFile() throws Exception {
        File file = jpeg("self.jpg");
        byte[] before = Files.readAllBytes(file.toPath());
        // The destination holds "/./", so it names the same file through a different string;
        // copyFile must report success and leave the bytes unchanged instead of truncating the
        // file it reads from.
        assertTrue(FileUtil.copyFile(file.getPath(), file.getParent() + "/./self.jpg"));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        // The File overload must copy the bytes unchanged to a second folder, the hidden
        // source-image folder.
        File copy = new File(Util.getSourceFolderPath(), "copy.jpg");
        assertTrue(FileUtil.copyFile(file, copy));
        assertArrayEquals(before, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void scanListenerFiresOnceWhenTheScannerGivesNoAnswer() {
        final List<Uri> answers = new ArrayList<>();
        // The path does not exist, so the scanner finds nothing; the listener must not fire at
        // once.
        FileUtil.scanFile("/no/such.jpg", (path, uri) -> answers.add(uri));
        assertTrue(answers.isEmpty());
        // Once five seconds of looper time have passed, the listener must have fired exactly once,
        // with a null Uri, even though the scanner never answered.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList((Uri) null), answers);
    }

    @Test
    public void exifOrientationWrittenThenReadBack() throws Exception {
        File file = jpeg("exif.jpg");
        // A JPEG fresh from Bitmap.compress has no orientation tag, which reads as 0.
        assertEquals(0, ImageUtil.getExifOrientation(file.getPath()));
        // Each angle must read back right after it is written; the order ends on 0, so a written
        // 270 must also be replaceable by 0.
        for (int degrees : new int[]{90, 180, 270, 0}) {
            assertTrue(ImageUtil.setExifOrientation(file.getPath(), degrees));
            assertEquals(degrees, ImageUtil.getExifOrientation(file.getPath()));
        }
        // The return value is not checked here, because the loop above already proved that 90 can
        // be written.
        ImageUtil.setExifOrientation(file.getPath(), 90);
        // With orientation 90, the 8 by 6 image reports 6 by 8, so getImageSize swaps width and
        // height according to the EXIF rotation.
        assertEquals(new Point(6, 8), ImageUtil.getImageSize(file.getPath()));
    }

    @Test
    public void pageCreatedThroughDocumentManagerIsReadBackByDocUtil() throws Exception {
        DocumentManager dm = App.getDocumentManager();
        File page = jpeg("page.jpg");
        File source = jpeg("source.jpg");
        // The same four corners are stored on both the source and the page, and each must come
        // back equal point by point.
        Point[] corners = {new Point(1, 2), new Point(30, 2), new Point(30, 40), new Point(1, 40)};

        long album = dm.createAlbum("Doc");
        long sourceId = dm.createSource(Uri.parse(source.getPath()), corners);
        // The arguments, as the assertions below read them, are: album, corners, page Uri, enhance
        // mode 2, orientation 90, source id, no ink, and a created time of 1234 ms.
        long photoId = dm.createPhoto(album, corners, Uri.parse(page.getPath()), 2, 90, sourceId, null, 1234L);

        // A lookup by file path must find the row just inserted, with every field written above.
        Photo photo = DocUtil.getPhotoFrom(page.getPath());
        assertEquals(photoId, photo.getID());
        assertEquals(album, photo.getAlbumID());
        assertEquals(page.getPath(), photo.getUri().toString());
        assertArrayEquals(corners, photo.getTags());
        assertEquals(2, photo.getEnhanceMode());
        assertEquals(90, photo.getOrientation());
        assertEquals(1234L, photo.getCreatedTime().getTime());
        assertEquals(source.getPath(), DocUtil.getSource(photo.getSourceID()).getUri().toString());
        assertArrayEquals(corners, DocUtil.getSource(sourceId).getTags());
        // The page was created with null ink, so no ink Uri is stored for it.
        assertNull(DocUtil.getPhotoInkUri(photoId));
        assertEquals("Doc", DocUtil.getAlbumName(album));
        assertEquals(1, DocUtil.getCountBy(album));
        // The result maps each page path in the folder to its created time; the expected value is
        // boxed so that assertEquals compares two Long objects.
        assertEquals(Long.valueOf(1234L), DocUtil.getPhotosWithDateInFolder(Util.getSkewedFolderPath()).get(page.getPath()));
    }

    @Test
    public void deletingADocumentRemovesItsRowsAndFilesThenCallsBackOnce() throws Exception {
        DocumentManager dm = App.getDocumentManager();
        File page = jpeg("gone.jpg");
        File source = jpeg("gone_src.jpg");
        long album = dm.createAlbum("Old");
        // Null corners and zero mode and orientation are accepted; this test looks only at rows
        // and files.
        long sourceId = dm.createSource(Uri.parse(source.getPath()), null);
        dm.createPhoto(album, null, Uri.parse(page.getPath()), 0, 0, sourceId, null, 1L);

        // A one-element array lets the lambda count its calls.
        final int[] calls = {0};
        // The callback is counted only after the main looper is idled, so it may be posted there;
        // by then it must have run exactly once.
        assertTrue(dm.deleteAlbums(new long[]{album}, () -> calls[0]++));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls[0]);
        // Deleting the album removes the page file and its source file from disk.
        assertFalse(page.exists());
        assertFalse(source.exists());
        assertNull(DocUtil.getPhotoFrom(page.getPath()));
        // The name of a deleted album reads as the empty string, not null.
        assertEquals("", DocUtil.getAlbumName(album));
    }

    @Test
    public void preferenceDefaultsParseAsTheCameraAndPdfExportReadThem() {
        PreferenceHolder prefs = PreferenceHolder.instance();
        // Integer.parseInt throws NumberFormatException on a non-numeric default, which fails the
        // test; the parsed value itself is not needed.
        Integer.parseInt(prefs.getValue("pref_camera_id_key"));
        assertEquals("1", prefs.getValue("pref_camera_flashlight_mode_key"));
        Integer.parseInt(prefs.getValue("pref_smart_note_process_mode"));
        Integer.parseInt(prefs.getValue("pref_smart_note_corner_style"));
        // The picture size default must have the digits-x-digits form, for example "1920x1080".
        assertTrue(prefs.getValue("pref_camera_picture_size_key").matches("\\d+x\\d+"));
        assertEquals("On", prefs.getValue("pref_camera_shutter_sound_switch"));
        Integer.parseInt(prefs.getValue("pref_pdf_page_direction"));
        Integer.parseInt(prefs.getValue("pref_pdf_page_size"));
        assertTrue(Util.getSkewedFolderPath().endsWith("/U Scanner"));
        // The source-image folder is a hidden, dot-prefixed folder inside the pages folder, and
        // the PDF folder sits beside it.
        assertTrue(Util.getSourceFolderPath().endsWith("/U Scanner/.SourceImage"));
        assertTrue(Util.getPdfFolderPath().endsWith("/U Scanner/PDF"));
    }

    @Test
    public void storagePermissionIsAnsweredThroughTheCallbackOnly() {
        // setupActivity runs the activity through create, start and resume before the requests are
        // made.
        BaseFragmentActivity activity = Robolectric.setupActivity(BaseFragmentActivity.class);
        final List<String> answers = new ArrayList<>();
        PermissionRequestResult result = new PermissionRequestResult() {
            @Override
            public void onAccept() {
                answers.add("accept");
            }

            @Override
            public void onDenied(boolean forever) {
                answers.add("denied");
            }
        };
        // The permission is not granted yet, so the request goes out and no answer is given until
        // a result arrives.
        activity.requestStoragePermission(activity, result);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must ask for write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The camera's own request codes pass by untouched.
        activity.onRequestPermissionsResult(202, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answers.isEmpty());
        // Only the request code the helper used reaches the callback, and a denial reaches
        // onDenied exactly once; the forever flag is not checked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied"), answers);

        // Once the permission is granted, a new request answers onAccept straight away, with no
        // result round trip, so the list grows to two entries.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.requestStoragePermission(activity, result);
        assertEquals(Arrays.asList("denied", "accept"), answers);
    }
}
