/*
 * loadImage turns a path and orientation into a cache key and shows a memory-cache hit at once. On
 * a miss it binds a new BitmapWorkerTask to the view through an AsyncDrawable and runs it on
 * AsyncTask's thread pool. The task waits out any pause, tries the disk cache, then the subclass's
 * processBitmap. It stores the result in both caches and shows it only if the view is still bound
 * to that task. A view is bound to at most one task, the one held by its current drawable. Without
 * addImageCache no caching happens, and opening, flushing and closing the cache run in call order
 * on one thread.
 */
package com.torletro.yousnap.kernel.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews on background threads, through a memory and a disk cache. While
 * a bitmap loads, its view shows the loading image.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    /**
     * When true, tasks skip disk reads and decoding, and finished results are not shown.
     */
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Loads the local file at data into imageView. orientation -1 rotates by the file's EXIF
     * orientation, n >= 0 rotates by n degrees.
     */
    public void loadImage(Object data, ImageView imageView, int orientation) {
        if (data == null) {
            return;
        }
        String key = cacheKey(data, orientation);
        // With no cache there is never a memory hit, so every call starts a decode task.
        BitmapDrawable value = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (value != null) {
            // A memory hit still cancels any other load running for this view, which would
            // otherwise overwrite this bitmap later.
            cancelPotentialWork(key, imageView);
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(data, key, orientation, imageView);
            // The placeholder carries the task, which is how later calls find, compare and cancel
            // it.
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            // THREAD_POOL_EXECUTOR runs loads in parallel, not one at a time on AsyncTask's
            // default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** The key holds the file's last-modified time, so an edited file is decoded anew. */
    private String cacheKey(Object data, int orientation) {
        String path = String.valueOf(data);
        // Example key: "/x/a.jpg#0#-1#300x300", where 0 is the lastModified of a missing file and
        // -1 means use EXIF.
        return path + "#" + new File(path).lastModified() + "#" + orientation + "#" + cacheKeySize();
    }

    /** The size part of the cache key. */
    protected String cacheKeySize() {
        return "";
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
        // Loads may start before this finishes; their disk reads wait until the open completes.
        new CacheAsyncTask().executeOnExecutor(CACHE_EXECUTOR, MESSAGE_INIT_DISK_CACHE);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes tasks blocked in doInBackground so they see the flag and return without
        // working.
        setPauseWork(false);
    }

    /** Decodes the bitmap of data; runs on a background thread. */
    protected abstract Bitmap processBitmap(Object data, int orientation);

    /** Cancels the load bound to imageView, if any. */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // cancel(true) interrupts the worker, so a task waiting on the pause lock or the disk
            // lock returns null.
            task.cancel(true);
        }
    }

    /** False when imageView already loads the cache key data; otherwise cancels its other load. */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // Keys are compared, so the same file with another orientation or size counts as
            // different work and is cancelled.
            if (data.equals(task.mKey)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final Object mData;
        private final String mKey;
        private final int mOrientation;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(Object data, String key, int orientation, ImageView imageView) {
            mData = data;
            mKey = key;
            mOrientation = orientation;
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // A cancelled task leaves this wait through the InterruptedException that
                // cancel(true) raises, returning null.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            // Each slow step first checks for cancellation, a rebound view and exit-early, so
            // abandoned loads do no disk or decode work. ImageCache hashes mKey for the disk.
            if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(mKey);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(mData, mOrientation);
            }
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            // The result is cached even if the view was rebound meanwhile, so a later request for
            // the key hits memory.
            if (mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // This runs on the UI thread, where a cancelled task or exit-early leaves the view's
            // placeholder as it is.
            if (isCancelled() || mExitTasksEarly) {
                return;
            }
            ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                setImageDrawable(imageView, value);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /** The view, while it is still bound to this task. */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            // A recycled view that has started another load holds a different task, so this task's
            // result is dropped.
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /** The loading image of a view, bound to the task that loads its bitmap. */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            // The drawable holds the task only weakly, so once the task is collected the view
            // counts as bound to nothing.
            bitmapWorkerTaskReference = new WeakReference<>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (mFadeInBitmap) {
            // The bitmap fades in from transparent over FADE_IN_TIME (200 ms).
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), drawable});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /** Blocks the workers while true (e.g. during a fling). */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Only unpausing needs a wake-up; pausing just makes tasks that check the flag start
            // waiting.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /** Opens, flushes and closes the disk cache one after another, apart from other tasks. */
    private static final Executor CACHE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * These codes are the single parameter passed to CacheAsyncTask.
     */
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // The cache is read when the task runs; with none set, the message is dropped.
            ImageCache cache = mImageCache;
            if (cache == null) {
                return null;
            }
            switch (params[0]) {
                case MESSAGE_INIT_DISK_CACHE:
                    cache.initDiskCache();
                    break;
                case MESSAGE_FLUSH:
                    cache.flush();
                    break;
                case MESSAGE_CLOSE:
                    cache.close();
                    break;
            }
            return null;
        }
    }

    public void flushCache() {
        // Queued behind any pending open on CACHE_EXECUTOR, so it flushes the cache once it is
        // open.
        new CacheAsyncTask().executeOnExecutor(CACHE_EXECUTOR, MESSAGE_FLUSH);
    }

    public void closeCache() {
        // Runs after earlier queued open and flush messages; afterwards disk writes are skipped
        // until the disk cache is opened again.
        new CacheAsyncTask().executeOnExecutor(CACHE_EXECUTOR, MESSAGE_CLOSE);
    }
}
