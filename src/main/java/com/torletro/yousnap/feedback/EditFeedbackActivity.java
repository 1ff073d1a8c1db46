/*
 * Lets the user write a feedback message, give an email address and attach images chosen through
 * the system picker, then passes all of it to PreviewFeedbackActivity. Each picked image goes from
 * onActivityResult into two parallel lists, one of content URIs and one of local file paths, and
 * gets a thumbnail view in mSnapshots. The two lists stay index-aligned because each addition and
 * deletion updates both. They survive activity recreation through onSaveInstanceState and
 * onCreate. The toolbar's right button checks the input before it launches the preview, and any
 * non-cancelled result from the preview finishes this screen.
 */
package com.torletro.yousnap.feedback;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.yousnap.App;
import com.torletro.yousnap.BaseFragmentActivity;
import com.torletro.yousnap.R;
import com.torletro.yousnap.util.DialogManager;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionRequestResult;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseFragmentActivity {

    private static final boolean DEBUG = false;

    /**
     * Bundle keys for the saved URI list and path list; onCreate restores from them only when the
     * URI key is present.
     */
    private static final String FEEDBACK_SNAPSHOT_LIST = "FEEDBACK_SNAPSHOT_LIST";
    private static final String FEEDBACK_SNAPSHOT_PATH = "FEEDBACK_SNAPSHOT_PATH";

    private TextView mContent;
    private TextView mEmail;
    private ViewGroup mSnapshots;
    private View mAddImage;
    private FeedbackData.FeedbackConfig mConfig;
    /**
     * Request codes that onActivityResult uses to tell an image-picker result apart from a preview
     * result.
     */
    private static final int FEEDBACK_PICK_IMAGE_FROM_SYSTEM = 11111;
    private static final int FEEDBACK_PREVIEW_FEEDBACK = 11112;

    /**
     * Parallel lists: the URI at index i belongs to the file path at index i. Both are sent to the
     * preview and saved across recreation.
     */
    private ArrayList<Uri> mSnapshotUris = new ArrayList<>();
    private ArrayList<String> mSnapshotFilePaths = new ArrayList<>();

    /**
     * The item is inflated without being attached, so the size set by setItemSize holds when
     * addView appends it at the end. Its delete button removes the first equal URI and path from
     * the lists and this exact view from mSnapshots. If the same image was picked twice, one tap
     * removes one copy from each list.
     */
    private void addPhotoImageView(final Uri dataUri, final String selectedFile) {
        final View snapshotItem = getLayoutInflater().inflate(
                R.layout.material_feedback_image_item, mSnapshots, false);
        final ImageView itemImage = (ImageView) snapshotItem.findViewById(R.id.feedback_image_item);
        setItemSize(snapshotItem, dataUri, selectedFile);

        View btnDeleteImageItem = snapshotItem.findViewById(R.id.feedback_delete_image_item);
        btnDeleteImageItem.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSnapshotUris.remove(dataUri);
                        mSnapshotFilePaths.remove(selectedFile);
                        mSnapshots.removeView(snapshotItem);
                    }
                }
        );
        // Loading with the application context ties the image request to the app rather than to
        // this activity.
        Glide.with(this.getApplicationContext())
                .load(dataUri)
                .placeholder(R.drawable.btn_add_screenshot_n)
                .fitCenter()
                .animate(R.anim.fadein)
                .into(itemImage);
        mSnapshots.addView(snapshotItem);
    }

    /**
     * Saves the Drive image as a PNG in the cache folder and returns that copy's path. onDestroy
     * clears the same cache.
     */
    private String getDrivePhotoPath(Uri dataUri){
        return ImageUtilForGoogleDrive.saveGoogleDrivePhotoAsPNGInCacheFolder(this, dataUri);
    }

    /**
     * Checks the description before the email, so only the first problem is reported. An email
     * that is empty or fails the platform email pattern shows a toast. Otherwise the text, config
     * and both snapshot lists go to the preview as extras, which is started for a result so that a
     * successful send can close this screen.
     */
    private void previewFeedback() {
        String content = mContent.getText().toString();
        if (content.isEmpty()) {
            DialogManager.showInfoDialog(EditFeedbackActivity.this,
                    R.string.bc_feedback_title_missing_description, R.string.feedback_missing_content, null);
        } else {
            String email = mEmail.getText().toString();
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                App.showToast(R.string.feedback_missing_email);
            } else {
                Intent previewFeedback = new Intent(getApplicationContext(), PreviewFeedbackActivity.class);
                previewFeedback.putExtra("FEEDBACK_EMAIL", email);
                previewFeedback.putExtra("FEEDBACK_CONTENT", content);
                previewFeedback.putExtra("FEEDBACK_CONFIG", mConfig);
                previewFeedback.putParcelableArrayListExtra("FEEDBACK_SNAPSHOTS", mSnapshotUris);
                previewFeedback.putStringArrayListExtra("FEEDBACK_SNAPSHOT_PATHS", mSnapshotFilePaths);

                startActivityForResult(previewFeedback, FEEDBACK_PREVIEW_FEEDBACK);
            }
        }
    }

    /**
     * Sizes the thumbnail at 80% of the screen width and keeps the image's aspect ratio, then adds
     * a margin on every side. Example: a 1080px screen gives width 864; a 1000x500 image gives
     * height round(864*500/1000)=432; with a 40px margin the params are 944 x 512.
     */
    private void setItemSize(View view, Uri uri, String filePath) {
        int size[] = Util.getScreenSize(App.getContext());
        int width = size[0];

        width = width * 8 / 10;
        Point pt = ImageUtil.getImageSize(uri, filePath);
        int imgWidth = pt.x;
        int imgHeight = pt.y;

        int margin = (int) App.getRes().getDimension(R.dimen.t18dp);
        int height = Math.round(width * 1.0f * imgHeight / imgWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width + margin * 2, height + margin * 2);

        view.setLayoutParams(params);
    }

    private void setupToolbar() {
        View topToolbar = findViewById(R.id.topToolbarId);
        // Back goes through onBackPressed, so unsaved input still triggers the leave confirmation.
        topToolbar.findViewById(R.id.barBack).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        topToolbar.findViewById(R.id.barRight).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewFeedback();
                    }
                }
        );
    }

    /**
     * The picker opens only after storage permission is granted. It asks for any openable image
     * through a chooser, and the result comes back with FEEDBACK_PICK_IMAGE_FROM_SYSTEM.
     */
    private void startSystemLibraryActivity() {
        requestStoragePermission(EditFeedbackActivity.this, new PermissionRequestResult() {
            @Override
            public void onAccept() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent chooser = Intent.createChooser(intent, getString(R.string.feedback_add_image));
                try {
                    startActivityForResult(chooser, FEEDBACK_PICK_IMAGE_FROM_SYSTEM);
                } catch (ActivityNotFoundException e) {
                    App.showToast("R&D: No gallery activity found.");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including from the preview, continues to the switch. Cancelling either
        // screen leaves the current state unchanged.
        if (resultCode == RESULT_CANCELED)
            return;

        final String selectedFile;
        Uri dataUri;
        switch (requestCode) {
            case FEEDBACK_PICK_IMAGE_FROM_SYSTEM:
                if (data != null && data.getData() != null) {
                    dataUri = data.getData();
                } else {
                    dataUri = null;
                }

                // A Drive URI has no direct file, so a cached PNG copy is made. Other URIs are
                // resolved to their media file path.
                if (FileUtilsFeedback.isGoogleDriveUri(dataUri)) {
                    selectedFile = getDrivePhotoPath(dataUri);
                } else {
                    selectedFile = ContentUtils.getMediaFilePath(getApplicationContext(), dataUri);
                }

                // A null or nonexistent path shows a toast and adds nothing, so the lists and the
                // views stay in step.
                if (FeedbackData.isInvalidFilepath(selectedFile)) {
                    App.showToast(getString(R.string.media_not_found));
                    break;
                }

                mSnapshotUris.add(dataUri);
                mSnapshotFilePaths.add(selectedFile);
                addPhotoImageView(dataUri, selectedFile);
                break;
            // A non-cancelled preview result means the feedback went forward, so the editor closes
            // too.
            case FEEDBACK_PREVIEW_FEEDBACK:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Input counts as present if there is any thumbnail, any description text or any email
        // text.
        boolean dirty = mSnapshots.getChildCount() > 0
                || mContent.getText().length() > 0
                || mEmail.getText().length() > 0;
        if (dirty) {
            DialogManager.showOKCancelDialog(EditFeedbackActivity.this,
                    -1, R.string.feedback_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the superclass directly so the confirmed exit does not run
                            // this check again.
                            EditFeedbackActivity.super.onBackPressed();
                        }
                    }, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feedback);

        setupToolbar();

        mContent = (TextView) findViewById(R.id.feedback_content);
        mEmail = (TextView) findViewById(R.id.feedback_email);
        mSnapshots = (ViewGroup) findViewById(R.id.feedback_images);
        mAddImage = findViewById(R.id.feedback_add_image);
        mAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSystemLibraryActivity();
            }
        });

        // Both lists are read back together, and the views are rebuilt by index from the restored
        // lists.
        if (savedInstanceState != null && savedInstanceState.containsKey(FEEDBACK_SNAPSHOT_LIST)) {
            mSnapshotUris = savedInstanceState.getParcelableArrayList(FEEDBACK_SNAPSHOT_LIST);
            mSnapshotFilePaths = savedInstanceState.getStringArrayList(FEEDBACK_SNAPSHOT_PATH);
            if (mSnapshotUris != null) {
                for (int i = 0, size = mSnapshotUris.size(); i< size; i++) {
                    Uri dataUri = mSnapshotUris.get(i);
                    String selectedFile = mSnapshotFilePaths.get(i);

                    // onDestroy cleared the Drive cache, so a restored Drive image is saved to the
                    // cache again before its view is rebuilt.
                    if (FileUtilsFeedback.isGoogleDriveUri(dataUri)){
                        getDrivePhotoPath(dataUri);
                    }
                    addPhotoImageView(dataUri, selectedFile);
                }
            }
        }

        // A fresh config is built on every create and is not saved with the instance state.
        mConfig = new FeedbackData.FeedbackConfig();
    }

    @Override
    protected void onDestroy() {
        // Deletes the cached Drive copies made by getDrivePhotoPath.
        ImageUtilForGoogleDrive.clearDriveCache(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears focus from both fields when the screen returns to the foreground.
        mContent.clearFocus();
        mEmail.clearFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when no image is attached, and onCreate then skips restoring.
        if (mSnapshotUris.size() > 0) {
            outState.putParcelableArrayList(FEEDBACK_SNAPSHOT_LIST, mSnapshotUris);
            outState.putStringArrayList(FEEDBACK_SNAPSHOT_PATH, mSnapshotFilePaths);
        }
    }

}
