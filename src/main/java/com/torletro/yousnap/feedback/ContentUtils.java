/*
 * Turns a content or file URI into a filesystem path or a MediaStore image record.
 * getMediaFilePath returns file URI paths directly. It sorts document URIs by their provider
 * authority into either a path or a MediaStore query, and sends other content URIs straight to
 * getDataColumn. getMediaItemFromUri queries a single image row. Each cursor is closed in a
 * finally block, and query failures come back as null rather than as exceptions.
 */
package com.torletro.yousnap.feedback;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.torletro.yousnap.libraries.MediaItem;
import com.torletro.yousnap.util.IOUtil;

/**
 * Resolves the URIs that an image picker hands back to files and media rows.
 */
class ContentUtils {
    /**
     * These are the document authorities getMediaFilePath can resolve; a document URI from any
     * other provider gives null.
     */
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    private ContentUtils() {
    }

    /**
     * @return the file path behind a file:// URI, a media or downloads content URI, or a document
     * of the storage, downloads or media providers; null when it can't be told
     */
    static String getMediaFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
                // The limit of 2 keeps any colons after the first inside the path. For example,
                // "primary:DCIM/a.jpg" becomes DCIM/a.jpg under the external storage directory,
                // while a volume other than primary gives null.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if (DOWNLOADS_DOCUMENTS.equals(authority)) {
                // A download id that starts with "raw:" carries the path itself, which is returned
                // without a query.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                // Otherwise the id must be numeric and is appended to the public downloads URI; a
                // non-numeric id gives null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (MEDIA_DOCUMENTS.equals(authority)) {
                // The id has the form type:rowId; for example, "image:42" queries the external
                // images table for _id 42.
                String[] split = docId.split(":", 2);
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return split.length > 1
                        ? getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]})
                        : null;
            }
            return null;
        }
        // A plain content URI that is not a document is asked for its data column directly.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * @return the MediaStore row of an image URI, or null when there is none or its size is unknown
     */
    static MediaItem getMediaItemFromUri(Context context, Uri uri) {
        // Only content URIs can be queried here; a file URI gives null.
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Columns are read by index in projection order, so changing the projection means
            // changing these indexes too.
            int width = cursor.getInt(3);
            int height = cursor.getInt(4);
            // A row whose width or height is zero or negative counts as no item.
            if (width <= 0 || height <= 0) {
                return null;
            }
            return new MediaItem(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                    width, height, cursor.getInt(5));
        } catch (RuntimeException e) {
            return null;
        } finally {
            IOUtil.closeIt(cursor);
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            // Only the first row's data column is read; a null or empty cursor falls through to
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            IOUtil.closeIt(cursor);
        }
        return null;
    }
}
