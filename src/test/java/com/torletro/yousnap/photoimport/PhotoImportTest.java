/*
 * Tests the Gallery photo import under Robolectric with native graphics, using four JPEGs drawn at
 * run time and listed in an in-memory media provider. The tests go from the folder list through
 * the day-grouped picker and the full view to the results. One photo is copied and opened in the
 * editor; several go back to the camera, which stores them as cropped pages; an unreadable or
 * unwritable photo stops the import; back or refused storage permission ends the screens. Each
 * started activity is built by hand from the intent its caller started, and results are passed
 * back with receiveResult, so the chain of screens is checked one step at a time. setUp fills the
 * provider before each test and starts a stub server, which tearDown closes.
 */
package com.torletro.yousnap.photoimport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.AlbumListActivity;
import com.torletro.yousnap.App;
import com.torletro.yousnap.CameraActivity;
import com.torletro.yousnap.EditorActivity;
import com.torletro.yousnap.GroupPhotoImportActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.TouchImageActivity;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.stubs.StubsTestSupport;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The Gallery's photo import: folder list, day-grouped picker, full view, and their results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoImportTest {
    /**
     * Passed as "_id" to the folder list and expected to reach the picker unchanged.
     */
    private static final long ALBUM = 7;

    /** The device's media store: image rows, no thumbnails. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider built in setUp starts
            // empty; thumbnails gets no rows, as insert writes only to images.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, title TEXT, _display_name TEXT, date_modified INTEGER,"
                    + " datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (image_id INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI whose path contains "thumbnails" reads that table and every other URI reads
            // images; projection, selection, arguments and sort order pass straight to SQLite.
            String table = uri.getPath().contains("thumbnails") ? "thumbnails" : "images";
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert goes to images whatever the URI; the returned URI ends with the new row
            // id, which is -1 if SQLite could not insert.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Photos are written under this directory, in DCIM/Camera and Pictures/Docs.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /** A JPEG of a light page on a dark ground, put in the media store at noon of the given day. */
    static File addPhoto(File dir, String name, int bucketId, int day) throws Exception {
        // The picture is 320 x 240 and dark gray, with a 200 x 160 white rectangle at (60, 40),
        // leaving 60-pixel margins at the sides and 40-pixel margins above and below.
        dir.mkdirs();
        File f = new File(dir, name);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.DARK_GRAY);
        g.fillRect(0, 0, 320, 240);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(60, 40, 200, 160);
        javax.imageio.ImageIO.write(img, "jpg", f);
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, day, 12, 0, 0);
        ContentValues v = new ContentValues();
        v.put(Media.DATA, f.getPath());
        v.put(Media.MIME_TYPE, "image/jpeg");
        v.put(Media.BUCKET_ID, bucketId);
        v.put(Media.BUCKET_DISPLAY_NAME, dir.getName());
        v.put(Media.TITLE, name);
        // DATE_MODIFIED is in seconds: noon of the day plus the character code of the name's first
        // letter, so on one day b.jpg (+98) is one second newer than a.jpg (+97), which fixes
        // their order in the newest-first picker.
        v.put(Media.DATE_MODIFIED, c.getTimeInMillis() / 1000 + name.charAt(0));
        // Goes through the content resolver, so the row reaches whichever provider holds the
        // "media" authority, MediaProvider once setUp has built it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * Drains the main looper before each check and sleeps 10 ms between checks, for up to 500
     * tries, so background threads get real time; if the condition never holds it throws instead
     * of returning.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private StubsTestSupport.Server server;

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        server = StubsTestSupport.startServer(null); // the camera's privacy check and set-up ask it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered under "media", the authority of MediaStore's URIs, before any photo is added.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Camera (bucket 11) gets a and b on day 1 and c on day 2; Docs (bucket 22) gets d on day
        // 3.
        File camera = new File(root, "DCIM/Camera");
        addPhoto(camera, "a.jpg", 11, 1);
        addPhoto(camera, "b.jpg", 11, 1);
        addPhoto(camera, "c.jpg", 11, 2);
        addPhoto(new File(root, "Pictures/Docs"), "d.jpg", 22, 3);
    }

    /** The folder list as the camera's Gallery button starts it. */
    private AlbumListActivity startFolders() throws Exception {
        return startFolders(new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class).putExtra("_id", ALBUM));
    }

    private AlbumListActivity startFolders(Intent intent) throws Exception {
        final AlbumListActivity folders = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
        final ListView list = (ListView) folders.findViewById(R.id.listView);
        // Returns once the list adapter holds at least one folder.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return folders;
    }

    /** The picker that a tap on the folder list's first row (Camera) starts. */
    private GroupPhotoImportActivity startPicker(AlbumListActivity folders) throws Exception {
        ListView list = (ListView) folders.findViewById(R.id.listView);
        // Row 0 is Camera, as listsTheImageFoldersWithTheirCounts checks; its click starts the
        // picker for result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult next = shadowOf(folders).getNextStartedActivityForResult();
        final GroupPhotoImportActivity picker = Robolectric.buildActivity(GroupPhotoImportActivity.class, next.intent).setup().get();
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        // Five items for Camera's three photos: the day-2 header, c, the day-1 header, b, a, at
        // positions 0 to 4; waiting on the child count as well makes sure every cell is laid out
        // and has a view holder.
        waitFor(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() == 5);
        return picker;
    }

    /**
     * The view holder at that position must be laid out, which startPicker's wait ensures for
     * positions 0 to 4.
     */
    private static void tick(GroupPhotoImportActivity picker, int position) {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemCheckBox).performClick();
    }

    @Test
    public void listsTheImageFoldersWithTheirCounts() throws Exception {
        ListView list = (ListView) startFolders().findViewById(R.id.listView);
        // Two folders, one per bucket id used in setUp.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Camera", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("3 photos", ((TextView) list.getChildAt(0).findViewById(R.id.count)).getText().toString());
        assertEquals("Docs", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aFolderShowsItsPhotosByDayAndTheFullViewChecksOne() throws Exception {
        AlbumListActivity folders = startFolders();
        ListView list = (ListView) folders.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent pick = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals(GroupPhotoImportActivity.class.getName(), pick.getComponent().getClassName());
        // The bucket id goes as "buckedId" and the album id passes through as "_id".
        assertEquals(11, pick.getIntExtra("buckedId", 0));
        assertEquals(ALBUM, pick.getLongExtra("_id", 0));

        GroupPhotoImportActivity picker = startPicker(folders);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        // newest first: c on the 2nd, then b and a on the 1st, each day under its header
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 2, 12, 0, 0);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(c.getTime()),
                ((TextView) grid.getChildAt(0)).getText().toString());
        // Position 2 is the day-1 header, a TextView like the one at position 0.
        assertTrue(grid.getChildAt(2) instanceof TextView);

        // Position 3 is b.jpg; tapping its container rather than the checkbox opens the full view
        // at that position.
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.container).performClick();
        ShadowActivity.IntentForResult view = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(TouchImageActivity.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(3, view.intent.getIntExtra("position", -1));
        assertTrue(((ImageItem) view.intent.getSerializableExtra("imageItem")).getData().endsWith("b.jpg"));

        Activity full = Robolectric.buildActivity(TouchImageActivity.class, view.intent).setup().get();
        full.findViewById(R.id.itemCheckBox).performClick();
        // Ticking in the full view counts 1 on its badge; its back then returns RESULT_OK with
        // start_import false, so the picker only takes over the choice.
        assertEquals("1", ((TextView) full.findViewById(R.id.badgeBottomCount)).getText().toString());
        full.findViewById(R.id.back).performClick();
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Intent back = shadowOf(full).getResultIntent();
        assertFalse(back.getBooleanExtra("start_import", true));

        shadowOf(picker).receiveResult(view.intent, Activity.RESULT_OK, back);
        // The picker copies the count from the result, enables Done and stays open.
        assertEquals("1", ((TextView) picker.findViewById(R.id.badgeBottomCount)).getText().toString());
        assertTrue(picker.findViewById(R.id.btnBottomDone).isEnabled());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void aCheckedPhotoShowsTheBlueBorderInAFreshCell() throws Exception {
        GroupPhotoImportActivity picker = startPicker(startFolders());
        tick(picker, 3);
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = grid.getAdapter();
        grid.setAdapter(null);                                   // the cells are built anew, as after a scroll
        // Clearing the pool as well means no old holder is reused, so the border comes from a
        // fresh bind of the checked state.
        grid.getRecycledViewPool().clear();
        grid.setAdapter(adapter);
        waitFor(() -> grid.getChildCount() == 5);
        android.view.View border = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageBorder);
        // The checked cell's border is a ColorDrawable of exactly this opaque color.
        assertEquals(android.graphics.Color.argb(255, 0, 150, 225),
                ((android.graphics.drawable.ColorDrawable) border.getBackground()).getColor());
    }

    @Test
    public void onePhotoIsCopiedAndOpenedInTheEditorWhoseResultClosesThePickers() throws Exception {
        AlbumListActivity folders = startFolders();
        GroupPhotoImportActivity picker = startPicker(folders);
        // checked and imported from the full view
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        // Position 1 is c.jpg, the only day-2 photo.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        Intent view = shadowOf(picker).getNextStartedActivityForResult().intent;
        Activity full = Robolectric.buildActivity(TouchImageActivity.class, view).setup().get();
        full.findViewById(R.id.itemCheckBox).performClick();
        // Done in the full view returns a result that makes the picker import straight away and
        // start the editor.
        full.findViewById(R.id.btnBottomDone).performClick();
        shadowOf(picker).receiveResult(view, Activity.RESULT_OK, shadowOf(full).getResultIntent());
        ShadowActivity.IntentForResult edit = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.intent.getIntExtra("c.c.y.EF.em", 0));
        // The copy is placed in the source folder; its byte length matching c.jpg shows it was
        // copied whole.
        File copy = new File(edit.intent.getStringExtra("c.c.y.EF.fp"));
        assertEquals(Util.getSourceFolderPath(), copy.getParent());
        assertEquals(new File(root, "DCIM/Camera/c.jpg").length(), copy.length());

        // the editor shows the copy (which no media scan lists); Crop + Done saves it as a page
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AsyncTasks now run inline on the calling thread, so the editor's loading and saving
        // finish within the clicks below.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.support.v4.view.ViewPager) editor.findViewById(R.id.editorPager)).getAdapter().getCount());
        assertEquals(1, ((TextView) editor.findViewById(R.id.smartNoteEnhance)).getLineCount()); // the word fits its button
        for (int id : new int[] {R.id.smartNoteSkew, R.id.smartNoteComplete}) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // past the fast-click guard
            editor.findViewById(id).performClick();
        }
        // Skew then Complete stored exactly one page, and the file its row names exists.
        assertEquals(1, pageCount());
        Cursor row = App.getDocumentManager().getPhotos(new String[]{"uri"}, null, null);
        row.moveToFirst();
        assertTrue(new File(row.getString(0)).exists());
        row.close();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)); // past the media scan's 3 s
        editor.findViewById(R.id.smartNoteBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result finishes the picker, and the picker's result then finishes the
        // folder list with RESULT_OK, closing the whole import.
        shadowOf(picker).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(picker.isFinishing());
        // receiveResult finds the pending request by an intent equal to the one started, so a new
        // intent for the same component matches it.
        shadowOf(folders).receiveResult(new Intent(folders, GroupPhotoImportActivity.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void severalPhotosGoBackToTheCameraWhichStoresThemAsPages() throws Exception {
        CameraActivity camera = startCamera();
        // The Gallery press started the folder list for result; that intent is used both to start
        // it and to return its result.
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        AlbumListActivity folders = startFolders(gallery.intent);
        GroupPhotoImportActivity picker = startPicker(folders);
        // Positions 3 and 4 are b.jpg and a.jpg, both from day 1.
        tick(picker, 3);
        tick(picker, 4);
        assertEquals("2", ((TextView) picker.findViewById(R.id.badgeBottomCount)).getText().toString());
        picker.findViewById(R.id.btnBottomDone).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();

        shadowOf(folders).receiveResult(new Intent(folders, GroupPhotoImportActivity.class), Activity.RESULT_OK, picked);
        assertTrue(folders.isFinishing());
        Intent toCamera = shadowOf(folders).getResultIntent();
        ArrayList<ImageItem> photos = (ArrayList<ImageItem>) toCamera.getSerializableExtra("importPhotos");
        assertEquals(2, photos.size());
        // The list follows grid order, b before a.
        assertTrue(photos.get(0).getData().endsWith("b.jpg"));
        assertTrue(photos.get(1).getData().endsWith("a.jpg"));

        // the camera imports each one as a flattened page of a new album; b.jpg is a portrait photo (EXIF 90)
        ImageUtil.setExifOrientation(photos.get(0).getData(), 90);
        // The EXIF tag is written before the camera reads the photo, so the import has to turn
        // b.jpg upright.
        shadowOf(camera).receiveResult(gallery.intent, Activity.RESULT_OK, toCamera);
        // Pages are made in the background, so the test waits for both rows.
        waitFor(() -> pageCount() == 2);
        Cursor pages = App.getDocumentManager().getPhotos(new String[]{"album_id", "uri"}, null, null);
        pages.moveToFirst();
        long album = pages.getLong(0);
        File page = new File(pages.getString(1));
        assertTrue(pages.moveToNext());
        // Both pages belong to the album of the first row.
        assertEquals(album, pages.getLong(0));
        pages.close();
        assertTrue(page.getPath().startsWith(Util.getSkewedFolderPath()));
        // Turned by 90 degrees, the 200 x 160 white rectangle becomes 160 wide and 200 tall, each
        // checked within 8 pixels.
        Point size = ImageUtil.getImageSize(page.getPath());
        assertEquals(160, size.x, 8); // the white page alone, of the 320 x 240 photo, upright as displayed
        assertEquals(200, size.y, 8);
        java.awt.image.BufferedImage flat = javax.imageio.ImageIO.read(page);
        long sum = 0;
        for (int y = 0; y < flat.getHeight(); y++)
            for (int x = 0; x < flat.getWidth(); x++) sum += flat.getRGB(x, y) & 0xFF;
        assertTrue("no dark desk in the page", sum / (flat.getWidth() * flat.getHeight()) > 230);
    }

    @Test
    public void anUnreadablePhotoStopsTheImportWithTheCannotReadDialog() throws Exception {
        CameraActivity camera = startCamera();
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        // bad.jpg holds plain text and is listed before the readable a.jpg.
        File bad = new File(root, "DCIM/Camera/bad.jpg");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(bad)) {
            o.write("not a jpeg".getBytes());
        }
        String good = new File(root, "DCIM/Camera/a.jpg").getPath();
        ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
        photos.add(new ImageItem(11, "Camera", bad.getPath(), bad.getPath(), "bad.jpg", 0, 0, 0L));
        photos.add(new ImageItem(11, "Camera", good, good, "a.jpg", 0, 0, 0L));
        // The list is sent straight to the camera's result, skipping the folder list and the
        // picker.
        shadowOf(camera).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("_id", -1L).putExtra("importPhotos", photos));
        String cannotRead = camera.getString(R.string.cannot_read_image_file, camera.getString(R.string.app_name));
        // Waits for a dialog whose message is the cannot-read text formatted with the app name.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null
                && cannotRead.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString()));
        assertEquals(0, pageCount()); // the chain stops: the readable photo after it is not imported
    }

    @Test
    public void aPageThatCannotBeWrittenIsNotStored() throws Exception {
        CameraActivity camera = startCamera();
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        // The pages' folder is set to "/Pages" for this test only; finally sets the preference
        // again even when an assertion fails, so the change does not reach later tests.
        PreferenceHolder.instance().setValue("pref_application_setting_crop_folder", "/Pages");
        try {
            assertTrue(new File(Util.getSkewedFolderPath()).createNewFile()); // a file holds the pages' folder name
            String good = new File(root, "DCIM/Camera/a.jpg").getPath();
            ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
            photos.add(new ImageItem(11, "Camera", good, good, "a.jpg", 0, 0, 0L));
            shadowOf(camera).receiveResult(gallery.intent, Activity.RESULT_OK,
                    new Intent().putExtra("_id", -1L).putExtra("importPhotos", photos));
            // Taken right after the result, so the wait follows this import's dialog, which closes
            // once the failed write ends the import.
            android.app.Dialog importing = ShadowDialog.getLatestDialog();
            waitFor(() -> !importing.isShowing());
            // The page that could not be written left no row.
            assertEquals(0, pageCount());
        } finally {
            PreferenceHolder.instance().setValue("pref_application_setting_crop_folder", "/U Scanner");
        }
    }

    /** The camera screen (no camera device needed for importing), its Gallery button pressed. */
    private static CameraActivity startCamera() {
        // CAMERA is granted so the camera screen can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 256L << 20 bytes is 256 MiB, set on the shadow ActivityManager.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 256L << 20; // the device's free memory, checked before each decode
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Gallery starts the folder list for result, which callers read with
        // getNextStartedActivityForResult.
        camera.findViewById(R.id.btnCameraGallery).performClick();
        return camera;
    }

    /**
     * Counts the page rows the document manager holds and closes the cursor before returning.
     */
    private static int pageCount() {
        Cursor c = App.getDocumentManager().getPhotos(new String[]{"_id"}, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void backReturnsAndRefusedStorageEndsThePicker() throws Exception {
        AlbumListActivity folders = startFolders();
        GroupPhotoImportActivity picker = startPicker(folders);
        // Back on the picker finishes it.
        picker.findViewById(R.id.back).performClick();
        assertTrue(picker.isFinishing());
        // a cancelled picker leaves the folder list open; its back closes it
        shadowOf(folders).receiveResult(new Intent(folders, GroupPhotoImportActivity.class), Activity.RESULT_CANCELED, null);
        assertFalse(folders.isFinishing());
        folders.findViewById(R.id.back).performClick();
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(folders).getResultCode());

        // With write permission denied, a new picker asks for it; the answer below uses the
        // request code it used, and PERMISSION_DENIED finishes it with RESULT_FAIL_LOAD_IMAGES.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupPhotoImportActivity.class)
                .putExtra("buckedId", 11).putExtra("_id", ALBUM);
        GroupPhotoImportActivity refused = Robolectric.buildActivity(GroupPhotoImportActivity.class, intent).setup().get();
        int code = shadowOf(refused).getLastRequestedPermission().requestCode;
        refused.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(GroupPhotoImportActivity.RESULT_FAIL_LOAD_IMAGES, shadowOf(refused).getResultCode());
    }
}
