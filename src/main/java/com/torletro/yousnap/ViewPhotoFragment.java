/*
 * One page of a photo viewer that shows a single image file in a zoomable view. newInstance stores
 * the path and page position as arguments, and onCreate reads them back and records the file's
 * modification time. The view is looked up in onViewCreated, and onActivityCreated, which runs
 * afterwards, asks the host ViewPhotoActivity's shared ImageFetcher to load into it. A granted
 * storage permission repeats that load, a denial closes the host, and onDestroy cancels pending
 * work and clears the drawable.
 */
package com.torletro.yousnap;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.kernel.image.ImageWorker;
import com.torletro.yousnap.util.permission.PermissionCenter;
import com.torletro.yousnap.view.tiv.TouchImageView;

import java.io.File;

public class ViewPhotoFragment extends BaseFragmentV4 {
    private static final String IMAGE_DATA_URL = "image_data_url";
    private static final String IMAGE_DATA_POSITION = "image_data_position";

    private String mImageUrl = null;
    /**
     * File.lastModified gives 0 when the file does not exist or cannot be read.
     */
    private long mLastModified = 0;
    private int mPosition = -1;
    private TouchImageView mImageView = null;
    private ImageFetcher mImageFetcher = null;

    /**
     * Values go into the arguments Bundle rather than fields, so they survive the framework
     * recreating the fragment.
     */
    public static ViewPhotoFragment newInstance(String imageUrl, int position) {
        final ViewPhotoFragment f = new ViewPhotoFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_URL, imageUrl);
        args.putInt(IMAGE_DATA_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.viewphoto_pageitem;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when hosted by ViewPhotoActivity; under any other host the page stays empty
        // and mImageFetcher stays null.
        if (ViewPhotoActivity.class.isInstance(getActivity())) {
            mImageFetcher = ((ViewPhotoActivity)getActivity()).getImageFetcher();
            mImageFetcher.loadImage(mImageUrl, mImageView, -1);
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_URL) : null;
        // Without arguments the position falls back to -1, matching the field's initial value.
        mPosition = getArguments() != null ? getArguments().getInt(IMAGE_DATA_POSITION) : -1;
        if (mImageUrl != null)
            mLastModified = (new File(mImageUrl)).lastModified();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Stops any pending load aimed at this view and drops its image so a destroyed page no
            // longer holds the bitmap.
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean PermissionsGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case PermissionCenter.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (PermissionsGranted) {
                    if (ViewPhotoActivity.class.isInstance(getActivity())) {
                        mImageFetcher = ((ViewPhotoActivity)getActivity()).getImageFetcher();
                        mImageFetcher.loadImage(mImageUrl, mImageView, -1);
                        mImageFetcher.setExitTasksEarly(false);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.storage_required_to_browse_images), Toast.LENGTH_LONG).show();
                    // A denial ends the whole viewer, not just this page.
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Only the view lookup happens here; loading waits for onActivityCreated.
        mImageView = (TouchImageView) view.findViewById(R.id.imageViewPhoto);
    }
}
