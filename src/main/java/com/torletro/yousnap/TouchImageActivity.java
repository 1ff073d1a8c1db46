/*
 * Shows one image full screen with a checkbox that marks it for import, and hands the outcome back
 * to the screen that launched it. onCreate reads the item, its position and the running checked
 * count from the Intent and wires up the views. It then loads the bitmap if storage permission is
 * already held, and otherwise asks for it. Toggling the checkbox updates both the item and the
 * local count, which drives the import badge and button. Leaving by back or by import both finish
 * with RESULT_OK and the same extras, differing only in the start_import flag.
 */
package com.torletro.yousnap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.yousnap.kernel.image.ImageResizer;
import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.util.CameraUtil;
import com.torletro.yousnap.util.Util;
import com.torletro.yousnap.util.permission.PermissionCenter;

public class TouchImageActivity extends BaseFragmentActivity {
    private static final String TAG = "TouchImageActivity";

    private ImageButton mBtnBack = null;

    private View mBtnImport = null;
    private TextView mBadgeImport = null;

    private CheckBox mCheckBox = null;

    /**
     * Deserialized from the launching Intent; its checked flag is what gets sent back to the
     * caller.
     */
    private ImageItem mImageItem = null;

    private TextView mTextView = null;

    private int mPosition = -1;

    /**
     * Local copy of how many items are checked across the caller's list, moved by one on each
     * checkbox toggle so the badge reflects changes made on this screen.
     */
    private int mCheckedItemCount = 0;

    /**
     * Kept so onDestroy can recycle the decoded bitmap.
     */
    private Bitmap mRotatedBitmap = null;

    /**
     * Returns the item's checked state and its position so the caller can update its list;
     * start_import false tells it not to begin importing.
     */
    private void btnBack() {
        Intent intent = new Intent();
        intent.putExtra("checked", mImageItem.getChecked());
        intent.putExtra("position", mPosition);
        intent.putExtra("start_import", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same result as btnBack, except start_import is true, asking the caller to begin the import.
     */
    private void btnImport() {
        Intent intent = new Intent();
        intent.putExtra("checked", mImageItem.getChecked());
        intent.putExtra("position", mPosition);
        intent.putExtra("start_import", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Must run before setImage, since that method reads mImageItem and updateSelector reads the
     * views assigned here.
     */
    private void init() {
        Intent intent = getIntent();
        mImageItem = (ImageItem) intent.getSerializableExtra("imageItem");
        Bundle bundle = intent.getExtras();
        // Bundle.getInt gives 0 for a missing key, so the count starts at zero unless the caller
        // supplies it.
        mPosition = bundle.getInt("position");
        mCheckedItemCount = bundle.getInt("checkedItemCount");

        mTextView = (TextView) findViewById(R.id.imageTitle);
        if (mTextView != null)
            mTextView.setText(mImageItem.getTitle());

        mBtnBack = (ImageButton) findViewById(R.id.back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnBack();
            }
        });
        mBtnImport = findViewById(R.id.btnBottomDone);
        mBtnImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnImport();
            }
        });
        mBadgeImport = (TextView) findViewById(R.id.badgeBottomCount);
        mCheckBox = (CheckBox) findViewById(R.id.itemCheckBox);
        mCheckBox.setOnCheckedChangeListener(checkBoxListener);
        mCheckBox.setChecked(mImageItem.getChecked());
    }

    private CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mImageItem.setChecked(isChecked);
            // Example: with a count of 3, checking gives 4 and unchecking gives 2.
            mCheckedItemCount += isChecked ? 1 : -1;
            updateSelector();
        }
    };

    private void setImage() {
        int[] deviceScreenPixelSize = Util.getScreenSize(this);
        int width = deviceScreenPixelSize[0];
        int height = deviceScreenPixelSize[1];
        // Decodes the item's file using the screen's pixel width and height as the target size,
        // with no cache.
        mRotatedBitmap = ImageResizer.decodeSampledBitmapFromFileWithEXIF(mImageItem.getData(), width, height, null /*cache*/);
        ImageView imageView = (ImageView) findViewById(R.id.imageViewPhoto);
        imageView.setImageBitmap(mRotatedBitmap);

        // Refreshes the badge once the image is shown; the checkbox listener also calls this on
        // every change.
        updateSelector();
    }

    /**
     * Three bands: zero or less hides the badge and disables import, above 99 shows the above99
     * text, and anything else shows the number itself, so 7 shows "7".
     */
    private void updateSelector() {
        Log.d(TAG, "updateSelector");

        if (mCheckedItemCount <= 0) {
            if (mBadgeImport != null) {
                mBadgeImport.setText("");
                mBadgeImport.setVisibility(View.INVISIBLE);
            }
            if (mBtnImport != null)
                mBtnImport.setEnabled(false);
        } else if (mCheckedItemCount > 99) {
            if (mBadgeImport != null) {
                mBadgeImport.setText(R.string.above99);
                mBadgeImport.setVisibility(View.VISIBLE);
            }
            if (mBtnImport != null)
                mBtnImport.setEnabled(true);
        } else {
            if (mBadgeImport != null) {
                mBadgeImport.setText(String.valueOf(mCheckedItemCount));
                mBadgeImport.setVisibility(View.VISIBLE);
            }
            if (mBtnImport != null)
                mBtnImport.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        btnBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_image_activity);

        init();

        // Without storage permission the image is not loaded here; onRequestPermissionsResult
        // loads it once the permission is granted.
        if (PermissionCenter.isWriteStorageGranted(this))
            setImage();
        else
            PermissionCenter.request_WriteStorage_Permissions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRecycled check avoids recycling twice; the field stays null if the image was never
        // loaded.
        if(mRotatedBitmap != null && !mRotatedBitmap.isRecycled())
            mRotatedBitmap.recycle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        boolean PermissionsGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (PermissionsGranted)
                    setImage();
                else {
                    Toast.makeText(this, getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                    // On denial, starts the task returned for CameraUtil's camera activity class
                    // and closes this screen.
                    startActivity(PermissionCenter.getRestartActivityTask(this, CameraUtil.getCameraActivityClass()));
                    finish();
                }
                break;
        }
    }
}
