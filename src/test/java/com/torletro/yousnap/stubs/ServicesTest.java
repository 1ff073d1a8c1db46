package com.torletro.yousnap.stubs;

import static com.torletro.yousnap.stubs.StubsTestSupport.startServer;
import static com.torletro.yousnap.stubs.StubsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.InfoActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.SettingActivity;
import com.torletro.yousnap.SettingActivity2;
import com.torletro.yousnap.SettingOptionsActivity;
import com.torletro.yousnap.feedback.EditFeedbackActivity;
import com.torletro.yousnap.feedbacker.RateMe;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.notice.InitNoticeTask;
import com.torletro.yousnap.notice.NoticeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings, About, registration and the rate prompt against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Before
    public void storage() { // app folders go to Robolectric's temp storage, not the machine's root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static final PreferenceHolder PREFS = PreferenceHolder.instance();

    private static String brief(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.brief)).getText().toString();
    }

    private static String registrations(StubsTestSupport.Server s) throws Exception {
        File f = new File(s.store, "registrations.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The list with current values; choosing a page size stores it and the row shows it; switches, rate, feedback, notices. */
    @Test
    @Config(qualifiers = "w480dp-h1200dp")
    public void settingsShowChooseAndOpen() throws Exception {
        PREFS.setValue("pref_camera_picture_size_key", "1920x1080");
        PREFS.setValue("pref_camera_shutter_sound_switch", "On");
        PREFS.setLongValue("pref_key_max_nid", 0);
        try (StubsTestSupport.Server ignored = startServer(null)) {
            Intent start = new Intent(App.getContext(), SettingActivity2.class)
                    .putExtra("camera_resolution", new String[]{"3264x2448", "1920x1080"});
            org.robolectric.android.controller.ActivityController<SettingActivity2> controller =
                    Robolectric.buildActivity(SettingActivity2.class, start).setup();
            final SettingActivity2 a = controller.get();
            final ListView list = a.findViewById(android.R.id.list);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(9, list.getAdapter().getCount());
            assertEquals("1920x1080", brief(list, 0));

            // the unread badge: the server's highest notice id 3 is above the stored 0
            // a status answer that comes before the first layout finds no row on screen: it is asked again on resume
            controller.pause().resume();
            waitFor(() -> list.getChildAt(5).findViewById(R.id.notice_badge).getVisibility() == View.VISIBLE);

            // page size: the options screen stores the choice, the row shows it
            shadowOf(list).performItemClick(3);
            Intent options = shadowOf(a).getNextStartedActivity();
            assertEquals(SettingOptionsActivity.class.getName(), options.getComponent().getClassName());
            SettingOptionsActivity o = Robolectric.buildActivity(SettingOptionsActivity.class, options).setup().get();
            ListView optionList = o.findViewById(android.R.id.list);
            String name = ((TextView) optionList.getAdapter().getView(1, null, optionList).findViewById(R.id.title)).getText().toString();
            shadowOf(optionList).performItemClick(1);
            String value = a.getResources().getStringArray(R.array.pdf_page_size_value)[1];
            assertEquals(value, PREFS.getValue("pref_pdf_page_size"));
            assertTrue(o.isFinishing());
            shadowOf(a).receiveResult(options, Activity.RESULT_OK, shadowOf(o).getResultIntent());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(name, brief(list, 3));

            Thread.sleep(350); // clicks within 300 ms of the last are ignored
            shadowOf(list).performItemClick(1); // shutter sound
            assertEquals("Off", PREFS.getValue("pref_camera_shutter_sound_switch"));
            Thread.sleep(350); // clicks within 300 ms of the last are ignored
            shadowOf(list).performItemClick(6); // notifications (stored "On" when first shown)
            assertEquals("Off", PREFS.getValue("pref_notification_switch"));

            Thread.sleep(350); // clicks within 300 ms of the last are ignored
            shadowOf(list).performItemClick(7);
            Intent rate = shadowOf(a).getNextStartedActivity();
            assertEquals("market://details?id=com.torletro.yousnap", rate.getDataString());
            Thread.sleep(350); // clicks within 300 ms of the last are ignored
            shadowOf(list).performItemClick(8);
            assertEquals(EditFeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            Thread.sleep(350); // clicks within 300 ms of the last are ignored
            shadowOf(list).performItemClick(5);
            Intent notice = shadowOf(a).getNextStartedActivity();
            assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
            assertEquals(3L, notice.getLongExtra(SettingActivity2.SETTING_TO_NOTICE_SERVER_MAX_ID, 0));
        }
    }

    /** A photo quality row that starts without a value (stored size not offered) shows the value picked for it. */
    @Test
    public void aPhotoQualityPickedForAnEmptyRowIsShown() {
        PREFS.setValue("pref_camera_picture_size_key", "3264x2448");
        Intent start = new Intent(App.getContext(), SettingActivity2.class)
                .putExtra("camera_resolution", new String[]{"1920x1080", "1280x720"});
        SettingActivity2 a = Robolectric.buildActivity(SettingActivity2.class, start).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.brief).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent options = shadowOf(a).getNextStartedActivity();
        SettingOptionsActivity o = Robolectric.buildActivity(SettingOptionsActivity.class, options).setup().get();
        shadowOf((ListView) o.findViewById(android.R.id.list)).performItemClick(1);
        shadowOf(a).receiveResult(options, Activity.RESULT_OK, shadowOf(o).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView shown = list.getChildAt(0).findViewById(R.id.brief); // the row on screen, not a fresh one
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("1280x720", shown.getText().toString());
    }

    /** The older settings screen: four titled rows; a page direction chosen there is stored and shown. */
    @Test
    public void olderSettingsScreenChoosesAPageDirection() {
        Intent start = new Intent(App.getContext(), SettingActivity.class).putExtra("camera_resolution", new String[]{"3264x2448"});
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, start).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        int[] titles = {R.string.photo_quality, R.string.page_direction, R.string.page_size, R.string.rate_this_app};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(a.getString(titles[i]), ((Preference) list.getAdapter().getItem(i)).getTitle());
        }
        shadowOf(list).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the list dialog is up
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Portrait
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", PREFS.getValue("pref_pdf_page_direction"));
        assertEquals("Portrait", a.findPreference("pref_pdf_page_direction").getSummary());
    }

    /** About: the product line with the version, the licence texts, and the eleven-tap switch to the test server. */
    @Test
    public void aboutShowsVersionLicencesAndSwitchesTestServer() throws Exception {
        try (StubsTestSupport.Server s = startServer(null)) {
            InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
            assertEquals("YouSnap Version 2.3.3", ((TextView) a.findViewById(R.id.textProductInfo)).getText().toString());
            assertTrue(((TextView) a.findViewById(R.id.textPdfLicnese)).getText().toString().contains("libHaru"));
            assertTrue(((TextView) a.findViewById(R.id.textlibjpegturboLicnese)).getText().toString().contains("libjpeg-turbo"));
            assertTrue(((TextView) a.findViewById(R.id.textMaterialLibraryLicnese)).getText().toString().contains("Apache"));

            View bar = a.findViewById(R.id.info_topBar);
            float x = a.getResources().getDisplayMetrics().widthPixels - 5;
            for (int i = 0; i < 11; i++) {
                assertNull(PREFS.getValue("pref_key_is_test_server"));
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
            }
            assertEquals("On", PREFS.getValue("pref_key_is_test_server"));
            assertEquals("Test Server On", ShadowToast.getTextOfLatestToast());
            // the switch also registers again, with the test server's address mapped to the local one
            waitFor(() -> registrations(s).contains("sr=" + a.getString(R.string.SR_NUMBER)));
        }
    }

    /** Registration as the camera's set-up starts it: the server gets the device's fields and answers OK. */
    @Test
    public void registrationPostsTheDeviceFields() throws Exception {
        PREFS.setValue("pref_key_fcm_token", "token-1");
        try (final StubsTestSupport.Server s = startServer(null)) {
            WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
            new InitNoticeTask(wm, "YSN000000-00").execute();
            waitFor(() -> !registrations(s).isEmpty());
            String line = registrations(s);
            assertTrue(line, line.startsWith("platform=Android\tproduct=YouSnap\tversion=1.0\tversiontype=Deluxe\tphoneid=token-1\t"));
            assertTrue(line, line.contains("\tsr=YSN000000-00\t"));
            assertTrue(line, line.contains("\thwid=" + PREFS.getValue("pref_key_device_id") + "\t"));
            assertTrue(line, line.matches("(?s).*\tresolution=\\d+X\\d+\t.*"));
        }
    }

    /** The rate prompt comes on the configured save count (25 by default), with rate, feedback and close. */
    @Test
    public void ratePromptAfterTheConfiguredSaves() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 1; i < 25; i++) {
            RateMe.next(a);
        }
        assertNull(ShadowDialog.getLatestDialog());
        RateMe.next(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Do you like YouSnap?", ((TextView) d.findViewById(R.id.rateMeTitle)).getText().toString());
        d.findViewById(R.id.rateMeRate).performClick();
        assertEquals("market://details?id=com.torletro.yousnap", shadowOf(a).getNextStartedActivity().getDataString());
        RateMe.next(a); // 26: no prompt
        assertTrue(!d.isShowing() && ShadowDialog.getLatestDialog() == d);

        RateMe.showAsDialog(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.rateMeFeedback).performClick();
        assertEquals(EditFeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
