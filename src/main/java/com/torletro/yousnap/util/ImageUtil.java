package com.torletro.yousnap.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    private ImageUtil() {
    }

    /**
     * The rotation that the file's EXIF orientation asks for, in degrees (0, 90, 180 or 270).
     */
    public static int getExifOrientation(String path) {
        if (path == null)
            return 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "getExifOrientation: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Writes a rotation in degrees into the file's EXIF orientation tag.
     */
    public static boolean setExifOrientation(String path, int degrees) {
        if (path == null)
            return false;
        int orientation;
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "setExifOrientation: " + e.getMessage());
            return false;
        }
    }

    /**
     * The image's size as it is shown: width and height swap when EXIF rotates it by 90 or 270.
     */
    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int degrees = getExifOrientation(path);
        if (degrees == 90 || degrees == 270)
            return new Point(options.outHeight, options.outWidth);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Writes JPEG bytes as folder/fileName, creating the folder. Returns the full path, or null
     * when the file can't be written.
     */
    public static String saveByteBufferAsPhoto(byte[] jpeg, String folder, String fileName) {
        File dir = new File(folder);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "saveByteBufferAsPhoto: " + e.getMessage());
            return null;
        } finally {
            IOUtil.closeIt(out);
        }
    }

    /**
     * The file path behind a file:// or a media store content:// Uri, or null.
     */
    public static String GetRealPathFromURI(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            } catch (Exception e) {
                Log.e(TAG, "GetRealPathFromURI: " + e.getMessage());
            } finally {
                IOUtil.closeIt(cursor);
            }
            return null;
        }
        return uri.getPath();
    }

    /**
     * Sets a screen background decoded no larger than the screen, to spare memory. Drawables that
     * are not bitmaps are set as they are.
     */
    public static void setBackground(View root, Context context, Resources res, int drawableId) {
        if (root == null)
            return;
        int[] screen = Util.getScreenSize(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawableId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            root.setBackgroundResource(drawableId);
            return;
        }
        int sampleSize = 1;
        while (screen[0] > 0 && screen[1] > 0
                && options.outWidth / (sampleSize * 2) >= screen[0] && options.outHeight / (sampleSize * 2) >= screen[1])
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId, options);
        if (bitmap == null)
            root.setBackgroundResource(drawableId);
        else
            root.setBackgroundDrawable(new BitmapDrawable(res, bitmap));
    }

    /**
     * Releases a view tree's drawables: clears background callbacks and removes the children.
     */
    public static void unbindDrawables(View view) {
        if (view == null)
            return;
        Drawable background = view.getBackground();
        if (background != null)
            background.setCallback(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                unbindDrawables(group.getChildAt(i));
            if (!(view instanceof AdapterView))
                group.removeAllViews();
        }
    }
}
