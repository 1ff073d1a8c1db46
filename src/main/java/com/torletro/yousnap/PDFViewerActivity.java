/*
 * Shows a PDF one page per ViewPager item, with top and bottom bars toggled by single taps, and
 * returns rename or delete actions to the calling activity in a result Intent. A retained fragment
 * with no view holds the PDFHandler, the pager adapter and the PDFParams, so they survive
 * configuration changes. onCreate finds or adds that fragment and fills its params from the launch
 * extras only while its path is still empty. The fragment opens the handler and sets the adapter
 * in onActivityCreated, and page fragments obtain the handler through getPDFHandler. A rename
 * moves the PDF and its thumbnail on disk and sets a flag that the back and delete paths then
 * report.
 */
package com.torletro.yousnap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.adapter.PDFViewerAdapter;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.pdf.PDFHandler;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.TouchViewPager;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PDFViewerActivity extends FragmentActivity implements Util.OnLoadFinishedListener, View.OnClickListener {
    private static final String TAG = "PDFViewerActivity";
    /**
     * Last toast from showToast, kept so that a new message replaces it instead of queuing behind
     * it, and so that leaving the screen can cancel it.
     */
    private Toast pageIndicator;
    /**
     * Visibility applied to both bars, either View.VISIBLE or View.INVISIBLE. onResume reapplies
     * it so the bars and the system UI flags come back as the user left them.
     */
    private int barVisibility;

    /**
     * Fragment without a view, registered under its TAG and kept across activity recreation by
     * setRetainInstance. The activity writes pdfParams and onClickListener into it in onCreate,
     * and onActivityCreated needs pdfPath to be set by then.
     */
    public static class RetainedPDFViewerFragment extends BaseFragmentV4 {
        private static final String TAG = "PDFViewerFragment";
        private static final String IMAGE_CACHE_DIR = "images";
        private PDFHandler mpdfHandler = null;

        // adapter is retained
        public PDFViewerAdapter adapter = null;
        /**
         * The activity reads and updates these fields directly. The same object survives
         * recreation, so the current page and any rename carry over.
         */
        public PDFParams pdfParams = new PDFParams();
        public View.OnClickListener onClickListener = null;

        /**
         * Mutable holder: empty strings and position 0 are defaults until the launch extras fill
         * them, and renamed stays true once any rename has succeeded.
         */
        public static class PDFParams {
            public String pdfPath = "";
            public String fileName = "";
            public String thumbnailPath = "";
            public int currentPosition = 0;
            public boolean renamed = false;
        }

        /**
         * Returns the fragment already registered under TAG, so a recreated activity gets the
         * retained instance with its handler and params. Otherwise it adds a new one;
         * commitAllowingStateLoss lets the add go through even after state has been saved.
         */
        public static RetainedPDFViewerFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainedPDFViewerFragment fragment = (RetainedPDFViewerFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RetainedPDFViewerFragment();
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
            return fragment;
        }

        /**
         * Detaches the old adapter's click listener and builds a new adapter sized by the
         * handler's page count, so mpdfHandler must already be open. The pager is looked up in the
         * current activity, so after recreation the new pager gets the adapter; if that view is
         * absent, the adapter is still kept.
         */
        private void initAdapter() {
            Log.i(TAG, "initAdapter()");
            if (adapter != null) {
                adapter.setOnClickListener(null);
                adapter = null;
            }
            adapter = new PDFViewerAdapter(getActivity().getSupportFragmentManager(), mpdfHandler.getPageCount());
            adapter.setOnClickListener(onClickListener);
            ViewPager pager = (TouchViewPager) getActivity().findViewById(R.id.viewPDFPager);
            if (pager != null) {
                pager.setAdapter(adapter);
            }
        }

        /**
         * Null until onActivityCreated has run for the first time.
         */
        public PDFHandler getPDFHandler() { return mpdfHandler; }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // pdfParams.pdfPath must already be set here. A new handler is opened every time the
            // fragment is attached to an activity, and the previous one is closed first.
            if (mpdfHandler != null) {
                try {
                    mpdfHandler.closeRenderer();
                } catch (IOException ignore) {
                }
            }
            mpdfHandler = new PDFHandler(pdfParams.pdfPath);
            // Retain this fragment across configuration changes.
            setRetainInstance(true);
            initAdapter();
            // The permission is requested after the adapter is set; the answer arrives in
            // onRequestPermissionsResult below.
            if (!PermissionCenter.isWriteStorageGranted(getContext())) {
                PermissionCenter.request_WriteStorage_Permissions(this);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ImageCache.ImageCacheParams cacheParams =
                    new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.15f);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Closes the handler when the retained fragment is finally destroyed; a close
                // failure is ignored.
                mpdfHandler.closeRenderer();
            } catch (IOException ignore) {
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the first result is checked, since one permission is requested. An empty result
            // array, as when the request is interrupted, counts as denied.
            boolean bGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            switch (requestCode) {
                case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    // A grant rebuilds the adapter so pages render again. A denial explains with a
                    // toast and finishes the activity.
                    if (bGranted) {
                        initAdapter();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                    break;
            }
        }
    }

    private RetainedPDFViewerFragment mRetainedPDFView = null;

    /**
     * Handed to the retained fragment and from there to each new adapter; its onClick does
     * nothing.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
        }
    };

    /**
     * A null intent leaves any earlier result unchanged.
     */
    private void setIntentResult(Intent intent) {
        if (intent != null) {
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Turns action names into extras: "delete" puts "action"="delete", "rename" puts "rename"=the
     * current pdfPath, and any other name is ignored. For example, ["delete", "rename"] gives two
     * extras, while an empty list gives no extras and returns null.
     */
    private Intent prepareIntent(ArrayList<String> actions) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        for (String action : actions) {
            if (action.equals("delete")) {
                bundle.putString("action", "delete");
            } else if (action.equals("rename")) {
                bundle.putString("rename", mRetainedPDFView.pdfParams.pdfPath);
            }
        }
        final boolean isEmptyAction = bundle.isEmpty();
        if (isEmptyAction) {
            intent = null;
        } else {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * A tap confirmed not to be part of a double tap flips both bars, based on the top bar's
     * current visibility.
     */
    private class OnSingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View v = findViewById(R.id.viewPDFTopBar);
            boolean isActionBarShown = (v.getVisibility() == View.VISIBLE);
            showActionBars(!isActionBarShown);
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Looks up a framework dimension by name and returns 0 when the platform has no such resource,
     * so the matching bar then gets no margin.
     */
    private int getSystemUIHeight(String resourceName) {
        int height = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
            Log.d(TAG, String.format("%s: %s", resourceName, height));
        }
        return height;
    }

    /**
     * Moves the top bar below the status bar and the bottom bar above the navigation bar, because
     * showActionBars lays content out behind the system bars. barVisibility starts as INVISIBLE,
     * so the first onResume hides the bars.
     */
    private void setupActionBars() {
        barVisibility = View.INVISIBLE;

        int topInset = getSystemUIHeight("status_bar_height");
        int bottomInset = getSystemUIHeight("navigation_bar_height");

        LinearLayout topBar = (LinearLayout) findViewById(R.id.viewPDFTopBar);
        RelativeLayout.LayoutParams topBarLayoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
        topBarLayoutParams.topMargin = topInset;
        topBar.setLayoutParams(topBarLayoutParams);
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.viewPDFBottomBar);
        RelativeLayout.LayoutParams bottomBarLayoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        bottomBarLayoutParams.bottomMargin = bottomInset;
        bottomBar.setLayoutParams(bottomBarLayoutParams);
    }

    private void showActionBars(boolean show) {
        barVisibility = (show) ? View.VISIBLE : View.INVISIBLE;
        // The layout flags are identical in both states, so content does not shift when toggling.
        // Hiding adds the hide-navigation, fullscreen and sticky immersive flags, so a swipe
        // brings the system bars back only briefly.
        int uiFlags = (show) ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        findViewById(R.id.viewPDFTopBar).setVisibility(barVisibility);
        findViewById(R.id.viewPDFBottomBar).setVisibility(barVisibility);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * On API 21 and above this shows a 1-based "current/total", for example "1/12" at position 0
     * of a 12-page file. Below 21 nothing is shown.
     */
    private void showPageIndicatorToast() {
        if (Build.VERSION.SDK_INT >= 21) {
            showToast(String.format(Locale.getDefault(), "%d/%d", (mRetainedPDFView.pdfParams.currentPosition + 1), mRetainedPDFView.getPDFHandler().getPageCount()));
        }
    }

    private void showToast(String s) {
        if (pageIndicator != null) {
            pageIndicator.cancel();
        }
        pageIndicator = Toast.makeText(PDFViewerActivity.this, s, Toast.LENGTH_SHORT);
        pageIndicator.show();
    }

    /**
     * Only page selection is handled. It stores the position in the retained params, where it
     * survives recreation and onLoadFinished can restore it, then shows the page indicator.
     */
    private ViewPager.OnPageChangeListener onViewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mRetainedPDFView.pdfParams.currentPosition = position;
            showPageIndicatorToast();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Cancels the indicator toast so it does not linger after finish, then sets the result from
     * the actions.
     */
    private void finishAndReturnToParentActivity(ArrayList<String> actions) {
        if (pageIndicator != null) {
            pageIndicator.cancel();
        }
        setIntentResult(prepareIntent(actions));
        finish();
    }

    /**
     * Offers the name up to its last dot, so "a.b.pdf" is shown as "a.b". The positive button acts
     * only when the typed name differs ignoring case, so "Scan.pdf" edited to "scan" does nothing.
     * On success the title, params and renamed flag are updated, and the thumbnail is renamed to
     * the new name plus ".jpg", for example "Trip.pdf.jpg". An existing target shows an error
     * dialog; a failed rename or any exception shows a toast.
     */
    private void renamePDF() {
        int index = mRetainedPDFView.pdfParams.fileName.lastIndexOf(".");
        String fileName = mRetainedPDFView.pdfParams.fileName.substring(0, index);

        DialogManager.showRenameDialog(this, R.string.rename_document, fileName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newFileName = ((EditText) ((Dialog) dialog).findViewById(R.id.editTextRename)).getText()
                        .toString();
                if (!fileName.toLowerCase().equals(newFileName.toLowerCase())) {
                    newFileName = newFileName + ".pdf";
                    File file = new File(mRetainedPDFView.pdfParams.pdfPath);
                    String parentFolder = file.getParent();
                    try {
                        File newFile = new File(parentFolder, newFileName);
                        // A file already using the new name in the same folder blocks the rename.
                        if (newFile.exists()) {
                            DialogManager.showInfoDialog(PDFViewerActivity.this, R.string.error, R.string.file_exist_and_rename, null);
                        } else if (file.renameTo(newFile)) {
                            TextView fileNameText = (TextView) findViewById(R.id.fileName);
                            fileNameText.setText(newFileName);
                            mRetainedPDFView.pdfParams.renamed = true;
                            mRetainedPDFView.pdfParams.fileName = newFileName;
                            mRetainedPDFView.pdfParams.pdfPath = newFile.getAbsolutePath();
                            file = new File(mRetainedPDFView.pdfParams.thumbnailPath);
                            // The thumbnail keeps its own folder; only its name follows the new
                            // PDF name.
                            File thumbnailNewFile = new File(file.getParent(), newFileName + ".jpg");
                            file.renameTo(thumbnailNewFile);
                            mRetainedPDFView.pdfParams.thumbnailPath = thumbnailNewFile.getAbsolutePath();
                        } else {
                            showToast("rename failed");
                        }
                    } catch (Exception e) {
                        showToast("rename failed");
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void onLoadFinished() {
        ViewPager pager = (TouchViewPager)findViewById(R.id.viewPDFPager);
        pager.setCurrentItem(mRetainedPDFView.pdfParams.currentPosition);
    }

    /**
     * Returns null until onCreate has found the retained fragment. After that it returns whatever
     * handler the fragment holds, which is still null before the fragment's onActivityCreated.
     */
    public PDFHandler getPDFHandler() {
        if (mRetainedPDFView != null) {
            return mRetainedPDFView.getPDFHandler();
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        if (pageIndicator != null) {
            pageIndicator.cancel();
        }

        ArrayList<String> actions = new ArrayList<>();
        // System back reports only a rename; "delete" is sent only from the delete button.
        if (mRetainedPDFView.pdfParams.renamed) {
            actions.add("rename");
        }
        setIntentResult(prepareIntent(actions));
        super.onBackPressed();
    }

    /**
     * The back button mirrors system back. Delete asks for confirmation first, and tapping the
     * file name or the edit button opens the rename dialog.
     */
    @Override
    public void onClick(View view) {
        ArrayList<String> actions = new ArrayList<>();
        switch (view.getId()) {
            case R.id.imageButtonBack:
                if (mRetainedPDFView.pdfParams.renamed) {
                    actions.add("rename");
                }
                finishAndReturnToParentActivity(actions);
                break;
            case R.id.imageButtonDelete:
                actions.add("delete");
                if (mRetainedPDFView.pdfParams.renamed) {
                    actions.add("rename");
                }
                // Copied into a final list so the dialog callback can use it after this method
                // returns.
                final ArrayList<String> actionListInner = new ArrayList<String>(actions);
                DialogManager.showConfirmDialog(this, -1, R.string.confirm_delete_document, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without the storage permission, confirming only starts the request and
                        // the activity stays open.
                        if (PermissionCenter.isWriteStorageGranted(PDFViewerActivity.this)) {
                            finishAndReturnToParentActivity(actionListInner);
                        } else {
                            PermissionCenter.request_WriteStorage_Permissions(PDFViewerActivity.this);
                        }
                    }
                }, null);
                break;
            case R.id.fileName:
            case R.id.imageButtonEdit:
                renamePDF();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_activity);

        mRetainedPDFView = RetainedPDFViewerFragment.findOrCreateRetainFragment((getSupportFragmentManager()));
        // Replaces the listener left by any previous activity instance, so newly built adapters
        // use this one.
        mRetainedPDFView.onClickListener = onItemClickListener;

        ViewPager pager = (TouchViewPager)findViewById(R.id.viewPDFPager);
        int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
        pager.setPageMargin(pageMargin);
        // Keeps two pages on each side of the current one, so neighbours already exist when swiped
        // to.
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(onViewPagerPageChangeListener);
        ((TouchViewPager) pager).setOnSingleTapListener(new OnSingleTapListener());

        Intent intent = getIntent();
        Bundle params = intent.getExtras();

        findViewById(R.id.imageButtonBack).setOnClickListener(this);
        findViewById(R.id.fileName).setOnClickListener(this);
        findViewById(R.id.imageButtonDelete).setOnClickListener(this);
        findViewById(R.id.imageButtonEdit).setOnClickListener(this);

        // Must follow setContentView because it looks up both bars.
        setupActionBars();

        // Without extras, pdfParams keeps its earlier or default values. A recreated activity
        // keeps the retained params, which may hold a renamed file.
        if (params != null && mRetainedPDFView.pdfParams.pdfPath.isEmpty()) {
            mRetainedPDFView.pdfParams.pdfPath = params.getString("filePath");
            mRetainedPDFView.pdfParams.fileName = params.getString("fileName");
            mRetainedPDFView.pdfParams.thumbnailPath = params.getString("thumbnailPath");
        }
        TextView fileNameText = (TextView) findViewById(R.id.fileName);
        fileNameText.setText(mRetainedPDFView.pdfParams.fileName);
        // Cleared for this instance, so showToast has nothing to cancel at first.
        pageIndicator = null;
        // Initialises PDFBox resource loading with the application context, which outlives this
        // activity.
        PDFBoxResourceLoader.init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Listeners are removed from the views so they no longer refer to this instance.
        findViewById(R.id.imageButtonBack).setOnClickListener(null);
        findViewById(R.id.fileName).setOnClickListener(null);
        findViewById(R.id.imageButtonDelete).setOnClickListener(null);
        findViewById(R.id.imageButtonEdit).setOnClickListener(null);
        ((TouchViewPager) findViewById(R.id.viewPDFPager)).setOnPageChangeListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen shows the page indicator again and reapplies the bar state
        // together with its system UI flags.
        showPageIndicatorToast();
        showActionBars(barVisibility == View.VISIBLE);
    }

}
