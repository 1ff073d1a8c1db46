/*
 * Shows one PDF page as a bitmap in a TouchImageView, with the page index taken from the arguments
 * set by newInstance. After the view exists, onActivityCreated asks the hosting PDFViewerActivity
 * for its PDFHandler and sets the rendered page; under any other host nothing is rendered. A
 * storage permission grant renders the page again, while a denial shows a toast and finishes the
 * activity.
 */
package com.torletro.yousnap;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.torletro.yousnap.kernel.pdf.PDFHandler;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.tiv.TouchImageView;

public class PDFViewerFragment extends BaseFragmentV4 {
    private static final String IMAGE_DATA_POSITION = "image_data_position";
    /**
     * Page index from the arguments, or -1 when none were supplied.
     */
    private int mPosition = -1;
    /**
     * Set in onViewCreated, which runs before onActivityCreated, so rendering there can use it.
     */
    private TouchImageView mImageView = null;

    /**
     * Factory method to generate a new instance of the fragment given a page position.
     *
     * @param position Page position to render
     * @return A new instance of PDFViewerFragment with the position in its arguments
     */
    public static PDFViewerFragment newInstance(int position) {
        final PDFViewerFragment f = new PDFViewerFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_POSITION, position);
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public PDFViewerFragment() {
    }

    @Override
    protected int getContentViewId() {
        return R.layout.viewphoto_pageitem;
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Renders only under PDFViewerActivity and relies on that activity's handler being open by
        // now.
        if (PDFViewerActivity.class.isInstance(getActivity())) {
            PDFHandler pdfHandler = ((PDFViewerActivity)getActivity()).getPDFHandler();
            Bitmap bitmap = pdfHandler.renderPage(mPosition);
            mImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = (getArguments() != null) ? getArguments().getInt(IMAGE_DATA_POSITION) : -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean bGranted = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array counts as denied.
        bGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (bGranted) {
                    // Same rendering as in onActivityCreated, repeated once access is granted.
                    if (PDFViewerActivity.class.isInstance(getActivity())) {
                        PDFHandler pdfHandler = ((PDFViewerActivity) getActivity()).getPDFHandler();
                        Bitmap bitmap = pdfHandler.renderPage(mPosition);
                        mImageView.setImageBitmap(bitmap);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Looks up the image view in the inflated page layout.
        mImageView = (TouchImageView) v.findViewById(R.id.imageViewPhoto);
    }

}
