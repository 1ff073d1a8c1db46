/*
 * Checks that the paid state comes only from the purchase and inventory callbacks in IabListener,
 * and how that state shows in the app. Helpers build the Settings screen and look for the upgrade
 * row, write a one-page PDF and look for a link annotation, and read the latest dialog's message
 * after running the main looper. The first test drives purchase and restore through the UI and
 * expects the billing-unavailable message. The second calls the listener callbacks directly and
 * checks the pro flag, the upgrade row, the PDF link and the stored price.
 */
package com.torletro.yousnap.kernel.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.SettingActivity2;
import com.torletro.yousnap.kernel.pdf.PDFWrapper;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.IabUtil;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/** The purchase rules: the billing stand-in never makes the app paid; only test code (here) does. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void storage() { // app folders go to Robolectric's temp storage, not the machine's root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static SettingActivity2 settings() {
        Intent i = new Intent(App.getContext(), SettingActivity2.class)
                .putExtra("camera_resolution", new String[]{"3264x2448", "1920x1080"});
        // setup() takes the activity through create, start and resume, so its preference list is
        // filled before it is searched.
        return Robolectric.buildActivity(SettingActivity2.class, i).setup().get();
    }

    private static boolean hasPremiumRow(SettingActivity2 a) {
        ListView list = a.findViewById(android.R.id.list);
        // Each row is inflated through the adapter with no recycled view, so rows that are off
        // screen are checked too; the first title equal to the go_premium text ends the search.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (a.getString(R.string.go_premium).equals(title.getText().toString())) return true;
        }
        return false;
    }

    private boolean pdfHasStoreLink() throws Exception {
        // Names carry System.nanoTime() so several calls in one test write separate files in the
        // temporary folder.
        File jpg = new File(tmp.getRoot(), "p" + System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File pdf = new File(tmp.getRoot(), "out" + System.nanoTime() + ".pdf");
        assertTrue(new PDFWrapper(0, 2).generatePDF(pdf.getPath(),
                new ArrayList<>(Collections.singletonList(jpg.getPath())), new ArrayList<String>()));
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Any annotation on the first page counts as the store link.
            return !doc.getPage(0).getAnnotations().isEmpty();
        }
    }

    private static String latestDialogMessage() {
        // Idling first runs the posted work that shows the message dialog; without it the latest
        // dialog could still be the earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString();
    }

    /** With the stand-in alone: setup fails, purchase and restore end in "billing unavailable", nothing turns paid. */
    @Test
    public void standInKeepsTheAppUnpaid() throws Exception {
        assertTrue(App.getIabHelper() != null);
        SettingActivity2 a = settings();
        assertTrue(hasPremiumRow(a));
        // The expected text is the billing_unavailable format with the app name filled in, and
        // both the purchase and the restore flow must show it.
        String unavailable = String.format(a.getString(R.string.billing_unavailable), a.getString(R.string.app_name));

        ListView list = a.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(4);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        TextView purchase = upgrade.findViewById(R.id.iap_dialog_purchase);
        assertEquals("Purchase now", purchase.getText().toString()); // no price known
        purchase.performClick();
        assertEquals(unavailable, latestDialogMessage());

        // The upgrade dialog is shown again directly, because the message dialog has replaced the
        // first one, to reach its restore button.
        DialogManager.showUpgradeDialog(R.layout.upgrade_dialog, a, null, null, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.iap_dialog_restore).performClick();
        assertEquals(unavailable, latestDialogMessage());

        // The helper does not claim this result, so no purchase comes in through the
        // activity-result path.
        assertFalse(App.getIabHelper().handleActivityResult(10101, Activity.RESULT_OK, new Intent()));
        assertFalse(IabUtil.isPro());
        assertTrue(pdfHasStoreLink());
    }

    /** Test code plays the billing service: a verified purchase makes the app paid, a wrong payload does not. */
    @Test
    public void paidStateSetByTestCodeRemovesWatermarkAndUpgradeRow() throws Exception {
        // A successful result for pdf_output whose payload differs from IabConstants.payload must
        // not turn the app paid.
        IabListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("pdf_output", "HoWcOmeThIsPrOdUcTiSsObEaUtIfUl"));
        assertFalse(IabUtil.isPro());
        IabListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("pdf_output", IabConstants.payload));
        assertTrue(IabUtil.isPro());

        // A fresh Settings screen reads the paid state when it is built, so the upgrade row is
        // gone and the exported PDF carries no link.
        assertFalse(hasPremiumRow(settings()));
        assertFalse(pdfHasStoreLink());

        // A later successful inventory query without the purchase writes unpaid over it, and keeps the price.
        Inventory inv = new Inventory();
        inv.addSkuDetails(new SkuDetails("pdf_output", "PDF output", "$2.99", "USD", 2.99));
        IabListener.onIabGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "OK"), inv);
        assertFalse(IabUtil.isPro());
        // Price, currency and numeric price all come from the SkuDetails added to the inventory; a
        // SKU that is absent from it gives null.
        assertEquals("$2.99", IabUtil.getPrice("pdf_output"));
        assertEquals("USD", IabUtil.getCurrency("pdf_output"));
        assertEquals(2.99, IabUtil.getPriceDouble("pdf_output"), 1e-9);
        assertNull(IabUtil.getPrice("other_sku"));
        SettingActivity2 a = settings();
        assertTrue(hasPremiumRow(a));
        DialogManager.showUpgradeDialog(R.layout.upgrade_dialog, a, null, null, null);
        // With a price known, the purchase button appends it in brackets, unlike the bare text in
        // the first test.
        assertEquals("Purchase now ($2.99)",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.iap_dialog_purchase)).getText().toString());
    }
}
