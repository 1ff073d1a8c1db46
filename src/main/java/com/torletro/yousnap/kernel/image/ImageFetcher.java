package com.torletro.yousnap.kernel.image;

import android.content.Context;

/**
 * The ImageWorker of the screens: every data value is a local file path, decoded by ImageResizer.
 */
public class ImageFetcher extends ImageResizer {

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }
}
