package com.torletro.yousnap.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.torletro.yousnap.PdfListActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.data.SharedMedia;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.view.CustomSharePopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {

    static String jpeg(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A share menu on a host screen, for the given images (a missing file among them is skipped). */
    static CustomSharePopupMenu menu(Activity host, File... images) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedMedia media = new SharedMedia();
        for (File image : images) {
            media.listSharedMedia.add(Uri.fromFile(image));
        }
        PreferenceHolder.instance().setValue("pref_pdf_prompt_for_iap", "5"); // the next export offers the upgrade
        PreferenceHolder.instance().setValue("pref_pdf_page_direction", "-1"); // page setup: ask (the default)
        PreferenceHolder.instance().setValue("pref_pdf_page_size", "-1");
        CustomSharePopupMenu menu = new CustomSharePopupMenu(host);
        menu.setSharedMedia(media);
        return menu;
    }

    /** Save as PDF, unpaid: the upgrade offer declined, then the default name. */
    static void saveAsPdf(CustomSharePopupMenu menu) {
        menu.getPopupWindow().getContentView().findViewById(R.id.menuItemSaveAsPdf).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iap_dialog_no).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        idle();
    }

    /** Waits for the export to end: it opens the PDF library, saved or not. */
    static void awaitExport(Activity host) throws Exception {
        for (int i = 0; i < 200 && shadowOf(host).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits for the export to open the PDF library; the one PDF written. */
    static File exported(Activity host) throws Exception {
        awaitExport(host);
        assertEquals(PdfListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        File[] pdfs = new File(Util.getPdfFolderPath()).listFiles((d, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    /** Save as PDF from the share menu, unpaid, with the page setup asked (the default) and remembered. */
    @Test
    public void saveAsPdfMakesOnePagePerImageAtTheChosenSize() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = host.getCacheDir();
        saveAsPdf(menu(host, new File(jpeg(dir, "wide.jpg", 400, 300)), new File(dir, "missing.jpg"),
                new File(jpeg(dir, "tall.jpg", 300, 400))));
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) setup.findViewById(R.id.spinnerPdfPageSize)).setSelection(3); // A5
        ((CheckBox) setup.findViewById(R.id.checkboxRemember)).setChecked(true);
        idle();
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File pdf = exported(host);
        assertEquals("3", PreferenceHolder.instance().getValue("pref_pdf_page_size"));

        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            float[][] sizes = {{595, 420}, {420, 595}}; // A5, turned for the wide image
            for (int i = 0; i < 2; i++) {
                PDPage page = doc.getPage(i);
                assertEquals(sizes[i][0], page.getMediaBox().getWidth(), 0.5f);
                assertEquals(sizes[i][1], page.getMediaBox().getHeight(), 0.5f);
                assertTrue(page.getResources().getXObjectNames().iterator().hasNext());
                PDAnnotationLink link = (PDAnnotationLink) page.getAnnotations().get(0);
                assertTrue(((PDActionURI) link.getAction()).getURI().endsWith("id=com.torletro.yousnap"));
                assertTrue(link.getRectangle().getLowerLeftY() < 20); // the link line is at the bottom
            }
        }
    }

    /** A PDF that cannot be written (a file holds the PDF folder's name) is reported as an error. */
    @Test
    public void aPdfThatCannotBeWrittenIsReportedAsAnError() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSharePopupMenu menu = menu(host, new File(jpeg(host.getCacheDir(), "tall.jpg", 300, 400)));
        PreferenceHolder.instance().setValue("pref_pdf_page_direction", "1");
        PreferenceHolder.instance().setValue("pref_pdf_page_size", "2");
        File folder = new File(Util.getPdfFolderPath());
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        saveAsPdf(menu);
        awaitExport(host);
        assertEquals(host.getString(R.string.unexpected_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Page setup remembered in Settings after the menu was built: no question, the export takes it. */
    @Test
    public void saveAsPdfTakesThePageSetupSetAfterTheMenuWasBuilt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSharePopupMenu menu = menu(host, new File(jpeg(host.getCacheDir(), "tall.jpg", 300, 400)));
        PreferenceHolder.instance().setValue("pref_pdf_page_direction", "2"); // Landscape
        PreferenceHolder.instance().setValue("pref_pdf_page_size", "2"); // A4
        saveAsPdf(menu);
        try (PDDocument doc = PDDocument.load(exported(host))) {
            assertEquals(842, doc.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(595, doc.getPage(0).getMediaBox().getHeight(), 0.5f);
        }
    }
}
