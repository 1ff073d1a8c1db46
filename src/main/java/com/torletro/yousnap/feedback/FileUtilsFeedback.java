/*
 * Static file helpers used by the feedback code: recursive deletion, picking a cache directory,
 * resolving a Google Drive content URI to its display name, and reading or writing UTF-8 text
 * files line by line. The read and write methods are marked @WorkerThread because they do blocking
 * I/O. They report failure by logging rather than by throwing.
 */
package com.torletro.yousnap.feedback;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.torletro.yousnap.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtilsFeedback {
    private static final String TAG = FileUtilsFeedback.class.getSimpleName();

    private FileUtilsFeedback() {
    }

    /**
     * Deletes a file or a directory tree depth first, and returns true only if everything was
     * removed, including dir itself. Once one child fails, success is false and the short-circuit
     * skips the remaining children, so dir is left in place. A null dir returns false.
     */
    public static boolean deleteRecursive(File dir) {
        boolean success = true;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!(success && deleteRecursive(file))) {
                        success = false;
                    }
                }
            }
        }

        return success && dir != null && dir.delete();
    }

    /**
     * Returns the external cache directory when external storage is mounted and emulated, and the
     * internal cache directory when it is mounted but not emulated. It returns null when external
     * storage is not mounted, so callers must check for null.
     */
    public static File getAvailableCacheDirectory(Context context) {
        File cacheDir = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        } else if (Environment.isExternalStorageEmulated()) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Queries the URI for display name and size and returns the display name from the first row;
     * column and arg serve as the selection and its arguments. When the query gives no cursor or
     * no rows, the URI's path is returned instead.
     */
    public static String getGoogleDriveColumn(Context context, Uri cloudUri, String column, String[] arg) {
        String result = null;
        String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(cloudUri, projection, column, arg, null);
        // Index 0 is DISPLAY_NAME in the projection above.
        int colmIdx = 0;
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(colmIdx);
            cursor.getLong(1);// Or do something with the size
        } else {  // it's not the google drive path
            result = cloudUri.getPath();
        }
        // The cursor is handed to IOUtil.closeIt on both paths, including when it is null.
        IOUtil.closeIt(cursor);
        return result;
    }

    /**
     * True only when the URI's authority equals the Google Drive documents provider. A URI with no
     * authority gives false.
     */
    public static boolean isGoogleDriveUri(Uri uri) {
        return ("com.google.android.apps.docs.storage".equals(uri.getAuthority()));
    }

    /**
     * Returns the file's lines, decoded as UTF-8 and without line terminators. A null or missing
     * file gives an immutable empty list. A read error is logged, and the lines read before it are
     * returned.
     */
    @WorkerThread
    public static List<String> readFromFile(File inputFile) {
        List<String> list = Collections.emptyList();
        if (inputFile != null && inputFile.exists()) {
            list = new ArrayList<>();
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(inputFile);
                inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                String tmp;

                while ((tmp = bufferedReader.readLine()) != null) {
                    list.add(tmp);
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read from file: " + inputFile.getAbsolutePath(), e);
            } finally {
                // All three wrappers are closed however the read loop ended.
                IOUtil.closeIt(fileInputStream, inputStreamReader, bufferedReader);
            }
        }
        return list;
    }

    /**
     * Writes each string followed by the platform line separator, UTF-8 encoded, either appending
     * or truncating. If the parent folder can't be created, that is only logged; opening the file
     * then fails and false is returned. With null contents the file is still opened, so without
     * append it is created or emptied, and true is returned.
     */
    @WorkerThread
    public static boolean writeToFile(File outputFile, boolean append, String[] contents) {
        if (!outputFile.getParentFile().exists()) {
            if (!outputFile.getParentFile().mkdirs()) {
                Log.w(TAG, "Cannot create folder: " + outputFile.getParent());
            }
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileOutputStream = new FileOutputStream(outputFile, append);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            if (contents == null) {
                return true;
            }
            for (String content : contents) {
                bufferedWriter.write(content);
                bufferedWriter.newLine();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write to file: " + outputFile.getAbsolutePath(), e);
            return false;
        } finally {
            IOUtil.closeIt(bufferedWriter, outputStreamWriter, fileOutputStream);
        }
    }
}
