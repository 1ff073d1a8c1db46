/*
 * Tests the notice screen with a local notice server and without one. The first test starts the
 * server and opens NoticeActivity with a server max id. It waits for three groups, then checks the
 * new marks, the stored max id, expanding a notice, its action link and a notice without an
 * action. The second test removes the active network, then points the server address at a port
 * with no listener. In both cases it expects the no-network text in place of the spinner.
 */
package com.torletro.yousnap.notice;

import static com.torletro.yousnap.stubs.StubsTestSupport.startServer;
import static com.torletro.yousnap.stubs.StubsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torletro.yousnap.App;
import com.torletro.yousnap.R;
import com.torletro.yousnap.SettingActivity2;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.stubs.StubsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;


/** Notices from the local notice server: each request goes out through AndroidHttpClient and its answer is parsed. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    @Before
    public void storage() { // app folders go to Robolectric's temp storage, not the machine's root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }


    /** From Settings: the list in the server's order, unread ones marked, a tap expands it, its button opens the link. */
    @Test
    public void noticeListShowsServerNoticesNewOnesMarked() throws Exception {
        // The stored max id starts at 1, below the 3 that the intent passes in.
        PreferenceHolder.instance().setLongValue("pref_key_max_nid", 1);
        // try-with-resources closes the server when the test ends, also on failure.
        try (StubsTestSupport.Server ignored = startServer(null)) {
            Intent i = new Intent(App.getContext(), NoticeActivity.class)
                    .putExtra(SettingActivity2.SETTING_TO_NOTICE_SERVER_MAX_ID, 3L)
                    .putExtra(SettingActivity2.SETTING_TO_NOTICE, true);
            final NoticeActivity a = Robolectric.buildActivity(NoticeActivity.class, i).setup().get();
            final ExpandableListView list = a.findViewById(R.id.noticeExpandableListView);
            // Notices arrive from a background request, so the test polls until the adapter holds
            // all three.
            waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
            assertEquals(View.VISIBLE, list.getVisibility());
            // After loading, the stored max id is raised to 3, the value passed in the intent
            // extra.
            assertEquals(3, PreferenceHolder.instance().getLongValue("pref_key_max_nid"));

            NoticeGridItem first = (NoticeGridItem) list.getExpandableListAdapter().getGroupView(0, false, null, list);
            assertEquals("Smart notes are here", ((TextView) first.findViewById(R.id.NoticeItemFeature)).getText().toString());
            assertEquals(View.VISIBLE, first.findViewById(R.id.NoticeItemNewIcon).getVisibility());
            NoticeGridItem last = (NoticeGridItem) list.getExpandableListAdapter().getGroupView(2, false, null, list);
            // The third notice in the server's order shows no new mark, so not every notice counts
            // as unread.
            assertEquals(View.INVISIBLE, last.findViewById(R.id.NoticeItemNewIcon).getVisibility());

            // Laying out the list creates its child views, which performItemClick needs in order
            // to find row 0.
            list.layout(0, 0, 480, 800);
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            assertEquals(true, list.isGroupExpanded(0));
            NoticeGridItem read = (NoticeGridItem) list.getExpandableListAdapter().getGroupView(0, true, null, list);
            // Expanding the notice marks it read, and its group view now hides the new icon.
            assertEquals(View.INVISIBLE, read.findViewById(R.id.NoticeItemNewIcon).getVisibility());

            NoticeGridItemChild child = (NoticeGridItemChild) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            assertEquals("Draw and type on your scans with the new smart note editor.",
                    ((TextView) child.findViewById(R.id.NoticeItemDescription)).getText().toString());
            // The action button starts an ACTION_VIEW intent with the notice's link, which the
            // activity's shadow captures.
            child.findViewById(R.id.NoticeItemAction).performClick();
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://127.0.0.1/notes", opened.getDataString());
            NoticeGridItemChild noAction = (NoticeGridItemChild) list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
            // The second notice has no action, so its button is GONE rather than just invisible.
            assertEquals(View.GONE, noAction.findViewById(R.id.NoticeItemAction).getVisibility());
        }
    }

    /** Without a network the no-network text shows; with the server gone the spinner gives way to it too. */
    @Test
    public void noNetworkOrNoServerShowsTheNoNetworkText() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the activity shows the no-network text right after setup, without
        // waiting for a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        NoticeActivity a = Robolectric.buildActivity(NoticeActivity.class, new Intent().putExtra(SettingActivity2.SETTING_TO_NOTICE, true)).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.notice_no_network_text).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.notice_progress).getVisibility());
        a.finish();

        // The earlier network info is restored so the second activity goes on to make a request.
        shadowOf(cm).setActiveNetworkInfo(connected);
        // no server listens at this address
        System.setProperty(com.torletro.yousnap.network.NetworkManager.LOCAL_SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            final NoticeActivity b = Robolectric.buildActivity(NoticeActivity.class,
                    new Intent().putExtra(SettingActivity2.SETTING_TO_NOTICE, true)).setup().get();
            // The failed connection is reported later, so the test polls until the text is
            // visible.
            waitFor(() -> b.findViewById(R.id.notice_no_network_text).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, b.findViewById(R.id.notice_progress).getVisibility());
        } finally {
            // Cleared in finally so later code in the same JVM does not see the unreachable
            // address, even when an assertion fails.
            System.clearProperty(com.torletro.yousnap.network.NetworkManager.LOCAL_SERVER_PROPERTY);
        }
    }
}
