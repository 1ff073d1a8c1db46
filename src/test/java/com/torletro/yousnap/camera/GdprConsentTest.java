/*
 * Drives the privacy consent flow under Robolectric. A German-locale start of the camera screen,
 * with the one-time set-up flag cleared, must launch the consent page. Accepting there must store
 * the acceptance, set the flag and let the set-up reach the local stub servers, and a later start
 * must launch nothing. Two smaller tests start the consent page with no extras, and the policy web
 * page with a given address. The first test changes the JVM-wide default locale, so the locale
 * captured at construction is put back after every test.
 */
package com.torletro.yousnap.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.WebView;

import com.torletro.clgdpr.GDPRConfirmActivity;
import com.torletro.clgdpr.GDPRHandler;
import com.torletro.clgdpr.GDPRWebActivity;
import com.torletro.yousnap.CameraActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.stubs.StubsTestSupport;

import java.io.File;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the privacy check on opening the app, the consent page, and the one-time set-up after it. */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {
    /**
     * Captured when the test instance is built, before any test body runs, so it holds the locale
     * in force before the German one is set.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Locale.setDefault is JVM-wide; without this, the German locale would carry into later tests
     * in the same run.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void euUserAcceptsThePolicyThenTheSetUpRuns() throws Exception {
        // Try-with-resources closes the local stub server when the test ends, whether an assertion
        // failed or not.
        try (StubsTestSupport.Server server = StubsTestSupport.startServer(null)) {
            euUserAcceptsThePolicyThenTheSetUpRuns(server);
        }
    }

    /**
     * Storage is mounted and the locale and flag are set before the activity is built, because the
     * privacy check runs during setup().
     */
    private void euUserAcceptsThePolicyThenTheSetUpRuns(StubsTestSupport.Server server) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A German locale, together with the country list the check fetches, decides whether the
        // consent page is shown on this start.
        Locale.setDefault(Locale.GERMANY);
        // hasInitModule is static, so its value outlives activity instances and earlier tests; it
        // is forced to false so the one-time set-up counts as not yet run.
        Field initDone = CameraActivity.class.getDeclaredField("hasInitModule");
        initDone.setAccessible(true);
        initDone.set(null, false);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // getNextStartedActivity hands back what the camera screen started; it must be the consent
        // page, flagged as a first launch and carrying the app's product name.
        Intent consent = shadowOf(camera).getNextStartedActivity();
        assertEquals(GDPRConfirmActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.getBooleanExtra(GDPRHandler.kIS_FIRST_LAUNCH, false));
        assertEquals("YouSnap", consent.getStringExtra(GDPRHandler.kDISPLAY_PRODUCT_NAME_FOR_REQUEST));
        // The set-up waits for acceptance, so the flag stays false while only the consent page is
        // up.
        assertFalse((Boolean) initDone.get(null));

        // The consent page is built from the very intent the camera screen sent, so it sees the
        // same extras.
        GDPRConfirmActivity page = Robolectric.buildActivity(GDPRConfirmActivity.class, consent).setup().get();
        String text = ((android.widget.TextView) page.findViewById(R.id.gdpr_confirmation_description)).getText().toString();
        assertTrue(text.contains(page.getString(R.string.gdpr_privacy_policy)));
        page.findViewById(R.id.gdpr_accept_button).performClick();
        // One click must do three things: finish the page, write the acceptance under the
        // "GDPRHandler" preferences and turn the static set-up flag true.
        assertTrue(page.isFinishing());
        assertTrue(page.getSharedPreferences("GDPRHandler", Context.MODE_PRIVATE).getBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", false));
        assertTrue((Boolean) initDone.get(null));
        // the set-up registered the device with the (local) notice server, and the privacy check
        // fetched the country list and the policy date from the (local) GDPR server
        File registrations = new File(server.store, "registrations.txt");
        // The registration runs in the background, so this polls until the stub server has written
        // its registrations file.
        StubsTestSupport.waitFor(() -> registrations.exists());
        assertTrue(new String(Files.readAllBytes(registrations.toPath())).contains("sr=" + page.getString(R.string.SR_NUMBER)));
        SharedPreferences gdpr = page.getSharedPreferences("GDPRHandler", Context.MODE_PRIVATE);
        // Both values must be stored; the defaults of "" and 0 make either missing value fail the
        // wait.
        StubsTestSupport.waitFor(() -> !gdpr.getString("CL_EU_LIST", "").isEmpty() && gdpr.getLong("CL_PRIVACY_POLICY_NEXT_REFRESH_TIME", 0) > 0);

        // accepted: the next start shows no consent page
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The acceptance is remembered, so a second camera screen starts no activity at all.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void consentPageStartedWithoutExtrasAsksToAccept() {
        // Built with no intent extras, the page shows only the plain accept-to-continue string,
        // with no privacy policy text in it.
        GDPRConfirmActivity page = Robolectric.buildActivity(GDPRConfirmActivity.class).setup().get();
        String text = ((android.widget.TextView) page.findViewById(R.id.gdpr_confirmation_description)).getText().toString();
        assertEquals(page.getString(R.string.gdpr_accept_the_privacy_policy_to_continue), text);
    }

    @Test
    public void policyPageShowsTheGivenAddress() {
        // Robolectric's WebView records the address it is asked to load without opening a
        // connection, so the unreachable port does no harm.
        String url = "http://127.0.0.1:1/prog/ap/privacy-redirect.jsp?LANGUAGE=ENG&Product=YouSnap";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GDPRWebActivity.class).putExtra(GDPRHandler.kPRIVACY_POLICY_URL, url);
        GDPRWebActivity web = Robolectric.buildActivity(GDPRWebActivity.class, intent).setup().get();
        // The WebView is read as the first child of the content frame, so the page must put it
        // first in its content view.
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Pressing back here must finish the page.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
