/*
 * Runs MediaStore image queries on the calling thread and hands the rows out through callbacks.
 * getImagesAtFolder is the core: it narrows the rows with a path LIKE, keeps only files whose
 * parent is exactly the folder, and emits one onProgress per kept row before deliverComplete. A
 * trailing LIMIT in a sort order is cut off before the query and enforced by counting kept rows
 * instead. Folder listings group JPEG paths by parent directory, and the date lookup falls back
 * from DATE_TAKEN to DATE_MODIFIED to the file's own time.
 */
package com.torletro.yousnap.libraries;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.yousnap.libraries.callback.ProgressCallback;
import com.torletro.yousnap.libraries.callback.ResultCallback;
import com.torletro.yousnap.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Synchronous queries over the MediaStore images. Items are identified by their file path; a
 * folder is the parent directory of its files.
 */
public class MediaStoreLibrary {
    private static final String TAG = "MediaStoreLibrary";
    private static final String JPEG = "image/jpeg";
    private static final String JPEG_SELECTION = MediaStore.Images.Media.MIME_TYPE + " = ?";
    /** The provider refuses a LIMIT inside the sort order, so it is taken off and honoured here. */
    private static final Pattern LIMIT = Pattern.compile("\\s+LIMIT\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Cursor reads use fixed indices into this array: 0 id, 1 path, 2 taken, 3 modified, 4 width,
     * 5 height, 6 orientation, 7 bucket name; reordering it breaks toItem, dateTakenOf and the
     * folder listing.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

    private MediaStoreLibrary() {
    }

    public static void getAllImages(Context context, String selection, String selectionArg, String sortOrder,
                                    ProgressCallback<Void, Void, MediaItem> callback) {
        getImagesAtFolder(context, null, selection, selectionArg, sortOrder, callback);
    }

    /**
     * Lists the images whose parent folder is folderFullPath (every image when it is null).
     */
    public static void getImagesAtFolder(Context context, String folderFullPath, String selection,
                                         String selectionArg, String sortOrder,
                                         ProgressCallback<Void, Void, MediaItem> callback) {
        // The query gets the sort order without its LIMIT, while limitOf reads it from the
        // original: "date_taken DESC LIMIT 5" is sent as "date_taken DESC" and the loop stops
        // after 5 kept rows.
        Cursor cursor = query(context, folderFullPath, selection, selectionArg, stripLimit(sortOrder));
        if (cursor == null) {
            // On a failed query only the error is delivered; no onProgress or onComplete follows.
            callback.deliverError(null);
            return;
        }
        int limit = limitOf(sortOrder);
        try {
            int count = 0;
            // Only rows inside the folder count toward the limit, so subfolder rows matched by the
            // LIKE do not use it up.
            while (count < limit && cursor.moveToNext()) {
                if (inFolder(cursor.getString(1), folderFullPath)) {
                    callback.onProgress(toItem(cursor));
                    count++;
                }
            }
        } finally {
            cursor.close();
        }
        callback.deliverComplete(null);
    }

    public static void getAllImagesJPEG(Context context, String sortOrder,
                                        ProgressCallback<Void, Void, MediaItem> callback) {
        getAllImages(context, JPEG_SELECTION, JPEG, sortOrder, callback);
    }

    public static void getJpegsAtFolder(Context context, String folderFullPath, String sortOrder,
                                        ProgressCallback<Void, Void, MediaItem> callback) {
        getImagesAtFolder(context, folderFullPath, JPEG_SELECTION, JPEG, sortOrder, callback);
    }

    /**
     * One FolderItem per folder holding at least one JPEG, with its JPEG count. The source folder
     * of the app is left out.
     */
    public static void getImageFoldersJPEG(Context context, ResultCallback<List<FolderItem>, Void> callback) {
        // No folder filter and no sort order, so folders come out in the provider's default row
        // order.
        Cursor cursor = query(context, null, JPEG_SELECTION, JPEG, null);
        if (cursor == null) {
            callback.deliverError(null);
            return;
        }
        String sourceFolderPath = Util.getSourceFolderPath();
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Any path containing the app's source folder path is skipped, which drops its
                // subfolders too.
                if (path == null || path.contains(sourceFolderPath)) {
                    continue;
                }
                File folder = new File(path).getParentFile();
                if (folder == null) {
                    continue;
                }
                String folderPath = folder.getPath();
                Integer count = counts.get(folderPath);
                // count is read before the put, so it is null only on a folder's first file, and
                // only then is the name taken: a folder with 3 JPEGs ends with count 3 and the
                // name from its first row.
                counts.put(folderPath, count == null ? 1 : count + 1);
                if (count == null) {
                    String name = cursor.getString(7);
                    // Falls back to the directory's own name when BUCKET_DISPLAY_NAME is null or
                    // empty.
                    names.put(folderPath, TextUtils.isEmpty(name) ? folder.getName() : name);
                }
            }
        } finally {
            cursor.close();
        }
        List<FolderItem> folders = new ArrayList<>();
        // The LinkedHashMap keeps folders in the order their first file was met.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            folders.add(new FolderItem(names.get(entry.getKey()), entry.getKey(), entry.getValue()));
        }
        callback.deliverComplete(folders);
    }

    /**
     * The first JPEG of the folder in the given order, or null.
     */
    public static MediaItem getImageAtFolder(Context context, String folderFullPath, String sortOrder) {
        final MediaItem[] first = new MediaItem[1];
        // Any LIMIT already in sortOrder is removed so exactly one " LIMIT 1" remains, which
        // limitOf then reads as 1; a null order becomes just " LIMIT 1".
        getJpegsAtFolder(context, folderFullPath, (sortOrder == null ? "" : stripLimit(sortOrder)) + " LIMIT 1",
                new ProgressCallback<Void, Void, MediaItem>() {
                    @Override
                    public void onProgress(MediaItem item) {
                        // The callback is built without a Handler, so it runs inside
                        // getJpegsAtFolder and first[0] is set before the return below; on a
                        // failed query it stays null.
                        first[0] = item;
                    }

                    @Override
                    public void onComplete(Void result) {
                    }

                    @Override
                    public void onError(Void error) {
                    }
                });
        return first[0];
    }

    /**
     * The date the image at path was taken; the file's last-modified time, or now, when the
     * MediaStore does not know it.
     */
    public static Date getImageTakenDateFromPath(Context context, String path) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long taken = dateTakenOf(cursor);
                if (taken > 0) {
                    return new Date(taken);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getImageTakenDateFromPath: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // File.lastModified gives 0 when the file cannot be read, which leads to the current time.
        long modified = path == null ? 0 : new File(path).lastModified();
        return new Date(modified > 0 ? modified : System.currentTimeMillis());
    }

    /** The query, or null when the provider fails or refuses it. */
    private static Cursor query(Context context, String folderFullPath, String selection, String selectionArg,
                                String sortOrder) {
        // Arguments must follow the placeholders' order: the caller's selection argument first,
        // the LIKE argument last.
        List<String> args = new ArrayList<>();
        if (selectionArg != null) {
            args.add(selectionArg);
        }
        if (folderFullPath != null) {
            // LIKE narrows the rows; inFolder keeps only the folder's own files.
            String like = MediaStore.Images.Media.DATA + " LIKE ?";
            selection = TextUtils.isEmpty(selection) ? like : "(" + selection + ") AND " + like;
            // In LIKE, % matches any tail, deeper folders included, and any _ or % in the folder
            // path acts as a wildcard too; inFolder undoes both.
            args.add(folderFullPath + "/%");
        }
        try {
            return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    selection, args.isEmpty() ? null : args.toArray(new String[args.size()]), sortOrder);
        } catch (RuntimeException e) {
            Log.e(TAG, "query: " + e);
            return null;
        }
    }

    private static boolean inFolder(String path, String folderFullPath) {
        // A null folder accepts every row; otherwise the parent directory must equal the folder
        // exactly, so "/a/b" keeps "/a/b/x.jpg" but not "/a/b/c/x.jpg" or "/a/bc/x.jpg".
        return folderFullPath == null || (path != null && folderFullPath.equals(new File(path).getParent()));
    }

    private static String stripLimit(String sortOrder) {
        // Only a numbered LIMIT at the very end is removed; the rest of the order is left as is.
        return sortOrder == null ? null : LIMIT.matcher(sortOrder).replaceFirst("");
    }

    private static int limitOf(String sortOrder) {
        Matcher m = sortOrder == null ? null : LIMIT.matcher(sortOrder);
        // Without a trailing LIMIT the count is unbounded.
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
    }

    private static long dateTakenOf(Cursor cursor) {
        // DATE_TAKEN is already in milliseconds; DATE_MODIFIED is in seconds, so 2 becomes 2000.
        long taken = cursor.isNull(2) ? 0 : cursor.getLong(2);
        return taken > 0 ? taken : cursor.getLong(3) * 1000;
    }

    private static MediaItem toItem(Cursor cursor) {
        return new MediaItem(cursor.getLong(0), cursor.getString(1), dateTakenOf(cursor),
                cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
    }
}
