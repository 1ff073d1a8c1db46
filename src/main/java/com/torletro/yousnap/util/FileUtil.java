/*
 * File helpers over plain paths: copying, deleting, renaming, moving and listing the JPEG or PDF
 * files of a folder, plus media-store scans. Deletes and moves pass each changed path to scanFile,
 * so media-store queries see the change. One private listing routine filters files by extension
 * and feeds the emptiness checks, the latest-file lookup and both moves.
 * moveJPEGFilesBetweenFolders works on ThreadUtil.cachedThreadPool, while the other methods run on
 * the caller's thread; the listeners of deleteFiles and moveJPEGFilesBetweenFolders are posted to
 * the main looper.
 */
package com.torletro.yousnap.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torletro.yousnap.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * How long a scan listener waits for the scanner before it is called with a null Uri.
     */
    private static final long SCAN_TIMEOUT_MS = 3000;

    public interface FileUtilCallback {
        void onFileMoved(Boolean result);
    }

    private FileUtil() {
    }

    /**
     * Copies src to dst, creating dst's folder. Copying a file onto itself leaves it as it is.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Canonical paths catch one file reached by two spellings; without this check, opening
            // the FileOutputStream would truncate the source before it is read, and the result is
            // true only if the file exists.
            if (src.getCanonicalPath().equals(dst.getCanonicalPath()))
                return src.exists();
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int n;
            // The loop stops when read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + e.getMessage());
            return false;
        } finally {
            IOUtil.closeIt(in, out);
        }
    }

    public static boolean copyFile(String src, String dst) {
        return copyFile(new File(src), new File(dst));
    }

    /**
     * Deletes the file and tells the media store that it is gone.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists())
            return false;
        // The scan runs only after a real delete, so the store drops the row of a file that is
        // gone.
        boolean deleted = file.delete();
        if (deleted)
            scanFile(file.getPath());
        return deleted;
    }

    /**
     * Deletes every path (nulls skipped), then calls the listener once on the UI thread.
     */
    public static void deleteFiles(String[] paths, final Util.OnDeleteCompleteListener listener) {
        if (paths != null) {
            for (String path : paths) {
                if (path != null)
                    deleteFile(new File(path));
            }
        }
        if (listener != null) {
            // The listener is posted even when paths is null or some deletes failed; it is not
            // told which ones failed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeleteComplete();
                }
            });
        }
    }

    public static boolean renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        // Unlike moveFile, this has no copy fallback: a rename the file system refuses just gives
        // false.
        return oldFile.exists() && oldFile.renameTo(new File(newPath));
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Strips the characters a file name can't hold: \ / : * ? " < > |
     */
    public static String removeReservedString(String name) {
        if (name == null)
            return "";
        // The Java literal "\\\\" is one escaped backslash in the regex, and the other characters
        // are literal inside the class; for example "a/b:c?.pdf" becomes "abc.pdf".
        return name.replaceAll("[\\\\/:*?\"<>|]", "");
    }

    public static void scanFile(String path) {
        scanFile(path, null);
    }

    /**
     * Asks the media scanner to scan path. The listener is called once: with the scanner's answer,
     * or with a null Uri when the scan can't start or gives no answer within SCAN_TIMEOUT_MS.
     */
    public static void scanFile(final String path, final MediaScannerConnection.OnScanCompletedListener listener) {
        // The scanner, the catch branch and the timeout can each answer; compareAndSet lets only
        // the first one through, so the listener is called exactly once.
        final AtomicBoolean answered = new AtomicBoolean(false);
        final MediaScannerConnection.OnScanCompletedListener once = (listener == null) ? null
                : new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                if (answered.compareAndSet(false, true))
                    listener.onScanCompleted(scannedPath, uri);
            }
        };
        try {
            MediaScannerConnection.scanFile(App.getContext(), new String[]{path}, null, once);
        } catch (Exception e) {
            Log.e(TAG, "scanFile failed: " + e.getMessage());
            if (once != null)
                once.onScanCompleted(path, null);
        }
        if (once != null) {
            // The timeout is posted even after a quick answer; it is then dropped by the answered
            // flag.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    once.onScanCompleted(path, null);
                }
            }, SCAN_TIMEOUT_MS);
        }
    }

    private static boolean hasExtension(String name, String... extensions) {
        // Lowercasing makes ".JPG" and ".Jpeg" match the lowercase extensions.
        String lower = name.toLowerCase();
        for (String extension : extensions) {
            if (lower.endsWith(extension))
                return true;
        }
        return false;
    }

    private static File[] listFiles(String folder, final String... extensions) {
        if (folder == null)
            return new File[0];
        File[] files = new File(folder).listFiles();
        // File.listFiles gives null for a missing path, a path that is not a folder, or a read
        // error; all three count as empty.
        if (files == null)
            return new File[0];
        // Matches are packed to the front of the same array and the first count entries are copied
        // out; for example [a.jpg, sub, b.JPEG] gives count 2.
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && hasExtension(files[i].getName(), extensions))
                files[count++] = files[i];
        }
        File[] result = new File[count];
        System.arraycopy(files, 0, result, 0, count);
        return result;
    }

    /**
     * True for a null or missing folder, and for a folder with no JPEG file.
     */
    public static boolean isFolderEmptyWithJPEGFiles(String folder) {
        return listFiles(folder, ".jpg", ".jpeg").length == 0;
    }

    public static boolean isFolderEmptyWithPDFFiles(String folder) {
        return listFiles(folder, ".pdf").length == 0;
    }

    /**
     * The most recently modified JPEG in the folder, or null when it has none.
     */
    public static File getLatestJPGFile(File folder) {
        File latest = null;
        for (File file : listFiles(folder == null ? null : folder.getPath(), ".jpg", ".jpeg")) {
            // Strictly greater keeps the first of equal times, and File.listFiles promises no
            // order.
            if (latest == null || file.lastModified() > latest.lastModified())
                latest = file;
        }
        return latest;
    }

    private static boolean moveFile(File file, String toFolder) {
        new File(toFolder).mkdirs();
        File target = new File(toFolder, file.getName());
        // A rename is tried first, then copy plus delete, for example across storage volumes; if
        // the copy works but the delete fails, the result is false and both files remain.
        boolean moved = file.renameTo(target) || (copyFile(file, target) && file.delete());
        if (moved) {
            // Both paths are scanned so the store drops the old entry and adds the new one.
            scanFile(file.getPath());
            scanFile(target.getPath());
        }
        return moved;
    }

    /**
     * Moves the JPEGs of one folder into another in the background; the callback runs on the UI
     * thread with true when every file moved.
     */
    public static void moveJPEGFilesBetweenFolders(final String fromFolder, final String toFolder, final FileUtilCallback callback) {
        ThreadUtil.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                // The non-short-circuit &= still tries every file after a failure; a folder with
                // no JPEGs gives true.
                for (File file : listFiles(fromFolder, ".jpg", ".jpeg"))
                    result &= moveFile(file, toFolder);
                final boolean allMoved = result;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFileMoved(allMoved);
                        }
                    });
                }
            }
        });
    }

    public static void movePDFFilesInFolder(String fromFolder, String toFolder) {
        // Per-file results are ignored, and this runs on the caller's thread.
        for (File file : listFiles(fromFolder, ".pdf"))
            moveFile(file, toFolder);
    }
}
