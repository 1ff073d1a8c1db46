/*
 * Dialog shown while photos are imported, displaying a thumbnail of the current image, a progress
 * title and a cancel button that closes it. The caller feeds it either a ready bitmap or a file
 * path; for paths the dialog decodes and owns the thumbnail, and frees the previous one before
 * each new decode.
 */
package com.torletro.yousnap.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageResizer;

public class CustomImportDialog extends Dialog implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "CustomImportDialog";

    private Context mContext = null;

    private Button mBtnCancel = null;

    private ImageView mImportImage = null;

    /**
     * Only bitmaps decoded by setFilePathImage are stored here, so recycleThumbBitmap never
     * touches one passed to setBitmapImage.
     */
    private Bitmap mThumbBitmap = null;


    //
    // Constructor
    //
    public CustomImportDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.custom_import_dialog);

        mImportImage = (ImageView) findViewById(R.id.importImage);

        //
        // Set click handler
        //
        mBtnCancel = (Button)findViewById(R.id.importCancel);
        mBtnCancel.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dialog.onBackPressed only cancels a cancelable dialog; the extra dismiss closes it
        // either way.
        dismiss();
    }

    // ----------------------------------------------------
    // Event listeners.
    // ----------------------------------------------------
    // Implemented View.OnClickListener.
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.importCancel:
                dismiss();
                break;

        }
    }

    // ----------------------------------------------------
    // Present helper.- bitmap & texts
    // ----------------------------------------------------
    // General.
    public void recycleThumbBitmap() {
        // The null and recycled checks let repeated calls do nothing after the first.
        if (mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
            mThumbBitmap.recycle();
            mThumbBitmap = null;
            System.gc();
        }
    }

    // Import image.
    public void setBitmapImage(Bitmap thumb) {

        mImportImage.setImageBitmap(thumb);
        mImportImage.invalidate();
    }

    public void setFilePathImage(String imgPath) {

        int thumbSize = mContext.getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);

        // Recycling before decoding releases the old thumbnail's memory first; the decode is
        // bounded by the square thumbnail dimension.
        recycleThumbBitmap();
        mThumbBitmap = ImageResizer.decodeSampledBitmapFromFileWithEXIF(imgPath, thumbSize, thumbSize, null);

        mImportImage.setImageBitmap(mThumbBitmap);
        mImportImage.invalidate();
    }

    // Import title.
    public void setImportTitle(String current, String total) {
        String title;

        title = mContext.getResources().getString(R.string.importing_photos);
        // For current 3 and total 10 the title becomes the localized text followed by (3/10).
        title += " (" + current + "/" + total + ")";
        setTitle(title);
    }
}
