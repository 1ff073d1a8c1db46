/*
 * Keeps decoded bitmaps in two layers that share one key string. The memory layer is an LruCache
 * of drawables measured in KB. The disk layer is a DiskLruCache holding JPEG copies, stored under
 * the MD5 hex of the same key. getInstance ties one cache to a retained fragment tagged by the
 * disk folder name. initDiskCache is run off the UI thread to open the disk layer, and
 * getBitmapFromDiskCache blocks until that has happened. Every disk operation, including flush and
 * close, holds mDiskCacheLock, so they never overlap.
 */
package com.torletro.yousnap.kernel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache of the decoded bitmaps of an ImageWorker. The memory cache lives in a
 * retained headless fragment, so it survives configuration changes.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    /**
     * The disk cache is opened with one value per entry, so each entry's only stream is at index
     * 0.
     */
    private static final int DISK_CACHE_INDEX = 0;

    private final ImageCacheParams mCacheParams;
    private LruCache<String, BitmapDrawable> mMemoryCache;
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until the first initDiskCache finishes, whether or not opening succeeded; disk
     * readers wait on mDiskCacheLock while it is true.
     */
    private boolean mDiskCacheStarting = true;

    private ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Sizes are in KB to match memCacheSize. For example, a 1000 x 800 ARGB_8888
                // bitmap is 3,200,000 bytes, or 3125 KB, so the default 5120 KB cache holds one of
                // them. Each entry counts as at least 1.
                return Math.max(1, bitmap == null ? 0 : bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept by the retained fragment of fragmentManager, created on first use.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        // Caches with different folder names get separate fragments. For a name already in use,
        // the existing cache is returned and cacheParams is ignored.
        String tag = TAG + ":" + cacheParams.diskCacheDir.getName();
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        // A retained fragment keeps this field across activity recreation, so the same cache is
        // reused instead of rebuilt.
        if (fragment.mImageCache == null) {
            fragment.mImageCache = new ImageCache(cacheParams);
        }
        return fragment.mImageCache;
    }

    /** Opens the disk cache; runs on a background thread. */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            // Opening only when there is no handle or it is closed makes repeated calls harmless
            // and allows reopening after close().
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File dir = mCacheParams.diskCacheDir;
                if (dir.exists() || dir.mkdirs()) {
                    // The cache opens only when free space exceeds diskCacheSize. Otherwise
                    // mDiskLruCache stays null and all disk calls do nothing or return null.
                    if (getUsableSpace(dir) > mCacheParams.diskCacheSize) {
                        try {
                            mDiskLruCache = DiskLruCache.open(dir, 1, 1, mCacheParams.diskCacheSize);
                        } catch (IOException e) {
                            Log.e(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Cleared even after a failed open, so waiting readers are released and see a null
            // cache instead of blocking forever.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, BitmapDrawable value) {
        if (data == null || value == null) {
            return;
        }
        // The memory copy is stored outside the lock, so it is available even while the disk cache
        // is still opening.
        mMemoryCache.put(data, value);
        synchronized (mDiskCacheLock) {
            // If the disk cache is not open yet, or failed to open, this bitmap is kept only in
            // memory and is never written to disk later.
            if (mDiskLruCache == null) {
                return;
            }
            String key = hashKeyForDisk(data);
            OutputStream out = null;
            try {
                // An entry already on disk is not rewritten.
                if (mDiskLruCache.get(key) == null) {
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    // edit() returns null while another edit of the same key is open; then nothing
                    // is written.
                    if (editor != null) {
                        out = editor.newOutputStream(DISK_CACHE_INDEX);
                        // The disk copy is lossy JPEG at quality 85 and loses any alpha channel
                        // the memory copy has.
                        value.getBitmap().compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.close();
                        // The stream is closed before commit so the data is complete; clearing out
                        // keeps the finally block from closing it twice.
                        out = null;
                        editor.commit();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache - " + e);
            } finally {
                closeQuietly(out);
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    /** Waits until the disk cache is open; null when the key is not on disk. */
    public Bitmap getBitmapFromDiskCache(String data) {
        String key = hashKeyForDisk(data);
        synchronized (mDiskCacheLock) {
            // The loop rechecks the flag after every wake-up. An interrupt, such as a worker
            // cancelled with cancel(true), ends the wait with null.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (mDiskLruCache == null) {
                return null;
            }
            InputStream in = null;
            try {
                // An unknown key gives a null snapshot and falls through to null; decodeStream
                // also gives null for unreadable data.
                DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                if (snapshot != null) {
                    in = snapshot.getInputStream(DISK_CACHE_INDEX);
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache - " + e);
            } finally {
                closeQuietly(in);
            }
            return null;
        }
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
                // Dropping the handle makes later adds skip the disk and later reads return null,
                // until initDiskCache reopens it.
                mDiskLruCache = null;
            }
        }
    }

    /** Free bytes on the file system of path. */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    private static String hashKeyForDisk(String key) {
        try {
            // The 16-byte digest becomes 32 lowercase hex characters, which meet DiskLruCache's
            // key format for any input string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints each byte unsigned, so -1 becomes "ff" rather than a
                // sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback is a non-negative decimal hash, so two different keys may share one
            // entry.
            return String.valueOf(key.hashCode() & 0x7fffffff);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Settings of a cache: the disk folder (app cache dir + "/" + uniqueName) and the memory size.
     */
    public static class ImageCacheParams {
        public int memCacheSize = 5 * 1024; // KB
        public int diskCacheSize = 10 * 1024 * 1024; // bytes
        public File diskCacheDir;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** Memory cache size as a part (0.01 to 0.8) of the VM's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            // Example: percent 0.25 with a maxMemory of 67,108,864 bytes gives 16,777,216 / 1024 =
            // 16384 KB. Call this before getInstance creates the cache, because the LruCache size
            // is fixed in the constructor.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Headless fragment that keeps the cache across configuration changes. */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps mImageCache when the activity is recreated.
            setRetainInstance(true);
        }
    }
}
