/*
 * Turns a local image path into a bitmap decoded only as large as the target size needs, then
 * rotated. A bounds-only decode reads the image size, calculateInSampleSize picks a power-of-two
 * step, and a second decode samples the pixels at that step. processBitmap is the background step
 * ImageWorker calls. cacheKeySize puts the target size into the cache key, so one file shown at
 * two sizes gets two entries.
 */
package com.torletro.yousnap.kernel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.torletro.yousnap.util.ImageUtil;

/**
 * An ImageWorker that decodes local image files, sampled down to the requested size and rotated.
 */
public class ImageResizer extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    @Override
    protected String cacheKeySize() {
        return mImageWidth + "x" + mImageHeight;
    }

    @Override
    protected Bitmap processBitmap(Object data, int orientation) {
        // data is used in its string form, so a String path or a File both resolve to the path.
        String path = String.valueOf(data);
        Bitmap bitmap = decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
        return rotate(bitmap, orientation == -1 ? ImageUtil.getExifOrientation(path) : orientation);
    }

    /** Decodes path sampled down to about reqWidth x reqHeight, rotated by its EXIF orientation. */
    public static Bitmap decodeSampledBitmapFromFileWithEXIF(String path, int reqWidth, int reqHeight,
                                                             ImageCache cache) {
        return rotate(decodeSampledBitmapFromFile(path, reqWidth, reqHeight), ImageUtil.getExifOrientation(path));
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of 2 (at least 1) that keeps both sides of the decoded image at or above
     * the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000 x 3000 image with a 1000 x 1000 request gives halves of 2000 and 1500.
        // The step doubles to 2, then stops because 1500 / 2 = 750 is not above 1000, so the
        // decode is 2000 x 1500. An undecodable file has negative sizes and keeps 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // A failed decode (null) passes through. Any multiple of 360, including 0 and -360,
        // returns the bitmap unchanged.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the same object. Otherwise the input is recycled, so callers
        // must use only the returned bitmap.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
