/*
 * Caches Google Drive photos as PNG files in a 'FromDrive' folder under the external cache
 * directory, so feedback can attach them by file path. The save method names each copy after the
 * Drive display name and reuses a copy that already exists. clearDriveCache deletes the whole
 * folder, and getCacheFolder recreates it on next use.
 */
package com.torletro.yousnap.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.yousnap.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This is mainly use by Feedback, it's used for attach local/Google Drive photo.
 */
class ImageUtilForGoogleDrive {
    private static final String TAG = ImageUtilForGoogleDrive.class.getSimpleName();

    private static final String CACHE_FOLDER_NAME = "FromDrive";

    private ImageUtilForGoogleDrive() {
    }

    static void clearDriveCache(Context context) {
        FileUtilsFeedback.deleteRecursive(getCacheFolder(context));
    }

    /**
     * Creates the folder if it is missing; a mkdirs failure is not reported.
     */
    private static File getCacheFolder(Context context) {
        File cacheFolder = new File(context.getExternalCacheDir(), CACHE_FOLDER_NAME);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }

    /**
     * Save the photo in Google Drive with PNG format in cache folder.
     *
     * @param context
     * @param uri of photo in Google Drive.
     * @return null if the bitmap can't be read or saved, otherwise the absolute path of the cached file.
     */
    static String saveGoogleDrivePhotoAsPNGInCacheFolder(Context context, Uri uri) {
        String photoPath = null;
        // getGoogleDriveColumn returns the display name, or the URI path when the query finds
        // nothing.
        String nameDrivePhoto = new File(FileUtilsFeedback.getGoogleDriveColumn(context, uri, null, null)).getName();
        // Replaces the text after the last dot: 'photo.jpg' becomes 'photo.png', and a name with
        // no dot becomes just 'png'.
        String newName = nameDrivePhoto.substring(0, nameDrivePhoto.lastIndexOf('.') + 1) + "png";
        File newFile = new File(getCacheFolder(context), newName);
        // An existing copy with this name is reused as is, without reading the URI again.
        if (newFile.exists()) {
            photoPath = newFile.getAbsolutePath();
        } else {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (IOException e) {
                Log.e(TAG, "Cannot getBitmap from uri: " + uri, e);
                return photoPath;
            }

            if (bitmap == null) {
                Log.e(TAG, "Null returned when getBitmap from uri: " + uri);
                return photoPath;
            }

            FileOutputStream fos = null;
            try {
                newFile.createNewFile();
                fos = new FileOutputStream(newFile);
                // PNG is lossless, so the quality argument 0 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                // Registers the new file with the media scanner as image/png.
                MediaScannerConnection.scanFile(context, new String[]{newFile.getAbsolutePath()}, new String[]{"image/png"}, null);

            } catch (IOException e) {
                Log.e(TAG, "Cannot create new file: " + newFile.getAbsolutePath() + " from uri: " + uri, e);
                // A failed write deletes the partial file, and the method returns null.
                newFile.delete();
                return photoPath;
            } finally {
                IOUtil.closeIt(fos);
            }
            photoPath = newFile.getAbsolutePath();
        }
        return photoPath;
    }
}
