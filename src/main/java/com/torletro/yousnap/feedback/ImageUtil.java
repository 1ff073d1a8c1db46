/*
 * Turns an image into a feedback attachment and measures images. The Uri path loads the full
 * bitmap through MediaStore and scales it down to fit a 1920x1080 box in its own orientation. It
 * then writes a quality-70 JPEG into the app cache, resets its EXIF orientation and size, and
 * wraps the file with FeedbackData.readFileAsAttachment, returning null on any failure.
 * getImageSize takes dimensions from the media store item when one exists, and otherwise decodes
 * only the bounds of a file path.
 */
package com.torletro.yousnap.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.yousnap.App;
import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class ImageUtil {
    private ImageUtil() {

    }

    /**
     * Retrieve bitmap from uri, shrink it if needed and save to file as JPEG
     *
     * @param uri image location
     * @return attachment file instance
     */
    static FeedbackData.AttachmentFile compressAsAttachment(Uri uri) {
        FeedbackData.AttachmentFile attFile = null;
        if (null != uri) {
            try {
                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(App.getContext().getContentResolver(), uri);
                if (null != originalBitmap) {
                    attFile = compressAsAttachment(originalBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return attFile;
    }

    /**
     * Returns null when shrinking yields no bitmap, when JPEG compression fails, or when an
     * IOException or OutOfMemoryError occurs.
     */
    private static FeedbackData.AttachmentFile compressAsAttachment(Bitmap bitmap) {

        FeedbackData.AttachmentFile attFile = null;
        bitmap = shrinkBitmapIfLargerSize(bitmap, 1920f, 1080f);
        if (null != bitmap) {
            String filepath = getCachePath(".jpg");
            try {
                FileOutputStream fos = new FileOutputStream(filepath);
                // The stream is closed on both branches before ExifInterface reopens the file by
                // path.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
                    IOUtil.closeIt(fos);
                } else {
                    IOUtil.closeIt(fos);
                    ExifInterface exif = new ExifInterface(filepath);
                    // Orientation is reset to undefined, and width and length are set to the
                    // scaled bitmap's size, so the saved EXIF describes the re-encoded pixels.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
                    exif.saveAttributes();
                    attFile = FeedbackData.readFileAsAttachment(filepath);
                }
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return attFile;
    }

    /**
     * Builds a path in the app cache directory named 'YSP_' plus a timestamp to the millisecond
     * plus ext, such as '.jpg'.
     */
    private static String getCachePath(String ext) {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return App.getContext().getCacheDir().toString() + File.separator + "YSP_" + timeStamp + ext;
    }

    /**
     * Try to get image size for feedback.
     *
     * @param uriPhoto       Given URI of image from which size will be retrieve.
     * @param originalUriPath Given File path of image from which size will be retrieve if URI can't work or return null.
     */
    public static Point getImageSize(Uri uriPhoto, String originalUriPath) {
        // For an orientation of 90 or 270, the media item's width and height are swapped, so a
        // 4000x3000 item rotated 90 reports 3000x4000. With no media item, the file at
        // originalUriPath is measured instead.
        Context cxt = App.getContext();
        MediaItem mediaItem = ContentUtils.getMediaItemFromUri(cxt, uriPhoto);

        Point retPoint = new Point();
        if (mediaItem == null) {
            retPoint = ImageUtil.getPictureWidthHeight(originalUriPath);
        } else {
            retPoint.x = mediaItem.getWidth();
            retPoint.y = mediaItem.getHeight();

            int orientation = mediaItem.getOrientation();
            if (orientation == 90 || orientation == 270) {
                retPoint.x = mediaItem.getHeight();
                retPoint.y = mediaItem.getWidth();
            }
        }
        return retPoint;
    }

    /**
     * Try to get image width and height for feedback.
     */
    public static Point getPictureWidthHeight(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. If the file
        // can't be decoded, both are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Landscape images are fitted into maxW by maxH, and all others, including square ones, into
     * maxH by maxW, using the smaller of the two ratios. Example: 4000x3000 gives 1920/4000=0.48
     * and 1080/3000=0.36, so the scale is 0.36 and the result is 1440x1080; 3000x4000 becomes
     * 1080x1440. An image already inside the box is returned unchanged.
     */
    private static Bitmap shrinkBitmapIfLargerSize(Bitmap bitmap, final float maxW, final float maxH) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = 1f;
        float scaleHeight = 1f;
        if (width > height) {
            if (width > maxW) {
                scaleWidth = maxW / width;
            }
            if (height > maxH) {
                scaleHeight = maxH / height;
            }
        } else {
            if (height > maxW) {
                scaleWidth = maxW / height;
            }
            if (width > maxH) {
                scaleHeight = maxH / width;
            }
        }
        float scale = Math.min(scaleWidth, scaleHeight);
        if (scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Filtering is on so the downscaled pixels are smoothed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }
}
