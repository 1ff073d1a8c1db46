/*
 * Drives the album screens under Robolectric against the DocumentManager that App hands out. Each
 * test builds its own data, either albums with real JPEG pages or rows on a registered media
 * provider, and starts a screen with Robolectric.buildActivity. It then pumps the main looper
 * until the screen's loader or adapter holds that data, acts through views, and checks the
 * database, the files on disk or the intents the screen started. The helpers document, loaded and
 * positionOf create and locate rows, exportThroughDialogs answers each dialog until an activity
 * starts, and pdfPages counts the pages of the resulting file. The @Before step runs before every
 * test, so storage reads as mounted and both storage permissions are granted.
 */
package com.torletro.yousnap.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torletro.yousnap.AlbumActivity;
import com.torletro.yousnap.App;
import com.torletro.yousnap.PhotoActivity;
import com.torletro.yousnap.PhotoBrowseActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.ViewPhotoActivity;
import com.torletro.yousnap.libraries.FolderItem;
import com.torletro.yousnap.media.MediaStoreLibraryTest;
import com.torletro.yousnap.mediapicker.MediaPickerActivity;
import com.torletro.yousnap.view.dslv.DragSortListView;
import com.torletro.yousnap.kernel.document.DocumentManager;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Documents (albums) and their pages, made through DocumentManager, as the album screens show, move and share them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {
    /**
     * Every test in the instance shares this store, and the tests check what the screens did by
     * querying it after they act.
     */
    private final DocumentManager dm = App.getDocumentManager();

    @Before
    public void grant() {
        // Runs before each test, so any path in the screens that checks the external storage state
        // sees a mounted volume.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted up front, so no test has to get through a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A document with n JPEG pages; returns {album id, page ids...}. */
    private long[] document(String name, int pages) throws Exception {
        // Slot 0 holds the album id and slots 1..pages hold the page ids in creation order; for
        // example, pages = 2 gives {album, page1, page2}.
        long[] ids = new long[pages + 1];
        ids[0] = dm.createAlbum(name);
        for (int i = 1; i <= pages; i++) {
            // The file name is the document name plus the 1-based index, such as From1.jpg, so
            // documents with different names write different files.
            File file = new File(Util.getSkewedFolderPath(), name + i + ".jpg");
            // The folder is created before writing; when it already exists, mkdirs just returns
            // false.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 40 x 60 bitmap compressed at quality 90 gives a real JPEG that the code
                // under test can decode.
                Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The page's URI is parsed from the plain file path rather than a content URI, and the
            // remaining arguments are left as zero or null.
            ids[i] = dm.createPhoto(ids[0], null, Uri.parse(file.getPath()), 0, 0, 0, null);
        }
        return ids;
    }

    /** Runs the main looper until the list's loader has delivered its cursor. */
    private static Cursor loaded(AdapterView<?> list) throws InterruptedException {
        // Polls at most 200 times with a 10 ms sleep each, because the cursor may arrive only
        // after several idle passes.
        for (int i = 0; i < 200; i++) {
            // Runs the work posted to the main thread, such as a loader delivering its result,
            // before the adapter is read.
            shadowOf(Looper.getMainLooper()).idle();
            // DragSortListView exposes the adapter it was given through getInputAdapter, so that
            // is the one reached for the cursor; any other list is read directly.
            Object adapter = list instanceof DragSortListView ? ((DragSortListView) list).getInputAdapter() : list.getAdapter();
            // Both a missing adapter and a null cursor mean loading is not done yet, and the loop
            // tries again.
            Cursor c = adapter == null ? null : ((android.support.v4.widget.CursorAdapter) adapter).getCursor();
            if (c != null) return c;
            Thread.sleep(10);
        }
        throw new AssertionError("the list was not loaded");
    }

    /**
     * Walks the cursor from the first row and returns the position whose _id matches, leaving the
     * cursor on that row; if no row matches, the cursor ends after the last row and the method
     * throws.
     */
    private static int positionOf(Cursor c, long id) {
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (c.getLong(c.getColumnIndex("_id")) == id) return c.getPosition();
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void moveModeMovesThePagesIntoThePickedDocument() throws Exception {
        // The source has two pages and the target one, and only from[1] is moved, so afterwards
        // the target holds 2 pages and the source 1.
        long[] from = document("From", 2);
        long[] to = document("To", 1);
        // The extras open the album list in move mode for the single page from[1], started from
        // album from[0].
        org.robolectric.android.controller.ActivityController<AlbumActivity> screen = Robolectric.buildActivity(
                AlbumActivity.class, intent(AlbumActivity.class).putExtra("_id", from[0]).putExtra("movephoto", new long[]{from[1]})).setup();
        Activity activity = screen.get();
        AdapterView<?> grid = activity.findViewById(R.id.gridViewAlbum);
        Cursor c = loaded(grid);
        assertEquals(2, c.getCount()); // the target and the "new document" placeholder; the source is hidden

        // The target's row is found by its id in the loaded cursor rather than assumed, since the
        // placeholder row also appears in the list.
        int pos = positionOf(c, to[0]);
        grid.performItemClick(null, pos, to[0]);

        // Picking a target finishes the screen straight away.
        assertTrue(activity.isFinishing());
        // The lifecycle is run to destroy and the looper idled, so any work tied to the screen's
        // end has run before the database is queried.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up albums whose name equals the new_document string, which is the name the
        // placeholder row carries.
        Cursor left = dm.getAlbums(new String[]{"_id"}, "name=?", new String[]{activity.getString(R.string.new_document)});
        assertEquals(0, left.getCount()); // the unused placeholder went with the screen
        left.close();
        // The counts 2 and 1, together with the moved page's album id, show that the page changed
        // albums rather than being copied.
        assertEquals(2, DocUtil.getCountBy(to[0]));
        assertEquals(1, DocUtil.getCountBy(from[0]));
        assertEquals(to[0], DocUtil.getPhoto(from[1]).getAlbumID());
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Reads an entry from the most recently shown popup window, so it must be called after the tap
     * that opens that popup.
     */
    private static View popupItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Declines the upgrade offer, takes the asked PDF settings and the offered file name, until a screen is started. */
    private static Intent exportThroughDialogs(Activity activity) throws InterruptedException {
        // Keeps the dialogs already answered, so each dialog is clicked only once even while it is
        // still the latest one.
        java.util.Set<Dialog> answered = new java.util.HashSet<>();
        // Up to 500 rounds of idling and a 10 ms sleep give the export time to move on between
        // checks.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // peekNextStartedActivity leaves the intent in the queue, and the first activity
            // started ends the loop and is returned.
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null) return started;
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing and not yet in the set is answered; add returns false
            // for one already handled.
            if (d != null && d.isShowing() && answered.add(d)) {
                // The order of the checks is the rule: a dialog with the upgrade offer's no button
                // is declined, one with the app's positive button is confirmed, and a plain
                // AlertDialog gets its positive button.
                View no = d.findViewById(R.id.iap_dialog_no), ok = d.findViewById(R.id.dialog_positive_btn);
                if (no != null) no.performClick();
                else if (ok != null) ok.performClick();
                else if (d instanceof AlertDialog) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing was exported");
    }

    private static int pdfPages(File pdf) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the PDF's structure can be matched as text;
        // the [^s] after /Page keeps the /Pages tree node out of the count.
        Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    public void dragInSelectModeReordersThePages() throws Exception {
        // Three pages are created in the order doc[1], doc[2], doc[3].
        long[] doc = document("Order", 3);
        Activity activity = Robolectric.buildActivity(PhotoActivity.class, intent(PhotoActivity.class).putExtra("_id", doc[0])).setup().get();
        DragSortListView list = activity.findViewById(R.id.listViewPhoto);
        loaded(list);
        // Entering select mode comes before the drag, and loaded is called again so the test goes
        // on only once the list has a cursor after the switch.
        activity.findViewById(R.id.imageButtonSelect).performClick();
        loaded(list);
        // Moves the first row to index 2, so pages 1, 2, 3 become 2, 3, 1 in the stored order.
        list.moveItem(0, 2);

        // The order is read back from the database by sort_order, not from the list on screen.
        Cursor c = dm.getPhotos(new String[]{"_id"}, "album_id=?", new String[]{String.valueOf(doc[0])}, "sort_order ASC");
        long[] order = new long[3];
        // The fresh cursor starts before its first row, so moveToNext visits each of the 3 rows in
        // turn.
        for (int i = 0; c.moveToNext(); i++) order[i] = c.getLong(0);
        c.close();
        // Arrays.toString formats as "[a, b, c]", so the expected text is built in the same form.
        assertEquals("[" + doc[2] + ", " + doc[3] + ", " + doc[1] + "]", java.util.Arrays.toString(order));
        // The third row's label reads 3, which shows the 1-based index labels follow the new
        // positions.
        assertEquals("3", ((TextView) list.getChildAt(2).findViewById(R.id.textViewPhotoIndex)).getText().toString());
    }

    @Test
    public void textMemoFromTheViewerIsSavedAndShown() throws Exception {
        long[] doc = document("Memo", 2);
        // position is zero-based, so position 1 opens the second of the two pages, doc[2]; that
        // gives "2 / 2" and is why the memo is stored on doc[2].
        Activity activity = Robolectric.buildActivity(ViewPhotoActivity.class, intent(ViewPhotoActivity.class)
                .putExtra("_id", doc[0]).putExtra("position", 1)).setup().get();
        // The retained fragment, found by its tag, holds the pager's adapter, and a cursor on that
        // adapter signals that the pages have loaded.
        ViewPhotoActivity.RetainedFragment retained = (ViewPhotoActivity.RetainedFragment)
                ((ViewPhotoActivity) activity).getSupportFragmentManager().findFragmentByTag("RetainedViewPhoto");
        // Each of up to 200 passes sleeps and then idles, and the loop stops as soon as the cursor
        // is set.
        for (int i = 0; i < 200 && retained.adapter.getCursor() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.textViewPhotoIndex)).getText().toString());
        assertEquals(1, ((TextView) activity.findViewById(R.id.imageButtonDelete)).getLineCount()); // the word fits its button

        activity.findViewById(R.id.annotationsText).performClick();
        // Tapping the text annotation starts a screen for result, and its intent is taken so the
        // result can be delivered back to that same request.
        Intent memo = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with two lines of text under the text_annotation extra.
        shadowOf(activity).receiveResult(memo, Activity.RESULT_OK, new Intent().putExtra("text_annotation", "first line\nsecond"));

        // The newline is kept unchanged both in storage and in the full comment view.
        assertEquals("first line\nsecond", dm.getCommentsByPhoto(doc[2]));
        assertEquals("first line\nsecond", ((TextView) activity.findViewById(R.id.textViewCommentsFull)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewComments).getVisibility());
    }

    @Test
    public void shareAsPdfFromThePageListMakesOnePdfWithAllPages() throws Exception {
        long[] doc = document("Shared", 2);
        Activity activity = Robolectric.buildActivity(PhotoActivity.class, intent(PhotoActivity.class).putExtra("_id", doc[0])).setup().get();
        DragSortListView list = activity.findViewById(R.id.listViewPhoto);
        loaded(list);
        // A long click on row 0 starts selection with doc[1], and the following click on row 1
        // adds doc[2], so both pages are shared.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, doc[1]);
        list.performItemClick(list.getChildAt(1), 1, doc[2]);
        activity.findViewById(R.id.imageButtonShare).performClick();

        popupItem(R.id.menuItemJpg).performClick();
        // The started activity is a chooser, and the actual send intent is read from its
        // EXTRA_INTENT.
        Intent jpg = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, jpg.getAction()); // its list of content URIs is cleared once sent

        // The share button is tapped again to bring up the popup for the PDF entry.
        activity.findViewById(R.id.imageButtonShare).performClick();
        popupItem(R.id.menuItemShareAsPdf).performClick();
        // The PDF path shows dialogs before anything starts, so the helper answers them and
        // returns the chooser it finally starts.
        Intent pdf = exportThroughDialogs(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> pdfs = pdf.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", pdf.getType());
        // The first stream URI's path is opened as a file, and 2 pages match the two selected
        // pages.
        assertEquals(2, pdfPages(new File(pdfs.get(0).getPath())));
    }

    @Test
    public void createPdfModeOfTheMediaPickerSavesTheSelectedPhotos() throws Exception {
        // Registers the test media provider under the media authority, so the MediaStore queries
        // below reach the rows inserted here.
        Robolectric.buildContentProvider(MediaStoreLibraryTest.MediaProvider.class).create("media");
        String folder = Util.getRootPath() + "/DCIM/Scans";
        for (int i = 0; i < 3; i++) {
            File file = new File(folder, "p" + i + ".jpg");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, file.getPath());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // DATE_TAKEN values of 1000, 2000 and 3000 ms give the three files distinct,
            // increasing dates.
            v.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * (i + 1));
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        // Opens the picker in create-PDF mode, limited to the Scans folder.
        Activity activity = Robolectric.buildActivity(MediaPickerActivity.class, intent(MediaPickerActivity.class)
                .putExtra(MediaPickerActivity.EXTRA_CREATE_PDF_MODE, true)
                .putExtra(MediaPickerActivity.EXTRA_BROWSE_FOLDER, folder)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.mediaPickerRecycler);
        // Waits until all 3 inserted rows have reached the adapter, for at most 200 passes.
        for (int i = 0; i < 200 && grid.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at 1080 x 1920 before holders are looked up by position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Items 0 and 2 are selected and item 1 is left out, so the label reads 2 and the PDF
        // should have 2 pages.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2 items selected", ((TextView) activity.findViewById(R.id.mediaPickerCountPDF)).getText().toString());

        activity.findViewById(R.id.mediaPickerCreatePDF).performClick();
        // The activity started at the end of the dialogs is expected to be the PDF list screen.
        Intent list = exportThroughDialogs(activity);
        assertEquals("com.torletro.yousnap.PdfListActivity", list.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Only names ending in .pdf are counted, and the failure message lists the files found if
        // the count is wrong.
        File[] pdfs = new File(Util.getPdfFolderPath()).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(java.util.Arrays.toString(pdfs), 1, pdfs.length);
        assertEquals(2, pdfPages(pdfs[0]));
    }

    @Test
    public void aPhotoTakenJustAfterMidnightInSummerGetsItsOwnDayHeader() throws Exception {
        // The default time zone is saved here and restored in finally, because the default is
        // global to the JVM and would leak into later tests.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // This zone is at UTC+2 in summer, so 00:30 on 2 June is 22:30 UTC on 1 June; grouping by
        // UTC day would put both photos under one header.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Robolectric.buildContentProvider(MediaStoreLibraryTest.MediaProvider.class).create("media");
            // One photo is taken at 00:30 on 2 June and one at noon on 1 June, both in local time.
            for (java.time.LocalDateTime taken : new java.time.LocalDateTime[]{
                    java.time.LocalDateTime.of(2026, 6, 2, 0, 30), java.time.LocalDateTime.of(2026, 6, 1, 12, 0)}) {
                ContentValues v = new ContentValues();
                // Each DATA path is named after its day of the month, 2.jpg and 1.jpg, so the rows
                // differ; no file is written for them.
                v.put(MediaStore.Images.Media.DATA, Util.getRootPath() + "/DCIM/Camera/" + taken.getDayOfMonth() + ".jpg");
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The local time is converted through the system default zone, which is now the
                // one set above, into epoch milliseconds.
                v.put(MediaStore.Images.Media.DATE_TAKEN, taken.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            }
            // Opens the picker on the all-photos entry rather than on a folder path.
            Activity activity = Robolectric.buildActivity(MediaPickerActivity.class, intent(MediaPickerActivity.class)
                    .putExtra(MediaPickerActivity.EXTRA_BROWSE_FOLDER, RuntimeEnvironment.getApplication().getString(R.string.all_photos)))
                    .setup().get();
            RecyclerView grid = activity.findViewById(R.id.mediaPickerRecycler);
            // Waits only for the first items to arrive, because the exact count is asserted
            // afterwards.
            for (int i = 0; i < 200 && grid.getAdapter().getItemCount() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(4, grid.getAdapter().getItemCount()); // a header for each day, then its photo
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void photoBrowserListsTheFolderAndDeletesTheCheckedPhotos() throws Exception {
        Robolectric.buildContentProvider(MediaStoreLibraryTest.MediaProvider.class).create("media");
        String folder = Util.getRootPath() + "/DCIM/Browse";
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            files[i] = new File(folder, "b" + i + ".jpg");
            files[i].getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, files[i].getPath());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        Activity activity = Robolectric.buildActivity(PhotoBrowseActivity.class, intent(PhotoBrowseActivity.class)
                .putExtra(PhotoBrowseActivity.BUNDLE_FOLDER_ITEM, new FolderItem("Browse", folder, 2))).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photoBrowseRecyclerView);
        // A single idle pass is made here before the item count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // A long click on the image of item 1 checks that photo.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performLongClick();
        activity.findViewById(R.id.btnDelete).performClick();
        // The looper is idled so the confirmation dialog is showing before its positive button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The item count and the folder on disk both go down from 2 to 1.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, new File(folder).list().length);
    }
}
