/*
 * Shows a read-only preview of a feedback report and posts it when the toolbar's right button is
 * pressed. onCreate reads the text, email, config and the paired lists of screenshot Uris and file
 * paths from the launching Intent. It fills the summary views and builds the FeedbackParam that
 * sendFeedback later fills with attachments. Sending runs in an AsyncTask that gathers compressed
 * screenshots and a device-info dump, checks their total size, encodes everything into a
 * FeedbackURL and posts it, while a progress dialog the user cannot dismiss covers the screen. The
 * result appears in a dialog, and the activity finishes when that dialog is dismissed only if the
 * post succeeded.
 */
package com.torletro.yousnap.feedback;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import java.io.File;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PreviewFeedbackActivity extends BaseFragmentActivity {
    /**
     * Extra key for the Parcelable FeedbackConfig; its appVersion is shown on screen and the
     * config is copied into mParam.
     */
    static final String FEEDBACK_CONFIG = "FEEDBACK_CONFIG";

    static final String FEEDBACK_CONTENT = "FEEDBACK_CONTENT";
    static final String FEEDBACK_EMAIL = "FEEDBACK_EMAIL";

    /**
     * Read only when FEEDBACK_SNAPSHOT_PATHS is also present, since each Uri is paired by index
     * with the path at the same position.
     */
    static final String FEEDBACK_SNAPSHOTS = "FEEDBACK_SNAPSHOTS";

    static final String FEEDBACK_SNAPSHOT_PATHS = "FEEDBACK_SNAPSHOT_PATHS";

    private FeedbackData.FeedbackConfig mConfig;
    private FeedbackData.FeedbackParam mParam;

    private TextView mContent;
    private TextView mEmail;
    private TextView mAppVersion, mDeviceModel, mAndroidOS, mSendTime;
    private ViewGroup mSnapshots;

    /**
     * Screenshot Uris and their file paths, paired by index; onCreate replaces them with the
     * Intent's lists, and sendFeedback reads the Uri list again to build attachments.
     */
    private ArrayList<Uri> mSnapshotUris = new ArrayList<>();
    private ArrayList<String> mSnapshotFilePaths = new ArrayList<>();

    /**
     * Cap on the summed attachment length: 5 * 1024 * 1024 = 5,242,880; a larger total stops the
     * send and shows a "file too big" message instead.
     */
    private static final long FEEDBACK_MAX_TOTAL_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Set by showProgressDialog and cleared by hideProgressDialog, so at most the latest dialog is
     * tracked.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_feedback);

        setupToolbar();

        Intent intent = getIntent();
        mConfig = intent.getParcelableExtra(FEEDBACK_CONFIG);

        // Stays empty when the extra is absent; this string, not the view's text, is what goes
        // into FeedbackParam.
        String content = "";
        mContent = (TextView) findViewById(R.id.feedback_send_content);
        if (intent.hasExtra(FEEDBACK_CONTENT)) {
            content = intent.getStringExtra(FEEDBACK_CONTENT);
            mContent.setText(content);
        }

        String email = "";
        mEmail = (TextView) findViewById(R.id.feedback_send_email);
        if (intent.hasExtra(FEEDBACK_EMAIL)) {
            email = intent.getStringExtra(FEEDBACK_EMAIL);
            mEmail.setText(email);
        }

        // Both screen dimensions are passed to FeedbackParam; setItemSize treats index 0 as the
        // width.
        int[] screenSize = Util.getScreenSize(App.getContext());
        mParam = new FeedbackData.FeedbackParam(mConfig, content, email, screenSize[0], screenSize[1]);

        mAppVersion = (TextView) findViewById(R.id.feedback_app_version);
        mAppVersion.setText(mParam.config.appVersion);

        mDeviceModel = (TextView) findViewById(R.id.feedback_device_model);
        mDeviceModel.setText(android.os.Build.MODEL);

        mAndroidOS = (TextView) findViewById(R.id.feedback_os_version);
        mAndroidOS.setText(android.os.Build.VERSION.RELEASE);

        mSendTime = (TextView) findViewById(R.id.feedback_send_time);
        // The shown time is when the preview opened, not when the post is made.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        mSendTime.setText(dateFormat.format(new Date()));

        mSnapshots = (ViewGroup) findViewById(R.id.feedback_images_preview);
        // The loop reads one path per Uri, so the path list is expected to be at least as long as
        // the Uri list.
        if (intent.hasExtra(FEEDBACK_SNAPSHOTS) && intent.hasExtra(FEEDBACK_SNAPSHOT_PATHS)) {
            mSnapshotUris = intent.getParcelableArrayListExtra(FEEDBACK_SNAPSHOTS);
            mSnapshotFilePaths = intent.getStringArrayListExtra(FEEDBACK_SNAPSHOT_PATHS);

            if (mSnapshotUris != null) {
                int size = mSnapshotUris.size();
                for (int i = 0; i < size; i++) {
                    Uri uri = mSnapshotUris.get(i);
                    String path = mSnapshotFilePaths.get(i);

                    // Google Drive images are first saved as PNG in the cache folder, and the
                    // thumbnail is then added the same way as any other image.
                    if (FileUtilsFeedback.isGoogleDriveUri(uri)) {
                        ImageUtilForGoogleDrive.saveGoogleDrivePhotoAsPNGInCacheFolder(this, uri);
                    }
                    addPhoto(uri, path);
                }
            }
        }
    }

    /**
     * Inflates one thumbnail item without attaching it, sizes it with setItemSize, hides its
     * delete button so the preview offers no removal, loads the image with Glide, and then adds it
     * to the preview row.
     */
    private void addPhoto(Uri uri, String path) {
        View container = getLayoutInflater().inflate(R.layout.material_feedback_image_item, mSnapshots, false);
        ImageView image = (ImageView) container.findViewById(R.id.feedback_image_item);
        setItemSize(container, uri, path);

        View delete = container.findViewById(R.id.feedback_delete_image_item);
        delete.setVisibility(View.GONE);

        // Glide is given the application context, so the load is not bound to this activity's
        // lifecycle; the placeholder shows until the image arrives and fades in.
        Glide.with(getApplicationContext())
                .load(uri)
                .placeholder(R.drawable.btn_add_screenshot_n) // TODO: use xml file to describe loading icon
                .fitCenter()
                .animate(R.anim.fadein)
                .into(image);

        mSnapshots.addView(container);
    }

    /**
     * Dismisses only while the activity is alive and the dialog is showing; clearing mDialog lets
     * the next send create a fresh one.
     */
    private void hideProgressDialog() {
        if (!isActivityDead() && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void sendFeedback() {
        // The task reads and writes the outer mParam and snapshot fields and shows its result
        // dialog on this activity.
        new AsyncTask<FeedbackData.FeedbackParam, Void, Void>() {

            // Message for the result dialog: the size error, the thank-you text or an error text;
            // it stays null after a cancelled post, so no dialog appears.
            private String mMsg;
            // True only after a post with no error; it decides whether dismissing the result
            // dialog closes the activity.
            private boolean ok = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            // Rebuilds the attachment list on every send, so a retry does not duplicate files:
            // each screenshot is compressed first, then the device-info dump is added if one was
            // written. Returns an error message when the total is over the cap, otherwise null.
            private String addAttachments() {
                if (mParam.attachment == null) {
                    mParam.attachment = new ArrayList<>();
                }
                else {
                    mParam.attachment.clear();
                }

                if (mSnapshotUris != null && mSnapshotUris.size() > 0) {
                    for (Uri uri : mSnapshotUris) {
                        mParam.attachment.add(ImageUtil.compressAsAttachment(uri));
                    }
                }

                File deviceInfo = HardwareInfo.dumpDeviceInfoToCacheDir(PreviewFeedbackActivity.this.getApplicationContext());
                if (deviceInfo != null) {
                    mParam.attachment.add(FeedbackData.readFileAsAttachment(deviceInfo.getPath()));
                }

                // Example: three attachments of 2,000,000 bytes each add up to 6,000,000, which is
                // above 5,242,880, so the send is refused.
                long totalSize = 0;
                if (mParam.attachment != null) {
                    for (FeedbackData.AttachmentFile f : mParam.attachment) {
                        totalSize += f.length;
                    }

                    if (totalSize > FEEDBACK_MAX_TOTAL_FILE_SIZE) {
                        return getString(R.string.feedback_file_too_big);
                    }
                }

                return null;
            }

            // Adds config, device and user fields as named parameters, then each attachment as a
            // byte parameter numbered from 1, such as attachment1 and attachment2.
            private FeedbackURL createFeedbackURL(FeedbackData.FeedbackParam param) {
                FeedbackURL url = new FeedbackURL(param.config.apiUri);
                url.addParameter("product", param.config.product);

                url.addParameter("version", param.config.version);
                url.addParameter("versiontype", param.versionType);
                url.addParameter("timezone", param.timeZone);
                url.addParameter("platform", param.platform);
                url.addParameter("osversion", param.osVersion);

                url.addParameter("sr", param.config.sr);

                url.addParameter("lang", param.language);
                url.addParameter("model", param.model);
                url.addParameter("vendor", param.vendor);
                url.addParameter("resolution", param.resolution);
                url.addParameter("appversion", param.config.appVersion);

                url.addParameter("email", param.email);
                url.addParameter("question", param.question);

                if (mParam.attachment != null) {
                    for (int i = 0; i < param.attachment.size(); ++i) {
                        FeedbackData.AttachmentFile f = param.attachment.get(i);
                        url.addByteParameter("attachment" + (i + 1), f.fileBean, f.mimeType, f.name);
                    }
                }

                return url;
            }

            @Override
            protected Void doInBackground(FeedbackData.FeedbackParam... params) {
                // A non-null message here means the size check failed, so nothing is posted and
                // setResult is not called.
                mMsg = addAttachments();

                if (mMsg == null) {
                    FeedbackURL url = createFeedbackURL(params[0]);
                    FeedbackSender.PostResult postResult = new FeedbackSender().send(url);

                    // Stays RESULT_CANCELED unless the post succeeds; a cancelled post still sets
                    // this result but leaves mMsg null.
                    int result = RESULT_CANCELED;
                    if (!postResult.isCancelled) {
                        if (postResult.error == null) {
                            ok = true;
                            result = RESULT_OK;
                            mMsg = getString(R.string.feedback_thank_you) + "\n" + getString(R.string.feedback_thank_you_description);
                        }
                        else {

                            int errorMsg = R.string.feedback_unknown_error;
                            // Only a socket timeout gets its own text; any other error maps to the
                            // unknown-error message.
                            if (postResult.error instanceof SocketTimeoutException) {
                                errorMsg = R.string.feedback_time_out;
                            }

                            mMsg = getString(errorMsg) + "\n";
                        }
                    }
                    setResult(result);
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled task still removes the progress dialog, because the user cannot
                // dismiss it.
                hideProgressDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The progress dialog is removed before any result dialog appears.
                hideProgressDialog();
                if (mMsg != null) {
                    DialogManager.showSimpleDialog(PreviewFeedbackActivity.this, mMsg, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The activity closes only after the user dismisses the thank-you
                            // dialog; after an error it stays open so the user can send again.
                            if (ok) {
                                finish();
                            }
                        }
                    });
                }
            }
        }.execute(mParam);
    }

    /**
     * Sizes a thumbnail to 80% of the screen width while keeping the image's aspect ratio, then
     * adds padding on each side. Example: a screen width of 1080 gives 864, and a 2000x1000 image
     * gives a height of round(864*1000/2000) = 432; both sizes then grow by twice the padding.
     */
    private void setItemSize(View container, Uri uri, String filePath) {
        int screenWidth = Util.getScreenSize(App.getContext())[0] * 8/10;
        Point imageSize = ImageUtil.getImageSize(uri, filePath);
        int imageWidth = imageSize.x;
        int imageHeight = imageSize.y;

        int paddingSize = (int) App.getRes().getDimension(R.dimen.t18dp);
        int imageViewSize = screenWidth;
        imageViewSize += paddingSize * 2;

        int imageViewHeight = screenWidth;
        // Float arithmetic keeps the ratio from being truncated to an integer before rounding.
        imageViewHeight = Math.round(1.0f * imageViewHeight * imageHeight / imageWidth);
        imageViewHeight += paddingSize * 2;

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageViewSize, imageViewHeight);
        container.setLayoutParams(imageParams);
    }

    /**
     * The back button runs normal back handling, and the right-hand bar button starts sending.
     */
    private void setupToolbar() {
        View titleView = findViewById(R.id.topToolbarId);
        titleView.findViewById(R.id.barBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.findViewById(R.id.barRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * Does nothing when the activity is dying, which leaves mDialog unchanged; the dialog cannot
     * be cancelled by the user and is closed only by hideProgressDialog.
     */
    private void showProgressDialog() {
        if (!isActivityDead()) {
            ProgressDialog dlg = new ProgressDialog(PreviewFeedbackActivity.this);
            dlg.setMessage(getString(R.string.feedback_sending_feedback));
            dlg.setIndeterminate(true);
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setCancelable(false);
            dlg.show();

            mDialog = dlg;
        }
    }
}
