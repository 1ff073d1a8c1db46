/*
 * Runs the PDF library list and the PDF viewer under Robolectric against a real two-page PDF
 * written before each test. Each test opens PdfListActivity and waits for its background scan to
 * fill the grid. It then drives the screens with clicks and dialog buttons: deleting the file with
 * its thumbnail, keeping the select button working across a recreate while the scan is held back,
 * and opening the viewer. In the viewer a rename is refused for a taken name, kept across a
 * recreate and handed back to the list as the "rename" result extra. The pdf field names the file
 * that exportOnePdf writes, which the tests expect to be gone or renamed at the end.
 */
package com.torletro.yousnap.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torletro.yousnap.PDFViewerActivity;
import com.torletro.yousnap.PdfListActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.pdf.PDFWrapper;
import com.torletro.yousnap.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfLibraryTest {
    /**
     * Written by exportOnePdf before each test; the delete and rename tests assert it no longer
     * exists.
     */
    private File pdf;

    @Before
    public void exportOnePdf() throws Exception {
        // Storage is marked mounted and write permission granted before the PDF folder is touched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Util.getPdfFolderPath());
        folder.mkdirs();
        pdf = new File(folder, "scan.pdf");
        // Both pages of scan.pdf are drawn from one 300 x 400 JPEG, which is deleted afterwards so
        // that set-up leaves only the PDF in the folder.
        String image = PdfExportTest.jpeg(folder, "page.jpg", 300, 400);
        assertTrue(new PDFWrapper(1, 3).generatePDF(pdf.getPath(),
                new ArrayList<>(Arrays.asList(image, image)), new ArrayList<String>()));
        new File(image).delete();
    }

    /**
     * Checks the condition first, then runs up to 200 rounds of a real 50 ms sleep and a
     * main-looper drain, so background work such as the scan has about 10 s to post its results;
     * the last assertTrue fails the test if the condition still does not hold.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Drains the main looper so a dialog posted by the last click is showing, clicks the button on
     * the most recent dialog, then drains again so the work the button posts has run before the
     * caller asserts.
     */
    private static void press(int buttonId) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the adapter holds exactly the one PDF and the grid has laid out its one child,
     * so callers can use getChildAt(0).
     */
    private ActivityController<PdfListActivity> openList() throws Exception {
        ActivityController<PdfListActivity> controller = Robolectric.buildActivity(PdfListActivity.class).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.gridViewAlbum);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        return controller;
    }

    @Test
    public void libraryListsThePdfWithThumbnailAndDeletesIt() throws Exception {
        PdfListActivity list = openList().get();
        GridView grid = (GridView) list.findViewById(R.id.gridViewAlbum);
        File thumb = new File(Util.getPdfThumbnailFolderPath(), "scan.pdf.jpg");
        // The list writes the thumbnail under the PDF's file name plus ".jpg"; a length above 0
        // shows an image was written.
        assertTrue(thumb.length() > 0);
        assertEquals("scan.pdf", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewAlbumTitle)).getText());

        // Select mode comes first, so the item click marks the file instead of opening the viewer;
        // Delete then asks for confirmation, which press accepts.
        list.findViewById(R.id.imageButtonSelect).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        list.findViewById(R.id.imageButtonDelete).performClick();
        press(R.id.dialog_positive_btn);

        assertFalse(pdf.exists());
        assertFalse(thumb.exists());
        // With its only PDF gone, the grid is hidden and the empty-library text is shown.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.pdf_void_text).getVisibility());
    }

    @Test
    public void theSelectButtonWorksWhenTheScreenTurnsDuringTheScan() throws Exception {
        ArrayList<Runnable> held = new ArrayList<>();          // the scan waits until after the turn
        // The executor collects the runnables in held instead of running them.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<PdfListActivity> controller = Robolectric.buildActivity(PdfListActivity.class).setup();
        controller.recreate();
        // Later tasks run inline, and the held ones run only now, so their results reach the list
        // after the recreate.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held) task.run();
        final GridView grid = (GridView) controller.get().findViewById(R.id.gridViewAlbum);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertTrue(controller.get().findViewById(R.id.imageButtonSelect).isEnabled());
    }

    @Test
    public void viewerPagesThroughAndRenamesThePdfForTheList() throws Exception {
        ActivityController<PdfListActivity> listController = openList();
        GridView grid = (GridView) listController.get().findViewById(R.id.gridViewAlbum);
        // Outside select mode a tap opens the viewer for result; the intent is kept to start the
        // viewer by hand and to send its result back to the list.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(listController.get()).getNextStartedActivityForResult().intent;
        listController.recreate(); // the list may be recreated while the viewer is open

        ActivityController<PDFViewerActivity> controller = Robolectric.buildActivity(PDFViewerActivity.class, open).setup();
        PDFViewerActivity viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewPDFPager);
        // Two pages, one for each image given to generatePDF in exportOnePdf.
        assertEquals(2, pager.getAdapter().getCount());

        // A taken name gives the error and renames nothing.
        new File(pdf.getParent(), "taken.pdf").createNewFile();
        // taken.pdf now sits beside scan.pdf, so the base name typed below collides once ".pdf" is
        // added.
        viewer.findViewById(R.id.imageButtonEdit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextRename)).setText("taken");
        press(R.id.dialog_positive_btn);
        assertTrue(pdf.exists());
        // The error comes in a new dialog, so getLatestDialog now returns that dialog and not the
        // rename dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_exist_and_rename),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());

        viewer.findViewById(R.id.imageButtonEdit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextRename)).setText("invoice");
        press(R.id.dialog_positive_btn);
        File renamed = new File(pdf.getParent(), "invoice.pdf");
        assertTrue(renamed.exists() && !pdf.exists());
        // The thumbnail is renamed with the file and keeps the "<name>.pdf.jpg" form.
        assertTrue(new File(Util.getPdfThumbnailFolderPath(), "invoice.pdf.jpg").exists());

        // A rotation keeps the renamed file open.
        controller.recreate();
        viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the viewer shows invoice.pdf, not the scan.pdf named in the intent it was
        // started with.
        assertEquals("invoice.pdf", ((TextView) viewer.findViewById(R.id.fileName)).getText().toString());

        viewer.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(viewer.isFinishing());
        // Back finishes with RESULT_OK and puts the new absolute path under "rename".
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(renamed.getAbsolutePath(), result.getStringExtra("rename"));

        // The result goes to the list instance that exists after its recreate; the grid is fetched
        // again from that instance.
        shadowOf(listController.get()).receiveResult(open, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        grid = (GridView) listController.get().findViewById(R.id.gridViewAlbum);
        assertEquals("invoice.pdf", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewAlbumTitle)).getText());
    }
}
