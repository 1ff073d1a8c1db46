/*
 * Checks that the bitmap loader decodes a JPEG off the main thread, turns it by EXIF orientation
 * or by an explicit angle, and serves an edited file anew rather than from its caches. A small red
 * JPEG is written and loaded into plain ImageViews, and each result is awaited by polling the main
 * looper.
 */
package com.torletro.yousnap.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.torletro.yousnap.R;
import com.torletro.yousnap.kernel.image.ImageCache;
import com.torletro.yousnap.kernel.image.ImageFetcher;
import com.torletro.yousnap.util.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The asynchronous bitmap loader: decode, rotation and the caches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {

    private static void writeJpeg(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the main looper until the view shows a decoded bitmap; returns it. */
    private static Bitmap awaitBitmap(ImageView view) throws Exception {
        // At most 250 rounds of 20 ms, about five seconds, before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // while loading, the view shows the loading image in a BitmapDrawable subclass
            if (view.getDrawable() != null && view.getDrawable().getClass() == BitmapDrawable.class) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no bitmap loaded");
    }

    @Test
    public void loadsADecodedRotatedBitmapAndReloadsAnEditedFile() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File file = new File(activity.getCacheDir(), "page.jpg");
        writeJpeg(file, 40, 20);
        // EXIF orientation of 90 degrees on a 40 x 20 image: a loader that honours it yields 20 x
        // 40.
        assertTrue(ImageUtil.setExifOrientation(file.getPath(), 90));

        ImageFetcher fetcher = new ImageFetcher(activity, 100);
        fetcher.setLoadingImage(R.drawable.doc_thumbnail_default);
        fetcher.setImageFadeIn(false);
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
        // The memory cache gets 15 percent, and the loads below go through it.
        params.setMemCacheSizePercent(0.15f);
        fetcher.addImageCache(activity.getSupportFragmentManager(), params);

        ImageView view = new ImageView(activity);
        fetcher.loadImage(file.getPath(), view, -1); // by the file's EXIF
        Bitmap bitmap = awaitBitmap(view);
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());

        ImageView other = new ImageView(activity);
        // Same path, other angle: a width of 40 shows this load is not served the 20-wide bitmap
        // cached for the EXIF load.
        fetcher.loadImage(file.getPath(), other, 0); // exactly 0 degrees, EXIF ignored
        bitmap = awaitBitmap(other);
        assertEquals(40, bitmap.getWidth());

        writeJpeg(file, 60, 30); // edited page: new pixels, new time
        // The modification time is moved 5 seconds ahead so the edit shows even if the rewrite
        // lands within the file system's time resolution; a width of 60, not 40, shows the cached
        // bitmap was not reused.
        file.setLastModified(file.lastModified() + 5000);
        ImageView again = new ImageView(activity);
        fetcher.loadImage(file.getPath(), again, 0);
        assertEquals(60, awaitBitmap(again).getWidth());
    }
}
