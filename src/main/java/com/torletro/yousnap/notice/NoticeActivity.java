/*
 * Shows the notice list and keeps the stored highest notice id in preferences up to date. onCreate
 * reads the saved id before changing it and gives that older value to the adapter. The stored
 * value is then refreshed from the launching intent's extra or, when there are no extras, by a
 * GetStatusTask. The adapter's delegate callbacks decide which view is visible, and a group click
 * marks that notice read. Back leads to the camera activity when this activity is the root of its
 * task.
 */
package com.torletro.yousnap.notice;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.preference.PreferenceHolder;
import com.torletro.yousnap.network.ResponseError;
import com.torletro.yousnap.util.CameraUtil;

public class NoticeActivity extends BaseFragmentActivity {
    static String TAG = "NoticeActivity";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        final PreferenceHolder ph = PreferenceHolder.instance();

        // Read before either update below, so the adapter compares against the value left by the
        // previous visit.
        final long savedMaxNid = ph.getLongValue("pref_key_max_nid");

        final Bundle bundle = this.getIntent().getExtras();

        long nid;
        // The extras bundle is null only when the launching intent carried no extras.
        if (bundle == null) {

            final GetStatusTask task = new GetStatusTask(new GetStatusTask.Callback() {

                @Override
                public void complete(GetStatusTask.GetStatusResponse result) {
                    // Can be -1 when the status was unparsable; it is stored as is.
                    long maxnid = result.getMaxnid();
                    ph.setLongValue("pref_key_max_nid", maxnid);

                }

                @Override
                public void error(ResponseError error) {

                }

                @Override
                public void cancel(Void t) {

                }

            });

            task.execute();
        } else {
            // Bundle.getLong returns 0 if this key is absent from an otherwise non-null bundle.
            nid = bundle.getLong("SETTING_TO_NOTICE_SERVER_MAX_ID");
            ph.setLongValue("pref_key_max_nid", nid);

        }

        ImageButton btn = (ImageButton) findViewById(R.id.btnNoticeBack);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ExpandableListView elv = (ExpandableListView) findViewById(R.id.noticeExpandableListView);
        // Gets savedMaxNid, the value read before this visit's update.
        final NoticeItemAdapter adapter = new NoticeItemAdapter(this, savedMaxNid, new NoticeItemAdapter.NoticeItemAdapterDelegate() {

            @Override
            public void onError(String error) {
                hideAllView();
                findViewById(R.id.notice_no_network_text).setVisibility(View.VISIBLE);
            }

            @Override
            public void showNoticeList(boolean show) {
                hideAllView();
                findViewById(R.id.notice_void).setVisibility(show ? View.GONE : View.VISIBLE);
                findViewById(R.id.noticeExpandableListView).setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void showNoNetworkText(boolean show) {
                hideAllView();
                findViewById(R.id.notice_no_network_text).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void showLoadingProgress(boolean show) {
                hideAllView();
                findViewById(R.id.notice_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

            // Each show method calls this first and then makes its own views visible, so earlier
            // states never stay on screen.
            private void hideAllView() {
                findViewById(R.id.notice_no_network_text).setVisibility(View.INVISIBLE);
                findViewById(R.id.notice_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.notice_no_network_text).setVisibility(View.INVISIBLE);
                findViewById(R.id.notice_void).setVisibility(View.INVISIBLE);
                findViewById(R.id.noticeExpandableListView).setVisibility(View.INVISIBLE);
            }
        });
        elv.setAdapter(adapter);
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The cast requires the group view to be a NoticeGridItem; any other view type
                // throws ClassCastException.
                NoticeGridItem noticeGridItem = (NoticeGridItem) v;
                noticeGridItem.setNewIconVisibility(View.INVISIBLE);
                adapter.setIsReadFlag(groupPosition);

                // Returning false lets the list run its default expand or collapse for the group.
                return false;
            }
        });

    }

    @Override
    public void onBackPressed() {

        // As task root, back would leave the app, so the current intent with its extras is reused
        // to start the camera activity before finishing; super.onBackPressed still runs
        // afterwards.
        if (this.isTaskRoot()) {
            Intent intent = this.getIntent();
            intent.setClass(this, CameraUtil.getCameraActivityClass());
            this.startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }
}
