/*
 * Runs MediaStoreLibrary against an in-memory content provider registered under the media
 * authority, so queries on the images URI reach six seeded rows. The rows mix JPEG and PNG, a
 * subfolder, a row without a date taken and one in the app's source folder. These let the tests
 * check filtering by type and folder, ordering, the date-taken fallback, the folder list posted to
 * a handler and the error path. Results are recorded by a callback as file name and date taken.
 */
package com.torletro.yousnap.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import org.robolectric.RuntimeEnvironment;

import com.torletro.yousnap.libraries.FolderItem;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.libraries.MediaStoreLibrary;
import com.torletro.yousnap.libraries.OrderBy;
import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.libraries.callback.ResultCallback;
import com.torletro.yousnap.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * MediaStoreLibrary over a media store that holds image rows of some folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // shares the sandbox of the other tests
public class MediaStoreLibraryTest {

    /** The media store: one SQLite table; like the real one it refuses a LIMIT in the sort order. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The database is created in onCreate, and each test's setUp builds a new provider and
         * with it a new database.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, datetaken INTEGER,"
                    + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Because LIMIT is rejected here, a library query that limits rows must do so without
            // putting LIMIT into the sort order it passes on.
            if (sortOrder != null && sortOrder.toUpperCase().contains("LIMIT")) {
                throw new IllegalArgumentException("Invalid token LIMIT");
            }
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private static final String CAMERA = "/sdcard/DCIM/Camera";

    private void add(String path, String mime, Long dateTaken, long dateModified) {
        ContentValues v = new ContentValues();
        v.put(Media.DATA, path);
        v.put(Media.MIME_TYPE, mime);
        v.put(Media.DATE_TAKEN, dateTaken);
        v.put(Media.DATE_MODIFIED, dateModified);
        // The bucket name is the last folder of the path: /sdcard/DCIM/Camera/b.jpg gives Camera,
        // and the sub/d.jpg row gives sub.
        v.put(Media.BUCKET_DISPLAY_NAME, path.substring(0, path.lastIndexOf('/')).replaceAll(".*/", ""));
        context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    @Before
    public void setUp() {
        // Registered as media, the authority of Media.EXTERNAL_CONTENT_URI, so the resolver sends
        // both the inserts and the library's queries here.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        add(CAMERA + "/b.jpg", "image/jpeg", 2000L, 1);
        add(CAMERA + "/c.jpg", "image/jpeg", null, 5); // no date taken: 5 s modified
        add(CAMERA + "/a.jpg", "image/jpeg", 1000L, 1);
        add(CAMERA + "/p.png", "image/png", 9000L, 1);
        add(CAMERA + "/sub/d.jpg", "image/jpeg", 8000L, 1);
        // Only JPEG rows in one folder count below; the png, the subfolder row and the
        // source-folder row are there to be left out.
        add(Util.getSourceFolderPath() + "/s.jpg", "image/jpeg", 7000L, 1);
    }

    /** Collects the items of a query and the order of the calls. */
    private static class Collect extends ProgressCallback<Void, Void, MediaItem> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onProgress(MediaItem item) {
            calls.add(item.getFilePath().replaceAll(".*/", "") + "@" + item.getDateTaken());
        }

        @Override
        public void onComplete(Void v) {
            calls.add("complete");
        }

        @Override
        public void onError(Void v) {
            calls.add("error");
        }
    }

    @Test
    public void listsTheJpegsOfOneFolderInTheAskedOrder() {
        Collect collect = new Collect();
        MediaStoreLibrary.getJpegsAtFolder(context, CAMERA, OrderBy.DATE_TAKEN.toString(), collect);
        // Newest date taken first, with the png and the subfolder excluded; c.jpg has no date
        // taken, comes last where SQLite sorts NULL in descending order, and reports 5000, its
        // date_modified of 5 seconds in milliseconds.
        assertEquals("[b.jpg@2000, a.jpg@1000, c.jpg@5000, complete]", collect.calls.toString());

        collect = new Collect();
        MediaStoreLibrary.getAllImagesJPEG(context, OrderBy.DATE_TAKEN + " LIMIT 1", collect);
        // Over all folders the newest JPEG is d.jpg at 8000, since the png at 9000 is excluded;
        // the result is one row and a completion even though the provider refuses LIMIT.
        assertEquals("[d.jpg@8000, complete]", collect.calls.toString());
        // c.jpg has the largest date_modified, 5 against 1, so it is the first row in this order.
        assertEquals("c.jpg", MediaStoreLibrary.getImageAtFolder(context, CAMERA, "date_modified DESC")
                .getFilePath().replaceAll(".*/", ""));
    }

    @Test
    public void foldersArePostedToTheHandlerWithTheirJpegCount() {
        final List<FolderItem> folders = new ArrayList<>();
        MediaStoreLibrary.getImageFoldersJPEG(context, new ResultCallback<List<FolderItem>, Void>(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onComplete(List<FolderItem> result) {
                folders.addAll(result);
            }

            @Override
            public void onError(Void error) {
            }
        });
        // The result is posted to the main-looper handler, so nothing arrives until the looper is
        // idled.
        assertTrue(folders.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Two folders: Camera with its three JPEGs (the png is not counted) and Camera/sub; the
        // source folder is not listed.
        assertEquals(2, folders.size());
        assertEquals(CAMERA, folders.get(0).getFullPath());
        assertEquals("Camera", folders.get(0).getName());
        assertEquals(3, folders.get(0).getMediaCount());
        assertEquals(CAMERA + "/sub", folders.get(1).getFullPath());
    }

    @Test
    public void aRefusedQueryEndsInOneError() {
        Collect collect = new Collect();
        // The unknown column makes the query throw, and the callback gets one onError and no
        // onComplete.
        MediaStoreLibrary.getAllImages(context, "no_such_column = ?", "x", null, collect);
        assertEquals("[error]", collect.calls.toString());
    }
}
